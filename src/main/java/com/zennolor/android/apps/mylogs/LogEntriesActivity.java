/*
 * Shows the log entries that match the saved filter settings, either as a scrolling list or as a
 * month calendar with a per-day list, switched by a view flipper and reached through a side
 * navigation drawer. onResume copies the filters from FilterSettings into fields and calls
 * updateLogView, which requeries the shared cursor and then refreshes the empty-state panel, the
 * list adapter, the title banner and the calendar, in that order. Context menus on the three lists
 * record the chosen entry ID or day, and the menu handlers change FilterSettings, commit it and
 * requery. Swipes flip between list and calendar or step months, while dialogs and other
 * activities handle adding, editing, deleting, exporting, searching, backup and restore.
 */
package com.zennolor.android.apps.mylogs;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.InputFilter;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zennolor.android.apps.mylogs.activities.LogCategoryActivity;
import com.zennolor.android.apps.mylogs.activities.LogEntryActivity;
import com.zennolor.android.apps.mylogs.activities.LogFilterActivity;
import com.zennolor.android.apps.mylogs.activities.LogViewActivity;
import com.zennolor.android.apps.mylogs.activities.LoggerEntryActivity;
import com.zennolor.android.apps.mylogs.activities.MyActivity;
import com.zennolor.android.apps.mylogs.activities.PreferencesActivity;
import com.zennolor.android.apps.mylogs.adapters.CalendarAdapter;
import com.zennolor.android.apps.mylogs.adapters.CalendarDowAdapter;
import com.zennolor.android.apps.mylogs.adapters.CalendarLogDayListAdapter;
import com.zennolor.android.apps.mylogs.adapters.ListViewAdapter;
import com.zennolor.android.apps.mylogs.adapters.ListViewDayAdapter;
import com.zennolor.android.apps.mylogs.adapters.MainNavDrawerAdapter;
import com.zennolor.android.apps.mylogs.adapters.RatingsAdapter;
import com.zennolor.android.apps.mylogs.database.DBAdapter;
import com.zennolor.android.apps.mylogs.database.DatabaseBackupTask;
import com.zennolor.android.apps.mylogs.database.DatabaseRestoreTask;
import com.zennolor.android.apps.mylogs.dialogs.Eula;
import com.zennolor.android.apps.mylogs.dialogs.MyLogsPro;
import com.zennolor.android.apps.mylogs.models.Attachment;
import com.zennolor.android.apps.mylogs.models.FilterSettings;
import com.zennolor.android.apps.mylogs.models.LogEntryModel;
import com.zennolor.android.apps.mylogs.models.NavDrawerSettings;
import com.zennolor.android.apps.mylogs.utils.ExportLog;
import com.zennolor.android.apps.mylogs.utils.SafeViewFlipper;
import com.zennolor.android.apps.mylogs.utils.SimpleGestureFilter;
import com.zennolor.android.apps.mylogs.utils.Utils;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as the log-name spinner's selection listener, the restore task's completion callback and
 * the gesture filter's swipe listener, so spinner changes and finished restores both end in
 * updateLogView, while swipes flip views or move months.
 */
