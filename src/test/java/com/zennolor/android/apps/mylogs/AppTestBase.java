package com.zennolor.android.apps.mylogs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zennolor.android.apps.mylogs.database.DBAdapter;
import com.zennolor.android.apps.mylogs.database.DBHelper;
import com.zennolor.android.apps.mylogs.models.LogEntryModel;
import com.zennolor.android.apps.mylogs.utils.Utils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shared set-up: each test gets a fresh application and database, so the statics that Robolectric
 * keeps between tests are cleared first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Application app;

	@Before
	public void resetStatics() throws Exception {
		setStatic(DBHelper.class, "sInstance", null);
		setStatic(DBHelper.class, "s_db", null);
		setStatic(MyApplication.class, "s_activity", null);
		// The provider caches its roots, which name the previous test's storage folder.
		((Map<?, ?>) getStatic(FileProvider.class, "sCache")).clear();
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Background tasks run at once on the calling thread; their results still post to the
		// main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static Object getStatic(Class<?> type, String name) throws Exception {
		final Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		final Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** The user taps Allow on the storage permission request. */
	protected void grantStorage() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/**
	 * Stores an entry of the logger ("My Log" when not given), category/subcategory as given, with one text attachment named
	 * name (none when null) filed where the app files it. Returns the entry's id.
	 */
	protected static long seedEntry(String date, String category, String subcategory, String details,
			int rating, String name) throws IOException {
		return seedEntry("My Log", date, category, subcategory, details, rating, name);
	}

	protected static long seedEntry(String logger, String date, String category, String subcategory,
			String details, int rating, String name) throws IOException {
		final LogEntryModel entry = new LogEntryModel(date, logger, category, subcategory, details,
				rating, "", false);
		if (name != null) {
			final File file = new File(Utils.getAttachmentPath(entry), name + ".txt");
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), ("contents of " + name).getBytes(StandardCharsets.UTF_8));
			entry.setAttachmentsString(file.getPath() + "|" + name + "|txt");
		}
		DBAdapter.addLogEntry(entry);
		final Cursor cursor = DBHelper.getInstance().getDatabase()
				.rawQuery("SELECT max(LogEntryID) FROM LogEntries", null);
		cursor.moveToFirst();
		final long id = cursor.getLong(0);
		cursor.close();
		return id;
	}

	/** The file of the entry's first attachment, as the database names it now. */
	protected static File firstAttachment(long id) {
		return new File(DBAdapter.getLogEntry(id).getAttachmentList().get(0).getPath());
	}

	/** The attachment string as the database keeps it. */
	protected static String storedAttachments(long id) {
		final Cursor cursor = DBHelper.getInstance().getDatabase().rawQuery(
				"SELECT LogAttachments FROM LogEntries WHERE LogEntryID=?", new String[]{String.valueOf(id)});
		cursor.moveToFirst();
		final String stored = cursor.getString(0);
		cursor.close();
		return stored;
	}

	/** The log list, once open. */
	protected ActivityController<LogEntriesActivity> logList;

	/** Opens the log list as the app does after start-up, accepting the agreement. */
	protected LogEntriesActivity openLogList() {
		grantStorage();
		logList = Robolectric.buildActivity(LogEntriesActivity.class).setup();
		logListPaused = false;
		idle();
		final AlertDialog eula = latestAlert();
		if (eula != null && eula.isShowing()
				&& "Accept".contentEquals(eula.getButton(DialogInterface.BUTTON_POSITIVE).getText())) {
			click(eula, DialogInterface.BUTTON_POSITIVE);
		}
		return logList.get();
	}

	private boolean logListPaused;

	/** The log list comes to the front again, as when a screen opened from it closes. */
	protected LogEntriesActivity backToLogList() {
		if (!logListPaused) {
			logList.pause();
		}
		logList.resume();
		logListPaused = false;
		idle();
		return logList.get();
	}

	/** Taps the drawer group or Manage child with the given label. */
	protected void drawer(String label) {
		final ExpandableListView nav = (ExpandableListView) logList.get().findViewById(R.id.left_drawer);
		for (int flat = 0; flat < nav.getCount(); flat++) {
			final long packed = nav.getExpandableListPosition(flat);
			final int group = ExpandableListView.getPackedPositionGroup(packed);
			final Object item = ExpandableListView.getPackedPositionType(packed)
					== ExpandableListView.PACKED_POSITION_TYPE_CHILD
					? nav.getExpandableListAdapter().getChild(group, ExpandableListView.getPackedPositionChild(packed))
					: nav.getExpandableListAdapter().getGroup(group);
			if (label.equals(item)) {
				nav.performItemClick(null, flat, 0);
				idle();
				return;
			}
		}
		throw new AssertionError(label + " is not in the drawer");
	}

	/** The first view under root that shows the given text. */
	protected static View byText(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				final View found = byText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected static void tapText(Activity activity, String text) {
		final View view = byText(activity.getWindow().getDecorView(), text);
		assertNotNull("nothing shows " + text, view);
		tap(view);
	}

	/** Long-presses the item at position and picks the menu item with the given title. */
	protected static void contextMenu(AbsListView list, int position, String title) {
		openContextMenu(list, position);
		pick(title);
	}

	/** Picks the item with the given title in the list dialog on top. */
	protected static void pick(String title) {
		final ListView items = latestAlert().getListView();
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			titles.add(items.getAdapter().getItem(i).toString());
			if (title.equals(titles.get(i))) {
				items.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError(title + " is not in " + titles);
	}

	/** The menu titles offered for the item at position, without picking one. */
	protected static List<String> contextMenuTitles(AbsListView list, int position) {
		final AlertDialog menu = openContextMenu(list, position);
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			titles.add(menu.getListView().getAdapter().getItem(i).toString());
		}
		menu.dismiss();
		return titles;
	}

	private static AlertDialog openContextMenu(AbsListView list, int position) {
		// Lays the list out tall enough to hold the item, as a screen would show it.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
		idle();
		return latestAlert();
	}

	/** The text a row of the list shows in the view with the given id. */
	protected static String rowText(AbsListView list, int position, int id) {
		final View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Starts the activity that the given activity last asked for, and brings it up. The log list
	 * pauses first, as it does on a device when another screen opens over it.
	 */
	protected <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
		if (logList != null && from == logList.get() && !logListPaused) {
			logList.pause();
			logListPaused = true;
		}
		final Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity was started", intent);
		org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Runs what is posted to the main looper. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static AlertDialog latestAlert() {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
	}

	protected static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	protected static List<Object> items(ListView list) {
		final ListAdapter adapter = list.getAdapter();
		final List<Object> result = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			result.add(adapter.getItem(i));
		}
		return result;
	}

	protected static void tap(View view) {
		view.performClick();
		idle();
	}
}
