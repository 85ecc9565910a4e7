/*
 * Wraps reads and writes on the app's SQLite log database as static methods, keeping no state of
 * its own; the database methods fetch the shared SQLiteDatabase from the DBHelper singleton on
 * each call. Loggers, log item types and log items are handled by name but stored and linked by
 * integer ID, so writers such as addLogEntry first turn names into IDs through getLogID,
 * getLogTypeID and getLogItemId, which expect the named row to exist. A template is a row in its
 * own table that a log item, or otherwise a log type, points to through its TemplateID column.
 * Full entries are read through the ViewLogEntries and ViewLogItems views, which carry names
 * beside IDs, and most methods that return a cursor leave it on its first row and leave closing it
 * to the caller.
 */
package com.zennolor.android.apps.mylogs.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zennolor.android.apps.mylogs.models.LogEntryModel;

import java.util.ArrayList;

public class DBAdapter {
    /**
     * Inserts without checking for an existing name; checkLoggerExists can be used first, since
     * getLogID later reads only the first row found for a name. The row ID returned by insert, -1
     * on failure, is discarded here.
     */
    public static void addLogger(String loggerName) {
        ContentValues cv = new ContentValues();
        cv.put("LoggerName", loggerName);
        DBHelper.getInstance().getDatabase().insert("Loggers",
                null, cv);
    }

    /**
     * Only the name is written here; no TemplateID is set, so the type has no template linked
     * until addTemplate writes one.
     */
    public static void addLogItemType(String logTypeName) {
        ContentValues cv = new ContentValues();
        cv.put("LogItemTypesName", logTypeName);
        DBHelper.getInstance().getDatabase().insert(
                "LogItemTypes", null, cv);
    }

    /**
     * The item is stored under its numeric type ID, so one item name can exist under several
     * types; getLogItemId, deleteLogItem and checkLogItemExists all pair the name with a type to
     * pick the right row.
     */
    public static void addLogItem(String logItemName, int logItemTypeID) {
        ContentValues cv = new ContentValues();
        cv.put("LogItemTypesID", logItemTypeID);
        cv.put("LogItemName", logItemName);
        DBHelper.getInstance().getDatabase().insert("LogItems",
                null, cv);
    }

    /**
     * Resolves the entry's logger, type and item names to IDs before inserting, so all three must
     * already exist. Returns false only when insert reports failure with -1.
     */
    public static boolean addLogEntry(LogEntryModel logEntry) {
        ContentValues cv = new ContentValues();

        // The type ID is looked up once and reused for the item lookup, because an item name is
        // only unique within its type.
        int logItemTypeID = getLogTypeID(logEntry.getLogType());

        cv.put("LoggerID", getLogID(logEntry.getLogName()));
        cv.put("LogItemTypesID", logItemTypeID);
        cv.put("LogItemID", getLogItemId(logEntry.getLogItem(), logItemTypeID));
        cv.put("LogDate", logEntry.getDate());
        cv.put("LogDescription", logEntry.getDescription());
        cv.put("LogRating", logEntry.getLogRating());
        // LogIcon is always written as 0 for a new entry; updateLogEntry does not write this
        // column.
        cv.put("LogIcon", 0);
        // Attachments are kept as one string built by the model, which
        // getLogEntriesWithAttachmentText and checkIfAnyHaveAttachments read as plain text.
        cv.put("LogAttachments", logEntry.getDBAttachmentsString());
        long rowID = DBHelper.getInstance().getDatabase().insert("LogEntries",
                null, cv);
        return rowID != -1;
    }

