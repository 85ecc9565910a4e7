/*
 * Static helpers read and write the app's default shared preferences, so each call looks the value
 * up again and nothing is cached. An edit counter is kept beside the user settings:
 * incrementEditsSinceBackup raises it, isTimeForAutoBackup compares it with the user's threshold,
 * and resetEditsSinceBackup sets it back to zero. Until the counter is reset, the check keeps
 * returning true. The other methods turn stored preference values, several of them strings, into
 * booleans or a date pattern, with a default for each key that was never set.
 */
package com.zennolor.android.apps.mylogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ApplicationSettings {

	/**
	 * Key of the counter in the default preferences; when the key is absent the count reads as
	 * zero.
	 */
	private static final String EDITS_SINCE_BACKUP = "editsSinceBackup";
	
	public static void incrementEditsSinceBackup(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Starts from 0 when the key is missing, so the first edit stores 1.
		int editsSinceLastBackup = sharedPrefs.getInt(EDITS_SINCE_BACKUP, 0);
		editsSinceLastBackup++;
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(EDITS_SINCE_BACKUP, editsSinceLastBackup);
		// commit writes synchronously before returning, so a check made right after this call sees
		// the new count.
		editor.commit(); // Important
	}
	
	public static boolean isTimeForAutoBackup(Context context) {
		
		boolean isTimeForAutoBackup = true;
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		int editsSinceLastBackup = sharedPrefs.getInt(EDITS_SINCE_BACKUP, 0);
		// The threshold is stored as a string and parsed; a missing key gives 5, and a value that
		// is not a number makes parseInt throw NumberFormatException.
		String prefNumberEntriesForAutoBackup = sharedPrefs.getString("prefAutoBackup", "5");
		int numberEntriesForAutoBackup = Integer.parseInt(prefNumberEntriesForAutoBackup);
		
		// Backup is due once the count reaches the threshold, not only when it exceeds it: with
		// the default 5, counts 0 to 4 give false and 5 or more give true. A threshold of 0 or
		// less is always met.
		if (editsSinceLastBackup < numberEntriesForAutoBackup ) {
			isTimeForAutoBackup = false;
		}
		
		return isTimeForAutoBackup;
	}
	
	public static void resetEditsSinceBackup(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(EDITS_SINCE_BACKUP, 0);
		// Synchronous commit so the zero is stored before the next increment reads the counter.
		editor.commit(); // Important
	}
	
	public static boolean isWeekStartDayMonday(Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String prefWeekStart = sharedPrefs.getString("prefCalendarWeekStart", "0");
		boolean isMonday = false;
		// Only the stored string "2" yields true; the default "0" and any other value give false.
		if (prefWeekStart.equalsIgnoreCase("2")) {
			isMonday = true;
		}
		return isMonday;
	}
	
	public static boolean isListViewGroupByDay(Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key defaults to "2", so without a saved choice entries are grouped by day.
		String prefListView = sharedPrefs.getString("prefListView", "2");
		boolean isGroupByDay = false;
		if (prefListView.equalsIgnoreCase("2")) {
			isGroupByDay = true;
		}
		return isGroupByDay;
	}
	
	public static boolean isListViewSingleEntries(Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String prefListView = sharedPrefs.getString("prefListView", "2");
		boolean isSingleEntries = false;
		// Reads the same key as isListViewGroupByDay: "1" selects single entries, "2" selects
		// grouping, and any other value makes both methods return false.
		if (prefListView.equalsIgnoreCase("1")) {
			isSingleEntries = true;
		}
		return isSingleEntries;
	}
	
	public static boolean useDelimiterOnExportCSV(Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean prefDelimiter = sharedPrefs.getBoolean("prefDelimiter", false);
		return prefDelimiter;
	}
	
	public static boolean showAttachmentsInLogEntry(Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean prefShowAttachments = sharedPrefs.getBoolean("prefShowAttachments", false);
		return prefShowAttachments;
	}
	
	public static boolean isLogDetailsDisplayLimit(Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean prefLogDetailsLimit = sharedPrefs.getBoolean("prefLogDetailsLimit", false);
		return prefLogDetailsLimit;
	}
	
	public static boolean isOverrideSystemSettings(Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean prefOverrideSystemSettings = sharedPrefs.getBoolean("prefOverrideSystemSettings", false);
		return prefOverrideSystemSettings;
	}
	
	public static boolean is24HourTimeFormat(Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean prefTimeFormat = sharedPrefs.getBoolean("prefTimeFormat", false);
		return prefTimeFormat;
	}

	public static String getDateFormat(Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns a pattern string rather than a formatter; "MM/dd/yyyy" when the key is unset.
		String dateFormat = sharedPrefs.getString("prefDateFormat", "MM/dd/yyyy");
		return dateFormat;
	}

}
