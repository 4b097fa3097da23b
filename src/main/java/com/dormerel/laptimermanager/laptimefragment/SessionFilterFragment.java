package com.dormerel.laptimermanager.laptimefragment;

import com.dormerel.laptimermanager.dragfragments.DragFilterFragment;

import java.util.ArrayList;

/**
 * Dialog that edits the session list filter: the drag filter's date range and place, kept in the
 * "filter_prefs" preferences under the session keys, with the places of the target
 * SessionListFragment.
 */
public class SessionFilterFragment extends DragFilterFragment {

	public SessionFilterFragment() {
		prefsName = "filter_prefs";
		fromKey = "SessionFilterFrom";
		toKey = "SessionFilterTo";
	}

	@Override
	protected ArrayList<String> getPlaces() {
		// The cast assumes the target is a SessionListFragment, and a missing or different target
		// fails here.
		return ((SessionListFragment) getTargetFragment()).getPlaces();
	}
}
