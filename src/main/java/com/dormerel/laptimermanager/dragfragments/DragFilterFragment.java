/*
 * Lets the user narrow the drag list to a date range and a place. The view opens with the values
 * stored in private shared preferences: the from date, the to date and the place name. The date
 * buttons open a picker, and the chosen date comes back through onDateChosen, which replaces the
 * held calendar and relabels its button. Apply and Clear write the range, the place and an
 * IsFilterOn flag back to the same preferences. Each then sends a local DATABASE_CHANGED
 * broadcast, asks the activity to rebuild its options menu, and closes the dialog.
 */
package com.dormerel.laptimermanager.dragfragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.dormerel.laptimermanager.R;
import com.dormerel.laptimermanager.laptimefragment.DatePickerDialogFragment;
import com.dormerel.laptimermanager.model.Session;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DragFilterFragment extends DialogFragment implements
		DatePickerDialogFragment.DateChosenListener {

	private Button fromButton;
	private Button toButton;
	private Spinner placeSpinner;
	/**
	 * Start and end of the range being edited. onDateChosen replaces them whole, and Apply saves
	 * them as milliseconds.
	 */
	GregorianCalendar fromDate = new GregorianCalendar();
	GregorianCalendar toDate = new GregorianCalendar();
	private LocalBroadcastManager localBroadcastManager;
	GregorianCalendar initialFrom;
	GregorianCalendar initialTo;
	private Button clearFilterButton;
	private Button applyFilterButton;
	/** The preferences and keys the filter is kept under; the session filter has its own. */
	protected String prefsName = "drag_filter_prefs";
	protected String fromKey = "FilterFrom";
	protected String toKey = "FilterTo";

	/**
	 * The places recorded so far, from the target fragment.
	 */
	protected ArrayList<String> getPlaces() {
		// Needs a DragListFragment set as the target before the dialog is shown. With any other
		// target the cast fails, and with none a null pointer is thrown.
		return ((DragListFragment) getTargetFragment()).getPlaces();
	}

	@SuppressWarnings("ResourceType")
    private void showDatePicker(Long millis, int ID) {
		// The picker gets this fragment as its target. The ViewID passed to it is the value
		// onDateChosen later switches on to decide which end of the range to replace.
		FragmentManager ft =  getFragmentManager();
		final DatePickerDialogFragment datePickerFragment = new DatePickerDialogFragment();
		datePickerFragment.setTargetFragment(this, 0);
		final Bundle datePickerBundle = new Bundle();
		datePickerBundle.putLong("millis", millis);
		datePickerBundle.putInt("ViewID", ID);
		datePickerFragment.setArguments(datePickerBundle);
		datePickerFragment.show(ft, "DatePickerDialogFragment");
	}

	@SuppressWarnings("ResourceType")
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.filter_activity_layout,
				container, false);
		Log.d("DragFilterFragment", "onCreateView");

		getDialog().setTitle(R.string.filterByDate);
		
		fromButton = (Button) view.findViewById(R.id.b_filter_date1);
		toButton = (Button) view.findViewById(R.id.b_filter_date2);
		placeSpinner = (Spinner) view.findViewById(R.id.spinner_place);
		// Copied, so inserting the all-places entry at index 0 leaves the target's list untouched.
		// The real places therefore start at index 1.
		ArrayList<String> placeStrings = new ArrayList<String>(getPlaces());
		placeStrings.add(0, "- " + getString(R.string.all) + " -");
		placeSpinner.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, placeStrings));
		SharedPreferences sp = getActivity().getSharedPreferences(
				prefsName, Context.MODE_PRIVATE);
		fromDate = new GregorianCalendar();
		toDate = new GregorianCalendar();
		// With nothing stored, the range runs from 1 January 2010 (month 0 is January in Calendar)
		// to the current moment.
		fromDate.setTimeInMillis(sp.getLong(fromKey,
				(new GregorianCalendar(2010, 0, 1).getTimeInMillis())));
		toDate.setTimeInMillis(sp.getLong(toKey,
				System.currentTimeMillis()));
		// initialFrom holds the same calendar object, not a copy; it stays as the opening value only
		// because onDateChosen replaces fromDate with a new object rather than mutating it.
		// initialTo is today, the end of the default range.
		initialFrom = fromDate;
		// Taken when the view is built and compared by date only on Apply, so a default end date
		// means any time on the day the dialog opened.
		initialTo = new GregorianCalendar();
		fromButton.setText(getString(R.string.from) + " "
                + Session.formatDate(getActivity(), fromDate));
		toButton.setText(getString(R.string.to) + " "
                + Session.formatDate(getActivity(), toDate));
		fromButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

		showDatePicker(
                fromDate.getTimeInMillis(),
				R.id.b_filter_date1);
			}
		});
		
		toButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

		showDatePicker(
                toDate.getTimeInMillis(),
				R.id.b_filter_date2);
			}
		});
		
		
		clearFilterButton = (Button) view.findViewById(R.id.b_clearfilter);
		// Clear resets everything to the defaults used when nothing is stored. It selects the
		// all-places entry, marks the filter off, notifies listeners and closes the dialog without
		// reading the current picks.
		clearFilterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


				SharedPreferences.Editor editor = getActivity()
						.getSharedPreferences(prefsName,
								Context.MODE_PRIVATE).edit();
				editor.putLong(fromKey, (new GregorianCalendar(2010, 0, 1)
				.getTimeInMillis()));
				// Stores the moment of clearing, so a later opening shows that stored day as the
				// end date rather than the day it reopens.
				editor.putLong(toKey, System.currentTimeMillis());
				// Item 0 is the inserted all-places entry, so restoring it later selects index 0
				// again.
				editor.putString("spinnerPlace", (String) placeSpinner.getItemAtPosition(0));
				editor.putBoolean("IsFilterOn", false);
				editor.commit();
				Intent dragPlacesUpdatedIntent = new Intent();
				dragPlacesUpdatedIntent
						.setAction("com.dormerel.laptimermanager.DATABASE_CHANGED");
				localBroadcastManager = LocalBroadcastManager
						.getInstance(getActivity());
				localBroadcastManager.sendBroadcast(dragPlacesUpdatedIntent);
                getActivity().invalidateOptionsMenu();
                dismiss();
			}

		});
		
		applyFilterButton = (Button) view.findViewById(R.id.b_apply_filter);
		applyFilterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = getActivity()
						.getSharedPreferences(prefsName,
								Context.MODE_PRIVATE).edit();
				editor.putLong(fromKey, fromDate.getTimeInMillis());
				editor.putLong(toKey, toDate.getTimeInMillis());
				editor.putString("spinnerPlace",
						(String) placeSpinner.getSelectedItem());
				// The filter counts as off when all places and the default date range are selected
				if(placeSpinner.getSelectedItemPosition()== 0 &&
						fromDate.get(Calendar.YEAR)==2010 &&
						fromDate.get(Calendar.MONTH)==0 &&
						fromDate.get(Calendar.DAY_OF_MONTH)==1 &&
						toDate.get(Calendar.YEAR)==initialTo.get(Calendar.YEAR) &&
						toDate.get(Calendar.MONTH)==initialTo.get(Calendar.MONTH) &&
						toDate.get(Calendar.DAY_OF_MONTH)==initialTo.get(Calendar.DAY_OF_MONTH))
				{
				editor.putBoolean("IsFilterOn", false);
                    // The activity is asked to rebuild its options menu whichever way the flag
                    // goes.
                    getActivity().invalidateOptionsMenu();
				} else
				{
					editor.putBoolean("IsFilterOn", true);
                    getActivity().invalidateOptionsMenu();
				}
				editor.commit();
				// This is the same DATABASE_CHANGED action the graph screen sends after it saves a
				// run, so listeners get no separate filter signal.
				Intent dragPlacesUpdatedIntent = new Intent();
				dragPlacesUpdatedIntent
						.setAction("com.dormerel.laptimermanager.DATABASE_CHANGED");
				localBroadcastManager = LocalBroadcastManager
						.getInstance(getActivity());
				localBroadcastManager.sendBroadcast(dragPlacesUpdatedIntent);
                dismiss();
			}
		});

		// Restores the saved place. If nothing was saved, or the saved place is no longer among
		// the places, the spinner stays at index 0, all places.
		if (placeStrings.contains((sp.getString("spinnerPlace", "- " + getString(R.string.all) + " -"))))
		{
			placeSpinner.setSelection(placeStrings.indexOf(sp.getString("spinnerPlace", "- " + getString(R.string.all) + " -")));
		}
		
		return view;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d("DragFilterFragment", "Attached");
	}

	@Override
	public void onDateChosen(GregorianCalendar date, int viewId) {
		// Any other view ID is ignored, and both dates stay unchanged.
		switch (viewId) {
		case R.id.b_filter_date1:
			fromDate = date;
			fromButton.setText(getString(R.string.from) + " "
                    + Session.formatDate(getActivity(), fromDate));
			break;
		case R.id.b_filter_date2:
			toDate = date;
			toButton.setText(getString(R.string.to) + " "
                    + Session.formatDate(getActivity(), toDate));
			break;
		}
	}

}
