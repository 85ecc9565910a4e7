/*
 * Lets the user choose which log entries are shown: by logger, category, item within that
 * category, date filter with an optional custom range, rating and date sort order. The choices
 * live in a FilterSettings object that onResume rebuilds from stored values and onPause writes
 * back, while the date spinner and date buttons commit at once. onResume fills the logger and
 * category spinners from the database and restores their selections before building the item list,
 * which depends on the chosen category. Both date buttons share one managed picker dialog;
 * m_dateButtonID and m_calendar tell it which end of the range it edits.
 */
package com.zennolor.android.apps.mylogs.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennolor.android.apps.mylogs.R;
import com.zennolor.android.apps.mylogs.adapters.DatePickerDialogAdapter;
import com.zennolor.android.apps.mylogs.adapters.RatingsAdapter;
import com.zennolor.android.apps.mylogs.database.DBAdapter;
import com.zennolor.android.apps.mylogs.models.FilterSettings;
import com.zennolor.android.apps.mylogs.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class LogFilterActivity extends MyActivity  {
	
	/**
	 * Dialog ids and button ids are separate spaces, so DATE_DIALOG_ID and DATE_BUTTON_FROM_ID
	 * both being 0 do not clash: the first goes to showDialog, the second to m_dateButtonID.
	 */
	private static final int DATE_DIALOG_ID = 0;
	private static final int DATE_BUTTON_FROM_ID = 0;
	private static final int DATE_BUTTON_TO_ID = 1;
	private static final int RATINGS_DIALOG_ID = 2;
	
	/**
	 * Stays false until the category spinner's first selection callback after a resume.
	 */
	private boolean m_firstInitialize = false;
	
	private Spinner m_spnLogger;
	private Spinner m_spnLogTypeFilter;
	private Spinner m_spnLogItemFilter;
	private Spinner m_spnDateFilter;
	private Spinner m_spnDateOrder;
	private ImageButton m_btnRating;
	private Dialog m_dlgRatings;
	/**
	 * Rating filter value; the remove button sets it to 0, which also shows the selection prompt.
	 */
	private int m_logRating;
	
    /**
     * Spinner contents, each with an "all" entry at index 0 followed by database names;
     * getListPosition searches these to restore saved selections.
     */
    String [] m_logTypeList;
    String [] m_logItemList;
    String [] m_loggerList;
    
    Button m_dateButton;	
	/**
	 * After a date button is clicked this is the same object as m_calendarFromDate or
	 * m_calendarToDate.
	 */
	Calendar m_calendar;   // Use this when the data set dialog
	Calendar m_calendarFromDate;
	Calendar m_calendarToDate;
	
	/**
	 * Which end of the range (DATE_BUTTON_FROM_ID or DATE_BUTTON_TO_ID) the date dialog updates;
	 * kept across recreation through onSaveInstanceState.
	 */
	private int m_dateButtonID;
    
    private FilterSettings m_filterSettings;	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_log_filter);
        
	    ActionBar actionBar = getActionBar();

        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

		m_spnLogger = (Spinner) findViewById(R.id.spnFilterLogName);
		m_spnLogTypeFilter = (Spinner) findViewById(R.id.spnFilterLogType); 
        m_spnLogItemFilter =  (Spinner) findViewById(R.id.spnFilterLogItem);
        m_btnRating =  (ImageButton) findViewById(R.id.btnRating);
        m_spnDateFilter = (Spinner) findViewById(R.id.spnFilterDate);
        m_spnDateOrder = (Spinner) findViewById(R.id.spnDateOrder);
        // A date dialog that was open when the screen turned reports to the button that opened it.
        if (savedInstanceState != null)
        	m_dateButtonID = savedInstanceState.getInt("dateButtonID");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("dateButtonID", m_dateButtonID);
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // The date listener attached here uses m_filterSettings, which is assigned further down in
        // this method.
        InitializeDateSpinner();
		InitializeLoggerSpinner();
		// Reset on every resume, as LogEntryActivity.initialize() does, so the first selection
		// event of the rebuilt category spinner is skipped again and keeps the subcategory.
		m_firstInitialize = false;
		InitializeLogTypeSpinner();
        
        // A fresh FilterSettings on each resume picks up the stored values; the spinners below are
        // positioned from it.
        m_filterSettings = new FilterSettings(this);

        boolean filterDateEnabled = m_filterSettings.isDateRangeCustom();
        
        String fromDate = m_filterSettings.getFromDate();
        String toDate = m_filterSettings.getToDate();
        String orderby = m_filterSettings.getDateOrderBy();
        
        String loggerName = m_filterSettings.getLogName();
        String logTypeName = m_filterSettings.getLogTypeName();
        String logItemName = m_filterSettings.getLogItemName();
        
        // getListPosition falls back to 0, the "all" entry, when a stored name is no longer in the
        // list, such as a removed logger.
        m_spnLogger.setSelection(getListPosition(m_loggerList, loggerName));
        m_spnLogTypeFilter.setSelection(getListPosition(m_logTypeList, logTypeName));

        m_spnDateFilter.setSelection(m_filterSettings.getDateFilter());
        
        m_logRating = m_filterSettings.getRatingsFilter();
        updateButton_Rating(m_logRating);
        
        // Built only after the category selection is restored, because it reads the category
        // spinner's selected item.
        InitializeLogItemSpinner();
        
        m_spnLogItemFilter.setSelection(getListPosition(m_logItemList, logItemName));

        updateDateRangeLayoutVisibility(filterDateEnabled);
        
        m_calendarFromDate = Calendar.getInstance();
        m_calendarToDate = Calendar.getInstance();

        // Stored dates have the form yyyy-MM-dd HH:mm:ss and only the date part is parsed. If
        // either string is empty, both calendars stay at today, and the updateDateButton calls
        // below then store today as both ends.
        if (!fromDate.equals("") && !toDate.equals("")){
        	
        	String tokens[] = fromDate.split(" ")[0].split("-");
        	int year = Integer.parseInt(tokens[0]);
        	int month = Integer.parseInt(tokens[1]) - 1; // Calendar month mapping 0-11
        	int day = Integer.parseInt(tokens[2]);
        	m_calendarFromDate.set(year,month,day);
        	
        	tokens = toDate.split(" ")[0].split("-");
        	year = Integer.parseInt(tokens[0]);
        	month = Integer.parseInt(tokens[1]) - 1;
        	day = Integer.parseInt(tokens[2]);
        	
        	m_calendarToDate.set(year,month,day);
        }
        
        updateSpinnerDateSort(orderby);
        
        updateDateButton(DATE_BUTTON_FROM_ID, m_calendarFromDate);
        updateDateButton(DATE_BUTTON_TO_ID, m_calendarToDate);
    }
    
    
    @Override
    protected void onPause() {
        super.onPause();
        // Writes the spinner choices and rating so the stored filter matches what was on screen
        // when this activity leaves the foreground.
        savePreferences();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case DATE_DIALOG_ID:
        	// A dialog rebuilt after the screen turned comes before onResume, and then restores
        	// its own date.
        	if (m_calendar == null)
        		m_calendar = Calendar.getInstance();
        	// Use the custom date picker
        	int year = m_calendar.get(Calendar.YEAR);
        	int month = m_calendar.get(Calendar.MONTH);
        	int day = m_calendar.get(Calendar.DAY_OF_MONTH);
        	// Created once and cached by showDialog; onPrepareDialog refreshes its date each time
        	// it is shown again.
        	dialog = new DatePickerDialogAdapter(this, mDateSetListener, year, month, day);
        	break;
        case RATINGS_DIALOG_ID:
        	dialog = createDialog_RatingsSelection();
            break;
        default:
            dialog = null;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
        case DATE_DIALOG_ID:
        	// Runs on every showDialog, so a reused picker opens at the date of whichever button
        	// was tapped, not the date last picked.
        	int year = m_calendar.get(Calendar.YEAR);
        	int month = m_calendar.get(Calendar.MONTH);
        	int day = m_calendar.get(Calendar.DAY_OF_MONTH);
        	((DatePickerDialog) dialog).updateDate(year,  month, day);
            break;
        }
    }    

	
	private DatePickerDialog.OnDateSetListener mDateSetListener =
	    new DatePickerDialog.OnDateSetListener() {
	    public void onDateSet(DatePicker view, int year, 
	                          int monthOfYear, int dayOfMonth) {
	    	
	    	// A new calendar is built instead of changing m_calendar, so the chosen date only
	    	// replaces m_calendarFromDate or m_calendarToDate inside updateDateButton.
	    	m_calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
	    	// m_dateButtonID, set by the button click or restored after recreation, picks which
	    	// end of the range receives the date.
	    	updateDateButton(m_dateButtonID, m_calendar);
	    }
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	closeView();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	private void closeView(){
		finish();
	}
	
    public void onRatingsFilterEnable(View view)
    {
    }
    
	/**
	 * Built fresh on each call. The positive button clears the rating filter to 0; cancel leaves
	 * m_logRating unchanged.
	 */
	private Dialog createDialog_RatingsSelection()
	{
    	View view = LayoutInflater.from(this).inflate(R.layout.dialog_ratings_selection, null);
		
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.title_choose_rating);
		dlg.setView(view);
		dlg.setPositiveButton(R.string.remove_log_rating, new DialogInterface.OnClickListener() {

		    public void onClick(DialogInterface dialog, int whichButton) {
				
		        m_logRating = 0;
		        
		    	int ratingsResourceID = RatingsAdapter.getRatingID(m_logRating);
		    	m_btnRating.setImageResource(ratingsResourceID);
		    	
		    	updateButton_Rating(m_logRating);
		    }
		});

		dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	// Canceled.
		    }
		});

		return dlg.create();
	}
    
    private void updateButton_Rating(int logRating)
    {
    	// The rating picks its image through RatingsAdapter; the button is enabled only for a
    	// positive rating, and the prompt text shows only when the rating is exactly 0.
    	int ratingsResourceID = RatingsAdapter.getRatingID(logRating);
    	m_btnRating.setImageResource(ratingsResourceID);

    	m_btnRating.setEnabled(logRating > 0);
    	
    	// Update the display text
        TextView txtSelectRating = (TextView)findViewById(R.id.txtSelectRating);
       	if (logRating == 0)
       	{
       		txtSelectRating.setVisibility(View.VISIBLE);
       	} else
       	{
       		txtSelectRating.setVisibility(View.GONE);
       	}
    }
    
	public void OnFromDateClicked(View view)
    {
		m_dateButtonID = DATE_BUTTON_FROM_ID;
	    // m_calendar becomes the same object as the from date, so onCreateDialog and
	    // onPrepareDialog open the picker at that date.
	    m_calendar = m_calendarFromDate;
	    showDialog(DATE_DIALOG_ID);
      }
    
	public void OnToDateClicked(View view)
    {
		m_dateButtonID = DATE_BUTTON_TO_ID;
	    m_calendar = m_calendarToDate;
	    showDialog(DATE_DIALOG_ID);
      }

    public void onClickAllDates (View v)
    {
    	updateDateRangeLayoutVisibility(false);
    }

    public void onClickDateRange (View v)
    {
    	updateDateRangeLayoutVisibility(true);
    }
    
    public void onClickLogRating (View v)
    {
    	// Kept in a field so onClick_LogRatingSelection can dismiss it, which needs this method to
    	// have run first.
    	m_dlgRatings = createDialog_RatingsSelection();
       	m_dlgRatings.show();
    }
    
    public void onClick_LogRatingSelection (View v)
    {
    	// The clicked view's tag holds the rating as text, so a tag of "3" gives 3; a tag that is
    	// not a number makes parseInt throw.
    	String tag = (String) v.getTag();
    	m_logRating = Integer.parseInt(tag);
    	updateButton_Rating(m_logRating);
    	m_dlgRatings.dismiss();
    }


	private void updateDateRangeLayoutVisibility(boolean isVisible)
    {
		LinearLayout llFilterFromDate = (LinearLayout)findViewById(R.id.llFilterFromDate);
    	LinearLayout llFilterToDate = (LinearLayout)findViewById(R.id.llFilterToDate);

    	if (isVisible) {
    		llFilterFromDate.setVisibility(View.VISIBLE);
    		llFilterToDate.setVisibility(View.VISIBLE);
    		
    	}else {
    		llFilterFromDate.setVisibility(View.GONE);
    		llFilterToDate.setVisibility(View.GONE);
    	}
    }
	
    
	private int getListPosition(String [] list, String name)
	{
		// Starts at 0, so a missing or null name selects the "all" entry; if a name repeats, the
		// first match wins.
		int position = 0;
		
		for (int i = 0; i < list.length; ++i)
		{
			if (list[i].equals(name)) {
				position = i;
				break;
			}
		}
		
		return position;
	}
	
	private void savePreferences()
	{
	    m_filterSettings.setLogName(m_spnLogger.getSelectedItem().toString());
	    m_filterSettings.setLogTypeName(m_spnLogTypeFilter.getSelectedItem().toString());
	    m_filterSettings.setLogItemName(m_spnLogItemFilter.getSelectedItem().toString());
	    m_filterSettings.setDateFilter(m_spnDateFilter.getSelectedItemPosition());

	    m_filterSettings.setRatingFilter(m_logRating);

	    // Spinner position 1 means ascending; every other position, including 0, stores DESC.
	    // updateSpinnerDateSort maps the value back the same way.
	    String orderby = "DESC";
	    if (m_spnDateOrder.getSelectedItemPosition() == 1)
	    	orderby = "ASC";
	    	
 	    m_filterSettings.setDateOrderBy(orderby);
	    
	    m_filterSettings.commit();
	}
	
	private void updateSpinnerDateSort(String orderby)
	{
	    // Sort order	    
	    if (orderby.equals("ASC"))
	    	m_spnDateOrder.setSelection(1);
	    else
	    	m_spnDateOrder.setSelection(0);
	}
	
	private void updateDateButton(int buttonID, Calendar calendar)
    {
		// Locale.US keeps the stored date in ASCII digits for the SQL comparison, apart from the
		// localized display format.
		SimpleDateFormat fsFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		DateFormat dayFormat = Utils.getDayFormat(this);
    	String buttonText = dayFormat.format(calendar.getTime());
    	TextView txtButton = null;
    	
    	// Update the display in a TextView, but save a string in Filter Settings in format "yyyy-mm-dd hh:mm:ss" for SQL query
    	// Date button TO
    	if (buttonID == DATE_BUTTON_TO_ID){
    		txtButton = (TextView) findViewById(R.id.txtFilterToDate);
    		
    		m_calendarToDate = calendar;
    		// The range end is moved to the last second of its day and the start to midnight, so
    		// equal from and to dates still cover that whole day.
    		String toDate = fsFormatter.format(m_calendarToDate.getTime()) + " 23:59:59";
    		m_filterSettings.setToDate(toDate);
    	}
    	// Date button From
    	if (buttonID == DATE_BUTTON_FROM_ID){
    		txtButton = (TextView) findViewById(R.id.txtFilterFromDate);
    		 	
    		m_calendarFromDate = calendar;
    		String fromDate = fsFormatter.format(m_calendarFromDate.getTime()) + " 00:00:00";
    		m_filterSettings.setFromDate(fromDate);
    	}	
    	
    	// Committed on every call, including the two calls made from onResume.
    	m_filterSettings.commit();
    	
    	if (txtButton != null)
    		txtButton.setText(buttonText);

    }
	

    private void InitializeLoggerSpinner()
    {
		// Initialize the Logger list
		Cursor cursor = DBAdapter.getAllLoggers();
		// Read before the cursor is closed below; the names are copied into m_loggerList shifted
		// by one, so three loggers give a list of four.
		String [] items = DBAdapter.getColumnString(cursor, "LoggerName");
		
		m_loggerList = new String [items.length + 1]; 
		m_loggerList[0] = FilterSettings.ALL_LOGS;
		
		for (int i = 1; i <= items.length; ++i)
		{				
			m_loggerList[i] = items[i-1];	
		}
		
		cursor.close();
		
		ArrayAdapter <CharSequence> aa = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, m_loggerList);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spnLogger.setAdapter(aa);
    }
    
    private void InitializeDateSpinner()
    {
		// Initialize the Date list
		m_spnDateFilter.setOnItemSelectedListener(
		        new AdapterView.OnItemSelectedListener() {
			
				@Override
		        public void onItemSelected(AdapterView<?> arg0, View arg1,
		        		int pos, long arg3) {

		            // Stores and commits the position at once, then shows the from and to rows
		            // only when FilterSettings reports a custom range.
		            m_filterSettings.setDateFilter(pos);
		    	    m_filterSettings.commit();
		            updateDateRangeLayoutVisibility(m_filterSettings.isDateRangeCustom());
		        }
		
		        @Override
		        public void onNothingSelected(AdapterView<?> arg0) {
		        }
		    });
		
		String [] items =  FilterSettings.DateFilterTypes;
		ArrayAdapter <CharSequence> aa = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		m_spnDateFilter = (Spinner) findViewById(R.id.spnFilterDate); 
        m_spnDateFilter.setAdapter(aa);
    }


    private void InitializeLogTypeSpinner()
    {
    	m_spnLogTypeFilter.setOnItemSelectedListener(
    	        new AdapterView.OnItemSelectedListener() {
    		
    			@Override
    	        public void onItemSelected(AdapterView<?> arg0, View arg1,
    	        		int arg2, long arg3) {
    				
    				// The first selection callback after each resume is skipped,
    				// because onResume builds the subcategory list itself. After that, every
    				// category change rebuilds it.
    				if (m_firstInitialize)
    					InitializeLogItemSpinner();
    				else 
    					m_firstInitialize = true;
    	        }
    			@Override
    	        public void onNothingSelected(AdapterView<?> arg0) {
    	        }
    	    });
    	
    	// Get all log type data and add the top (All Categories) entry
    	Cursor cursor = DBAdapter.getAllLogTypes();
    	// Category names fill index 1 onward, after FilterSettings.ALL_LOGS_TYPES at index 0.
    	String [] items =  DBAdapter.getColumnString(cursor, "LogItemTypesName");
    	m_logTypeList = new String [items.length + 1];
    	m_logTypeList[0] = FilterSettings.ALL_LOGS_TYPES;
    	
    	for (int i = 1; i <= items.length; ++i)
    		m_logTypeList[i] = items[i-1];
    	cursor.close();
    	
    	ArrayAdapter <CharSequence> aa = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, m_logTypeList);
    	aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	m_spnLogTypeFilter.setAdapter(aa);
    }

    private void InitializeLogItemSpinner()
    {
    	Spinner spnLogItemType = (Spinner) findViewById(R.id.spnFilterLogType);
    	// Takes the category from the spinner's current selection, so the category adapter and its
    	// selection must already be set.
    	String logItemTypeName = spnLogItemType.getSelectedItem().toString();

    	LinearLayout ll = (LinearLayout) findViewById(R.id.llFilterLogItems);

    	// With every category selected there are no items to offer: the item row is hidden and
    	// ALL_LOGS_ITEMS is the only entry.
    	if (logItemTypeName.equals(FilterSettings.ALL_LOGS_TYPES))
    	{
    		m_logItemList = new String [1]; 
    		m_logItemList[0] = FilterSettings.ALL_LOGS_ITEMS;
    		ll.setVisibility(View.GONE);
    		
    	} else {
    		ll.setVisibility(View.VISIBLE);
	    	// Items are looked up by the category's ID, obtained from its displayed name.
	    	int logItemTypeID = DBAdapter.getLogTypeID(logItemTypeName);
	    	Cursor cursor = DBAdapter.getLogItemsByType(logItemTypeID);
			String [] items =  DBAdapter.getColumnString(cursor, "LogItemName");
			m_logItemList = new String [items.length + 1];
			m_logItemList[0] = FilterSettings.ALL_LOGS_ITEMS;
				
			for (int i = 1; i <= items.length; ++i)
				m_logItemList[i] = items[i-1];
				
			cursor.close();
			
		}
    	ArrayAdapter <CharSequence> aa = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, m_logItemList);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// A new adapter starts at position 0, the ALL_LOGS_ITEMS entry; onResume then reselects
		// the stored item, but a category change leaves it there.
		m_spnLogItemFilter.setAdapter(aa);
    } 
    

}
