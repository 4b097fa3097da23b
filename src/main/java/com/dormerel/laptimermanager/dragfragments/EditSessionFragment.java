/*
 * A dialog edits the start date, time and place of the run held by its target fragment, which must
 * be a DragGraphFragment. It reads the run with getDrag and copies its start into a working
 * calendar. The date and time pickers, targeted at this dialog, report back through the two
 * listener interfaces and update that calendar and the button labels. Only Save writes the
 * calendar and the typed place into the run and hands it back through setDrag, while Cancel just
 * dismisses.
 */
package com.dormerel.laptimermanager.dragfragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TimePicker;

import com.dormerel.laptimermanager.R;
import com.dormerel.laptimermanager.laptimefragment.DatePickerDialogFragment;
import com.dormerel.laptimermanager.laptimefragment.TimePickerDialogFragment;
import com.dormerel.laptimermanager.model.Run;
import com.dormerel.laptimermanager.model.Session;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class EditSessionFragment extends DialogFragment
	implements
		DatePickerDialogFragment.DateChosenListener,
		TimePickerDialogFragment.TimeSetListener
		{

	/**
	 * Working copy of the run's start time; the run itself is changed only on Save.
	 */
	GregorianCalendar calendar;
	private Button dateButton;
	private Button timeButton;
	private Button saveButton;
	private Button cancelButton;
	private AutoCompleteTextView placeInput;
	private String place;

	/**
	 * The millis argument gives the picker its starting date; onDateChosen receives a view id,
	 * which this class ignores.
	 */
	private void showDatePicker(Long millis, int viewID) {
		FragmentManager fm = getFragmentManager();
		DatePickerDialogFragment dialogFragment = new DatePickerDialogFragment();
		dialogFragment.setTargetFragment(this, 0);
		Bundle bd = new Bundle();
		bd.putLong("millis", millis);
		bd.putInt("ViewID", viewID);
		dialogFragment.setArguments(bd);
		dialogFragment.show(fm, "DatePickerDialogFragment");
	}

	private void showTimePicker() {
		FragmentManager fm = getFragmentManager();
		TimePickerDialogFragment dialogFragment = new TimePickerDialogFragment();
		dialogFragment.setTargetFragment(this, 0);
		dialogFragment.show(fm, "TimePickerDialogFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
		View v = inflater.inflate(R.layout.edit_session_fragment_layout, parent, false);

		getDialog().setTitle(((DragGraphFragment) getTargetFragment()).getDrag().getNumber() + getString(R.string.drag));
		dateButton = (Button) v.findViewById(R.id.b_sessedit_date);
		timeButton = (Button) v.findViewById(R.id.b_sessedit_clock);
		placeInput = (AutoCompleteTextView) v.findViewById(R.id.sessedit_actv);
		SharedPreferences sharedPreferences = getActivity()
				.getSharedPreferences("drag_filter_prefs", Context.MODE_PRIVATE);
		// Suggestions come from the place list written by DragListFragment: "Track,Hill," splits
		// to Track and Hill, and an empty preference gives one empty suggestion.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, sharedPreferences.getString("list_of_places", "").split(","));
		placeInput.setAdapter(adapter);
		place = ((DragGraphFragment) getTargetFragment()).getDrag().getNote();
		placeInput.setText(place);

		// Returning null keeps the input unchanged, and otherwise the cleaned text replaces it, so
		// pasting "a,b;c" inserts "abc".
		InputFilter filter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int destStart, int destEnd) {
				// Drops every "_", "," or ";" from typed or pasted text; a comma would break the
				// comma-joined place list.
				if (source == null || !source.subSequence(start, end).toString().matches("(?s).*[_,;].*")) {
					return null;
				}
				return source.subSequence(start, end).toString().replaceAll("[_,;]", "");
			}
		};
		placeInput.setFilters(new InputFilter[] { filter });

		calendar = new GregorianCalendar();
		calendar.setTimeInMillis(((DragGraphFragment) getTargetFragment()).getDrag().getStartMillis());

		dateButton.setText(getString(R.string.date) + " " + Session.formatDate(getActivity(), calendar));
		dateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker(calendar.getTimeInMillis(), 0);
			}
		});

		timeButton.setText(getString(R.string.time) + " " + Session.formatTime(getActivity(), calendar));
		timeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker();
			}
		});

		cancelButton = (Button) v.findViewById(R.id.b_sessedit_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		saveButton = (Button) v.findViewById(R.id.b_sessedit_save);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Run session = ((DragGraphFragment) getTargetFragment()).getDrag();
				// The same run object from the target is modified in place, then passed back with
				// setDrag.
				session.setStartTime(calendar);
				place = placeInput.getText().toString();
				session.setNote(place);
				((DragGraphFragment) getTargetFragment()).setDrag(session);
				dismiss();
			}
		});

		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Only hour and minute change; the date and the remaining fields of the working calendar
		// are kept.
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		timeButton.setText(getString(R.string.time) + " " + Session.formatTime(getActivity(), calendar));
	}

	@Override
	public void onDateChosen(GregorianCalendar calendar, int viewId) {
		// The picker's calendar object replaces the working one rather than being copied, so later
		// time edits and Save act on that instance.
		this.calendar = calendar;
		dateButton.setText(getString(R.string.date) + " " + Session.formatDate(getActivity(), this.calendar));
	}

}
