package com.zennolor.android.apps.mylogs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zennolor.android.apps.mylogs.database.DBHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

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
		app = RuntimeEnvironment.getApplication();
		// Background tasks run at once on the calling thread; their results still post to the
		// main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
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

	/** Opens the log list as the app does after start-up, accepting the agreement. */
	protected LogEntriesActivity openLogList() {
		grantStorage();
		final ActivityController<LogEntriesActivity> controller =
				Robolectric.buildActivity(LogEntriesActivity.class).setup();
		idle();
		final AlertDialog eula = latestAlert();
		if (eula != null && eula.isShowing()
				&& "Accept".contentEquals(eula.getButton(DialogInterface.BUTTON_POSITIVE).getText())) {
			click(eula, DialogInterface.BUTTON_POSITIVE);
		}
		return controller.get();
	}

	/** Starts the activity that the given activity last asked for, and brings it up. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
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