    /**
     * Inserts the template first so its new row ID can be written into the owner's TemplateID
     * column. For example, a template inserted as row 7 with logItemName "Run" under type "Sport"
     * sets TemplateID=7 on the Run item of Sport; with an empty item name it is set on the Sport
     * type instead. The result reflects only the template insert, not whether an owner row was
     * updated, and logItemName must be non-null since its length is read.
     */
    public static boolean addTemplate(String logTypeName, String logItemName, String name, String contents) {
        boolean success = true;
        ContentValues cv = new ContentValues();
        cv.put("TemplateName", name);
        cv.put("TemplateContents", contents);
        SQLiteDatabase db = DBHelper.getInstance().getDatabase();
        long rowID = db.insert("Templates",
                null, cv);
        if (rowID != -1) {
            ContentValues templateCv = new ContentValues();
            templateCv.put("TemplateID", rowID);

            // Link the template to the log item if one is given, otherwise to the log type
            if (logItemName.length() > 0) {
                // The type ID is resolved before the item because item names are looked up within
                // a type.
                int logTypeID = getLogTypeID(logTypeName);
                int logItemID = getLogItemId(logItemName, logTypeID);
                db.update("LogItems", templateCv,
                        "LogItemID=?",
                        new String[] { String.valueOf(logItemID) });
            } else {
                int logTypeID = getLogTypeID(logTypeName);
                db.update("LogItemTypes", templateCv,
                        "LogItemTypesID=?",
                        new String[] { String.valueOf(logTypeID) });
            }
        }
        else {
            success = false;
        }
        return success;
    }

    /**
     * Clears the link by writing NULL into TemplateID on the item, or on the type when logItemName
     * is empty, choosing the owner the same way as addTemplate. The Templates row itself is not
     * deleted here; deleteTemplate does that. Always returns true, whatever the update changed.
     */
    public static boolean removeTemplate(String logTypeName, String logItemName){
        ContentValues templateCv = new ContentValues();
        templateCv.putNull("TemplateID");
        SQLiteDatabase db = DBHelper.getInstance().getDatabase();
        if (logItemName.length() > 0) {
            int logTypeID = getLogTypeID(logTypeName);
            int logItemID = getLogItemId(logItemName, logTypeID);
            db.update("LogItems", templateCv,
                    "LogItemID=?",
                    new String[] { String.valueOf(logItemID) });
        } else {
            int logTypeID = getLogTypeID(logTypeName);
            db.update("LogItemTypes", templateCv,
                    "LogItemTypesID=?",
                    new String[] { String.valueOf(logTypeID) });
        }
        return true;
    }

    /**
     * Matches by exact name, so every logger row with that name is deleted.
     */
    public static void deleteLogger(String loggerName) {
        SQLiteDatabase db = DBHelper.getInstance().getDatabase();
        db.delete("Loggers", "LoggerName=?",
                new String[]{loggerName});
    }

    /**
     * Deletes the item of this name under the given type only; items of the same name under
     * other types stay.
     */
    public static void deleteLogItem(int logTypeID, String logItemName) {
        // The type ID is bound as a string argument, the same form the other ID filters in this
        // class use.
        SQLiteDatabase db = DBHelper.getInstance().getDatabase();
        db.delete("LogItems", "LogItemName=? AND LogItemTypesID=?",
                new String[]{logItemName, String.valueOf(logTypeID)});
    }
    /**
     * Deletes only the Templates row; this statement does not clear TemplateID on items or types,
     * which removeTemplate does. If a link is left, getTemplate finds no row for it and returns an
     * empty string.
     */
    public static void deleteTemplate(int templateID) {
        SQLiteDatabase db = DBHelper.getInstance().getDatabase();
        db.delete("Templates", "TemplateID=?",
                new String[]{String.valueOf(templateID)});
    }

    /**
     * Matches by name, so every type row with this name is removed.
     */
    public static void deleteLogType(String logTypeName) {
        SQLiteDatabase db = DBHelper.getInstance().getDatabase();
        db.delete("LogItemTypes",
                "LogItemTypesName=?",
                new String[] { logTypeName });
    }

    /**
     * The ID is the LogEntryID column, which getLogEntriesWithAttachmentText returns under the
     * alias _id.
     */
    public static void deleteLogEntry(long logEntryID) {
        SQLiteDatabase db = DBHelper.getInstance().getDatabase();
        db.delete("LogEntries", "LogEntryID=?",
                new String[]{String.valueOf(logEntryID)});
    }

    /**
     * Replaces only the contents; the name is kept. Returns the number of rows changed, 0 when no
     * template has this ID.
     */
    public static int updateTemplate(int templateID, String contents) {
        ContentValues cv = new ContentValues();
        cv.put("TemplateContents", contents);
        SQLiteDatabase db = DBHelper.getInstance().getDatabase();
        int results = db.update("Templates", cv, "TemplateID=?", new String[]{String.valueOf(templateID)});
        return results;
    }

