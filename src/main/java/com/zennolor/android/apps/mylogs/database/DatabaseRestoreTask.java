/*
 * Restores the app's database from a named backup file on a background thread while a progress
 * dialog is shown. onPreExecute shows the dialog on the UI thread. doInBackground closes the
 * shared DBHelper connection, copies the backup over the live database file and reopens the
 * connection. onPostExecute dismisses the dialog, shows a centred toast and reports the outcome to
 * the listener. The file name given to the constructor selects the backup; the arguments passed to
 * execute are not used.
 */
package com.zennolor.android.apps.mylogs.database;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import com.zennolor.android.apps.mylogs.MyApplication;
import com.zennolor.android.apps.mylogs.utils.Utils;

import java.io.File;

public class DatabaseRestoreTask extends AsyncTask<String, Void, Boolean> {
    private ProgressDialog m_dlgProgress;
    private final RestoreDBCompleteListener m_restoreDBCompleteListener;
    private final String m_fileName;
    private Context m_context;

    public DatabaseRestoreTask(String fileName, RestoreDBCompleteListener restoreDBCompleteListener) {
        m_context = MyApplication.getAppContext();
        // The dialog is tied to whichever activity is current when the task is constructed.
        m_dlgProgress = new ProgressDialog(MyApplication.getCurrentActivity());
        m_fileName = fileName;
        m_restoreDBCompleteListener = restoreDBCompleteListener;
    }

    @Override
    protected void onPreExecute() {
        // show progress dialog
        m_dlgProgress.setMessage("Restoring database...");
        m_dlgProgress.show();
    }

    @Override
    protected Boolean doInBackground(String... args) {
        String sep = File.separator;
        // The live database file, the one DBHelper opens.
        File db = m_context.getDatabasePath(DBHelper.DATABASE_NAME);

        // get backup database file
        String pathMyLogs = Utils.getMyLogsPath();

        // backups directory
        String dbFilesPath = pathMyLogs + sep + DBHelper.BACKUP_RESTORE_PATH;
        File backupDBDirectory = new File(dbFilesPath);
        if (!backupDBDirectory.exists()) {
            backupDBDirectory.mkdirs();
        }

        // The backup is looked up as "<name>.db" in the backups folder, so a name of "backup1"
        // reads backup1.db. When the folder had to be created just above, the file cannot exist
        // yet and the restore reports false.
        File backupDBFile = new File(backupDBDirectory, m_fileName + ".db");

        // The connection is closed first, so that nothing it holds is written into the restored
        // file.
        DBHelper.getInstance().close();

        // copy backup database to database directory
        boolean restored = false;
        if (backupDBFile.exists())
            restored = Utils.copyFile(backupDBFile, db);

        // open a new database connection on the restored file
        DBHelper.getInstance().getDatabase();

        // False when the backup file is missing or the copy reports failure; the connection is
        // reopened in both cases.
        return restored;
    }

    protected void onPostExecute(Boolean success) {
        // dismiss progress dialog
        if (m_dlgProgress.isShowing()) {
            m_dlgProgress.dismiss();
        }

        // display message
        if (success) {
            Toast toast = Toast.makeText(m_context, "Database restored!", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            Toast toast = Toast.makeText(m_context, "Database restore failed", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        // The listener is optional: null skips the callback. It runs on the UI thread after the
        // toast.
        if (m_restoreDBCompleteListener != null)
            m_restoreDBCompleteListener.restoreDBComplete(success);
    }

    public interface RestoreDBCompleteListener {
        public void restoreDBComplete(boolean success);
    }
}
