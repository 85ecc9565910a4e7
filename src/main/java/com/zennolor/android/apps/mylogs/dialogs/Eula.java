/*
 * Decides at screen start whether the agreement must still be shown. show returns true at once
 * when the stored flag is set; otherwise it opens the dialog and returns false before the user
 * answers, and a later accept writes the flag so the next call returns true.
 */
package com.zennolor.android.apps.mylogs.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.zennolor.android.apps.mylogs.R;

/**
 * Shows the end-user agreement until it is accepted. Acceptance is kept in the app's preference
 * file; refusing finishes the activity.
 */
public class Eula {

	private static final String PREF_EULA_ACCEPTED = "eula.accepted";

	public static boolean show(final Activity activity) {
		final SharedPreferences prefs = activity.getSharedPreferences(
				activity.getString(R.string.pref_mylogs), Activity.MODE_PRIVATE);
		if (prefs.getBoolean(PREF_EULA_ACCEPTED, false)) {
			return true;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.eula_title);
		builder.setMessage(R.string.eula_text);
		// Without this, back or an outside tap would close the dialog with neither choice made,
		// leaving the flag unset and the activity running.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// commit writes synchronously, so the flag is stored before the dialog closes.
				prefs.edit().putBoolean(PREF_EULA_ACCEPTED, true).commit();
			}
		});
		builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		builder.create().show();
		return false;
	}
}