    /**
     * Overwrites the whole attachments string of one entry rather than appending to it; returns
     * the count of rows changed.
     */
    public static int updateAttachment(int logEntryID, String attachment) {
        ContentValues cv = new ContentValues();
        cv.put("LogAttachments", attachment);
        SQLiteDatabase db = DBHelper.getInstance().getDatabase();
        int results = db.update("LogEntries", cv, "LogEntryID=?", new String[]{String.valueOf(logEntryID)});
        return results;
    }

    /**
     * Renames by ID; entries refer to the logger through LoggerID, so none of them need rewriting.
     */
    public static int updateLogger(int loggerID, String loggerName) {
        ContentValues cv = new ContentValues();
        cv.put("LoggerName", loggerName);
        SQLiteDatabase db = DBHelper.getInstance().getDatabase();
        int results = db.update("Loggers", cv, "LoggerID=?", new String[] { String.valueOf(loggerID) });
        return results;
    }

    /**
     * Renames one item by its ID; entries store LogItemID, so they keep pointing at the renamed
     * item.
     */
    public static int updateLogItem(int logItemID, String logItemName) {
        ContentValues cv = new ContentValues();
        cv.put("LogItemName", logItemName);
        SQLiteDatabase db = DBHelper.getInstance().getDatabase();
        int results = db.update("LogItems", cv, "LogItemID=?", new String[] { String.valueOf(logItemID) });
        return results;
    }

    /**
     * Renames one type by its ID; items and entries store LogItemTypesID, so they need no change.
     */
    public static int updateLogType(int logItemTypeID, String logItemTypeName) {
        ContentValues cv = new ContentValues();
        cv.put("LogItemTypesName", logItemTypeName);
        SQLiteDatabase db = DBHelper.getInstance().getDatabase();
        int results = db.update("LogItemTypes", cv, "LogItemTypesID=?", new String[] { String.valueOf(logItemTypeID) });
        return results;
    }

    /**
     * Rewrites every stored column except LogIcon, turning names into IDs as addLogEntry does, so
     * the logger, type and item named in the model must exist. The type ID is looked up twice,
     * once for its column and once to scope the item lookup; both give the same value.
     */
    public static int updateLogEntry(long logEntryID, LogEntryModel logEntry) {
        ContentValues cv = new ContentValues();
        cv.put("LoggerID", getLogID(logEntry.getLogName()));
        cv.put("LogItemTypesID", getLogTypeID(logEntry.getLogType()));
        cv.put("LogItemID",
                getLogItemId(logEntry.getLogItem(), getLogTypeID(logEntry.getLogType())));
        cv.put("LogDescription", logEntry.getDescription());
        cv.put("LogRating", logEntry.getLogRating());
        cv.put("LogDate", logEntry.getDate());
        cv.put("LogAttachments", logEntry.getDBAttachmentsString());
        SQLiteDatabase db = DBHelper.getInstance().getDatabase();
        int results = db.update("LogEntries", cv,
                "LogEntryID=?", new String[]{String.valueOf(logEntryID)});
        return results;
    }

    /**
     * Any matching row counts, so a name stored twice still gives true. The cursor is closed
     * before returning.
     */
    public static boolean checkLoggerExists(String logger){
        boolean exists = false;
        String query = "SELECT LoggerName FROM Loggers WHERE LoggerName=?";
        String[] selectionArgs = { logger };
        Cursor cursor = DBHelper.getInstance().getDatabase().rawQuery(query, selectionArgs);
        if (cursor.getCount() > 0)
            exists = true;
        cursor.close();
        return exists;
    }

    /**
     * Matches the exact type name; the count of matches decides the result, not their contents.
     */
    public static boolean checkLogTypeExists(String logType) {
        boolean exists = false;
        String query = "SELECT LogItemTypesName FROM LogItemTypes WHERE LogItemTypesName=?";
        String[] selectionArgs = { logType };
        Cursor cursor = DBHelper.getInstance().getDatabase().rawQuery(query, selectionArgs);
        if (cursor.getCount() > 0)
            exists = true;
        cursor.close();
        return exists;
    }

    public static boolean checkLogItemExists(String logType, String logItem) {
        boolean exists = false;
        // Item names are scoped by type, so the type ID is resolved first, and the type must exist
        // for that lookup.
        int logItemTypeID = getLogTypeID(logType);
        String query = "SELECT LogItemName FROM LogItems WHERE LogItemName=? AND LogItemTypesID=?";
        String[] selectionArgs = { logItem, String.valueOf(logItemTypeID) };
        Cursor cursor = DBHelper.getInstance().getDatabase().rawQuery(query, selectionArgs);
        if (cursor.getCount() > 0) {
            exists = true;
        }
        cursor.close();
        return exists;
    }

