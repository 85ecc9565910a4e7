/*
 * Drives the logger list and category screens reached through the log list's Manage picker, with
 * entries seeded in the database and sometimes an attachment file. The dialog helpers fill in the
 * top AlertDialog and confirm it, and longPress opens the menu of a category row or one of its
 * subcategory rows. Tests check the shown names, the saved FilterSettings, and where attachment
 * files sit under the logs folder after renames and deletes. Each open helper goes through
 * openLogList first, because the management screens are built from the intent the list starts.
 */
package com.zennolor.android.apps.mylogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennolor.android.apps.mylogs.activities.LogCategoryActivity;
import com.zennolor.android.apps.mylogs.activities.LogEntryActivity;
import com.zennolor.android.apps.mylogs.activities.LogViewActivity;
import com.zennolor.android.apps.mylogs.activities.LoggerEntryActivity;
import com.zennolor.android.apps.mylogs.database.DBAdapter;
import com.zennolor.android.apps.mylogs.models.FilterSettings;
import com.zennolor.android.apps.mylogs.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ManageTest extends AppTestBase {

	/**
	 * Opens the list, picks Logs from the Manage picker, then builds the activity from the intent
	 * the list started, so the screen is reached the way a user reaches it.
	 */
	private LoggerEntryActivity openLoggers() {
		openLogList();
		tapText(logList.get(), "Manage");
		pick("Logs");
		return startNext(logList.get(), LoggerEntryActivity.class).get();
	}

	private LogCategoryActivity openCategories() {
		openLogList();
		tapText(logList.get(), "Manage");
		pick("Categories");
		return startNext(logList.get(), LogCategoryActivity.class).get();
	}

	/**
	 * Reads logger names from the list's adapter items through toString.
	 */
	private static List<String> loggers(LoggerEntryActivity screen) {
		final List<String> names = new ArrayList<>();
		for (Object name : items((ListView) screen.findViewById(R.id.listLoggers))) {
			names.add(name.toString());
		}
		return names;
	}

	/** Types a name into the dialog on top and confirms it. */
	private static void enter(int field, String name) {
		// The field id has to belong to the latest dialog; setText goes into it before the
		// positive button is pressed.
		final AlertDialog dialog = latestAlert();
		((TextView) dialog.findViewById(field)).setText(name);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void loggersAreListedAndAddedFromMenuContextMenuAndButton() {
		final LoggerEntryActivity screen = openLoggers();
		// Three loggers exist at start; the options menu, the row menu and the button each add
		// one, making six.
		assertEquals(3, loggers(screen).size());
		shadowOf(screen).clickMenuItem(R.id.itemOptionsAddLogger);
		enter(R.id.editLoggerEntry, "Travel Log");
		contextMenu((ListView) screen.findViewById(R.id.listLoggers), 0, "Add");
		enter(R.id.editLoggerEntry, "Garden Log");
		tapText(screen, "Add");
		enter(R.id.editLoggerEntry, "Car Log");
		assertTrue(loggers(screen).containsAll(Arrays.asList("Travel Log", "Garden Log", "Car Log")));
		assertEquals(6, loggers(screen).size());
	}

	@Test
	public void renamingLoggerMovesItsFolderPathsAndFilter() throws Exception {
		// The seeded entry has an attachment named route, stored under the logger, category and
		// subcategory folders.
		final long id = seedEntry("2024-03-05 14:30:00", "Exercise", "Run", "Morning run", 0, "route");
		final FilterSettings fs = new FilterSettings(app);
		fs.setLogName("My Log");
		fs.commit();
		final LoggerEntryActivity screen = openLoggers();
		final ListView list = (ListView) screen.findViewById(R.id.listLoggers);
		contextMenu(list, loggers(screen).indexOf("My Log"), "Edit");
		enter(R.id.editLoggerEntry, "Home Log");

		assertTrue(loggers(screen).contains("Home Log"));
		// After the rename the old logger folder is gone, and a filter naming My Log now names
		// Home Log.
		assertFalse(new File(Utils.getMyLogsPath(), "My Log").exists());
		assertEquals("Home Log", new FilterSettings(app).getLogName());
		// The attachment's stored path moves to the new folder, and the file exists there.
		final File moved = firstAttachment(id);
		assertTrue(moved.getPath().startsWith(Utils.getMyLogsPath() + "/Home Log/Exercise/Run/"));
		assertTrue(moved.exists());

		// The attachment still opens from its entry.
		final LogViewActivity view = Robolectric.buildActivity(LogViewActivity.class,
				new Intent(app, LogViewActivity.class).putExtra("logEntryID", id)).setup().get();
		((Gallery) view.findViewById(R.id.gallery)).performItemClick(null, 0, 0);
		// Clicking the first gallery item opens the file, whose path ends with the new folders,
		// the entry's own folder and route.txt.
		assertTrue(shadowOf(view).getNextStartedActivity().getData().getPath().endsWith("/Home Log/Exercise/Run/"
				+ moved.getParentFile().getName() + "/route.txt"));
	}

	@Test
	public void loggerWithEntriesIsNotDeletedButAnEmptyOneIs() throws Exception {
		seedEntry("2024-03-05 14:30:00", "Exercise", "Run", "Morning run", 0, null);
		final LoggerEntryActivity screen = openLoggers();
		final ListView list = (ListView) screen.findViewById(R.id.listLoggers);
		// My Log holds the seeded entry, so Delete only shows Unable to Delete. Business Log has
		// no entries here and is removed on confirm, leaving two loggers.
		contextMenu(list, loggers(screen).indexOf("My Log"), "Delete");
		assertEquals("Unable to Delete", shadowOf(latestAlert()).getTitle().toString());
		latestAlert().dismiss();
		contextMenu(list, loggers(screen).indexOf("Business Log"), "Delete");
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("My Log", "Personal Log"), loggers(screen));
	}

	@Test
	public void emptyOrExistingLoggerNameAddsNothing() {
		final LoggerEntryActivity screen = openLoggers();
		tapText(screen, "Add");
		// A name of only spaces adds nothing. An existing name adds nothing and shows a toast, so
		// the count stays at three.
		enter(R.id.editLoggerEntry, "   ");
		tapText(screen, "Add");
		enter(R.id.editLoggerEntry, "My Log");
		assertEquals("Log ID: My Log, already exists", ShadowToast.getTextOfLatestToast());
		assertEquals(3, loggers(screen).size());
	}

	private static ExpandableListView categories(LogCategoryActivity screen) {
		return (ExpandableListView) screen.findViewById(R.id.elvCategoryList);
	}

	/**
	 * Category names in adapter order, read through toString.
	 */
	private static List<String> groups(LogCategoryActivity screen) {
		final ExpandableListAdapter adapter = categories(screen).getExpandableListAdapter();
		final List<String> names = new ArrayList<>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			names.add(adapter.getGroup(g).toString());
		}
		return names;
	}

	/**
	 * group must be one of groups(screen), since its index there is the one passed to the adapter.
	 */
	private static List<String> children(LogCategoryActivity screen, String group) {
		final ExpandableListAdapter adapter = categories(screen).getExpandableListAdapter();
		final int g = groups(screen).indexOf(group);
		final List<String> names = new ArrayList<>();
		for (int c = 0; c < adapter.getChildrenCount(g); c++) {
			names.add(adapter.getChild(g, c).toString());
		}
		return names;
	}

	/** Long-presses a category, or one of its subcategories, and picks an action. */
	private static void longPress(LogCategoryActivity screen, String group, String child, String action) {
		// Collapsing every group first keeps flat positions simple: group g sits at g, and when
		// only g is expanded its child c sits at g + 1 + c, e.g. child 0 of group 2 is flat
		// position 3.
		final ExpandableListView list = categories(screen);
		final int g = groups(screen).indexOf(group);
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			list.collapseGroup(i);
		}
		int flat = g;
		if (child != null) {
			list.expandGroup(g);
			flat = g + 1 + children(screen, group).indexOf(child);
		}
		// Calls the long-click listener directly with a row view built by the flat adapter; idle
		// lets the menu appear before pick chooses the action.
		list.getOnItemLongClickListener().onItemLongClick(list,
				list.getAdapter().getView(flat, null, list), flat, 0);
		idle();
		pick(action);
	}

	/** The saved filter shows only the given category and subcategory. */
	private FilterSettings filterOn(String category, String subcategory) {
		// Commits at once so screens opened afterwards read the filter; callers can change the
		// returned object and commit it again.
		final FilterSettings fs = new FilterSettings(app);
		fs.setLogTypeName(category);
		fs.setLogItemName(subcategory);
		fs.commit();
		return fs;
	}

	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void categoriesAndSubcategoriesAreAdded() {
		final LogCategoryActivity screen = openCategories();
		// There are seven categories at start, and a new category is created with one subcategory,
		// Item.
		assertEquals(7, groups(screen).size());
		tapText(screen, "Add");
		pick("Category");
		enter(R.id.editLogItemTypeEntry, "Garden");
		assertTrue(groups(screen).contains("Garden"));
		assertEquals(Arrays.asList("Item"), children(screen, "Garden"));

		// The options menu asks for the category in a spinner, while the long-press path adds to
		// the pressed category.
		shadowOf(screen).clickMenuItem(R.id.itemOptionsAddLogItemtType);
		pick("Subcategory");
		LogEntryTest.choose((Spinner) latestAlert().findViewById(R.id.spnCategories), "Garden");
		enter(R.id.editLogItemEntry, "Roses");
		assertEquals(Arrays.asList("Item", "Roses"), children(screen, "Garden"));

		longPress(screen, "Exercise", null, "Add Subcategory");
		enter(R.id.editLogItemEntry, "Swim");
		assertTrue(children(screen, "Exercise").contains("Swim"));
	}

	@Test
	public void renamingCategoryAndSubcategoryMovesFoldersPathsAndFilter() throws Exception {
		final long id = seedEntry("2024-03-05 14:30:00", "Exercise", "Run", "Morning run", 0, "route");
		filterOn("Exercise", "Run");
		final LogCategoryActivity screen = openCategories();
		// The subcategory is renamed before its category, so the second rename carries Jog along.
		// The filter and the attachment path follow both renames, and the old category folder is
		// removed.
		longPress(screen, "Exercise", "Run", "Edit");
		enter(R.id.editLogItemEntry, "Jog");
		longPress(screen, "Exercise", null, "Edit");
		enter(R.id.editLogItemTypeEntry, "Sport");

		assertTrue(children(screen, "Sport").contains("Jog"));
		assertEquals("Sport|Jog", new FilterSettings(app).getLogTypeName() + "|" + new FilterSettings(app).getLogItemName());
		final File moved = firstAttachment(id);
		assertTrue(moved.getPath().startsWith(Utils.getMyLogsPath() + "/My Log/Sport/Jog/"));
		assertTrue(moved.exists());
		assertFalse(new File(Utils.getMyLogsPath(), "My Log/Exercise").exists());
	}

	@Test
	public void renamingOntoAFolderInTheWayKeepsAttachmentPaths() throws Exception {
		final long id = seedEntry("2024-03-05 14:30:00", "Exercise", "Run", "Morning run", 0, "route");
		// Reads the attachment path before any rename so it can be compared afterwards.
		final File file = firstAttachment(id);
		// Folders of the new names are there already, with files of their own.
		for (String path : new String[]{"My Log/Exercise/Jog", "Home Log"}) {
			final File other = new File(Utils.getMyLogsPath(), path + "/notes.txt");
			other.getParentFile().mkdirs();
			assertTrue(other.createNewFile());
		}
		// Even though folders with the new names already hold files, the renames show in the
		// lists, while the attachment keeps its path and the file stays.
		final LogCategoryActivity categories = openCategories();
		longPress(categories, "Exercise", "Run", "Edit");
		enter(R.id.editLogItemEntry, "Jog");
		assertTrue(children(categories, "Exercise").contains("Jog"));
		assertEquals(file, firstAttachment(id));

		final LoggerEntryActivity loggers = openLoggers();
		contextMenu((ListView) loggers.findViewById(R.id.listLoggers), loggers(loggers).indexOf("My Log"), "Edit");
		enter(R.id.editLoggerEntry, "Home Log");
		assertTrue(loggers(loggers).contains("Home Log"));
		assertEquals(file, firstAttachment(id));
		assertTrue(file.exists());
	}

	@Test
	public void deleteGuardsAndDeletes() throws Exception {
		seedEntry("2024-03-05 14:30:00", "Exercise", "Run", "Morning run", 0, null);
		final LogCategoryActivity screen = openCategories();
		// Each guard shows its message: a category with entries, a subcategory with entries, and
		// General under Notes, where one subcategory must remain.
		longPress(screen, "Exercise", null, "Delete");
		assertTrue(message(latestAlert()).startsWith("There are log entries associated with this Log Type."));
		longPress(screen, "Exercise", "Run", "Delete");
		assertTrue(message(latestAlert()).startsWith("There are log entries associated with this Log Item."));
		longPress(screen, "Notes", "General", "Delete");
		assertTrue(message(latestAlert()).startsWith("Unable to delete. There must be at least one Log Item."));

		// Yoga and Diet have no entries, so they are removed on confirm.
		longPress(screen, "Exercise", "Yoga", "Delete");
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(children(screen, "Exercise").contains("Yoga"));
		longPress(screen, "Diet", null, "Delete");
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(groups(screen).contains("Diet"));

		// Every category except Notes is deleted straight in the database, and then a new screen
		// is built so it lists only Notes and shows the last-category guard.
		for (String other : groups(screen)) {
			if (!other.equals("Notes")) {
				DBAdapter.deleteLogType(other);
			}
		}
		final LogCategoryActivity again = Robolectric.buildActivity(LogCategoryActivity.class).setup().get();
		longPress(again, "Notes", null, "Delete");
		assertTrue(message(latestAlert()).startsWith("Unable to delete. There must be at least one Log Type."));
	}

	@Test
	public void deletingSubcategoryKeepsItsNamesakeInOtherCategories() throws Exception {
		seedEntry("Business Log", "2024-03-05 14:30:00", "Work", "Client-A", "Invoice sent to Acme", 0, null);
		final LogCategoryActivity screen = openCategories();
		longPress(screen, "ToDo", "Client-A", "Delete");
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(children(screen, "ToDo").contains("Client-A"));
		assertTrue(children(screen, "Work").contains("Client-A"));
		// The list screen shows one row, the Business Log entry, after the delete.
		final ListView rows = (ListView) backToLogList().findViewById(R.id.listLogView);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("Invoice sent to Acme", rowText(rows, 0, R.id.textLogDescription));
	}

	@Test
	public void deletingFilteredCategoryResetsTheFilter() {
		// With the filter on Exercise and Yoga, deleting Yoga turns off the subcategory filter but
		// keeps the category filter.
		final FilterSettings fs = filterOn("Exercise", "Yoga");
		final LogCategoryActivity screen = openCategories();
		longPress(screen, "Exercise", "Yoga", "Delete");
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(new FilterSettings(app).isLogItemEnabled());
		assertTrue(new FilterSettings(app).isLogTypeEnabled());

		// The category filter moves to Diet, and deleting Diet then turns the category filter off
		// too.
		fs.setLogTypeName("Diet");
		fs.commit();
		longPress(screen, "Diet", null, "Delete");
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(new FilterSettings(app).isLogTypeEnabled());
	}

	@Test
	public void templatesAreAddedEditedDeletedAndStartNewEntries() {
		final LogCategoryActivity screen = openCategories();
		// A category template fills any of its subcategories that have none, e.g. Hike. A
		// subcategory's own template wins, and once that template is deleted the category's
		// template applies again.
		longPress(screen, "Exercise", null, "Add Template");
		enter(R.id.editTemplate, "Exercise notes:");
		longPress(screen, "Exercise", "Run", "Add Template");
		enter(R.id.editTemplate, "Distance:");
		longPress(screen, "Exercise", "Run", "Edit Template");
		assertEquals("Distance:", ((TextView) latestAlert().findViewById(R.id.editTemplate)).getText().toString());
		enter(R.id.editTemplate, "Distance (km):");

		assertEquals("Distance (km):", detailsOfNewEntry("Exercise", "Run"));
		assertEquals("Exercise notes:", detailsOfNewEntry("Exercise", "Hike"));

		longPress(screen, "Exercise", "Run", "Delete Template");
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Exercise notes:", detailsOfNewEntry("Exercise", "Run"));
	}

	/** The details a new entry of that category and subcategory starts with. */
	private String detailsOfNewEntry(String category, String subcategory) {
		// Builds a new entry screen with no extras; idle lets the spinners fill before the
		// category and then the subcategory are chosen, and the details field is read after both.
		final LogEntryActivity add = Robolectric.buildActivity(LogEntryActivity.class,
				new Intent(app, LogEntryActivity.class)).setup().get();
		idle();
		LogEntryTest.choose((Spinner) add.findViewById(R.id.spnLogTypes), category);
		LogEntryTest.choose((Spinner) add.findViewById(R.id.spnLogItems), subcategory);
		return ((TextView) add.findViewById(R.id.txtLogDetails)).getText().toString();
	}
}
