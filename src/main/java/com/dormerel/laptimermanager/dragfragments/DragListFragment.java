/*
 * Lists the stored drag runs for the device currently chosen in the "drag_filter_prefs"
 * preferences. The list reloads on resume, on a local DATABASE_CHANGED broadcast and when the
 * device selector returns OK. Each reload cancels any pending LoadSessionsTask and starts a new
 * one. That task queries the database in the background, then on the main thread filters the rows
 * by device, place and date and orders them. The same pass writes back derived data: a per-device
 * run number in "last_drag" and a comma-joined place list. Taps go to the host activity through
 * SessionSelectListener, while menu actions open other screens, change preferences or delete a run
 * and broadcast the change.
 */
package com.dormerel.laptimermanager.dragfragments;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dormerel.laptimermanager.BluetoothScanActivity;
import com.dormerel.laptimermanager.CompareDragSelectorActivity;
import com.dormerel.laptimermanager.DeviceSelectorListActivity;
import com.dormerel.laptimermanager.ExportDragActivity;
import com.dormerel.laptimermanager.MultiDragDeleteActivity;
import com.dormerel.laptimermanager.R;
import com.dormerel.laptimermanager.adapters.DragListAdapter;
import com.dormerel.laptimermanager.application.LaptimerManagerApplication;
import com.dormerel.laptimermanager.database.LaptimerDatabase;
import com.dormerel.laptimermanager.model.Run;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class DragListFragment extends ListFragment {
	/**
	 * Implemented by the host activity; onAttach casts the activity to it, and a list tap passes
	 * the tapped run on.
	 */
	public interface SessionSelectListener {
		void onSessionSelected(Run run);
	}

	/**
	 * Runs shown in the list, rebuilt from scratch by every completed load.
	 */
	private ArrayList<Run> sessions;
	/**
	 * Every distinct device name found in the database, regardless of the current filter; it is
	 * handed to the device selector.
	 */
	private ArrayList<String> deviceIds;
	/**
	 * Every distinct place (run note) found in the database, exposed through getPlaces.
	 */
	private ArrayList<String> places;
	private DragListAdapter adapter;
	/**
	 * The pending load, or null once a load has finished displaying; it is cancelled before a new
	 * one starts and in onPause.
	 */
	private LoadSessionsTask loadTask;
	private LaptimerDatabase database;
	private SessionSelectListener listener;

	private  LocalBroadcastManager broadcastManager;

	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts only refresh the list
	 * while the fragment is resumed.
	 */
	private BroadcastReceiver changeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reloadSessions();
		}
	};

	/**
	 * cancel(false) does not interrupt a running query; the task checks isCancelled itself, and
	 * onCancelled closes any cursor it returns. The title is the saved name of the selected device
	 * id, or "MyLaptimer" when that id has no saved name.
	 */
	private void reloadSessions() {
		if (loadTask != null) {
			loadTask.cancel(false);
		}
		loadTask = new LoadSessionsTask();
		loadTask.execute();

		SharedPreferences sp = getActivity().getSharedPreferences("drag_filter_prefs", Context.MODE_PRIVATE);
		SharedPreferences spp = getActivity().getSharedPreferences("device_names", Context.MODE_PRIVATE);

		getActivity().setTitle(spp.getString(sp.getString("DeviceID", "your laptimer"), "MyLaptimer"));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is used by the device selector launched from the options menu; RESULT_OK
		// reloads so the new device's runs and name appear.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			reloadSessions();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If the cast fails the listener stays null, and list taps are then ignored.
		try {
			listener = (SessionSelectListener) activity;
		} catch (ClassCastException e) {
			Log.e("DragListFragment", "Parent Activity does not implement listener interface!");
		} catch (Exception e) {
			Log.e("DragListFragment", "Unexpected exception!");
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle bd) {
		super.onCreate(bd);
		setHasOptionsMenu(true);

		broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		database = LaptimerManagerApplication.getManager();

		SharedPreferences sp =
				PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

		// The download dialog appears only when the launching intent carries LAUCH_FROM_MENU true
		// and pref_key_download_dialog is true (its default). After recreation the saved bundle
		// holds false, written in onSaveInstanceState, so the dialog is not shown again on
		// rotation.
		if (bd != null) {
			if (bd.getBoolean("LAUCH_FROM_MENU") == true) {
				if (getActivity().getIntent().getBooleanExtra("LAUCH_FROM_MENU", false) == true){
					if (sp.getBoolean("pref_key_download_dialog", true) == true) {
						DownloadDialogFragment newFragment = new DownloadDialogFragment();
						newFragment.setTargetFragment(this, 0);
						newFragment.show(getFragmentManager(), "OnlineOfflineDialogFragment");
					}
				}
			}
		} else {
			if (getActivity().getIntent().getBooleanExtra("LAUCH_FROM_MENU", false) == true){
				if (sp.getBoolean("pref_key_download_dialog", true) == true) {
					DownloadDialogFragment newFragment = new DownloadDialogFragment();
					newFragment.setTargetFragment(this, 0);
					newFragment.show(getFragmentManager(), "OnlineOfflineDialogFragment");
				}
			}
		}

		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("drag_filter_prefs", Context.MODE_PRIVATE);
		SharedPreferences spp = getActivity().getSharedPreferences("device_names", Context.MODE_PRIVATE);

		getActivity().setTitle(spp.getString(sharedPreferences.getString("DeviceID", "your laptimer"), "MyLaptimer"));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		SharedPreferences sp = getActivity().getSharedPreferences("drag_filter_prefs", Context.MODE_PRIVATE);
		// While a filter is active the alternative options menu is inflated.
		if (sp.getBoolean("IsFilterOn", false) == false) {
			inflater.inflate(R.menu.drag_list_options_menu, menu);
		} else {
			inflater.inflate(R.menu.drag_list_options_menu_red, menu);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int pos, long id) {
		super.onListItemClick(l, v, pos, id);
		Run run = (Run) getListAdapter().getItem(pos);
		if (listener != null) {
			listener.onSessionSelected(run);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each item is tested separately, and every path falls through to the superclass call.
		if (item.getItemId() == R.id.menuItemExportCSV) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), ExportDragActivity.class);
			startActivity(intent);
		}
		if (item.getItemId()== R.id.menuItemDelete) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), MultiDragDeleteActivity.class);
			startActivity(intent);
		}
		if (item.getItemId()== R.id.menuItemCompareDrags) {
			ActivityOptions options = ActivityOptions.makeCustomAnimation(getActivity(), R.anim.zoom_enter, R.anim.zoom_enter);
			Intent intent = new Intent();
			intent.setClass(getActivity(), CompareDragSelectorActivity.class);
			getActivity().startActivity(intent, options.toBundle());
		}
		// The flag is committed synchronously before the broadcast, so the reload triggered
		// through changeReceiver reads the new order.
		if (item.getItemId()== R.id.menuItemSort) {
      		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("drag_filter_prefs", Context.MODE_PRIVATE);
      		SharedPreferences.Editor editor = sharedPreferences.edit();
    		editor.putBoolean("sortUpFromDown", !sharedPreferences.getBoolean("sortUpFromDown", false));
    		editor.commit();
			Intent intent = new Intent();
			intent.setAction("com.dormerel.laptimermanager.DATABASE_CHANGED");
			broadcastManager.sendBroadcast(intent);
		}
		if (item.getItemId()== R.id.menuItemFilterByDate) {
			DragFilterFragment newFragment = new DragFilterFragment();
			newFragment.setTargetFragment(this, 0);
			newFragment.show(getFragmentManager(), "DragFilterFragment");
		}
		// Started for a result with request code 0, so onActivityResult reloads when the user
		// picks a device.
		if (item.getItemId()== R.id.menuItemSwitchDevice) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), DeviceSelectorListActivity.class);
			intent.putExtra("type", 1); // = device selection
			intent.putExtra("device_ids", deviceIds);
			startActivityForResult(intent, 0);
		}
		if (item.getItemId()== R.id.menuItemDownload) {
			Intent intent = new Intent();
			intent.putExtra("TYPE", 4); //= download
			intent.setClass(getActivity(), BluetoothScanActivity.class);
			startActivity(intent);
		}
	return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo adapterContextMenuInfo =
				(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Context items get ids equal to their index in session_context_menu, so id 0 is the first
		// entry; it deletes the run and broadcasts so every listening list reloads.
		if (item.getItemId() == 0) {
			Run session = (Run) getListAdapter().getItem(adapterContextMenuInfo.position);
			database.deleteDrag(session.getId());
			Intent intent = new Intent();
			intent.setAction("com.dormerel.laptimermanager.DATABASE_CHANGED");
			broadcastManager.sendBroadcast(intent);
		}
		return true;
	}

	public ArrayList<String> getPlaces () {
		return this.places;
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		// Forces the flag to false in saved state, which is what stops onCreate from reopening the
		// download dialog.
		outBundle.putBoolean("LAUCH_FROM_MENU", false);
		super.onSaveInstanceState(outBundle);
	}

	@Override
	public void onStart() {
		super.onStart();
		registerForContextMenu(getListView());
		getListView().setScrollbarFadingEnabled(false);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.equals(getListView())) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// The header is the run's number followed by the drag label.
			menu.setHeaderTitle(((Run) getListAdapter().getItem(info.position)).getNumber() + getString(R.string.drag));
			String[] menuItems = getResources().getStringArray(R.array.session_context_menu);
			for (int i = 0; i < menuItems.length; i++) {
				menu.add(Menu.NONE, i, i, menuItems[i]);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter("com.dormerel.laptimermanager.DATABASE_CHANGED");
		broadcastManager.registerReceiver(changeReceiver, intentFilter);
		reloadSessions();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling here keeps a finished load from touching the fragment while it is paused.
		broadcastManager.unregisterReceiver(changeReceiver);
		if (loadTask != null) {
			loadTask.cancel(false);
		}
	}

	/**
	 * The query runs off the main thread, and list building happens in onPostExecute on the main
	 * thread; a cancelled task skips onPostExecute and goes to onCancelled instead.
	 */
	private class LoadSessionsTask extends AsyncTask<Void, Void, Cursor> {
		@Override
		protected Cursor doInBackground(Void... params) {
			Cursor cursor = null;
			try {
				// A cancel that arrives during the query closes the cursor and returns null. An
				// exception is swallowed, leaving whatever cursor value was already set.
				cursor = database.queryDrags();
				if (isCancelled()) {
					Log.d("GetAllTask", "Cancelled, closing cursor");
					if (cursor != null) {
						cursor.close();
					}
					cursor = null;
				}
			} catch (Exception e) {	}
			return cursor;
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			super.onPostExecute(cursor);

			Log.d("GetAllTask", "Fetch completed, displaying cursor results!");

			sessions = new ArrayList<Run>();
			ArrayList<String> placeList = new ArrayList<String>();
			deviceIds = new ArrayList<String>();
			SharedPreferences sharedPreferences = getActivity().getSharedPreferences("drag_filter_prefs", Context.MODE_PRIVATE);
			try {
				int number = 0;
				// Places and device ids are collected from every row. Only rows whose name equals
				// the DeviceID preference (default "DevID1") can enter the list.
				while (cursor.moveToNext()) {
					Run session = LaptimerDatabase.dragFromCursor(cursor);
					if (placeList.contains(session.getNote()) == false) {
						placeList.add(session.getNote());
					}
					if (deviceIds.contains(session.getName()) == false) {
						deviceIds.add(session.getName());
					}
					if (sharedPreferences.getString("DeviceID", "DevID1").equals(session.getName())) {
						number = session.getNumber();

						// With sortUpFromDown false each run is inserted at the front, reversing
						// cursor order: rows A, B, C display as C, B, A. With true, cursor order
						// is kept.
						if (sharedPreferences.getBoolean("IsFilterOn", false) == false) {
							if (sharedPreferences.getBoolean("sortUpFromDown", false) == false) {
								sessions.add(0, session);
							} else {
								sessions.add(session);
							}
						} else {
							// The "- all -" label acts as the place wildcard. Otherwise the note
							// must equal spinnerPlace exactly. Both branches keep runs with
							// FilterFrom <= start <= FilterTo, bounds inclusive.
							if (sharedPreferences.getString("spinnerPlace", "- " + getString(R.string.all) + " -").equals("- " + getString(R.string.all) + " -")) {
								if (session.getStartMillis() <= sharedPreferences.getLong("FilterTo", System.currentTimeMillis())) {
									if (session.getStartMillis() >= sharedPreferences.getLong("FilterFrom", new GregorianCalendar(2000, 1, 1).getTimeInMillis())) {
										if (sharedPreferences.getBoolean("sortUpFromDown", false) == false) {
											sessions.add(0, session);
										} else {
											sessions.add(session);
										}
									}
								}
							} else {
								if (session.getNote().equals(sharedPreferences.getString("spinnerPlace", null))) {
									if (session.getStartMillis() <= sharedPreferences.getLong("FilterTo", System.currentTimeMillis())) {
										if (session.getStartMillis() >= sharedPreferences.getLong("FilterFrom", new GregorianCalendar(2000, 1, 1).getTimeInMillis())) {
											if (sharedPreferences.getBoolean("sortUpFromDown", false) == false) {
												sessions.add(0, session);
											} else {
												sessions.add(session);
											}
										}
									}
								}
							}
						}
					}
				}
				// number holds the number of the last cursor row for the selected device, even
				// when the filter excluded that row, or 0 when the device has none.
				SharedPreferences sp = getActivity().getSharedPreferences("last_drag", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt(sharedPreferences.getString("DeviceID", "0"), number);
				editor.commit();

				// Every place is followed by a comma, for example "Track,Hill,"; the edit dialog
				// splits on commas, and String.split drops the trailing empty piece.
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < placeList.size(); i++){
					sb.append(placeList.get(i));
					sb.append(",");
				}
				SharedPreferences.Editor placesEditor = sharedPreferences.edit();
				placesEditor.putString("list_of_places", sb.toString());
				placesEditor.commit();
				places = placeList;

				adapter = new DragListAdapter(getActivity().getApplicationContext(), sessions);
				setListAdapter(adapter);

				// getCount covers all devices, so a database that has rows but none shown gets the
				// filter-too-tight text.
				if (cursor.getCount() == 0) {
					setEmptyText(getString(R.string.databaseEmpty));
				} else {
					setEmptyText(getString(R.string.filtertootight));
				}
				cursor.close();

				// Cleared only after a full successful display; an exception above leaves the
				// field set until the next reload replaces it.
				loadTask = null;
			} catch (Exception e) {	}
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

}