    /**
     * True when any item under this type has a template linked. TemplateID>0 leaves out items
     * whose TemplateID is NULL, since a comparison with NULL is never true in SQL, as well as any
     * with 0.
     */
    public static boolean checkLogItemsForTemplates(String logTypeName) {
        boolean hasTemplates = false;
        String query = "SELECT * FROM ViewLogItems WHERE LogItemTypesName=? AND TemplateID>0";
        String[] selectionArgs = { logTypeName };
        Cursor cursor = DBHelper.getInstance().getDatabase().rawQuery(query, selectionArgs);
        if (cursor.getCount() > 0)
            hasTemplates = true;
        cursor.close();
        return hasTemplates;
    }

    /**
     * Reads the row at the cursor's current position without moving it, so the caller must
     * position the cursor first. The cursor needs columns named as in ViewLogEntries, including
     * _id, whose value becomes the model's database ID; it is left open.
     */
    public static LogEntryModel getLogEntry(Cursor cursor) {
        int index = cursor.getColumnIndex("LoggerName");
        String logName = cursor.getString(index);

        index = cursor.getColumnIndex("LogDate");
        String logDate = cursor.getString(index);

        index = cursor.getColumnIndex("LogItemTypesName");
        String logType = cursor.getString(index);

        index = cursor.getColumnIndex("LogItemName");
        String logItem = cursor.getString(index);

        index = cursor.getColumnIndex("LogDescription");
        String logDescription = cursor.getString(index);

        index = cursor.getColumnIndex("LogRating");
        int logRating = cursor.getInt(index);

        index = cursor.getColumnIndex("LogAttachments");
        String attachments = cursor.getString(index);

        LogEntryModel logEntry = new LogEntryModel(logDate, logName, logType, logItem,
                logDescription, logRating, attachments, true);
        index = cursor.getColumnIndex("_id");
        int entryID = cursor.getInt(index);
        logEntry.setDatabaseID(entryID);
        return logEntry;
    }

    /**
     * Unlike the cursor overload, this does not set the database ID on the returned model. An
     * entry with this ID must exist, since the cursor is read right after moveToFirst without
     * checking its result.
     */
    public static LogEntryModel getLogEntry(long entryID) {
        String query = "SELECT * FROM ViewLogEntries WHERE _id=?";

        String[] selectionArgs = { String.valueOf(entryID) };
        Cursor cursor = DBHelper.getInstance().getDatabase().rawQuery(query, selectionArgs);
        cursor.moveToFirst();

        int index = cursor.getColumnIndex("LoggerName");
        String logName = cursor.getString(index);

        index = cursor.getColumnIndex("LogDate");
        String logDate = cursor.getString(index);

        index = cursor.getColumnIndex("LogItemTypesName");
        String logTypeName = cursor.getString(index);

        index = cursor.getColumnIndex("LogItemName");
        String logItemName = cursor.getString(index);

        index = cursor.getColumnIndex("LogDescription");
        String logDescription = cursor.getString(index);

        index = cursor.getColumnIndex("LogRating");
        int logRating = cursor.getInt(index);

        index = cursor.getColumnIndex("LogAttachments");
        String attachments = cursor.getString(index);

        LogEntryModel logEntry = new LogEntryModel(logDate, logName, logTypeName, logItemName, logDescription,
                logRating, attachments, true);
        cursor.close();
        return logEntry;
    }

    /**
     * Aliases LoggerID as _id and returns the ID from the first row with this name; the name must
     * exist, because the result of moveToFirst is not checked before reading.
     */
    public static int getLogID(String logger) {
        String[] columns = { "LoggerID as _id",
                "LoggerName" };
        String selection = "LoggerName=?";
        String[] selectionArgs = { logger };
        SQLiteDatabase db = DBHelper.getInstance().getDatabase();
        Cursor cursor = db.query("Loggers", columns, selection, selectionArgs,
                null, null, null);
        cursor.moveToFirst();
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        cursor.close();
        return id;
    }

