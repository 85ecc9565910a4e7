/*
 * Shows the app's settings screen from the preferences XML and keeps each list or checkbox summary
 * in step with its stored value. onCreate loads the screen and its defaults, then walks the
 * preferences through initSummary, which recurses into categories and passes leaf keys to
 * updatePreferenceSummary. initListValues then replaces the date-format and week-start labels with
 * sample renderings. While resumed, the activity listens for shared-preference changes and sends
 * each changed key to the same summary update. It also registers itself as the application's
 * current activity and clears that reference when paused or destroyed.
 */
package com.zennolor.android.apps.mylogs.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.zennolor.android.apps.mylogs.MyApplication;
import com.zennolor.android.apps.mylogs.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Show the Up button in the action bar.
		
	    ActionBar actionBar = getActionBar();		
	    assert(actionBar != null);
		actionBar.setDisplayHomeAsUpEnabled(true);
	    // The home item appears as an Up arrow without the app icon; onOptionsItemSelected handles
	    // its android.R.id.home click.
	    actionBar.setDisplayShowHomeEnabled(false);
	    
		addPreferencesFromResource(R.xml.preferences);
	    // With readAgain false, defaults from the same XML are written only if they have not been
	    // applied before, so values the user already chose are kept; the summaries below read
	    // these values.
	    PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

	    // Initialize summaries for list preferences
	    {
		    // Only top-level items are walked here; initSummary descends into categories itself.
		    for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++)
		    {
		        initSummary(getPreferenceScreen().getPreference(i));
		    }
		    initListValues();
	    }
	    	    
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		MyApplication.setCurrentActivity(this);
		// Paired with the unregister in onPause, so the listener is attached only while the screen
		// is in the foreground.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);	
	}

	@Override
	protected void onPause()
	{
		clearReferences();
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);	
	}

	@Override
	protected void onDestroy()
	{	
		clearReferences();
		super.onDestroy();
	}

	
	private void clearReferences()
	{
		Activity currActivity = MyApplication.getCurrentActivity();
		// Clears the shared reference only if it still points at this activity, so an activity
		// that became current after this one is not cleared.
		if (this.equals(currActivity))
		{
			MyApplication.setCurrentActivity(null);    
		}
	}

	
	
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key)
	{
		// Every changed key goes through the same summary update; keys it does not handle pass all
		// its checks with no effect.
		updatePreferenceSummary(key);
	}

	
	
	
	//Set the listener to handle Up button event
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{		
	    // True marks the Up click as consumed; any other item gets the superclass result.
	    boolean retVal = true;
	    
	    switch (item.getItemId())
		{
			case android.R.id.home:
				closeView();
				break;
				
			default:
				retVal = super.onOptionsItemSelected(item);
				break;
		}
		
		return retVal;
	}


	//Close the activity
	private void closeView()
	{
		finish();		
	}
		
	
	
	

	
	/**
	 * Replaces the visible labels of the date-format list with each pattern applied to one fixed
	 * sample day. It replaces the week-start labels with localized Sunday and Monday names. The
	 * stored entry values stay as the XML defined them. The date-format list must hold at least
	 * six entry values, each a valid SimpleDateFormat pattern, or this throws.
	 */
	private void initListValues()
	{
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 2012);
		cal.set(Calendar.MONTH, Calendar.DECEMBER);
		cal.set(Calendar.DAY_OF_MONTH, 31);
		
		
		ListPreference prefDateFormat = (ListPreference) findPreference("prefDateFormat");
		CharSequence[] entryValues = prefDateFormat.getEntryValues();
		CharSequence[] entries     = new CharSequence[6];
		
		DateFormat dayFormat = new SimpleDateFormat(entryValues[0].toString());
		entries[0] = dayFormat.format(cal.getTime());

		dayFormat  = new SimpleDateFormat(entryValues[1].toString());
		entries[1] = dayFormat.format(cal.getTime());
		
		dayFormat  = new SimpleDateFormat(entryValues[2].toString());
		entries[2] = dayFormat.format(cal.getTime());

		dayFormat =   new SimpleDateFormat(entryValues[3].toString());
		entries[3] = dayFormat.format(cal.getTime());
		
		dayFormat  =  new SimpleDateFormat(entryValues[4].toString());
		entries[4] = dayFormat.format(cal.getTime());
		
		dayFormat  = new SimpleDateFormat(entryValues[5].toString());
		entries[5] = dayFormat.format(cal.getTime());
				
		prefDateFormat.setEntries(entries);
		
		
		
		ListPreference prefWeekStart = (ListPreference) findPreference("prefCalendarWeekStart");
		dayFormat = new SimpleDateFormat("EEEE");
		
		entries = new CharSequence[2];
		
		// Only the weekday is changed, so EEEE yields that day's full name in the default locale;
		// entry 0 is labelled Sunday and entry 1 Monday.
		cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		entries[0] = dayFormat.format(cal.getTime());

		cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		entries[1] = dayFormat.format(cal.getTime());
		
		prefWeekStart.setEntries(entries);
		
	}

	
	/**
	 * Depth-first over categories, so nested categories work too; each leaf's key is passed on and
	 * must be non-null, since updatePreferenceSummary calls equalsIgnoreCase on it.
	 */
	private void initSummary(Preference p)
	{
	    if (p instanceof PreferenceCategory)
	    {
	        PreferenceCategory pCat = (PreferenceCategory) p;
	        for (int i = 0; i < pCat.getPreferenceCount(); i++)
	        {
	            initSummary(pCat.getPreference(i));
	        }
	    } else
	    {
	        updatePreferenceSummary(p.getKey());
	    }
	}

	
	
	/**
	 * Sets the summary for one of five known keys, matched case-insensitively; any other key
	 * changes nothing. Each branch looks the preference up again by key and casts it to the type
	 * its XML entry must have.
	 */
	private void updatePreferenceSummary(String key)
	{
				
		if(key.equalsIgnoreCase("prefAutoBackup"))
		{
			ListPreference pref = (ListPreference) findPreference(key);
			pref.setSummary("Backup after every " + pref.getEntry());								
			onContentChanged();			
		}

		
		if(key.equalsIgnoreCase("prefListView"))
		{
			ListPreference pref = (ListPreference) findPreference(key);
			pref.setSummary(pref.getEntry());								
			onContentChanged();			
		}

		
		if(key.equalsIgnoreCase("prefCalendarWeekStart"))
		{			
			ListPreference pref =  (ListPreference) findPreference(key);			
			
			DateFormat dayFormat = new SimpleDateFormat("EEEE");
			Calendar cal = Calendar.getInstance();
			// The stored value is parsed as a Calendar day-of-week number, so it must be numeric;
			// for example "2" is Calendar.MONDAY and formats with EEEE as Monday in an English
			// locale.
			cal.set(Calendar.DAY_OF_WEEK, Integer.parseInt(pref.getValue()));
			String text = dayFormat.format(cal.getTime());
				
			pref.setSummary(text);								
			onContentChanged();				
		}
		
		
		if (key.equalsIgnoreCase("prefTimeFormat"))
		{
			CheckBoxPreference pref = (CheckBoxPreference)findPreference(key);

			// Checked shows the 24-hour form as a fixed string; unchecked formats 13:00:00 with
			// "h:mm a", giving 1:00 PM in an English locale.
			if (pref.isChecked())
			{
				pref.setSummary("13:00");
			}
			else
			{
				DateFormat hourFormat = new SimpleDateFormat("h:mm a");
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, 13);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				String text = hourFormat.format(cal.getTime());
				pref.setSummary(text);				
			}
         
			onContentChanged();
		}
				
		
		if(key.equalsIgnoreCase("prefDateFormat"))
		{			
			ListPreference pref =  (ListPreference) findPreference(key);			
			// The stored value is itself the SimpleDateFormat pattern, so the summary shows the
			// same sample day the list labels were rendered from.
			String format = pref.getValue();
			
			DateFormat dayFormat = new SimpleDateFormat(format);
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, 2012);
			cal.set(Calendar.MONTH, Calendar.DECEMBER);
			cal.set(Calendar.DAY_OF_MONTH, 31);					
			
			String text = dayFormat.format(cal.getTime());
			pref.setSummary(text);				
						
			onContentChanged();
		}
	}

	
	
	
	
	/**
	 * Its public signature taking a View fits the form Android uses for an onClick handler named
	 * in a layout; it only shows a toast with fixed text.
	 */
	public void SetPasword(View view)
	{		
	
		Toast.makeText(this, "SetPasword", Toast.LENGTH_LONG).show();
		
	}
	
}
