/*
 * Copies the live database file into a backups folder on a background thread, then reports the
 * result with a centered toast on the UI thread. The backup's base name is fixed in the
 * constructor.
 */
package com.zennolor.android.apps.mylogs.database;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import com.zennolor.android.apps.mylogs.MyApplication;
import com.zennolor.android.apps.mylogs.utils.Utils;

import java.io.File;
import java.io.IOException;

public class DatabaseBackupTask extends AsyncTask<String, Void, Boolean> {

	/**
	 * The application context is used both to look up the database path and to show toasts after
	 * the task finishes.
	 */
	private Context m_context = MyApplication.getAppContext();
	private final boolean m_showProgress;
	private final String m_filename;
	
	public DatabaseBackupTask(boolean showProgress, String filename) {
		m_showProgress = showProgress;
		m_filename = filename;
	}
	
	@Override
	protected void onPreExecute() {
		
	}

	@Override
	protected Boolean doInBackground(String... args) {

		String sep = File.separator;
		// The file DBHelper opens under DATABASE_NAME.
		File dbFile = m_context.getDatabasePath(DBHelper.DATABASE_NAME);

		String pathMyLogs = Utils.getMyLogsPath();
		String filesPath = pathMyLogs + sep + DBHelper.BACKUP_RESTORE_PATH;
		File exportDir = new File(filesPath);
		if (!exportDir.exists()) {
			exportDir.mkdirs();
		}
		
		// For example, the name "mylogs-1" gives backups/mylogs-1.db under the My Logs path.
		File backupDBFile = new File(exportDir, m_filename + ".db");
		
		boolean success = false;
		// An IOException leaves success false, so the failure is reported by the toast rather than
		// thrown.
		try {
			
			backupDBFile.createNewFile();
			success = Utils.copyFile(dbFile, backupDBFile);
		
		} catch (IOException e) {
		    
		}
		
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
	
		// Success is announced only when showProgress is set, while failure is always announced.
		if(success && m_showProgress){
			Toast toast = Toast.makeText(m_context, "Database backup successful!", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			if(!success) {
				Toast toast = Toast.makeText(m_context, "Database backup failed", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
		
	}

}
