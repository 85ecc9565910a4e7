/*
 * Drives the log entries screen against three entries seeded in the current month: two on the 3rd
 * and one on the 10th in Business Log. Each test saves FilterSettings, or sets them through menus,
 * dialogs and swipes, and then reads the rows, header and calendar back through the helpers below.
 * A filter committed before openLogList takes effect when the screen opens. A filter committed
 * later shows only after backToLogList. The calendar helpers lay the grid out at a fixed size so
 * its cells exist as child views, and cellOf turns a day of this month into a cell position.
 */
package com.zennolor.android.apps.mylogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennolor.android.apps.mylogs.activities.LogCategoryActivity;
import com.zennolor.android.apps.mylogs.activities.LogEntryActivity;
import com.zennolor.android.apps.mylogs.activities.LogViewActivity;
import com.zennolor.android.apps.mylogs.activities.LoggerEntryActivity;
import com.zennolor.android.apps.mylogs.activities.PreferencesActivity;
import com.zennolor.android.apps.mylogs.adapters.CalendarAdapter;
import com.zennolor.android.apps.mylogs.adapters.ListViewAdapter;
import com.zennolor.android.apps.mylogs.adapters.ListViewDayAdapter;
import com.zennolor.android.apps.mylogs.models.FilterSettings;
import com.zennolor.android.apps.mylogs.utils.SafeViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LogListTest extends AppTestBase {

	/** This month, as "yyyy-MM", so the calendar opens on the seeded entries. */
	private String month;
	/**
	 * Ids that seedEntry returned for the three seeded entries.
	 */
	private long run;
	private long meeting;
	private long lunch;

	/**
	 * Every date is built from month, so all entries fall in the month the calendar opens on: the
	 * 3rd holds two entries two hours apart and the 10th holds one.
	 */
	@Before
	public void seed() throws Exception {
		month = new SimpleDateFormat("yyyy-MM").format(new Date());
		// Only the run has rating 5, so a rating filter of 5 keeps that entry alone.
		run = seedEntry(month + "-03 08:00:00", "Exercise", "Run", "Morning run", 5, null);
		meeting = seedEntry(month + "-03 10:00:00", "Work", "Meeting", "Team sync", 0, null);
		lunch = seedEntry("Business Log", month + "-10 12:00:00", "Diet", "Lunch", "Salad", 0, null);
	}

	/**
	 * Looks the list up through logList on each call, so it follows whatever activity logList
	 * holds after backToLogList.
	 */
	private ListView rows() {
		return (ListView) logList.get().findViewById(R.id.listLogView);
	}

	/**
	 * Collects each row's description in adapter order and gives an empty list when there are no
	 * rows; by default the newest entry comes first, e.g. Salad, Team sync, Morning run.
	 */
	private List<String> details() {
		final List<String> details = new ArrayList<>();
		for (int i = 0; i < rows().getAdapter().getCount(); i++) {
			details.add(rowText(rows(), i, R.id.textLogDescription));
		}
		return details;
	}

	/**
	 * Builds a new FilterSettings from the app's stored settings, so a call made after a screen
	 * action reads what the screen committed.
	 */
	private FilterSettings filter() {
		return new FilterSettings(app);
	}

	/**
	 * Measures and lays out the calendar grid at exactly 1080 by 4000 pixels so the GridView
	 * creates a child view for every cell; without a layout pass getChildAt has nothing to return.
	 * Each lookup calls this again, so the layout matches the adapter's current month.
	 */
	private GridView grid() {
		final GridView grid = (GridView) logList.get().findViewById(R.id.gridViewCal);
		grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 1080, 4000);
		return grid;
	}

	/**
	 * Keeps today's month and time and changes only the day, then asks the adapter for that date's
	 * position. The result for the 3rd depends on which weekday the month starts on.
	 */
	private int cellOf(int day) {
		final CalendarAdapter cells = (CalendarAdapter) grid().getAdapter();
		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, day);
		return cells.getPosition(cal.getTime());
	}

	/** A quick fling across the screen, from (x1, y1) to (x2, y2). */
	private void swipe(float x1, float y1, float x2, float y2) {
		// Sends a down event, four evenly spaced moves 10 ms apart and an up at 50 ms through the
		// activity's dispatchTouchEvent, so its gesture handling sees the whole fling. From (350,
		// 500) to (50, 510) the moves land at x 275, 200, 125 and 50, with y going up 2.5 each
		// step. idle then runs the work the gesture posted.
		final long t = SystemClock.uptimeMillis();
		final LogEntriesActivity screen = logList.get();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 4; i++) {
			screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
					x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
		}
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2, y2, 0));
		idle();
	}

	/**
	 * Text of the calendar header, which the tests compare against monthName.
	 */
	private String monthShown() {
		return ((TextView) logList.get().findViewById(R.id.txtCalendarMonth)).getText().toString();
	}

	/**
	 * Shifts today by offset months and formats the result as full month name and year in the
	 * default locale, e.g. -1 gives last month.
	 */
	private static String monthName(int offset) {
		final Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, offset);
		return new SimpleDateFormat("MMMM yyyy").format(cal.getTime());
	}

	@Test
	public void listGroupsByDayOrShowsOneEntryPerRow() {
		openLogList();
		// With prefListView unset, the list groups entries by day.
		assertTrue(rows().getAdapter() instanceof ListViewDayAdapter);
		assertEquals(Arrays.asList("Salad", "Team sync", "Morning run"), details());
		// The 10th stands alone; the two entries of the 3rd open and close one group.
		assertEquals(Arrays.asList(2, 0, 3), Arrays.asList(rows().getAdapter().getItemViewType(0),
				rows().getAdapter().getItemViewType(1), rows().getAdapter().getItemViewType(2)));
		assertEquals(View.GONE, logList.get().findViewById(R.id.llNoLogEntries).getVisibility());

		// Setting prefListView to "1" switches to one row per entry once the screen resumes.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefListView", "1").commit();
		backToLogList();
		assertTrue(rows().getAdapter() instanceof ListViewAdapter);
		assertEquals(3, rows().getAdapter().getCount());
	}

	@Test
	public void headerShowsActiveFiltersAndEmptyPanelShowsWhenNothingMatches() {
		final FilterSettings fs = filter();
		fs.setLogTypeName("Exercise");
		fs.setLogItemName("Run");
		fs.setRatingFilter(5);
		fs.setSearchText("run");
		// Date filter 4, with a range covering only the 3rd, and the type, item, rating and search
		// settings each leave only the run.
		fs.setDateFilter(4);
		fs.setFromDate(month + "-03 00:00:00");
		fs.setToDate(month + "-03 23:59:59");
		fs.commit();
		final LogEntriesActivity screen = openLogList();
		assertEquals(Arrays.asList("Morning run"), details());
		assertEquals("Exercise", ((TextView) screen.findViewById(R.id.textLogType)).getText().toString());
		assertEquals("Run", ((TextView) screen.findViewById(R.id.textLogItem)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.imgRating).getVisibility());
		assertEquals("run", ((TextView) screen.findViewById(R.id.textSearch)).getText().toString());
		// A one-day range shows as that single date in the system's short date format.
		final Calendar third = Calendar.getInstance();
		third.set(Calendar.DAY_OF_MONTH, 3);
		assertEquals(android.text.format.DateFormat.getDateFormat(app).format(third.getTime()),
				((TextView) screen.findViewById(R.id.textDateRange)).getText().toString());

		// Changing only the search text to a word no entry contains empties the list and shows the
		// no-entries panel.
		fs.setSearchText("swim");
		fs.commit();
		backToLogList();
		assertEquals(0, rows().getAdapter().getCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.llNoLogEntries).getVisibility());
	}

	@Test
	public void loggerNavigationFiltersTheList() {
		openLogList();
		// Picking a logger by its shown name filters the list and is saved in the filter; picking
		// All Logs brings back all three entries.
		LogEntryTest.choose((Spinner) logList.get().findViewById(R.id.spnLogName), "Business Log");
		assertEquals(Arrays.asList("Salad"), details());
		assertEquals("Business Log", filter().getLogName());
		LogEntryTest.choose((Spinner) logList.get().findViewById(R.id.spnLogName), "All Logs");
		assertEquals(3, rows().getAdapter().getCount());
	}

	@Test
	public void calendarMarksDaysChangesMonthAndOpensDayEntries() {
		final LogEntriesActivity screen = openLogList();
		drawer("Calendar View");
		final SafeViewFlipper flipper = (SafeViewFlipper) screen.findViewById(R.id.vfListCalendar);
		// Flipper child 1 is the calendar and child 0 is the list.
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(monthName(0), monthShown());
		// The second grid holds the seven weekday headings.
		assertEquals(7, ((GridView) screen.findViewById(R.id.gridView2)).getAdapter().getCount());
		final View third = grid().getChildAt(cellOf(3));
		// A day cell shows its categories in two text slots, with Work first and Exercise second
		// on the 3rd; a day with no entries shows a single space.
		assertEquals("Work", ((TextView) third.findViewById(R.id.textViewItem)).getText().toString());
		assertEquals("Exercise", ((TextView) third.findViewById(R.id.TextViewItem2)).getText().toString());
		assertEquals(" ", ((TextView) grid().getChildAt(cellOf(4)).findViewById(R.id.textViewItem)).getText().toString());

		// The < and > buttons step the month back and forward.
		tapText(screen, "<");
		assertEquals(monthName(-1), monthShown());
		tapText(screen, ">");
		assertEquals(monthName(0), monthShown());

		// Clicking a day cell fills the day list below the calendar with that day's two entries.
		// The adapter items are entry ids as Integers, and the view screen receives one as its
		// logEntryID extra.
		grid().performItemClick(grid().getChildAt(cellOf(3)), cellOf(3), 0);
		idle();
		final ListView day = (ListView) screen.findViewById(R.id.listDayLogs);
		assertEquals(2, day.getAdapter().getCount());
		day.performItemClick(null, 1, 0);
		final Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(LogViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(((Integer) day.getAdapter().getItem(1)).longValue(), open.getLongExtra("logEntryID", -1));
	}

	@Test
	public void swipesFlipViewsInStepAndChangeMonth() throws Exception {
		// With ascending order, this 2024 entry becomes the top row, so swiping to the calendar
		// opens on March 2024.
		seedEntry("2024-03-05 14:30:00", "Notes", "General", "Old note", 0, null);
		FilterSettings fs = filter();
		fs.setDateOrderAscending();
		fs.commit();
		final LogEntriesActivity screen = openLogList();
		final SafeViewFlipper flipper = (SafeViewFlipper) screen.findViewById(R.id.vfListCalendar);
		swipe(350, 500, 50, 510); // left: the calendar opens on the month of the top row
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals("March 2024", monthShown());
		// The swipe also saves the chosen view type in the filter.
		assertEquals(FilterSettings.ViewType.CALENDAR, filter().getViewType());

		// The vertical swipes have to start on the grid, so its window position offsets the
		// points: up moves to the next month and down to the previous one.
		final int[] at = new int[2];
		screen.findViewById(R.id.gridViewCal).getLocationInWindow(at);
		swipe(at[0] + 150, at[1] + 200, at[0] + 160, at[1] + 20); // up: next month
		assertEquals("April 2024", monthShown());
		swipe(at[0] + 150, at[1] + 20, at[0] + 160, at[1] + 200); // down: previous month
		assertEquals("March 2024", monthShown());

		swipe(50, 500, 350, 510); // right: back to the list
		assertEquals(0, flipper.getDisplayedChild());
		assertEquals(FilterSettings.ViewType.LIST, filter().getViewType());
	}

	@Test
	public void searchFiltersAndMarksMatchesAndCancelClearsIt() {
		final LogEntriesActivity screen = openLogList();
		tapText(screen, "Search");
		AlertDialog search = latestAlert();
		((EditText) search.findViewById(R.id.editSearchText)).setText("RUN");
		click(search, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Morning run"), details());
		// getView is called directly to get the row's Spanned text with its spans.
		final Spanned shown = (Spanned) ((TextView) rows().getAdapter().getView(0, null, rows())
				.findViewById(R.id.textLogDescription)).getText();
		final StyleSpan[] bold = shown.getSpans(0, shown.length(), StyleSpan.class);
		assertEquals(1, bold.length);
		assertEquals("run", shown.subSequence(shown.getSpanStart(bold[0]), shown.getSpanEnd(bold[0])).toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.llSearch).getVisibility());

		// The dialog reopens with the last text, and its negative button clears the search, which
		// brings back all rows and hides the search bar.
		tapText(screen, "Search");
		search = latestAlert();
		assertEquals("RUN", ((EditText) search.findViewById(R.id.editSearchText)).getText().toString());
		click(search, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, rows().getAdapter().getCount());
		assertEquals(View.GONE, screen.findViewById(R.id.llSearch).getVisibility());
	}

	@Test
	public void listRowMenuShowsAndUndoesCategoryFilters() {
		final FilterSettings fs = filter();
		// The range from the 1st to the 3rd and rating 5 leave only the run in row 0, so its menu
		// offers both items that remove a filter.
		fs.setDateFilter(4);
		fs.setFromDate(month + "-01 00:00:00");
		fs.setToDate(month + "-03 23:59:59");
		fs.setRatingFilter(5);
		fs.commit();
		openLogList();
		assertEquals(Arrays.asList("View", "Edit", "Duplicate", "Delete", "Show: All Exercise",
				"Show: Exercise|Run", "Remove Date Filter", "Disable Ratings"), contextMenuTitles(rows(), 0));
		// Ratings are turned off before the date filter is removed, so afterwards all three
		// entries show.
		contextMenu(rows(), 0, "Disable Ratings");
		contextMenu(rows(), 0, "Remove Date Filter");
		assertFalse(filter().isDateRange());
		assertEquals(Arrays.asList("Salad", "Team sync", "Morning run"), details());

		// With newest first, row 2 is the run.
		contextMenu(rows(), 2, "Show: Exercise|Run");
		assertEquals("Exercise|Run", filter().getLogTypeName() + "|" + filter().getLogItemName());
		assertEquals(Arrays.asList("Morning run"), details());
		// Once a category filter is on, the menu's first show item widens to all entries and the
		// second to the whole category.
		assertEquals(Arrays.asList("Show: All Log Entries", "Show: All Exercise"),
				contextMenuTitles(rows(), 0).subList(4, 6));
		contextMenu(rows(), 0, "Show: All Exercise");
		assertFalse(filter().isLogItemEnabled());
		contextMenu(rows(), 0, "Show: All Log Entries");
		assertFalse(filter().isLogTypeEnabled());
		assertEquals(3, rows().getAdapter().getCount());
	}

	@Test
	public void calendarCellMenuAddsEntryAndSetsDateFilters() {
		final LogEntriesActivity screen = openLogList();
		drawer("Calendar View");
		// Add log entry opens the entry screen with SET_DAY_TIME starting with the cell's date.
		contextMenu(grid(), cellOf(3), "Add log entry");
		final Intent add = shadowOf(screen).getNextStartedActivity();
		assertEquals(LogEntryActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(month + "-03", add.getStringExtra("SET_DAY_TIME").substring(0, 10));

		// Day sets from and to to the start and end of that day.
		contextMenu(grid(), cellOf(3), "Set date filter: Day");
		assertEquals(month + "-03 00:00:00|" + month + "-03 23:59:59", filter().getFromDate() + "|" + filter().getToDate());
		assertEquals(Arrays.asList("Team sync", "Morning run"), details());
		// Setting To on the 12th and then From on the 1st gives a range that covers all three
		// entries.
		contextMenu(grid(), cellOf(12), "Set date filter: To");
		contextMenu(grid(), cellOf(1), "Set date filter: From");
		assertEquals(month + "-01 00:00:00|" + month + "-12 23:59:59", filter().getFromDate() + "|" + filter().getToDate());
		assertEquals(3, rows().getAdapter().getCount());
		// Remove Date Filter clears the range from any cell.
		contextMenu(grid(), cellOf(5), "Remove Date Filter");
		assertFalse(filter().isDateRange());
	}

	@Test
	public void drawerOpensScreensDialogsAndLinks() {
		final LogEntriesActivity screen = openLogList();
		// Each drawer item either starts a screen, starts a view intent with a link, or shows a
		// dialog; the test reads the next started intent or the latest dialog.
		tapText(screen, "Menu");
		drawer("Logs");
		assertEquals(LoggerEntryActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		drawer("Categories");
		assertEquals(LogCategoryActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		drawer("Settings");
		assertEquals(PreferencesActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		drawer("Users Guide");
		// The help item and the pro item both start an intent whose data string is the target
		// link.
		assertEquals("http://www.docs-host.example/docs/MyLogs/mylogs_usersguide.html",
				shadowOf(screen).getNextStartedActivity().getDataString());
		drawer("My Logs pro");
		assertEquals("market://details?id=com.zennolor.app.mylogspro", shadowOf(screen).getNextStartedActivity().getDataString());

		drawer("Export");
		assertNotNull(latestAlert().findViewById(R.id.editExportName));
		drawer("Backup");
		assertEquals("Previous backup will be overridden.", messageOf(latestAlert()));
		drawer("Restore");
		assertEquals("All entries added or edited since the last backup will be lost.", messageOf(latestAlert()));
		drawer("About");
		assertNotNull(byText(latestAlert().getWindow().getDecorView(), "My Logs"));

		// Manage also opens a picker that leads to the same screens.
		tapText(screen, "Manage");
		pick("Categories");
		assertEquals(LogCategoryActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// Group 3 of the drawer is Manage, which is expanded at this point; collapsing it lasts
		// through backToLogList.
		final ExpandableListView nav = (ExpandableListView) screen.findViewById(R.id.left_drawer);
		final int manage = 3;
		assertTrue(nav.isGroupExpanded(manage));
		drawer("Manage");
		assertFalse(nav.isGroupExpanded(manage));
		backToLogList();
		assertFalse(((ExpandableListView) screen.findViewById(R.id.left_drawer)).isGroupExpanded(manage));
		// Group 1 switches between List View and Calendar View. Whichever it reads, clicking it
		// shows the calendar, and afterwards the group reads List View.
		drawer("List View".equals(nav.getExpandableListAdapter().getGroup(1)) ? "List View" : "Calendar View");
		assertEquals(1, ((SafeViewFlipper) screen.findViewById(R.id.vfListCalendar)).getDisplayedChild());
		assertEquals("List View", nav.getExpandableListAdapter().getGroup(1));
	}

	/**
	 * Reads an AlertDialog's message through the platform message view id.
	 */
	private static String messageOf(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void promotionShowsOnTwentyFirstResumeUntilTurnedOff() {
		openLogList();
		// openLogList is the first resume and each backToLogList adds one, so this loop ends after
		// the 20th.
		for (int resume = 2; resume <= 20; resume++) {
			backToLogList();
		}
		// Keeps the dialog seen before the 21st resume so the test can show that a new one
		// appears.
		final android.app.Dialog before = ShadowDialog.getLatestDialog();
		backToLogList(); // the 21st
		final AlertDialog promotion = latestAlert();
		assertTrue(promotion != before && promotion.isShowing());
		((CheckBox) promotion.findViewById(R.id.chkDoNotShowAgain)).setChecked(true);
		click(promotion, DialogInterface.BUTTON_NEGATIVE);
		for (int resume = 22; resume <= 41; resume++) {
			backToLogList();
		}
		assertTrue(ShadowDialog.getLatestDialog() == promotion);
	}

	@Test
	public void dayListRowMenuFiltersOnThatRowsEntry() {
		final FilterSettings fs = filter();
		// Even with the filter naming this log, the day list still holds both entries of the 3rd.
		fs.setLogName("My Log");
		fs.commit();
		final LogEntriesActivity screen = openLogList();
		drawer("Calendar View");
		grid().performItemClick(grid().getChildAt(cellOf(3)), cellOf(3), 0);
		idle();
		final ListView day = (ListView) screen.findViewById(R.id.listDayLogs);
		assertEquals(Arrays.asList("Team sync", "Morning run"),
				Arrays.asList(rowText(day, 0, R.id.textLogDescription), rowText(day, 1, R.id.textLogDescription)));
		// The day list's menu writes the filter with a slash, but it sets the same category and
		// subcategory as the main list's menu.
		contextMenu(day, 1, "Show: Exercise/Run");
		assertEquals("Exercise|Run", filter().getLogTypeName() + "|" + filter().getLogItemName());
		assertEquals(Arrays.asList("Morning run"), details());
	}

	@Test
	public void calendarCellMenuSetsMonthFilter() {
		openLogList();
		drawer("Calendar View");
		contextMenu(grid(), cellOf(3), "Set date filter: Month");
		// The last day comes from getActualMaximum, e.g. 30 for a 30-day month; it is not
		// zero-padded, and since every month ends on a two-digit day the expected string is still
		// right.
		final Calendar last = Calendar.getInstance();
		assertEquals(month + "-01 00:00:00|" + month + "-" + last.getActualMaximum(Calendar.DAY_OF_MONTH) + " 23:59:59",
				filter().getFromDate() + "|" + filter().getToDate());
		// A whole-month range shows as the month name and year.
		assertEquals(monthName(0), ((TextView) logList.get().findViewById(R.id.textDateRange)).getText().toString());
	}

	@Test
	public void tappingAnotherDayClearsTheFirstCellsHighlight() {
		final LogEntriesActivity screen = openLogList();
		drawer("Calendar View");
		// Go to a month whose 1st is a Sunday, so it fills the first cell.
		while (((CalendarAdapter) grid().getAdapter()).getDate(0) == null) {
			tapText(screen, ">");
		}
		// Clicking a day gives it the selected-day background, and clicking another resets the
		// first to the plain white one.
		grid().performItemClick(grid().getChildAt(0), 0, 0);
		assertEquals(R.drawable.cal_item_selector_selected_day, backgroundOf(grid().getChildAt(0)));
		grid().performItemClick(grid().getChildAt(10), 10, 0);
		assertEquals(R.drawable.cal_item_selector_selected_day, backgroundOf(grid().getChildAt(10)));
		assertEquals(R.drawable.cal_rectangle_white, backgroundOf(grid().getChildAt(0)));
	}

	/**
	 * Reads, through the Robolectric shadow, which drawable resource a cell background was created
	 * from.
	 */
	private static int backgroundOf(View cell) {
		return shadowOf(cell.getBackground()).getCreatedFromResId();
	}
}