    /**
     * Returns every logger name in the order SQLite yields them, as no ORDER BY is given; an empty
     * table gives an empty array.
     */
    public static String[] getLogNames() {
        String query = "SELECT LoggerID as _id, LoggerName FROM Loggers";
        String[] selectionArgs = new String[0];
        Cursor cursor = DBHelper.getInstance().getDatabase().rawQuery(query, selectionArgs);
        String logIDs[] = getColumnString(cursor, "LoggerName");
        cursor.close();
        return logIDs;
    }

    /**
     * Reverse of getLogTypeID: maps an ID back to its name, and the ID must exist.
     */
    public static String getLogTypeName(int id) {
        String query = "SELECT LogItemTypesName FROM LogItemTypes WHERE LogItemTypesID=?";
        String[] selectionArgs = { String.valueOf(id) };
        Cursor cursor = DBHelper.getInstance().getDatabase().rawQuery(query, selectionArgs);
        cursor.moveToFirst();
        int index = cursor.getColumnIndex("LogItemTypesName");
        String logTypeName = cursor.getString(index);
        cursor.close();
        return logTypeName;
    }

    /**
     * Returns the ID of the first type row with this name; the name must exist, as the cursor is
     * read without checking the move.
     */
    public static int getLogTypeID(String logTypeName) {
        String[] columns = { "LogItemTypesID as _id",
                "LogItemTypesName" };
        String selection = "LogItemTypesName=?";
        String[] selectionArgs = { logTypeName };
        SQLiteDatabase db = DBHelper.getInstance().getDatabase();
        Cursor cursor = db.query("LogItemTypes", columns, selection, selectionArgs,
                null, null, null);
        cursor.moveToFirst();
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        cursor.close();
        return id;
    }

    /**
     * For an item, reads TemplateID from ViewLogItems, which holds the type name beside each item,
     * so the pair can be matched by names alone; for an empty item name it reads the type's own
     * TemplateID. The matching row must exist.
     */
    public static int getTemplateID(String logTypeName, String logItemName) {
        int id;
        String[] columns = { "TemplateID" };
        Cursor cursor;
        SQLiteDatabase db = DBHelper.getInstance().getDatabase();
        if (logItemName.length() > 0) {
            String selection = "LogItemTypesName=? AND LogItemName=?";
            String[] selectionArgs = { logTypeName, logItemName };
            cursor = db.query("ViewLogItems", columns, selection, selectionArgs,
                    null, null, null);
        } else {
            String selection = "LogItemTypesName=?";
            String[] selectionArgs = { logTypeName };
            cursor = db.query("LogItemTypes", columns, selection, selectionArgs,
                    null, null, null);
        }

        cursor.moveToFirst();
        id = cursor.getInt(cursor.getColumnIndex("TemplateID"));
        cursor.close();
        return id;
    }

