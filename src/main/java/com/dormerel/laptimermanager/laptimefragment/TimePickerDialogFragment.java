package com.dormerel.laptimermanager.laptimefragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.TimePicker;

import java.util.GregorianCalendar;

/**
 * Dialog fragment that picks a time of day and hands the hour and minute back to its target
 * fragment, or to the hosting activity when no target is set.
 */
public class TimePickerDialogFragment extends DialogFragment {

	/**
	 * Implemented by the target fragment or the activity that wants the picked hour and minute.
	 */
	public interface TimeSetListener {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute);
	}

	private TimeSetListener callback;

	/**
	 * Read only in onCreateDialog, so the picker starts at the time this instance was constructed.
	 */
	private GregorianCalendar calendar = new GregorianCalendar();

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		// A target fragment takes precedence over the activity; if neither implements
		// TimeSetListener, callback stays null and the chosen time is silently dropped.
		if (getTargetFragment() != null) {
			try {
				callback = (TimeSetListener) getTargetFragment();
			} catch (ClassCastException e) {
				Log.e("TimePickerDialogFragment", "Target Fragment does not implement fragment interface!");
			} catch (Exception e) {
				Log.e("TimePickerDialogFragment", "Unhandled exception!");
				e.printStackTrace();
			}
		} else {
			try {
				callback = (TimeSetListener) activity;
			} catch (ClassCastException e) {
				Log.e("TimePickerDialogFragment", "Parent Activity does not implement fragment interface!");
			} catch (Exception e) {
				Log.e("TimePickerDialogFragment", "Unhandled exception!");
				e.printStackTrace();
			}
		}

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Callers pass no arguments, so the dialog opens on the current time.
		return new TimePickerDialog(getActivity(), timeSetListener, calendar.get(GregorianCalendar.HOUR_OF_DAY), calendar.get(GregorianCalendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
	}

	private OnTimeSetListener timeSetListener = new OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			// Null when neither the target nor the activity implements the listener; the dialog
			// still closes.
			if (callback != null)
				callback.onTimeSet(view, hourOfDay, minute);

			// Dismisses through the fragment so the fragment manager drops the dialog fragment as
			// well.
			dismiss();

		}
	};

}
