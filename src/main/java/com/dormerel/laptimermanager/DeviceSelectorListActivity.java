/*
 * Lists the device ids from the "device_ids" extra, each with its stored name, vehicle type and
 * last download time. A tap stores the chosen id as "DeviceID" in the filter preferences and
 * returns RESULT_OK. The "type" extra picks the preference set: 0 selects the session files
 * ("device_last_session_downloaded", "filter_prefs"), and any other value selects the drag files,
 * whose "DeviceID" CompareDragSelectorActivity reads.
 */
package com.dormerel.laptimermanager;

import android.app.ListActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class DeviceSelectorListActivity extends ListActivity{
	/**
	 * All three stores are keyed by device id string.
	 */
	SharedPreferences deviceNames, vehicleTypes, lastDownloaded;
	ArrayList<String> deviceIds;
	private int listType;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		deviceIds = this.getIntent().getStringArrayListExtra("device_ids");
		deviceNames = this.getSharedPreferences("device_names", Context.MODE_PRIVATE);
		vehicleTypes = this.getSharedPreferences("device_vehicle_type", Context.MODE_PRIVATE);
		listType = getIntent().getIntExtra("type", 0);
		if(listType == 0){
			lastDownloaded = this.getSharedPreferences("device_last_session_downloaded", Context.MODE_PRIVATE);
		} else {
			lastDownloaded = this.getSharedPreferences("device_last_drag_downloaded", Context.MODE_PRIVATE);
		}
		setListAdapter(new DeviceListAdapter());
		TextView emptyText = new TextView(this);
		emptyText.setText(getString(R.string.databaseEmpty));
        getListView().setEmptyView(emptyText);
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);
    	SharedPreferences filterPreferences = null;
    	if(listType == 0){
    		filterPreferences = this.getSharedPreferences("filter_prefs", Context.MODE_PRIVATE);
    	} else {
    		filterPreferences = this.getSharedPreferences("drag_filter_prefs", Context.MODE_PRIVATE);
    	}
	    SharedPreferences.Editor prefEditor = filterPreferences.edit();
	    // Items are the id strings from deviceIds, so the cast holds.
	    prefEditor.putString("DeviceID", (String) this.getListAdapter().getItem(position));
	    // commit writes synchronously, so the caller already sees the new DeviceID when it handles
	    // the result.
	    prefEditor.commit();
		setResult(RESULT_OK);
		finish();
	}
	private class DeviceListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return deviceIds.size();
		}
		@Override
		public Object getItem(int position) {
			return deviceIds.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View iv = inflater.inflate(R.layout.device_selector_listitem_layout, null);
			TextView deviceName = ((TextView) iv.findViewById(R.id.tv_devicelist_name));
			// A device with no stored entry shows "MyLaptimer" as its name and an empty vehicle
			// type.
			deviceName.setText(deviceNames.getString(deviceIds.get(position), "MyLaptimer"));
			((TextView) iv.findViewById(R.id.tv_devicelist_serial)).setText(getString(R.string.serialNumber) + " " + deviceIds.get(position));
			((TextView) iv.findViewById(R.id.tv_devicelist_vehicle)).setText(getString(R.string.vehicleType) + ": " + vehicleTypes.getString(deviceIds.get(position), ""));
			TextView downloadTtextView = (TextView) iv.findViewById(R.id.tv_devicelist_lastdownload);
			// An id with no stored time gives 0, which is still formatted and shown as time zero
			// rather than left blank.
			long millis = DeviceSelectorListActivity.this.lastDownloaded.getLong(deviceIds.get(position), 0);
			String last = DateUtils.formatDateTime(DeviceSelectorListActivity.this, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);
			// The same lastSessionDownloaded label is used for both list types.
			downloadTtextView.setText(getString(R.string.lastSessionDownloaded) + " " + last);
			return iv;
		}
	}
}
