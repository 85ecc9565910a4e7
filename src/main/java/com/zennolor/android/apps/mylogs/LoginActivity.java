package com.zennolor.android.apps.mylogs;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zennolor.android.apps.mylogs.utils.Utils;

/**
 * Entry activity with no visible content. Once permissions are in place it opens
 * LogEntriesActivity. When it resumes without a new intent, it finishes.
 */
public class LoginActivity extends Activity {
	
	public static final String VIEW_TYPE = "viewType"; // Passed to Intent that start a data entry activity
	
	private boolean m_newIntent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		
		// If application goes through the lifecycle then this value is set so
		// a new intent is generated when it resumes.  Otherwise it just finishes().
		m_newIntent = true;
	}

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		m_newIntent = true;
	}
    
    @Override
	protected void onResume() {
    	super.onResume();
	
		// If permissions are still missing, startup waits for onRequestPermissionsResult.
		if (Utils.checkAndRequestPermissions(this)) {
			startMyLogs();
		}
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
											String[] permissions, int[] grantResults) {
		// Only request code 1 is handled. Any other code does nothing.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty, and nothing was granted.
				boolean granted = grantResults.length > 0;
				if (grantResults.length > 0) {
					// One denied permission sets granted to false, and it stays false for the rest
					// of the loop.
					for (int gr : grantResults) {
						if (gr == PackageManager.PERMISSION_GRANTED) {
							if (granted)
								granted = true;
							else
								granted = false;
						}
						else
							granted = false;
					}
				}
				if (granted) {
					// permission was granted, yay! Do the
					// task you need to do.
					startMyLogs();
				} else {
					// permission denied, boo! Disable the
					// functionality that depends on this permission.
					finish();
				}
			}
		}
	}
	
    private void startMyLogs() {
    	// This is set in onCreate and onNewIntent and cleared here, so each intent opens the log
    	// list only once.
    	if (m_newIntent) {
    		// This will only be true after the application has been moved to the background
    		// and then resumes, ie. the intent is generated in onResume();
    		m_newIntent = false;
    		
    		viewLogEntries();
    	} else {
    		// In this case this activity was resumed probably due to closing an activity
    		// that was called from here.  Finish this activity and continue with underlying activi
        	finish();
    	}
    }
    
    private void viewLogEntries()
    {
    	Intent intent = new Intent().setClass(this, LogEntriesActivity.class);
    	// With CLEAR_TOP, an existing LogEntriesActivity in the task is brought forward by closing
    	// the activities above it.
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
    }

}
