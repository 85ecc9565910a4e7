/*
 * Walks the app from its launcher entry through the storage permission prompt under Robolectric.
 * launch resolves the launcher activity and builds a set-up LoginActivity. Each test reads the
 * request that activity made and passes a result straight to onRequestPermissionsResult. A grant
 * leads to the log list, whose navigation spinner is checked; a denial or an empty result must
 * finish login.
 */
package com.zennolor.android.apps.mylogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StartTest extends AppTestBase {

	private ActivityController<LoginActivity> launch() {
		final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// Setting the component resolved from the launcher intent starts whichever activity the
		// manifest marks as launcher, not a class named by the test.
		launcher.setComponent(app.getPackageManager().resolveActivity(launcher, 0).getComponentInfo()
				.getComponentName());
		return Robolectric.buildActivity(LoginActivity.class, launcher).setup();
	}

	@Test
	public void launcherOpensLogListWithSeededLoggers() {
		final ActivityController<LoginActivity> login = launch();
		// Permission is asked for with request code 1; the user allows it.
		final String[] asked = shadowOf(login.get()).getLastRequestedPermission().requestedPermissions;
		assertEquals(1, shadowOf(login.get()).getLastRequestedPermission().requestCode);
		grantStorage();
		// A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so this
		// reports every asked permission as granted.
		final int[] granted = new int[asked.length];
		login.get().onRequestPermissionsResult(1, asked, granted);

		final LogEntriesActivity logList = startNext(login.get(), LogEntriesActivity.class).get();
		idle();
		click(latestAlert(), android.content.DialogInterface.BUTTON_POSITIVE); // the agreement

		final SpinnerAdapter nav = ((Spinner) logList.findViewById(R.id.spnLogName)).getAdapter();
		final List<Object> names = new ArrayList<>();
		for (int i = 0; i < nav.getCount(); i++) {
			names.add(nav.getItem(i));
		}
		// The list comparison checks order too, with the all-logs entry first.
		assertEquals(Arrays.asList("All Logs", "My Log", "Business Log", "Personal Log"), names);
		assertFalse(logList.isFinishing());
	}

	@Test
	public void refusingPermissionFinishesLogin() {
		final ActivityController<LoginActivity> login = launch();
		final String[] asked = shadowOf(login.get()).getLastRequestedPermission().requestedPermissions;
		final int[] denied = new int[asked.length];
		// PERMISSION_DENIED is nonzero, so the array must be filled; left at its default it would
		// read as granted.
		Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		login.get().onRequestPermissionsResult(1, asked, denied);
		assertTrue(login.get().isFinishing());

		// The user cancels the request, so no result comes back.
		final ActivityController<LoginActivity> cancelled = launch();
		cancelled.get().onRequestPermissionsResult(1, asked, new int[0]);
		assertTrue(cancelled.get().isFinishing());
		// Drains the queue of started intents until getNextStartedActivity returns null.
		for (Intent started; (started = shadowOf(cancelled.get()).getNextStartedActivity()) != null; ) {
			assertNull(started.getComponent()); // only the permission requests
		}
	}
}
