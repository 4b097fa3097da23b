/*
 * Feeds a ListView with scanned Bluetooth devices split into a bonded and a not-bonded section,
 * each preceded by a header row. Positions are computed from the two lists on every call. The
 * bonded section appears only when that list is non-empty, and an empty not-bonded list shows a
 * placeholder row. getCount, getItem and getItemViewType must agree on this layout, and getView
 * inflates one of three row layouts per type.
 */
package com.dormerel.laptimermanager.scanner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormerel.laptimermanager.R;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {

	public DeviceListAdapter(Context context) {
		this.context = context;
	}

	public void clearDevices() {
		unbondedDevices.clear();
		notifyDataSetChanged();
	}

	@Override
	public boolean isEnabled(int position) {
		// Only device rows are clickable; headers and the empty placeholder are not.
		return getItemViewType(position) == VIEW_TYPE_DEVICE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false; // Disable headers
	}

	@Override
	public int getCount() {
		final int bonded = bondedDevices.size();
		final boolean hasBonded = bonded > 0;
		// An empty unbonded list still shows its header and an "empty" row
		final int unbonded = unbondedDevices.isEmpty() ? 2 : unbondedDevices.size() + 1;

		// Example: two bonded and no unbonded devices give (2 + 1) + 2 = 5 rows: header, two
		// devices, header, placeholder.
		return (hasBonded ? bonded + 1 : 0) + unbonded;
	}

	@Override
	public Object getItem(int position) {
		final int bonded = bondedDevices.size();
		final boolean hasBonded = bonded > 0;

		if (!hasBonded)
			return position == 0 ? "Not bonded" : unbondedDevices.get(position - 1);
		// With two bonded devices, position 0 is the Bonded header, 1 and 2 are those devices, 3
		// is the Not bonded header, and 4 onward map to unbondedDevices at position minus 4.
		return position == 0 ? "Bonded" : position < bonded + 1 ? bondedDevices.get(position - 1) : position == bonded + 1 ? "Not bonded" : unbondedDevices.get(position - bonded - 2);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// Here bonded also counts the header, so it equals the position of the second header when
		// bonded devices exist.
		final int bonded = bondedDevices.size() + 1;
		final boolean hasBonded = bonded > 1;

		return position == 0 || (hasBonded && position == bonded) ? VIEW_TYPE_HEADER : position == getCount() - 1 && unbondedDevices.isEmpty() ? VIEW_TYPE_EMPTY : VIEW_TYPE_DEVICE;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(context);

		View view = convertView;
		switch (getItemViewType(position)) {
			case VIEW_TYPE_HEADER: {
				final TextView tv = (TextView) (view != null ? view : inflater.inflate(R.layout.device_list_title, parent, false));
				tv.setText((String) getItem(position));
				view = tv;
				break;
			}
			case VIEW_TYPE_EMPTY: {
				// The placeholder has no data to bind, so a recycled view is returned unchanged.
				if (view == null)
					view = inflater.inflate(R.layout.device_list_empty, parent, false);
				break;
			}
			default: {
				if (view == null) {
					view = inflater.inflate(R.layout.device_list_row, parent, false);
					final ViewHolder holder = new ViewHolder();
					holder.nameView = ((TextView) view.findViewById(R.id.name));
					holder.addressView = (TextView) view.findViewById(R.id.address);
					holder.signalView = (ImageView) view.findViewById(R.id.rssi);
					view.setTag(holder);
				}

				final ScannedDevice device = (ScannedDevice) getItem(position);
				final ViewHolder holder = (ViewHolder) view.getTag();
				final String name = device.name;
				holder.nameView.setText(name != null ? name : "Not available");
				holder.addressView.setText(device.device.getAddress());
				// The signal icon is hidden only for a bonded device whose rssi equals -1000.
				if (!device.bonded || device.rssi != -1000) {
					// Maps rssi linearly so that -127 gives 0 and 20 gives 100; for example, rssi
					// -60 gives 100 * 67 / 147 = 45.6, truncated to 45.
					final int rssiPercent = (int) (100.0f * (127.0f + device.rssi) / (127.0f + 20.0f));
					holder.signalView.setImageLevel(rssiPercent);
					holder.signalView.setVisibility(View.VISIBLE);
				} else {
					holder.signalView.setVisibility(View.GONE);
				}
				break;
			}
		}
		return view;
	}

	private class ViewHolder {
		private TextView nameView;
		private ImageView signalView;
		private TextView addressView;
	}

	private static final int VIEW_TYPE_HEADER = 0;
	private static final int VIEW_TYPE_DEVICE = 1;
	private static final int VIEW_TYPE_EMPTY = 2;

	private final ArrayList<ScannedDevice> bondedDevices = new ArrayList<>();
	private final ArrayList<ScannedDevice> unbondedDevices = new ArrayList<>();
	private final ScannedDevice.DeviceAddress addressKey = new ScannedDevice.DeviceAddress();
	private final Context context;
}
