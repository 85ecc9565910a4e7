package com.zennolor.android.apps.mylogs.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zennolor.android.apps.mylogs.ApplicationSettings;
import com.zennolor.android.apps.mylogs.R;
import com.zennolor.android.apps.mylogs.adapters.AttachmentAdapter;
import com.zennolor.android.apps.mylogs.adapters.DatePickerDialogAdapter;
import com.zennolor.android.apps.mylogs.adapters.RatingsAdapter;
import com.zennolor.android.apps.mylogs.database.DBAdapter;
import com.zennolor.android.apps.mylogs.database.DatabaseBackupTask;
import com.zennolor.android.apps.mylogs.models.Attachment;
import com.zennolor.android.apps.mylogs.models.FilterSettings;
import com.zennolor.android.apps.mylogs.models.LogEntryModel;
import com.zennolor.android.apps.mylogs.providers.GenericFileProvider;
import com.zennolor.android.apps.mylogs.utils.Utils;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Screen for adding, duplicating or editing one log entry and its file attachments. It saves on
 * back when the entry differs from what was loaded.
 */
public class LogEntryActivity extends MyActivity {

	// Log entry activity type
	public static final String ACTIVITY_TYPE = "activityType";
	/**
	 * Values for the ACTIVITY_TYPE extra. A missing extra means ADD_ENTRY.
	 */
	public static final int ADD_ENTRY = 0;
	public static final int EDIT_ENTRY = 1;
	public static final int DUPLICATE_ENTRY = 2;
	/**
	 * Request codes that onActivityResult uses to tell file and recorder results apart from camera
	 * results.
	 */
	public static final int FILE_CHOOSER = 2285;
	public static final int TAKE_PHOTO = 2286;

	public static final String MIME_TYPE_ALL = "*/*";

	// Constant Id's for dialogs
	private static final int DATE_DIALOG_ID = 0;
	private static final int TIME_DIALOG_ID = 1;
	private static final int RATINGS_DIALOG_ID = 2;

	// Logger Spinner control.
	private Spinner m_spnLoggers;

	// Item Spinner control.
	private Spinner m_spnLogItems;

	// Types Spinner control.
	private Spinner m_spnTypes;

	// Ratings ImageView control.
	private ImageView m_imgRating;

	// Attachments ListView control.
	private ExpandableListView m_expAttachmentList;
	// List the attachments for the current log entry
	List<Attachment> m_attachments;
	// List the attachments for the current log entry that have been saved to the db
	List<Attachment> m_dbAttachments;
		
	// Log details edit control.
	private EditText m_editLogDetails;

	// When set, the rating image is hidden.
	private boolean m_useLogDateStop;
	
	// The type of activity, ADD_ENTRY / EDIT_ENTRY / DUPLICATE_ENTRY
	private int m_activityType;
	
	// Dialog for selecting the log rating.
	private Dialog m_dlgRatings;

	// Button for specifying the rating of the log entry.
	private ImageButton m_btnRatings;

	// The string list of the loggers found in the DB.
	String[] m_loggerList;

	// The string list of the log items found in the DB.
	String[] m_logItemList;

	// The string list of the log types found in the DB.
	String[] m_logTypeList;

	// The calendar used for specifying the date and time.
	Calendar m_logCalendar;

	private Context m_context;

	// The ID of the log entry to add...edit.
	private long m_logEntryID;
	
	// The log entry that was loaded from the database.
	LogEntryModel m_dbLogEntry;

	// The log entry rating
	private int m_logRating;
	
