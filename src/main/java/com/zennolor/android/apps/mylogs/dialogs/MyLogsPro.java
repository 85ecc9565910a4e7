/*
 * Decides when to promote the Pro edition and keeps that state in a preferences file whose name
 * comes from a string resource. Each call to show reads a usage count, shows the promotion dialog
 * when that count is a positive multiple of 20, and then increments it. Either dialog button
 * stores whether the promotion stays enabled, based on the do-not-show-again checkbox. Once it is
 * off, show does nothing and the count stops growing.
 */
package com.zennolor.android.apps.mylogs.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.zennolor.android.apps.mylogs.R;

/**
 * Promotes My Logs Pro.
 */
public class MyLogsPro {
    /**
     * Returns true whenever the promotion is enabled, whether or not the dialog appeared on this
     * call, and false once it has been turned off.
     */
    public static boolean show(final Activity activity) {
        boolean dialogShown = false;

        if (showDialog(activity)) {

            // get preferences information
            Resources res = activity.getResources();
            String prefKey = res.getString(R.string.pref_mylogs);
            SharedPreferences settings = activity.getSharedPreferences(prefKey, 0);

            // get usage count
            prefKey = res.getString(R.string.pref_mylogs_usage_count);
            // The count is read before this call's increment. The first call sees 0 and shows
            // nothing, the 21st sees 20 and shows the dialog, and the 41st sees 40.
            int usageCount = settings.getInt(prefKey,  0);

            // show promotion message when usage count reaches the first or a repeat promotion count
            int countFirstPromotion = 20;
            int countRepeatPromotion = 20;

            // Both thresholds are 20, so the modulo test alone decides. 20 % 20 == 0 shows the
            // dialog, 0 is excluded by usageCount>0, and 25 is not a multiple.
            if (usageCount == countFirstPromotion || ( (usageCount>0) && usageCount%countRepeatPromotion==0) ) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                final View promoteView = inflater.inflate(R.layout.dialog_mylogspro, null);

                AlertDialog.Builder dlgPromotion = new AlertDialog.Builder(activity);
                dlgPromotion.setTitle("My Logs Pro");
                dlgPromotion.setView(promoteView);
                // Dismissing the dialog with back or an outside touch runs neither button handler.
                // The do-not-show preference is then left as it was, and the dialog appears again
                // at the next multiple.
                dlgPromotion.setCancelable(true);

                dlgPromotion.setPositiveButton("Google Play", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        viewMyLogsPro(activity);
                        CheckBox chkShow = (CheckBox) promoteView.findViewById(R.id.chkDoNotShowAgain);
                        // A checked box stores false, which makes showDialog, and therefore show,
                        // skip the promotion from then on.
                        setShowDialog(activity, !chkShow.isChecked());
                    }
                });

                dlgPromotion.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CheckBox chkShow = (CheckBox) promoteView.findViewById(R.id.chkDoNotShowAgain);
                        setShowDialog(activity, !chkShow.isChecked());
                    }
                });

                AlertDialog promoteDlg = dlgPromotion.create();
                promoteDlg.show();
            }

            incrementUsage(activity, settings);
            dialogShown = true;
        }

        return dialogShown;
    }

    private static void viewMyLogsPro(Activity activity) {
        // Opens the store listing through the market URI scheme; startActivity throws
        // ActivityNotFoundException if no installed app handles it.
        String url = "market://details?id=com.zennolor.app.mylogspro";
        Intent myLogsPro = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(myLogsPro);
    }

    /**
     * Re-reads the count instead of taking it from show, so it always stores the persisted value
     * plus one. commit writes it synchronously.
     */
    private static void incrementUsage(Context context, SharedPreferences settings) {
        String prefKey = context.getResources().getString(R.string.pref_mylogs_usage_count);

        int usageCount = settings.getInt(prefKey, 0);
        usageCount++;

        settings.edit().putInt(prefKey, usageCount).commit();
    }

    public static boolean showDialog(Context context) {
        // retrieve do-not-show 'mylogs pro' status
        Resources res = context.getResources();
        String prefKey = res.getString(R.string.pref_mylogs);
        SharedPreferences sharedPrefs = context.getSharedPreferences(prefKey, 0);

        prefKey = res.getString(R.string.pref_show_mylogspro);
        // Defaults to true, so the promotion stays enabled until a button handler stores false.
        return sharedPrefs.getBoolean(prefKey, true);
    }

    public static void setShowDialog(final Context context, boolean confirm) {
        // persist do-not-show 'mylogs pro' status
        Resources res = context.getResources();
        String prefKey = res.getString(R.string.pref_mylogs);
        SharedPreferences sharedPrefs = context.getSharedPreferences(prefKey, 0);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        prefKey = res.getString(R.string.pref_show_mylogspro);
        editor.putBoolean(prefKey, confirm);
        editor.commit();
    }
}
