/*
 * Feeds an ExpandableListView with log types as groups and, under each, the log items of that
 * type. Groups come from the cursor passed to the constructor, which is repositioned on every
 * lookup. Children come from a fresh DBAdapter query each time a count or a child is needed, and
 * each of those cursors is closed before returning. Both kinds of row are inflated anew on every
 * call, and a row is marked "T" when DBAdapter reports a template for its type or item.
 */
package com.zennolor.android.apps.mylogs.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zennolor.android.apps.mylogs.R;
import com.zennolor.android.apps.mylogs.database.DBAdapter;

/**
 * Group and child ids are plain positions.
 */
public class CategoryAdapter extends BaseExpandableListAdapter 
{
	private int iLogType;
	
	private Context m_context;		
	private DBAdapter m_dbAdapter;
	private Cursor m_groupCursor;
	
	
	/**
	 * The cursor must contain the LogItemTypesName and _id columns; this class reads it but never
	 * closes it.
	 */
	public CategoryAdapter(Context context, DBAdapter dbAdapter, Cursor cursor) 
	{
    	m_context = context;
    	m_dbAdapter = dbAdapter;
    	m_groupCursor = cursor;
    	iLogType = m_groupCursor.getColumnIndex("LogItemTypesName");
    }

    
	/**
	 * Reads the group's _id, requeries that type's items and returns the name at childPosition; as
	 * a side effect it moves the shared group cursor.
	 */
	public Object getChild(int groupPosition, int childPosition) 
    {
    	int iGroupID = m_groupCursor.getColumnIndexOrThrow("_id");
    	m_groupCursor.moveToPosition(groupPosition);
    	int groupID = m_groupCursor.getInt(iGroupID);    	
    	Cursor cursor = DBAdapter.getLogItemsByType(groupID);
    	cursor.moveToPosition(childPosition);
    	int iLogItem = cursor.getColumnIndex("LogItemName");
    	String logItem = cursor.getString(iLogItem);
    	cursor.close();
        return logItem;
    }

    
    public long getChildId(int groupPosition, int childPosition) 
    {
        return childPosition;
    }

    
    /**
     * Runs a separate query only to count the items of the group's type.
     */
    public int getChildrenCount(int groupPosition) 
    {
    	int iGroupID = m_groupCursor.getColumnIndexOrThrow("_id");
    	m_groupCursor.moveToPosition(groupPosition);
    	int groupID = m_groupCursor.getInt(iGroupID);    	
    	Cursor cursor = DBAdapter.getLogItemsByType(groupID);
    	int count = cursor.getCount();
    	cursor.close();
        return count;
    }

    
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) 
    {
		// convertView is ignored, so every child row is inflated again.
		View rowView = View.inflate(m_context, R.layout.list_child_row_log_item,null);
    	String logType = this.getGroup(groupPosition).toString();
    	String logItem = (String) this.getChild(groupPosition, childPosition);
    	
    	TextView tvLogItem = (TextView)rowView.findViewById(R.id.txtChildLogItem);
    	TextView tvTemplate = (TextView)rowView.findViewById(R.id.txtTemplate);
    	
    	tvLogItem.setText(logItem);
    	
    	// A positive template id for the type and item pair marks the child with "T"; an id of 0
    	// or less shows nothing.
    	int templateID = DBAdapter.getTemplateID(logType, logItem);
    	if(templateID > 0)
    		tvTemplate.setText("T");
    	else tvTemplate.setText("");
    	
		return rowView;
    }

    
    /**
     * Moves the shared group cursor to the group and returns its type name.
     */
    public Object getGroup(int groupPosition) 
    {
    	m_groupCursor.moveToPosition(groupPosition);
    	String logType = m_groupCursor.getString(iLogType);
		return logType;
    }

    
    public int getGroupCount() 
    {
        return m_groupCursor.getCount();
    }
    

    public long getGroupId(int groupPosition) 
    {
        return groupPosition;
    }

    
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
    {
    	View rowView = View.inflate(m_context, R.layout.list_group_row_log_type, null);    	    	
    	String logType = this.getGroup(groupPosition).toString();
    	
        TextView txtTemplate = (TextView)rowView.findViewById(R.id.txtTemplate);    	
    	TextView tvLogType = (TextView)rowView.findViewById(R.id.textGroupLogType);
    	TextView tvExpander = (TextView)rowView.findViewById(R.id.txtExpander);
    	TextView txtMore = (TextView)rowView.findViewById(R.id.txtMore);
    	TextView txtSpace = (TextView)rowView.findViewById(R.id.txtSpace);
    	
    	tvLogType.setText(logType);
    	
    	// An expanded group shows an en dash and a collapsed group shows a plus sign.
    	if(isExpanded)
    		tvExpander.setText("\u2013");
    	else
    		tvExpander.setText("+");
    	
    	// An empty item name asks for the template of the type itself. A collapsed group whose
    	// items have templates always shows "T" and a down arrow; in every other case "T" reflects
    	// only the type's own template.
    	int logTypeTemplateID = DBAdapter.getTemplateID(logType, "");
    	boolean isLogItemsHasTemplates = DBAdapter.checkLogItemsForTemplates(logType);    	
    	if(isLogItemsHasTemplates && isExpanded)
    	{
    		if(logTypeTemplateID == 0)
    			txtTemplate.setText("");
    		else txtTemplate.setText("T");
    		txtMore.setVisibility(View.INVISIBLE);
    	}
    	else if(isLogItemsHasTemplates && !isExpanded)
    	{
    		txtTemplate.setText("T");
    		txtMore.setText("\u2193");
    		txtMore.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		if(logTypeTemplateID == 0)
    			txtTemplate.setText("");
    		else txtTemplate.setText("T");
    		txtMore.setVisibility(View.INVISIBLE);
    	}
    	
        return rowView;
    }

    
    public boolean hasStableIds() 
    {
        // Ids are positions, which change when categories and items are added or removed.
        return false;
    }

    
    public boolean isChildSelectable(int groupPosition, int childPosition) 
    {
        return true;
    }

}
