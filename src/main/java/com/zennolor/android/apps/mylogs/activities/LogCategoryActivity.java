package com.zennolor.android.apps.mylogs.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zennolor.android.apps.mylogs.R;
import com.zennolor.android.apps.mylogs.adapters.CategoryAdapter;
import com.zennolor.android.apps.mylogs.database.DBAdapter;
import com.zennolor.android.apps.mylogs.models.FilterSettings;
import com.zennolor.android.apps.mylogs.utils.Utils;


/**
 * Screen for managing categories (log types) and their subcategories (log items) in an expandable
 * list. Long-pressing a row opens a menu to rename, delete, or manage a template. Renames are
 * carried through to the filter settings, the per-logger folders on disk and the attachment paths.
 */
public class LogCategoryActivity extends MyActivity {

	/**
	 * ADD, EDIT and DELETE are used as indexes into dlgButtons, so 0, 1 and 2 must stay in step
	 * with that array's order.
	 */
	private final int ADD = 0;			// shows Add in postive button of dialog template
	private final int EDIT = 1;			// shows Edit in postive button of dialog template	
	private final int DELETE = 2;		// shows Delete in postive button of dialog template	
	private static final String DLG_TYPE_ADD = "Add";
	private static final String DLG_TYPE_EDIT = "Edit";	
	private static final String DLG_TYPE_PASTE = "Paste";			

	private DBAdapter m_dbAdapter;			// used to access the database for the tables	
	private Cursor m_groupCursor;			// top level cursor, just holds the log types
	private Cursor m_childCursor;			// child cursor, closed on pause if set
	/**
	 * Positive-button captions for the template dialog, indexed by ADD (0 = "Add"), EDIT (1 =
	 * "Save") and DELETE (2 = "Delete").
	 */
	private String[] dlgButtons = {DLG_TYPE_ADD, "Save", "Delete"};	
	
