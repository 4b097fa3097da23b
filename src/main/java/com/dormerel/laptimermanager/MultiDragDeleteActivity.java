/*
 * Lists stored drag runs so the user can mark several and delete them together. On every resume a
 * background LoadTask queries the database and filters and orders the runs by the drag filter
 * preferences. It then replaces items and the adapter on the UI thread. Taps toggle a run's mark
 * and select-all marks every item. The action button counts marks, confirms, deletes each marked
 * run by id, broadcasts a database-changed action locally and closes. onPause cancels any pending
 * load, so its cursor is closed rather than shown.
 */
package com.dormerel.laptimermanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.dormerel.laptimermanager.adapters.DragPickerAdapter;
import com.dormerel.laptimermanager.application.LaptimerManagerApplication;
import com.dormerel.laptimermanager.database.LaptimerDatabase;
import com.dormerel.laptimermanager.model.Run;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class MultiDragDeleteActivity extends Activity{
	private Activity activity = this;
	private DragPickerAdapter adapter;
	ListView listView;
	/**
	 * Rebuilt by each finished load and handed to the adapter; the item click handler maps a
	 * tapped position straight to an index in this list.
	 */
	private ArrayList<Run> items = new ArrayList<Run>();
	private LoadTask loadTask;
	private LaptimerDatabase database;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Cancels with mayInterruptIfRunning false: a query already running still finishes, but its
	 * cursor then goes to onCancelled and is closed instead of displayed.
	 */
	private void reload() {
		if ( loadTask != null )
			loadTask.cancel(false);
		
		loadTask = new LoadTask();
		loadTask.execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		database = LaptimerManagerApplication.getManager();
				
		setContentView(R.layout.picker_activity_layout);
		
		getWindow().getDecorView().setBackgroundColor(Color.BLACK);
				
		listView = (ListView) findViewById(R.id.listView_picker);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// items is filled only when the load task finishes; before then the list has no rows
				// to tap.
				Run runItem = items.get(position);
				//------------ Toggle the check marks when clicked/tapped
				if (!runItem.isMarked()) {
					runItem.mark();
				} else {
					runItem.unmark();
				}
				// Marks live on the Run objects, so only a redraw is needed to show the change.
				adapter.notifyDataSetChanged();
			}
		}); 
		
		Button cancelbtn = (Button)findViewById(R.id.b_picker_cancel);
		Button actionbtn = (Button)findViewById(R.id.b_picker_action);
		Button selectAllbtn = (Button)findViewById(R.id.b_picker_selectall);		
		
		cancelbtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		actionbtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//---- 1. REVIEW HOW MANY RUNS HAVE THEIR CHECKBOX MARKED (= TO BE DELETED) ----//
				Integer nrOfMarked = 0;
				// Counting first lets zero marks end with a toast instead of an empty confirmation
				// dialog.
				for (int i = 0; i < items.size();i++) {
					if (items.get(i).isMarked()) nrOfMarked++;					
				}
				if (nrOfMarked == 0) {
					Toast.makeText(activity, getString(R.string.chooseatleast), Toast.LENGTH_LONG).show();
				} else {					
			//---- 2. WARNING THAT ARE YOU SURE (X+ ARE GOING TO BE DELETED) ----//
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					// The message puts the marked count between two string halves, so 3 of 5 rows
					// marked gives first half, 3, second half; the delete action sits on the
					// negative button and the positive button only dismisses.
					builder.setMessage(getString(R.string.delete_alertdialog1half) + " " +
							nrOfMarked.toString() + " " +
							getString(R.string.delete_alertdialog2half))
					
					.setTitle(R.string.delete) //"DELETE" title in the dialog header
					.setIcon(R.drawable.ic_action_discard) //red cross icon in the dialog header
					
					.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
		//-------- 3.a. THE DELETION PROCESS --------//
							Integer mc = 0;
		 					// Deletes by run id one at a time and counts again, so the toast
		 					// reports the runs actually passed to deleteDrag.
		 					for (int i = 0; i < items.size();i++) {
								if (items.get(i).isMarked()) {
									database.deleteDrag(items.get(i).getId());
									mc++;
								}
		 					}
		 					
		 					// LocalBroadcastManager delivers this action only to receivers
		 					// registered in this app's process.
		 					Intent intent = new Intent();
		 					intent.setAction("com.dormerel.laptimermanager.DATABASE_CHANGED");
		 					broadcastManager.sendBroadcast(intent);
		 					
		 					//---- 5. "X RUNS WERE DELETED" MSG----------
		 					Toast.makeText(activity, mc.toString() + " " + getString(R.string.dragsweredeleted), Toast.LENGTH_LONG).show();
		 					
		 					// Finishing closes the picker right after the delete, so the deleted
		 					// rows are never redrawn here.
		 					finish();

						}
					});
					
					builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// User cancelled the dialog
						}
					});
					
					// Create the AlertDialog object and show it
		            AlertDialog jesdialog = builder.create();
		            jesdialog.show(); 
								
				} 	
			}
		});
		
		selectAllbtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				for (int i = 0; i < items.size();i++) {
					items.get(i).mark();
				}
				// Before the first load there is no adapter to tell.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		});
						
	}
	
	/**
	 * Runs the drag query off the UI thread and builds the filtered list on it; doInBackground and
	 * onPostExecute only delegate to queryCursor and showCursor.
	 */
	private class LoadTask extends AsyncTask<Void, Void, Cursor> {

		
		protected Cursor queryCursor(Void... params) {
			Cursor cursor = null;
			try {
				cursor = database.queryDrags();
				// If cancel came while the query ran, the cursor is closed here and null is
				// returned.
				if (isCancelled()) {
					Log.d("GetAllTask", "Cancelled, closing cursor");
					if (cursor != null) {
						cursor.close();
					}
					cursor = null;
				}
			} catch (Exception e) {
				cursor = null;
			}
			return cursor;
		}

		protected void showCursor(Cursor cursor) {
			super.onPostExecute(cursor);
			Log.d("GetAllTask", "Fetch completed, displaying cursor results!");

			// items is replaced before iterating, so the list is rebuilt from scratch on each
			// load.
			items = new ArrayList<Run>();
			ArrayList<String> itemNames = new ArrayList<String>();

			try {				
				while (cursor.moveToNext()) {
					Run run = LaptimerDatabase.dragFromCursor(cursor);
					if (!itemNames.contains(run.getNote())) {
						itemNames.add(run.getNote());
					}

					SharedPreferences dragFilterSP = getSharedPreferences(
							"drag_filter_prefs",
							MODE_PRIVATE);
					// Only runs whose name equals the stored DeviceID (default DevID1) enter the
					// list at all; the other filters apply inside that.
					if (dragFilterSP.getString("DeviceID", "DevID1").equals(
							run.getName())) {
						if (dragFilterSP.getBoolean("IsFilterOn", false)) {
							// With the filter on, a place other than the All label requires the
							// run's note to match it and its start time to lie within
							// FilterFrom..FilterTo; FilterTo defaults to now and FilterFrom to a
							// fixed GregorianCalendar value.
							if (!dragFilterSP.getString("spinnerPlace",
									"- " + getString(R.string.all) + " -")
									.equals("- " + getString(R.string.all) + " -")) {
								if (run.getNote().equals(
										dragFilterSP.getString("spinnerPlace",
												null))																	
										&& (run.getStartMillis() <= (dragFilterSP.getLong(
												"FilterTo",
												System.currentTimeMillis())))
										&& (run.getStartMillis() >= (dragFilterSP.getLong(
												"FilterFrom",
												new GregorianCalendar(2000, 1,
														1).getTimeInMillis())))) {
									// sortUpFromDown false inserts at the front, reversing cursor
									// order: runs read as A, B, C end up C, B, A; true appends and
									// keeps A, B, C.
									if (!dragFilterSP.getBoolean("sortUpFromDown",
											false)) {
										items.add(0, run);
									} else {
										items.add(run);
									}
								}
							} else {
								// The All label drops the place test and keeps only the time
								// range.
								if ((run.getStartMillis() <= (dragFilterSP.getLong(
										"FilterTo", System.currentTimeMillis())))
										&& (run.getStartMillis() >= (dragFilterSP.getLong(
												"FilterFrom", new GregorianCalendar(
														2000, 1, 1)
														.getTimeInMillis())))) {
									if (!dragFilterSP.getBoolean("sortUpFromDown",
											false)) {
										items.add(0, run);
									} else {
										items.add(run);
									}
								}
							}
						} else {
							// With the filter off, each run of the device is kept, ordered the
							// same way.
							if (!dragFilterSP.getBoolean("sortUpFromDown", false)) {
								items.add(0, run);
							} else {
								items.add(run);
							}

						}
					}
				}
				cursor.close();
				//--- Sets the list with entries
				adapter = new DragPickerAdapter(getApplicationContext(), items);
				listView.setAdapter(adapter);
				
				// Clearing loadTask marks that no load is pending, so onPause has nothing to
				// cancel.
				loadTask = null;

			} catch (Exception e) {
			}
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			return queryCursor(params);
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			showCursor(cursor);
		}

		/**
		 * A task cancelled after its query returned gets the cursor here instead of in
		 * onPostExecute.
		 */
		@Override
		protected void onCancelled(Cursor cursor) {
			if (cursor != null) {
				cursor.close();
			}
		}

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (loadTask != null)
			loadTask.cancel(false);		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
				
		reload();
	}
}
