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

/**
 * Lists the sessions of the selected device, applying the place, date and sort filters kept in
 * filter_prefs.
 */
public class SessionListFragment extends ListFragment {
    private SessionLoadTask loadTask;
    private SessionListAdapter adapter;
    private OnSessionSelectedListener sessionSelectedListener;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Any DATABASE_CHANGED broadcast, including those this fragment sends after sorting or
     * deleting, triggers a full reload.
     */
    private BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context paramContext, Intent paramIntent) {
            SessionListFragment.this.reloadSessions();
        }
    };
    private ArrayList<Session> sessions;
    private ArrayList<String> places;
    private ArrayList<String> deviceIds;
    private LaptimerDatabase database;

    private void reloadSessions() {
        // Cancelling the previous load lets it close its cursor instead of delivering stale
        // results over the new ones.
        if (this.loadTask != null) {
            this.loadTask.cancel(false);
        }
        this.loadTask = new SessionLoadTask();
        this.loadTask.execute(new Void[0]);
        SharedPreferences localSharedPreferences1 = getActivity().getSharedPreferences("filter_prefs", 0);
        SharedPreferences localSharedPreferences2 = getActivity().getSharedPreferences("device_names", 0);
        // Title falls back through two defaults: the device id defaults to "your laptimer", and a
        // missing name for that id shows "MyLaptimer".
        getActivity().setTitle(localSharedPreferences2.getString(localSharedPreferences1.getString("DeviceID", "your laptimer"), "MyLaptimer"));
        return;
    }

    @Override
    public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
        // Request code 0 is used by the device selector, the download dialog and the filter
        // dialog, so any of them returning OK reloads the list.
        if ((paramInt1 == 0) && (paramInt2 == -1)) {
            reloadSessions();
        }
    }

    @Override
    public void onAttach(Activity paramActivity) {
        super.onAttach(paramActivity);
        try {
            this.sessionSelectedListener = ((OnSessionSelectedListener) paramActivity);
        } catch (ClassCastException localClassCastException) {
            Log.e("SessionListFragment", "Parent Activity does not implement listener interface!");
        } catch (Exception localException) {
            Log.e("SessionListFragment", "Unexpected exception!");
            localException.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setHasOptionsMenu(true);
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(getActivity());
        this.database = LaptimerManagerApplication.getManager();
        this.deviceIds = new ArrayList<>();
        SharedPreferences localSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // On recreation the dialog appears only if the saved state still carries the flag;
        // onSaveInstanceState stores false, so rotation does not show it again.
        if (paramBundle != null) {
            if (paramBundle.getBoolean("LAUCH_FROM_MENU")) {
                if ((getActivity().getIntent().getBooleanExtra("LAUCH_FROM_MENU", false))
                        && (localSharedPreferences.getBoolean("pref_key_download_dialog", true))) {
                    DownloadDialogFragment localDownloadDialogFragment2 = new DownloadDialogFragment();
                    localDownloadDialogFragment2.setTargetFragment(this, 0);
                    localDownloadDialogFragment2.show(getFragmentManager(), "OnlineOfflineDialogFragment");
                }
            }
        } else {
            if ((getActivity().getIntent().getBooleanExtra("LAUCH_FROM_MENU", false))
                    && (localSharedPreferences.getBoolean("pref_key_download_dialog", true)) ) {
                DownloadDialogFragment localDownloadDialogFragment1 = new DownloadDialogFragment();
                localDownloadDialogFragment1.setTargetFragment(this, 0);
                localDownloadDialogFragment1.show(getFragmentManager(), "OnlineOfflineDialogFragment");
            }
        }
        SharedPreferences localSharedPreferences1 = getActivity().getSharedPreferences("filter_prefs", 0);
        SharedPreferences localSharedPreferences2 = getActivity().getSharedPreferences("device_names", 0);
        getActivity().setTitle(localSharedPreferences2.getString(localSharedPreferences1.getString("DeviceID", "your laptimer"),
                "MyLaptimer"));
        return;
    }

    @Override
    public void onCreateOptionsMenu(Menu paramMenu, MenuInflater paramMenuInflater) {
        SharedPreferences localSharedPreferences = getActivity().getSharedPreferences("filter_prefs", 0);
        // The red menu variant marks that a filter is active.
        if (!localSharedPreferences.getBoolean("IsFilterOn", false)) {
            paramMenuInflater.inflate(R.menu.session_list_options_menu, paramMenu);
        } else {
            paramMenuInflater.inflate(R.menu.session_list_options_menu_red, paramMenu);
        }
        return;
    }

    @Override
    public void onListItemClick(ListView paramListView, View paramView, int paramInt, long paramLong) {
        super.onListItemClick(paramListView, paramView, paramInt, paramLong);
        Session localSession = (Session) getListAdapter().getItem(paramInt);
        if (this.sessionSelectedListener == null) {
            return;
        }
        this.sessionSelectedListener.onSessionSelected(localSession);
        return;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        if (paramMenuItem.getItemId() == R.id.menuItemExportCSV) {
            Intent localIntent1 = new Intent();
            localIntent1.setClass(getActivity(), ExportSessionsActivity.class);
            startActivity(localIntent1);
        }
        if (paramMenuItem.getItemId() == R.id.menuItemDelete) {
            Intent localIntent2 = new Intent();
            localIntent2.setClass(getActivity(), MultiSessionDeleteActivity.class);
            startActivity(localIntent2);
        }
        if (paramMenuItem.getItemId() == R.id.menuItemSort) {
            SharedPreferences localSharedPreferences = getActivity().getSharedPreferences("filter_prefs", 0);
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            // Toggling the stored sort direction is applied by the broadcast below, which reloads
            // the list.
            localEditor.putBoolean("sortUpFromDown", !localSharedPreferences.getBoolean("sortUpFromDown", false));
            localEditor.commit();
            Intent localIntent6 = new Intent();
            localIntent6.setAction("com.dormerel.laptimermanager.DATABASE_CHANGED");
            this.broadcastManager.sendBroadcast(localIntent6);
        }
        if (paramMenuItem.getItemId() == R.id.menuItemFilterByDate) {
            SessionFilterFragment localSessionFilterFragment = new SessionFilterFragment();
            localSessionFilterFragment.setTargetFragment(this, 0);
            localSessionFilterFragment.show(getFragmentManager(), "SessionFilterFragment");
        }
        if (paramMenuItem.getItemId() == R.id.menuItemSwitchDevice) {
            Intent localIntent5 = new Intent();
            localIntent5.setClass(getActivity(), DeviceSelectorListActivity.class);
            localIntent5.putExtra("type", 0);
            // Passes the device ids collected during the last load, so it is empty until a load
            // has finished.
            localIntent5.putExtra("device_ids", this.deviceIds);
            startActivityForResult(localIntent5, 0);
        }
        if (paramMenuItem.getItemId() == R.id.menuItemDownload) {
            Intent localIntent3 = new Intent();
            localIntent3.putExtra("TYPE", 3);
            localIntent3.setClass(getActivity(), BluetoothScanActivity.class);
            startActivity(localIntent3);
        }
        return super.onOptionsItemSelected(paramMenuItem);
    }

    @Override
    public boolean onContextItemSelected(MenuItem paramMenuItem) {
        ContextMenu.ContextMenuInfo localContextMenuInfo = paramMenuItem.getMenuInfo();
        AdapterView.AdapterContextMenuInfo localAdapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) localContextMenuInfo;
        // Item id 0 is the first entry of session_context_menu, because onCreateContextMenu uses
        // each entry's array position as its id.
        if (paramMenuItem.getItemId() == 0) {
            Session localSession = (Session) getListAdapter().getItem(localAdapterContextMenuInfo.position);
            this.database.deleteSession(localSession.getId().longValue());
            Intent localIntent = new Intent();
            localIntent.setAction("com.dormerel.laptimermanager.DATABASE_CHANGED");
            this.broadcastManager.sendBroadcast(localIntent);
        }
        return true;
    }

    public ArrayList<String> getPlaces() {
        return this.places;
    }

    @Override
    public void onSaveInstanceState(Bundle paramBundle) {
        paramBundle.putBoolean("LAUCH_FROM_MENU", false);
        super.onSaveInstanceState(paramBundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        registerForContextMenu(getListView());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the session list gets the context menu; other views are left empty.
        if (v.equals(getListView())) {
            AdapterView.AdapterContextMenuInfo localAdapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Session localSession = (Session) getListAdapter().getItem(localAdapterContextMenuInfo.position);
            menu.setHeaderTitle("" + localSession.getNumber() + getString(R.string.session));
            String[] arrayOfString = getResources().getStringArray(R.array.session_context_menu);
            for (int i = 0; i < arrayOfString.length; i++) {
                menu.add(0, i, i, arrayOfString[i]);
            }
        }
        return;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter localIntentFilter = new IntentFilter("com.dormerel.laptimermanager.DATABASE_CHANGED");
        // The receiver is registered only while resumed, and onPause() unregisters it, so hidden
        // fragments do not reload.
        this.broadcastManager.registerReceiver(this.changeReceiver, localIntentFilter);
        reloadSessions();
    }

    @Override
    public void onPause() {
        super.onPause();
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

        protected Cursor loadCursor(Void... paramVarArgs) {
            Cursor localCursor;
            try {
                localCursor = database.querySessions();
                // A cancelled task still runs this query; the cursor is closed here so it is not
                // leaked.
                if (this.isCancelled()) {
                    Log.d("GetAllTask", "Cancelled, closing cursor");
                    if (localCursor != null) {
                        localCursor.close();
                    }
                    localCursor = null;
                }
            } catch (Exception exception) {
                // A failed query yields null, which makes showResults throw inside its try block
                // and leave the list unchanged.
                localCursor = null;
            }
            return localCursor;
        }

        protected void showResults(Cursor paramCursor) {
            super.onPostExecute(paramCursor);
            Log.d("GetAllTask", "Fetch completed, displaying cursor results!");
            // Places and device ids are gathered from every session, but only sessions of the
            // selected device are shown.
            sessions = new ArrayList<>();
            ArrayList<String> localArrayList = new ArrayList<>();
            deviceIds = new ArrayList<>();
            SharedPreferences localSharedPreferences = getActivity().getSharedPreferences("filter_prefs", 0);
            try {
                int i = 0;
                while (paramCursor.moveToNext()) {
                    Session localSession = LaptimerDatabase.sessionFromCursor(paramCursor);
                    if (!localArrayList.contains(localSession.getNote())) {
                        localArrayList.add(localSession.getNote());
                    }
                    if (!deviceIds.contains(localSession.getName())) {
                        deviceIds.add(localSession.getName());
                    }
                    if (localSharedPreferences.getString("DeviceID", "0").equals(localSession.getName())) {
                        // Records the number of the last matching session read from the cursor,
                        // saved per device id below.
                        i = localSession.getNumber();
                        if (!localSharedPreferences.getBoolean("IsFilterOn", false)) {
                            if (!localSharedPreferences.getBoolean("sortUpFromDown", false)) {
                                // With sortUpFromDown off, each session is inserted at the front,
                                // reversing the cursor order.
                                sessions.add(0, localSession);
                            } else {
                                sessions.add(localSession);
                            }
                        } else {
                            // A place filter applies unless the spinner holds the "- all -" entry;
                            // the default is that same entry, so a missing setting means no place
                            // filter.
                            if (!localSharedPreferences.getString("spinnerPlace", "- " + getString(R.string.all) + " -").equals("- " + getString(R.string.all) + " -")) {
                                if (localSession.getNote().equals(localSharedPreferences.getString("spinnerPlace", null))) {
                                    // Date bounds default to now and to the start of 2000 when
                                    // unset; GregorianCalendar months are zero-based, so month 1
                                    // is February.
                                    if ((localSession.getStartMillis() <= localSharedPreferences.getLong("SessionFilterTo", System.currentTimeMillis()))
                                            && (localSession.getStartMillis() >= localSharedPreferences.getLong("SessionFilterFrom", new GregorianCalendar(2000, 1, 1).getTimeInMillis())))
                                        if (!localSharedPreferences.getBoolean("sortUpFromDown", false)) {
                                            sessions.add(0, localSession);
                                        } else {
                                            sessions.add(localSession);
                                        }
                                }
                            } else if ((localSession.getStartMillis() <= localSharedPreferences.getLong("SessionFilterTo", System.currentTimeMillis()))
                                    && (localSession.getStartMillis() >= localSharedPreferences.getLong("SessionFilterFrom",
                                    new GregorianCalendar(2000, 1, 1).getTimeInMillis()))) {
                                if (!localSharedPreferences.getBoolean("sortUpFromDown", false)) {
                                    sessions.add(0, localSession);
                                } else {
                                    sessions.add(localSession);
                                }
                            }
                        }
                    }

                }
                SharedPreferences.Editor localEditor = getActivity().getSharedPreferences("last_session", 0).edit();
                localEditor.putInt(localSharedPreferences.getString("DeviceID", "0"), i);
                localEditor.commit();
                StringBuilder localStringBuilder = new StringBuilder();
                for (int j = 0; j < localArrayList.size(); j++) {
                    // Each place is followed by a comma, so the stored list also ends with a
                    // trailing comma.
                    localStringBuilder.append((String) localArrayList.get(j)).append(",");
                }
                SharedPreferences.Editor localEditor2 = localSharedPreferences.edit();
                localEditor2.putString("list_of_places", localStringBuilder.toString());
                localEditor2.commit();
                SessionListFragment.this.places = localArrayList;
                adapter = new SessionListAdapter(getActivity().getApplicationContext(), sessions);
                setListAdapter(adapter);
                // Sets the empty-list text: an empty database gets one message, while rows hidden
                // by the filter get another.
                if (paramCursor.getCount() == 0) {
                    setEmptyText(getString(R.string.databaseEmpty));
                } else {
                    setEmptyText(getString(R.string.filtertootight));
                }
                paramCursor.close();
                loadTask = null;
            } catch (Exception exception) {

            }
        }

        /**
         * A task cancelled after its query returned gets the cursor here instead of in
         * onPostExecute.
         */
        @Override
        protected void onCancelled(Cursor paramCursor) {
            if (paramCursor != null) {
                paramCursor.close();
            }
        }
    }

    public interface OnSessionSelectedListener {
        public void onSessionSelected(Session session);
    }

}
