/*
 * Owns the app's SQLite database. One shared helper opens a single writable connection, builds the
 * schema and seed rows when the database is first created, and migrates older schemas one step at
 * a time. Entries reference a logger, an item type and an item, and items reference a type.
 * Templates are linked to types and items by a template id column. Two views join these tables so
 * readers get names instead of ids, and both views are dropped and rebuilt after every upgrade.
 */
package com.zennolor.android.apps.mylogs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zennolor.android.apps.mylogs.MyApplication;

public class DBHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "MyLogs.db";
	public static final String BACKUP_RESTORE_PATH = "backups";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old number on the next open.
	 * Fresh installs go straight to onCreate with the current schema.
	 */
	private static final int DATABASE_VERSION = 4;
	
	// Tables
	public static final String loggersTable = "Loggers";
	public static final String logTypeTable = "LogItemTypes";
	public static final String logItemTable = "LogItems";
	public static final String logEntryTable = "LogEntries";	
	public static final String templatesTable = "Templates";	
	
	// Views
	public static final String viewLogEntries = "ViewLogEntries";
	public static final String viewLogItems = "ViewLogItems";
	
	// Columns
	public static final String colLogID = "LoggerID";
	public static final String colLogName =  "LoggerName";
	
	public static final String colLogTypeID = "LogItemTypesID";
	public static final String colLogTypeName = "LogItemTypesName";
	
	public static final String colLogItemID = "LogItemID";
	public static final String colLogItemName = "LogItemName";
	
	public static final String colLogEntryID = "LogEntryID";
	public static final String colLogDate = "LogDate";
	public static final String colLogDescription = "LogDescription";
	public static final String colLogRating = "LogRating";
	public static final String colLogIcon = "LogIcon";
	public static final String colLogAttachments = "LogAttachments";

	public static final String colTemplateID = "TemplateID";
	public static final String colTemplateName = "TemplateName";
	public static final String colTemplateContents = "TemplateContents";
	

	/**
	 * Both statics are filled lazily, so once created, every caller shares one helper and one
	 * connection.
	 */
	private static DBHelper sInstance;
	private static SQLiteDatabase s_db;
	
	// Singleton pattern
	public static DBHelper getInstance() {
		
		Context context = MyApplication.getAppContext();
		
    	if (sInstance == null) {
    		sInstance = new DBHelper(context);
    	}
    	
    	return sInstance;
    }

	public SQLiteDatabase getDatabase(){
		
		// Reopens when the cached connection has been closed, so a caller gets an open database
		// even after an earlier close.
		if(s_db == null || !s_db.isOpen()){
			s_db = getWritableDatabase();
		}
		
		return s_db;
	}
	
	
	private DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// Tables are created parents first, and the triggers and views come after them because
		// both refer to these tables.
		String CREATE_TABLE_LOGGERS = "CREATE TABLE " + loggersTable + " ("
				+ colLogID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ colLogName + " TEXT)";
		db.execSQL(CREATE_TABLE_LOGGERS);
		
		String CREATE_TABLE_LOGITEMTYPES = "CREATE TABLE " + logTypeTable
				+ " (" + colLogTypeID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + colLogTypeName
				+ " TEXT, " + colTemplateID + " INTEGER)";
		db.execSQL(CREATE_TABLE_LOGITEMTYPES);		
		
		String CREATE_TABLE_LOGITEMS = "CREATE TABLE " + logItemTable + " ("
				+ colLogItemID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ colLogItemName + " TEXT, "
				+ colLogTypeID + " INTEGER NOT NULL, "
				+ colTemplateID + " INTEGER, "
				+ "FOREIGN KEY (" + colLogTypeID
				+ ") REFERENCES " + logTypeTable + " ("	+ colLogTypeID + "))";
		db.execSQL(CREATE_TABLE_LOGITEMS);		
		
		String CREATE_TABLE_DATA_TEMPLATES = "CREATE TABLE " + templatesTable + " ("
				+ colTemplateID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ colTemplateName + " TEXT, "
				+ colTemplateContents + " TEXT)";
		db.execSQL(CREATE_TABLE_DATA_TEMPLATES);
		
		// Rating, icon and attachments are NOT NULL, so every insert must supply them. The upgrade
		// steps add icon and attachments with defaults so older rows stay valid.
		String CREATE_TABLE_LOGENTRIES = "CREATE TABLE " + logEntryTable + " ("
				+ colLogEntryID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ colLogID + "  INTEGER NOT NULL, "
				+ colLogTypeID + " INTEGER NOT NULL, "
				+ colLogItemID + " INTEGER NOT NULL, "
				+ colLogDate + " TEXT, "
				+ colLogDescription + " TEXT, "
				+ colLogRating + " INTEGER NOT NULL, "
				+ colLogIcon + " INTEGER NOT NULL, "
				+ colLogAttachments + " TEXT NOT NULL, "
				+ "FOREIGN KEY (" + colLogID + ") REFERENCES " + loggersTable + " (" + colLogID + "),"
				+ "FOREIGN KEY (" + colLogItemID	+ ") REFERENCES "	+ logItemTable + " (" + colLogItemID + "))";
		db.execSQL(CREATE_TABLE_LOGENTRIES);		
		
		// Each trigger aborts an insert with 'Foreign Key Violation' when the referenced id has no
		// row in the parent table. This one checks a new item's type id against LogItemTypes.
		String CREATE_TRIGGER1 = "CREATE TRIGGER fk_itemlogitemtypeid_logitemtypeid " + " BEFORE INSERT " + " ON "
				+ logItemTable + " FOR EACH ROW BEGIN" + " SELECT CASE"
				+ " WHEN ((SELECT " + colLogTypeID + " FROM " + logTypeTable
				+ " WHERE " + colLogTypeID + "=new."+ colLogTypeID + " ) IS NULL)"
				+ " THEN RAISE (ABORT,'Foreign Key Violation')" + " END; "
				+ " END;";
		db.execSQL(CREATE_TRIGGER1);
		
		// Checks a new entry's item id against LogItems.
		String CREATE_TRIGGER2 = "CREATE TRIGGER fk_entrylogitemid_logitemtid " + " BEFORE INSERT " + " ON "
				+ logEntryTable + " FOR EACH ROW BEGIN" + " SELECT CASE"
				+ " WHEN ((SELECT " + colLogItemID + " FROM " + logItemTable
				+ " WHERE " + colLogItemID + "=new."+ colLogItemID + " ) IS NULL)"
				+ " THEN RAISE (ABORT,'Foreign Key Violation')" + " END; "
				+ " END;";
		db.execSQL(CREATE_TRIGGER2);
		
		// Checks a new entry's logger id against Loggers.
		String CREATE_TRIGGER3 = "CREATE TRIGGER fk_entryloggerid_loggerid " + " BEFORE INSERT " + " ON "
				+ logEntryTable + " FOR EACH ROW BEGIN" + " SELECT CASE"
				+ " WHEN ((SELECT " + colLogID + " FROM " + loggersTable
				+ " WHERE " + colLogID + "=new."+ colLogID + " ) IS NULL)"
				+ " THEN RAISE (ABORT,'Foreign Key Violation')" + " END; "
				+ " END;";
		db.execSQL(CREATE_TRIGGER3);
		// Views are built before seeding. InitializeTables inserts types before items so the item
		// trigger finds its parent rows.
		createViews(db);
		
		InitializeTables(db);		
	}
	
	private void createViews(SQLiteDatabase db){
		
		// Views of log entries and log items with their IDs replaced by the names they refer to
		String DROP_VIEW = "DROP VIEW IF EXISTS " + viewLogEntries;
		// Dropping first lets this run on a database that already has the views, as onUpgrade
		// does.
		db.execSQL(DROP_VIEW);
		DROP_VIEW = "DROP VIEW IF EXISTS " + viewLogItems;
		db.execSQL(DROP_VIEW);
		
		// These are inner joins, so an entry appears only when its item, type and logger rows all
		// exist. The entry id is aliased to _id because Android's CursorAdapter requires a column
		// with that name.
		String CREATE_VIEW_LOGENTRIES = "CREATE VIEW " + viewLogEntries 
				+ " AS SELECT " 
				+ logEntryTable + "." + colLogEntryID + " as _id, " 
				+ logEntryTable + "." + colLogDate + " " + colLogDate + ", " 
				+ loggersTable + "." + colLogName + " " + colLogName + ", "
				+ logTypeTable + "." + colLogTypeName + " " + colLogTypeName + ","
				+ logItemTable + "." + colLogItemName + " " + colLogItemName + ","
				+ logEntryTable + "." + colLogDescription + " " + colLogDescription + ","
				+ logEntryTable + "." + colLogRating + " " + colLogRating + ","
				+ logEntryTable + "." + colLogIcon + " " + colLogIcon + ","
				+ logEntryTable + "." + colLogAttachments + " " + colLogAttachments
				+ " FROM "	+ logEntryTable
				+ " Join " + logItemTable + " ON " + logEntryTable + "." + colLogItemID + "=" + logItemTable + "." + colLogItemID
				+ " Join " + logTypeTable + " ON " + logEntryTable + "." + colLogTypeID + "=" + logTypeTable + "." + colLogTypeID
				+ " Join " + loggersTable + " ON " + logEntryTable + "." + colLogID + "=" + loggersTable + "." + colLogID;
		db.execSQL(CREATE_VIEW_LOGENTRIES);
		
		// The items view follows the same _id convention, joins in the type name and passes the
		// template id through.
		String CREATE_VIEW_LOGITEMS = "CREATE VIEW " + viewLogItems 
				+ " AS SELECT " 
				+ logItemTable + "." + colLogItemID + " as _id, " 
				+ logItemTable + "." + colLogItemName + " " + colLogItemName + ", " 
				+ logItemTable + "." + colTemplateID + " " + colTemplateID + ", " 
				+ logTypeTable + "." + colLogTypeName + " " + colLogTypeName
				+ " FROM "	+ logItemTable
				+ " Join " + logTypeTable + " ON " + logItemTable + "." + colLogTypeID + "=" + logTypeTable + "." + colLogTypeID;
		db.execSQL(CREATE_VIEW_LOGITEMS);		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The checks fall through in sequence. An old version 1 runs all three steps in order (1
		// to 2, 2 to 3, 3 to 4), while an old version 3 runs only the last.
		if(oldVersion == 1){
			upgradeV1toV2(db);
			oldVersion = 2;
		}
		if(oldVersion == 2){
			upgradeV2toV3(db);
			oldVersion = 3;
		}
		if(oldVersion == 3){
			upgradeV3toV4(db);
		}
		
		// Drop and recreate
		createViews(db);
	}

	private void upgradeV1toV2(SQLiteDatabase db){
		// SQLite accepts a NOT NULL column in ALTER TABLE ADD only when it has a non-null default,
		// so existing entries get icon 0.
		String alterTable = "ALTER TABLE " + logEntryTable
							 + " ADD " + colLogIcon + " INTEGER NOT NULL DEFAULT 0";
		db.execSQL(alterTable);
	}

	private void upgradeV2toV3(SQLiteDatabase db){
		// The same rule applies here: existing entries receive the declared default, so the NOT
		// NULL attachments column holds for them.
		db.execSQL("ALTER TABLE " + logEntryTable + " ADD " + colLogAttachments + " TEXT NOT NULL DEFAULT ''");
	}

	private void upgradeV3toV4(SQLiteDatabase db){
		// Brings a version 3 database up to the onCreate schema: the templates table plus a
		// nullable template id column on item types and on items.
		String CREATE_TABLE_DATA_TEMPLATES = "CREATE TABLE " + templatesTable + " ("
				+ colTemplateID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ colTemplateName + " TEXT, "
				+ colTemplateContents + " TEXT)";
		db.execSQL(CREATE_TABLE_DATA_TEMPLATES);

		String UPDATE_TABLE_LOGITEMTYPES1 = "ALTER TABLE " + logTypeTable
				+ " ADD " + colTemplateID + " INTEGER";
		db.execSQL(UPDATE_TABLE_LOGITEMTYPES1);

		String UPDATE_TABLE_LOGITEMS1 = "ALTER TABLE " + logItemTable
				+ " ADD " + colTemplateID + " INTEGER";
		db.execSQL(UPDATE_TABLE_LOGITEMS1);
	}

	private void InitializeTables(SQLiteDatabase db) {
	
		// Loggers
		ContentValues cv = new ContentValues();
		// The same ContentValues is reused. Each put replaces the single name key, so each insert
		// writes one new row with the latest name.
		cv.put(colLogName, "My Log");
		db.insert(loggersTable, null, cv);
	
		cv.put(colLogName, "Business Log");
		db.insert(loggersTable, null, cv);
	
		cv.put(colLogName, "Personal Log");
		db.insert(loggersTable, null, cv);
	
		// LogItemTypes		
		ContentValues cv1 = new ContentValues();
		cv1.put(colLogTypeName, "ToDo");
		db.insert(logTypeTable, null, cv1);
		
		cv1.put(colLogTypeName, "Work");
		db.insert(logTypeTable, null, cv1);
		
		cv1.put(colLogTypeName, "Medication");
		db.insert(logTypeTable, null, cv1);
		
		cv1.put(colLogTypeName, "Exercise");
		db.insert(logTypeTable, null, cv1);
		
		cv1.put(colLogTypeName, "Notes");
		db.insert(logTypeTable, null, cv1);
		
		cv1.put(colLogTypeName, "Record Book");
		db.insert(logTypeTable, null, cv1);
	
		cv1.put(colLogTypeName, "Diet");
		db.insert(logTypeTable, null, cv1);
	
		// Log Items
		ContentValues cv2 = new ContentValues();

		// ToDo list
		cv2.put(colLogTypeID, 1);
		cv2.put(colLogItemName, "Home");
		db.insert(logItemTable, null, cv2);

		cv2.put(colLogTypeID, 1);
		cv2.put(colLogItemName, "Personal");
		db.insert(logItemTable, null, cv2);

		cv2.put(colLogTypeID, 1);
		cv2.put(colLogItemName, "Project-A");
		db.insert(logItemTable, null, cv2);

		cv2.put(colLogTypeID, 1);
		cv2.put(colLogItemName, "Client-A");
		db.insert(logItemTable, null, cv2);
	
	
		
		// Work log items
		cv2.put(colLogTypeID, 2);	
		cv2.put(colLogItemName, "Meeting");		
		db.insert(logItemTable, null, cv2);
		
		cv2.put(colLogTypeID, 2);
		cv2.put(colLogItemName, "Project-A");
		db.insert(logItemTable, null, cv2);
		
		cv2.put(colLogTypeID, 2);
		cv2.put(colLogItemName, "Client-A");
		db.insert(logItemTable, null, cv2);
		
		cv2.put(colLogTypeID, 2);		
		cv2.put(colLogItemName, "ToDo");
		db.insert(logItemTable, null, cv2);		
		
		// Medication log items
		cv2.put(colLogTypeID, 3);	
		cv2.put(colLogItemName, "Pain Relief");		
		db.insert(logItemTable, null, cv2);	
		
		cv2.put(colLogTypeID, 3);
		cv2.put(colLogItemName, "Blood Pressure");
		db.insert(logItemTable, null, cv2);
		
		// Exercise log items
		cv2.put(colLogTypeID, 4);	
		cv2.put(colLogItemName, "Bicycle");		
		db.insert(logItemTable, null, cv2);		
	
		cv2.put(colLogTypeID, 4);
		cv2.put(colLogItemName, "Hike");		
		db.insert(logItemTable, null, cv2);
	
		cv2.put(colLogTypeID, 4);
		cv2.put(colLogItemName, "Run");		
		db.insert(logItemTable, null, cv2);

		cv2.put(colLogTypeID, 4);
		cv2.put(colLogItemName, "Aerobics");		
		db.insert(logItemTable, null, cv2);
	
		cv2.put(colLogTypeID, 4);
		cv2.put(colLogItemName, "Yoga");		
		db.insert(logItemTable, null, cv2);
	
		cv2.put(colLogTypeID, 4);
		cv2.put(colLogItemName, "Weights");		
		db.insert(logItemTable, null, cv2);		
	
		// Notes Items
		cv2.put(colLogTypeID, 5);	
		cv2.put(colLogItemName, "General");		
		db.insert(logItemTable, null, cv2);			
		
		// Record Book
		cv2.put(colLogTypeID, 6);	
		// Record Book is type 6. Blood Pressure also appears under Medication, so item names
		// repeat across types.
		cv2.put(colLogItemName, "Weight");		
		db.insert(logItemTable, null, cv2);			
	
		cv2.put(colLogTypeID, 6);	
		cv2.put(colLogItemName, "Blood Pressure");	
		db.insert(logItemTable, null, cv2);			
	
		cv2.put(colLogTypeID, 6);	
		cv2.put(colLogItemName, "Heart Rate");		
		db.insert(logItemTable, null, cv2);			
	
		// Diet Log items
		cv2.put(colLogTypeID, 7);	
		// Diet items use type 7, the last type inserted.
		cv2.put(colLogItemName, "Breakfast");		
		db.insert(logItemTable, null, cv2);		
	
		cv2.put(colLogTypeID, 7);	
		cv2.put(colLogItemName, "Lunch");		
		db.insert(logItemTable, null, cv2);		
	
		cv2.put(colLogTypeID, 7);	
		cv2.put(colLogItemName, "Dinner");		
		db.insert(logItemTable, null, cv2);		
	
		cv2.put(colLogTypeID, 7);	
		cv2.put(colLogItemName, "Snack");		
		db.insert(logItemTable, null, cv2);		
	}
}
