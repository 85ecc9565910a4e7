/*
 * Shows one stored log entry in read-only form. Each time the screen resumes, it loads the entry
 * using the ID from the launching intent, then fills the form fields, the rating icon and the date
 * and time, and binds the attachments to a gallery. Tapping an attachment opens it in another app
 * through a view intent, and retries as text if that launch fails. The menu and click handlers
 * close the screen, reopen the entry in LogEntryActivity for editing, or export it. initialize()
 * must run before initializeTitle() and the gallery setup, because both read the fields it fills.
 */
package com.zennolor.android.apps.mylogs.activities;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zennolor.android.apps.mylogs.R;
import com.zennolor.android.apps.mylogs.adapters.GalleryAdapter;
import com.zennolor.android.apps.mylogs.adapters.RatingsAdapter;
import com.zennolor.android.apps.mylogs.database.DBAdapter;
import com.zennolor.android.apps.mylogs.models.Attachment;
import com.zennolor.android.apps.mylogs.models.FilterSettings;
import com.zennolor.android.apps.mylogs.models.LogEntryModel;
import com.zennolor.android.apps.mylogs.providers.GenericFileProvider;
import com.zennolor.android.apps.mylogs.utils.ExportLog;
import com.zennolor.android.apps.mylogs.utils.Utils;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Log entry view activity. 
 */
public class LogViewActivity extends MyActivity {
    // Parameters passed through the intent.
    public static final String LOG_ENTRY_ID = "logEntryID"; // DB ID for log entry. 

    // Context.
    private Context m_context;

    // Log details.
    private LogEntryModel m_logEntry;
    /**
     * This and the fields below are copied from m_logEntry in initialize() on every resume.
     * m_logAttachments also backs the gallery, so a clicked position indexes straight into this
     * list.
     */
    private String m_logDate;
    private String m_loggerName;
    private String m_logTypeName;
    private String m_logItemName;
    private String m_logDetails;
    private int m_logRating;
    private List<Attachment> m_logAttachments;

    // ID for current log entry from DB.
    private long m_logEntryID;

