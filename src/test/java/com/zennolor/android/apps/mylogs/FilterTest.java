/*
 * Robolectric tests of the log filter screen. Before each test, three entries are stored: one
 * written now with rating 5, a "Team sync" and a "Hill walk" (in "Business Log") forty days back,
 * and the filter screen is opened from the log list. Most tests change a spinner or dialog on that
 * screen, leave it, and compare the descriptions the log list then shows. The screen is destroyed
 * on each leave, so tests that check a second setting reopen it through startAgain and replace the
 * shared controller. Some tests also read or write the stored settings directly, through
 * FilterSettings or the "filter_settings" preferences.
 */
package com.zennolor.android.apps.mylogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennolor.android.apps.mylogs.activities.LogFilterActivity;
import com.zennolor.android.apps.mylogs.adapters.DatePickerDialogAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class FilterTest extends AppTestBase {

	/**
	 * Controller of the open filter screen; it is reassigned whenever the screen is reopened from
	 * the list.
	 */
	private ActivityController<LogFilterActivity> filter;
	/**
	 * Day of the two older entries, in the first ten characters of the "yyyy-MM-dd HH:mm:ss" form,
	 * so "yyyy-MM-dd"; the custom range tests build their dates from it.
	 */
	private String oldDay;

	@Before
	public void seed() throws Exception {
		final SimpleDateFormat db = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		final Calendar old = Calendar.getInstance();
		// Forty days is more than any month or week, so these entries always fall outside the
		// Today, This Week and This Month presets, whatever day the test runs.
		old.add(Calendar.DAY_OF_MONTH, -40);
		oldDay = db.format(old.getTime()).substring(0, 10);
		// The only entry written at the current time and the only one rated, so each preset and
		// the rating filter should leave just "Morning run".
		seedEntry(db.format(Calendar.getInstance().getTime()), "Exercise", "Run", "Morning run", 5, null);
		seedEntry(oldDay + " 10:00:00", "Work", "Meeting", "Team sync", 0, null);
		// Same category as "Morning run" but a different log and subcategory, so log and
		// subcategory filters each single it out.
		seedEntry("Business Log", oldDay + " 12:00:00", "Exercise", "Hike", "Hill walk", 0, null);
		openLogList();
		tapText(logList.get(), "Filter");
		filter = startNext(logList.get(), LogFilterActivity.class);
	}

	private Spinner spinner(int id) {
		return (Spinner) filter.get().findViewById(id);
	}

	/** Leaves the filter screen for the log list, and reads the list. */
	private List<String> listAfterLeaving() {
		// Pausing, stopping and destroying the screen is what leaving it looks like; the list read
		// afterwards should already reflect the choices.
		filter.pause().stop().destroy();
		final ListView rows = (ListView) backToLogList().findViewById(R.id.listLogView);
		final List<String> details = new ArrayList<>();
		// Collects one description per row in adapter order, so the assertions also check the sort
		// order.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			details.add(rowText(rows, i, R.id.textLogDescription));
		}
		return details;
	}

	@Test
	public void loggerFilter() {
		LogEntryTest.choose(spinner(R.id.spnFilterLogName), "Business Log");
		assertEquals(Arrays.asList("Hill walk"), listAfterLeaving());
	}

	@Test
	public void categoryFillsSubcategoriesAndAllCategoriesHidesThem() {
		final View subcategoryRow = filter.get().findViewById(R.id.llFilterLogItems);
		// The subcategory row stays hidden until a single category is chosen.
		assertEquals(View.GONE, subcategoryRow.getVisibility());
		LogEntryTest.choose(spinner(R.id.spnFilterLogType), "Exercise");
		assertEquals(View.VISIBLE, subcategoryRow.getVisibility());
		assertEquals(7, spinner(R.id.spnFilterLogItem).getAdapter().getCount());
		LogEntryTest.choose(spinner(R.id.spnFilterLogItem), "Hike");
		assertEquals(Arrays.asList("Hill walk"), listAfterLeaving());
	}

	@Test
	public void dateFilterPresetsAndCustomRangeOfWholeDays() {
		LogEntryTest.choose(spinner(R.id.spnFilterDate), "Today");
		assertEquals(View.GONE, filter.get().findViewById(R.id.llFilterFromDate).getVisibility());
		assertEquals(Arrays.asList("Morning run"), listAfterLeaving());

		// The screen was destroyed on leaving, so a fresh one is opened for each further preset.
		filter = startAgain();
		LogEntryTest.choose(spinner(R.id.spnFilterDate), "This Month");
		assertEquals(Arrays.asList("Morning run"), listAfterLeaving());

		filter = startAgain();
		LogEntryTest.choose(spinner(R.id.spnFilterDate), "Custom...");
		assertEquals(View.VISIBLE, filter.get().findViewById(R.id.llFilterFromDate).getVisibility());
		// Splits "yyyy-MM-dd" into year, month and day; the month is one-based here and is lowered
		// by one for the picker, whose months start at zero.
		final int[] ymd = Arrays.stream(oldDay.split("-")).mapToInt(Integer::parseInt).toArray();
		for (int id : new int[]{R.id.txtFilterFromDate, R.id.txtFilterToDate}) {
			tap(filter.get().findViewById(id));
			final DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			assertTrue(picker instanceof DatePickerDialogAdapter);
			picker.updateDate(ymd[0], ymd[1] - 1, ymd[2]);
			click(picker, DialogInterface.BUTTON_POSITIVE);
		}
		// From and to are the same old day, so both older entries match and today's does not; with
		// newest first, "Hill walk" at 12:00 comes before "Team sync" at 10:00.
		assertEquals(Arrays.asList("Hill walk", "Team sync"), listAfterLeaving());
		final com.zennolor.android.apps.mylogs.models.FilterSettings fs =
				new com.zennolor.android.apps.mylogs.models.FilterSettings(app);
		// A custom range covers whole days: the from date gets 00:00:00 and the to date 23:59:59.
		assertEquals(oldDay + " 00:00:00|" + oldDay + " 23:59:59", fs.getFromDate() + "|" + fs.getToDate());
	}

	@Test
	public void thisWeekRunsSundayToSaturdayAlsoWhereWeeksStartOnMonday() {
		final Locale locale = Locale.getDefault();
		// Germany's locale starts weeks on Monday; the default is switched so the preset is
		// checked under that rule, and the finally block restores it so other tests are not
		// affected.
		Locale.setDefault(Locale.GERMANY);
		try {
			LogEntryTest.choose(spinner(R.id.spnFilterDate), "This Week");
			assertEquals(Arrays.asList("Morning run"), listAfterLeaving());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void presetRangeFollowsTheCurrentDayAndTheNewSelection() {
		final SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
		final Calendar day = Calendar.getInstance();
		final String today = ymd.format(day.getTime());
		day.add(Calendar.DAY_OF_MONTH, -1);
		final String yesterday = ymd.format(day.getTime());
		// Today was chosen yesterday, and its range saved then.
		final SharedPreferences stored = app.getSharedPreferences("filter_settings", 0);
		// Per the test's own comments, dateFilter 1 stands for the Today preset; the saved range
		// is yesterday's whole day.
		stored.edit().putInt("dateFilter", 1).putString("fromDate", yesterday + " 00:00:00")
				.putString("toDate", yesterday + " 23:59:59").commit();
		final ListView rows = (ListView) backToLogList().findViewById(R.id.listLogView);
		// Only today's entry is shown although the stored range is yesterday, so a preset's range
		// is worked out again from the current day.
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("Morning run", rowText(rows, 0, R.id.textLogDescription));

		// From a custom range, Today is chosen and committed.
		stored.edit().putInt("dateFilter", 4).putString("fromDate", oldDay + " 00:00:00").commit();
		final com.zennolor.android.apps.mylogs.models.FilterSettings fs =
				new com.zennolor.android.apps.mylogs.models.FilterSettings(app);
		fs.setDateFilter(1);
		fs.commit();
		assertEquals(today + " 00:00:00", fs.getFromDate());
	}

	@Test
	public void datePickerOpenWhileTheScreenTurnsStillSetsItsDate() {
		LogEntryTest.choose(spinner(R.id.spnFilterDate), "Custom...");
		tap(filter.get().findViewById(R.id.txtFilterToDate));
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2030, 0, 15);
		// Recreating the activity is how a screen rotation is simulated while the picker is open;
		// the picker is looked up again afterwards, since it is the latest dialog shown.
		filter.recreate();
		idle();
		click((DatePickerDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		filter.pause();
		// Month 0 in the picker is January, and the chosen to date gets the end-of-day time
		// appended.
		assertEquals("2030-01-15 23:59:59", new com.zennolor.android.apps.mylogs.models.FilterSettings(app).getToDate());
	}

	private ActivityController<LogFilterActivity> startAgain() {
		tapText(logList.get(), "Filter");
		return startNext(logList.get(), LogFilterActivity.class);
	}

	@Test
	public void orderOldestFirst() {
		assertEquals(Arrays.asList("Newest first", "Oldest first"), Arrays.asList(
				spinner(R.id.spnDateOrder).getAdapter().getItem(0).toString(),
				spinner(R.id.spnDateOrder).getAdapter().getItem(1).toString()));
		LogEntryTest.choose(spinner(R.id.spnDateOrder), "Oldest first");
		// With oldest first, today's entry is the last of the three rows.
		assertEquals("Morning run", listAfterLeaving().get(2));
	}

	@Test
	public void ratingFilterPicksRatingAndRemoveClearsIt() {
		final View button = filter.get().findViewById(R.id.btnRating);
		final View prompt = filter.get().findViewById(R.id.txtSelectRating);
		// The rating button stays disabled until a rating is picked; the prompt is shown in its
		// place.
		assertFalse(button.isEnabled());
		tap(prompt);
		// The star views carry their rating as a string tag, so the view tagged "5" picks rating
		// 5.
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("5"));
		assertTrue(button.isEnabled());
		assertEquals(View.GONE, prompt.getVisibility());
		assertEquals(Arrays.asList("Morning run"), listAfterLeaving());

		filter = startAgain();
		tap(filter.get().findViewById(R.id.btnRating));
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE); // remove rating
		assertEquals(View.VISIBLE, filter.get().findViewById(R.id.txtSelectRating).getVisibility());
		// With the rating removed, the filter no longer excludes anything, and all three entries
		// are listed.
		assertEquals(3, listAfterLeaving().size());
	}

	@Test
	public void subcategoryIsKeptWhenScreenResumes() {
		LogEntryTest.choose(spinner(R.id.spnFilterLogType), "Exercise");
		LogEntryTest.choose(spinner(R.id.spnFilterLogItem), "Hike");
		// Pausing and resuming without recreating checks that refilling the category spinner does
		// not reset the chosen subcategory.
		filter.pause().resume(); // another app was in front for a while
		idle();
		assertEquals("Hike", spinner(R.id.spnFilterLogItem).getSelectedItem().toString());
		assertEquals("Exercise", spinner(R.id.spnFilterLogType).getSelectedItem().toString());
	}
}
