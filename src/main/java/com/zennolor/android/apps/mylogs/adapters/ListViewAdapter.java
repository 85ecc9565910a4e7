/*
 * Shows each log entry of a cursor as one list row, filling a recycled or newly inflated layout by
 * hand in getView instead of using the from/to column mapping passed to the constructor. The
 * constructor reads the filter and display settings once and resolves the column indices once
 * against the cursor it receives. getView then positions that same cursor on each row and sets the
 * logger name, type, item, description, date, time and two status icons. The description can be
 * cut short, extended with a numbered attachment list and highlighted for the current search text.
 */
package com.zennolor.android.apps.mylogs.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.zennolor.android.apps.mylogs.ApplicationSettings;
import com.zennolor.android.apps.mylogs.R;
import com.zennolor.android.apps.mylogs.models.Attachment;
import com.zennolor.android.apps.mylogs.models.FilterSettings;
import com.zennolor.android.apps.mylogs.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ListViewAdapter extends SimpleCursorAdapter {
	private Context m_context;
	private Cursor m_cursor;
	private DateFormat m_timeFormat;
	private DateFormat m_dayFormat;
	
	private boolean m_isLogEnabled;
	private boolean m_isSearchEnabled;
	private String m_searchText;
	private int iLogName;
	private int iLogType; 
	private int iLogItem; 
	private int iLogDesc; 
	private int iLogDate; 
	private int iLogRating; 
	private int iLogAttachments; 
	private boolean showAttachments;
	private boolean m_isLogDetailsDisplayLimit;
	
	/**
	 * Stored LogDate text must match this pattern; a row whose date fails to parse keeps whatever
	 * date and time text its view already held.
	 */
	private final DateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
    /**
     * Settings are captured here and never reread, so a change to the filter or display options
     * only shows once a new adapter is built.
     */
    public ListViewAdapter(Context context, int layout, Cursor c,  
            String[] from, int[] to) {
        super(context, layout, c, from, to);
        m_context = context;
        m_cursor = c;
        
        FilterSettings fs = new FilterSettings(m_context);
        m_isLogEnabled = fs.isLogEnabled();
        m_isSearchEnabled = fs.isSearchEnabled();
        m_searchText = fs.getSearchText();

        m_timeFormat = Utils.getTimeFormat(m_context);		
		m_dayFormat = Utils.getDayFormat(m_context);		

        
        // Indices are looked up once against c, and getView reads through m_cursor, so they stay
        // valid only while this same cursor is the one being read.
        iLogName = m_cursor.getColumnIndex("LoggerName"); 		
        iLogType = m_cursor.getColumnIndex("LogItemTypesName"); 		
        iLogItem = m_cursor.getColumnIndex("LogItemName"); 		
        iLogDesc = m_cursor.getColumnIndex("LogDescription"); 		
        iLogDate = m_cursor.getColumnIndex("LogDate"); 		
        iLogRating = m_cursor.getColumnIndex("LogRating");
        iLogAttachments = m_cursor.getColumnIndex("LogAttachments"); 		

        showAttachments = ApplicationSettings.showAttachmentsInLogEntry(m_context);
        m_isLogDetailsDisplayLimit = ApplicationSettings.isLogDetailsDisplayLimit(m_context);
    }
 
	/**
	 * Cached as the row view's tag so that a recycled row skips the findViewById lookups.
	 */
	public class ViewHolder { 
	    TextView tvLogName; 
	    TextView tvLogType; 
	    TextView tvLogItem; 
	    TextView tvLogDescription; 
	    TextView tvLogDate; 
	    TextView tvLogTime; 
	    ImageView ivLogIcon1; 
	    ImageView ivLogIcon2; 
	}

	@Override 
	public View getView(int position, View convertView, ViewGroup parent) { 
	   	ViewHolder holder;

	    // A layout is inflated only when the list has no recycled row to reuse; otherwise the
	    // holder stored in the tag is reused.
	    if (convertView == null) { 
	    	convertView = View.inflate(m_context, R.layout.list_item_log_entries_view_org, null);

	        holder = new ViewHolder(); 
	        holder.tvLogName = (TextView) convertView.findViewById(R.id.textLogger); 
	        holder.tvLogType = (TextView) convertView.findViewById(R.id.textLogType); 
	        holder.tvLogItem = (TextView) convertView.findViewById(R.id.textLogItem); 
	        holder.tvLogDate = (TextView) convertView.findViewById(R.id.textLogDate); 
	        holder.tvLogTime = (TextView) convertView.findViewById(R.id.textLogTime); 
	        holder.tvLogDescription = (TextView) convertView.findViewById(R.id.textLogDescription); 
	        holder.ivLogIcon1 = (ImageView) convertView.findViewById(R.id.imgIcon1); 
	        holder.ivLogIcon2 = (ImageView) convertView.findViewById(R.id.imgIcon2); 
	        convertView.setTag(holder); 
	    } else { 
	        holder = (ViewHolder) convertView.getTag(); 
	    } 
	  
	    // The row's values are read from m_cursor, so it must be on this position before any
	    // getString call below.
	    m_cursor.moveToPosition(position); 
	 
	    // Set the text of the TextView 
	    if (m_isLogEnabled)
		    holder.tvLogName.setVisibility(View.GONE);
	    else
	    	holder.tvLogName.setText(m_cursor.getString(iLogName)); 
		holder.tvLogType.setText(m_cursor.getString(iLogType));		
		holder.tvLogItem.setText(m_cursor.getString(iLogItem));		
		String desc = m_cursor.getString(iLogDesc);
		// With the limit on, a 60-character description keeps its first 49 characters plus "...",
		// giving 52 characters.
		if (desc.length() > 50 && m_isLogDetailsDisplayLimit)
			desc = desc.substring(0, 49) + "...";
		if (showAttachments)
		{
			String dbAttachments = m_cursor.getString(iLogAttachments);
			if (dbAttachments.length()>0)
			{
				if (desc.length()>0)
					desc += "\n\n";
				
				desc += "Attachments:"; 
				
				// Entries are separated by ':'; two entries add "\n1) name (ext)\n2) name (ext)"
				// after the "Attachments:" heading.
				String[] attachments = dbAttachments.split(":");			
				for (int i = 0; i < attachments.length; i++)
				{
					Attachment attachment = new Attachment(attachments[i]);
					String text = String.format("\n%d) %s (%s)",
							i+1,
							attachment.getName(), 
							attachment.getExtension());			
					desc += text;
				}
			}
		}
		
	    // In search mode the text goes through Utils.convertTextToSearchHtml with the saved search
	    // text and is rendered as HTML; otherwise it is set as plain text.
	    if (m_isSearchEnabled)
	    {
			String text = Utils.convertTextToSearchHtml(desc, m_searchText);
			holder.tvLogDescription.setText(Html.fromHtml(text));
	    }
	    else
	    {
	    	holder.tvLogDescription.setText(desc);
	    }
		try
		{
			String strDate = m_cursor.getString(iLogDate);
			Date dateLog = dbDateFormat.parse(strDate);				
			String displayDate = m_dayFormat.format(dateLog);
			holder.tvLogDate.setText(displayDate);
			String displayTime = m_timeFormat.format(dateLog);
			holder.tvLogTime.setText(displayTime);				
		} catch (ParseException e1) {
			//Do nothing...
		}
				
		// The rating and the presence of attachments pick the two icons: neither gives two blanks;
		// a rating alone gives the rating icon then a blank; both give the rating icon then the
		// attachment icon; attachments alone give the attachment icon then a blank.
		int logRating = m_cursor.getInt(iLogRating);
		String dbAttachments = m_cursor.getString(iLogAttachments);		
		if (logRating == 0 && dbAttachments.length()==0)
		{
			holder.ivLogIcon1.setImageResource(R.drawable.rating_blank);
			holder.ivLogIcon2.setImageResource(R.drawable.rating_blank);
		}
		else if (logRating >0 && dbAttachments.length()==0)
		{
			int ratingsResourceID = RatingsAdapter.getRatingID(logRating);
			holder.ivLogIcon1.setImageResource(ratingsResourceID);
			holder.ivLogIcon2.setImageResource(R.drawable.rating_blank);
		}
		else if (logRating >0 && dbAttachments.length()>0)
		{
			int ratingsResourceID = RatingsAdapter.getRatingID(logRating);
			holder.ivLogIcon1.setImageResource(ratingsResourceID);
			holder.ivLogIcon2.setImageResource(R.drawable.attachment);
		}
		if (logRating ==0  && dbAttachments.length()>0)
		{
			holder.ivLogIcon1.setImageResource(R.drawable.attachment);
			holder.ivLogIcon2.setImageResource(R.drawable.rating_blank);
		}
	  
	    return convertView; 
	} 
 
}
