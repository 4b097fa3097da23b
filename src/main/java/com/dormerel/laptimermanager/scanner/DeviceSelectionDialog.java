/*
 * Shows a dialog that runs a Bluetooth LE scan and hands the first device advertising the name
 * DfuTarg to the host activity. Scanning starts when the dialog is first built. It stops after 90
 * seconds, on a match, on cancel or when the view is destroyed, and the scanning flag guards each
 * stop. Scan results are reposted through the handler, where the flag filters out late ones. The
 * single button cancels while scanning, which also finishes the activity, and starts a new scan
 * otherwise.
 */
package com.dormerel.laptimermanager.scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.dormerel.laptimermanager.R;

import java.util.UUID;

public class DeviceSelectionDialog extends DialogFragment {

	public interface OnDeviceSelectedListener {
		void onDeviceSelected(BluetoothDevice device, String name);

		void onSelectionCancelled();
	}

	private static final String PARAM_UUID = "param_uuid";
	private static final String CUSTOM_UUID = "custom_uuid";
	private static final long SCAN_DURATION = 90 * 1000;

	/**
	 * Arguments, unlike plain fields, are restored when the system recreates the fragment, which
	 * is why both values travel in the bundle.
	 */
	public static DeviceSelectionDialog newInstance(final Context context, final UUID uuid, final boolean uuidActive) {

		final DeviceSelectionDialog fragment = new DeviceSelectionDialog();

		final Bundle args = new Bundle();
		args.putParcelable(PARAM_UUID, new ParcelUuid(uuid));
		args.putBoolean(CUSTOM_UUID, uuidActive);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);

		try {
			// The host activity must implement OnDeviceSelectedListener; otherwise attaching fails
			// with a ClassCastException naming the activity.
			listener = (OnDeviceSelectedListener) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnDeviceSelectedListener");
		}
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		super.onCancel(dialog);
		// Any cancel of the dialog, including the button's dialog.cancel(), reports
		// onSelectionCancelled to the host.
		listener.onSelectionCancelled();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        final Bundle args = getArguments();

        if (args.containsKey(CUSTOM_UUID))
            uuid = ((ParcelUuid) args.getParcelable(PARAM_UUID)).getUuid();
        useCustomUuid = args.getBoolean(CUSTOM_UUID);

        // The Bluetooth adapter is looked up once here and reused by every start and stop of the
        // scan.
        final BluetoothManager manager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = manager.getAdapter();
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

		final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dfu_fragment_device_selection, null);

		dialog = dialogBuilder.setView(dialogView).create();

		deviceAdapter = new DeviceListAdapter(getActivity());

		cancelButton = (Button) dialogView.findViewById(R.id.action_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				switch (v.getId()) {
				case R.id.action_cancel:
					if (scanning) {
						// Cancel scanning
						stopScan();
						dialog.cancel();
						getActivity().finish();
					} else {
						// Scan again
						startScan();
					}
					break;
				}
			}
		});

		// A scan starts only on first creation. After recreation, savedInstanceState is non-null
		// and the user starts a new scan with the button.
		if (savedInstanceState == null)
			startScan();

		return dialog;
	}

	@Override
	public void onDestroyView() {
		// Stopping here keeps the scan callback from posting results to a dialog whose views are
		// gone.
		stopScan();
		super.onDestroyView();
	}

	private void startScan() {
		deviceAdapter.clearDevices();
		cancelButton.setText(getString(R.string.cancel));
		useCustomUuid = true;
		if (useCustomUuid)
			bluetoothAdapter.startLeScan(scanCallback);
		else {

			final UUID[] uuidTable = { uuid };
			bluetoothAdapter.startLeScan(uuidTable, scanCallback);
		}
		scanning = true;

		// Stop scanning automatically after SCAN_DURATION
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (scanning)
					stopScan();
			}
		}, SCAN_DURATION); // 90 seconds
	}

	private void stopScan() {
		// The guard lets stopScan be called repeatedly; only the first call after a start stops
		// the adapter and relabels the button.
		if (scanning) {
			cancelButton.setText(getString(R.string.scan));
			bluetoothAdapter.stopLeScan(scanCallback);
			scanning = false;
		}
	}

	private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

			// The result is handled on the UI thread because it updates the button and dismisses
			// the dialog; results still queued once the scan has stopped are ignored.
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Devices are matched only by their advertised name, and a device with no name
					// is skipped.
					if (scanning && device != null) {
						if (device.getName() != null)
							if (device.getName().equals("DfuTarg")) {
                                listener.onDeviceSelected(device, device.getName());
                                stopScan();
                                // dismiss(), unlike cancel(), does not call onCancel, so no
                                // onSelectionCancelled follows onDeviceSelected.
                                dialog.dismiss();
                            }

					}
				}
			});
		}
	};

	private UUID uuid;
	private boolean useCustomUuid;

	private OnDeviceSelectedListener listener;

	private AlertDialog dialog;
	private DeviceListAdapter deviceAdapter;
	private Button cancelButton;

	private BluetoothAdapter bluetoothAdapter;

	private Handler handler = new Handler();
	private boolean scanning = false;

}