    /**
     * On Create.
     *
     * @param savedInstanceState Bundle
     */
    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_log_attachments);

        // Set settings on Action Bar.
        final ActionBar actionBar = this.getActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
    }

    /**
     * On Resume.
     */
    @Override protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate means changes saved in the editor appear when the
        // user comes back to this screen.
        this.initialize();
        this.initializeTitle();

        // A new GalleryAdapter is set on every resume, so the gallery always shows the attachment
        // list that was just reloaded.
        Gallery gallery = (Gallery) this.findViewById(R.id.gallery);
        gallery.setAdapter(new GalleryAdapter(this, this.m_logAttachments));

        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView parent, View v, int position, long id) {
                // open intent to view attachment
                final File file = new File(LogViewActivity.this.m_logAttachments.get(position).getPath());

                // determine mime type from extension
                final String ext = LogViewActivity.this.m_logAttachments.get(position).getExtension();
                // MimeTypeMap returns null for extensions it does not know, which leaves the type
                // open to the fallbacks below.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

                // handle 3ga extension.
                if (mimeType == null && ext.equals("3ga")) {
                    // The 3ga extension has no mapping, so it gets a wildcard audio type and any
                    // audio player can offer to open it.
                    mimeType = "audio/*";
                }
                final Uri inputFileUri;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    final String authority = LogViewActivity.this.m_context.getApplicationContext().getPackageName() + ".com.zennolor.android.apps.mylogs.provider";
                    inputFileUri = GenericFileProvider.getUriForFile(LogViewActivity.this.m_context, authority, file);
                } else {
                    // On older releases a plain file URI can be handed to the viewer directly.
                    inputFileUri = Uri.fromFile(file);
                }
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Lets the receiving app read the content URI without holding storage
                    // permission itself.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(inputFileUri, mimeType);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    LogViewActivity.this.startActivity(intent);
                } catch (Exception e) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(inputFileUri, "text/*");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    try {
                        LogViewActivity.this.startActivity(intent);
                    } catch (ActivityNotFoundException notFound) {
                        // No text viewer either: the attachment can't be opened here.
                        Toast.makeText(LogViewActivity.this, "No app can open this attachment", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * On Pause.
     */
    @Override protected void onPause() {
        super.onPause();
        // Runs on every pause, so anything it releases is rebuilt by the next onResume.
        Utils.clearAllResources();
    }

    /**
     * Create options menu.
     *
     * @param menu Menu
     * @return boolean
     */
    @Override public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.options_log_view_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Options Item Selected.
     *
     * @param item MenuItem
     * @return boolean
     */
    @Override public boolean onOptionsItemSelected(final MenuItem item) {
        super.onContextItemSelected(item);
        boolean results = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation just finishes this screen and returns to whichever activity
                // started it.
                this.closeView();
                // Only the home case reports the item as handled; the edit and share cases return
                // false even though they act.
                results = true;
                break;
            case R.id.itemEdit:
                // Opens the editor in edit mode for this entry.
                this.addLogEntry(LogEntryActivity.EDIT_ENTRY);
                break;
            case R.id.itemShare:
                this.exportLogEntry();
                break;
            default:
                break;
            }
        return results;
    }

    /**
     * Close View.
     */
    private void closeView() {
        // Return back to calling activity.
        this.finish();
    }

    /**
     * On Click - Edit - Executes when user clicks to edit the log entry.
     *
     * @param view View
     */
    public void onClick_Edit(final View view) {
        // Edit Log.
        this.addLogEntry(LogEntryActivity.EDIT_ENTRY);

    }

    /**
     * On Click - Export.
     *
     * @param view View
     */
    public void onClick_Export(final View view) {
        this.exportLogEntry();
    }

    /**
     * Open the log entry activity for this log entry.
     *
     * @param activityType Add or Edit activity.
     */
    private void addLogEntry(final int activityType) {
        // Open log entry.
        final Intent intent = new Intent().setClass(this, LogEntryActivity.class);
        // The editor reads the same LOG_ENTRY_ID key, so it opens this exact database row.
        // ACTIVITY_TYPE tells it to edit rather than add.
        intent.putExtra(LogEntryActivity.ACTIVITY_TYPE, activityType);
        intent.putExtra(LOG_ENTRY_ID, this.m_logEntryID);
        this.startActivity(intent);
    }

    /**
     * Initialize activity parameters.
     */
    private void initialize() {
        // Kept so the anonymous gallery listener can reach a Context for the package name and the
        // FileProvider call.
        this.m_context = this;
        final Intent intent = this.getIntent();
        // The default of -1 applies when the launching intent carries no ID.
        this.m_logEntryID = intent.getLongExtra(LOG_ENTRY_ID, -1); // -1 is error value.

        final LogEntryModel logEntry = DBAdapter.getLogEntry(this.m_logEntryID);
        this.m_logEntry = logEntry;
        this.m_logDate = logEntry.getDate();
        this.m_loggerName = logEntry.getLogName();
        this.m_logTypeName = logEntry.getLogType();
        this.m_logItemName = logEntry.getLogItem();
        this.m_logDetails = logEntry.getDescription();
        this.m_logRating = logEntry.getLogRating();
        this.m_logAttachments = logEntry.getAttachmentList();
    }

    /**
     * Initialize view details from log entry.
     */
    private void initializeTitle() {
        // Stored dates are text in this pattern. They are parsed here and then re-rendered with
        // the user's own day and time formats from Utils.
        final DateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final DateFormat timeFormat = Utils.getTimeFormat(this);
        final DateFormat dayFormat = Utils.getDayFormat(this);

        final FilterSettings fs = new FilterSettings(this);
        // When the log filter is enabled, the Log ID row is hidden. Otherwise the row shows the
        // entry's logger name.
        if (fs.isLogEnabled()) {
            final LinearLayout llLogID = (LinearLayout) this.findViewById(R.id.llLogID);
            llLogID.setVisibility(View.GONE);
        } else {
            final EditText edLogID = (EditText) this.findViewById(R.id.editLogID);
            edLogID.setText(this.m_loggerName);
        }

        final EditText tvLogType = (EditText) this.findViewById(R.id.editLogType);
        tvLogType.setText(this.m_logTypeName);
        final EditText tvLogItem = (EditText) this.findViewById(R.id.editLogItem);
        tvLogItem.setText(this.m_logItemName);
        final EditText tvLogDescr = (EditText) this.findViewById(R.id.editLogDetails);
        tvLogDescr.setText(this.m_logDetails);

        final ImageView ivLogIcon1 = (ImageView) this.findViewById(R.id.imgIcon1);

        // A rating of 0 or less hides the icon. A positive rating is mapped by RatingsAdapter to a
        // drawable resource that shows the stars.
        if (this.m_logRating > 0) {
            ivLogIcon1.setVisibility(View.VISIBLE);
            final int ratingsResourceID = RatingsAdapter.getRatingID(this.m_logRating);
            ivLogIcon1.setImageResource(ratingsResourceID);
        } else {
            ivLogIcon1.setVisibility(View.GONE);
        }

        final TextView tvLogDate = (TextView) this.findViewById(R.id.textLogDate);
        final TextView tvLogTime = (TextView) this.findViewById(R.id.textLogTime);

        Date dateLog = null;
        try {
            // The parse succeeds only if m_logDate follows the exact pattern above. If it throws,
            // the exception is only printed and dateLog stays null.
            dateLog = dbDateFormat.parse(this.m_logDate);

        } catch (final ParseException e) {
            e.printStackTrace();
        }
        // The same parsed Date feeds both views, so the shown day and time always come from one
        // stored value.
        final String displayDate = dayFormat.format(dateLog);
        final String displayTime = timeFormat.format(dateLog);

        tvLogDate.setText(displayDate);
        tvLogTime.setText(displayTime);
    }

    /**
     * Export current log entry.
     */
    private void exportLogEntry() {
        // Built from the entry loaded at the last resume, so the export reflects what is on
        // screen. The empty array passes no extra arguments.
        final ExportLog exportLogEntry = new ExportLog(this, this.m_logEntry);
        exportLogEntry.execute(new String[0]);
    }
}
