/*
 * Lists stored sessions for the selected device, optionally filtered by place and date range and
 * ordered by a saved preference. Each reload cancels any running SessionLoadTask and queries the
 * database in the background. The rows are then turned into the shown list on the UI thread, which
 * also saves the found places, device ids and last session number. Reloads happen on resume, on a
 * local DATABASE_CHANGED broadcast (sent after sorting or deleting), and when the device selector
 * returns OK. The host activity must implement OnSessionSelectedListener for taps on a row to
 * reach it.
 */
package com.dormerel.laptimermanager.laptimefragment;

import android.app.Activity;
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
import com.dormerel.laptimermanager.DeviceSelectorListActivity;
import com.dormerel.laptimermanager.ExportSessionsActivity;
import com.dormerel.laptimermanager.MultiSessionDeleteActivity;
import com.dormerel.laptimermanager.R;
import com.dormerel.laptimermanager.adapters.SessionListAdapter;
import com.dormerel.laptimermanager.application.LaptimerManagerApplication;
import com.dormerel.laptimermanager.database.LaptimerDatabase;
import com.dormerel.laptimermanager.model.Session;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class SessionListFragment extends ListFragment {
    /**
     * At most one load is tracked at a time. The field is cleared once the task's results are
     * shown.
     */
    private SessionLoadTask loadTask;
    private SessionListAdapter adapter;
    private OnSessionSelectedListener sessionSelectedListener;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SessionListFragment.this.reloadSessions();
        }
    };
    /**
     * sessions holds only the rows that pass the device and filter checks. places and deviceIds
     * collect distinct values from every row of the query.
     */
    private ArrayList<Session> sessions;
    private ArrayList<String> places;
    private ArrayList<String> deviceIds;
    private LaptimerDatabase database;

    /**
     * cancel(false) does not interrupt the query. A superseded task closes its cursor either in
     * loadCursor or in onCancelled. For the title, the stored DeviceID is looked up in
     * "device_names"; with no DeviceID the key "your laptimer" is looked up instead, and with no
     * name found the title is "MyLaptimer".
     */
    private void reloadSessions() {
        if (this.loadTask != null) {
            this.loadTask.cancel(false);
        }
        this.loadTask = new SessionLoadTask();
        this.loadTask.execute();
        SharedPreferences filterPrefs = getActivity().getSharedPreferences("filter_prefs", Context.MODE_PRIVATE);
        SharedPreferences deviceNames = getActivity().getSharedPreferences("device_names", Context.MODE_PRIVATE);
        getActivity().setTitle(deviceNames.getString(filterPrefs.getString("DeviceID", "your laptimer"), "MyLaptimer"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is used for the device selector launch and as the target request code of
        // the dialogs shown from this fragment.
        if ((requestCode == 0) && (resultCode == Activity.RESULT_OK)) {
            reloadSessions();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the cast fails, the error is logged and the listener stays null, so onListItemClick
        // ignores taps.
        try {
            this.sessionSelectedListener = ((OnSessionSelectedListener) activity);
        } catch (ClassCastException e) {
            Log.e("SessionListFragment", "Parent Activity does not implement listener interface!");
        } catch (Exception e) {
            Log.e("SessionListFragment", "Unexpected exception!");
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        this.broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        this.database = LaptimerManagerApplication.getManager();
        this.deviceIds = new ArrayList<>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The download dialog is offered only when the activity was launched with LAUCH_FROM_MENU
        // and the preference is on (it defaults to true). onSaveInstanceState always stores false
        // under that key, so a recreated fragment skips the dialog.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("LAUCH_FROM_MENU")) {
                if ((getActivity().getIntent().getBooleanExtra("LAUCH_FROM_MENU", false))
                        && (preferences.getBoolean("pref_key_download_dialog", true))) {
                    DownloadDialogFragment downloadDialog = new DownloadDialogFragment();
                    downloadDialog.setTargetFragment(this, 0);
                    downloadDialog.show(getFragmentManager(), "OnlineOfflineDialogFragment");
                }
            }
        } else {
            if ((getActivity().getIntent().getBooleanExtra("LAUCH_FROM_MENU", false))
                    && (preferences.getBoolean("pref_key_download_dialog", true)) ) {
                DownloadDialogFragment downloadDialog = new DownloadDialogFragment();
                downloadDialog.setTargetFragment(this, 0);
                downloadDialog.show(getFragmentManager(), "OnlineOfflineDialogFragment");
            }
        }
        SharedPreferences filterPrefs = getActivity().getSharedPreferences("filter_prefs", Context.MODE_PRIVATE);
        SharedPreferences deviceNames = getActivity().getSharedPreferences("device_names", Context.MODE_PRIVATE);
        getActivity().setTitle(deviceNames.getString(filterPrefs.getString("DeviceID", "your laptimer"),
                "MyLaptimer"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SharedPreferences filterPrefs = getActivity().getSharedPreferences("filter_prefs", Context.MODE_PRIVATE);
        // A separate menu resource is inflated while a filter is active.
        if (!filterPrefs.getBoolean("IsFilterOn", false)) {
            inflater.inflate(R.menu.session_list_options_menu, menu);
        } else {
            inflater.inflate(R.menu.session_list_options_menu_red, menu);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Session session = (Session) getListAdapter().getItem(position);
        if (this.sessionSelectedListener == null) {
            return;
        }
        this.sessionSelectedListener.onSessionSelected(session);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The ids are tested one after another without else. Only one can match a given item, so
        // only one action runs.
        if (item.getItemId() == R.id.menuItemExportCSV) {
            Intent exportIntent = new Intent();
            exportIntent.setClass(getActivity(), ExportSessionsActivity.class);
            startActivity(exportIntent);
        }
        if (item.getItemId() == R.id.menuItemDelete) {
            Intent deleteIntent = new Intent();
            deleteIntent.setClass(getActivity(), MultiSessionDeleteActivity.class);
            startActivity(deleteIntent);
        }
        if (item.getItemId() == R.id.menuItemSort) {
            SharedPreferences filterPrefs = getActivity().getSharedPreferences("filter_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = filterPrefs.edit();
            // The sort toggle is saved before the broadcast, so the reload triggered through
            // changeReceiver reads the new order.
            editor.putBoolean("sortUpFromDown", !filterPrefs.getBoolean("sortUpFromDown", false));
            editor.commit();
            Intent changedIntent = new Intent();
            changedIntent.setAction("com.dormerel.laptimermanager.DATABASE_CHANGED");
            this.broadcastManager.sendBroadcast(changedIntent);
        }
        if (item.getItemId() == R.id.menuItemFilterByDate) {
            SessionFilterFragment filterFragment = new SessionFilterFragment();
            filterFragment.setTargetFragment(this, 0);
            filterFragment.show(getFragmentManager(), "SessionFilterFragment");
        }
        if (item.getItemId() == R.id.menuItemSwitchDevice) {
            Intent deviceIntent = new Intent();
            deviceIntent.setClass(getActivity(), DeviceSelectorListActivity.class);
            deviceIntent.putExtra("type", 0);
            // These device ids come from the last completed load. Until the first load finishes,
            // this is the empty list created in onCreate.
            deviceIntent.putExtra("device_ids", this.deviceIds);
            startActivityForResult(deviceIntent, 0);
        }
        if (item.getItemId() == R.id.menuItemDownload) {
            Intent downloadIntent = new Intent();
            downloadIntent.putExtra("TYPE", 3);
            downloadIntent.setClass(getActivity(), BluetoothScanActivity.class);
            startActivity(downloadIntent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Context menu item ids are the indexes into session_context_menu, so id 0 is that array's
        // first entry. Any other id still returns true, with no action.
        if (item.getItemId() == 0) {
            Session session = (Session) getListAdapter().getItem(info.position);
            this.database.deleteSession(session.getId());
            Intent changedIntent = new Intent();
            changedIntent.setAction("com.dormerel.laptimermanager.DATABASE_CHANGED");
            this.broadcastManager.sendBroadcast(changedIntent);
        }
        return true;
    }

    /**
     * Returns null until the first load has finished.
     */
    public ArrayList<String> getPlaces() {
        return this.places;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("LAUCH_FROM_MENU", false);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart because the list view does not exist yet during onCreate.
        registerForContextMenu(getListView());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.equals(getListView())) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Session session = (Session) getListAdapter().getItem(info.position);
            // The session number and the session label are joined without a separator.
            menu.setHeaderTitle("" + session.getNumber() + getString(R.string.session));
            String[] menuTitles = getResources().getStringArray(R.array.session_context_menu);
            for (int i = 0; i < menuTitles.length; i++) {
                // Group 0, with the item id and order both equal to the array index, so
                // onContextItemSelected can tell entries apart by index.
                menu.add(0, i, i, menuTitles[i]);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.dormerel.laptimermanager.DATABASE_CHANGED");
        // The receiver is registered only while resumed, and onPause() unregisters it, so hidden
        // fragments do not reload.
        this.broadcastManager.registerReceiver(this.changeReceiver, filter);
        reloadSessions();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver registered in onResume, and cancels any pending load so it does
        // not update a paused fragment.
        this.broadcastManager.unregisterReceiver(this.changeReceiver);
        if (this.loadTask != null) {
            this.loadTask.cancel(false);
        }
    }

    private class SessionLoadTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            return loadCursor(params);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            showResults(cursor);
        }

        /**
         * Runs on the background thread. If the task was cancelled while the query ran, the cursor
         * is closed here and null is returned. A query exception also yields null.
         */
        protected Cursor loadCursor(Void... params) {
            Cursor cursor;
            try {
                cursor = database.querySessions();
                if (this.isCancelled()) {
                    Log.d("GetAllTask", "Cancelled, closing cursor");
                    if (cursor != null) {
                        cursor.close();
                    }
                    cursor = null;
                }
            } catch (Exception exception) {
                cursor = null;
            }
            return cursor;
        }

        protected void showResults(Cursor cursor) {
            super.onPostExecute(cursor);
            Log.d("GetAllTask", "Fetch completed, displaying cursor results!");
            // All three collections are rebuilt from scratch on each load, so removed sessions and
            // devices disappear from them.
            sessions = new ArrayList<>();
            ArrayList<String> foundPlaces = new ArrayList<>();
            deviceIds = new ArrayList<>();
            SharedPreferences filterPrefs = getActivity().getSharedPreferences("filter_prefs", Context.MODE_PRIVATE);
            try {
                int lastNumber = 0;
                // Every row adds its place and device id, but only rows whose name equals the
                // stored DeviceID can reach the list. lastNumber ends as the number of the last
                // matching row in cursor order, and stays 0 if none match.
                while (cursor.moveToNext()) {
                    Session session = LaptimerDatabase.sessionFromCursor(cursor);
                    if (!foundPlaces.contains(session.getNote())) {
                        foundPlaces.add(session.getNote());
                    }
                    if (!deviceIds.contains(session.getName())) {
                        deviceIds.add(session.getName());
                    }
                    if (filterPrefs.getString("DeviceID", "0").equals(session.getName())) {
                        lastNumber = session.getNumber();
                        if (!filterPrefs.getBoolean("IsFilterOn", false)) {
                            // The default (false) prepends each row, reversing cursor order: rows
                            // 1, 2, 3 are shown as 3, 2, 1. Setting it to true appends, which
                            // keeps cursor order.
                            if (!filterPrefs.getBoolean("sortUpFromDown", false)) {
                                sessions.add(0, session);
                            } else {
                                sessions.add(session);
                            }
                        } else {
                            // When the stored place is the localized "- all -" label, or no place
                            // is stored, only the date range applies. Otherwise the session's note
                            // must also equal that place. The range is inclusive: "To" defaults to
                            // now, and "From" defaults to a fixed GregorianCalendar instant.
                            if (!filterPrefs.getString("spinnerPlace", "- " + getString(R.string.all) + " -").equals("- " + getString(R.string.all) + " -")) {
                                if (session.getNote().equals(filterPrefs.getString("spinnerPlace", null))) {
                                    if ((session.getStartMillis() <= filterPrefs.getLong("SessionFilterTo", System.currentTimeMillis()))
                                            && (session.getStartMillis() >= filterPrefs.getLong("SessionFilterFrom", new GregorianCalendar(2000, 1, 1).getTimeInMillis())))
                                        if (!filterPrefs.getBoolean("sortUpFromDown", false)) {
                                            sessions.add(0, session);
                                        } else {
                                            sessions.add(session);
                                        }
                                }
                            } else if ((session.getStartMillis() <= filterPrefs.getLong("SessionFilterTo", System.currentTimeMillis()))
                                    && (session.getStartMillis() >= filterPrefs.getLong("SessionFilterFrom",
                                    new GregorianCalendar(2000, 1, 1).getTimeInMillis()))) {
                                if (!filterPrefs.getBoolean("sortUpFromDown", false)) {
                                    sessions.add(0, session);
                                } else {
                                    sessions.add(session);
                                }
                            }
                        }
                    }

                }
                SharedPreferences.Editor lastSessionEditor = getActivity().getSharedPreferences("last_session", Context.MODE_PRIVATE).edit();
                // Stores the last matching session number under the current device id. This uses
                // the same "0" default as the comparison above.
                lastSessionEditor.putInt(filterPrefs.getString("DeviceID", "0"), lastNumber);
                lastSessionEditor.commit();
                StringBuilder placesBuilder = new StringBuilder();
                for (int j = 0; j < foundPlaces.size(); j++) {
                    // Places are joined with a trailing comma, so ["A", "B"] is saved as "A,B,".
                    placesBuilder.append(foundPlaces.get(j)).append(",");
                }
                SharedPreferences.Editor filterEditor = filterPrefs.edit();
                filterEditor.putString("list_of_places", placesBuilder.toString());
                filterEditor.commit();
                SessionListFragment.this.places = foundPlaces;
                // A new adapter over the filtered list replaces the old one on each load.
                adapter = new SessionListAdapter(getActivity().getApplicationContext(), sessions);
                setListAdapter(adapter);
                // The choice depends on the unfiltered row count. If the database has rows but
                // none pass the filters, the list is empty and shows the filter-too-tight text.
                if (cursor.getCount() == 0) {
                    setEmptyText(getString(R.string.databaseEmpty));
                } else {
                    setEmptyText(getString(R.string.filtertootight));
                }
                cursor.close();
                // Clearing the field marks that no load is pending.
                loadTask = null;
            } catch (Exception exception) {

            }
        }

        /**
         * A task cancelled after its query returned gets the cursor here instead of in
         * onPostExecute.
         */
        @Override
        protected void onCancelled(Cursor cursor) {
            // Closes the cursor of a task that was cancelled after its query returned, since
            // showResults is not called in that case.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The host activity implements this to receive the tapped Session.
     */
    public interface OnSessionSelectedListener {
        public void onSessionSelected(Session session);
    }

}
