/*
 * Remembers, for each group name, whether a navigation drawer group is expanded. The state is kept
 * in the default shared preferences under "prefGroupExpanded_" followed by the name. Groups that
 * were never set read as expanded.
 */
package com.zennolor.android.apps.mylogs.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class NavDrawerSettings {

    public static boolean isGroupExpanded(Context context, String groupName) {
        // open or closed
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String prefKey = "prefGroupExpanded_" + groupName;
        return sharedPrefs.getBoolean(prefKey, true);
    }

    public static void setGroupExpanded(Context context, String groupName, boolean isExpanded) {
        // persist open or closed
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        String prefKey = "prefGroupExpanded_" + groupName;
        editor.putBoolean(prefKey, isExpanded);
        // commit writes synchronously, so the state is stored before this method returns.
        editor.commit();
    }
}