	private boolean m_firstInitialize = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.view_log_entry);
		ActionBar actionBar = getActionBar();
		assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		// The keyboard stays hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		initialize();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Back is handled on key up and consumed, so leaving the screen this way saves any change
		// instead of discarding it.
		if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			onBackButtonPressed();
			return true;
		}
			
		return super.onKeyUp(keyCode, event);
	}
	
	private void onBackButtonPressed() {

		// Without a selected log item there is nothing that can be saved.
		if (m_spnLogItems.getSelectedItem() == null) {
			closeView();
			return;
		}
		
		LogEntryModel logEntry = getLogEntry();

		// If the log entry has changed then save it.
		if (!logEntry.equals(m_dbLogEntry)) {
			onClickSave(null);
		}
		else {
			closeView();
		}
	}
	
	// The initialize method is used to synchronize all the input controls
	// with the data from the input parameters.
	// The m_activityType will determine if we are either: Adding, duplicating or editing
	// an entry.  In the case of adding, the default values will be selected from
	// the filter options.  Otherwise the values for the specifed entry will be loaded
	// from the database.
	private void initialize() {

		m_context = this;
		// Reset so the first selection event from the type spinner is skipped again each time the
		// screen is initialized.
		m_firstInitialize = false;
		
		// Get the logger spinner control.
		m_spnLoggers = (Spinner) findViewById(R.id.spnLoggers);

		// Get the log item spinner control.
		m_spnLogItems = (Spinner) findViewById(R.id.spnLogItems);

		// Get the log type spinner control.
		m_spnTypes = (Spinner) findViewById(R.id.spnLogTypes);

		// Get the ImageView for displaying the ratings.
		m_imgRating = (ImageView) findViewById(R.id.imgRating);

		m_expAttachmentList = (ExpandableListView) findViewById(R.id.expAttachementList);

		// Get the log entry details edit box.
		m_editLogDetails = (EditText) findViewById(R.id.txtLogDetails);
		
		m_dbAttachments = new ArrayList<Attachment>();
		m_attachments = new ArrayList<Attachment>();
		
		// Allocate a new calendar for entry date/time.
		m_logCalendar = Calendar.getInstance();

		// Initialize the logger spinner with all the loggers.
		initializeLoggerSpinner();

		// Initialize the log type spinner with all the log types.
		initializeLogTypeSpinner();

		// Get the intent information containing the input parameters.
		m_activityType = getIntent().getIntExtra(ACTIVITY_TYPE, ADD_ENTRY);
		// -1 when no id is passed. Edit and duplicate load the entry with this id.
		m_logEntryID = getIntent().getLongExtra(LogViewActivity.LOG_ENTRY_ID, -1);

		String loggerName = "", logTypeName = "", logItemName = "";
		m_logCalendar = Calendar.getInstance();

		FilterSettings fs = new FilterSettings(this);
		// Adding a new log entry.
		if (m_activityType == ADD_ENTRY) {
			this.setTitle("Add");
			loggerName = fs.getLogName();
			logTypeName = fs.getLogTypeName();
			logItemName = fs.getLogItemName();

			// Remove any initial text from the log details control.
			m_editLogDetails.setText("");
			
			try {
				DateFormat dateFormat_Database = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				// The extra is optional. Without it parse(null) throws, and the catch keeps the
				// current date and time. The expected format is "yyyy-MM-dd HH:mm:ss".
				String setDayTime = getIntent().getStringExtra("SET_DAY_TIME");
				Date date = dateFormat_Database.parse(setDayTime);
				if (date != null)
					m_logCalendar.setTime(date);
				else
					m_logCalendar = Calendar.getInstance();
			} catch (Exception e1) {
			}
			
		}
		// Duplicating an existing log entry.
		else if (m_activityType == DUPLICATE_ENTRY) {
			this.setTitle("Duplicate");
			m_dbLogEntry = DBAdapter.getLogEntry(m_logEntryID);
			loggerName = m_dbLogEntry.getLogName();
			logTypeName = m_dbLogEntry.getLogType();
			logItemName = m_dbLogEntry.getLogItem();

			// Set the log entry details.
			m_editLogDetails.setText(m_dbLogEntry.getDescription());

			// Set the log rating.
			m_logRating = m_dbLogEntry.getLogRating();
			
			// Set all the attachments
			String dbAttachments = m_dbLogEntry.getAttachmentsString();
			// The stored string uses the format written by getAttachmentString: "path|name|ext"
			// entries joined by ":". Two files give "p1|n1|jpg:p2|n2|png". The length check
			// matters because "".split(":") returns one empty element, which would create an
			// attachment from nothing.
			if (dbAttachments.length() > 0) {
				String[] attachments = dbAttachments.split(":");
				for (String dbAttachment : attachments) {
					m_dbAttachments.add(new Attachment(dbAttachment));
					m_attachments.add(new Attachment(dbAttachment));
				}
			}
			
		}
		// Editing an existing log entry.
		else if (m_activityType == EDIT_ENTRY) {
			this.setTitle("Edit");
			// Get the log entry for the specified ID
			m_dbLogEntry = DBAdapter.getLogEntry(m_logEntryID);
			loggerName = m_dbLogEntry.getLogName();
			logTypeName = m_dbLogEntry.getLogType();
			logItemName = m_dbLogEntry.getLogItem();
			
			// Set the log entry details.
			m_editLogDetails.setText(m_dbLogEntry.getDescription());
			// Set the log rating.
			m_logRating = m_dbLogEntry.getLogRating();
			
			// Set all the attachments
			String dbAttachments = m_dbLogEntry.getAttachmentsString();
			if (dbAttachments.length() > 0) {
				String[] attachments = dbAttachments.split(":");
				for (String dbAttachment : attachments) {
					m_dbAttachments.add(new Attachment(dbAttachment));
					m_attachments.add(new Attachment(dbAttachment));
				}
			}
			
			// Set the log entry date/time.
			onClickSelectTime(null);
			try {
				DateFormat dateFormatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
				Date date = dateFormatter.parse(m_dbLogEntry.getDate()); 
				m_logCalendar.setTime(date);			
			}
			catch (ParseException ex) {
				m_logCalendar = Calendar.getInstance();
			}
		}

		if (fs.isLogEnabled()) {
			LinearLayout llLogID = (LinearLayout) findViewById(R.id.llLogID);
			llLogID.setVisibility(View.GONE);
		}
		
		initializeAttachmentListView();
		if (m_activityType == EDIT_ENTRY) {
			// The expand done by updateAttachmentView is undone, so edits open with attachments
			// collapsed.
			m_expAttachmentList.collapseGroup(0); 
		}

		// Initialize selected date.
		updateButton_Date(m_logCalendar);

		// Initialize selected time.
		updateButton_Time(m_logCalendar);

		// Initialize selected log rating.
		updateButton_Rating();
		
		// Set the logger spinner to the selected logger.
		int position = getListPosition(m_loggerList, loggerName);
		// getListPosition falls back to 0, so a name not in the list selects the first entry.
		m_spnLoggers.setSelection(position);

		// Set the selected log type on the log type spinner.
		position = getListPosition(m_logTypeList, logTypeName);
		// The type must be selected before the log item spinner is filled, because the items are
		// loaded for the selected type.
		m_spnTypes.setSelection(position);

		// Initialize the log item spinner.
		initializeLogItemSpinner();

		// Set the selected log item name on the log item spinner.
		if (m_logItemList.length > 0) {
			position = getListPosition(m_logItemList, logItemName);
			m_spnLogItems.setSelection(position);
		}
		
		updateLogDetailsWithTemplate();

	}

	private void updateLogDetailsWithTemplate() {
		// Only new entries get the template text.
		if (m_activityType == ADD_ENTRY) {
			String typeName = m_spnTypes.getSelectedItem().toString();
			Object obj = m_spnLogItems.getSelectedItem();
			if (obj != null) {
				String itemName = obj.toString();
				// The template saved for the type with an empty item name is the default. A
				// non-empty template for the specific item replaces it.
				String template = DBAdapter.getTemplate(typeName, "");
				String itemTemplate = DBAdapter.getTemplate(typeName, itemName);
				if (itemTemplate.length() > 0) template = itemTemplate;
				m_editLogDetails.setText(template);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_log_entry_view, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		switch (item.getItemId()) {
			// When the save button is clicked then save the entry to the
			// database.
			case R.id.itemSave:
				onClickSave(null);
				break;
			case R.id.itemCancel:
				onClickCancel(null);
				break;
	        case android.R.id.home:
	        	onBackButtonPressed();
	        	break;
			default:
				success = super.onOptionsItemSelected(item);
				break;
		}

		return success;
	}

	// Create the dialog
	@Override
	protected Dialog onCreateDialog(int id) {

		// The calendar is recreated and the buttons refreshed if it is missing when a dialog is
		// built.
		if (m_logCalendar == null) {
			m_logCalendar = Calendar.getInstance();
			updateButton_Date(m_logCalendar);
			updateButton_Time(m_logCalendar);
		}
	    Dialog dialog = null;

	    switch(id) {
	    // Date selection dialog.
	    case DATE_DIALOG_ID:
			int year = m_logCalendar.get(Calendar.YEAR);
			int month = m_logCalendar.get(Calendar.MONTH);
			int day = m_logCalendar.get(Calendar.DAY_OF_MONTH);
			// Calendar and DatePicker both use zero-based months, so the value is passed
			// unchanged.
			dialog = new DatePickerDialogAdapter(this, mDateSetListener, year, month, day);
	    	break;
	    // Time selection dialog.
	    case TIME_DIALOG_ID:
	    	int hour = m_logCalendar.get(Calendar.HOUR_OF_DAY);
			int minute = m_logCalendar.get(Calendar.MINUTE);
	    	// false shows the picker in 12-hour mode.
	    	dialog = new TimePickerDialog(this, mTimeSetListener, hour, minute, false);
	    	break;
	    // Rating selection dialog.
	    case RATINGS_DIALOG_ID:
	    	dialog = createDialog_RatingsSelection();
			break;
	    }
	    return dialog;
	}
	
	private Dialog createDialog_AttachmentName(final Attachment attachment) {
        LayoutInflater li = LayoutInflater.from(this);
        View attachmentNameView = li.inflate(R.layout.dialog_attachment_name, null);
        final EditText txtAttachmentName = (EditText)attachmentNameView.findViewById(R.id.editAttachmentName);
		InputFilter filter = Utils.getFilenameInputFilter();   
        txtAttachmentName.setFilters(new InputFilter[] { filter });

		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.attachment);
		dlg.setView(attachmentNameView);

		txtAttachmentName.setText(attachment.getName());
		dlg.setPositiveButton(R.string.okay,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					String newAttachmentName = txtAttachmentName.getText().toString(); 
					// A name that clashes with another attachment gets "_2" appended for each
					// clash found while scanning the list. For example, "photo" becomes "photo_2".
					// If a later entry is already "photo_2", it becomes "photo_2_2".
					for (Attachment a : m_attachments) {
						if (a != attachment) {
							if (newAttachmentName.equals(a.getName())) {
								newAttachmentName = newAttachmentName + "_2";
							};
						}
					}
					attachment.setName(newAttachmentName);
					// Rebuilds the list so the new name is shown.
					createAttachmentListViewAdapter();
                	
                	// Hide keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtAttachmentName.getWindowToken(), 0);

				}
			}
		);

		return dlg.create();
	}
	
	
	private Dialog createDialog_RatingsSelection() {

		// Inflate the ratings selection dialog.
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_ratings_selection,null);
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.title_choose_rating);
		dlg.setView(view);

		// The positive button removes the rating from the log entry.
		dlg.setPositiveButton(R.string.remove_log_rating,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
					// The current rating gets reset.
					m_logRating = 0;

					// Reflect the new rating on the main display screen.
					updateButton_Rating();
				}
			}
		);
		
		dlg.setNegativeButton(R.string.cancel,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}
		);

		return dlg.create();
	}
	
	
	public void onClickCurrentTime(View v) {

		
	}
	
	
	public void onClickSelectTime(View v) {
		
	}

	
	// When the user clicks on the date button specifying the month,
	// day and year for the log entry.
	public void onClickSetLogEntryDate(View v) {
		showDialog(DATE_DIALOG_ID);
	}
	
	
	// When the user clicks on the time button specifying the hours
	// and minutes for the log entry.
	public void onClickSetLogEntryTime(View v) {
		showDialog(TIME_DIALOG_ID);
	}


	public void onClickLogRating(View v) {
        // A new dialog is created for each tap and kept so the rating selection handler can
        // dismiss it.
        m_dlgRatings = createDialog_RatingsSelection();
        m_dlgRatings.show();		
	}
	
	
	public void onClick_LogRatingSelection(View v) {
		
        // Get the rating by looking at the value of the view tag.
        String tag = (String) v.getTag();
        // The tapped view's tag holds the rating as a number string. 0 means no rating.
        m_logRating = Integer.parseInt(tag);
        updateButton_Rating();
        m_dlgRatings.dismiss();
	}

	// The saving of the log entry has been initiated.  Save the current
	// entry to the database.  A toast notifies the user if there was an
	// ERROR or SUCCESS when attempting to save the log entry.
	public void onClickSave(View view) {

		if (m_spnLogItems.getSelectedItem() == null) {
			Toast toast = Toast.makeText(this, "Unable to add entry. You need to select a Log Item. " +
					"You can create Log Items from the Category List." ,
					Toast.LENGTH_LONG);
			toast.show();			
		}
		else {
			// The database and file work runs off the UI thread. The screen closes in
			// onPostExecute.
			new SaveLogEntryToDatabaseTask().execute();
		}
	}

	// Close this view and return to the calling activity.
	private void closeView() {
		finish();
	}

	/**
	 * Saves the entry on a background thread, counts the edit toward auto backup, reports the
	 * result and closes the screen.
	 */
	private class SaveLogEntryToDatabaseTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... arg0) {
			return saveLogEntryToDatabase();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			String message = success ? "Log entry saved" : "Save log entry failed";

			if (success) {
				// Only successful saves count toward auto backup. The counter is reset as soon as
				// the backup task is started.
				ApplicationSettings.incrementEditsSinceBackup(m_context);
				if (ApplicationSettings.isTimeForAutoBackup(m_context)) {
					new DatabaseBackupTask(false, "MyLogs").execute();
					ApplicationSettings.resetEditsSinceBackup(m_context);
				}
			}

			Toast toast = Toast.makeText(m_context, message, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();	
			
			// The screen closes whether or not the save succeeded.
			closeView();
		}
	};

	/**
	 * Callers must ensure the log item spinner has a selection. Every spinner selection is turned
	 * into a string here.
	 */
	private LogEntryModel getLogEntry() {
		
		// Get the user selected logger name.
		String loggerName = m_spnLoggers.getSelectedItem().toString();
		// Get the user selected type name.
		String logTypeName = m_spnTypes.getSelectedItem().toString();
		// Get the user selected log item name.
		String logItemName =  m_spnLogItems.getSelectedItem().toString();
		// Get the user entered log details
		String logDetails = m_editLogDetails.getText().toString();
		// Get the current date associated with the log entry.
		Date logDate = m_logCalendar.getTime();
		// Get the entry rating
		int logRating = m_logRating;
		
		String attachments = getAttachmentString(m_attachments);
		
		// Create a log entry based on the data from the screen.
		LogEntryModel logEntry = new LogEntryModel(logDate, loggerName, logTypeName, logItemName,
									logDetails, logRating, attachments, false);
		
		return logEntry;
	}
	
	
	// Use the selected data values for this log entry and add or update them in the database.
	// The return value indicates whether or not the addition of the
	// log entry was successful.
	private boolean saveLogEntryToDatabase() {
		boolean success = true;

		LogEntryModel logEntry = getLogEntry();
		
		// Adding a new or duplicated log entry.
		if (m_activityType == ADD_ENTRY || m_activityType == DUPLICATE_ENTRY) {
			
			// Copy the attachment over to the sdcard
			copyAttachmentsToSDCard(m_attachments, logEntry);
			
			// The attachment string is rebuilt after copying because copyAttachmentsToSDCard
			// points each attachment at its new file. The string from getLogEntry still holds the
			// original source paths.
			String attachmentString = getAttachmentString(m_attachments);
			logEntry.setAttachmentsString(attachmentString);
			
			// Add the log entry to the database.
			success = DBAdapter.addLogEntry(logEntry);
		}
		else {
			// Move any attachments from old log path to new log path
			updateAttachmentsOnSDCard(logEntry);
			// This runs after updateAttachmentsOnSDCard. Renamed files have already been moved to
			// the new entry folder, so only files still under the original folder by their current
			// name get moved here.
			moveFilesIfLogEntryChanged(logEntry);
			// Update the log entry string
			String attachmentString = getAttachmentString(m_attachments);
			// The string is built only after the copy, rename and move steps, since each of them
			// calls setPath on the attachments.
			logEntry.setAttachmentsString(attachmentString);
			// Update log entry
			DBAdapter.updateLogEntry(m_logEntryID, logEntry);
			// Delete the old directories if they are empty
			Utils.deleteEmptyDirectories(m_dbLogEntry);
		}
		
		// Remove the files from the temp directory
		Utils.deleteRecursive(new File(Utils.getMyLogsTempPath()));
		
		return success;
	}

	private String getAttachmentString(List<Attachment> attachments) {
		StringBuilder dbAttachments = new StringBuilder();
		
		// Set all the attachments
		for (Attachment attachment : attachments) {
			// Each attachment is written as "path|name|extension", and entries are joined by ":".
			// For example, "/a/b.jpg|b|jpg:/a/c.png|c|png". initialize() splits on ":" when
			// loading, so this layout must match there.
			String dbAttachment = String.format("%s|%s|%s", 
					attachment.getPath(), attachment.getName(), attachment.getExtension());
			
			if (dbAttachments.length() > 0) dbAttachments.append(":");
			dbAttachments.append(dbAttachment);
		}
		
		return dbAttachments.toString();
	}
	
	/**
	 * Applies attachment changes for an edited entry: new files are copied, removed files are
	 * deleted and renamed files are moved.
	 */
	private void updateAttachmentsOnSDCard(LogEntryModel logEntry) {

		// Copy each new attachment from the temp storage to the log path
		List<Attachment> newAttachments = new ArrayList<Attachment>();
		for(int i = 0; i < m_attachments.size(); i++) {
			Attachment attachment = m_attachments.get(i);
			if (attachment.isNew()) {
				newAttachments.add(attachment);
			}
		}
		// Copy the attachment over to the sdcard
		copyAttachmentsToSDCard(newAttachments, logEntry );
		
		// See if any attachments have been removed
		for (Attachment dba : m_dbAttachments) {
			boolean found = false;
			for (Attachment attachment : m_attachments) {	
				// Attachments are matched by path. A stored attachment with no list entry of the
				// same path was removed by the user.
				if (attachment.getPath().equals(dba.getPath())) {
					found = true;	
					break;
				}
			}
			// Remove old attachment
			if (!found) {
				String path = Utils.getAttachmentPath(m_dbLogEntry);
				// Removed files are deleted from the folder of the entry as it was loaded, not the
				// edited one.
				String filePath = path + "/" + dba.getNameExtension();
				File fileAttachment = new File(filePath);
				fileAttachment.delete();
			}
		}
		
		// See if any attachments have been renamed
		for (Attachment dba : m_attachments) {
			String filename = dba.getNameExtension();
			// A path that no longer ends with name plus extension means the attachment was renamed
			// in the dialog. The file is moved under the new name into the current entry's folder,
			// which is made first when the edit changed it.
			if (!dba.getPath().endsWith(filename)) {
				String path = Utils.getAttachmentPath(logEntry);
				Utils.makeDirectory(path);
				File srcFile = new File(dba.getPath());
				String newPath = path + "/" + dba.getNameExtension();
				File dstFile = new File(newPath);
				srcFile.renameTo(dstFile);
				dba.setPath(newPath);
			}
		}
		
	}
	
	private void moveFilesIfLogEntryChanged(LogEntryModel logEntry) {
		
		// Compare thw two log entries, get the attachment paths and see if the paths have changed.
		// If changed then move the files to the new path
		String orgPath = Utils.getAttachmentPath(m_dbLogEntry);
		String newPath = Utils.getAttachmentPath(logEntry);
		// The attachment folder is derived from the entry's fields. When edits change it, files
		// are moved, and only those that exist under the original folder.
		if (!newPath.equals(orgPath)) {
			if (m_attachments.size() > 0) {
				Utils.makeDirectory(newPath);
				for (Attachment attachment : m_attachments) {
					String path = orgPath + "/" + attachment.getNameExtension();
					File orgFile = new File(path);
					if (orgFile.exists()) {
						String movePath = newPath + "/" + attachment.getNameExtension();
						File newFile = new File(movePath);
						orgFile.renameTo(newFile);
						attachment.setPath(movePath);
					}
				}
			}
		}
		
	}
	
	private void copyAttachmentsToSDCard(List<Attachment> attachments, LogEntryModel logEntry) {
		// With no attachments, no folder is created.
		if (attachments.size() != 0) {
			String path = Utils.getAttachmentPath(logEntry);
			Utils.makeDirectory(path);		
			for (Attachment attachment : attachments) {
				File srcFile = new File(attachment.getPath());
				String filePathName = path + "/" + attachment.getNameExtension();
				File dstFile = new File(filePathName);
				// The source file is copied, not moved. Temp photos are cleared after the save
				// completes.
				Utils.copyFile(srcFile, dstFile);
				// Set path
				attachment.setPath(filePathName);
			}
		}
	}

	// When clicking the cancel button with not save any entry data.
	public void onClickCancel(View view) {

		// Remove any initial text from the log details control that was loaded 
		// from the template.
		EditText editLogDetails = (EditText)findViewById(R.id.txtLogDetails);
		editLogDetails.setText("");
		
		// Build the message to be displayed to the user with a toast when
		// the entry is cancelled.
		String message = "Canceled";
		if (m_activityType == ADD_ENTRY) {
			message = "Add log entry canceled";
		}
		else if (m_activityType == DUPLICATE_ENTRY) {
			message = "Duplicate log entry canceled";
		}
		else if (m_activityType == EDIT_ENTRY) {
			message = "Edit log entry canceled";
		}

		Toast toast = Toast.makeText(m_context, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();

		// Close this activity and return to the calling activity.
		finish();
	}

	// Create a listener for setting the date for the date button
	// and the current calendar date.
	private DatePickerDialog.OnDateSetListener mDateSetListener =
	    new DatePickerDialog.OnDateSetListener() {
	        public void onDateSet(DatePicker view, int year,  int monthOfYear, int dayOfMonth) {

	        	// Only the date changes. The time of day already in the calendar is kept.
	        	m_logCalendar.set(year, monthOfYear, dayOfMonth);
	        	updateButton_Date(m_logCalendar);	        	
	        }
	    };
	    
	// Called from the entry date button.
	private void updateButton_Date(Calendar calendar) {

    		DateFormat dateFormat = Utils.getDayFormat(this);
    	    String date = dateFormat.format(calendar.getTime());

    		TextView txtDate = (TextView)findViewById(R.id.textEntryDate);
    		txtDate.setText(date);
	}

	// Create a listener for setting the time for the time button
	// and the current calendar time.
	private TimePickerDialog.OnTimeSetListener mTimeSetListener =
	    new TimePickerDialog.OnTimeSetListener() {
	        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	        	
	        	int year = m_logCalendar.get(Calendar.YEAR);
	        	int month = m_logCalendar.get(Calendar.MONTH);
	        	int day = m_logCalendar.get(Calendar.DAY_OF_MONTH);
	        	// The date is kept and only hour and minute change. Seconds keep their previous
	        	// value.
	        	m_logCalendar.set(year, month, day, hourOfDay, minute);

	        	updateButton_Time(m_logCalendar);
	        }
	    };

	// Called from the entry time button.
	private void updateButton_Time(Calendar calendar) {

    		DateFormat timeFormat = Utils.getTimeFormat(this);
    	    String time = timeFormat.format(calendar.getTime());

    		TextView txtTime = (TextView)findViewById(R.id.textEntryTime);
    		txtTime.setText(time);
	}

	// Update the rating image for the current log rating.
	private void updateButton_Rating() {
    		// Display the image for the current rating.
    		int ratingsResourceID = RatingsAdapter.getRatingID(m_logRating);
    		m_imgRating.setImageResource(ratingsResourceID);
			
			// The rating image is shown only for a positive rating, and hidden when
			// m_useLogDateStop is set.
			if (m_logRating > 0) {
				if(m_useLogDateStop)
					m_imgRating.setVisibility(View.GONE);
				else
					m_imgRating.setVisibility(View.VISIBLE);
			}
			else {
				// Reset to the no display rating.
    			m_imgRating.setVisibility(View.GONE);
			}
	}	

	public void onAttachment_File(View v) {
		List<Intent> targetedShareIntents = new ArrayList<Intent>();
		
		Intent shareIntent = new Intent(Intent.ACTION_GET_CONTENT);
		shareIntent.addCategory(Intent.CATEGORY_OPENABLE);
		shareIntent.setType(MIME_TYPE_ALL);
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
		if (!resInfo.isEmpty()){
		    for (ResolveInfo resolveInfo : resInfo) {
		        String packageName = resolveInfo.activityInfo.packageName;
		        // Skip apps whose package name contains "recorder".
		        if(!packageName.contains("recorder")) {
		        	Intent targetedShareIntent = new Intent(Intent.ACTION_GET_CONTENT);
		        	targetedShareIntent.setType(MIME_TYPE_ALL);
		        	targetedShareIntent.setPackage(packageName);
		        	targetedShareIntents.add(targetedShareIntent);
		        }
		    }
		    // The first targeted intent becomes the chooser's main target. The rest are offered as
		    // extra choices. If no app handles ACTION_GET_CONTENT, nothing is shown.
		    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Choose file using:");
		    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
		    startActivityForResult(chooserIntent, FILE_CHOOSER);
		}
	}
	
	private String m_filePathPhoto = "";
	public void onAttachment_Camera(View v) {
		
		String externalStorageState = Environment.getExternalStorageState();
		if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
			
			SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyMMdd_HHmmss");
			String timeStamp = timeStampFormat.format(new Date());
	
			String tmpES = Utils.getMyLogsTempPath();
			Utils.makeDirectory(tmpES);
			// Photos go to the temp folder with a timestamped name and are copied into the entry
			// folder on save.
			m_filePathPhoto = tmpES + "IMAG_" + timeStamp + ".jpg";
			File file = new File(m_filePathPhoto);
			Uri outputFileUri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			    outputFileUri = GenericFileProvider.getUriForFile(
			    		m_context, m_context.getApplicationContext().getPackageName() + ".com.zennolor.android.apps.mylogs.provider", file);
			    }
			else
				outputFileUri = Uri.fromFile(file);
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			// Lets the receiving app access the content URI.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			startActivityForResult(intent,TAKE_PHOTO);
		}
		else {
			new AlertDialog.Builder(LogEntryActivity.this).setMessage(
					"External Storeage (SD Card) is required.\n\nCurrent state: " + externalStorageState)
					.setCancelable(true).create().show();
		}
	}
	
	public void onAttachment_Recorder(View v) {
        try {
        	Intent recordIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        	// The recorder result uses FILE_CHOOSER so it goes through the same URI-to-file path
        	// in onActivityResult.
        	startActivityForResult(recordIntent, FILE_CHOOSER);
        } 
        catch (ActivityNotFoundException e) {
    		String message = "ERROR: No app found to handle recording ";	        	
			Toast toast = Toast.makeText(m_context, message, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();	
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case FILE_CHOOSER:
			if (resultCode == Activity.RESULT_OK) {
				try {
					Uri uri = data.getData();
					// Any failure, including missing result data or a URI Utils.getPath cannot
					// resolve, ends in the toast below.
					File file = new File(Utils.getPath(this, uri));
					onAttachFile(file);
				}
				catch (Exception ex) {
					Toast.makeText(this, "Failed: Try choosing file with another app", Toast.LENGTH_LONG).show();
				}		
			}
			break;
		case TAKE_PHOTO:
			if (resultCode == Activity.RESULT_OK) {
				try {
					File file = new File(m_filePathPhoto);
					// If the camera did not write to the requested file, fall back to the URI it
					// returned.
					if (!file.exists()) {
						Uri uri = data.getData();
						file = new File(Utils.getPath(this, uri));
					}
					onAttachFile(file);
				}
				catch (Exception ex) {
					Toast.makeText(this, "Failed: Unable to retrieve photo", Toast.LENGTH_LONG).show();
				}		
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
}

	
	/**
	 * A null file is ignored. Otherwise the file is added as a new attachment and the user is
	 * asked to name it.
	 */
	protected void onAttachFile(File file) {
		if (file == null)
			return;
		
		String path = file.getAbsolutePath();
		Attachment attachment = new Attachment(path, file.getName());
		// Marked new so an edit save copies it into the entry folder. Attachments loaded from the
		// database are not copied again.
		attachment.setNew(true);
		m_attachments.add(attachment);
		Dialog dlg = createDialog_AttachmentName(attachment);
		dlg.show();
	}
	
	
	private void initializeAttachmentListView() {
		m_expAttachmentList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			
			public void onGroupCollapse(int groupPosition) {
				setListViewHeightBasedOnChildren(m_expAttachmentList);
				postDelay_ScrollViewToBottom();
			}
		});
		
		m_expAttachmentList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			
			public void onGroupExpand(int groupPosition) {
				setListViewHeightBasedOnChildren(m_expAttachmentList);
				postDelay_ScrollViewToBottom();
			}
		});
		
		m_expAttachmentList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				return onAttachmentSelected(parent, v, groupPosition, childPosition, id);
			}
		});

		createAttachmentListViewAdapter();
	}

	
	/**
	 * Handle the event where the user selects one of the attachements.
	 * @param elv The expandable list view control.
	 * @param v The view associated with this event.
	 * @param groupPosition The mapped group child.
	 * @param childPosition The mapped in-group child.
	 * @param id The row identifier value.
	 * @return Boolean that is true if the event was consumed otherwise false.
	 */
	private boolean onAttachmentSelected(ExpandableListView elv, View v,
			final int groupPosition, final int childPosition, long id) {

		// Only group 0 exists, so the child position indexes m_attachments directly.
		DialogInterface.OnClickListener diocl = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch(which) { 
					case 0: {  
				    // Open the attachment 
						File file = new File(m_attachments.get(childPosition).getPath());
						String ext = m_attachments.get(childPosition).getExtension();
						String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
						// Fallback for "3ga" recordings when MimeTypeMap has no type for that
						// extension.
						if (mimeType == null && ext.equals("3ga")) mimeType = "audio/*";
						Uri inputFileUri;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						    inputFileUri = GenericFileProvider.getUriForFile(
						    		m_context, m_context.getApplicationContext().getPackageName() + ".com.zennolor.android.apps.mylogs.provider", file);
						    }
						else
							inputFileUri = Uri.fromFile(file);
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.setDataAndType(inputFileUri, mimeType);
					        intent.addCategory(Intent.CATEGORY_DEFAULT);
					        startActivity(intent);
						}
						catch (Exception ex) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.setDataAndType(inputFileUri, "text/*");
					        intent.addCategory(Intent.CATEGORY_DEFAULT);
					        startActivity(intent);
						}
						break;  
					}  
					
					case 1: {   
				    // Rename the attachment 
						Dialog d = createDialog_AttachmentName(m_attachments.get(childPosition));
						d.show(); 
						break;
					}
					
					case 2: {
					// Remove the attachment 
						m_attachments.remove(childPosition);
						createAttachmentListViewAdapter();						
						break;  
					}  
				}
			}
		};	  
		
		String title = String.format("%s", m_attachments.get(childPosition).getName());
		final String[] choices = { "Open", "Rename", "Remove" };
		final AlertDialog ad = new AlertDialog.Builder(this).setTitle(title).setItems(choices, diocl).create();
		ad.show();

		return true;
	}
	
	
	// Set a new adapter on the attachment list view for the current attachments.
	private void createAttachmentListViewAdapter() {	
		// A new adapter is set on every change of the attachment list.
		AttachmentAdapter attachmentAdapter = new AttachmentAdapter(m_context, m_attachments);
		m_expAttachmentList.setAdapter(attachmentAdapter);
		updateAttachmentView();
	}	
	
	
	/**
	 * Update the view based on the attachment count.  If there are attachments then
	 * expand the group so they can always be viewed.
	 * If there is nothing to display then hide the group and the expand layout.
	 */
	private void updateAttachmentView() {

		LinearLayout layoutExpand = (LinearLayout)findViewById(R.id.llExpand);
		View viewSep = findViewById(R.id.viewAttachmentSep);

		if (m_attachments.size() > 0) {
			m_expAttachmentList.setVisibility(View.VISIBLE);
			m_expAttachmentList.expandGroup(0);
			// Resizing is delayed so the expanded rows are measured after the new adapter is in
			// place.
			postDelay_ResizeAttachmentListView();
			viewSep.setVisibility(View.VISIBLE);
			layoutExpand.setVisibility(View.VISIBLE);
		}
		else {
			m_expAttachmentList.setVisibility(View.GONE);
			m_expAttachmentList.collapseGroup(0);
			viewSep.setVisibility(View.VISIBLE);
			layoutExpand.setVisibility(View.GONE);
		}
		
		// Make sure the view is scrolled to the bottom.
		postDelay_ScrollViewToBottom();
	}
		
	
	// Load the logger spinner with the loggers
	// found in the database.
	private void initializeLoggerSpinner() {
		Cursor cursor = DBAdapter.getAllLoggers();
		m_loggerList = DBAdapter.getColumnString(cursor, "LoggerName");

		ArrayAdapter<CharSequence> aa = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item,  m_loggerList);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spnLoggers.setAdapter(aa);
		// The names are already copied into the array, so the cursor can be closed.
		cursor.close();
	}

	// Load the log type spinner with the log type names
	// found in the database.
	private void initializeLogTypeSpinner() {
		m_spnTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				// The first selection callback is swallowed. initialize() builds the log item
				// spinner itself after choosing the type, so rebuilding here would replace that
				// list and lose the chosen log item. Later type changes reload the items for the
				// new type.
				if (m_firstInitialize) {
					initializeLogItemSpinner();				
				}
				else
					m_firstInitialize = true; 
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		Cursor cursor = DBAdapter.getAllLogTypes();
		m_logTypeList = DBAdapter.getColumnString(cursor, "LogItemTypesName");

		ArrayAdapter<CharSequence> aa = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item,  m_logTypeList);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spnTypes.setAdapter(aa);
		cursor.close();
	}

	// Load the log item spinner with the log items found in
	// the database.
	private void initializeLogItemSpinner() {
		// Get the user selected type name
		String logItemTypeName = m_spnTypes.getSelectedItem().toString();
		
		// Get the id of the named log type.
		int logItemTypeID = DBAdapter.getLogTypeID(logItemTypeName);

		// Get all the log items that are associated with the
		// log type.
		Cursor cursor = DBAdapter.getLogItemsByType(logItemTypeID);
		m_logItemList = DBAdapter.getColumnString(cursor, "LogItemName");

		ArrayAdapter<CharSequence> aa = new ArrayAdapter<CharSequence>(this,  android.R.layout.simple_spinner_item,  m_logItemList);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spnLogItems.setAdapter(aa);
		cursor.close();
		
		// The item listener is set again each time the list is rebuilt. It reapplies the template
		// for add screens.
		m_spnLogItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				updateLogDetailsWithTemplate();
			}

			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
	}

	// Return the position of a matching string in a string stringList
	// array.  If there is no match found then return 0.
	private int getListPosition(String stringList[], String matchString) {
		// Returns the first match. Returns 0 when there is no match or the list is empty.
		for (int i=0; i<stringList.length; ++i) {
			if (stringList[i].equals(matchString)) {
				return i;
			}
		}
		return 0;
	}
	
	
	/**
	 * Update the height of a list view based on the individual item heights.
	 * @param listView The list view to update.
	 */
	private void setListViewHeightBasedOnChildren(ListView listView) {

	    ListAdapter listAdapter = listView.getAdapter(); 
	    if (listAdapter == null) return;

	    // The width is limited to the list width, and the height is unspecified so each row
	    // reports its natural height.
	    int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
	    int totalHeight = 0;
	    int count = listAdapter.getCount();
	    for (int i = 0; i < count; i++) {
	        // Each row is inflated fresh just to measure it.
	        View listItem = listAdapter.getView(i, null, listView);
	        listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
	        totalHeight += listItem.getMeasuredHeight();
	    }

	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    // One pixel per item plus two extra pixels.
	    params.height = totalHeight + count + 2;
	    listView.setLayoutParams(params);
	    listView.requestLayout();
	}

	
	/**
	 * Using a post delayed execution, scroll the scroll view to the bottom.
	 */
	private void postDelay_ScrollViewToBottom() {
		
		final ScrollView scrollView = (ScrollView)findViewById(R.id.scrLogEntryView);
		scrollView.postDelayed(
				new Runnable() {  
					public void run() {  
						// Runs 100 ms later so the scroll happens after pending layout changes.
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				}, 100);
	}
	
	
	
	/**
	 * Using a post delayed execution, resize the attachment list view.
	 */
	private void postDelay_ResizeAttachmentListView() {
		m_expAttachmentList.postDelayed(
				new Runnable() {  
					public void run() {  
						setListViewHeightBasedOnChildren(m_expAttachmentList);
					}
				}, 400);
	}
	

}