public class LogEntriesActivity extends MyActivity
		implements
			AdapterView.OnItemSelectedListener,
			DatabaseRestoreTask.RestoreDBCompleteListener,
			SimpleGestureFilter.SimpleGestureListener {

	/**
	 * Managed dialog IDs passed to showDialog: onCreateDialog builds each dialog the first time
	 * its ID is shown, and onPrepareDialog refills the delete, export and search dialogs before
	 * every showing.
	 */
	private static final int DIALOG_ID_DELETE = 1;
	private static final int DIALOG_ID_EXPORT = 2;
	private static final int DIALOG_ID_ABOUT = 3;
	private static final int DIALOG_ID_SEARCH = 4;
	private static final int DIALOG_ID_BACKUP = 5;
	private static final int DIALOG_ID_RESTORE = 6;
	private static final int DIALOG_ID_MANAGE = 7;

	// Context Menu ID Constants
	private static final int CM_EDIT = 0;
	/**
	 * Item IDs for the three context menus; onContextItemSelected switches on them, so the IDs
	 * that are added to the same menu must stay distinct.
	 */
	private static final int CM_DELETE = 1;
	private static final int CM_FILTER_BY_TYPE = 2;
	private static final int CM_FILTER_BY_ITEM = 3;
	private static final int CM_FILTER_ALL_DATES = 4;
	private static final int CM_FILTER_ALL_RATINGS = 5;
	private static final int CM_FILTER_FROM_DATE = 6;
	private static final int CM_FILTER_TO_DATE = 7;
	private static final int CM_FILTER_DAY = 8;
	private static final int CM_FILTER_MONTH = 9;
	private static final int CM_VIEW = 10;
	private static final int CM_DUPLICATE = 11;
	private static final int CM_CAL_ADD_LOG_ENTRY = 12;
	private static final int CM_CALENDAR = 1;
	private static final int CM_LIST = 0;
	/**
	 * Pattern of the LogDate strings stored in the database; used to parse cursor dates and filter
	 * bounds and to format the SET_DAY_TIME extra, so all three must keep the "yyyy-MM-dd
	 * HH:mm:ss" shape.
	 */
	private final DateFormat dateFormat_Database = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Used by initializeTitle to label a date filter that covers exactly one whole month.
	 */
	private final DateFormat dateFormat_MonthYear = new SimpleDateFormat("MMMM yyyy");

	/**
	 * Filter values copied from FilterSettings by initWithFilterSettings; each name or bound stays
	 * null while its filter is off and is passed as-is to DBAdapter.getLogEntries by
	 * updateLogView.
	 */
	String m_loggerName;
	String m_logTypeName;
	String m_logItemName;
	String m_searchText;
	String m_fromDate;
	String m_toDate;
	boolean m_loggerEnabled;
	boolean m_logTypeEnabled;
	boolean m_logItemEnabled;
	boolean m_logDateRangeEnabled;
	boolean m_ratedItemsOnly;
	/**
	 * Shared query result read by the list adapter, the list context menu, list/calendar syncing
	 * and export; updateLogView closes and replaces it, deleteLogEntry requeries it in place, and
	 * onPause closes it.
	 */
	Cursor m_cursor;
	/**
	 * Set by initializeListAdapter and used by deleteLogEntry to redraw the list; the locals named
	 * listView in onCreate and onPause hide this field.
	 */
	ListView listView;
	String m_orderby;
	/**
	 * Row position of the last long-pressed main-list entry, used to move m_cursor onto that row.
	 */
	private int m_selectedListItemPosition;
	private DateFormat m_timeFormat;
	/**
	 * Day tapped in the calendar grid; initCalendarView clears it when the shown month moves away
	 * from it, and the add button uses it as the new entry's day.
	 */
	private Date m_selectedDate;
	/**
	 * Entry that view, edit, duplicate, delete and the type/item filters act on; set by the list
	 * and day-list context menus and by taps on either list.
	 */
	private long m_selectedLogEntryID;
	private Menu optionsMenu;
	/**
	 * Scroll position of the main list, saved in onPause and restored in onResume;
	 * onActivityResult zeroes both after a new entry was added.
	 */
	private int m_lvIndex;
	private int m_lvTop;
	/**
	 * Month shown by the calendar; a calendar long-press also sets its time to the pressed day,
	 * and the day, month and range filters plus CM_CAL_ADD_LOG_ENTRY read that day back from it.
	 */
	Calendar m_currentCalendar;
	/**
	 * Children of m_vfListCal, compared with its current view to tell which one is showing.
	 */
	View m_viewCalendar;
	View m_viewList;
	/**
	 * Replaced by each initWithFilterSettings call and null until the first onResume, so handlers
	 * that use it rely on onResume having run.
	 */
	private FilterSettings m_fs;
	/**
	 * Receives every touch from dispatchTouchEvent and reports swipes back to onSwipe.
	 */
	private SimpleGestureFilter m_gestureFilter;

	private final DateFormat dateFormat_YMD = new SimpleDateFormat("yyyy-MM-dd");
	private MainNavDrawerAdapter m_drawerAdapter;
	/**
	 * Child 0 is the list and child 1 is the calendar, as onGroupClick's setDisplayedChild calls
	 * assume.
	 */
	SafeViewFlipper m_vfListCal;
	private FilterSettings.ViewType m_viewType;
	/**
	 * Items of the log-name spinner; onItemSelected reads the chosen name from it by position.
	 */
	private SpinnerAdapter m_logNavAdapter;
	private DateFormat m_dayFormat;
	private DrawerLayout mDrawerLayout;

	private ActionBarDrawerToggle mDrawerToggle;
	private ExpandableListView mDrawerList;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// EULA Agreement
		Eula.show(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_log_entries);

		// The action bar is hidden, so the drawer is opened through onClick_More rather than
		// through the home button.
		final ActionBar actionBar = getActionBar();
		assert actionBar != null;
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.hide();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		// Invalidating the options menu on open and close makes the framework rebuild it for the
		// drawer's new state.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				invalidateOptionsMenu(); // Create call onPrepareOptionsMenu()
			}
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				invalidateOptionsMenu(); // Create call onPrepareOptionsMenu()
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// One listener serves both group and child clicks so all drawer actions go through the
		// same object.
		final DrawerItemClickListener cl = new DrawerItemClickListener();
		mDrawerList = (ExpandableListView) findViewById(R.id.left_drawer);
		mDrawerList.setOnChildClickListener(cl);
		mDrawerList.setOnGroupClickListener(cl);
		mDrawerList.setBackgroundResource(R.color.background_snow_2);

		m_vfListCal = (SafeViewFlipper) findViewById(R.id.vfListCalendar);

		// A local FilterSettings is used only to read the saved view type here; m_fs itself is
		// created later, in onResume.
		final FilterSettings fs = new FilterSettings(this);
		m_gestureFilter = new SimpleGestureFilter(this, this);
		m_viewType = fs.getViewType();

		// The flipper starts on the list, so showNext moves it to the calendar when that was the
		// saved view; vertical swipes, which change months, are enabled only for the calendar.
		if (m_viewType == FilterSettings.ViewType.CALENDAR) {
			m_gestureFilter.setEnableSwipeY(true);
			m_vfListCal.showNext();
		}
		else {
			m_gestureFilter.setEnableSwipeY(false);
		}

		m_viewCalendar = findViewById(R.id.viewCal);
		m_viewList = findViewById(R.id.viewList);

		m_currentCalendar = Calendar.getInstance();
		// Today starts as the selected calendar day.
		m_selectedDate = new Date(); // today

		// Touching either list turns vertical swipe detection off so scrolling there is not read
		// as a month change, while touching the calendar grid turns it back on; returning false
		// leaves the touch to the view's own handling.
		final ListView listView = (ListView) findViewById(R.id.listLogView);
		registerForContextMenu(listView);
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				m_gestureFilter.setEnableSwipeY(false);
				return false;
			}
		});

		final GridView gridView = (GridView) findViewById(R.id.gridViewCal);
		registerForContextMenu(gridView);
		gridView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				m_gestureFilter.setEnableSwipeY(true);
				return false;
			}
		});

		final ListView calListView = (ListView) findViewById(R.id.listDayLogs);
		registerForContextMenu(calListView);
		calListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				m_gestureFilter.setEnableSwipeY(false);
				return false;
			}
		});
	}

	/**
	 * Fills the log-name spinner with every log name after an ALL_LOGS entry at index 0 and
	 * selects m_loggerName; when the log filter is off the name is null, indexOf gives -1 and the
	 * selection falls back to index 0.
	 */
	private void updateNavigationList() {
		final String[] logIDs = DBAdapter.getLogNames();
		final ArrayList<String> navList = new ArrayList<>(Arrays.asList(logIDs));
		navList.add(0, FilterSettings.ALL_LOGS);

		final String[] navItems = navList.toArray(new String[navList.size()]);

		m_logNavAdapter = new ArrayAdapter<>(this, R.layout.list_item_logid_navigation, R.id.textLogID, navItems);

		final Spinner spnLogName = (Spinner) findViewById(R.id.spnLogName);
		spnLogName.setAdapter(m_logNavAdapter);
		int pos = navList.indexOf(m_loggerName);
		if (pos == -1) {
			pos = 0;
		}
		spnLogName.setSelection(pos);
		spnLogName.setOnItemSelectedListener(this);
	}

	/**
	 * Toggles between LIST and CALENDAR whatever the swipe direction and commits the choice so
	 * onCreate reopens that view next time.
	 */
	private void updateViewType() {
		if (m_viewType == FilterSettings.ViewType.LIST) {
			m_viewType = FilterSettings.ViewType.CALENDAR;
		}
		else if (m_viewType == FilterSettings.ViewType.CALENDAR) {
			m_viewType = FilterSettings.ViewType.LIST;
		}
		m_fs.setViewType(m_viewType);
		m_fs.commit();
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first and leaves the activity only when the drawer is already
		// closed.
		if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
			mDrawerLayout.closeDrawer(Gravity.LEFT);
		}
		else
			super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int dialogID) {
		Dialog dialog = null;

		switch (dialogID) {
			case DIALOG_ID_DELETE :
				dialog = createDialog_DeleteLogEntry(dialogID);
				break;
			case DIALOG_ID_EXPORT :
				dialog = createDialog_ExportLogEntries();
				break;
			case DIALOG_ID_ABOUT :
				dialog = createDialog_About();
				break;
			case DIALOG_ID_SEARCH :
				dialog = createDialog_Search();
				break;
			case DIALOG_ID_BACKUP :
				dialog = createDialog_BackupDatabase();
				break;
			case DIALOG_ID_RESTORE :
				dialog = createDialog_RestoreDatabase();
				break;
			case DIALOG_ID_MANAGE :
				dialog = createDialog_Manage();
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogID, Dialog dialog) {

		// The export name is reset to the default file name, with a file-name input filter, and
		// the search field shows the current search text every time these reused dialogs open.
		switch (dialogID) {
			case DIALOG_ID_DELETE :
				prepareDialog_LogEntry(dialogID, dialog);
				break;
			case DIALOG_ID_EXPORT : {
				final EditText editExportName = (EditText) dialog
						.findViewById(R.id.editExportName);

				editExportName.setText(ExportLog.EXPORT_FILE_NAME);
				final InputFilter filter = Utils.getFilenameInputFilter();
				editExportName.setFilters(new InputFilter[]{filter});

				break;
			}
			case DIALOG_ID_SEARCH : {
				final EditText txtSearchText = (EditText) dialog.findViewById(R.id.editSearchText);
				txtSearchText.setText(m_searchText);
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_log_entries_view, menu);

		optionsMenu = menu;

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The same activity registered all three views for context menus, so the view ID picks
		// which menu to build.
		if (v.getId() == R.id.listLogView) {
			createContextMenu_ListView(menu, v, menuInfo);
		}
		else if (v.getId() == R.id.gridViewCal) {
			createContextMenu_CalendarView(menu, v, menuInfo);
		}
		else if (v.getId() == R.id.listDayLogs) {
			createContextMenu_CalListView(menu, v, menuInfo);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Returns false even after handling an item; each case below has already run its action.
		super.onContextItemSelected(item);

		switch (item.getItemId()) {
			case CM_EDIT :
				addLogEntry(LogEntryActivity.EDIT_ENTRY, null);
				break;
			case CM_DELETE :
				showDialog(DIALOG_ID_DELETE);
				break;
			case CM_FILTER_BY_TYPE :
				filterByLogType();
				break;
			case CM_FILTER_BY_ITEM :
				filterByLogItem();
				break;
			case CM_FILTER_ALL_DATES :
				resetDateFilter();
				break;
			case CM_FILTER_ALL_RATINGS :
				resetRatingsFilter();
				break;
			case CM_FILTER_FROM_DATE :
				onRangeFilter(CM_FILTER_FROM_DATE);
				break;
			case CM_FILTER_TO_DATE :
				onRangeFilter(CM_FILTER_TO_DATE);
				break;
			case CM_FILTER_DAY :
				onDayFilter();
				break;
			case CM_FILTER_MONTH :
				onMonthFilter();
				break;
			case CM_VIEW :
				viewLogEntry();
				break;
			case CM_DUPLICATE :
				addLogEntry(LogEntryActivity.DUPLICATE_ENTRY, null);
				break;
			// Calendar.set with year, month and day keeps the time of day of getInstance, so the
			// new entry gets the long-pressed day with the current hour, minute and second.
			case CM_CAL_ADD_LOG_ENTRY : {
				final Calendar cal = Calendar.getInstance();
				cal.set(m_currentCalendar.get(Calendar.YEAR),
						m_currentCalendar.get(Calendar.MONTH),
						m_currentCalendar.get(Calendar.DAY_OF_MONTH));
				addLogEntry(LogEntryActivity.ADD_ENTRY, cal.getTime());
				break;
			}

		}

		return false;
	}

	/**
	 * Builds the day-list adapter for one date in doInBackground and attaches it to the calendar's
	 * day list in onPostExecute on the UI thread; tapping a row there opens that entry.
	 */
	private class UpdateDateSelectedTask
			extends
			AsyncTask<String, Void, Boolean> {
		private final Date m_date;
		private CalendarLogDayListAdapter adapter;

		public UpdateDateSelectedTask(Date date) {
			super();
			m_date = date;
		}

		@Override
		protected Boolean doInBackground(String... args) {
			adapter = new CalendarLogDayListAdapter(LogEntriesActivity.this, m_date);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			final ListView lv = (ListView) findViewById(R.id.listDayLogs);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int position,
						long arg3) {
					// The adapter item is the entry's Integer ID, unboxed into
					// m_selectedLogEntryID before viewLogEntry reads it.
					final Integer lemID = (Integer) adapter.getItem(position);
					m_selectedLogEntryID = lemID;
					viewLogEntry();
				}
			});
		}
	}

	@Override
	public void onItemSelected(android.widget.AdapterView<?> parent, View view,
			int itemPosition, long itemId) {

		final String logID = (String) m_logNavAdapter.getItem(itemPosition);
		// The selection that onResume restores is already shown, at its scroll position.
		if (logID.equals(m_fs.getLogName())) {
			return;
		}
		// A new log name is saved first, then every filter field is reloaded from the saved
		// settings before the requery.
		m_fs.setLogName(logID);
		m_fs.commit();
		initWithFilterSettings();
		updateLogView();
	}

	@Override
	public void onNothingSelected(android.widget.AdapterView<?> parent) {
		// No Action

	}

	/**
	 * Group clicks act directly on most drawer entries; child clicks come only from the expandable
	 * MANAGE group and open the log-ID or category screens.
	 */
	private class DrawerItemClickListener
			implements
				ExpandableListView.OnChildClickListener,
				ExpandableListView.OnGroupClickListener {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
				int childPosition, long id) {
			mDrawerLayout.closeDrawer(mDrawerList);

			final String navItem = m_drawerAdapter.getGroups().get(groupPosition);
			final String childName = m_drawerAdapter.getChildren().get(navItem).get(childPosition);
			switch (childName) {
				case MainNavDrawerAdapter.LOG_IDS :
					viewLogIdList();
					break;
				case MainNavDrawerAdapter.CATEGORIES :
					viewCategoryList();
					break;
			}

			return true;
		}

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
			// Returning false for MANAGE lets the list expand or collapse it; every other group
			// consumes the click and closes the drawer.
			boolean results = false;
			final String navItem = m_drawerAdapter.getGroups().get(groupPosition);
			if (navItem.equals(MainNavDrawerAdapter.MANAGE)) {
				// Let the list expand or collapse the group
			}
			else {
				mDrawerLayout.closeDrawer(mDrawerList);
				// The two view labels are matched as literal strings; the flipper and m_viewType
				// change here, the choice is saved by onPause, and updateDrawerAdapter rebuilds
				// the drawer for the new view type.
				if (navItem.equals("Calendar View")
						|| navItem.equals("List View")) {
					if (m_viewType == FilterSettings.ViewType.LIST) {
						m_vfListCal.setDisplayedChild(1);
						m_viewType = FilterSettings.ViewType.CALENDAR;
					}
					else if (m_viewType == FilterSettings.ViewType.CALENDAR) {
						m_vfListCal.setDisplayedChild(0);
						m_viewType = FilterSettings.ViewType.LIST;
					}
					updateDrawerAdapter();
				}

				if (navItem.equals(MainNavDrawerAdapter.EXPORT)) {
					showDialog(LogEntriesActivity.DIALOG_ID_EXPORT);
				}

				if (navItem.equals(MainNavDrawerAdapter.BACKUP)) {
					// Backup and restore build a fresh dialog on each click instead of using the
					// managed showDialog path.
					final Dialog dialog = createDialog_BackupDatabase();
					dialog.show();
				}

				if (navItem.equals(MainNavDrawerAdapter.RESTORE)) {
					final Dialog dialog = createDialog_RestoreDatabase();
					dialog.show();
				}

				if (navItem.equals(MainNavDrawerAdapter.SETTINGS)) {
					viewAppSettings();
				}

				if (navItem.equals(MainNavDrawerAdapter.USER_GUIDE)) {
					viewHelp();
				}

				if (navItem.equals(MainNavDrawerAdapter.MY_LOGS_PRO)) {
					viewMyLogsPro();
				}

				if (navItem.equals(MainNavDrawerAdapter.ABOUT)) {
					showDialog(LogEntriesActivity.DIALOG_ID_ABOUT);
				}
				results = true;
			}
			return results;
		}
	}

	/**
	 * Proceeds only when Utils.checkAndRequestPermissions returns true; in calendar view with a
	 * selected day the new entry gets that day with the current time of day, otherwise the current
	 * date and time.
	 */
	public void onClick_AddLogEntry(View view) {
		if (Utils.checkAndRequestPermissions(this)) {
			if ((m_viewType == FilterSettings.ViewType.CALENDAR) && (m_selectedDate != null)) {
				final Calendar selectedCal = Calendar.getInstance();
				selectedCal.setTime(m_selectedDate);

				final Calendar calNow = Calendar.getInstance();
				selectedCal.set(Calendar.HOUR_OF_DAY, calNow.get(Calendar.HOUR_OF_DAY));
				selectedCal.set(Calendar.MINUTE, calNow.get(Calendar.MINUTE));
				selectedCal.set(Calendar.SECOND, calNow.get(Calendar.SECOND));
				m_selectedDate = selectedCal.getTime();

				addLogEntry(LogEntryActivity.ADD_ENTRY, m_selectedDate);
			}
			else {
				addLogEntry(LogEntryActivity.ADD_ENTRY, new Date());
			}
		}
	}

	public void onClick_Search(View v) {
		showDialog(DIALOG_ID_SEARCH);
	}

	public void onClick_More(View v) {
		if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
			mDrawerLayout.openDrawer(Gravity.LEFT);
		}
		else {
			mDrawerLayout.closeDrawer(Gravity.LEFT);
		}
	}

	public void onClick_PreviousMonth(View view) {
		// Calendar.add carries into the year, so stepping back from January shows December of the
		// year before.
		m_currentCalendar.add(Calendar.MONTH, -1);
		initCalendarView();
	}

	public void onClick_NextMonth(View view) {
		m_currentCalendar.add(Calendar.MONTH, 1);
		initCalendarView();
	}

	public void onClick_Filter(View v) {
		viewLogFilter();
	}

	public void onClick_Settings(View v) {
		viewAppSettings();
	}

	public void onClick_Manage(View v) {
		showDialog(LogEntriesActivity.DIALOG_ID_MANAGE);
	}

	private void viewAppSettings() {
		final Intent intent = new Intent().setClass(this, PreferencesActivity.class);
		startActivity(intent);
	}

	/**
	 * A fresh FilterSettings reads the latest saved values; every name and bound is nulled first
	 * so a filter that was turned off does not keep its old value, while the search text is read
	 * whether or not search is on.
	 */
	private void initWithFilterSettings() {
		m_fs = new FilterSettings(this);

		m_loggerEnabled = m_fs.isLogEnabled();
		m_logTypeEnabled = m_fs.isLogTypeEnabled();
		m_logItemEnabled = m_fs.isLogItemEnabled();
		m_logDateRangeEnabled = m_fs.isDateRange();
		m_ratedItemsOnly = m_fs.isRatedItemsOnly();
		m_orderby = m_fs.getDateOrderBy();

		m_logItemName = null;
		m_logTypeName = null;
		m_loggerName = null;
		m_toDate = null;
		m_fromDate = null;

		if (m_logDateRangeEnabled) {
			m_fromDate = m_fs.getFromDate();
			m_toDate = m_fs.getToDate();
		}
		if (m_logTypeEnabled) {
			m_logTypeName = m_fs.getLogTypeName();
		}
		if (m_logItemEnabled) {
			m_logItemName = m_fs.getLogItemName();
		}
		if (m_loggerEnabled) {
			m_loggerName = m_fs.getLogName();
		}
		m_searchText = m_fs.getSearchText();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		// Every touch reaches the gesture filter before normal dispatch, so swipes are seen over
		// any child view, and the event is still passed on.
		m_gestureFilter.onTouchEvent(me);
		return super.dispatchTouchEvent(me);
	}

	/* Support for Gestures */
	@Override
	public void onSwipe(int direction) {
		switch (direction) {

			case SimpleGestureFilter.SWIPE_UP : {
				// Vertical swipes change the month only while the calendar is showing; up moves
				// one month forward and down one back.
				if (m_vfListCal.getCurrentView() == m_viewCalendar) {
					m_currentCalendar.add(Calendar.MONTH, +1);
					initCalendarView();
				}
				break;
			}
			case SimpleGestureFilter.SWIPE_DOWN : {
				if (m_vfListCal.getCurrentView() == m_viewCalendar) {
					m_currentCalendar.add(Calendar.MONTH, -1);
					initCalendarView();
				}
				break;
			}
			case SimpleGestureFilter.SWIPE_LEFT : {
				// Syncing must run before the flip because it checks which view is current to
				// decide the direction of the sync.
				syncCalendarAndListView();

				m_vfListCal.setInAnimation(SimpleGestureFilter.inFromRightAnimation());
				m_vfListCal.setOutAnimation(SimpleGestureFilter.outToLeftAnimation());
				m_vfListCal.showNext();

				updateViewType();
				updateDrawerAdapter();
				break;
			}
			case SimpleGestureFilter.SWIPE_RIGHT : {
				syncCalendarAndListView();

				m_vfListCal.setInAnimation(SimpleGestureFilter.inFromLeftAnimation());
				m_vfListCal.setOutAnimation(SimpleGestureFilter.outToRightAnimation());
				m_vfListCal.showPrevious();

				updateViewType();
				updateDrawerAdapter();
				break;
			}
		}
	}

	/* Support for Gestures */
	@Override
	public void onDoubleTap() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The view type is saved here because drawer switches change m_viewType without committing
		// it.
		m_fs.setViewType(m_viewType);
		m_fs.commit();
		m_cursor.close();
		final ListView listView = (ListView) findViewById(R.id.listLogView);
		// Stores the first visible row and its pixel offset from the list top, or 0 when the list
		// has no child views, for setSelectionFromTop in onResume.
		m_lvIndex = listView.getFirstVisiblePosition();
		final View v = listView.getChildAt(0);
		m_lvTop = (v == null) ? 0 : v.getTop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The formats are loaded before updateLogView because initializeTitle formats the date
		// range with m_dayFormat.
		m_timeFormat = Utils.getTimeFormat(this);
		m_dayFormat = Utils.getDayFormat(this);
		initWithFilterSettings();

		updateLogView();

		final ListView listView = (ListView) findViewById(R.id.listLogView);
		// Restored after updateLogView so the position applies to the new adapter.
		listView.setSelectionFromTop(m_lvIndex, m_lvTop);

		// Runs after initWithFilterSettings so the spinner can select the current m_loggerName.
		updateNavigationList();
		updateDrawerAdapter();

		MyLogsPro.show(this);
	}

	/**
	 * Records the pressed row and entry ID and moves the shared cursor onto that row to read its
	 * type and item names for the filter labels.
	 */
	private void createContextMenu_ListView(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		m_selectedListItemPosition = info.position;
		m_selectedLogEntryID = info.id;
		m_cursor.moveToPosition(m_selectedListItemPosition);

		int ci = m_cursor.getColumnIndex("LogItemTypesName");
		final String logTypeSelected = m_cursor.getString(ci);
		ci = m_cursor.getColumnIndex("LogItemName");
		final String logItemSelected = m_cursor.getString(ci);

		final String filterType;
		// With the type filter already on, the first filter item clears it; otherwise it restricts
		// to the pressed entry's type.
		if (m_logTypeEnabled) {
			filterType = "Show: All Log Entries";
		}
		else {
			filterType = "Show: All " + logTypeSelected;
		}

		final String filterItem;
		// With the item filter on, the item entry offers to go back to the whole type; otherwise
		// it offers type and item joined by "|".
		if (m_logItemEnabled) {
			filterItem = "Show: All " + logTypeSelected;
		}
		else {
			filterItem = "Show: " + logTypeSelected + "|" + logItemSelected;
		}

		menu.setHeaderTitle("Choose");
		menu.add(0, CM_VIEW, 0, "View");
		menu.add(0, CM_EDIT, 0, "Edit");
		menu.add(0, CM_DUPLICATE, 0, "Duplicate");
		menu.add(0, CM_DELETE, 0, "Delete");
		menu.add(0, CM_FILTER_BY_TYPE, 0, filterType);
		menu.add(0, CM_FILTER_BY_ITEM, 0, filterItem);
		// Reset items appear only while a date range or rating filter is set.
		if (m_fs.isDateRange()) {
			menu.add(0, CM_FILTER_ALL_DATES, 0, "Remove Date Filter");
		}
		if (m_fs.isRatedItemsOnly()) {
			menu.add(0, CM_FILTER_ALL_RATINGS, 0, "Disable Ratings");
		}
	}

	private void createContextMenu_CalendarView(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final CalendarAdapter.ViewHolder vh = (CalendarAdapter.ViewHolder) info.targetView.getTag();

		// Only cells whose holder carries a date get a menu; the date is parsed as "yyyy-MM-dd"
		// and moves m_currentCalendar to midnight of the pressed day for the filter handlers.
		if (vh.getDate() != null) {
			String dDate = "";
			try {
				final Date selectedDate = dateFormat_YMD.parse(vh.getDate());
				dDate = m_dayFormat.format(selectedDate);
				m_currentCalendar.setTime(selectedDate);
			}
			catch (final Exception e) {
				// On a parse failure the header stays an empty string and m_currentCalendar keeps
				// its previous day.
				e.printStackTrace();
			}

			menu.setHeaderTitle(dDate);

			menu.add(1, CM_CAL_ADD_LOG_ENTRY, 0, "Add log entry");
			menu.add(1, CM_FILTER_DAY, 0, "Set date filter: Day");
			menu.add(1, CM_FILTER_MONTH, 0, "Set date filter: Month");
			// From is offered only when the pressed day lies before the current To bound and To
			// only when it lies after the From bound; with a To bound at 23:59:59 on the pressed
			// day, its midnight is still before it, so From is offered.
			if (m_fs.isDateRange()) {
				if ((vh != null) && isBeforeFilterToDate()) {
					menu.add(1, CM_FILTER_FROM_DATE, 0, "Set date filter: From");
				}
				if ((vh != null) && isAfterFilterFromDate()) {
					menu.add(1, CM_FILTER_TO_DATE, 0, "Set date filter: To");
				}
				menu.add(1, CM_FILTER_ALL_DATES, 0, "Remove Date Filter");
			}
		}
	}

	private void createContextMenu_CalListView(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final CalendarLogDayListAdapter.ViewHolder viewHolder = (CalendarLogDayListAdapter.ViewHolder) info.targetView
				.getTag();
		// The entry ID comes from the row's view holder and the entry is loaded from the database
		// to get its type and item names.
		m_selectedLogEntryID = viewHolder.logEntryID;

		final LogEntryModel lem = DBAdapter.getLogEntry(m_selectedLogEntryID);

		final String logTypeSelected = lem.getLogType();
		final String logItemSelected = lem.getLogItem();

		final String filterType;
		if (m_logTypeEnabled) {
			filterType = "Show: All Log Entries";
		}
		else {
			filterType = "Show: All " + logTypeSelected;
		}

		final String filterItem;
		if (m_logItemEnabled) {
			filterItem = "Show: All " + logTypeSelected;
		}
		else {
			filterItem = "Show: " + logTypeSelected + "/" + logItemSelected;
		}

		menu.setHeaderTitle("Choose");
		menu.add(0, CM_VIEW, 0, "View");
		menu.add(0, CM_EDIT, 0, "Edit");
		menu.add(0, CM_DUPLICATE, 0, "Duplicate");
		menu.add(0, CM_DELETE, 0, "Delete");

		// The type and item filter items are added only when a single log is selected rather than
		// ALL_LOGS.
		if (!m_fs.getLogName().equals(FilterSettings.ALL_LOGS)) {
			menu.add(0, CM_FILTER_BY_TYPE, 0, filterType);
			menu.add(0, CM_FILTER_BY_ITEM, 0, filterItem);
		}

		if (m_fs.isDateRange()) {
			menu.add(0, CM_FILTER_ALL_DATES, 0, "Remove Date Filter");
		}
		if (m_fs.isRatedItemsOnly()) {
			menu.add(0, CM_FILTER_ALL_RATINGS, 0, "Disable Ratings");
		}
	}

	/**
	 * Called before each flip; leaving the calendar scrolls the list to the first cursor row in
	 * the shown month, and leaving the list moves the calendar to the month of the first visible
	 * row.
	 */
	private void syncCalendarAndListView() {
		if (m_vfListCal.getCurrentView() != m_viewList) {
			m_gestureFilter.setEnableSwipeY(false);
			final DateFormat yearMonthFormatter = new SimpleDateFormat("yyyy-MM");
			final String yearMonth = yearMonthFormatter.format(m_currentCalendar.getTime());

			final int ci = m_cursor.getColumnIndex("LogDate");
			m_cursor.moveToFirst();
			int pos = 0;
			final ListView listView = (ListView) findViewById(R.id.listLogView);
			// Scans rows in the cursor's sort order and stops at the first LogDate whose "yyyy-MM"
			// prefix matches the shown month; if none matches, the list position is left as it is.
			while (m_cursor.isAfterLast() == false) {
				final String date = m_cursor.getString(ci);
				if (date.startsWith(yearMonth)) {
					listView.setSelection(pos);
					break;
				}
				m_cursor.moveToNext();
				pos++;
			}
		}
		else { // transitioning to calendar View
			m_gestureFilter.setEnableSwipeY(true);
			final ListView listView = (ListView) findViewById(R.id.listLogView);
			final int fvp = listView.getFirstVisiblePosition();
			try {
				// With an empty cursor the calendar keeps its current month but is still rebuilt.
				if (m_cursor.getCount() > 0) {
					m_cursor.moveToPosition(fvp);
					final int ci = m_cursor.getColumnIndex("LogDate");
					final String date = m_cursor.getString(ci);

					// The row's LogDate is parsed with the database pattern; on a ParseException
					// initCalendarView is skipped.
					final Date d = dateFormat_Database.parse(date);
					m_currentCalendar.setTime(d);
				}
				initCalendarView();
			}
			catch (final ParseException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets one bound of the date range from the day held in m_currentCalendar: From uses 00:00:00
	 * and To uses 23:59:59, and the other bound is kept.
	 */
	private void onRangeFilter(int type) {
		final Date cDate = m_currentCalendar.getTime();
		final DateFormat ymdFormat = new SimpleDateFormat("yyyy-MM-dd");
		final String day = ymdFormat.format(cDate);

		if (day != null) {
			final String fromDate = day + " 00:00:00";
			final String toDate = day + " 23:59:59";

			if (type == CM_FILTER_FROM_DATE) {
				// The same date-filter mode value, 4, is used by every calendar date filter in
				// this class.
				m_fs.setDateFilter(4);
				m_fs.setFromDate(fromDate);
			}
			else if (type == CM_FILTER_TO_DATE) {
				m_fs.setDateFilter(4);
				m_fs.setToDate(toDate);
			}

			// Commit, reload and requery follow in this order so the query reads the bounds just
			// saved.
			m_fs.commit();
			initWithFilterSettings();
			updateLogView();
		}
	}

	/**
	 * Sets both bounds to the same day, from 00:00:00 to 23:59:59, which initializeTitle then
	 * shows as a single day.
	 */
	private void onDayFilter() {
		final Date cDate = m_currentCalendar.getTime();
		final DateFormat ymdFormat = new SimpleDateFormat("yyyy-MM-dd");
		final String day = ymdFormat.format(cDate);

		if (day != null) {
			final String fromDate = day + " 00:00:00";
			final String toDate = day + " 23:59:59";

			m_fs.setDateFilter(4);
			m_fs.setFromDate(fromDate);
			m_fs.setToDate(toDate);

			m_fs.commit();
			initWithFilterSettings();
			updateLogView();
		}
	}

	/**
	 * Covers the whole month of m_currentCalendar: day 1 at 00:00:00 to the month's last day at
	 * 23:59:59, e.g. a February with 28 days gives days 01 and 28.
	 */
	public void onMonthFilter() {
		final SimpleDateFormat fsFormatter = new SimpleDateFormat("yyyy-MM-dd");
		final Calendar fromCal = (Calendar) m_currentCalendar.clone();
		fromCal.set(Calendar.DAY_OF_MONTH, 1);
		// getActualMaximum gives the real length of that month, so 30, 31, 28 or 29 days are all
		// handled.
		final int lastDate = fromCal.getActualMaximum(Calendar.DAY_OF_MONTH);
		final Calendar toCal = (Calendar) m_currentCalendar.clone();
		toCal.set(Calendar.DAY_OF_MONTH, lastDate);
		final String toDate = fsFormatter.format(toCal.getTime()) + " 23:59:59";
		final String fromDate = fsFormatter.format(fromCal.getTime()) + " 00:00:00";

		m_fs.setDateFilter(4);
		m_fs.setToDate(toDate);
		m_fs.setFromDate(fromDate);

		m_fs.commit();
		initWithFilterSettings();
		updateLogView();
	}

	private void updateDrawerAdapter() {
		// A new adapter is built for the current view type, and MANAGE is expanded again if
		// NavDrawerSettings records it as open.
		m_drawerAdapter = new MainNavDrawerAdapter(this, m_viewType, false);
		mDrawerList.setAdapter(m_drawerAdapter);
		if (NavDrawerSettings.isGroupExpanded(this, MainNavDrawerAdapter.MANAGE)) {
			mDrawerList.expandGroup(m_drawerAdapter
					.getGroupPosition(MainNavDrawerAdapter.MANAGE));
		}
	}

	/**
	 * Needs m_fs and the filter fields set by initWithFilterSettings; closes the old cursor only
	 * if it is still open, since onPause may already have closed it.
	 */
	private void updateLogView() {
		if ((m_cursor != null) && !m_cursor.isClosed()) {
			m_cursor.close();
		}

		// The rating level comes straight from m_fs, while the rated-only switch comes from the
		// field.
		final int logRating = m_fs.getRatingsFilter();
		m_cursor = DBAdapter.getLogEntries(m_loggerName, m_logTypeName, m_logItemName, m_fromDate,
				m_toDate, m_orderby, m_ratedItemsOnly, logRating, m_searchText);
		m_cursor.moveToFirst();

		// These steps all read the new cursor, so they must run after it is assigned.
		updateNoLogEntriesUI();
		initializeListAdapter();
		initializeTitle();
		initCalendarView();
	}

	private void updateNoLogEntriesUI() {
		final LinearLayout llNoLogEntries = (LinearLayout) findViewById(R.id.llNoLogEntries);
		// The empty-state panel is shown only when the query returns no rows.
		if (m_cursor.getCount() == 0) {
			llNoLogEntries.setVisibility(View.VISIBLE);
		}
		else {
			llNoLogEntries.setVisibility(View.GONE);
		}
	}

	private void viewHelp() {
		// Opens the user guide in whatever app handles ACTION_VIEW for web addresses.
		final Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://www.docs-host.example/docs/MyLogs/mylogs_usersguide.html"));
		startActivity(intent);
	}

	private void viewMyLogsPro() {
		// Opens a store listing through the market: URI scheme with ACTION_VIEW.
		final Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=com.zennolor.app.mylogspro"));
		startActivity(intent);
	}

	private void viewLogFilter() {
		final Intent intent = new Intent().setClass(this, LogFilterActivity.class);
		startActivity(intent);
	}

	@Override
	// Called with the result of the other activity
	// requestCode was the origin request code send to the activity
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is the activityType passed to addLogEntry, so only a new entry (ADD_ENTRY)
		// resets the saved scroll position; onResume then shows the list from the top.
		switch (requestCode) {
			case LogEntryActivity.ADD_ENTRY :
				m_lvTop = 0;
				m_lvIndex = 0;
				break;
		}
	}

	/**
	 * activityType doubles as the request code so onActivityResult can recognise a finished add;
	 * the current m_selectedLogEntryID is always sent, and SET_DAY_TIME is added only for an add
	 * that has a date.
	 */
	private void addLogEntry(int activityType, Date setDate) {
		final Intent intent = new Intent().setClass(this, LogEntryActivity.class);
		intent.putExtra(LogEntryActivity.ACTIVITY_TYPE, activityType);
		intent.putExtra(LogViewActivity.LOG_ENTRY_ID, m_selectedLogEntryID);
		if ((activityType == LogEntryActivity.ADD_ENTRY) && (setDate != null)) {
			final String setDayTime = dateFormat_Database.format(setDate);
			intent.putExtra("SET_DAY_TIME", setDayTime);
		}
		startActivityForResult(intent, activityType);
	}

	private void viewLogEntry() {
		final Intent intent = new Intent().setClass(this, LogViewActivity.class);
		intent.putExtra(LogViewActivity.LOG_ENTRY_ID, m_selectedLogEntryID);
		startActivity(intent);
	}

	/**
	 * Removes the entry's attachment files before the database row, since the entry is needed to
	 * find them.
	 */
	private void deleteLogEntry() {

		final LogEntryModel logEntry = DBAdapter.getLogEntry(m_selectedLogEntryID);

		if (logEntry.getAttachmentsString().length() > 0) {
			final String path = Utils.getAttachmentPath(logEntry);
			final List<Attachment> attachments = logEntry.getAttachmentList();
			for (final Attachment attachment : attachments) {
				// Each attachment lives at the entry's attachment directory plus "/" and its name
				// with extension; a failed delete is ignored, and directories left empty are
				// removed afterwards.
				final String filePath = path + "/" + attachment.getNameExtension();
				final File fileAttachment = new File(filePath);
				fileAttachment.delete();
			}
			Utils.deleteEmptyDirectories(logEntry);
		}

		DBAdapter.deleteLogEntry(m_selectedLogEntryID);
		// requery refreshes the same cursor the list adapter holds, so no new adapter is needed;
		// the empty-state panel is then updated for a possibly empty result.
		m_cursor.requery();
		listView.invalidate();
		updateNoLogEntriesUI();
	}

	private void viewCategoryList() {
		final Intent intent = new Intent().setClass(this, LogCategoryActivity.class);
		startActivity(intent);
	}

	private void viewLogIdList() {
		final Intent intent = new Intent().setClass(this, LoggerEntryActivity.class);
		startActivity(intent);
	}

	private void databaseBackup() {
		if (Utils.checkAndRequestPermissions(this)) {

			// Runs only when Utils.checkAndRequestPermissions returns true.
			final DatabaseBackupTask backupTask = new DatabaseBackupTask(true,
					"MyLogs");
			backupTask.execute(new String[0]);
		}
	}

	private void databaseRestore() {
		if (Utils.checkAndRequestPermissions(this)) {

			// Passes this activity as the completion listener, so restoreDBComplete requeries once
			// the restore task reports back.
			final DatabaseRestoreTask restore = new DatabaseRestoreTask(
					"MyLogs", this);
			restore.execute(new String[0]);
		}
	}

	private Dialog createDialog_Manage() {
		final DialogInterface.OnClickListener diocl = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index into R.array.manage_list: 0 opens the log-ID list and 1 the
				// category list.
				switch (which) {
					case 0 :
						viewLogIdList();
						break;
					case 1 :
						viewCategoryList();
						break;
				}
			}
		};

		final AlertDialog ad = new AlertDialog.Builder(this).setTitle(R.string.menu_manage)
				.setItems(R.array.manage_list, diocl).create();
		return ad;
	}

	private Dialog createDialog_DeleteLogEntry(int dialogID) {
		// The dialog's fields are filled by prepareDialog_LogEntry before each showing, because
		// the managed dialog is reused.
		final View logEntryView = LayoutInflater.from(this).inflate(R.layout.dialog_log_entry_edit, null);

		final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.log_entry_delete);
		dlg.setIcon(R.drawable.ic_alert);
		dlg.setView(logEntryView);

		dlg.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			// do something when the button is clicked
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				deleteLogEntry();
				// In calendar view the calendar and its day list are rebuilt as well, since
				// deleteLogEntry refreshes only the main list.
				if (m_viewType == FilterSettings.ViewType.CALENDAR) {
					initCalendarView();
				}
			}
		});

		dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		return dlg.create();
	}

	/**
	 * Parses a database date string and formats it with the day format, loading that format if
	 * onResume has not yet; on a ParseException the pattern text itself is returned.
	 */
	private String getDisplayDate(String sDate) {
		String displayDate = "MMM dd, yyyy";
		try {
			final Date d = dateFormat_Database.parse(sDate);
			if (m_dayFormat == null) {
				m_dayFormat = Utils.getDayFormat(this);
			}
			displayDate = m_dayFormat.format(d);
		}
		catch (final ParseException e) {

		}
		return displayDate;
	}

	/**
	 * Same as getDisplayDate but for the time of day, returning the pattern text on a
	 * ParseException.
	 */
	private String getDisplayTime(String sDate) {
		String displayDate = "hh:mm:ss";
		try {
			final Date d = dateFormat_Database.parse(sDate);
			if (m_timeFormat == null) {
				m_timeFormat = Utils.getTimeFormat(this);
			}
			displayDate = m_timeFormat.format(d);
		}
		catch (final ParseException e) {

		}
		return displayDate;
	}

	private void prepareDialog_LogEntry(int dialogID, Dialog dialog) {

		// If the dialog is prepared before any query has run, filters are loaded and the query
		// made first.
		if (m_cursor == null) {
			initWithFilterSettings();
			updateLogView();
		}
		final LogEntryModel logEntry = DBAdapter.getLogEntry(m_selectedLogEntryID);

		final String txtEntryLogger = logEntry.getLogName();
		final String txtEntryDate = logEntry.getDate();
		final String txtEntryLogType = logEntry.getLogType();
		final String txtEntryLogItem = logEntry.getLogItem();
		final String txtEntryDetails = logEntry.getDescription();

		// Date and time are both derived from the single stored date string.
		final TextView txtEditDate = (TextView) dialog.findViewById(R.id.textEditEntryDate);
		txtEditDate.setText(getDisplayDate(txtEntryDate));

		final TextView txtEditTime = (TextView) dialog.findViewById(R.id.textEditEntryTime);
		txtEditTime.setText(getDisplayTime(txtEntryDate));

		final TextView txtEditLogger = (TextView) dialog.findViewById(R.id.textEditEntryLogger);
		txtEditLogger.setText(txtEntryLogger);

		final TextView txtEditLogType = (TextView) dialog.findViewById(R.id.textEditEntryLogType);
		txtEditLogType.setText(txtEntryLogType);

		final TextView txtEditLogItem = (TextView) dialog.findViewById(R.id.textEditEntryLogItem);
		txtEditLogItem.setText(txtEntryLogItem);

		final TextView txtLogDetails = (TextView) dialog.findViewById(R.id.textLogDetails);
		txtLogDetails.setText(txtEntryDetails);
	}

	private Dialog createDialog_ExportLogEntries() {
		final View exportView = LayoutInflater.from(this).inflate(R.layout.dialog_export_log_entries, null);

		final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.log_view_export);
		dlg.setView(exportView);

		dlg.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
			// do something when the button is clicked
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				final RadioButton rdbFileTypeHtml = (RadioButton) exportView
						.findViewById(R.id.rdbFileTypeHtml);
				final RadioButton rdbExportEmail = (RadioButton) exportView
						.findViewById(R.id.rdbExportEmail);
				final EditText editExportName = (EditText) exportView.findViewById(R.id.editExportName);

				// CSV and SD card are the defaults unless the HTML or email buttons are checked.
				ExportLog.EXPORT_FILE_TYPE exportType = ExportLog.EXPORT_FILE_TYPE.CSV;
				if (rdbFileTypeHtml.isChecked()) {
					exportType = ExportLog.EXPORT_FILE_TYPE.HTML;
				}

				ExportLog.EXPORT_METHOD exportMethod = ExportLog.EXPORT_METHOD.SDCARD;
				if (rdbExportEmail.isChecked()) {
					exportMethod = ExportLog.EXPORT_METHOD.EMAIL;
				}

				// Export reads the live m_cursor, so it covers exactly the entries the current
				// filters show.
				final ExportLog export = new ExportLog(LogEntriesActivity.this, m_cursor,
						editExportName.getText().toString(), exportType, exportMethod);
				export.execute(new String[0]);

			}
		});

		dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		return dlg.create();
	}

	private Dialog createDialog_BackupDatabase() {
		final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setIcon(R.drawable.ic_alert);
		dlg.setTitle("Backup Database");
		dlg.setMessage("Previous backup will be overridden.");

		dlg.setPositiveButton("Backup", new DialogInterface.OnClickListener() {
			// do something when the button is clicked
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				databaseBackup();
			}
		});

		dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		return dlg.create();
	}

	private Dialog createDialog_RestoreDatabase() {
		final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setIcon(R.drawable.ic_alert);
		dlg.setTitle("Restore Database");
		dlg.setMessage("All entries added or edited since the last backup will be lost.");

		dlg.setPositiveButton("Restore", new DialogInterface.OnClickListener() {
			// do something when the button is clicked
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				databaseRestore();
			}
		});

		dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		return dlg.create();
	}

	@Override
	public void restoreDBComplete(boolean successful) {

		// Requeries whether or not the restore succeeded.
		updateLogView();

	}

	private Dialog createDialog_About() {
		final View aboutView = LayoutInflater.from(this).inflate(R.layout.dialog_about, null);

		final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle("About");
		dlg.setView(aboutView);

		dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		return dlg.create();
	}

	private Dialog createDialog_Search() {
		final View searchView = LayoutInflater.from(this).inflate(R.layout.dialog_search_entry, null);

		final EditText txtSearchText = (EditText) searchView.findViewById(R.id.editSearchText);

		final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.title_search);
		dlg.setView(searchView);

		dlg.setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
			// do something when the button is clicked
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Search stores and commits the entered text before requerying so the query reads
				// it.
				m_searchText = txtSearchText.getText().toString();
				m_fs.setSearchText(m_searchText);
				m_fs.commit();
				updateLogView();
			}
		});

		dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			// do something when the button is clicked
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancel clears any existing search, not just this input, and requeries.
				m_searchText = "";
				m_fs.setSearchText(m_searchText);
				m_fs.commit();
				updateLogView();
			}
		});
		return dlg.create();
	}

	private void initializeListAdapter() {

		// The list style setting picks the adapter: one row per entry, with each cursor column in
		// from filling the view ID at the same index, or entries grouped by day.
		if (ApplicationSettings.isListViewSingleEntries(this)) {
			final String[] from = new String[]{"LogDate", "LoggerName",
					"LogItemTypesName", "LogItemName", "LogDescription"};

			final ListAdapter listAdapter = new ListViewAdapter(this,
					R.layout.list_item_log_entries_view_org, m_cursor, from, new int[]{
							R.id.textLogDate, R.id.textLogger, R.id.textLogType, R.id.textLogItem,
							R.id.textLogDescription});

			listView = (ListView) findViewById(R.id.listLogView);
			listView.setAdapter(listAdapter);
			// Single-entry rows use a 3-pixel divider.
			listView.setDividerHeight(3);
		}
		else if (ApplicationSettings.isListViewGroupByDay(this)) {

			final ListAdapter listAdapter = new ListViewDayAdapter(this, m_cursor);
			listView = (ListView) findViewById(R.id.listLogView);
			listView.setAdapter(listAdapter);
			listView.setDividerHeight(-1);
			listView.invalidate();
			listView.invalidateViews();
			listView.destroyDrawingCache();
		}

		// A tap moves the shared cursor to the tapped position and builds the entry from that row
		// to get its ID.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				m_cursor.moveToPosition(position);

				final LogEntryModel lem = DBAdapter.getLogEntry(m_cursor);
				m_selectedLogEntryID = lem.getDatabaseID();
				viewLogEntry();

			}
		});
	}

	private void filterByLogType() {
		// The entry the menu was opened on, from the main list or the calendar's day list.
		final String logTypeSelected = DBAdapter.getLogEntry(m_selectedLogEntryID).getLogType();

		// Acts as a toggle: when the type filter is on, both type and item filters are cleared,
		// since an item filter needs its type; otherwise the pressed entry's type is applied.
		if (m_logTypeEnabled) {
			m_logTypeEnabled = false;
			m_logItemEnabled = false;
			m_logTypeName = null;
			m_logItemName = null;
			m_fs.setLogTypeName(FilterSettings.ALL_LOGS_TYPES);
			m_fs.setLogItemName(FilterSettings.ALL_LOGS_ITEMS);
		}
		else {
			m_logTypeEnabled = true;
			m_logTypeName = logTypeSelected;
			m_fs.setLogTypeName(logTypeSelected);
		}
		// Only the local fields are changed, so updateLogView can requery without reloading from
		// FilterSettings.
		m_fs.commit();
		updateLogView();
	}

	private void filterByLogItem() {
		final LogEntryModel lem = DBAdapter.getLogEntry(m_selectedLogEntryID);
		final String logTypeSelected = lem.getLogType();
		final String logItemSelected = lem.getLogItem();

		// Turning the item filter off keeps the type filter; turning it on sets both type and item
		// from the pressed entry.
		if (m_logItemEnabled) {
			m_logItemEnabled = false;
			m_logItemName = null;
			m_fs.setLogItemName(FilterSettings.ALL_LOGS_ITEMS);
		}
		else {
			m_logTypeEnabled = true;
			m_logItemEnabled = true;
			m_logTypeName = logTypeSelected;
			m_fs.setLogTypeName(logTypeSelected);
			m_logItemName = logItemSelected;
			m_fs.setLogItemName(logItemSelected);
		}
		m_fs.commit();
		updateLogView();
	}

	/**
	 * Resets the saved date filter and clears the matching fields so the requery is unbounded by
	 * date.
	 */
	private void resetDateFilter() {
		m_fs.resetDateFilter();
		m_fs.commit();
		m_logDateRangeEnabled = false;
		m_toDate = null;
		m_fromDate = null;
		updateLogView();
	}

	/**
	 * Resets the saved rating filter and clears the rated-only flag before requerying.
	 */
	private void resetRatingsFilter() {
		m_fs.resetRatingsFilter();
		m_fs.commit();
		m_ratedItemsOnly = false;
		updateLogView();
	}

	/**
	 * False when m_fromDate is null or cannot be parsed; with a From bound at 00:00:00 on the
	 * pressed day, the day's midnight is equal and not after it, so To is not offered for that
	 * day.
	 */
	private boolean isAfterFilterFromDate() {
		boolean isAfter = false;
		try {
			final Date fromDate = dateFormat_Database.parse(m_fromDate);
			final Calendar fromCal = Calendar.getInstance();
			fromCal.setTime(fromDate);
			if (m_currentCalendar.after(fromCal)) {
				isAfter = true;
			}
		}
		catch (final Exception e) {
		}

		return isAfter;
	}

	/**
	 * False when m_toDate is null or cannot be parsed; true when the pressed day's midnight falls
	 * before the To bound.
	 */
	private boolean isBeforeFilterToDate() {
		boolean isBefore = false;
		try {
			final Date toDate = dateFormat_Database.parse(m_toDate);
			final Calendar toCal = Calendar.getInstance();
			toCal.setTime(toDate);
			if (m_currentCalendar.before(toCal)) {
				isBefore = true;
			}
		}
		catch (final Exception e) {
		}

		return isBefore;
	}

	private void initializeTitle() {
		final TextView tvLogType = (TextView) findViewById(R.id.textLogType);
		final TextView tvLogItem = (TextView) findViewById(R.id.textLogItem);
		final LinearLayout llLogType = (LinearLayout) findViewById(R.id.llLogType);
		final LinearLayout llLogItem = (LinearLayout) findViewById(R.id.llLogItem);
		final ImageView imgRating = (ImageView) findViewById(R.id.imgRating);
		final ImageView imgRating1 = (ImageView) findViewById(R.id.imgRating1);

		// Every banner part is hidden first, and the following checks turn on only what the active
		// filters need.
		llLogType.setVisibility(View.GONE);
		llLogItem.setVisibility(View.GONE);
		tvLogType.setVisibility(View.GONE);
		tvLogItem.setVisibility(View.GONE);
		imgRating.setVisibility(View.GONE);
		imgRating1.setVisibility(View.GONE);

		if (m_logTypeEnabled) {
			llLogType.setVisibility(View.VISIBLE);
			tvLogType.setText(m_logTypeName);
			tvLogType.setVisibility(View.VISIBLE);
			// The rating icon goes next to the item when an item filter shows, otherwise next to
			// the type, so it appears only once.
			if (m_ratedItemsOnly && !m_logItemEnabled) {
				imgRating1.setVisibility(View.VISIBLE);
			}
		}

		if (m_logItemEnabled) {
			llLogItem.setVisibility(View.VISIBLE);
			tvLogItem.setText(m_logItemName);
			tvLogItem.setVisibility(View.VISIBLE);
			if (m_ratedItemsOnly) {
				imgRating.setVisibility(View.VISIBLE);
			}
		}

		// The rating level from FilterSettings is mapped to an icon resource by
		// RatingsAdapter.getRatingID.
		if (m_ratedItemsOnly) {
			final FilterSettings fs = new FilterSettings(this);
			final int logRating = fs.getRatingsFilter();
			final int ratingsResourceID = RatingsAdapter.getRatingID(logRating);
			imgRating.setImageResource(ratingsResourceID);
			imgRating1.setImageResource(ratingsResourceID);
		}

		// With only the rating filter on, the type row is shown with empty text just to hold the
		// rating icon.
		if (m_ratedItemsOnly && !m_logTypeEnabled) {
			llLogType.setVisibility(View.VISIBLE);
			imgRating1.setVisibility(View.VISIBLE);
			tvLogType.setText("");
			tvLogType.setVisibility(View.VISIBLE);
		}

		if (m_fs.isSearchEnabled()) {
			final LinearLayout llSearch = (LinearLayout) findViewById(R.id.llSearch);
			llSearch.setVisibility(View.VISIBLE);
			final TextView textSearch = (TextView) findViewById(R.id.textSearch);
			textSearch.setText(m_fs.getSearchText());
		}
		else {
			final LinearLayout llSearch = (LinearLayout) findViewById(R.id.llSearch);
			llSearch.setVisibility(View.GONE);
		}

		final TextView dateRange = (TextView) findViewById(R.id.textDateRange);
		if (m_logDateRangeEnabled) {
			try {
				final Date fromDate = dateFormat_Database.parse(m_fromDate);
				final Date toDate = dateFormat_Database.parse(m_toDate);
				final Calendar fromCal = Calendar.getInstance();
				fromCal.setTime(fromDate);
				final Calendar toCal = Calendar.getInstance();
				toCal.setTime(toDate);
				// A range inside a single day is checked first and shown as one day, a range from
				// day 1 to the month's last day as "MMMM yyyy", and anything else as both days
				// joined by a dash.
				final boolean isDayFilter = (fromCal.get(Calendar.YEAR) == toCal.get(Calendar.YEAR))
						&& (fromCal.get(Calendar.MONTH) == toCal.get(Calendar.MONTH))
						&& (fromCal.get(Calendar.DAY_OF_MONTH) == toCal.get(Calendar.DAY_OF_MONTH));

				final int daysInMonth = fromCal.getActualMaximum(Calendar.DAY_OF_MONTH);
				final boolean isMonthFilter = (fromCal.get(Calendar.YEAR) == toCal.get(Calendar.YEAR))
						&& (fromCal.get(Calendar.MONTH) == toCal.get(Calendar.MONTH))
						&& (fromCal.get(Calendar.DAY_OF_MONTH) == 1)
						&& (toCal.get(Calendar.DAY_OF_MONTH) == daysInMonth);

				String sDate;
				if (isDayFilter) {
					sDate = m_dayFormat.format(fromDate);
				}
				else if (isMonthFilter) {
					sDate = dateFormat_MonthYear.format(fromDate);
				}
				else {
					sDate = m_dayFormat.format(fromDate) + "  -  " + m_dayFormat.format(toDate);
				}
				dateRange.setText(sDate);

				dateRange.setVisibility(View.VISIBLE);
			}
			catch (final ParseException e) {
				// On a parse failure the first 10 characters of each bound, the "yyyy-MM-dd" part,
				// are shown instead.
				dateRange.setText(m_fromDate.substring(0, 10) + "  -  " + m_toDate.substring(0, 10));
				dateRange.setVisibility(View.VISIBLE);
			}
		}
		else if (m_ratedItemsOnly) {
			// INVISIBLE keeps the date row's space while only the rating filter is on, unlike GONE
			// below.
			dateRange.setVisibility(View.INVISIBLE);
		}
		else {
			dateRange.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the calendar for m_currentCalendar's month: the header text, the day-of-week row,
	 * the month grid with its tap handler, and the day list for the selected date.
	 */
	private void initCalendarView() {
		final Calendar cal = m_currentCalendar;

		final int year = cal.get(Calendar.YEAR);
		final SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
		final String month = monthFormat.format(cal.getTime());
		final TextView tvMonth = (TextView) findViewById(R.id.txtCalendarMonth);
		tvMonth.setText(month + " " + year);

		final GridView gridviewDay = (GridView) findViewById(R.id.gridView2);
		gridviewDay.setAdapter(new CalendarDowAdapter(this));

		final GridView gridview = (GridView) findViewById(R.id.gridViewCal);

		final CalendarAdapter calendarAdapter = new CalendarAdapter(this, cal.get(Calendar.MONTH),
				cal.get(Calendar.YEAR));
		gridview.setAdapter(calendarAdapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				final GridView gridview = (GridView) findViewById(R.id.gridViewCal);
				// The old position is read before the selection changes so both the newly tapped
				// cell and the previously selected one can be redrawn without rebuilding the
				// adapter.
				final int prevPosition = calendarAdapter.getPosition(m_selectedDate);

				View v;
				int rsid;

				m_selectedDate = calendarAdapter.getDate(position);
				calendarAdapter.setSelectedDate(m_selectedDate);
				v = gridview.getChildAt(position);
				rsid = calendarAdapter.getBackgroundResource(position);
				v.setBackgroundResource(rsid);

				// A negative position means the previous date is not in this grid, so there is no
				// old cell to redraw.
				if (prevPosition >= 0) {
					v = gridview.getChildAt(prevPosition);
					rsid = calendarAdapter.getBackgroundResource(prevPosition);
					v.setBackgroundResource(rsid);
				}
				new UpdateDateSelectedTask(m_selectedDate).execute(new String[0]);
			}
		});
		if (m_selectedDate != null) {
			final Calendar selectedCalendar = Calendar.getInstance();
			selectedCalendar.setTime(m_selectedDate);
			// A selected day from another month or year is dropped so neither the grid highlight
			// nor the day list refers to a day outside the shown month.
			if ((cal.get(Calendar.MONTH) != selectedCalendar.get(Calendar.MONTH))
					|| (cal.get(Calendar.YEAR) != selectedCalendar.get(Calendar.YEAR))) {
				m_selectedDate = null;
			}
		}

		calendarAdapter.setSelectedDate(m_selectedDate);
		// Runs even when the selection is null, so the day list is always reloaded for the current
		// selection.
		new UpdateDateSelectedTask(m_selectedDate).execute(new String[0]);
	}
}
