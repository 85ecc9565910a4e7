/*
 * Exports log entries from a database cursor to an HTML or CSV file under the external storage's
 * MyLogs/export folder, or zips one entry's attachments, on an AsyncTask so the work runs off the
 * UI thread. A constructor picks the mode and creates the target folder. doInBackground then runs
 * the matching export, which records the written file's name and MIME type, or the zip path, in
 * fields. When the method is EMAIL, onPostExecute reads those fields to open an ACTION_SEND
 * chooser, passing files through GenericFileProvider content URIs on Android 7.0 and later. Both
 * file writers walk the cursor from first to last row and report failure by returning false rather
 * than throwing.
 */
package com.zennolor.android.apps.mylogs.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.zennolor.android.apps.mylogs.ApplicationSettings;
import com.zennolor.android.apps.mylogs.database.DBAdapter;
import com.zennolor.android.apps.mylogs.models.Attachment;
import com.zennolor.android.apps.mylogs.models.FilterSettings;
import com.zennolor.android.apps.mylogs.models.LogEntryModel;
import com.zennolor.android.apps.mylogs.providers.GenericFileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The Boolean result is the export's success flag, handed from doInBackground to onPostExecute.
 */
public class ExportLog extends AsyncTask<String, Void, Boolean> {
    public static final String EXPORT_FILE_NAME = "MyLogs_LogEntries";
    /**
     * SDCARD leaves the file in the export folder, and its only feedback is the failure toast;
     * EMAIL also opens a send chooser after the export.
     */
    public enum EXPORT_METHOD {SDCARD, EMAIL}
    public enum EXPORT_FILE_TYPE {CSV, HTML}
    /**
     * LOG_ENTRY exports one entry held as a model, and LOG_ENTRIES every row of a cursor; the
     * value also decides which export folder initExportPath picks.
     */
    public enum EXPORT {LOG_ENTRY, LOG_ENTRIES}

    private final String EXPORT_TYPE_HTML = "text/html";
    private final String EXPORT_TYPE_CSV = "text/csv";
    private final String EXPORT_FILE_EXT_CSV = ".csv";
    private final String EXPORT_FILE_EXT_HTML = ".html";
    private Context m_context;
    private Cursor m_cursor;
    private List<String> m_attachments;
    private String m_exportPath;
    /**
     * Full path of the zip built for e-mailing. It is set during doInBackground and read
     * afterwards on the UI thread by email_LogEntry.
     */
    private String m_zipFilename;
    /**
     * File name only, without folder, of the HTML or CSV file last written; email_LogEntries joins
     * it with m_exportPath.
     */
    private String m_exportedFile;
    private String m_exportedType;
    private String m_filename;
    private LogEntryModel m_logEntry;
    private EXPORT m_export;
    private EXPORT_FILE_TYPE m_fileType;
    private EXPORT_METHOD m_exportMethod;
    private ProgressDialog m_dlgProgress;

    //column indexes of interest
    private int iLogName;
    /**
     * Each index is -1 when the cursor lacks that column. Only the cursor constructor sets these.
     */
    private int iLogType;
    private int iLogItem;
    private int iLogDesc;
    private int iLogDate;
    private int iLogRating;
    private int iLogAttachments;

    /**
     * List mode. m_export must be set before initExportPath, because the folder depends on it. The
     * cursor must stay open until the task finishes, since both writers read it in the background.
     */
    public ExportLog(Context context, Cursor cursor, String fileName, EXPORT_FILE_TYPE fileType, EXPORT_METHOD exportMethod) {
        m_context = context;
        m_cursor = cursor;
        m_filename = fileName;
        m_fileType = fileType;
        m_export = EXPORT.LOG_ENTRIES;
        m_exportMethod = exportMethod;
        initExportPath();

        //get column indexes of interest
        iLogName = cursor.getColumnIndex("LoggerName");
        iLogType = cursor.getColumnIndex("LogItemTypesName");
        iLogItem = cursor.getColumnIndex("LogItemName");
        iLogDesc = cursor.getColumnIndex("LogDescription");
        iLogDate = cursor.getColumnIndex("LogDate");
        iLogRating = cursor.getColumnIndex("LogRating");
        iLogAttachments = cursor.getColumnIndex("LogAttachments");
    }

