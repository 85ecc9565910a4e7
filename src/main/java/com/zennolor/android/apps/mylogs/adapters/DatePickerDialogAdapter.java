package com.zennolor.android.apps.mylogs.adapters;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * The date picker dialog of the entry and filter screens. Months are zero-based, as in Calendar.
 */
public class DatePickerDialogAdapter extends DatePickerDialog {

	public DatePickerDialogAdapter(Context context, OnDateSetListener listener, int year,
			int monthOfYear, int dayOfMonth) {
		super(context, listener, year, monthOfYear, dayOfMonth);
	}
}