	private CategoryAdapter mAdapter;		// Cursor adapter used to maintain data for expandable list control
	private ExpandableListView listView;	// list view used to display the main expandable list
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_log_categories);

        ActionBar actionBar = getActionBar();
        // Only documents that the theme must supply an action bar; with assertions off, a missing
        // bar fails on the next line instead.
        assert (actionBar != null);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
    } 

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_log_categories_view, menu);
        return super.onCreateOptionsMenu(menu);  
    } 

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// handle item selection    
        boolean returnValue = true;
        switch (item.getItemId()) {
		case android.R.id.home:
			closeView();
			break;
		case R.id.itemOptionsAddLogItemtType:
			onClick_AddCategory(null);
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
        }
        return returnValue;
    }	
    
	@Override
	protected void onResume() {
		super.onResume();
		// A fresh group cursor and adapter are built on every resume because onPause closes the
		// cursors.
		initializeListAdapter();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closed here and reopened by initializeListAdapter in onResume, so the two must stay
		// paired.
		m_groupCursor.close();
		if (m_childCursor != null){
			m_childCursor.close();
		}
	}
   
	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	public void onClick_AddCategory(View view){
		Dialog dlg = createDialog_AddCategory();
		dlg.show();	
	}
    
	
    private void closeView(){
    	finish();
    }

    private void InitializeLogTypeSpinner(Spinner spinner){
       	// fill the spinner with all log type names
		Cursor cursor = m_dbAdapter.getAllLogTypes();
		// The spinner positions follow the order of getAllLogTypes, the same query that feeds the
		// group cursor. This lets a group index be used directly as a spinner selection.
		String [] logTypes = m_dbAdapter.getColumnString(cursor, "LogItemTypesName"); 
		// The names have already been copied into the array, so the cursor can be closed before
		// the adapter is built.
		cursor.close();
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, logTypes);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(aa);
    }
    
    
    // ================================================================
    // Methods to handle creating, updating, and deleting records and
    // displaying the associated dialog box.
    // ================================================================

	private Dialog createDialog_LogItemEntry(int igroup, final String dlgType, final String logItemName){
		
		// create a dialog that contains all of the controls; Log Item Spinner and editbox
		LayoutInflater li = LayoutInflater.from(this);
		final View entryView = li.inflate(R.layout.dialog_log_item_entry, null);
		
		final Spinner spnCategoryView = (Spinner)entryView.findViewById(R.id.spnCategories);
		InitializeLogTypeSpinner(spnCategoryView);
		
		final TextView textLogItemName  = (TextView)entryView.findViewById(R.id.editLogItemEntry);
		// The name becomes a directory name under the MyLogs path, so input is limited to
		// characters allowed in file names.
		InputFilter filter = Utils.getFilenameInputFilter();
		textLogItemName.setFilters(new InputFilter[] { filter });
		// execute the template based on type (add, edit, delete)
		String title = dlgType;
		if (dlgType.equals(DLG_TYPE_EDIT) || (dlgType.equals(DLG_TYPE_PASTE)) ){
			textLogItemName.setText(logItemName);
			// The category is locked while renaming. The old item is looked up by the spinner's
			// category, so changing it would point the rename at the wrong row and folder.
			spnCategoryView.setEnabled(false);
		}
		else if (dlgType.equals(DLG_TYPE_ADD)){
			textLogItemName.setText("");
		}
		else {
			textLogItemName.setText("");
			title = "Subcategory";
		}
		// -1 means no group is known (Add from the menu), so the spinner keeps its first entry.
		if (igroup != -1){
			spnCategoryView.setSelection(igroup);
		}
		
		AlertDialog logItemEntryDialog =  new AlertDialog.Builder (this) 
			.setTitle(title)
			.setView(entryView) 
			// positive button
			.setPositiveButton (R.string.save, new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int whichButton) {
					// convert result of editbox to string
					String newLogItemName = textLogItemName.getText().toString();
					// Surrounding spaces are dropped; a blank name closes the dialog without
					// saving anything.
					newLogItemName = newLogItemName.trim();
					Spinner spnLogItemType = (Spinner)entryView.findViewById(R.id.spnCategories);
					String logTypeName = spnLogItemType.getSelectedItem().toString();
					int logItemTypeID = m_dbAdapter.getLogTypeID(logTypeName);
					if (newLogItemName.length() > 0){
						// The duplicate check runs on the new name, including an edit that keeps
						// the same name.
						if(m_dbAdapter.checkLogItemExists(logTypeName, newLogItemName)){
							String message = "Log Item: " + logTypeName + " / " + newLogItemName + ", already exists";
							Toast.makeText(LogCategoryActivity.this, message, Toast.LENGTH_SHORT).show();
						}
						else{
							// A null original name means this is an Add; otherwise it is a rename
							// of that item.
							if (logItemName == null){
								m_dbAdapter.addLogItem(newLogItemName, logItemTypeID);
							}
							else{
								// get the id of the old log item name, update the name with new value
								int logItemID = m_dbAdapter.getLogItemId(logItemName, logItemTypeID);
								m_dbAdapter.updateLogItem(logItemID, newLogItemName);
								// Done before the folders are renamed so the saved filter follows
								// the new name.
								updateUserPreferencesLogItemName(logItemName, newLogItemName);
								Cursor cursor = m_dbAdapter.getAllLoggers();
								String [] loggerList = m_dbAdapter.getColumnString(cursor, "LoggerName"); 
								cursor.close();	
								for (String logger : loggerList) {
									// Each logger keeps its own folder tree, <MyLogs
									// path>/<logger>/<category>/<item>. Every logger's copy is
									// renamed, e.g. .../Bob/Food/Lunch becomes
									// .../Bob/Food/Dinner, and its attachments follow.
									Utils.renameFolder(logger + "/" + logTypeName + "/" + logItemName,
											logger + "/" + logTypeName + "/" + newLogItemName);
								}
							}
							// entry was successful, update cursor and update adapter
							m_groupCursor.requery();
							mAdapter.notifyDataSetChanged();
							// reset the edit box to blank
							textLogItemName.setText("");
						}
					}

				} 
		}) 
		// negative button
		.setNegativeButton (R.string.cancel, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) { 
			} 
		}) // negative button
		.create();
		return logItemEntryDialog;
	}

	private Dialog createDialog_LogTypeEntry(final String dlgType, final String logTypeName){
		
		// create a dialog that has the Log Item Name editbox
		LayoutInflater li = LayoutInflater.from(this);
		final View entryView = li.inflate(R.layout.dialog_log_item_type_entry, null);
		
		final TextView logTypeText  = (TextView)entryView.findViewById(R.id.editLogItemTypeEntry);
		InputFilter filter = Utils.getFilenameInputFilter();
		logTypeText.setFilters(new InputFilter[] { filter });

		String title = dlgType;
		if (dlgType.equals(DLG_TYPE_EDIT) || (dlgType.equals(DLG_TYPE_PASTE)) ){
			logTypeText.setText(logTypeName);
		}
		else if (dlgType.equals(DLG_TYPE_ADD)){
			logTypeText.setText("");
		}
		else {
			logTypeText.setText("");
			title = "Category";
		}

		AlertDialog logTypeEntryDialog =  new AlertDialog.Builder (this) 
			.setTitle (title)
			.setView (entryView) 
			// positive button
			.setPositiveButton (R.string.save, new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int whichButton) {
					// convert result of editbox to string
					String newLogTypeName = logTypeText.getText().toString();
					newLogTypeName = newLogTypeName.trim();
					if (newLogTypeName.length() > 0){
						if(m_dbAdapter.checkLogTypeExists(newLogTypeName)){
							String message = "Category: " + newLogTypeName + ", already exists";
							Toast.makeText(LogCategoryActivity.this, message, Toast.LENGTH_SHORT).show();
						}
						else{
							// A null original name means Add; otherwise it is a rename of that
							// category.
							if (logTypeName == null){
								m_dbAdapter.addLogItemType(newLogTypeName);
								// by default also need a default Item entry
								int logItemTypeID = m_dbAdapter.getLogTypeID(newLogTypeName);
								// Each new category gets a default "Item" child. The delete rules
								// refuse to remove a category's last item, so every category is
								// expected to have one.
								m_dbAdapter.addLogItem("Item", logItemTypeID);
							}
							else{
								int logItemTypeID = m_dbAdapter.getLogTypeID(logTypeName);
								m_dbAdapter.updateLogType(logItemTypeID, newLogTypeName);
								// any user preference settings that are associated with
								// this name need to be updated
								updateUserPreferencesLogTypeName(logTypeName, newLogTypeName);
								// at this point the categories have been updated, but
								// any entries need to be updated, and the path name
								Cursor cursor = m_dbAdapter.getAllLoggers();
								String [] loggerList = m_dbAdapter.getColumnString(cursor, "LoggerName"); 
								cursor.close();	
								for (String logger : loggerList) {
									// Renaming a category moves the whole <logger>/<category>
									// folder, taking all its item folders and their attachments along.
									Utils.renameFolder(logger + "/" + logTypeName, logger + "/" + newLogTypeName);
								}								
							}
							// entry was successful, update cursor and update adapter
							m_groupCursor.requery();
							mAdapter.notifyDataSetChanged();
						}
					}

				} 
		}) 
		// negative button
		.setNegativeButton (R.string.cancel, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) { 
			} 
		}) // negative button
		.create();
		return logTypeEntryDialog;
	}
	
	private Dialog createDialog_Delete(String message, final String logTypeName, final String logItemName){
		
		AlertDialog deleteDialog =  new AlertDialog.Builder(this) 
			.setIcon(R.drawable.ic_alert) 
			.setTitle("Delete") 
			.setMessage(message) 
			.setPositiveButton (R.string.delete, new DialogInterface.OnClickListener() { 
				// need to delete the item and update the listview 
				public void onClick(DialogInterface dialog, int whichButton) { 
					// A subcategory comes with its category's name, a category with its name
					// alone.
					if (logItemName != null){
						m_dbAdapter.deleteLogItem(m_dbAdapter.getLogTypeID(logTypeName), logItemName);
						// A null new name tells the preference update to turn the filter off
						// rather than rename it.
						updateUserPreferencesLogItemName(logItemName, null);
					}
					else if (logTypeName != null){
						m_dbAdapter.deleteLogType(logTypeName);
						updateUserPreferencesLogTypeName(logTypeName, null);
					}
					m_groupCursor.requery();
					mAdapter.notifyDataSetChanged();
				} 
			}) 

			.setNegativeButton (R.string.cancel, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) { 
				} 
			}) 
			.create();

		return deleteDialog;
	}

	private Dialog createDialog_UnableToDelete(String message){
		AlertDialog unableDialog =  new AlertDialog.Builder(this) 
			.setIcon (android.R.drawable.ic_dialog_info) 
			.setTitle ("Unable to Delete") 
			.setMessage (message) 
			.setPositiveButton (R.string.okay, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) { 
				} 
			}) 
			.create();
		return unableDialog;
	}
	
	// ================================================================
	// Template entry methods
	// ================================================================
	private Dialog createDialog_LogTemplateEntry (final int dlgType, final String logTypeName, final String logItemName){
		LayoutInflater li = LayoutInflater.from(this);
		final View entryView = li.inflate(R.layout.dialog_log_template_entry, null);
		EditText txtTemplate = (EditText)entryView.findViewById(R.id.editTemplate);
		TextView logTypeText  = (TextView)entryView.findViewById(R.id.textLogTypeItem);	
		
		// in case of edit or delete, fill in the existing data
		if ((dlgType == EDIT) || (dlgType == DELETE)){
			String contents = m_dbAdapter.getTemplate(logTypeName, logItemName);
			txtTemplate.setText(contents);
		}
		// build the Text view; category / item (or all for category)
		String tempName = logTypeName;
		// An empty item name means a template for the whole category, e.g. the label "Food / All"
		// rather than "Food / Lunch".
		if (logItemName.length() == 0)
			tempName += " / " + "All";		// all if item name not provided
		else
			tempName =  logTypeName + " / " + logItemName;
		logTypeText.setText(tempName);
		// The label is also stored as the template's name when adding.
		final String templateName = tempName;
		
		AlertDialog templateEntryDialog =  new AlertDialog.Builder(LogCategoryActivity.this) 
		.setTitle(R.string.log_template_entry) 
		.setView(entryView) 
		// positive button
		.setPositiveButton (dlgButtons[dlgType], new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {
				if (dlgType == ADD){
					m_dbAdapter.addTemplate(logTypeName, logItemName, templateName, txtTemplate.getText().toString());
				}
				else if (dlgType == EDIT){
					int templateID = m_dbAdapter.getTemplateID(logTypeName, logItemName);
					m_dbAdapter.updateTemplate(templateID, txtTemplate.getText().toString());
				}
				else if (dlgType == DELETE){
					// remove the template reference and delete the template
					int templateID = m_dbAdapter.getTemplateID(logTypeName, logItemName);
					// The reference is removed before the template row is deleted; the id is read
					// first because it can no longer be looked up afterwards.
					m_dbAdapter.removeTemplate(logTypeName, logItemName);
					m_dbAdapter.deleteTemplate(templateID);
				}
				mAdapter.notifyDataSetChanged();
			} 
		}) 
		// negative button
		.setNegativeButton (R.string.cancel, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) { 
			} 
		}) 
		.create();
		
		return templateEntryDialog;
	}		
	
	private Dialog createDialog_AddCategory(){
		// Dialog that shows a list of items to choose from
		DialogInterface.OnClickListener diocl = new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog,int which) { 
            	Dialog dlg = null;
            	switch(which){
				case 0:     
            		dlg = createDialog_LogTypeEntry(DLG_TYPE_ADD, null);
            		dlg.show();
            		break;
            	case 1:
            		dlg = createDialog_LogItemEntry(-1, DLG_TYPE_ADD, null);
            		dlg.show();
            		break;
            	}
            	if (dlg != null)
            		dlg.show();
            }
        }; 
		AlertDialog ad = new AlertDialog.Builder(this) 
        .setTitle(R.string.add) 
        .setItems( R.array.categories_list, diocl )
        .create(); 
		return ad;
	}

	
	// ================================================================
	// Even handlers and other methods
	// ================================================================
	
	private void updateUserPreferencesLogItemName(String name, String newName){
		// if the log item name has been changed, then check for any filter settings
		FilterSettings fs = new FilterSettings(this);
		String fsName = fs.getLogItemName();
		// Only acts when the saved filter names this exact value.
		if (fsName.equals(name)){
			// been changed; needs to be updated in the filter settings
			if (newName == null){
				fs.resetLogItemFilter();
				fs.commit();
			}
			else{
				fs.setLogItemName(newName);
				fs.commit();
			}
		}		
	}
	
	private void updateUserPreferencesLogTypeName(String name, String newName){
		// if the log type name has been changed, then check for any filter settings
		FilterSettings fs = new FilterSettings(this);
		String fsName = fs.getLogTypeName();
		// Only acts when the saved filter names this exact category.
		if (fsName.equals(name)){
			// been changed; needs to be updated in the filter settings
			if (newName == null){
				fs.resetLogTypeFilter();
				fs.commit();
			}
			else{
				fs.setLogTypeName(newName);
				fs.commit();
			}
		}		
	}
	
	// initializes the list adapter used to communicate between the list view
	// and the data in the database. Uses an expandable list view where the group
	// items are the log types and the child items are the log items.
	private void initializeListAdapter() {
		
		m_groupCursor = m_dbAdapter.getAllLogTypes();		
        mAdapter = new CategoryAdapter(this, m_dbAdapter, m_groupCursor);        
        listView = (ExpandableListView) findViewById(R.id.elvCategoryList);
    	listView.setAdapter(mAdapter);
    	listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
				boolean consumed = false;
				// get the packed position for the item (from its position) and use this
				// to find out which type was picked and call the appropriate handler.
				ExpandableListView elv = (ExpandableListView)av;
				// The flat list position is converted to a packed position to tell group rows from
				// child rows and to get their indexes.
				long packedPosition = elv.getExpandableListPosition(pos);
				int itype = ExpandableListView.getPackedPositionType(packedPosition);
				int igroup = ExpandableListView.getPackedPositionGroup(packedPosition);	 // group index
				if( itype== ExpandableListView.PACKED_POSITION_TYPE_CHILD ) { 
					int ichild = ExpandableListView.getPackedPositionChild(packedPosition);
					consumed = LogCategoryActivity.this.onChildItemClick(elv, v, igroup, ichild, id);
				}
				else if(itype == ExpandableListView.PACKED_POSITION_TYPE_GROUP){
					consumed = LogCategoryActivity.this.onGroupItemClick(v, igroup, pos, id);						
				}						
				// Returning true consumes the long press; a row that is neither group nor child
				// returns false.
				return consumed;			
			}
		});
	}
	
	// called when a group item is clicked, which represents a log item type	
    private boolean onGroupItemClick(View v, final int groupPosition, int pos, long id) {

    	LinearLayout llTopLevel = (LinearLayout)v;
    	TextView cv = (TextView)llTopLevel.findViewById(R.id.textGroupLogType);

    	// The category name is read from the row's text, not from the cursor.
    	final String logTypeName = cv.getText().toString();
 		
		// An empty item name looks up the category-wide template; an id of 0 is treated as "no
		// template".
		int templateID = m_dbAdapter.getTemplateID(logTypeName, "");
		// Menu positions map to the switch cases below. Position 3 is "Add Template" or "Edit
		// Template" depending on templateID, and 4 exists only when a template is present.
		String[] choices = {"Edit", "Delete", "Add Subcategory", "Add Template"};
		if (templateID != 0){
			choices = new String[] {"Edit", "Delete", "Add Subcategory", "Edit Template", "Delete Template"};
		}
		
    	// set up dialog
 		DialogInterface.OnClickListener diocl = new DialogInterface.OnClickListener() {
            Dialog dlg;
            public void onClick(DialogInterface dialog, int which) { 
                switch (which) {
                case 0:     
                    dlg = createDialog_LogTypeEntry(DLG_TYPE_EDIT, logTypeName);
                    dlg.show();
                    break;
                case 1:     
                	// a category can only be deleted if it has no log entries and is not the last one
                	int logTypeCount = m_dbAdapter.getLogTypeCount();
                	int logEntryCount = m_dbAdapter.getLogEntryCountByType(logTypeName);
                	// Existing log entries block the delete before the last-category rule is
                	// checked.
                	if (logEntryCount > 0){
                		// there are log entries associated with this group (Log Type); unable to delete
                		String message = "There are log entries associated with this Log Type. You need to delete all associated log entries before deleting this Log Type.";  
                        dlg = createDialog_UnableToDelete(message);
                        dlg.show();
                	}
                	else if (logTypeCount == 1){
                		// user has one group at this point. unable to delete it
                		String message = "Unable to delete. There must be at least one Log Type." + 
                		"Suggest renaming to a more appropriate name";  
                        dlg = createDialog_UnableToDelete(message);
                        dlg.show();
                	}
                	else{
	                  	String message = String.format("Category: %s", logTypeName); 
	                    dlg = createDialog_Delete(message, logTypeName, null);
	                    dlg.show();
                	}
                    break;
                case 2:     
                	// add sub
            		dlg = createDialog_LogItemEntry(groupPosition, DLG_TYPE_ADD, null);
            		dlg.show();
                    break;
                case 3:
                		if (templateID == 0)
	            			dlg = createDialog_LogTemplateEntry(ADD, logTypeName, "");
	            		else
	            			dlg = createDialog_LogTemplateEntry(EDIT, logTypeName, "");
                		dlg.show();
	            		break;
             	case 4:
             			dlg = createDialog_LogTemplateEntry(DELETE, logTypeName, "");
            			dlg.show();
            			break;
                } 
            } 
        }; 
 		AlertDialog ad = new AlertDialog.Builder(this) 
 			.setTitle("Choose") 
 			.setItems(choices, diocl)
 			.create(); 

	    ad.show();
    	return true;
    }

    private boolean onChildItemClick(ExpandableListView elv, View v, final int groupPosition, int iChild, long id) {

		// This moves the shared group cursor to the pressed group so its category name can be
		// read.
		m_groupCursor.moveToPosition(groupPosition);
		int index = m_groupCursor.getColumnIndex("LogItemTypesName");
		final String logTypeName = m_groupCursor.getString(index);

		
    	LinearLayout llTopLevel = (LinearLayout)v;
    	TextView cv = (TextView)llTopLevel.findViewById(R.id.txtChildLogItem);
    	final String logItemName = cv.getText().toString();
    	
		int templateID = m_dbAdapter.getTemplateID(logTypeName, logItemName);
		// Positions map to the switch cases: 2 is Add or Edit Template, and 3 (Delete Template)
		// exists only when a template is present.
		String[] choices = {"Edit", "Delete", "Add Template"};
		if (templateID != 0){
			choices = new String[] {"Edit", "Delete", "Edit Template", "Delete Template"};
		}		
    	
    	// set up dialog
 		DialogInterface.OnClickListener diocl = new DialogInterface.OnClickListener() {
            Dialog dlg;
            public void onClick(DialogInterface dialog, int which) { 
                switch (which) {
                case 0: 
                	dlg = createDialog_LogItemEntry(groupPosition, DLG_TYPE_EDIT, logItemName);
                    dlg.show();
                    break;
                case 1:     
                	// check if category is empty, means user is trying to delete the last item
                	// and if this is the case, then tell user they cant delete it
                	int logTypeID = m_dbAdapter.getLogTypeID(logTypeName);
                	int logItemCount = m_dbAdapter.getLogItemsByTypeCount(logTypeID);
                	int logEntryCount = m_dbAdapter.getLogEntryCount(logTypeName, logItemName);
                	// Existing log entries block the delete before the last-item rule is checked.
                	if (logEntryCount > 0){
                		// there are log entries associated with this Log Item; unable to delete
                		String message = "There are log entries associated with this Log Item. " +
                		                 "You need to delete all associated log entries before deleting this Log Item.";  
                        dlg = createDialog_UnableToDelete(message);
                        dlg.show();
                	}
                	else if (logItemCount == 1){
                		// only one item in this group at this point. unable to delete it
                		String message = "Unable to delete. There must be at least one Log Item." + 
                		"Suggest renaming to a more appropriate name";  
                        dlg = createDialog_UnableToDelete(message);
                        dlg.show();
                	}
                	else{
	                    String message = String.format("Category:  %s / %s", logTypeName, logItemName);  
	                    // Both names are passed, so only this category's item is deleted and
	                    // the category stays.
	                    dlg = createDialog_Delete(message, logTypeName, logItemName);
	                    dlg.show();
                	}
                    break;
                case 2:
            		if (templateID == 0)
                		dlg = createDialog_LogTemplateEntry(ADD, logTypeName, logItemName);
            		else
                		dlg = createDialog_LogTemplateEntry(EDIT, logTypeName, logItemName);
            		dlg.show();
            		break;
             	case 3:
            			dlg = createDialog_LogTemplateEntry(DELETE, logTypeName, logItemName);
            			dlg.show();
            			break;
                } 
            } 
        }; 
 		AlertDialog ad = new AlertDialog.Builder(this) 
 			.setTitle("Choose") 
 			.setItems(choices, diocl)
 			.create(); 

	    ad.show();
    	return true;
    }
    
}