    /**
     * Single-entry mode always e-mails, uses the fixed base name "temp" and puts its zip in the
     * export folder's temp subfolder. No cursor is held, so the file writers are not meant to run
     * in this mode.
     */
    public ExportLog(Context context, LogEntryModel logEntry)
    {
        m_context = context;
        m_logEntry = logEntry;
        m_filename = "temp";
        m_export = EXPORT.LOG_ENTRY;
        m_exportMethod = EXPORT_METHOD.EMAIL;
        initExportPath();
    }

    /**
     * Returns the writer's result directly. Any file type other than HTML, including null, takes
     * the CSV branch.
     */
    private boolean exportLogEntries() {
        boolean success = true;
        if(m_fileType == EXPORT_FILE_TYPE.HTML) {
            success = exportFormatHTML();
        }
        else {
            success = exportFormatCSV();
        }
        return success;
    }

    /**
     * Builds <external storage>/MyLogs/export, or its temp subfolder for a single entry, and
     * creates it if absent. The result of mkdirs is not checked, so a folder that can't be made
     * only shows up later, when the file stream can't be opened.
     */
    private void initExportPath() {
        File exportPath = Environment.getExternalStorageDirectory();
        String sdCardPath = exportPath.getPath();
        String pathMyLogsExport = sdCardPath + "/MyLogs/export";
        if(m_export == EXPORT.LOG_ENTRY) {
            m_exportPath = String.format("%s/temp", pathMyLogsExport);
        }
        else {
            m_exportPath = pathMyLogsExport;
        }
        makeDirectory(m_exportPath);
    }

    /**
     * Swallows any error opening the file and returns null instead. The callers then fail on first
     * use of the stream, and their catch turns that into a false result. An existing file of the
     * same name is overwritten.
     */
    private FileOutputStream getFileOutputStream(String fileName) {
        FileOutputStream fos = null;

        try {
            File file = new File(m_exportPath + "/" + fileName);
            fos = new FileOutputStream(file);
        }
        catch(Exception ex) {
        }
        return fos;
    }

    /**
     * Runs on the UI thread after a file export. It relies on m_exportedFile and m_exportedType,
     * which the writer set. The body text lists the current filter settings through
     * FilterSettings.toString.
     */
    private void email_LogEntries() {
        FilterSettings filterSettings = new FilterSettings(m_context);

        String subject = "My Logs - Log Entries";
        String text = "Log Info:\n" + filterSettings.toString();

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        String filepath  = m_exportPath + File.separator + m_exportedFile;
        File file = new File(filepath);

        Uri inputFileUri;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //for when using v24 or higher (i.e. Android 7.0)
            String authority = m_context.getApplicationContext().getPackageName() + ".com.zennolor.android.apps.mylogs.provider";
            // The authority is the package name plus a fixed suffix, and it must equal the one the
            // provider is declared under, or getUriForFile throws IllegalArgumentException.
            inputFileUri = GenericFileProvider.getUriForFile(m_context, authority, file);
        }
        else {
            inputFileUri = Uri.fromFile(file);
        }

        sendIntent.putExtra(Intent.EXTRA_STREAM, inputFileUri);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  //temp permission for receiving app to read

