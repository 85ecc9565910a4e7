/*
 * Lists the log entries of one calendar day as ListView rows, filtered by the saved filter
 * settings. The constructor turns the given date into a range from 00:00:00 to 23:59:59, runs one
 * query through DBAdapter, and walks the cursor once to count the rows and cache their _id values.
 * getView moves that same cursor to the row's position and fills a recycled row with the name,
 * type, item, a description that may be shortened, an attachment list and search highlighting, the
 * time of day, and two status icons. The cursor stays open and is shared for the adapter's
 * lifetime, so positions in the cached id list must match cursor positions.
 */
package com.zennolor.android.apps.mylogs.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.android.apps.mylogs.ApplicationSettings;
import com.zennolor.android.apps.mylogs.R;
import com.zennolor.android.apps.mylogs.database.DBAdapter;
import com.zennolor.android.apps.mylogs.models.Attachment;
import com.zennolor.android.apps.mylogs.models.FilterSettings;
import com.zennolor.android.apps.mylogs.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarLogDayListAdapter extends BaseAdapter 
{
	/**
	 * Number of cursor rows, counted in the constructor; it stays 0 when no date is given.
	 */
	private int m_nLogEntries;
	private Cursor m_cursor;
	private Context m_context;	
	private DateFormat m_timeFormat;
	/**
	 * Column indexes are resolved once from the cursor, so getView does not look them up for every
	 * row.
	 */
	private int iLogType, iLogItem, iLogDesc;
	private int iLogDate, iLogEntryID, iLogName;
	private boolean m_isLogNameEnabled;
	private boolean m_isLogItemEnabled;
	private boolean m_isLogTypeEnabled;
	private boolean m_isSearchEnabled;
	private String m_searchText;
	private Date m_fromDate;
	private Date m_toDate;
	private DateFormat dbDateFormat;
	/**
	 * Holds the _id of each cursor row in cursor order, so index i matches
	 * m_cursor.moveToPosition(i).
	 */
	private ArrayList<Integer> m_logEntryIDs;
	private int iLogRating;
	private int iLogAttachments;
	private boolean m_showAttachments;
	private int m_logDetailsDisplayLimit;
	
	
	
	/**
	 * Caches a row's child views in the row's tag so a recycled row skips findViewById; logEntryID
	 * records which entry the row currently shows.
	 */
	public class ViewHolder
    {
        TextView tvLogName;
    	TextView tvLogType;
    	TextView tvLogItem;
    	TextView tvLogTime;
    	TextView tvLogDate;
    	TextView tvLogDescription;    	
    	LinearLayout llViewAttachments;
    	ImageView ivLogIcon1;
    	ImageView ivLogIcon2;
    	
    	public int logEntryID;
    }
	
	
	/**
	 * With a null date nothing is queried: the cursor stays null and getCount returns 0, so no
	 * rows are shown.
	 */
	public CalendarLogDayListAdapter(Context context, Date fromDate)
	{
		m_logEntryIDs = new ArrayList<Integer>();
		// The same pattern formats the query bounds and parses each row's LogDate, and the fixed
		// locale keeps that text independent of the device locale.
		dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);		
		m_nLogEntries = 0;		
		if(fromDate != null)
		{
			m_timeFormat = Utils.getTimeFormat(context);					
			m_context = context;
			String toDate = "";
			String fromSearchDate = "";
			
			// Both bounds come from the same day; for example, a date at 14:30 gives 00:00:00 and
			// 23:59:59 of that day, each formatted as a string for the query.
			Calendar c = Calendar.getInstance();            
            c.setTime(fromDate);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);    
            m_fromDate = c.getTime();
            fromSearchDate = dbDateFormat.format(m_fromDate);
            
            Calendar c1 = Calendar.getInstance();            
            c1.setTime(fromDate);
            c1.set(Calendar.HOUR_OF_DAY, 23);
            c1.set(Calendar.MINUTE, 59);
            c1.set(Calendar.SECOND, 59);   
            m_toDate = c1.getTime();            
            toDate = dbDateFormat.format(m_toDate);
			
            FilterSettings fs = new FilterSettings(m_context);
            m_isLogNameEnabled = fs.isLogEnabled();
            m_isLogTypeEnabled = fs.isLogTypeEnabled();
            m_isLogItemEnabled = fs.isLogItemEnabled();
			
			boolean isLogTypeEnabled = fs.isLogTypeEnabled();
			boolean isLogItemEnabled = fs.isLogItemEnabled();
			String logType = fs.getLogTypeName();
			String logItem = fs.getLogItemName();
			boolean isRatedItemsOnlyEnabled = fs.isRatedItemsOnly();
			String searchOrderBy = fs.getDateOrderBy();
			int nstars = fs.getRatingsFilter();
			
			m_isSearchEnabled = fs.isSearchEnabled();
			m_searchText = fs.getSearchText();
			
			m_logDetailsDisplayLimit = ApplicationSettings.isLogDetailsDisplayLimit(m_context) ? 
					50 : -1;
			
			m_showAttachments = ApplicationSettings.showAttachmentsInLogEntry(context);
            
			// Filters that are switched off go to the query as null instead of their saved names.
			String logName = fs.getLogName();
            if(!m_isLogNameEnabled)
            	logName = null;
            if(!isLogTypeEnabled)
            	logType = null;
            if(!isLogItemEnabled)
            	logItem = null;
			
			m_cursor = DBAdapter.getLogEntries(logName, logType, logItem, fromSearchDate, toDate, searchOrderBy, isRatedItemsOnlyEnabled, nstars, m_searchText);					
			m_cursor.moveToFirst();			
			iLogEntryID = m_cursor.getColumnIndex("_id");
			iLogName = m_cursor.getColumnIndex("LoggerName");
			iLogType = m_cursor.getColumnIndex("LogItemTypesName");		
     	    iLogItem = m_cursor.getColumnIndex("LogItemName");
     	    iLogDesc = m_cursor.getColumnIndex("LogDescription");    
     	    iLogDate = m_cursor.getColumnIndex("LogDate");
     	    iLogRating = m_cursor.getColumnIndex("LogRating");
     	    iLogAttachments = m_cursor.getColumnIndex("LogAttachments");
     	    
     	    // Walks the whole cursor once to count the rows and record their ids; getView later
     	    // repositions the cursor by index.
     	    m_cursor.moveToFirst();     
			while (m_cursor.isAfterLast() == false) 
			{
				m_nLogEntries ++;				
				m_logEntryIDs.add(m_cursor.getInt(iLogEntryID));
				m_cursor.moveToNext();
			}
		}		
	}
	
	
	@Override
    public int getCount() 
    {
        return m_nLogEntries;
    }

	
	/**
	 * Returns the entry's _id boxed as an Integer, not a row object.
	 */
	@Override
    public Object getItem(int arg0) 
    {
        return m_logEntryIDs.get(arg0);
    }

	
	@Override
    public long getItemId(int arg0) 
    {
        return 0;
    }

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder viewHolder;
		
		if (convertView == null)
        {	
            convertView = View.inflate(m_context, R.layout.list_item_cal_log_entry, null);

            viewHolder = new ViewHolder();
            viewHolder.tvLogName = (TextView) convertView.findViewById(R.id.textLogger);
            viewHolder.tvLogType = (TextView) convertView.findViewById(R.id.textLogType);
            viewHolder.tvLogItem = (TextView) convertView.findViewById(R.id.textLogItem);
            viewHolder.tvLogTime = (TextView) convertView.findViewById(R.id.textLogTime);            
            viewHolder.tvLogDescription = (TextView) convertView.findViewById(R.id.textLogDescription);
            viewHolder.ivLogIcon1 = (ImageView) convertView.findViewById(R.id.imgIcon1);
            viewHolder.ivLogIcon2 = (ImageView) convertView.findViewById(R.id.imgIcon2);
            
            convertView.setTag(viewHolder);
        }
        else viewHolder = (ViewHolder) convertView.getTag();    
		
		viewHolder.logEntryID = m_logEntryIDs.get(position);				
		// The cursor is shared by all rows, so it must be moved to this row before any column is
		// read.
		m_cursor.moveToPosition(position); 
		
		// When the filter is set to one log, every row belongs to that log, so the log name is
		// hidden.
		if(m_isLogNameEnabled)
			viewHolder.tvLogName.setVisibility(View.GONE);
		else
			viewHolder.tvLogName.setText(m_cursor.getString(iLogName));		
		
		viewHolder.tvLogType.setText(m_cursor.getString(iLogType));
    	viewHolder.tvLogItem.setText(m_cursor.getString(iLogItem));
    	String desc = m_cursor.getString(iLogDesc);
    	
    	boolean isLogDetailsDisplayLimit = ApplicationSettings.isLogDetailsDisplayLimit(m_context);
    	// Only descriptions over 50 characters are cut, to their first 49 characters plus "...": a
    	// 60-character text shows 49 characters followed by "...".
    	if(desc.length() > 50 && isLogDetailsDisplayLimit)
    	{
    		desc = desc.substring(0, 49) + "...";
    	}
    	
    	boolean showAttachments = ApplicationSettings.showAttachmentsInLogEntry(m_context);
    	if(showAttachments)
    	{
    		// LogAttachments holds colon-separated attachment entries, and an empty value adds
    		// nothing. For example, two entries append "Attachments:" and then "1) name (ext)" and
    		// "2) name (ext)" on separate lines, after a blank line if there was description text.
    		String dbAttachments = m_cursor.getString(iLogAttachments);
        	if(dbAttachments.length() > 0)
        	{
        		if(desc.length() > 0)
        			desc = desc + "\n\n";
        		desc = desc + "Attachments:";
        		String [] attachments = dbAttachments.split(":");
        		for(int i = 0; i < attachments.length; i++)
        		{
        			Attachment attachment = new Attachment(attachments[i]);
        			String attachmentDetail = String.format("\n%d) %s (%s)", i+1, attachment.getName(), attachment.getExtension());
        			desc = desc + attachmentDetail;
        		}
        	}
    	} 	
    	
    	// While a search is active, the text is converted by Utils.convertTextToSearchHtml and
    	// shown as HTML through Html.fromHtml; otherwise it is set as plain text.
    	if(m_isSearchEnabled)
    	{
    		desc = Utils.convertTextToSearchHtml(desc, m_searchText);
    		viewHolder.tvLogDescription.setText(Html.fromHtml(desc));
    	}
    	else viewHolder.tvLogDescription.setText(desc);
    	
    	try 
    	{
    	    // LogDate is parsed with the database pattern and shown only as a time in the user's
    	    // time format; if parsing fails, the time text is left unchanged.
    	    String strDate = m_cursor.getString(iLogDate);    	    
    		Date dateLog = dbDateFormat.parse(strDate);
    		String displayTime = m_timeFormat.format(dateLog);
    	    viewHolder.tvLogTime.setText(displayTime);
    	} 
    	catch (ParseException e) {} 
    	
    	int logRating = m_cursor.getInt(iLogRating);
    	String dbAttachments = m_cursor.getString(iLogAttachments);
    	
    	// The icons follow four cases: no rating and no attachments give two blanks; a rating
    	// alone puts the rating image first; both put the rating first and the attachment icon
    	// second; attachments alone put the attachment icon first.
    	if(logRating == 0 && dbAttachments.length() == 0)
    	{
    		viewHolder.ivLogIcon1.setImageResource(R.drawable.rating_blank);
    		viewHolder.ivLogIcon2.setImageResource(R.drawable.rating_blank);
    	}
    	else if(logRating > 0 && dbAttachments.length() == 0)
    	{
    		int ratingsResourceID = RatingsAdapter.getRatingID(logRating);
    		viewHolder.ivLogIcon1.setImageResource(ratingsResourceID);
    		viewHolder.ivLogIcon2.setImageResource(R.drawable.rating_blank);
    	}
    	else if(logRating > 0 && dbAttachments.length() > 0)
    	{
    		int ratingsResourceID = RatingsAdapter.getRatingID(logRating);
    		viewHolder.ivLogIcon1.setImageResource(ratingsResourceID);
    		viewHolder.ivLogIcon2.setImageResource(R.drawable.attachment);
    	}
    	
    	if(logRating == 0 && dbAttachments.length() > 0)
    	{
    		viewHolder.ivLogIcon1.setImageResource(R.drawable.attachment);
    		viewHolder.ivLogIcon2.setImageResource(R.drawable.rating_blank);
    	}
    	
    	
    	
		return convertView;
	}

}
