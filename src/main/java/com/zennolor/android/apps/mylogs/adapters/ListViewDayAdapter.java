/*
 * Shows log entries from a cursor as a list grouped by calendar day, with a header at the start of
 * each day and a separator on the last entry of each day. The position of an entry within its day
 * picks one of four view types. getItemViewType and newView both work this out through isNewGroup
 * and isLastInGroup, which compare an entry's parsed LogDate with the previous or next row. Both
 * helpers move the shared cursor and then put it back on the current position. bindView fills any
 * of the four layouts with the same text, icons, date and time, so only the header and separator
 * layouts differ between groups.
 */
package com.zennolor.android.apps.mylogs.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.android.apps.mylogs.ApplicationSettings;
import com.zennolor.android.apps.mylogs.R;
import com.zennolor.android.apps.mylogs.models.Attachment;
import com.zennolor.android.apps.mylogs.models.FilterSettings;
import com.zennolor.android.apps.mylogs.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ListViewDayAdapter extends CursorAdapter {

  private LayoutInflater mInflater;
  /**
   * Used by bindView and by both grouping helpers, so a LogDate value that does not match this
   * pattern affects the displayed time and the day grouping alike.
   */
  private final DateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  
  private int iLogName; 
  private int iLogType; 
  private int iLogItem; 
  private int iLogDesc; 
  private int iLogDate; 
  private int iLogRating; 
  private int iLogAttachments; 
  private boolean showAttachments;
  private boolean m_isLogDetailsDisplayLimit;
  private boolean m_isLogEnabled;
  private boolean m_isSearchEnabled;
  private String m_searchText;
  private DateFormat m_timeFormat;
  private DateFormat m_dayFormat;

  /**
   * A row either starts its day or continues it, and is either the last entry of its day or not,
   * which gives the four combinations below; VIEW_TYPE_COUNT must stay equal to how many there
   * are.
   */
  private static final int VIEW_TYPE_GROUP_START = 0;
  private static final int VIEW_TYPE_GROUP_CONT = 1;
  private static final int VIEW_TYPE_GROUP_START_SEP = 2;
  private static final int VIEW_TYPE_GROUP_CONT_SEP = 3;
  private static final int VIEW_TYPE_COUNT = 4;

  
  /**
   * Column indices and settings are resolved once here against the initial cursor; a later cursor
   * has to expose the same columns.
   */
  public ListViewDayAdapter(Context context, Cursor cursor) {
    super(context, cursor);
    mInflater = LayoutInflater.from(context);
    
    iLogName = cursor.getColumnIndex("LoggerName"); 		
    iLogType = cursor.getColumnIndex("LogItemTypesName"); 		
    iLogItem = cursor.getColumnIndex("LogItemName"); 		
    iLogDesc = cursor.getColumnIndex("LogDescription"); 		
    iLogDate = cursor.getColumnIndex("LogDate"); 		
    iLogRating = cursor.getColumnIndex("LogRating"); 		
    iLogAttachments = cursor.getColumnIndex("LogAttachments"); 		

    showAttachments = ApplicationSettings.showAttachmentsInLogEntry(context);
    m_isLogDetailsDisplayLimit = ApplicationSettings.isLogDetailsDisplayLimit(context);
    
    FilterSettings fs = new FilterSettings(context);
    m_isLogEnabled = fs.isLogEnabled();
    m_isSearchEnabled = fs.isSearchEnabled();
    m_searchText = fs.getSearchText();
    
    m_timeFormat = Utils.getTimeFormat(context);		
	m_dayFormat = Utils.getDayFormat(context);		
  }
  
  /**
   * The list keeps one recycle pool per type, so every value returned by getItemViewType has to be
   * below this count.
   */
  @Override
  public int getViewTypeCount() {
	  return VIEW_TYPE_COUNT;
  }
  
  
  /**
   * For two rows from one day followed by one row from the next day, row 0 is GROUP_START, row 1
   * is GROUP_CONT_SEP (same day as row 0, and the day after it differs) and row 2 is
   * GROUP_START_SEP.
   */
  @Override
  public int getItemViewType(int position) {
	  int viewType;

	  Cursor cursor = getCursor();
	  cursor.moveToPosition(position);
	  
	  // The cursor must already be on position, because the helper reads the current row before
	  // stepping to the next one.
	  boolean lastInGroup = isLastInGroup(cursor, position);

	  if (position == 0) {
		  if (!lastInGroup)
			  viewType = VIEW_TYPE_GROUP_START;
		  else
			  viewType = VIEW_TYPE_GROUP_START_SEP;
	  } else {
		  boolean newGroup = isNewGroup(cursor, position);
		  if (newGroup) {
			  if (!lastInGroup)
				  viewType = VIEW_TYPE_GROUP_START;
			  else
				  viewType = VIEW_TYPE_GROUP_START_SEP;
		  } else {
			  if (!lastInGroup)
				  viewType = VIEW_TYPE_GROUP_CONT;
			  else
				  viewType = VIEW_TYPE_GROUP_CONT_SEP;
		  }
	  }
	  return viewType;
  }
  
  /**
   * Works the same for every view type; the header and separator differences come only from the
   * layout that newView inflated.
   */
  @Override
  public void bindView(View view, Context context, Cursor cursor) {

	//Name of log
    TextView tvLogger = (TextView) view.findViewById(R.id.textLogger);
    // This flag is fixed for the adapter's life, so a row hidden here is never shown again by this
    // adapter.
    if (m_isLogEnabled)
	    tvLogger.setVisibility(View.GONE);
    else
    	tvLogger.setText(cursor.getString(iLogName)); 

    //Log type
    TextView tvLogType = (TextView) view.findViewById(R.id.textLogType);
    tvLogType.setText(cursor.getString(iLogType));

    //Name of log item
    TextView tvLogItem = (TextView) view.findViewById(R.id.textLogItem);
    tvLogItem.setText(cursor.getString(iLogItem));
    
    //Description of log entry
    TextView tvLogDescription = (TextView) view.findViewById(R.id.textLogDescription);
    String desc = cursor.getString(iLogDesc);
    // With the limit on, a description longer than 50 characters keeps its first 49 characters and
    // gets "...".
    if (desc.length() > 50 && m_isLogDetailsDisplayLimit)
    	desc = desc.substring(0, 49) + "...";
  
    //Icons for rating/attachments
	int logRating = cursor.getInt(iLogRating);
	// dbAttachments is read once here and used both to choose the icons and to build the
	// attachment list further down.
	String dbAttachments = cursor.getString(iLogAttachments);		
	ImageView ivLogIcon1 = (ImageView) view.findViewById(R.id.imgIcon1);
	ImageView ivLogIcon2 = (ImageView) view.findViewById(R.id.imgIcon2);
	if (logRating == 0 && dbAttachments.length()==0)
	{
		ivLogIcon1.setImageResource(R.drawable.rating_blank);
		ivLogIcon2.setImageResource(R.drawable.rating_blank);
	}
	else if (logRating >0 && dbAttachments.length()==0)
	{
		int ratingsResourceID = RatingsAdapter.getRatingID(logRating);
		ivLogIcon1.setImageResource(ratingsResourceID);
		ivLogIcon2.setImageResource(R.drawable.rating_blank);
	}
	else if (logRating >0 && dbAttachments.length()>0)
	{
		int ratingsResourceID = RatingsAdapter.getRatingID(logRating);
		ivLogIcon1.setImageResource(ratingsResourceID);
		ivLogIcon2.setImageResource(R.drawable.attachment);
	}
	if (logRating ==0  && dbAttachments.length()>0)
	{
		ivLogIcon1.setImageResource(R.drawable.attachment);
		ivLogIcon2.setImageResource(R.drawable.rating_blank);
	}
	
	//Attachments
    if (showAttachments)
		{
			// Each ':'-separated entry is numbered from 1 and appended after an "Attachments:"
			// line, with a blank line in front if there is already a description.
			if (dbAttachments.length()>0)
			{
				if (desc.length()>0)
					desc += "\n\n";
				
				desc += "Attachments:"; 
				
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
		
    // In search mode the text is wrapped for the saved search term by
    // Utils.convertTextToSearchHtml and rendered through Html.fromHtml.
    if (m_isSearchEnabled)
    {
		String text = Utils.convertTextToSearchHtml(desc, m_searchText);
		tvLogDescription.setText(Html.fromHtml(text));
    }
    else
    {
    	tvLogDescription.setText(desc);
    }

	//Date and time
	try
	{
		String strDate = cursor.getString(iLogDate);
		Date dateLog = dbDateFormat.parse(strDate);				
		String displayDate = m_dayFormat.format(dateLog);
		TextView tvLogDate = (TextView) view.findViewById(R.id.textLogDate);
		// The null check lets a layout without a date view still get its time set.
		if (tvLogDate!=null)
			tvLogDate.setText(displayDate);
		String displayTime = m_timeFormat.format(dateLog);
		TextView tvLogTime = (TextView) view.findViewById(R.id.textLogTime);
		tvLogTime.setText(displayTime);				
	} catch (ParseException e1) {
		//Do nothing...
	}

	
	
  }

  /**
   * This must classify the row exactly as getItemViewType does, or a recycled view of one type
   * could later be bound at a position expecting another.
   */
  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {

    // The cursor is already on the row being created, so its own position is used and the grouping
    // helpers can step away from it and back.
    int position = cursor.getPosition();
    int viewType;
	boolean lastInGroup = isLastInGroup(cursor, position); 

	if (position == 0){
		if (!lastInGroup)
			viewType = VIEW_TYPE_GROUP_START;
		else
			viewType = VIEW_TYPE_GROUP_START_SEP;
	  } else {
		  boolean newGroup = isNewGroup(cursor, position); 
		  if (newGroup) {
			  if (!lastInGroup)
				  viewType = VIEW_TYPE_GROUP_START;
			  else
				  viewType = VIEW_TYPE_GROUP_START_SEP;
		  } else {
			  if (!lastInGroup)
				  viewType = VIEW_TYPE_GROUP_CONT;
			  else
				  viewType = VIEW_TYPE_GROUP_CONT_SEP;
		  }
	  }
    View v;

	// GROUP_CONT falls through to the final else and gets the plain entry layout.
	if (viewType == VIEW_TYPE_GROUP_START) {
      v = mInflater.inflate(R.layout.list_item_log_entry_header,
          parent, false);
      View vHeader; 
      vHeader = v.findViewById(R.id.textLogDate);
      // The listener does nothing, but setting it makes the header's date view clickable, so a tap
      // on it is handled there.
      vHeader.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        }
        });
	} else if (viewType == VIEW_TYPE_GROUP_START_SEP) {
			v = mInflater.inflate(R.layout.list_item_log_entry_header_sep,
			        parent, false);
			View vHeader; 
			vHeader = v.findViewById(R.id.textLogDate);
			vHeader.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
			        }
			        });
    } else if (viewType == VIEW_TYPE_GROUP_CONT_SEP) {
        v = mInflater.inflate(R.layout.list_item_log_entry_sep,
                parent, false);
    } else {
		v = mInflater.inflate(R.layout.list_item_log_entry, parent, false);
	}
    return v;
  }

  /**
   * Returns whether the row at position falls on a different calendar day than the row before it;
   * position 0 always starts a group.
   */
  private boolean isNewGroup(Cursor cursor, int position) {
	  boolean result = true;
	  if (position == 0) {
		  result = true;
	  } else{
		  try{
			  //Get the date of the current entry
			  String date;
			  Date d;
			  date = cursor.getString(iLogDate); 
			  d = dbDateFormat.parse(date);
			  // The cursor is moved to the previous row and back before the comparison, so callers
			  // find it where they left it.
			  Calendar calThis = Calendar.getInstance();
			  calThis.setTime(d); 
	
			  //Get the date of the previous entry
			  cursor.moveToPosition(position - 1);
			  date = cursor.getString(iLogDate); 
			  d = dbDateFormat.parse(date);				
			  Calendar calPrev = Calendar.getInstance();
			  calPrev.setTime(d);
			  
			  //Set on current entry in cursor
			  cursor.moveToPosition(position);

			  // Comparing day-of-year and year together means the same day-of-year in two
			  // different years still starts a new group.
			  int nDayThis = calThis.get(Calendar.DAY_OF_YEAR); 
			  int nDayPrev = calPrev.get(Calendar.DAY_OF_YEAR); 
			  if (nDayThis != nDayPrev)
				  return result;
			  if (calThis.get(Calendar.YEAR) != calPrev.get(Calendar.YEAR))
				  return result;
		  } catch(Exception e) {
			  // When either date fails to read or parse, the cursor is put back and the row counts
			  // as a continuation of the current group.
			  cursor.moveToPosition(position);		  
		  }
		  result = false;
	  }
	  return result;
  }


  /**
   * Returns whether the row after position falls on a different calendar day; any failure,
   * including a missing next row, leaves the result true.
   */
  private boolean isLastInGroup(Cursor cursor, int position) {

	  boolean result = true;
	  try{
		 //Get the date of the current entry 
		  String date;
		  Date d;
		  date = cursor.getString(iLogDate); 
		  d = dbDateFormat.parse(date);
		  Calendar calThis = Calendar.getInstance();
		  calThis.setTime(d);

		  //Get the date of the next entry
		  cursor.moveToPosition(position + 1);
		  // On the final row the move goes past the end, so this read fails, and the catch makes
		  // the row end its group.
		  date = cursor.getString(iLogDate); 
		  d = dbDateFormat.parse(date);				
		  Calendar calNext = Calendar.getInstance();
		  calNext.setTime(d);
		  
		  //Set on current entry in cursor
		  cursor.moveToPosition(position);

		  int nDayThis = calThis.get(Calendar.DAY_OF_YEAR); 
		  int nDayNext = calNext.get(Calendar.DAY_OF_YEAR); 
		  if (nDayThis != nDayNext)
			  return result;
		  if (calThis.get(Calendar.YEAR) != calNext.get(Calendar.YEAR))
			  return result;
		  
		  result = false;
	  } catch(Exception e) {
		  // The cursor is restored here because a failure can happen after it has already moved to
		  // position + 1.
		  cursor.moveToPosition(position);		  
	  }
	  return result;
	}
  
}
