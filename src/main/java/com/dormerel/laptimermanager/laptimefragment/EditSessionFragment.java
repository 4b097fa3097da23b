/*
 * Edits the start date, start time and place of the session held by the target fragment, which
 * must be a SessionDetailsFragment. onCreateView reads that session to fill the title, buttons and
 * place field, and copies its start into a working calendar. The date and time pickers are opened
 * with this fragment as target, and their results update that calendar through onDateChosen and
 * onTimeSet. Save writes the calendar and place into the session and passes it to the target's
 * setSession; cancel dismisses and drops the edits.
 */
package com.dormerel.laptimermanager.laptimefragment;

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
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TimePicker;

import com.dormerel.laptimermanager.R;
import com.dormerel.laptimermanager.model.Session;

import java.util.GregorianCalendar;

public class EditSessionFragment extends DialogFragment implements DatePickerDialogFragment.DateChosenListener,
		TimePickerDialogFragment.TimeSetListener {

	/**
	 * Working start time. onDateChosen replaces it with the date picker's calendar, which was
	 * seeded from this one's millis, so a time chosen before the date is kept.
	 */
	GregorianCalendar calendar;
	private Button dateButton, timeButton, cancelButton, saveButton;
	private AutoCompleteTextView placeField;
	private String place;

	private void showTimePicker() {

		FragmentManager fm = getFragmentManager();
		TimePickerDialogFragment tp = new TimePickerDialogFragment();
		tp.setTargetFragment(this, 0);
		tp.show(fm, "TimePickerDialogFragment");

	}

	/**
	 * The current start goes in as "millis" and ViewID is passed through unchanged;
	 * DatePickerDialogFragment reads both arguments and returns ViewID to onDateChosen.
	 */
	private void showDatePicker(Long millis, int ViewID) {

		FragmentManager fm = getFragmentManager();
		DatePickerDialogFragment dp = new DatePickerDialogFragment();
		dp.setTargetFragment(this, 0);

		Bundle args = new Bundle();
		args.putLong("millis", millis);
		args.putInt("ViewID", ViewID);
		dp.setArguments(args);

		dp.show(fm, "DatePickerDialogFragment");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.edit_session_fragment_layout, container, false);

		// The target is cast without a check, so this dialog must be shown with a
		// SessionDetailsFragment as target or a ClassCastException is thrown here.
		getDialog().setTitle(((SessionDetailsFragment) getTargetFragment()).getSession().getNumber()
				+ getString(R.string.session));

		dateButton = (Button) v.findViewById(R.id.b_sessedit_date);
		timeButton = (Button) v.findViewById(R.id.b_sessedit_clock);

		placeField = (AutoCompleteTextView) v.findViewById(R.id.sessedit_actv);
		// Suggestions come from the comma-separated list_of_places string in filter_prefs; when it
		// is absent, splitting the empty default gives one empty entry.
		SharedPreferences sp = getActivity().getSharedPreferences("filter_prefs", Context.MODE_PRIVATE);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_1, sp.getString("list_of_places", "").split(","));
		placeField.setAdapter(adapter);
		place = ((SessionDetailsFragment) getTargetFragment()).getSession().getNote();
		placeField.setText(place);

		// Drops every _ , or ; from typed or pasted text.
		InputFilter inputFilter = new InputFilter() { // Place must not contain
														// _ , or ;
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
					int dstart, int dend) {
				// Returning the text without them replaces the input and null keeps it.
				return (source != null && source.subSequence(start, end).toString().matches("(?s).*[_,;].*"))
						? source.subSequence(start, end).toString().replaceAll("[_,;]", "") : null;
			}
		};

		// setFilters replaces any filters set on the field before. As an example, pasting
		// "Monza;Italy" arrives as "MonzaItaly".
		placeField.setFilters(new InputFilter[] { inputFilter });

		calendar = new GregorianCalendar();
		calendar.setTimeInMillis(((SessionDetailsFragment) getTargetFragment()).getSession().getStartMillis());

		dateButton.setText(getString(R.string.date)
				+ " " + Session.formatDate(getActivity(), calendar));

		dateButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ViewID 0 is sent but onDateChosen ignores it.
				showDatePicker(calendar.getTimeInMillis(), 0);
			}
		});

		timeButton.setText(getString(R.string.time)
				+ " " + Session.formatTime(getActivity(), calendar));

		timeButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker();
			}
		});

		cancelButton = (Button) v.findViewById(R.id.b_sessedit_cancel);
		cancelButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();

			}
		});

		saveButton = (Button) v.findViewById(R.id.b_sessedit_save);
		saveButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Changes the target's session object in place, then hands it back through
				// setSession, which refreshes the header and stores it.
				Session s = ((SessionDetailsFragment) getTargetFragment()).getSession();
				s.setStartTime(calendar);

				place = placeField.getText().toString();
				s.setNote(place);

				((SessionDetailsFragment) getTargetFragment()).setSession(s);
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

		// Only hour and minute change, and the date and seconds stay as they were.
		calendar.set(GregorianCalendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(GregorianCalendar.MINUTE, minute);

		timeButton.setText(getString(R.string.time)
				+ " " + Session.formatTime(getActivity(), calendar));
	}

	@Override
	public void onDateChosen(GregorianCalendar calendar, int ViewID) {

		// Adopts the picker's calendar object instead of copying its fields, so later time edits
		// go into that shared instance.
		this.calendar = calendar;

		dateButton.setText(getString(R.string.date)
				+ " " + Session.formatDate(getActivity(), this.calendar));
	}

	

}
