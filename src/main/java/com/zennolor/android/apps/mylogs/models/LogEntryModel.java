/*
 * Holds one log entry: its log, category, subcategory, description, rating, timestamp and a
 * colon-separated attachments string. It also holds a database row id that stays -1 until
 * setDatabaseID is called. Entries built from database rows get the external storage path prefixed
 * to each attachment, and getDBAttachmentsString strips that path again. Attachments are therefore
 * relative in the database and absolute in memory. getAttachmentList turns the string into
 * Attachment objects.
 */
package com.zennolor.android.apps.mylogs.models;

import android.os.Environment;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogEntryModel {
    private long m_databaseID;
    private String m_logger;
    private String m_logItem;
    private String m_logItemType;
    private String m_details;
    private String m_date;
    private int m_rating;
    /**
     * Colon-separated entries. Attachment(String) splits each one on "|" into path, name and
     * extension, or treats it as a bare path.
     */
    private String m_strAttachments;

    /**
     * The date string is stored as given, but getLogDate expects the yyyy-MM-dd HH:mm:ss form.
     * attachments must not be null when database is true.
     */
    public LogEntryModel(String date, String logger, String logItemType, String logItem,
            String details, int logRating, String attachments, boolean database) {
        m_databaseID = -1;
        m_logger = logger;
        m_logItem = logItem;
        m_logItemType = logItemType;
        m_details = details;
        m_strAttachments = attachments;
        m_rating = logRating;
        m_date = date;

        if (database) {
            addExternalStorageToAttachments();
        }
    }

    public LogEntryModel(Date date, String logger, String logItemType, String logItem,
                         String details, int logRating, String attachments, boolean database) {
        // attachments coming from database do not have the storage path

        m_databaseID = -1;
        m_logger = logger;
        m_logItem = logItem;
        m_logItemType = logItemType;
        m_details = details;
        m_strAttachments = attachments;
        m_rating = logRating;

        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        m_date = formatter.format(date);

        if (database) {
            addExternalStorageToAttachments();
        }
    }

    /**
     * Compares every field except the database id, so a saved entry and an unsaved copy with the
     * same content are equal. Dates are compared as parsed Date values, so both dates must parse.
     */
    public boolean equals(LogEntryModel lem) {
        boolean same = false;

        if (lem == null)
            same = false;
        else
            if (getLogName().equals(lem.getLogName()) &&
                    getLogItem().equals(lem.getLogItem()) &&
                    getLogType().equals(lem.getLogType()) &&
                    getDescription().equals(lem.getDescription()) &&
                    getLogRating() == lem.getLogRating() &&
                    getLogDate().equals(lem.getLogDate()) &&
                    getAttachmentsString().equals(lem.getAttachmentsString())) {
        	    
                same = true;
            }

        return same;
    }

    /**
     * Each colon-separated entry gets the storage path prepended. With storage path P, the stored
     * "/pics/a.jpg|a|jpg" becomes "P/pics/a.jpg|a|jpg". An empty string is left as it is.
     */
    private void addExternalStorageToAttachments() {
        if (m_strAttachments.length() > 0) {
            File fes = Environment.getExternalStorageDirectory();
            String esPath = fes.getPath();
            StringBuilder strAttachments = new StringBuilder();
            String[] tokenAttachments = m_strAttachments.split(":");

            for (String dbAttachment : tokenAttachments) {
                dbAttachment = esPath + dbAttachment;
                if (strAttachments.length() > 0)
                    strAttachments.append(":");

                strAttachments.append(dbAttachment);
            }

            m_strAttachments = strAttachments.toString();
        }
    }

    public void setDatabaseID(long databaseID) {
        m_databaseID = databaseID;
    }

    public long getDatabaseID() {
        return m_databaseID;
    }

    public String getLogName() {
        return m_logger;
    }

    public String getDescription() {
        return m_details;
    }

    public String getDate() {
        return m_date;
    }
    
    public Date getLogDate() {
    	// Returns null, after printing the stack trace, when m_date does not match this pattern.
    	DateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	Date logDate = null;
    	
    	try {
    		logDate = dbDateFormat.parse(m_date);
    	} catch (ParseException e) {
    		e.printStackTrace();
    	}
    	
    	return logDate;
    }

    public String getLogType() {
        return m_logItemType;
    }

    public String getLogItem() {
        return m_logItem;
    }

    public int getLogRating() {
        return m_rating;
    }

    public String getAttachmentsString() {
        return m_strAttachments;
    }

    public void setAttachmentsString(String strAttachments) {
        m_strAttachments = strAttachments;
    }

    public List<Attachment> getAttachmentList() {
        List<Attachment> attachments = new ArrayList<Attachment>();
        String dbAttachments = m_strAttachments;

        // An empty string yields an empty list rather than one blank attachment.
        if (dbAttachments.length() > 0) {
            String[] tokenAttachments = dbAttachments.split(":");

            for (String dbAttachment : tokenAttachments) {
                attachments.add(new Attachment(dbAttachment));
            }
        }

        return attachments;
    }

    public String getDBAttachmentsString() {
        File fes = Environment.getExternalStorageDirectory();
        String esPath = fes.getPath();
        // Removes every occurrence of the storage path, undoing addExternalStorageToAttachments
        // before the entry is saved.
        String strDBAttachments = m_strAttachments.replaceAll(esPath, "");

        return strDBAttachments;
    }

    @Override
    public String toString() {
        String loggerLine = "Logger: " + m_logger;
        String logTypeLine = "Log Type: " + m_logItemType;
        String logItemLine = "Log Item: " + m_logItem;

        return "Log Entry:" + "\n" + m_date + "\n" + loggerLine + "\n" + logTypeLine + "\n"
                + logItemLine + "\n" + m_details;
    }
}