        sendIntent.setType(m_exportedType);
        m_context.startActivity(Intent.createChooser(sendIntent, "Email file"));
    }

    /**
     * Zips every attachment of the single entry into attachments.zip in the temp folder and
     * records that path for email_LogEntry. The result is whatever Utils.zipAttachments returns.
     */
    private boolean exportAttachments_LogEntry() {
        List<Attachment> logAttachments = m_logEntry.getAttachmentList();
        m_zipFilename = m_exportPath + "/attachments.zip";
        boolean success = Utils.zipAttachments(logAttachments, m_zipFilename);
        return success;
    }

    /**
     * Subject and body come from the entry itself, so the mail can be built even if the zip
     * failed. The zip is attached only when the entry's attachment string is non-empty, and the
     * MIME type follows it: application/zip with an attachment, text/plain without.
     */
    public void email_LogEntry()
    {
        DateFormat timeFormat = Utils.getTimeFormat(m_context);
        DateFormat dayFormat = Utils.getDayFormat(m_context);

        Date dateLog = m_logEntry.getLogDate();
        String displayDate = dayFormat.format(dateLog);
        String displayTime = timeFormat.format(dateLog);
        String dateTime = displayDate + " - " + displayTime;
        String typeAndItem = m_logEntry.getLogType() + " / " + m_logEntry.getLogItem();
        String description = m_logEntry.getDescription();

        String subject = m_logEntry.getLogName() + " - Log Entry";
        String text = dateTime + "\n" + typeAndItem + "\n" + description;

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);

        if (m_logEntry.getAttachmentsString().length() > 0) {
            File file = new File(m_zipFilename);

            Uri inputFileUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String authority = m_context.getApplicationContext().getPackageName() + ".com.zennolor.android.apps.mylogs.provider";
                inputFileUri = GenericFileProvider.getUriForFile(m_context, authority, file);
            }
            else {
                inputFileUri = Uri.fromFile(file);
            }

            emailIntent.putExtra(Intent.EXTRA_STREAM, inputFileUri);
            emailIntent.setType("application/zip");
        } else {
            emailIntent.setType("text/plain");
        }
        m_context.startActivity(Intent.createChooser(emailIntent, "Email file"));
    }

    /**
     * Writes m_filename.html: a Log Info table from the current filter settings, then one row per
     * cursor row. Columns depend on the data: Log only when isLogEnabled is false, Rating only if
     * some row has a rating, Attachments only if some row has one. Any exception, including a date
     * that doesn't match the database format, ends the export with false.
     */
    public boolean exportFormatHTML() {
        DateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormat dmyFormat = new SimpleDateFormat("dd-MMM-yy");
        DateFormat timeFormat = Utils.getTimeFormat(m_context);
        DateFormat dayFormat = new SimpleDateFormat("EEE");

        boolean hasRatings = DBAdapter.checkIfAnyHaveRating(m_cursor);
        boolean exportHasAttachments = DBAdapter.checkIfAnyHaveAttachments(m_cursor);
        FilterSettings fs = new FilterSettings(m_context);

        FileOutputStream fos = null;
        try {
            // These are set before writing so email_LogEntries can find the file, and they keep
            // their values even if writing fails later.
            m_exportedType = EXPORT_TYPE_HTML;
            String filename = m_filename + EXPORT_FILE_EXT_HTML;
            m_exportedFile = filename;

            fos = getFileOutputStream(filename);
            PrintWriter pw = new PrintWriter(fos);

            pw.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
            pw.println("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
            pw.println("<head>");
            pw.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>");
            pw.println("<title>MyLogs - Log Entries</title>");
            pw.println("<style type='text/css'>");
            pw.println("table {border-collapse:collapse; font-family:Arial; border:'0';  }");
            pw.println("th {border:solid 1px;}");
            pw.println("td {border:solid 1px; padding-left: 5px; padding-right: 5px;}");
            pw.println(".tac { text-align:center}");
            pw.println(".tar { text-align:right}");
            pw.println(".tal { text-align:left}");
            pw.println("</style>");
            pw.println("</head>");
            pw.println("<body>");

            //start: log info table
            pw.println("<table cellpadding='5' cellspacing='1' >");
            pw.println("<tr><th class='tac' bgcolor='Aqua' colspan='2' align='left'>Log Info</th></tr>");
            pw.println("<tr>");
            // Filter values are HTML-escaped so that characters such as < or & in a name don't
            // break the markup.
            pw.printf("<th class='tal'>Log:</th><td>%s</td>\r\n",
                    TextUtils.htmlEncode(fs.getLogName()));
            pw.println("</tr>");
            pw.println("<tr>");
            pw.printf("<th class='tal'>Type:</th><td>%s</td>\r\n",
                    TextUtils.htmlEncode(fs.getLogTypeName()));
            pw.println("</tr>");
            pw.println("<tr>");
            pw.printf("<th class='tal'>Item:</th><td>%s</td>\r\n",
                    TextUtils.htmlEncode(fs.getLogItemName()));
            pw.println("</tr>");

            //search selected?
            if (fs.isSearchEnabled()) {
                pw.println("<tr>");
                pw.printf("<th class='tal'>Search:</th><td>%s</td>\r\n",
                        TextUtils.htmlEncode(fs.getSearchText()));
                pw.println("</tr>");
            }

            //any entries rated?
            if (hasRatings) {
                // The stored filter number indexes RatingFilterTypes. For example, a filter of 2
                // prints "2 - " followed by element 2 of that array.
                String srating = FilterSettings.RatingFilterTypes[fs.getRatingsFilter()];
                pw.println("<tr>");
                pw.printf("<th class='tal'>Rating:</th><td>%s</td>\r\n",
                        fs.getRatingsFilter() + " - " + srating);
                pw.println("</tr>");
            }

            //date range selected?
            if (fs.isDateRange()) {
                // The stored bounds use the database format yyyy-MM-dd HH:mm:ss and are shown as
                // dd-MMM-yy. A value in any other format throws ParseException, and the export
                // returns false.
                Date dateFrom = dbDateFormat.parse(fs.getFromDate());
                Date dateTo = dbDateFormat.parse(fs.getToDate());

                pw.println("<tr>");
                pw.printf("<th class='tal'>From:</th><td>%s</td>\r\n",
                        dmyFormat.format(dateFrom));
                pw.println("</tr>");
                pw.println("<tr>");
                pw.printf("<th class='tal'>To:</th><td>%s</td>\r\n",
                        dmyFormat.format(dateTo));
                pw.println("</tr>");
            } else
            {
                pw.println("<tr>");
                pw.printf("<th class='tal'>Date:</th><td>%s</td>\r\n", "All Dates");
                pw.println("</tr>");
            }
            pw.println("</table>");
            pw.println("<br/>");
            //end: Log Info table
            //start: Log Entries Info
            pw.println("<table  cellpadding='5' cellspacing='1'>");
            pw.println("<tr bgcolor='Aqua'>");
            pw.println("<th>Date</th>");
            pw.println("<th>Day</th>");
            pw.println("<th>Time</th>");
            // The header must add the same optional columns, in the same order, as each data row
            // below, or cells shift under the wrong headings.
            if(!fs.isLogEnabled()) {
                pw.println("<th>Log</th>");
            }
            pw.println("<th>Log Type</th>");
            pw.println("<th>Log Item</th>");

            if(hasRatings) {
                pw.println("<th>Rating</th>");
            }
            pw.println("<th>Description</th>");
            if(exportHasAttachments) {
                pw.println("<th>Attachments</th>");
            }
            pw.println("</tr>");

            // Holds the dd-MMM-yy text of the previous row's date. Rows from the same calendar day
            // share one Date/Day cell pair.
            String dowPrevious = "";
            // Rewinds to the first row, so output starts there whatever position the earlier
            // DBAdapter checks left the cursor in.
            m_cursor.moveToFirst();
            while (!m_cursor.isAfterLast()) {
                //log date
                String text = m_cursor.getString(iLogDate);

                Date date = dbDateFormat.parse(text);
                String dow = dayFormat.format(date);
                String dmy = dmyFormat.format(date);

                //new day: separator row and date/day cells
                if (!dmy.equals(dowPrevious)) {
                    // No separator is written before the first day, because dowPrevious is still
                    // empty then. The count starts at 6 for Date, Day, Time, Type, Item and
                    // Description. With ratings and attachments present and the Log column hidden
                    // it is 8, so the bar spans the whole table.
                    if (dowPrevious.length() > 0) {
                        //separator row D/T
                        int colSpan = 6;
                        if(hasRatings) {
                            colSpan++;
                        }
                        if(!fs.isLogEnabled()) {
                            colSpan++;
                        }
                        if(exportHasAttachments) {
                            colSpan++;
                        }
                        String dowSeparator = String.format("<tr><td colspan='%d' bgcolor='Aqua' height='5px'></td></tr>", colSpan);
                        pw.println(dowSeparator);
                    }
                    pw.println("<tr>");
                    pw.printf("<td class=\"tac\">%s</td>\r\n", dmyFormat.format(date));
                    pw.printf("<td class=\"tac\">%s</td>\r\n", dayFormat.format(date));
                    dowPrevious = dmy;
                } else {
                    pw.println("<tr>");
                    // Later entries of the same day get one empty cell spanning Date and Day,
                    // which keeps the columns aligned.
                    pw.printf("<td colspan='2'></td>");
                }

                //time
                pw.printf("<td class=\"tar\">%s</td>\r\n", timeFormat.format(date));

                //log name?
                if (!fs.isLogEnabled()) {
                    text = m_cursor.getString(iLogName);
                    pw.printf("<td class=\"tac\">%s</td>\r\n", TextUtils.htmlEncode(text));
                }

                //log item type
                text = m_cursor.getString(iLogType);
                pw.printf("<td class=\"tac\">%s</td>\r\n", TextUtils.htmlEncode(text));

                //log item
                text = m_cursor.getString(iLogItem);
                pw.printf("<td class=\"tac\">%s</td>\r\n", TextUtils.htmlEncode(text));

                //rating?
                if (hasRatings) {
                    int rating = m_cursor.getInt(iLogRating);
                    pw.printf("<td class=\"tac\">%s</td>\r\n", String.valueOf(rating));
                }

                //log desc
                text = m_cursor.getString(iLogDesc);
                //escape the text as HTML, then replace line feeds with <br/>
                text = TextUtils.htmlEncode(text).replace("\n", "<br/>");
                pw.printf("<td>%s</td>\r\n", text);

                //attachments?
                if (exportHasAttachments) {
                    // Attachments are stored colon-separated, and each one is shown as its name
                    // with extension, one per line. A row with none gets a single space, so the
                    // cell is not empty.
                    StringBuilder output = new StringBuilder();
                    String dbAttachments = m_cursor.getString(iLogAttachments);
                    if(dbAttachments.length() > 0) {
                        String[] attachments = dbAttachments.split(":");
                        for (String dbAttachment : attachments) {
                            if (output.length() > 0) {
                                output.append("<br/>");
                            }
                            Attachment attachment = new Attachment(dbAttachment);
                            output.append(TextUtils.htmlEncode(attachment.getNameExtension()));
                        }
                    }
                    else {
                        output.append(" ");
                    }

                    pw.printf("<td>%s</td>\r\n", output.toString());
                }

                pw.println("</tr>");

                m_cursor.moveToNext();
            }
            pw.println("</table>");
            pw.println("</body>");
            pw.println("</html>");

            // Closing the writer flushes it and closes fos too, so the fos.close that follows has
            // no further effect.
            pw.close();
            fos.close();
            // The PrintWriter keeps its write errors to itself, so they are asked for here.
            return !pw.checkError();
        } catch (Exception ex) {
            // The partial file is closed and the export reports the failure.
            try { if (fos != null) fos.close(); } catch (Exception e) { }
            return false;
        }
    }

    /**
     * Writes m_filename.csv: a UTF-8 byte order mark, key/value lines from the filter settings,
     * then one line per cursor row with no column header. Fields follow the same optional-column
     * rules as the HTML export, and any exception ends the export with false.
     */
    public boolean exportFormatCSV() {
        final char delimiter = ',';

        DateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormat dmyFormat = new SimpleDateFormat("dd-MMM-yy");
        DateFormat timeFormat = Utils.getTimeFormat(m_context);
        DateFormat dayFormat = new SimpleDateFormat("EEE");

        boolean hasRatings = DBAdapter.checkIfAnyHaveRating(m_cursor);
        boolean hasAttachments = DBAdapter.checkIfAnyHaveAttachments(m_cursor);

        FileOutputStream fos = null;
        try {
            m_exportedType = EXPORT_TYPE_CSV;
            String filename = m_filename + EXPORT_FILE_EXT_CSV;
            m_exportedFile = filename;

            fos = getFileOutputStream(filename);

            //add UTF8 BOM
            byte[] bom = new byte[] {(byte)0xEF, (byte)0xBB, (byte)0xBF};
            // The mark goes straight to the stream before the PrintWriter wraps it, so it is the
            // file's first three bytes and lets readers detect UTF-8.
            fos.write(bom);
            fos.flush();

            // The writer uses the platform default charset, which on Android is UTF-8 and so
            // matches the mark.
            PrintWriter pw = new PrintWriter(fos);

            FilterSettings fs = new FilterSettings(m_context);
            // Header values go through quoteCSV, so a comma in a name stays inside the second
            // field.
            pw.printf("Log:%c%s\r\n", delimiter, quoteCSV(fs.getLogName()));
            pw.printf("Type:%c%s\r\n", delimiter, quoteCSV(fs.getLogTypeName()));
            pw.printf("Item:%c%s\r\n", delimiter, quoteCSV(fs.getLogItemName()));

            //search selected?
            if (fs.isSearchEnabled()) {
                pw.printf("Search:%c%s\r\n", delimiter, quoteCSV(fs.getSearchText()));
            }

            //any entries rated?
            if (hasRatings) {
                String srating = FilterSettings.RatingFilterTypes[fs.getRatingsFilter()];
                pw.printf("Rating:%c%s\r\n", delimiter, fs.getRatingsFilter() + " - " + srating);
            }

            //date range selected?
            if (fs.isDateRange()) {
                Date dateFrom = dbDateFormat.parse(fs.getFromDate());
                Date dateTo = dbDateFormat.parse(fs.getToDate());
                pw.printf("From:%c%s\r\n", delimiter, dmyFormat.format(dateFrom));
                pw.printf("To:%c%s\r\n", delimiter, dmyFormat.format(dateTo));
            } else {
                pw.printf("Date:%c%s\r\n", delimiter, "All Dates");
            }

            //delimiter within a string
            boolean useCommaAsDelimiter = ApplicationSettings.useDelimiterOnExportCSV(m_context);

            m_cursor.moveToFirst();
            while (!m_cursor.isAfterLast()) {
                //log date
                String text = m_cursor.getString(iLogDate);

                Date date = dbDateFormat.parse(text);
                // Date, day and time are written unquoted. Every field but the last on the line is
                // followed by the delimiter.
                pw.printf("%s%c", dmyFormat.format(date), delimiter);
                pw.printf("%s%c", dayFormat.format(date), delimiter);

                //time
                pw.printf("%s%c", timeFormat.format(date), delimiter);

                //log name?
                if (!fs.isLogEnabled()) {
                    text = m_cursor.getString(iLogName); //log name
                    pw.printf("%s%c", quoteCSV(text), delimiter);
                }

                //log item type
                text = m_cursor.getString(iLogType); //log item type
                pw.printf("%s%c", quoteCSV(text), delimiter);

                //log item
                text = m_cursor.getString(iLogItem); //log item
                pw.printf("%s%c", quoteCSV(text), delimiter);

                //rating?
                if(hasRatings) {
                    int rating = m_cursor.getInt(iLogRating);
                    pw.printf("%d%c", rating, delimiter);
                }

                //log desc
                text = m_cursor.getString(iLogDesc);
                //escape " as "", if there are any
                text = text.replaceAll("\"", "\"\"");
                // With this setting on, each comma becomes "," so the description splits across
                // several cells: a,b is written as "a","b". With it off, the comma stays inside
                // one quoted field.
                if(useCommaAsDelimiter) {
                    //replace all commas within a string with a \" separated
                    text = text.replaceAll(",", "\",\"");
                }

                // The description is the last field unless attachments follow, so no delimiter is
                // written after it here.
                pw.printf("\"%s\"", text);

                //attachments
                if(hasAttachments) {
                    // The delimiter goes before the attachments field, placing it right after the
                    // description.
                    pw.printf("%c", delimiter);
                    StringBuilder output = new StringBuilder();
                    String dbAttachments = m_cursor.getString(iLogAttachments);
                    if (dbAttachments.length() > 0) {
                        String[] attachments = dbAttachments.split(":");
                        for (String dbAttachment : attachments) {
                            if (output.length() > 0) {
                                // Names are separated by line feeds inside one quoted field, which
                                // CSV readers keep together as one cell.
                                output.append("\n");
                            }
                            Attachment attachment = new Attachment(dbAttachment);
                            output.append(attachment.getNameExtension());
                        }
                    }
                    pw.print(quoteCSV(output.toString()));
                }
                // CRLF ends each record, the same as the header lines.
                pw.printf("\r\n");

                m_cursor.moveToNext();
            }
            pw.close();
            fos.close();
            return !pw.checkError();
        } catch (Exception ex) {
            try { if (fos != null) fos.close(); } catch (Exception e) { }
            return false;
        }
    }

    /**
     * The value as one CSV field: quoted, with its quotes doubled, so commas stay inside it.
     */
    private static String quoteCSV(String value) {
        // For example, a "b" becomes "a ""b""". A null value throws NullPointerException, which
        // the callers' catch turns into false.
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    /**
     * Creates any missing parent folders too; a path that already exists is left as is.
     */
    private void makeDirectory(String dirPath) {
        File filesDir = new File(dirPath);
        if (!filesDir.exists()) {
            filesDir.mkdirs();
        }
    }

    /**
     * Copies each row's attachments into a per-entry folder under the export folder, named from
     * the entry's date and time as ddMMMyyyy_HHmm, and lists the destinations in m_attachments. If
     * a date can't be parsed, that row's files go straight into the export folder and the result
     * becomes false. A failed copy also makes it false, but the loop continues. For EMAIL, the
     * export folder and m_filename.zip are then passed to Utils.zip.
     */
    public boolean exportAttachments_LogEntries() {
        boolean success = true;

        DateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormat dateFormat = new SimpleDateFormat("ddMMMyyyy_HHmm");

        //get columns of interest
        int iLogAttachment = m_cursor.getColumnIndex("LogAttachments");
        int iLogDate = m_cursor.getColumnIndex("LogDate");

        boolean hasAttachments = DBAdapter.checkIfAnyHaveAttachments(m_cursor);
        // When no row has attachments, nothing is done, m_attachments stays unset and true is
        // returned.
        if (hasAttachments) {
            m_attachments = new ArrayList<>();
            m_cursor.moveToFirst();
            while (!m_cursor.isAfterLast()) {
                String dbAttachments = m_cursor.getString(iLogAttachment);
                //have attachments?
                if (dbAttachments.length() > 0) {
                    //export path
                    String exportAttachmentPath = m_exportPath;
                    try {
                        String strDate = m_cursor.getString(iLogDate);
                        Date dateLog = dbDateFormat.parse(strDate);
                        String dateFolder = dateFormat.format(dateLog);
                        exportAttachmentPath = m_exportPath + "/" + dateFolder;
                        makeDirectory(exportAttachmentPath);
                    } catch (Exception ex) {
                        success = false;
                    }

                    String[] attachments = dbAttachments.split(":");
                    for (String dbAttachment : attachments) {
                        Attachment attachment = new Attachment(dbAttachment);
                        String srcPath = attachment.getPath();
                        //destination path
                        String destPath = String.format("%s/%s.%s", exportAttachmentPath, attachment.getName(), attachment.getExtension());
                        // The destination is name.extension inside the entry's folder, and it is
                        // recorded before the copy whether or not the copy succeeds.
                        m_attachments.add(destPath);
                        //do copy
                        success &= Utils.copyFile(new File(srcPath), new File(destPath));
                    }
                }

                m_cursor.moveToNext();
            }
            if (m_exportMethod == EXPORT_METHOD.EMAIL) {
                m_zipFilename = m_exportPath + "/" + m_filename + ".zip";
                Utils.zip(m_exportPath, m_zipFilename);
            }
        }
        return success;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the background work. The dialog needs a context that can
        // show a window, such as an Activity.
        m_dlgProgress = new ProgressDialog(m_context);
        m_dlgProgress.setMessage("Exporting...");
        m_dlgProgress.show();
    }

    @Override
    protected Boolean doInBackground(String... args) {
        boolean success;

        // Runs on a worker thread. A single entry only has its attachments zipped here; its mail
        // text is built later in email_LogEntry. A list is written as HTML or CSV, and its
        // attachments are not copied on this path.
        if(m_export == EXPORT.LOG_ENTRY) {
            success = exportAttachments_LogEntry();
        }
        else {
            success = exportLogEntries();
        }
        return success;
    }

    /**
     * Runs on the UI thread after doInBackground. The dialog is dismissed before the chooser
     * opens. A single entry's chooser is started whatever success reports, an exported file's only
     * when it was written. The failure toast shows when success is false.
     */
    @Override
    protected void onPostExecute(Boolean success) {
        if(m_dlgProgress.isShowing()) {
            m_dlgProgress.dismiss();
        }

        //send the exported file by email
        if(m_exportMethod == EXPORT_METHOD.EMAIL) {
            if(m_export == EXPORT.LOG_ENTRY) {
                email_LogEntry();
            }
            else if(success) {
                email_LogEntries();
            }
        }

        // For SDCARD exports this toast is the only feedback; a successful export shows nothing.
        if(!success) {
            Toast.makeText(m_context, "Export failed", Toast.LENGTH_LONG).show();
        }
    }
}
