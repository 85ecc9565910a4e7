package com.zennolor.android.apps.mylogs.activities;

import android.app.Activity;

import com.zennolor.android.apps.mylogs.MyApplication;

/**
 * Base of the app's screens. It keeps MyApplication's current activity pointing at the screen in
 * front, which DatabaseRestoreTask builds its progress dialog on.
 */
public class MyActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.setCurrentActivity(this);
	}

	@Override
	protected void onPause() {
		clearReferences();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		clearReferences();
		super.onDestroy();
	}

	// Clears the shared reference only if it still points here.
	private void clearReferences() {
		if (this.equals(MyApplication.getCurrentActivity())) {
			MyApplication.setCurrentActivity(null);
		}
	}
}
