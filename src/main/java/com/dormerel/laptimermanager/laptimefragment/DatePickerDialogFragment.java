/*
 * Shows a date picker seeded from the "millis" argument and reports the chosen date to a listener.
 * onAttach uses the target fragment as listener when one is set, otherwise the host activity.
 * onCreate loads the start instant into the calendar, and onCreateDialog opens the picker on its
 * date. The date-set callback writes year, month and day back into that calendar, passes it with
 * the "ViewID" argument to the listener and dismisses the dialog.
 */
package com.dormerel.laptimermanager.laptimefragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.DatePicker;

import java.util.GregorianCalendar;

public class DatePickerDialogFragment extends DialogFragment {

	public interface DateChosenListener {
		public void onDateChosen(GregorianCalendar calendar, int viewID);
	}

	private DateChosenListener callback;

	/**
	 * Only year, month and day are overwritten on selection, so the time of day taken from
	 * "millis" stays in the calendar handed to the listener.
	 */
	private GregorianCalendar calendar = new GregorianCalendar();

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		
		// A failed cast is only logged and leaves callback null, so a chosen date is then not
		// reported to anyone.
		if (getTargetFragment() != null) {
			try {
				callback = (DateChosenListener) getTargetFragment();
			} catch (ClassCastException e) {
				Log.e("DatePickerDialogFragment", "Target Fragment does not implement fragment interface!");
			} catch (Exception e) {
				Log.e("DatePickerDialogFragment", "Unhandled exception!");
				e.printStackTrace();
			}
		} else {
			try {
				callback = (DateChosenListener) activity;
			} catch (ClassCastException e) {
				Log.e("DatePickerDialogFragment", "Parent Activity does not implement fragment interface!");
			} catch (Exception e) {
				Log.e("DatePickerDialogFragment", "Unhandled exception!");
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		calendar.setTimeInMillis(getArguments().getLong("millis"));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// MONTH is zero-based in both GregorianCalendar and DatePickerDialog, so it passes through
		// unchanged.
		return new DatePickerDialog(getActivity(), dateSetListener, calendar.get(GregorianCalendar.YEAR), calendar.get(GregorianCalendar.MONTH), calendar.get(GregorianCalendar.DAY_OF_MONTH));
	}

	private OnDateSetListener dateSetListener = new OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			calendar.set(GregorianCalendar.YEAR, year);
			calendar.set(GregorianCalendar.MONTH, monthOfYear);
			calendar.set(GregorianCalendar.DAY_OF_MONTH, dayOfMonth);

			// The listener receives this fragment's own calendar instance, not a copy.
			if (callback != null)
				callback.onDateChosen(calendar, getArguments().getInt("ViewID"));

			dismiss();

		}
	};

	

}
