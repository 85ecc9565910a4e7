/*
 * Supplies an expandable navigation drawer whose groups are a flat, ordered list of label strings,
 * with placeholder labels standing in for the top banner and for section dividers. The constructor
 * builds that list and a map from group label to child labels. Each getter first turns a position
 * into a label, then looks up any children by that label. getGroupView picks a layout and icon by
 * comparing the label with the constants, so a label's text is also its identity. Expanding or
 * collapsing the Manage group is written to NavDrawerSettings so that state can be restored later.
 */
package com.zennolor.android.apps.mylogs.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolor.android.apps.mylogs.R;
import com.zennolor.android.apps.mylogs.models.FilterSettings;
import com.zennolor.android.apps.mylogs.models.NavDrawerSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainNavDrawerAdapter extends BaseExpandableListAdapter {

	/**
	 * Group labels in display order. A position in this list is the group position the expandable
	 * list view uses, and repeated placeholder labels take up several positions.
	 */
	private ArrayList<String> m_listNavGroups = new ArrayList<String>();
	/**
	 * Child labels keyed by group label. Only a group with an entry here owns children.
	 */
	private HashMap<String, List<String>> m_mapNavChildren = new HashMap<String, List<String>>();
	private final Context m_context;
	private final FilterSettings.ViewType m_viewType;
	private final boolean m_includePlotData;
	private final LayoutInflater m_li;
	
	/**
	 * Placeholder labels. getGroupView matches them to choose the banner or divider layout, and
	 * they are not shown as text.
	 */
	private static final String NAV_DRAWER_HEADER = "Nav Drawer Header";
	private static final String SECTION_HEADER = "Section Header";

	private static final String LIST_VIEW = "List View";
	private static final String CALENDAR_VIEW = "Calendar View";
	public static final String MANAGE = "Manage";
	public static final String LOG_IDS = "Logs";
	public static final String CATEGORIES = "Categories";
	public static final String EXPORT = "Export";
	public static final String BACKUP = "Backup";
	public static final String RESTORE = "Restore";
	public static final String SETTINGS = "Settings";
	public static final String ABOUT = "About";
	public static final String MY_LOGS_PRO= "My Logs pro";
	public static final String USER_GUIDE = "Users Guide";
	
	public MainNavDrawerAdapter(Context context, FilterSettings.ViewType viewType, boolean includePlotData) {
		
		m_context = context;
		m_viewType = viewType;
		m_includePlotData = includePlotData;
		m_li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initializeItems();
	}
	
	private void initializeItems() {
	
        m_listNavGroups = new ArrayList<String>();
        m_listNavGroups.add(NAV_DRAWER_HEADER);
        m_listNavGroups.add(LIST_VIEW);
        m_listNavGroups.add(SECTION_HEADER);
        m_listNavGroups.add(MANAGE);
        m_listNavGroups.add(SECTION_HEADER);
        m_listNavGroups.add(EXPORT);
        m_listNavGroups.add(SECTION_HEADER);
        m_listNavGroups.add(BACKUP);
        m_listNavGroups.add(RESTORE);
        m_listNavGroups.add(SECTION_HEADER);
        m_listNavGroups.add(SETTINGS);
        m_listNavGroups.add(USER_GUIDE);
        m_listNavGroups.add(ABOUT);
        m_listNavGroups.add(SECTION_HEADER);
        m_listNavGroups.add(MY_LOGS_PRO);
	
        // Position 1 is the view toggle and names the view the user is not in. A LIST view type
        // turns it into Calendar View, CALENDAR turns it into List View, and any other type keeps
        // the List View label added above.
        if(m_viewType == FilterSettings.ViewType.LIST){
        	m_listNavGroups.set(1, CALENDAR_VIEW);
        }
        if(m_viewType == FilterSettings.ViewType.CALENDAR){
        	m_listNavGroups.set(1, LIST_VIEW);
        }
        
        // Only Manage gets a child list, holding Logs then Categories.
        m_mapNavChildren = new HashMap<String, List<String>>();

        // Adding child data
        ArrayList<String> manageList = new ArrayList<String>();
        manageList.add(LOG_IDS);
        manageList.add(CATEGORIES);
 
        m_mapNavChildren.put(MANAGE, manageList); // Header, Child data
		
	}
	
	/**
	 * Returns the live list rather than a copy, so a caller's edits change what the adapter
	 * reports.
	 */
	public ArrayList<String> getGroups(){
		return m_listNavGroups;
	}
	
	public HashMap<String, List<String>> getChildren(){
		return m_mapNavChildren;
	}
	
	@Override
    public Object getChild(int groupPosition, int childPosition) {
        // Children are found through the group's label. Group 3 is Manage, so childPosition 1
        // resolves to Categories.
        String groupName = (String)this.getGroup(groupPosition);
        return this.m_mapNavChildren.get(groupName)
                .get(childPosition);
    }
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child and every group shares id 0, and hasStableIds returns false to match.
		return 0;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		String groupName = (String)this.getGroup(groupPosition);
		String childName = m_mapNavChildren.get(groupName).get(childPosition);
		
		// A new row is inflated on every call, and convertView is not reused.
		View v = m_li.inflate(R.layout.nav_list_item, null);

		TextView title = (TextView)v.findViewById(R.id.textLogID);
		ImageView icon = (ImageView)v.findViewById(R.id.imageView);
		
		title.setText(childName);
        
        // The last child gets the end-of-branch graphic so the connector line stops at that row.
        if(isLastChild){
        	icon.setImageResource(R.drawable.nav_expand_item_end);
        } else {
        	icon.setImageResource(R.drawable.nav_expand_item);
        }
		
		return v;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		
		String groupName = (String)this.getGroup(groupPosition);
		
		return m_mapNavChildren.get(groupName).size();
	}
	
	@Override
	public Object getGroup(int groupPosition) {
		return m_listNavGroups.get(groupPosition);
	}
	
	/**
	 * indexOf returns the first match, or -1 when the label is absent. For the repeated section
	 * placeholder that first match is position 2.
	 */
	public int getGroupPosition(String group) {
		return m_listNavGroups.indexOf(group);
	}
	
	@Override
	public int getGroupCount() {
		return m_listNavGroups.size();
	}
	
	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		String navItem = (String)this.getGroup(groupPosition);
		View v = null;
		
		// Any label starting with "Section" takes the divider layout, which gets no text or icon.
		if(navItem.startsWith("Section")){
			v = m_li.inflate(R.layout.nav_list_section_header, null);
		} else {
		
			if(navItem.equals(NAV_DRAWER_HEADER)){
				v = m_li.inflate(R.layout.nav_list_header, null);
			} else {
				v = m_li.inflate(R.layout.nav_list_item, null);
			}
	
			// The banner text is fixed and not taken from the label.
			if(navItem.equals(NAV_DRAWER_HEADER)){
				TextView title = (TextView)v.findViewById(R.id.textLogID);
	        	title.setText("My Logs");
			} else {
				
				if(!navItem.equals(SECTION_HEADER)){
			        
					TextView title = (TextView)v.findViewById(R.id.textLogID);
			        ImageView icon = (ImageView)v.findViewById(R.id.imageView);
			        ImageView iconRight = (ImageView)v.findViewById(R.id.imageViewRight);
			        
			        // The icon and title are set only when the inflated layout contains those
			        // views.
			        if(icon != null) {
			        	
			        	if(navItem.equals(CALENDAR_VIEW)){
			        		icon.setImageResource(R.drawable.menu_calendar_view);
			        	} else if(navItem.equals(LIST_VIEW)){
			        		icon.setImageResource(R.drawable.menu_list_view);
			        	} else if(navItem.equals(MANAGE)){
			        		
			        		// Only Manage shows the right-hand arrow, flipped by isExpanded. Other
			        		// rows keep the visibility that the freshly inflated layout gives that
			        		// view.
			        		icon.setImageResource(R.drawable.menu_lists);
			        		iconRight.setVisibility(ImageView.VISIBLE);
			        		if(isExpanded){
			        			iconRight.setImageResource(R.drawable.nav_collapse);
			        		} else {
			        			iconRight.setImageResource(R.drawable.nav_expand);
			        		}
			        	} else if(navItem.equals(EXPORT)){
			        		icon.setImageResource(R.drawable.menu_export);
			        	} else if(navItem.equals(BACKUP)){
			        		icon.setImageResource(R.drawable.menu_backup);
			        	} else if(navItem.equals(RESTORE)){
			        		icon.setImageResource(R.drawable.menu_restore);
			        	} else if(navItem.equals(SETTINGS)){
			        		icon.setImageResource(R.drawable.menu_settings);
			        	} else if(navItem.equals(USER_GUIDE)){
			        		icon.setImageResource(R.drawable.menu_help);
			        	} else if(navItem.equals(MY_LOGS_PRO)){
			        		icon.setImageResource(R.drawable.menu_about);
			        	} else if(navItem.equals(ABOUT)){
			        		icon.setImageResource(R.drawable.menu_about);
			        	}
			        	
			        	if(title != null){
			        		title.setText(navItem);
			        	}
			        }
				}
			}
		}
		
		return v;
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		
		return true;
	}
	
	@Override
    public void onGroupCollapsed(int groupPosition) {
        // The base call runs first. After it, only a collapse of the Manage group is recorded, as
        // false under the Manage key.
        super.onGroupCollapsed(groupPosition);
        if(m_listNavGroups.get(groupPosition).equals(MANAGE)){
        	NavDrawerSettings.setGroupExpanded(m_context, MANAGE, false);
        }
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        // Mirrors onGroupCollapsed, storing true when Manage opens.
        if(m_listNavGroups.get(groupPosition).equals(MANAGE)){
        	NavDrawerSettings.setGroupExpanded(m_context, MANAGE, true);
        }
    }
}
