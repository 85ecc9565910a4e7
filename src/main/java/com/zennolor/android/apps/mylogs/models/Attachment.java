package com.zennolor.android.apps.mylogs.models;

import android.net.Uri;

import java.io.File;
import java.text.DecimalFormat;

public class Attachment {
    private String m_path;
    private String m_name;
    private String m_extension;
    private boolean m_isNew;

    /**
     * An attachment.
     *
     * A file is broken down into path, name and extension for easier use
     * in the user interface.
     *
     * @param path The full path to the file including name and extension.
     * @param name The file name including its extension.
     */
    public Attachment(String path, String name) {
        // The name must contain a dot, otherwise lastIndexOf returns -1 and substring throws. For
        // example "report.final.PDF" gives name "report.final" and extension "pdf".
        int index = name.lastIndexOf(".");
        m_name = name.substring(0, index);
        m_extension = name.substring(index+1, name.length());
        m_extension = m_extension.toLowerCase();
        m_path = path;
    }

    public Attachment(String path, String name, String extension) {
        m_path = path;
        m_name = name;
        m_extension = extension.toLowerCase();
    }

    public Attachment(String dbAttachment) {
        // split takes a regular expression, hence the escaped pipe. The stored form is
        // "path|name|extension".
        String[] tokens = dbAttachment.split("\\|");

        // attempt compatibility with database attachments path without saved name and extension
        m_path = tokens[0];
        if (tokens.length == 3) {
            m_name = tokens[1];
            m_extension = tokens[2];
        }
        else {
            // Path-only entries keep the directory in the name: "/sdcard/a/b.jpg" gives name
            // "/sdcard/a/b" and extension "jpg". The extension is not lower-cased here.
            int index = m_path.lastIndexOf(".");
            m_name = m_path.substring(0, index);
            m_extension = m_path.substring(index+1, m_path.length());
        }
    }

    public boolean isNew() {
        return m_isNew;
    }

    public void setNew(boolean isNew) {
        m_isNew = isNew;
    }

    public String getPath() {
        return m_path;
    }

    public String getName() {
        return m_name;
    }

    public String getExtension() {
        return m_extension;
    }

    public void setName(String name) {
        m_name = name;
    }

    public String getNameExtension() {
        return m_name + "." + m_extension;
    }

    public void setPath(String path) {
        m_path = path;
    }

    public Uri getUri() {
        return Uri.parse(getPath());
    }

    public String getSize() {
        DecimalFormat twoPlaces = new DecimalFormat("0.00");

        File file = new File(getPath());
        String size;

        // Decimal units: 1536 bytes gives "1.54KB", 2500000 gives "2.50MB". A missing file has
        // length 0 and shows "0B".
        if (file.length() < 1000) {
            size = file.length() + "B";
        }
        else if ((file.length() >= 1000) && (file.length() < 1000000)) {
            size = twoPlaces.format((float)file.length() / 1000.0) + "KB";
        }
        else {
            size = twoPlaces.format((float)file.length() / 1000000.0) + "MB";
        }

        return size;
    }
}
