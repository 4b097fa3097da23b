/*
 * Shows stored drags for one device and lets the user mark up to three of the same speed range,
 * then opens CompareDragsViewerActivity with the marked runs. On each resume LoadDragsTask queries
 * in the background. On the UI thread it rebuilds allDrags according to the saved filter
 * preferences, copies it into visibleDrags and resets selectedCount. Once one run is marked,
 * visibleDrags narrows to the allDrags entries of that run's range, and at zero marks it is
 * restored in full. The adapter reads visibleDrags directly, so every change to it is followed by
 * notifyDataSetChanged.
 */
package com.dormerel.laptimermanager;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.dormerel.laptimermanager.adapters.DragPickerAdapter;
import com.dormerel.laptimermanager.application.LaptimerManagerApplication;
import com.dormerel.laptimermanager.database.LaptimerDatabase;
import com.dormerel.laptimermanager.model.Run;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class CompareDragSelectorActivity extends Activity{
	ListView listView;
	/**
	 * The pending background load; showResults sets it back to null after a completed display.
	 */
	private LoadDragsTask loadTask;
	private LaptimerDatabase database;
	/**
	 * Rows backing the list, and the list that click positions index into; it holds a
	 * range-filtered subset of allDrags while marks are set.
	 */
	private ArrayList<Run> visibleDrags;
	private ArrayList<Run> allDrags;
	private CompareDragSelectorActivity activity = this;
	/**
	 * Number of marked runs, kept between 0 and 3 by the click handler and reset to 0 on each
	 * reload.
	 */
	private int selectedCount;
	private DragPickerAdapter adapter;

	private void reloadDrags() {
		// Cancelling with false lets a running query finish; its cursor then goes to onCancelled
		// and is closed instead of shown.
		if (loadTask != null) {
			loadTask.cancel(false);
		}

		loadTask = new LoadDragsTask();
		loadTask.execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		database = LaptimerManagerApplication.getManager();
		this.setContentView(R.layout.compare_picker_activity_layout);
		this.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
		listView = (ListView) this.findViewById(R.id.listView_pickerC);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				Run selectedEntry = visibleDrags.get(position);
				if(!selectedEntry.isMarked()){
					// A fourth mark is refused with a toast, and the count stays at 3.
					if(selectedCount < 3){
						selectedEntry.mark();
						selectedCount++;
					} else {
						Toast.makeText(activity, getString(R.string.chooseMax3), Toast.LENGTH_LONG).show();
					}
				} else {
					selectedEntry.unmark();
					selectedCount--;
				}
				// Ranges are compared by ordinal, so after the first mark only runs of that range
				// stay listed, and any second or third mark comes from the same range.
				if(selectedCount == 1){
					Run.SpeedRange range = selectedEntry.getRange();
		        	visibleDrags.clear();
		    		for(int i = 0; i < allDrags.size(); i++){
		    			if(allDrags.get(i).getRange().ordinal() == range.ordinal()){
		    				visibleDrags.add(allDrags.get(i));
		    			}
		    		}
		    	}
				if(selectedCount == 0){
	    			visibleDrags.clear();
	    			visibleDrags.addAll(allDrags);
			    }
				adapter.notifyDataSetChanged();
			}
		});
		Button cancelButton = (Button) this.findViewById(R.id.b_picker_cancelC);
		Button actionButton = (Button) this.findViewById(R.id.b_picker_actionC);
		actionButton.setText(getString(R.string.compare));
		cancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
					finish();
			}});
		actionButton.setOnClickListener(new View.OnClickListener() {
			/*Select drags and send them to Compare activity to compare graphs*/
			@Override
			public void onClick(View v) {
				if(selectedCount == 0){
					Toast.makeText(activity, getString(R.string.chooseatleast), Toast.LENGTH_LONG).show();
				} else {
					// Marked runs are collected from visibleDrags in list order, and that order
					// decides their slots in the viewer.
					ArrayList<Run> selected = new ArrayList<Run>();
					for(int i = 0; i < visibleDrags.size(); i++){
						if(visibleDrags.get(i).isMarked()){
							selected.add(visibleDrags.get(i));
						}
					}
					Intent intent = new Intent();
					intent.putParcelableArrayListExtra("drags", selected);
					intent.setClass(activity, CompareDragsViewerActivity.class);
					ActivityOptions opts =
							ActivityOptions.makeCustomAnimation(activity,
									R.anim.zoom_enter, R.anim.zoom_enter);
					// The selector finishes after launching, so Back from the viewer does not
					// return here.
					startActivity(intent, opts.toBundle());
					finish();
				}
			}
		});
    }
	@Override
	public void onPause() {
		super.onPause();

		// A load still running when the screen is hidden is cancelled; onResume starts a fresh
		// one.
		if (loadTask != null){
			loadTask.cancel(false);
		}
	}
    @Override
    public void onResume() {
        super.onResume();
        reloadDrags();
    }
	private class LoadDragsTask extends AsyncTask<Void, Void, Cursor>
	{
		@Override
		protected Cursor doInBackground(Void... params)
		{
			return queryCursor(params);
		}

		protected Cursor queryCursor(Void... params)
		{
			Cursor ret = null;

			try
			{
				// Any exception from the query gives a null cursor.
				ret = database.queryDrags();
				// if the task was cancelled, then close the cursor and
				// reset the cursor to null
				if (isCancelled())
				{
					Log.d("GetAllTask", "Cancelled, closing cursor");
					if (ret != null) ret.close();
					ret = null;
				}
			}
			catch (Exception e)
			{
				ret = null;
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Cursor cursor)
		{
			showResults(cursor);
		}

		protected void showResults(Cursor cursor)
		{
			super.onPostExecute(cursor);

			Log.d("GetAllTask", "Fetch completed, displaying cursor results!");
			// A row is kept only if its name equals the "DeviceID" preference (default "DevID1").
			// With "IsFilterOn" set, its start time must also lie in FilterFrom..FilterTo, and it
			// must match spinnerPlace unless that holds the "- all -" label. Rows are prepended
			// unless "sortUpFromDown" is true, so by default the last cursor row is shown first.
			allDrags = new ArrayList<Run>();
			ArrayList<String> allPlaces = new ArrayList<String>();
			try{
				while (cursor.moveToNext()){
					Run entry = LaptimerDatabase.dragFromCursor(cursor);
					if(!allPlaces.contains(entry.getNote())){
						allPlaces.add(entry.getNote());
					}
					SharedPreferences drag_prefs = getSharedPreferences("drag_filter_prefs", Context.MODE_PRIVATE);
					if(drag_prefs.getString("DeviceID", "DevID1").equals(entry.getName())){
						if(drag_prefs.getBoolean("IsFilterOn", false)){
							if(!drag_prefs.getString("spinnerPlace", "- " + getString(R.string.all) + " -").equals("- " + getString(R.string.all) + " -")){
								if(entry.getNote().equals(drag_prefs.getString("spinnerPlace", null))){
									if(entry.getStartMillis() <= drag_prefs.getLong("FilterTo", System.currentTimeMillis())
											&& entry.getStartMillis() >= drag_prefs.getLong("FilterFrom", new GregorianCalendar(2000, 1, 1).getTimeInMillis())){
										if(!drag_prefs.getBoolean("sortUpFromDown", false)){
											allDrags.add(0, entry);
										} else {
											allDrags.add(entry);
										}
									}
								}
							} else {
								if(entry.getStartMillis() <= drag_prefs.getLong("FilterTo", System.currentTimeMillis())
										&& entry.getStartMillis() >= drag_prefs.getLong("FilterFrom", new GregorianCalendar(2000, 1, 1).getTimeInMillis())){
									if(!drag_prefs.getBoolean("sortUpFromDown", false)){
										allDrags.add(0, entry);
									} else {
										allDrags.add(entry);
									}
								}
							}
						} else {
							if(!drag_prefs.getBoolean("sortUpFromDown", false)){
								allDrags.add(0, entry);
							} else {
								allDrags.add(entry);
							}
						}
					}
				}
				// If the cursor is null or a row fails, control jumps to the catch and these steps
				// are skipped, so the previous list stays on screen.
				cursor.close();
				visibleDrags = new ArrayList<Run>();
				visibleDrags.addAll(allDrags);
				// The count restarts at zero together with the new list and adapter.
				selectedCount = 0;
				adapter = new DragPickerAdapter(getApplicationContext(), visibleDrags);
		        listView.setAdapter(adapter);
				// loadTask is cleared only after a completed display.
				loadTask = null;
			}
			catch (Exception e){
			}
		} // showResults

		/**
		 * A task cancelled after its query returned gets the cursor here instead of in
		 * onPostExecute.
		 */
		@Override
		protected void onCancelled(Cursor cursor)
		{
			if (cursor != null) cursor.close();
		}
	} // LoadDragsTask
}
