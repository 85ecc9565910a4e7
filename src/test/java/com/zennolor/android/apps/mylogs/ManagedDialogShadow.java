package com.zennolor.android.apps.mylogs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Lets Activity.showDialog run as on a device: the dialog is created (its views installed) before
 * onPrepareDialog fills them. Robolectric's own version calls onPrepareDialog first.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {

	@RealObject
	private Activity realActivity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityReflector.class, realActivity).showDialog(id, args);
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