    /**
     * Resolves the owner's template ID, then fetches the contents; when no Templates row has that
     * ID the result is an empty string rather than null.
     */
    public static String getTemplate(String logTypeName, String logItemName) {
        int templateID = getTemplateID(logTypeName, logItemName);
        String[] columns = { "TemplateContents" };
        String selection = "TemplateID=?";
        String[] selectionArgs = { String.valueOf(templateID) };
        SQLiteDatabase db = DBHelper.getInstance().getDatabase();
        Cursor cursor = db.query("Templates", columns, selection, selectionArgs,
                null, null, null);
        String template = "";
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            template = cursor.getString(cursor.getColumnIndex("TemplateContents"));
        }
        cursor.close();
        return template;
    }

    /**
     * Returns the ID of the first item with this name inside the given type; that item must exist,
     * since the cursor is read without checking the move.
     */
    public static int getLogItemId(String logItemName, int logTypeID) {
        String[] columns = { "LogItemID as _id",
                "LogItemName", "LogItemTypesID" };
        String selection = "LogItemName=? AND LogItemTypesID=?";
        String[] selectionArgs = { logItemName, String.valueOf(logTypeID) };
        SQLiteDatabase db = DBHelper.getInstance().getDatabase();
        Cursor cursor = db.query("LogItems", columns, selection, selectionArgs,
                null, null, null);
        cursor.moveToFirst();
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        cursor.close();
        return id;
    }

    /**
     * Maps an item ID back to its name; the ID must exist.
     */
    public static String getLogItemName(int logItemId) {
        String query = "SELECT LogItemName FROM LogItems WHERE LogItemID=?";
        String[] selectionArgs = { String.valueOf(logItemId) };
        Cursor cursor = DBHelper.getInstance().getDatabase().rawQuery(query, selectionArgs);
        cursor.moveToFirst();
        int index = cursor.getColumnIndex("LogItemName");
        String logItemName = cursor.getString(index);
        cursor.close();
        return logItemName;
    }

    /**
     * Returns all items across every type, unsorted, with LogItemID aliased to _id as Android
     * cursor adapters expect; the caller closes the cursor.
     */
    public static Cursor getAllLogItems() {
        String query = "SELECT LogItemID as _id, LogItemName FROM LogItems";
        String[] selectionArgs = new String[0];
        Cursor cursor = DBHelper.getInstance().getDatabase().rawQuery(query, selectionArgs);
        return cursor;
    }

    /**
     * Counts through the full item cursor and closes it.
     */
    public static int getLogItemCount() {
        Cursor cursor = getAllLogItems();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Same shape as getAllLoggers' sibling queries: LoggerID becomes _id for adapters, and the
     * caller closes the cursor.
     */
    public static Cursor getAllLoggers() {
        String query = "SELECT LoggerID as _id, LoggerName FROM Loggers";
        String[] selectionArgs = new String[0];
        Cursor cursor = DBHelper.getInstance().getDatabase().rawQuery(query, selectionArgs);
        return cursor;
    }

    /**
     * Runs the same query as getLogItemsByType just to count rows; the ORDER BY and moveToFirst do
     * not change the count.
     */
    public static int getLogItemsByTypeCount(int logItemTypeID) {
        String query = "SELECT LogItemID as _id, LogItemName FROM LogItems" +
                " WHERE LogItemTypesID=? ORDER BY LogItemName ASC";

        String[] selectionArgs = { Integer.toString(logItemTypeID)};
        Cursor cursor = DBHelper.getInstance().getDatabase().rawQuery(query, selectionArgs);
        cursor.moveToFirst();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns the type's items sorted by name, already on the first row; the caller closes the
     * cursor.
     */
    public static Cursor getLogItemsByType(int logItemTypeID) {
        String query = "SELECT LogItemID as _id, LogItemName FROM LogItems" +
                " WHERE LogItemTypesID=? ORDER BY LogItemName ASC";

        String[] selectionArgs = { Integer.toString(logItemTypeID)};
        Cursor cursor = DBHelper.getInstance().getDatabase().rawQuery(query, selectionArgs);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Types come sorted by name and the cursor starts on its first row; the caller closes it.
     */
    public static Cursor getAllLogTypes() {
        String query = "SELECT LogItemTypesID as _id, LogItemTypesName FROM LogItemTypes" +
                " ORDER BY LogItemTypesName ASC";
        String[] selectionArgs = new String[0];
        Cursor cursor = DBHelper.getInstance().getDatabase().rawQuery(query, selectionArgs);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Counts through getAllLogTypes and closes the cursor it gets.
     */
    public static int getLogTypeCount() {
        Cursor cursor = getAllLogTypes();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Counts entries in the view whose logger name matches; 0 when there are none.
     */
    public static int getLogEntryCountByLogger(String loggerName) {
        String query = "SELECT LoggerName FROM ViewLogEntries WHERE LoggerName=?";
        String[] selectionArgs = { loggerName };
        Cursor cursor = DBHelper.getInstance().getDatabase().rawQuery(query, selectionArgs);
        cursor.moveToFirst();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Counts entries that match both the type name and the item name.
     */
    public static int getLogEntryCount(String logTypeName, String logItemName) {
        String query = "SELECT LogDate, LogItemName FROM ViewLogEntries" +
                " WHERE LogItemTypesName=? AND LogItemName=?";

        String[] selectionArgs =
                { logTypeName, logItemName };
        Cursor cursor = DBHelper.getInstance().getDatabase().rawQuery(query, selectionArgs);
        cursor.moveToFirst();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Counts entries of one type across all its items and loggers.
     */
    public static int getLogEntryCountByType(String logTypeName) {
        String query = "SELECT LogDate, LogItemName FROM ViewLogEntries" +
                " WHERE LogItemTypesName=?";

        String[] selectionArgs =
                { logTypeName };
        Cursor cursor = DBHelper.getInstance().getDatabase().rawQuery(query, selectionArgs);
        cursor.moveToFirst();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns null for an empty search text, so callers must check for null before using the
     * cursor. The text is a bound LIKE argument wrapped in %, so "pdf" becomes "%pdf%" and matches
     * anywhere in the attachments string; % or _ inside the text still act as wildcards.
     */
    public static Cursor getLogEntriesWithAttachmentText(String searchText) {
        Cursor cursor = null;
        if (searchText.length() > 0) {
            String query = "SELECT LogEntryID as _id, LogAttachments FROM LogEntries" +
                    " WHERE LogAttachments LIKE ?";
            String[] selectionArgs = {"%" + searchText + "%"};
            cursor = DBHelper.getInstance().getDatabase().rawQuery(query, selectionArgs);
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Builds one WHERE clause for ViewLogEntries from the non-null filters, always adds a rating
     * condition, and sorts by LogDate. The name filters form a fixed chain: an item name counts
     * only with a type name, so a logger plus an item with no type filters by logger alone.
     */
    public static Cursor getLogEntries(String loggerName, String logTypeName, String logItemName,
            String fromDate, String toDate, String orderby, boolean ratedItems, int rating, String searchText) {
        // The "_id AND " prefix lets every following condition be appended directly
        String selection = "_id AND ";
        // orderby is joined into the SQL as raw text, so it has to be ASC or DESC.
        String orderBy = " LogDate " + orderby;

        ArrayList<String> selectionArgsList = new ArrayList<String>();
        // For example, logger "Me" and type "Sport" with no item give "_id AND LoggerName=? AND
        // LogItemTypesName=?" with arguments Me and Sport.
        if (loggerName != null && logTypeName != null && logItemName != null) {
            selection = selection + "LoggerName=? AND LogItemTypesName=? AND LogItemName=?";
            selectionArgsList.add(loggerName);
            selectionArgsList.add(logTypeName);
            selectionArgsList.add(logItemName);
        } else if (loggerName != null && logTypeName != null) {
            selection = selection + "LoggerName=? AND LogItemTypesName=?";
            selectionArgsList.add(loggerName);
            selectionArgsList.add(logTypeName);
        } else if (loggerName != null) {
            selection = selection + "LoggerName=?";
            selectionArgsList.add(loggerName);
        } else if (logTypeName != null && logItemName != null) {
            selection = selection + "LogItemTypesName=? AND LogItemName=?";
            selectionArgsList.add(logTypeName);
            selectionArgsList.add(logItemName);
        } else if (logTypeName != null) {
            selection = selection + "LogItemTypesName=?";
            selectionArgsList.add(logTypeName);
        }
        // The date range needs both ends; one date alone is ignored. Its AND is added only when a
        // name filter came first, which a non-empty argument list shows.
        if (fromDate != null && toDate != null){
            if (selectionArgsList.size() > 0)
                selection += " AND ";
            String dateSelection = "LogDate BETWEEN ? AND ?";
            selection = selection + dateSelection;
            selectionArgsList.add(fromDate);
            selectionArgsList.add(toDate);
        }

        // The rating condition always follows, so it needs an AND only after an earlier condition;
        // with no other filters the clause reads "_id AND LogRating>=?".
        if (selectionArgsList.size() > 0)
            selection += " AND ";

        // An exact rating filters on that rating; otherwise rated items need at least one star
        int nstars = 0;
        String ratingsSelection;
        // Example: rating 3 gives LogRating==3; rating 0 with ratedItems gives LogRating>=1, and
        // without it LogRating>=0, which keeps every rating of 0 or more.
        if (rating > 0) {
            ratingsSelection = "LogRating==?";
            nstars = rating;
        } else {
            ratingsSelection = "LogRating>=?";
            if (ratedItems)
                nstars = 1;
        }
        selection += ratingsSelection;
        selectionArgsList.add(Integer.toString(nstars));

        // searchText must be non-null. It goes into the SQL text instead of the argument list,
        // with each single quote doubled so it stays inside the literal; O'Neil becomes LIKE
        // '%O''Neil%'.
        if (searchText.length() > 0){
            selection += " AND LogDescription LIKE '%" + searchText.replaceAll("'", "''") + "%'";
        }
        // Arguments were added in the same order as their placeholders, which is what binds each
        // value to the right ?.
        String[] selectionArgs = new String[selectionArgsList.size()];
        selectionArgsList.toArray(selectionArgs);
        SQLiteDatabase db = DBHelper.getInstance().getDatabase();
        // Passing null for the columns returns every column of the view, as getLogEntry(Cursor)
        // needs.
        Cursor cursor = db.query("ViewLogEntries", null, selection, selectionArgs,
                null, null, orderBy);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Returns date, type name and rating of each entry in the date range, for one logger or, when
     * logName is null, for all; both dates are required, and the cursor starts on its first row.
     */
    public static Cursor getLogTypes (String logName, String fromDate, String toDate) {
        String[] selectionArgs;
        String where;
        if (logName == null) {
            selectionArgs = new String[]{fromDate, toDate};
            where = "LogDate BETWEEN ? AND ?";
        } else {
            selectionArgs = new String[]{logName, fromDate, toDate};
            where = "LoggerName=? AND LogDate BETWEEN ? AND ?";
        }
        String query = "SELECT LogDate, LogItemTypesName, LogRating FROM ViewLogEntries WHERE " + where;
        SQLiteDatabase db = DBHelper.getInstance().getDatabase();
        Cursor cursor  = db.rawQuery(query, selectionArgs);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * logType is always required; logName and logItem are optional and each adds its condition
     * when non-null, giving four WHERE forms whose argument arrays follow placeholder order.
     */
    public static Cursor getLogItemsOnDate(String logName, String fromDate, String toDate, String logType,
                                           String logItem) {
        String[] selectionArgs;
        String where;
        if (logItem == null) {
            if (logName == null) {
                selectionArgs = new String[]{fromDate, toDate, logType};
                where = "LogDate BETWEEN ? AND ? AND LogItemTypesName == ?";
            } else {
                selectionArgs = new String[]{logName, fromDate, toDate, logType};
                where = "LoggerName=? AND LogDate BETWEEN ? AND ? AND LogItemTypesName == ?";
            }
        } else {
            if (logName == null) {
                selectionArgs = new String[]{fromDate, toDate, logType, logItem};
                where = "LogDate BETWEEN ? AND ? AND LogItemTypesName == ?" +
                        " AND LogItemName == ?";
            } else {
                selectionArgs = new String[]{logName, fromDate, toDate, logType, logItem};
                where = "LoggerName=? AND LogDate BETWEEN ? AND ? AND LogItemTypesName == ?" +
                        " AND LogItemName == ?";
            }
        }
        String query = "SELECT LogDate, LogItemName, LogRating FROM ViewLogEntries WHERE " + where;
        SQLiteDatabase db = DBHelper.getInstance().getDatabase();
        Cursor cursor = db.rawQuery(query, selectionArgs);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Rewinds the cursor and collects the column from every row; the cursor ends past the last row
     * and is not closed here.
     */
    public static String[] getColumnString(Cursor cursor, String columnName) {
        String[] items;
        int columnIndex = cursor.getColumnIndex(columnName);
        ArrayList<String> values = new ArrayList<String>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            values.add(cursor.getString(columnIndex));
            cursor.moveToNext();
        }
        items = new String[values.size()];
        values.toArray(items);
        return items;
    }

    /**
     * Returns as soon as a rating above 0 is found, leaving the cursor on that row; only when none
     * is found is it rewound to the first row.
     */
    public static boolean checkIfAnyHaveRating(Cursor cursor) {
        boolean hasRating;
        int columnIndex = cursor.getColumnIndex("LogRating");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            if (cursor.getInt(columnIndex) > 0) {
                hasRating = true;
                return hasRating;
            }
            cursor.moveToNext();
        }
        cursor.moveToFirst();
        hasRating = false;
        return hasRating;
    }

    /**
     * Stops at the first entry with a non-empty attachments string and then always rewinds, unlike
     * checkIfAnyHaveRating. Each row's attachments value must be non-null for length() to be
     * called.
     */
    public static boolean checkIfAnyHaveAttachments(Cursor cursor){
        boolean success = false;
        int columnIndex = cursor.getColumnIndex("LogAttachments");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            if (cursor.getString(columnIndex).length() > 0) {
                success = true;
                break;
            }
            cursor.moveToNext();
        }
        cursor.moveToFirst();
        return success;
    }
}
