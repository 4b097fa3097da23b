package com.dormerel.laptimermanager.laptimefragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.a.g;
import android.support.v4.a.m;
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

/**
 * Dialog for changing a session's start date, time and place; its target must be a
 * SessionDetailsFragment.
 */
public class EditSessionFragment extends g implements DatePickerDialogFragment.DateChosenListener,
		TimePickerDialogFragment.TimeSetListener {

	GregorianCalendar calendar;
	private Button dateButton, timeButton, cancelButton, saveButton;
	private AutoCompleteTextView placeField;
	private String place;

	private void showTimePicker() {

		m fm = p();
		TimePickerDialogFragment tp = new TimePickerDialogFragment();
		tp.a(this, 0);
		tp.a(fm, "TimePickerDialogFragment");

	}

	/**
	 * The date picker opens on millis and returns ViewID unchanged through onDateChosen.
	 */
	private void showDatePicker(Long millis, int ViewID) {

		m fm = p();
		DatePickerDialogFragment dp = new DatePickerDialogFragment();
		dp.a(this, 0);

		Bundle args = new Bundle();
		args.putLong("millis", millis);
		args.putInt("ViewID", ViewID);
		dp.g(args);

		dp.a(fm, "DatePickerDialogFragment");

	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.edit_session_fragment_layout, container, false);

		// The cast fails unless the target fragment is a SessionDetailsFragment.
		c().setTitle(((SessionDetailsFragment) l()).getSession().getNumber()
				+ a(R.string.session));

		dateButton = (Button) v.findViewById(R.id.b_sessedit_date);
		timeButton = (Button) v.findViewById(R.id.b_sessedit_clock);

		placeField = (AutoCompleteTextView) v.findViewById(R.id.sessedit_actv);
		SharedPreferences sp = n().getSharedPreferences("filter_prefs", Context.MODE_PRIVATE);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(n(),
				android.R.layout.simple_list_item_1, sp.getString("list_of_places", "").split(","));
		placeField.setAdapter(adapter);
		place = ((SessionDetailsFragment) l()).getSession().getNote();
		placeField.setText(place);

		// Only blocks a single typed character matching _ , or ; and pasted text passes unchanged.
		InputFilter inputFilter = new InputFilter() { // Place must not contain
														// _ , or ;
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
					int dstart, int dend) {
				// Returning "" drops the input and null keeps it.
				return (source != null && "_,;".contains("" + source)) ? ""
						: null;
			}
		};

		placeField.setFilters(new InputFilter[] { inputFilter });

		// Edits work on a copy of the start time; nothing changes in the session until Save.
		calendar = new GregorianCalendar();
		calendar.setTimeInMillis(((SessionDetailsFragment) l()).getSession().getStartMillis());

		dateButton.setText(a(R.string.date)
				+ " " + Session.formatDate(n(), calendar));

		dateButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker(calendar.getTimeInMillis(), 0);
			}
		});

		timeButton.setText(a(R.string.time)
				+ " " + Session.formatTime(n(), calendar));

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
				// Cancel discards the edits to calendar and place.
				b();

			}
		});

		saveButton = (Button) v.findViewById(R.id.b_sessedit_save);
		saveButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Session s = ((SessionDetailsFragment) l()).getSession();
				// The session object is changed in place before setSession saves it to the
				// database.
				s.setStartTime(calendar);

				place = placeField.getText().toString();
				s.setNote(place);

				((SessionDetailsFragment) l()).setSession(s);
				b();

			}
		});

		return v;

	}

	@Override
	public void a(Activity activity) {

		super.a(activity);

	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

		calendar.set(GregorianCalendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(GregorianCalendar.MINUTE, minute);

		timeButton.setText(a(R.string.time)
				+ " " + Session.formatTime(n(), calendar));
	}

	@Override
	public void onDateChosen(GregorianCalendar calendar, int ViewID) {

		// Replaces the calendar with the picker's instance, which keeps this fragment's hour and
		// minute because the picker was opened from those same millis.
		this.calendar = calendar;

		dateButton.setText(a(R.string.date)
				+ " " + Session.formatDate(n(), this.calendar));
	}

	

}
