package com.zennolor.android.apps.mylogs.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennolor.android.apps.mylogs.R;
import com.zennolor.android.apps.mylogs.database.DBAdapter;
import com.zennolor.android.apps.mylogs.models.FilterSettings;
import com.zennolor.android.apps.mylogs.utils.Utils;


/**
 * Manage Loggers activity.
 */
public class LoggerEntryActivity extends MyActivity {

    // Dialogs.
    private static final int DIALOG_ADD = 0;
    /**
     * The two sets of constants have separate roles. DIALOG_ADD and DIALOG_EDIT are values of
     * m_dialogType, while the *_ID constants are showDialog ids. Their values overlap (0 and 1)
     * but are never compared with each other.
     */
    private static final int DIALOG_EDIT = 1;
    private static final int DIALOG_EDIT_ID = 0;
    private static final int DIALOG_DELETE_ID = 1;
    private static final int DIALOG_UNABLE_DELETE_ID = 2;

    // Log ID List entries.
    private String[] m_loggerList;

    // Selected Log ID name.
    private String m_selectedLoggerName;

    // Add or Edit Dialog flag.
    private int m_dialogType;

    /**
     * On Create.
     *
     * @param savedInstanceState Bundle
     */
    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_loggers);

        // Set settings on Action Bar.
        final ActionBar actionBar = this.getActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        // Context Menu.
        final ListView listView = (ListView) this.findViewById(R.id.listLoggers);
        // Registering the list makes a long press on a row call onCreateContextMenu.
        this.registerForContextMenu(listView);
    }

    /**
     * On Resume.
     */
    @Override protected void onResume() {
        // The list is reloaded on every resume so that it reflects the loggers table.
        super.onResume();
        // Initialize settings.
        this.InitializeListAdapter();

    }

    /**
     * On Pause.
     */
    @Override protected void onPause() {
        super.onPause();
    }

    /**
     * Create options menu.
     *
     * @param menu Menu
     * @return boolean
     */
    @Override public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.options_loggers_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Create context menu.
     *
     * @param menu Menu
     * @param v View
     * @param menuInfo ContextMenuInfo
     */
    @Override public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.listLoggers) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The long-pressed row is remembered here. The edit and delete dialogs and the
            // delete/rename handlers all act on this name.
            this.m_selectedLoggerName = this.m_loggerList[info.position];
            final MenuInflater inflater = this.getMenuInflater();
            inflater.inflate(R.menu.context_logger, menu);
            menu.setHeaderTitle("Log ID Entry");
        }
    }

    /**
     * On Click - Context Menu item.
     *
     * @param item MenuItem
     * @return boolean
     */
    @Override public boolean onContextItemSelected(final MenuItem item) {
        super.onContextItemSelected(item);
        boolean results = false;
        switch (item.getItemId()) {
            case R.id.itemContextAddLogger:
                // Add Log ID dialog.
                this.m_dialogType = DIALOG_ADD;
                this.showDialog(DIALOG_EDIT_ID);
                break;
            case R.id.itemContextEditLogger:
                // Edit Log ID dialog.
                this.m_dialogType = DIALOG_EDIT;
                this.showDialog(DIALOG_EDIT_ID);
                break;
            case R.id.itemContextDeleteLogger:
                // The last remaining Log ID cannot be deleted, so at least one always exists.
                if (this.m_loggerList.length == 1) {
                    Toast.makeText(this, "Unable to delete. \n" + "There must be at least one Log ID.\n" + "Suggest renaming the Log ID.", Toast.LENGTH_LONG).show();
                } else {
                    // Deletion is offered only when no log entries reference this Log ID;
                    // otherwise an explanation dialog is shown.
                    final int count = DBAdapter.getLogEntryCountByLogger(this.m_selectedLoggerName);
                    if (count == 0) {
                        this.showDialog(DIALOG_DELETE_ID);
                    } else {
                        this.showDialog(DIALOG_UNABLE_DELETE_ID);
                    }
                }
                break;
            default:
                break;
        }
        return results;
    }

    /**
     * On options item selected - menu items.
     *
     * @param item Menu item
     * @return boolean - True
     */
    @Override public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.closeView();
                break;
            case R.id.itemOptionsAddLogger:
                // Add Log ID dialog.
                this.m_dialogType = DIALOG_ADD;
                this.showDialog(DIALOG_EDIT_ID);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * On Create Dialog.
     *
     * @param id Dialog ID
     * @return Dialog
     */
    @Override protected Dialog onCreateDialog(final int id) {
        // Dialogs shown through showDialog are created once per id and then reused, so per-use
        // content is set in onPrepareDialog.
        Dialog dialog;
        switch (id) {
            case DIALOG_EDIT_ID:
                // Create Add/Edit Dialog.
                dialog = this.createDialog_EditLogger();
                break;
            case DIALOG_DELETE_ID:
                // Create Delete Dialog.
                dialog = this.createDialog_DeleteLogger();
                break;
            case DIALOG_UNABLE_DELETE_ID:
                dialog = this.createDialog_UnableToDelete();
                break;
            default:
                dialog = null;
                break;
            }

        return dialog;
    }

    /**
     * On Prepare Dialog.
     *
     * @param id Dialog ID
     * @param dialog Dialog
     */
    @Override protected void onPrepareDialog(final int id, final Dialog dialog) {

        // The add/edit dialog is reused, so its text is reset on every showing.
        if (id == DIALOG_EDIT_ID) {
            final EditText textLoggerName = (EditText) dialog.findViewById(R.id.editLoggerEntry);
            // Set filter on Log name.
            final InputFilter filter = Utils.getFilenameInputFilter();
            // Names are limited to file-name characters because a Log ID is also used as a folder
            // name under the MyLogs path.
            textLoggerName.setFilters(new InputFilter[]{
                    filter
            });
            if (this.m_dialogType == DIALOG_EDIT) {
                textLoggerName.setText(this.m_selectedLoggerName);
            } else {
                // In add mode the field is cleared so text from an earlier edit does not carry
                // over.
                textLoggerName.setText("");
            }
        }
        // The delete dialog reuses the entry layout to show the selected name read-only.
        if (id == DIALOG_DELETE_ID) {
            final EditText textLoggerName = (EditText) dialog.findViewById(R.id.editLoggerEntry);
            // Set filter on Log name.
            final InputFilter filter = Utils.getFilenameInputFilter();
            textLoggerName.setFilters(new InputFilter[]{
                    filter
            });
            textLoggerName.setText(this.m_selectedLoggerName);
            textLoggerName.setFocusable(false);
            textLoggerName.setEnabled(false);
        }
    }

    /**
     * Close View.
     */
    private void closeView() {
        // Return back to calling activity.
        this.finish();
    }

    /**
     * On Click - Add log ID button.
     *
     * @param view View
     */
    public void onClick_AddLogID(final View view) {
        // Add Log ID dialog.
        this.m_dialogType = DIALOG_ADD;
        this.showDialog(DIALOG_EDIT_ID);
    }

    /**
     * Initialize list adapter from loggers in DB table.
     */
    private void InitializeListAdapter() {
        // The cursor is closed as soon as the names are copied into the array.
        final Cursor cursor = DBAdapter.getAllLoggers();
        this.m_loggerList = DBAdapter.getColumnString(cursor, "LoggerName");
        cursor.close();

        final ArrayAdapter<CharSequence> aa = new LoggerAdapter(this, R.layout.list_item_logger_view, this.m_loggerList);

        // Bind to our new adapter.
        final ListView lv = (ListView) this.findViewById(R.id.listLoggers);
        lv.setAdapter(aa);
    }

    /**
     * Create Delete Log ID Dialog.
     *
     * @return Dialog
     */
    private Dialog createDialog_DeleteLogger() {
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_logger_entry, null);

        final AlertDialog.Builder dlg = new AlertDialog.Builder(this);

        dlg.setTitle("Delete Log ID");
        dlg.setIcon(R.drawable.ic_alert);
        dlg.setView(view);
        dlg.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // Delete selected Log ID.
                DBAdapter.deleteLogger(LoggerEntryActivity.this.m_selectedLoggerName);
                // The list is reloaded before the preference update, so m_loggerList[0] is a
                // remaining Log ID and not the deleted one.
                LoggerEntryActivity.this.InitializeListAdapter();
                // A null new name tells the update that the Log ID was deleted.
                LoggerEntryActivity.this.updateUserPreferencesLoggerName(LoggerEntryActivity.this.m_selectedLoggerName, null);
            }
        });
        dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // Hide dialog.
            }
        });
        return dlg.create();
    }

    /**
     * Create unable to delete selected Log ID Dialog.
     *
     * @return Dialog
     */
    private Dialog createDialog_UnableToDelete() {
        final String message = "There are Log Entries associated with this Log ID. " + "You need to delete all associated Log Entries before deleting this Log ID.";

        final AlertDialog.Builder dlg = new AlertDialog.Builder(this);

        dlg.setIcon(android.R.drawable.ic_dialog_info);
        dlg.setTitle("Unable to Delete");
        dlg.setMessage(message);
        dlg.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // Hide dialog.
            }
        });
        return dlg.create();
    }

    /**
     * Create Edit Dialog for Add and Edit Log ID.
     *
     * @return Dialog
     */
    private Dialog createDialog_EditLogger() {
        final View entryView = LayoutInflater.from(this).inflate(R.layout.dialog_logger_entry, null);
        final EditText textLoggerName = (EditText) entryView.findViewById(R.id.editLoggerEntry);

        final AlertDialog.Builder dlg = new AlertDialog.Builder(this);

        dlg.setTitle(R.string.title_logger_entry);
        dlg.setView(entryView);
        dlg.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                String newLoggerName = textLoggerName.getText().toString();
                newLoggerName = newLoggerName.trim();
                // A name that is empty after trimming is ignored, but the list is still refreshed.
                if (newLoggerName.length() > 0) {
                    //Check if Log ID already exists.
                    if (DBAdapter.checkLoggerExists(newLoggerName)) {
                        final String message = "Log ID: " + newLoggerName + ", already exists";
                        Toast.makeText(LoggerEntryActivity.this, message, Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        if (LoggerEntryActivity.this.m_dialogType == DIALOG_ADD) {
                            if (DBAdapter.checkLoggerExists(newLoggerName) == false) {
                                // Add new Log ID if one doesn't exist.
                                DBAdapter.addLogger(newLoggerName);
                            }
                        } else if (LoggerEntryActivity.this.m_dialogType == DIALOG_EDIT) {
                            // Update Log ID.
                            final int loggerID = DBAdapter.getLogID(LoggerEntryActivity.this.m_selectedLoggerName);

                            if (DBAdapter.checkLoggerExists(newLoggerName) == false) {
                                DBAdapter.updateLogger(loggerID, newLoggerName);
                                LoggerEntryActivity.this.updateUserPreferencesLoggerName(LoggerEntryActivity.this.m_selectedLoggerName, newLoggerName);
                                // Rename Log ID folder and the attachment paths in it. For
                                // example, <MyLogs path>/Work becomes <MyLogs path>/Home.
                                Utils.renameFolder(LoggerEntryActivity.this.m_selectedLoggerName, newLoggerName);
                            }
                        }
                    }
                }
                // refresh list.
                LoggerEntryActivity.this.InitializeListAdapter();
            }
        });
        dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // Hide dialog.
            }
        });

        return dlg.create();
    }

    /**
     * This method keeps the saved filter Log ID valid. If the filter names the changed Log ID, it
     * switches to newName after a rename. After a delete (newName null), it switches to the first
     * listed Log ID. If the list is empty, the setting is left unchanged.
     */
    private void updateUserPreferencesLoggerName(final String name, final String newName) {
        // Update user preferences if name was changed.
        final FilterSettings fs = new FilterSettings(this);
        final String fsName = fs.getLogName();
        if (fsName.equals(name)) {
            if (newName == null) {
                if (this.m_loggerList.length > 0) {
                    fs.setLogName(this.m_loggerList[0]);
                    fs.commit();
                }
            } else {
                fs.setLogName(newName);
                fs.commit();
            }
        }
    }

    /**
     * Custom Adapter for the Logger listview.
     */
    private class LoggerAdapter extends ArrayAdapter<CharSequence> {
        private String[] items;

        /**
         * Constructor.
         *
         * @param context The current context.
         * @param textViewResourceId The resource ID for the layout file containing a TextView to use when instantiating views.
         * @param items The objects to represent in the ListView.
         */
        public LoggerAdapter(final Context context, final int textViewResourceId, final String[] items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        /**
         * Get View.
         *
         * @param position Position
         * @param convertView Convert View
         * @param parent View Group
         * @return View
         */
        @Override public View getView(final int position, final View convertView, final ViewGroup parent) {
            // A recycled row view is reused; a new one is inflated only when none is supplied.
            View v = convertView;
            if (v == null) {
                final LayoutInflater vi = (LayoutInflater) LoggerEntryActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_item_logger_view, null);
            }
            final String loggerName = this.items[position];
            if (loggerName != null) {
                final TextView textLoggerID = (TextView) v.findViewById(R.id.textEditLoggerID);
                textLoggerID.setText(loggerName);
            }
            return v;
        }
    }
}
