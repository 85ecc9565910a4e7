/*
 * Builds one month as a grid of day cells and shows, in each cell, the log items, highest rating
 * and attachment flag found for that day. init runs once from the constructor and lays the month
 * out as 35 or 42 cells, starting on Sunday or Monday. It then queries the month's log entries
 * under the saved filter settings and folds them into per-day arrays indexed by day of month.
 * getView draws a cell from those arrays. setSelectedDate, getPosition, getDate and
 * getBackgroundResource let the caller map between dates and cells and mark the selected day and
 * the filter range.
 */
package com.zennolor.android.apps.mylogs.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.android.apps.mylogs.ApplicationSettings;
import com.zennolor.android.apps.mylogs.R;
import com.zennolor.android.apps.mylogs.database.DBAdapter;
import com.zennolor.android.apps.mylogs.models.FilterSettings;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarAdapter extends BaseAdapter
{
	private Context m_context;

	private int m_month;
	private int m_year;

	/**
	 * Cell index to day of month, with -1 for padding cells before and after the month; m_ymdDate
	 * holds the same cells as yyyy-MM-dd strings and stays null on padding.
	 */
	private int[] m_days;
	private String[] m_ymdDate;
	/**
	 * Per-day data sized days-in-month plus one and indexed by day of month, so index 0 is unused:
	 * the distinct item names, whether any entry is rated, whether any has attachments, and the
	 * highest rating.
	 */
	private Object[] m_dayItems;

	private boolean[] m_ratings;
	private boolean[] m_attachments;
	private int[] m_logRatings;   

	/**
	 * Empty until a date is selected, so no cell matches it.
	 */
	private String m_selectedDate = "";
	private String m_ymdToday;

	DateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private DateFormat ymdFormat = new SimpleDateFormat("yyyy-MM-dd");

	//Filter settings
	private String m_orderby;
	private boolean m_isLogNameEnabled;
	private boolean m_isLogTypeEnabled;
	private boolean m_isLogItemEnabled;
	private String  m_logName;
	private String  m_logType;	
	private String  m_logItem;
	private boolean m_ratedItemsOnly;
	private String  m_searchText;
	private boolean m_isDateFilterEnabled;
	private String  m_ymdFromDate;
	private String  m_ymdToDate;
	private boolean isStartWeekOnMonday;


	//ViewHolder pattern
	public class ViewHolder
	{  
		TextView tvLogDate;
		TextView tvLogItem;
		TextView tvLogItem2;
		TextView tvLogItem3;
		ImageView ivLogIcon1;
		ImageView ivLogIcon2;
		TextView txtMore;
		String date;

		public String getDate()
		{
			return date;  
		}
	}


	public CalendarAdapter(Context context, int month, int year)
	{    
		m_context = context;
		m_month = month;
		m_year = year;

		init();

	}

	private void init()
	{     
		isStartWeekOnMonday = ApplicationSettings.isWeekStartDayMonday(m_context);

		Calendar calToday = Calendar.getInstance();      
		m_ymdToday = ymdFormat.format(calToday.getTime());

		FilterSettings fs = new FilterSettings(m_context);
		m_isLogNameEnabled = fs.isLogEnabled();
		m_isLogTypeEnabled = fs.isLogTypeEnabled();
		m_isLogItemEnabled = fs.isLogItemEnabled();

		m_logType = fs.getLogTypeName();  
		m_logItem = fs.getLogItemName();
		m_ratedItemsOnly = fs.isRatedItemsOnly();
		m_orderby = fs.getDateOrderBy();
		m_searchText = fs.getSearchText();

		m_isDateFilterEnabled = fs.isDateRange();
		if(m_isDateFilterEnabled)
		{
			// Only the first ten characters, the yyyy-MM-dd part, are kept, so both stored dates
			// must be at least that long; zero-padded dates in this form compare as strings in
			// date order.
			m_ymdFromDate = fs.getFromDate().substring(0, 10);  //yyyy-MM-dd
			m_ymdToDate = fs.getToDate().substring(0, 10);  //yyyy-MM-dd
		}

		m_logName = fs.getLogName();

		// A disabled filter is passed to the query as null in place of its value.
		if (m_isLogNameEnabled == false) m_logName = null;
		if (m_isLogTypeEnabled == false) m_logType = null;
		if (m_isLogItemEnabled == false) m_logItem = null;

		Calendar fromCal = Calendar.getInstance();
		// m_month uses Calendar's zero-based month numbers.
		fromCal.set(Calendar.MONTH, m_month);
		fromCal.set(Calendar.YEAR, m_year);
		fromCal.set(Calendar.DAY_OF_MONTH, 1);

		//Get the first day of week (1 = Sunday, ..., 7 = Saturday)
		int dayOfWeek = fromCal.get(Calendar.DAY_OF_WEEK);

		int daysInMonth = fromCal.getActualMaximum(Calendar.DAY_OF_MONTH);

		Calendar toCal = Calendar.getInstance();      
		toCal.set(Calendar.MONTH, m_month);
		toCal.set(Calendar.YEAR, m_year);
		toCal.set(Calendar.DAY_OF_MONTH, daysInMonth);


		//Dates for the database query
		String fromDate = ymdFormat.format(fromCal.getTime()) + " 00:00:00";
		String toDate   = ymdFormat.format(toCal.getTime())   + " 23:59:59";


		//If set start week on Monday
		if(isStartWeekOnMonday)
		{
			// Shifts columns so Monday is 1 and Sunday 7; for example, a month beginning on
			// Wednesday (Calendar value 4) gets dayOfWeek 3, so day 1 lands at index 2.
			if(dayOfWeek == 1) dayOfWeek = 7;
			else dayOfWeek--;
		}


		//Total calendar days needed in the monthly view 
		//Five weeks if the month fits in them, otherwise six
		int ndates = (((dayOfWeek + daysInMonth-1) <= 35) ? 35 : 42);
		// The dayOfWeek - 1 leading blanks plus the month's days must fit; for example, a 31-day
		// month with dayOfWeek 6 needs 5 + 31 = 36 cells, more than 35, so 42 are used.
		m_days     = new int[ndates];		
		m_ymdDate  = new String[ndates];  //yyyy-MM-dd

		Calendar tmpCal = (Calendar) fromCal.clone();

		//Initialize -1, default value for empty days
		for(int i = 0; i < m_days.length; i++) m_days[i] = -1;    

		//Set the day of the month for the first day of week 
		for(int i = 0; i < daysInMonth; i++)
		{
			// Day i+1 goes after the dayOfWeek - 1 blank cells, and tmpCal advances one day per
			// cell to give that cell's date string.
			int index = i + dayOfWeek-1;
			m_days[index] = i+1;
			m_ymdDate[index] = ymdFormat.format(tmpCal.getTime());
			tmpCal.add(Calendar.DATE, 1);
		}

		//Get number of stars (star rated entries)
		int nstars = fs.getRatingsFilter();
		
		// Entries span the whole month, from midnight of day 1 to 23:59:59 of the last day, in the
		// saved date order.
		Cursor cursor = DBAdapter.getLogEntries(m_logName, m_logType, m_logItem, fromDate, 
		                                        toDate, m_orderby, m_ratedItemsOnly, nstars, m_searchText);

		int ciItem = 0;    //log item type or log item
		// With the log-type filter off, cells show item type names; with it on, they show item
		// names.
		if(!m_isLogTypeEnabled)
		{
			ciItem = cursor.getColumnIndex("LogItemTypesName");      
		}
		else
		{
			ciItem = cursor.getColumnIndex("LogItemName");      
		}

		int ciDate        = cursor.getColumnIndex("LogDate");
		int ciRating      = cursor.getColumnIndex("LogRating");
		int ciAttachment  = cursor.getColumnIndex("LogAttachments");

		cursor.moveToFirst();
		int prevDom = 0;

		m_dayItems = new Object[daysInMonth+1];
		m_ratings = new boolean[daysInMonth+1];
		m_attachments = new boolean[daysInMonth+1];
		m_logRatings = new int[daysInMonth+1];

		try
		{
			while(cursor.isAfterLast() == false)
			{
				//Day of month from the entry date   
				String logDate = cursor.getString(ciDate);             
				// The day of month of the parsed timestamp selects the slot in every per-day
				// array.
				int dom = dbDateFormat.parse(logDate).getDate();    

				if(cursor.getInt(ciRating) > 0) m_ratings[dom] = true;

				int logRating = cursor.getInt(ciRating);		
				if(logRating > m_logRatings[dom]) m_logRatings[dom] = logRating;  //Keep the highest rating

				// Any non-empty LogAttachments string sets the day's attachment flag.
				if(cursor.getString(ciAttachment).length() > 0)	m_attachments[dom] = true;								

				// A day's list is created the first time that day is seen; the null check keeps an
				// existing list when a day comes back after other days.
				if(dom != prevDom)
				{
					if(m_dayItems[dom] == null) m_dayItems[dom] = new ArrayList<String>();
					prevDom = dom;
				}

				@SuppressWarnings("unchecked")
				ArrayList<String> al = (ArrayList<String>) m_dayItems[dom];

				String itemName = cursor.getString(ciItem);

				// Names are kept once per day in first-seen order, and getView shows only the
				// first two.
				if(!al.contains(itemName)) al.add(itemName);

				cursor.moveToNext();
			}
		} catch (ParseException e)
		{
			e.printStackTrace();
		}

		cursor.close();
	}


	@Override
	public int getCount() {
		// One view per grid cell, padding cells included.
		return m_days.length;
	}


	@Override
	public Object getItem(int position) {    
		return null;
	}


	@Override
	public long getItemId(int position) {    
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{		
		ViewHolder holder;
		
		// ViewHolder caches the cell's views, so a recycled cell skips the findViewById lookups.
		if(convertView == null)
		{
			convertView = View.inflate(m_context, R.layout.date_field, null);

			holder = new ViewHolder();  

			holder.tvLogDate  = (TextView) convertView.findViewById(R.id.textViewDate);
			holder.tvLogItem  = (TextView) convertView.findViewById(R.id.textViewItem);
			holder.tvLogItem2 = (TextView) convertView.findViewById(R.id.TextViewItem2);		

			holder.ivLogIcon1 = (ImageView) convertView.findViewById(R.id.imgCalRating);
			holder.ivLogIcon2 = (ImageView) convertView.findViewById(R.id.imgIcon2);
			holder.txtMore    = (TextView) convertView.findViewById(R.id.txtMore);  //TextView to show more items

			holder.date = m_ymdDate[position];

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}


		// Padding cell: its texts are blanked and the rating-0 image is shown, on no background.
		if (m_days[position] == -1)
		{      
			convertView.setBackgroundResource(0);
			holder.tvLogDate.setText(" ");
			holder.tvLogItem.setText(" ");        
			holder.tvLogItem2.setText(" ");
			
			holder.txtMore.setVisibility(View.INVISIBLE);         

			int ratingsResourceID = RatingsAdapter.getRatingID(0);        
			holder.ivLogIcon1.setImageResource(ratingsResourceID);
			holder.ivLogIcon2.setImageResource(ratingsResourceID);
		}
		else
		{  
			//Change background resource for filter days and selected day
			convertView.setBackgroundResource(getBackgroundResource(position));

			//Get the day of month
			int iday = m_days[position];

			holder.tvLogDate.setText(Integer.toString(iday));

			//Current date, change default colors  
			if(m_ymdDate[position].equalsIgnoreCase(m_ymdToday))
			{
				holder.tvLogDate.setBackgroundColor(Color.BLACK);
				holder.tvLogDate.setTextColor(Color.WHITE);
			}
			else
			{
				// A recycled cell that showed today gets the plain look back.
				holder.tvLogDate.setBackgroundResource(0);
				// Takes its text colours from the item TextView, which this adapter never
				// recolours.
				holder.tvLogDate.setTextColor(holder.tvLogItem.getTextColors());
			}

			@SuppressWarnings("unchecked")
			ArrayList<String> al = (ArrayList<String>) m_dayItems[iday];

			holder.tvLogDate.setText(Integer.toString(iday));

			int ratingsResourceID = RatingsAdapter.getRatingID(m_logRatings[iday]);

			//Rating and attachment icons; a recycled cell may have hidden the first
			holder.ivLogIcon1.setVisibility(View.VISIBLE);
			// Four cases: with neither flag both images are blank; rating only shows the
			// highest-rating image; both show the rating then the attachment image; attachment
			// only hides the first image and shows the attachment image in the second.
			if(m_ratings[iday] == false && m_attachments[iday] == false)
			{        
				holder.ivLogIcon1.setImageResource(R.drawable.rating_blank);
				holder.ivLogIcon2.setImageResource(R.drawable.rating_blank);          
			}    
			else if(m_ratings[iday] == true && m_attachments[iday] == false)
			{
				holder.ivLogIcon1.setImageResource(ratingsResourceID);
				holder.ivLogIcon2.setImageResource(R.drawable.rating_blank);          
			}
			else if(m_ratings[iday] == true && m_attachments[iday] == true)
			{
				holder.ivLogIcon1.setImageResource(ratingsResourceID);
				holder.ivLogIcon2.setImageResource(R.drawable.attachment);          
			}
			else if(m_ratings[iday] == false && m_attachments[iday] == true)
			{
				holder.ivLogIcon1.setVisibility(View.GONE);
				holder.ivLogIcon2.setImageResource(R.drawable.attachment);          
			}

			holder.tvLogItem.setText(" ");
			holder.tvLogItem2.setText(" ");        
			
			holder.txtMore.setVisibility(View.GONE);

			// No list means no entries that day; the first two names fill the two item lines, and
			// a third or later name shows the more marker.
			if(al != null)
			{
				if(al.size() > 0)
				{
					holder.tvLogItem.setText(al.get(0));
				}

				if(al.size() > 1)
				{
					holder.tvLogItem2.setText(al.get(1));
				}

				if(al.size() > 2)
				{       
					holder.txtMore.setText("" + (char)8595);
					holder.txtMore.setVisibility(View.VISIBLE);
				}        
			}
		}                      
		return convertView;
	}


	//Set the selected date on click event
	public void setSelectedDate(Date date)
	{
		// Null clears the selection.
		if(date == null)
		{
			m_selectedDate = "";
		}
		else
		{
			m_selectedDate = ymdFormat.format(date);  //yyyy-MM-dd
		}
	}




	//Get the position for the selected date
	public int getPosition(Date date)
	{
		int position = -1;

		if(date == null) return position;

		//Date to yyyy-MM-dd string
		String ymdDate = ymdFormat.format(date);

		int i = 0;
		// A linear scan that skips padding cells; it returns -1 for null or for a date outside
		// this month.
		while (i < m_ymdDate.length)
		{
			if(m_ymdDate[i] != null)
			{
				if(m_ymdDate[i].equalsIgnoreCase(ymdDate))
				{
					position = i;
					break;
				}
			}

			i++;      
		}

		return position;    
	}





	//Get the date for the selected item position
	public Date getDate(int position)
	{    
		Date date = null;     
		try
		{
			// A padding cell has a null string, which makes parse throw; that and any other
			// failure leave the result null.
			date = ymdFormat.parse(m_ymdDate[position]);  //String to Date
		} catch (Exception e)
		{ }      

		return date;    
	}




	//Get the correct background for the date field
	//Mark by selected or by the date filter if enabled 
	public int getBackgroundResource(int position)
	{
		int resourceID = R.drawable.cal_rectangle_white;

		// Padding cells and negative positions get the plain background. Inside the month, dates
		// within the inclusive filter range get the filter background, and the selected date
		// overrides it; for example, with a range from the 10th to the 12th, the 12th is marked as
		// filtered unless it is the selected day.
		if(position >= 0 && m_days[position] != -1)
		{
			if(m_isDateFilterEnabled)
			{
				if(m_ymdDate[position].compareTo(m_ymdFromDate) >= 0 && m_ymdDate[position].compareTo(m_ymdToDate) <= 0)
				{
					resourceID = R.drawable.cal_item_selector_filter;
				}
			}

			if(m_ymdDate[position].equalsIgnoreCase(m_selectedDate))
			{
				resourceID = R.drawable.cal_item_selector_selected_day;
			}

		}
		else
		{
			resourceID = R.drawable.cal_rectangle_white;  //Disabled days background
		}

		return resourceID;
	}  

}
