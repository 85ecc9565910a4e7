/*
 * Robolectric tests of the log entry screens: adding, editing, duplicating, deleting and viewing
 * entries, and attaching files, photos and recordings. Each test opens the log list, starts the
 * next activity it launches, acts through widgets, dialogs and menu items, and then checks what
 * DBAdapter returns, which files exist on disk and what the list shows. choose is also used by the
 * filter tests to pick spinner items by text. Attachment tests register a file manager first, then
 * use lastRequest and answer to play the other app's part: the activity gets a result and the
 * naming dialog that follows is filled and confirmed.
 */
package com.zennolor.android.apps.mylogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennolor.android.apps.mylogs.activities.LogEntryActivity;
import com.zennolor.android.apps.mylogs.activities.LogViewActivity;
import com.zennolor.android.apps.mylogs.database.DBAdapter;
import com.zennolor.android.apps.mylogs.models.Attachment;
import com.zennolor.android.apps.mylogs.models.LogEntryModel;
import com.zennolor.android.apps.mylogs.utils.Utils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LogEntryTest extends AppTestBase {

	/** Picks the item with the given text in a spinner, as a tap in its list would. */
	static void choose(Spinner spinner, String text) {
		// Compares each item's text, so the first item whose toString matches is picked when
		// several match.
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			if (text.equals(spinner.getAdapter().getItem(i).toString())) {
				spinner.setSelection(i);
				// Selection listeners run through the main looper, so it is drained before the
				// caller checks dependent spinners.
				idle();
				return;
			}
		}
		// A missing item fails the test instead of leaving the old selection in place unnoticed.
		throw new AssertionError(text + " is not offered");
	}

	private LogEntryActivity openAddScreen() {
		final LogEntriesActivity list = openLogList();
		tapText(list, "Add");
		// Tapping Add starts the entry screen from the list, and startNext takes the activity that
		// was launched.
		return startNext(list, LogEntryActivity.class).get();
	}

	@Test
	public void addEntryStoresItAndListShowsIt() {
		// A template for this category and subcategory, whose text "Distance:" should fill the
		// details box once Run is chosen.
		DBAdapter.addTemplate("Exercise", "Run", "Run", "Distance:");
		final LogEntryActivity add = openAddScreen();
		choose((Spinner) add.findViewById(R.id.spnLogTypes), "Exercise");
		choose((Spinner) add.findViewById(R.id.spnLogItems), "Run");
		assertEquals("Distance:", ((TextView) add.findViewById(R.id.txtLogDetails)).getText().toString());

		tap(add.findViewById(R.id.textEntryDate));
		final DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker's month 2 is March, matching the date asserted after saving.
		date.updateDate(2024, 2, 5);
		click(date, DialogInterface.BUTTON_POSITIVE);
		tap(add.findViewById(R.id.textEntryTime));
		final TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(14, 30);
		click(time, DialogInterface.BUTTON_POSITIVE);

		((TextView) add.findViewById(R.id.txtLogDetails)).setText("Distance: 5 km");
		shadowOf(add).clickMenuItem(R.id.itemSave);
		idle();
		assertTrue(add.isFinishing());
		assertEquals("Log entry saved", ShadowToast.getTextOfLatestToast());

		final ListView rows = (ListView) backToLogList().findViewById(R.id.listLogView);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("Distance: 5 km", rowText(rows, 0, R.id.textLogDescription));
		// Entries are read back by the row's id; the stored date is cut to 16 characters, dropping
		// the seconds.
		final LogEntryModel saved = DBAdapter.getLogEntry(rows.getAdapter().getItemId(0));
		assertEquals(Arrays.asList("My Log", "Exercise", "Run", "2024-03-05 14:30"),
				Arrays.asList(saved.getLogName(), saved.getLogType(), saved.getLogItem(),
						saved.getDate().substring(0, 16)));
	}

	@Test
	public void addScreenStartsFromSavedFilterAndSubcategoriesFollowCategory() {
		final com.zennolor.android.apps.mylogs.models.FilterSettings fs =
				new com.zennolor.android.apps.mylogs.models.FilterSettings(app);
		// Committed settings are what the add screen starts from, so its three spinners should
		// open on these values.
		fs.setLogName("Business Log");
		fs.setLogTypeName("Exercise");
		fs.setLogItemName("Hike");
		fs.commit();
		final LogEntryActivity add = openAddScreen();
		final Spinner subcategories = (Spinner) add.findViewById(R.id.spnLogItems);
		assertEquals(Arrays.asList("Business Log", "Exercise", "Hike"), Arrays.asList(
				((Spinner) add.findViewById(R.id.spnLoggers)).getSelectedItem().toString(),
				((Spinner) add.findViewById(R.id.spnLogTypes)).getSelectedItem().toString(),
				subcategories.getSelectedItem().toString()));
		// Changing the category refills the subcategories and selects the first one, so the "Hike"
		// choice does not carry over.
		choose((Spinner) add.findViewById(R.id.spnLogTypes), "Medication");
		assertEquals(2, subcategories.getAdapter().getCount());
		assertEquals("Blood Pressure", subcategories.getSelectedItem().toString());
	}

	@Test
	public void ratingDialogSetsAndRemovesRating() {
		final LogEntryActivity add = openAddScreen();
		final View rating = add.findViewById(R.id.imgRating);
		// The rating button is taken as the first child of the rating image's parent.
		final View ratingButton = ((ViewGroup) rating.getParent()).getChildAt(0);
		tap(ratingButton);
		tap(ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("5"));
		assertEquals(View.VISIBLE, rating.getVisibility());

		tap(ratingButton);
		// Confirming the dialog removes the rating and hides the rating image again.
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE); // Remove rating
		assertEquals(View.GONE, rating.getVisibility());
	}

	@Test
	public void backSavesChangedEntry() {
		final LogEntryActivity add = openAddScreen();
		((TextView) add.findViewById(R.id.txtLogDetails)).setText("Saved by back");
		// A full key press, down then up, is sent so that Back is handled as a user would make it.
		add.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		add.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(add.isFinishing());
		final ListView rows = (ListView) backToLogList().findViewById(R.id.listLogView);
		assertEquals("Saved by back", rowText(rows, 0, R.id.textLogDescription));
	}

	@Test
	public void categoryWithoutSubcategoryCannotBeSaved() {
		// A category with no subcategories at all, so an entry in it has no subcategory to save.
		DBAdapter.addLogItemType("Empty");
		final LogEntryActivity add = openAddScreen();
		choose((Spinner) add.findViewById(R.id.spnLogTypes), "Empty");
		shadowOf(add).clickMenuItem(R.id.itemSave);
		idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to add entry."));
		// The refused save leaves the screen open, and the list stays empty.
		assertFalse(add.isFinishing());
		assertEquals(0, ((ListView) backToLogList().findViewById(R.id.listLogView)).getAdapter().getCount());
	}

	@Test
	public void editUpdatesRowAndMovesAttachment() throws Exception {
		// The last argument names an attachment; the tests later read its contents back as
		// "contents of" plus this name.
		final long id = seedEntry("2024-03-05 14:30:00", "Exercise", "Run", "Morning run", 0, "route");
		final File before = firstAttachment(id);
		final ListView rows = (ListView) openLogList().findViewById(R.id.listLogView);
		contextMenu(rows, 0, "Edit");
		final LogEntryActivity edit = startNext(logList.get(), LogEntryActivity.class).get();
		assertEquals("Morning run", ((TextView) edit.findViewById(R.id.txtLogDetails)).getText().toString());

		choose((Spinner) edit.findViewById(R.id.spnLogTypes), "Work");
		choose((Spinner) edit.findViewById(R.id.spnLogItems), "Meeting");
		shadowOf(edit).clickMenuItem(R.id.itemSave);
		idle();

		final LogEntryModel saved = DBAdapter.getLogEntry(id);
		assertEquals("Work|Meeting", saved.getLogType() + "|" + saved.getLogItem());
		// After the category changes, the file must sit in the folder Utils.getAttachmentPath
		// gives for the saved entry, keep its ".txt" extension, and no longer exist at its old
		// path.
		final File after = new File(saved.getAttachmentList().get(0).getPath());
		assertEquals(new File(Utils.getAttachmentPath(saved), "route.txt"), after);
		assertTrue(after.exists());
		assertFalse(before.exists());
	}

	@Test
	public void editRenamingAttachmentAndChangingSubcategoryMovesTheFile() throws Exception {
		final long id = seedEntry("2024-03-05 14:30:00", "Exercise", "Run", "Morning run", 0, "splits");
		// The folder two levels above the attachment; after the only entry moves to another
		// subcategory, it is expected to be gone.
		final File runFolder = firstAttachment(id).getParentFile().getParentFile();
		contextMenu((ListView) openLogList().findViewById(R.id.listLogView), 0, "Edit");
		final LogEntryActivity edit = startNext(logList.get(), LogEntryActivity.class).get();
		final ExpandableListView attachments = (ExpandableListView) edit.findViewById(R.id.expAttachementList);
		// Position 0 is the group header, and clicking it expands the group so that position 1 is
		// the first attachment.
		attachments.performItemClick(null, 0, 0); // edits open with attachments collapsed
		attachments.performItemClick(null, 1, 0);
		pick("Rename");
		((TextView) latestAlert().findViewById(R.id.editAttachmentName)).setText("lap times");
		click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
		choose((Spinner) edit.findViewById(R.id.spnLogItems), "Hike");
		shadowOf(edit).clickMenuItem(R.id.itemSave);
		idle();

		final File after = firstAttachment(id);
		assertEquals(new File(Utils.getAttachmentPath(DBAdapter.getLogEntry(id)), "lap times.txt"), after);
		// Renaming changes only the file name; the contents stay those written for "splits".
		assertEquals("contents of splits", new String(Files.readAllBytes(after.toPath()), "UTF-8"));
		assertFalse(runFolder.exists());
	}

	@Test
	public void duplicateStoresCopyWithCopiedAttachment() throws Exception {
		final long id = seedEntry("2024-03-05 14:30:00", "Exercise", "Run", "Morning run", 5, "route");
		contextMenu((ListView) openLogList().findViewById(R.id.listLogView), 0, "Duplicate");
		final LogEntryActivity copy = startNext(logList.get(), LogEntryActivity.class).get();
		shadowOf(copy).clickMenuItem(R.id.itemSave);
		idle();

		final ListView rows = (ListView) backToLogList().findViewById(R.id.listLogView);
		assertEquals(2, rows.getAdapter().getCount());
		// The row order is not fixed here, so the copy is whichever of the two ids is not the
		// original's.
		final long copyId = rows.getAdapter().getItemId(0) == id ? rows.getAdapter().getItemId(1)
				: rows.getAdapter().getItemId(0);
		final LogEntryModel original = DBAdapter.getLogEntry(id);
		final LogEntryModel duplicate = DBAdapter.getLogEntry(copyId);
		assertEquals(Arrays.asList(original.getLogName(), original.getLogType(), original.getLogItem(),
						original.getDescription(), original.getLogRating()),
				Arrays.asList(duplicate.getLogName(), duplicate.getLogType(), duplicate.getLogItem(),
						duplicate.getDescription(), duplicate.getLogRating()));
		final File originalFile = new File(original.getAttachmentList().get(0).getPath());
		final File copiedFile = new File(duplicate.getAttachmentList().get(0).getPath());
		// The copy gets its own file, with the same contents, and the original file stays in
		// place.
		assertFalse(originalFile.equals(copiedFile));
		assertTrue(originalFile.exists());
		assertEquals("contents of route", new String(Files.readAllBytes(copiedFile.toPath()), "UTF-8"));
	}

	@Test
	public void deleteConfirmedRemovesRowAndFiles() throws Exception {
		final long id = seedEntry("2024-03-05 14:30:00", "Exercise", "Run", "Morning run", 0, "route");
		final File file = firstAttachment(id);
		final ListView rows = (ListView) openLogList().findViewById(R.id.listLogView);
		contextMenu(rows, 0, "Delete");
		final AlertDialog confirm = latestAlert();
		assertEquals("Morning run",
				((TextView) confirm.findViewById(R.id.textLogDetails)).getText().toString());
		assertEquals("Run", ((TextView) confirm.findViewById(R.id.textEditEntryLogItem)).getText().toString());
		click(confirm, DialogInterface.BUTTON_POSITIVE);

		assertEquals(0, rows.getAdapter().getCount());
		assertFalse(file.exists());
		// Deleting the only entry also removes the log's folder under the app's storage path.
		assertFalse(new File(Utils.getMyLogsPath(), "My Log").exists());
		assertEquals(View.VISIBLE, logList.get().findViewById(R.id.llNoLogEntries).getVisibility());
	}

	@Test
	public void viewShowsEntryOpensAttachmentAndEdits() throws Exception {
		final long id = seedEntry("2024-03-05 14:30:00", "Exercise", "Run", "Morning run", 5, "route");
		final ListView rows = (ListView) openLogList().findViewById(R.id.listLogView);
		rows.performItemClick(null, 0, id);
		final LogViewActivity view = startNext(logList.get(), LogViewActivity.class).get();
		// Date and time are shown in the short format of the default locale, which is
		// month/day/year with a 12-hour clock here.
		assertEquals(Arrays.asList("My Log", "Exercise", "Run", "Morning run", "3/5/24", "2:30 PM"),
				Arrays.asList(text(view, R.id.editLogID), text(view, R.id.editLogType),
						text(view, R.id.editLogItem), text(view, R.id.editLogDetails),
						text(view, R.id.textLogDate), text(view, R.id.textLogTime)));
		assertEquals(View.VISIBLE, view.findViewById(R.id.imgIcon1).getVisibility());

		final Gallery gallery = (Gallery) view.findViewById(R.id.gallery);
		assertEquals(1, gallery.getAdapter().getCount());
		gallery.performItemClick(null, 0, 0);
		final Intent open = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("content", open.getData().getScheme());
		// Attachments open through a content URI whose authority is the package name followed by
		// the provider suffix.
		assertEquals(app.getPackageName() + ".com.zennolor.android.apps.mylogs.provider",
				open.getData().getAuthority());
		assertEquals("text/plain", open.getType());

		shadowOf(view).clickMenuItem(R.id.itemEdit);
		final Intent edit = shadowOf(view).getNextStartedActivity();
		assertEquals(LogEntryActivity.class.getName(), edit.getComponent().getClassName());
		// The edit intent carries activityType 1 and the entry id for the entry screen to load.
		assertEquals(1, edit.getIntExtra("activityType", -1));
		assertEquals(id, edit.getLongExtra("logEntryID", -1));
	}

	/**
	 * Reads a text view's current text as a plain string.
	 */
	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A file manager on the device answers the file chooser. */
	private void installFileManager() {
		final ResolveInfo files = new ResolveInfo();
		files.activityInfo = new ActivityInfo();
		files.activityInfo.packageName = "org.example.files";
		files.activityInfo.name = "Chooser";
		// Without an activity for this GET_CONTENT intent, the File option would have nothing to
		// resolve to; the package and class names only need to exist in the package manager.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT)
				.addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), files);
	}

	private static File userFile(String name, String contents) throws Exception {
		// Files are written under Download on external storage, and missing parent folders are
		// created first.
		final File file = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), contents.getBytes("UTF-8"));
		return file;
	}

	/** The last intent started for a result. */
	private static Intent lastRequest(Activity screen) {
		// Takes the next recorded intent started for a result, so each call consumes one request.
		return shadowOf(screen).getNextStartedActivityForResult().intent;
	}

	/** Answers the request as the other app would, then names the file. */
	private static void answer(LogEntryActivity screen, Intent request, Intent result, String name) {
		// RESULT_OK is delivered for the given request; draining the looper lets the naming dialog
		// appear before it is looked up.
		shadowOf(screen).receiveResult(request, Activity.RESULT_OK, result);
		idle();
		final AlertDialog naming = latestAlert();
		((TextView) naming.findViewById(R.id.editAttachmentName)).setText(name);
		click(naming, DialogInterface.BUTTON_POSITIVE);
	}

	/** Taps File, picks a new file from the file manager, and names the attachment. */
	private static void attachChosenFile(LogEntryActivity add, String file, String contents, String name)
			throws Exception {
		tapText(add, "File");
		// The chosen file is handed back as a file URI in the result's data.
		answer(add, lastRequest(add), new Intent().setData(Uri.fromFile(userFile(file, contents))), name);
	}

	@Test
	public void fileCameraAndRecorderAttachmentsAreFiledOnSave() throws Exception {
		installFileManager();
		final LogEntryActivity add = openAddScreen();
		attachChosenFile(add, "notes.txt", "file", "notes");

		tapText(add, "Camera");
		final Intent camera = lastRequest(add);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		final Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera gets an output URI from the app's own provider instead of a file path.
		assertEquals(app.getPackageName() + ".com.zennolor.android.apps.mylogs.provider", photo.getAuthority());
		// The camera writes the file that the provider's "external" root maps the URI to.
		Files.write(new File(Environment.getExternalStorageDirectory(),
				photo.getPath().substring("/external/".length())).toPath(), "jpeg".getBytes("UTF-8"));
		// The camera answers with no data, because the photo was already written to the output
		// URI.
		answer(add, camera, null, "photo");

		tapText(add, "Recorder");
		final Intent recorder = lastRequest(add);
		assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, recorder.getAction());
		answer(add, recorder, new Intent().setData(Uri.fromFile(userFile("voice.3ga", "audio"))), "voice");

		shadowOf(add).clickMenuItem(R.id.itemSave);
		idle();
		final ListView rows = (ListView) backToLogList().findViewById(R.id.listLogView);
		final LogEntryModel saved = DBAdapter.getLogEntry(rows.getAdapter().getItemId(0));
		final String folder = Utils.getAttachmentPath(saved);
		// Attachment paths are stored relative to the external storage root, with a leading slash.
		final String stored = "/" + new File(Environment.getExternalStorageDirectory().getPath())
				.toPath().relativize(new File(folder).toPath());
		// Each stored attachment is path, name and extension joined by "|", and attachments are
		// joined by ":" in the order they were added.
		assertEquals(stored + "/notes.txt|notes|txt:" + stored + "/photo.jpg|photo|jpg:"
				+ stored + "/voice.3ga|voice|3ga", storedAttachments(rows.getAdapter().getItemId(0)));
		assertEquals("jpeg", new String(Files.readAllBytes(new File(folder, "photo.jpg").toPath()), "UTF-8"));
		assertTrue(new File(folder, "voice.3ga").exists());
		// After saving, the temporary folder for new attachments is gone.
		assertFalse(new File(Utils.getMyLogsTempPath()).exists());
	}

	@Test
	public void renameClashRemoveAndOpenAttachments() throws Exception {
		installFileManager();
		final LogEntryActivity add = openAddScreen();
		attachChosenFile(add, "a.txt", "a", "notes");
		attachChosenFile(add, "b.txt", "b", "notes");

		final ExpandableListView list = (ExpandableListView) add.findViewById(R.id.expAttachementList);
		// A second attachment named "notes" is renamed "notes_2" so names within an entry stay
		// distinct.
		assertEquals(Arrays.asList("notes", "notes_2"), attachmentNames(list));

		// With the group expanded, position 1 is "notes" and position 2 is "notes_2", so this
		// removes the second one.
		list.performItemClick(null, 2, 0);
		pick("Remove");
		assertEquals(Arrays.asList("notes"), attachmentNames(list));

		list.performItemClick(null, 1, 0);
		pick("Open");
		final Intent open = shadowOf(add).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("text/plain", open.getType());
		assertEquals("content", open.getData().getScheme());
	}

	@Test
	public void unresolvableChosenFileShowsFailure() {
		installFileManager();
		final LogEntryActivity add = openAddScreen();
		tapText(add, "File");
		shadowOf(add).receiveResult(lastRequest(add), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://org.example.files/unknown/7")));
		idle();
		assertEquals("Failed: Try choosing file with another app", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, add.findViewById(R.id.expAttachementList).getVisibility());
	}

	private static List<String> attachmentNames(ExpandableListView list) {
		final List<String> names = new ArrayList<>();
		// Attachments are the children of group 0; their names are collected in list order.
		for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(0); i++) {
			names.add(((Attachment) list.getExpandableListAdapter().getChild(0, i)).getName());
		}
		return names;
	}
}
