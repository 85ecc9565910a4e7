/*
 * Robolectric tests of the data features reached from the log list's drawer and from the entry
 * view: export to CSV or HTML with optional sending, sharing one entry, backup and restore of the
 * database file, automatic backup, and how settings change summaries, dates, the calendar and list
 * rows. Tests seed entries straight into the database with seedEntry, drive screens through the
 * AppTestBase helpers, and check files under MyLogs on the shadow external storage, toasts and
 * started intents. Preferences are written before a screen opens or before backToLogList, so the
 * screen reads them when it comes up.
 */
package com.zennolor.android.apps.mylogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zennolor.android.apps.mylogs.activities.LogEntryActivity;
import com.zennolor.android.apps.mylogs.activities.LogViewActivity;
import com.zennolor.android.apps.mylogs.activities.PreferencesActivity;
import com.zennolor.android.apps.mylogs.database.DBHelper;
import com.zennolor.android.apps.mylogs.models.FilterSettings;
import com.zennolor.android.apps.mylogs.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

public class DataTest extends AppTestBase {

	/**
	 * The path is spelled out here rather than taken from Utils, so a test fails if exports move
	 * out of MyLogs/export.
	 */
	private static File exported(String name) {
		return new File(Environment.getExternalStorageDirectory(), "MyLogs/export/" + name);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** Fills in the export dialog from the drawer and confirms it. */
	private void export(boolean html, boolean email, String name) {
		drawer("Export");
		final AlertDialog dialog = latestAlert();
		// The default name must show before it is replaced; the radio buttons then choose CSV or
		// HTML, and saving to storage or sending.
		assertEquals("MyLogs_LogEntries", ((EditText) dialog.findViewById(R.id.editExportName)).getText().toString());
		((RadioButton) dialog.findViewById(html ? R.id.rdbFileTypeHtml : R.id.rdbFileTypeCsv)).setChecked(true);
		((RadioButton) dialog.findViewById(email ? R.id.rdbExportEmail : R.id.rdbExportSDCard)).setChecked(true);
		((EditText) dialog.findViewById(R.id.editExportName)).setText(name);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void exportWritesFilteredRowsAsCsvOrSendsHtml() throws Exception {
		seedEntry("2024-03-05 14:30:00", "Exercise", "Run", "Park, then river", 0, null);
		seedEntry("Business Log", "2024-03-06 09:00:00", "Work", "Meeting", "Budget", 0, null);
		// The filter is committed before the list opens, so export writes only My Log's rows and
		// Business Log's Budget is left out.
		final FilterSettings fs = new FilterSettings(app);
		fs.setLogName("My Log");
		fs.commit();
		openLogList();
		export(false, false, "runs");
		final String csv = read(exported("runs.csv"));
		// A field holding a comma is quoted whole by default.
		assertTrue(csv.contains("\"Park, then river\""));
		assertFalse(csv.contains("Budget"));

		// With prefDelimiter on, the same details come out as two quoted fields split at the
		// comma, the leading space kept on the second.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefDelimiter", true).commit();
		export(false, false, "split");
		assertTrue(read(exported("split.csv")).contains("\"Park\",\" then river\""));

		// HTML with email still writes the file, then sends it through a chooser whose inner send
		// intent carries a content URI from the app's file provider.
		export(true, true, "mail");
		assertTrue(read(exported("mail.html")).contains("Park, then river"));
		final Intent chooser = shadowOf(logList.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/html", send.getType());
		final Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(app.getPackageName() + ".com.zennolor.android.apps.mylogs.provider", stream.getAuthority());
		assertTrue(stream.getPath().endsWith("/MyLogs/export/mail.html"));
	}

	@Test
	public void exportThatCannotWriteItsFileFailsAndSendsNothing() throws Exception {
		seedEntry("2024-03-05 14:30:00", "Exercise", "Run", "Morning run", 0, null);
		openLogList();
		// Folders stand where the files would be written.
		assertTrue(exported("runs.csv").mkdirs());
		assertTrue(exported("mail.html").mkdirs());
		// Both formats must report the failure, and the email path must start no activity when its
		// file could not be written.
		export(false, false, "runs");
		assertEquals("Export failed", ShadowToast.getTextOfLatestToast());
		export(true, true, "mail");
		assertEquals("Export failed", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(logList.get()).getNextStartedActivity());
	}

	@Test
	public void exportNameRefusesFileNameCharacters() {
		openLogList();
		drawer("Export");
		final EditText name = (EditText) latestAlert().findViewById(R.id.editExportName);
		name.setText("my/logs:2024|a*b?");
		// From "my/logs:2024|a*b?" the filter removes /, :, |, * and ?, leaving "mylogs2024ab".
		assertEquals("mylogs2024ab", name.getText().toString());
	}

	@Test
	public void sharingEntryZipsAttachmentsOrSendsText() throws Exception {
		// One entry has a text attachment and the other none, so both share types are covered.
		final long withFile = seedEntry("2024-03-05 14:30:00", "Exercise", "Run", "Morning run", 0, "route");
		final long plain = seedEntry("2024-03-06 14:30:00", "Notes", "General", "Just text", 0, null);

		final LogViewActivity view = viewOf(withFile);
		shadowOf(view).clickMenuItem(R.id.itemShare);
		idle();
		Intent send = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/zip", send.getType());
		// The shared text ends with category / subcategory, a line break, then the details.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Exercise / Run\nMorning run"));
		// The zip is written to MyLogs/export/temp and holds each attachment under its name and
		// extension, here route.txt.
		try (ZipFile zip = new ZipFile(exported("temp/attachments.zip"))) {
			assertEquals("contents of route", new String(zip.getInputStream(zip.getEntry("route.txt")).readAllBytes(), "UTF-8"));
		}

		final LogViewActivity second = viewOf(plain);
		// The second view is shared through the control that shows Share rather than through the
		// menu item.
		tapText(second, "Share");
		send = shadowOf(second).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("Notes / General\nJust text"));
	}

	private LogViewActivity viewOf(long id) {
		return Robolectric.buildActivity(LogViewActivity.class,
				new Intent(app, LogViewActivity.class).putExtra("logEntryID", id)).setup().get();
	}

	private void drawerConfirm(String item) {
		drawer(item);
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
	}

	private static File backup() {
		// Backups go to MyLogs/backups/MyLogs.db.
		return new File(Utils.getMyLogsPath(), "backups/MyLogs.db");
	}

	@Test
	public void backupCopiesTheDatabase() throws Exception {
		seedEntry("2024-03-05 14:30:00", "Exercise", "Run", "Morning run", 0, null);
		openLogList();
		drawerConfirm("Backup");
		assertEquals("Database backup successful!", ShadowToast.getTextOfLatestToast());
		// Byte-for-byte equality with the live database file shows the backup is a copy of it.
		assertArrayEquals(Files.readAllBytes(app.getDatabasePath(DBHelper.DATABASE_NAME).toPath()),
				Files.readAllBytes(backup().toPath()));
	}

	@Test
	public void restoreBringsBackTheBackupAndReloadsTheList() throws Exception {
		seedEntry("2024-03-05 14:30:00", "Exercise", "Run", "Morning run", 0, null);
		openLogList();
		drawerConfirm("Backup");
		// This entry comes after the backup, so restore must drop it: two rows before, one after.
		seedEntry("2024-03-06 14:30:00", "Notes", "General", "After the backup", 0, null);
		// The list is resumed so it picks up the entry seeded behind it.
		final ListView rows = (ListView) backToLogList().findViewById(R.id.listLogView);
		assertEquals(2, rows.getAdapter().getCount());

		drawerConfirm("Restore");
		assertEquals("Database restored!", ShadowToast.getTextOfLatestToast());
		// The same activity is read again after restore, so the list must reload without the
		// screen being reopened.
		final ListView restored = (ListView) logList.get().findViewById(R.id.listLogView);
		assertEquals(1, restored.getAdapter().getCount());
		assertEquals("Morning run", rowText(restored, 0, R.id.textLogDescription));
	}

	@Test
	public void restoreWithoutBackupFails() {
		openLogList();
		// A fresh database has no backup file, so restore reports failure.
		drawerConfirm("Restore");
		assertEquals("Database restore failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoBackupAfterTheSetNumberOfSavedEntries() {
		// The count is stored as a string; with "2" the second saved entry triggers the backup,
		// and the check at the top of each pass proves the first save makes none.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefAutoBackup", "2").commit();
		openLogList();
		for (int entry = 1; entry <= 2; entry++) {
			assertFalse(backup().exists());
			tapText(logList.get(), "Add");
			// startNext pauses the list before the entry screen opens and backToLogList resumes
			// it, as on a device.
			final LogEntryActivity add = startNext(logList.get(), LogEntryActivity.class).get();
			((TextView) add.findViewById(R.id.txtLogDetails)).setText("Entry " + entry);
			shadowOf(add).clickMenuItem(R.id.itemSave);
			idle();
			backToLogList();
		}
		assertTrue(backup().exists());
	}

	@Test
	public void settingsScreenShowsSummaries() {
		final PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		final List<String> summaries = new ArrayList<>();
		for (String key : Arrays.asList("prefAutoBackup", "prefListView", "prefCalendarWeekStart",
				"prefTimeFormat", "prefDateFormat")) {
			summaries.add(settings.findPreference(key).getSummary().toString());
		}
		// With nothing stored these are the defaults: five entries, grouped by day, Sunday, and
		// sample time and date in the default formats.
		assertEquals(Arrays.asList("Backup after every 5 entries", "Grouped by day", "Sunday", "1:00 PM",
				"12/31/2012"), summaries);
		final ListPreference week = (ListPreference) settings.findPreference("prefCalendarWeekStart");
		// Changing the value updates its summary at once: 2 shows as Monday.
		week.setValue("2");
		assertEquals("Monday", week.getSummary().toString());
	}

	@Test
	public void dateAndTimeSettingsChangeTheEntryView() throws Exception {
		final long id = seedEntry("2024-03-05 14:30:00", "Exercise", "Run", "Morning run", 0, null);
		// Overriding the system settings makes the view use the stored pattern and 24-hour time,
		// so 2024-03-05 14:30:00 shows as 05 Mar 2024 and 14:30.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefOverrideSystemSettings", true)
				.putString("prefDateFormat", "dd MMM yyyy").putBoolean("prefTimeFormat", true).commit();
		final LogViewActivity view = viewOf(id);
		assertEquals("05 Mar 2024", LogEntryTest.text(view, R.id.textLogDate));
		assertEquals("14:30", LogEntryTest.text(view, R.id.textLogTime));
	}

	@Test
	public void weekStartMondayMovesTheCalendarsFirstColumn() {
		// Week start 2 puts Monday in the first header cell; the view type is stored in the filter
		// before the list opens so the calendar is shown.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefCalendarWeekStart", "2").commit();
		final FilterSettings fs = new FilterSettings(app);
		fs.setViewType(FilterSettings.ViewType.CALENDAR);
		fs.commit();
		final GridView days = (GridView) openLogList().findViewById(R.id.gridView2);
		assertEquals("Mon", ((TextView) days.getAdapter().getView(0, null, days)
				.findViewById(R.id.textViewDayOfWeek)).getText().toString());
	}

	@Test
	public void attachmentAndDetailsLimitSettingsChangeTheRows() throws Exception {
		seedEntry("2024-03-05 14:30:00", "Exercise", "Run",
				"A long morning run along the river and back through the park", 0, "route");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefShowAttachments", true).commit();
		final ListView rows = (ListView) openLogList().findViewById(R.id.listLogView);
		// With attachments shown, a row's description ends with a numbered list of each
		// attachment's name and extension.
		assertTrue(rowText(rows, 0, R.id.textLogDescription).endsWith("\n\nAttachments:\n1) route (txt)"));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefShowAttachments", false)
				.putBoolean("prefLogDetailsLimit", true).commit();
		// The list is resumed so it reads the changed preferences; rows is still the same
		// ListView.
		backToLogList();
		// With the limit on, the details are cut to their first 49 characters followed by three
		// dots.
		assertEquals("A long morning run along the river and back throu...", rowText(rows, 0, R.id.textLogDescription));
	}
}
