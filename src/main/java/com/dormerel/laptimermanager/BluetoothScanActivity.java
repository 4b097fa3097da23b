/*
 * Runs one request-and-answer exchange with the lap timer over BLE. onCreate starts an LE scan and
 * the timeout. The first advertisement that carries the UART service leads to a GATT connection.
 * Every GATT callback is posted to the UI thread, where the code discovers services, enables
 * notifications on TX and then calls start(). send() and writeChunk() pass each outgoing line to
 * the device in 20-byte writes, one after another, and received() joins the notifications back
 * into lines for handleLine(), which acts on the first field. For downloads, the S or D lines
 * collect in items until END; then the place screen opens, and onActivityResult() hands the place
 * to store().
 */
package com.dormerel.laptimermanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.dormerel.laptimermanager.application.LaptimerManagerApplication;
import com.dormerel.laptimermanager.database.LaptimerDatabase;
import com.dormerel.laptimermanager.model.Run;
import com.dormerel.laptimermanager.model.Session;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Runs one exchange with the lap timer, chosen by the "TYPE" extra: 1 reads its settings, 2 writes
 * them, 3 downloads sessions, 4 downloads drags, 6 sends an activation code. It LE-scans for the
 * first device advertising the Nordic UART service, talks to it in lines of "|"-separated fields,
 * and gives up with a toast when nothing answers for TIMEOUT.
 */
public class BluetoothScanActivity extends Activity {

	/**
	 * The scan matches devices by this service; the phone writes to RX and receives the device's
	 * lines as notifications on TX.
	 */
	private static final UUID UART_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
	private static final UUID UART_RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
	private static final UUID UART_TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
	/**
	 * Client configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to the TX copy makes the
	 * device send its lines.
	 */
	private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * 15 seconds; watch() restarts it at each stage and for each line received, so it measures
	 * silence rather than total time.
	 */
	private static final long TIMEOUT = 15 * 1000;
	/**
	 * Request code checked in onActivityResult for the place screen.
	 */
	private static final int PLACE_REQUEST = 1;

	/**
	 * Taken from the TYPE extra, 0 when the extra is missing.
	 */
	private int type;
	private ProgressDialog progressDialog;
	private Handler handler = new Handler();
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * True only while the LE scan runs; it keeps onDestroy from stopping a scan twice and stops
	 * queued scan results from connecting a second time.
	 */
	private boolean scanning = false;
	private BluetoothGatt gatt;
	/**
	 * Set once services are discovered; writeChunk writes every piece of a line to it.
	 */
	private BluetoothGattCharacteristic rx;
	/**
	 * The whole current line with its newline; sent counts the bytes already handed to writes.
	 */
	private byte[] outgoing;
	private int sent;
	/**
	 * Holds the bytes of a line that is not yet complete, across notifications.
	 */
	private ByteArrayOutputStream incoming = new ByteArrayOutputStream();
	/**
	 * Field 1 of the INFO answer, used as the key for every per-device preference and stored row.
	 */
	private String serial;
	/**
	 * Each S or D line in arrival order, stored only after the user picks a place.
	 */
	private ArrayList<String[]> items = new ArrayList<String[]>();

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			// Once the screen is closing, no toast is shown.
			if (isFinishing())
				return;
			Toast.makeText(BluetoothScanActivity.this, getString(R.string.bt_no_answer), Toast.LENGTH_LONG).show();
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getIntent().getIntExtra("TYPE", 0);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.bt_scanning));
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		progressDialog.show();
		bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// startLeScan returns false when the scan cannot start; scanning then stays false and only
		// the timeout or a cancel closes the screen.
		scanning = bluetoothAdapter.startLeScan(scanCallback);
		watch();
	}

	@Override
	protected void onDestroy() {
		// Removes the pending timeout so it cannot run after destruction, then releases the scan
		// and the GATT link.
		handler.removeCallbacks(timeout);
		if (scanning)
			bluetoothAdapter.stopLeScan(scanCallback);
		disconnect();
		progressDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * (Re)starts the wait for the lap timer's next sign of life.
	 */
	private void watch() {
		// Removing before posting leaves at most one pending timeout.
		handler.removeCallbacks(timeout);
		handler.postDelayed(timeout, TIMEOUT);
	}

	private void disconnect() {
		if (gatt != null) {
			// Set to null so writeChunk stops and a second disconnect does nothing.
			gatt.disconnect();
			gatt.close();
			gatt = null;
		}
	}

	/**
	 * True when the advertisement lists the Nordic UART service among its 128-bit service UUIDs
	 * (AD types 0x06 and 0x07, little-endian). The bootloader "DfuTarg" advertises its own service
	 * instead, so it is never taken for the lap timer.
	 */
	private static boolean advertisesUart(byte[] record) {
		// Each AD structure is a length byte, then a type byte and its data, and the length counts
		// the type byte, so the next one starts at i + length + 1; for example 02 01 06 moves i
		// from 0 to 3. A zero length, the padding after the last structure, ends the walk.
		for (int i = 0; record != null && i + 1 < record.length && record[i] > 0; i += record[i] + 1) {
			if (record[i + 1] == 0x06 || record[i + 1] == 0x07) {
				// The data length is record[i] - 1, leaving out the type byte; each 16 bytes hold
				// one UUID.
				ByteBuffer uuids = ByteBuffer.wrap(record, i + 2, record[i] - 1).order(ByteOrder.LITTLE_ENDIAN);
				while (uuids.remaining() >= 16) {
					// A little-endian 128-bit UUID gives the low 64 bits first, so the second
					// getLong is the high half passed to UUID(most, least).
					long low = uuids.getLong();
					if (new UUID(uuids.getLong(), low).equals(UART_SERVICE))
						return true;
				}
			}
		}
		return false;
	}

	private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
			// Scan results arrive off the UI thread; posting them keeps all state changes on one
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Several results may already be queued, so the scanning flag lets only the
					// first matching one connect.
					if (scanning && advertisesUart(scanRecord)) {
						scanning = false;
						bluetoothAdapter.stopLeScan(scanCallback);
						progressDialog.setMessage(getString(R.string.bt_connecting));
						watch();
						// autoConnect false makes a direct connection attempt, which the restarted
						// timeout limits.
						gatt = device.connectGatt(BluetoothScanActivity.this, false, gattCallback);
					}
				}
			});
		}
	};

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt g, int status, final int newState) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Other states are ignored, so a dropped link ends only through the timeout.
					if (newState == BluetoothProfile.STATE_CONNECTED)
						g.discoverServices();
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt g, int status) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					rx = g.getService(UART_SERVICE).getCharacteristic(UART_RX);
					BluetoothGattCharacteristic tx = g.getService(UART_SERVICE).getCharacteristic(UART_TX);
					// Notifications must be on, both locally and through the descriptor, before
					// the device's answers can reach onCharacteristicChanged.
					g.setCharacteristicNotification(tx, true);
					BluetoothGattDescriptor ccc = tx.getDescriptor(CCC);
					ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					g.writeDescriptor(ccc);
				}
			});
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The first line goes out only after the descriptor write, so the answer to it
					// cannot be missed.
					progressDialog.setMessage(getString(R.string.bt_talking));
					start();
				}
			});
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Each finished write triggers the next piece; writeChunk returns quietly once
					// the line has gone out.
					writeChunk();
				}
			});
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
			// The value is read on the callback thread before posting, so the runnable works with
			// this notification's bytes.
			final byte[] value = characteristic.getValue();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					received(value);
				}
			});
		}
	};

	/**
	 * Sends the first line of the exchange; downloads and reads start with INFO for the serial.
	 */
	private void start() {
		Intent intent = getIntent();
		// For example, a name "X" with no other extras gives "SET|X|5|0|0".
		if (type == 2) {
			send("SET|" + intent.getStringExtra("newname") + "|" + intent.getIntExtra("freezing", 5) + "|"
					+ intent.getIntExtra("dragmax", 0) + "|" + (intent.getBooleanExtra("temp_unit", false) ? 1 : 0));
		} else if (type == 6) {
			send("UNLOCK|" + intent.getStringExtra("unlock_code"));
		} else {
			// Types 1, 3, 4 and any other type first ask for INFO, which supplies the serial.
			send("INFO");
		}
	}

	private void send(String line) {
		// The newline ends the line, in the same way the device's answers end in received();
		// resetting sent starts the new line from byte 0.
		outgoing = (line + "\n").getBytes(UTF8);
		sent = 0;
		writeChunk();
	}

	/**
	 * Writes the next piece of at most 20 bytes; the next one follows onCharacteristicWrite.
	 */
	private void writeChunk() {
		// gatt is null after disconnect, and writing stops once every byte has been sent.
		if (gatt == null || sent >= outgoing.length)
			return;
		// 20 bytes per write; a 45-byte line goes out as 20, 20 and 5.
		byte[] chunk = Arrays.copyOfRange(outgoing, sent, Math.min(sent + 20, outgoing.length));
		sent += chunk.length;
		rx.setValue(chunk);
		gatt.writeCharacteristic(rx);
	}

	/**
	 * Joins notifications and hands on every line complete with "\n".
	 */
	private void received(byte[] value) {
		// One notification may end one line and begin the next. Each line is decoded only when it
		// is complete, so a UTF-8 character split across notifications stays whole.
		for (byte b : value) {
			if (b != '\n') {
				incoming.write(b);
			} else {
				String line = new String(incoming.toByteArray(), UTF8);
				incoming.reset();
				// A limit of -1 keeps trailing empty fields, so "OK|" splits into two fields and
				// the field positions stay fixed.
				handleLine(line.split("\\|", -1));
			}
		}
	}

	private void handleLine(String[] fields) {
		// Each line, including every S or D line, restarts the timeout, so a long download is not
		// cut off.
		watch();
		SharedPreferences names = getSharedPreferences("device_names", Context.MODE_PRIVATE);
		// INFO fields: 1 serial, 2 licence flag, 3 firmware, 4 hardware, 5 name, 6 battery, 7
		// freezing time, 8 drag maximum, 9 temperature unit. The name is saved under the serial
		// for every type.
		if (fields[0].equals("INFO")) {
			serial = fields[1];
			names.edit().putString(serial, fields[5]).commit();
			if (type == 1) {
				Intent result = new Intent();
				result.putExtra("serial", serial);
				result.putExtra("licence_stat", fields[2].equals("1"));
				result.putExtra("firmware", fields[3]);
				result.putExtra("hardware", fields[4]);
				result.putExtra("devicename", fields[5]);
				result.putExtra("battstat", Integer.parseInt(fields[6]));
				result.putExtra("freezingtime", Integer.parseInt(fields[7]));
				result.putExtra("dragmax", Integer.parseInt(fields[8]));
				result.putExtra("tempunit", Integer.parseInt(fields[9]));
				setResult(RESULT_OK, result);
				finish();
			} else if (type == 3) {
				// Sends the highest session number already stored for this serial, 0 for a new
				// device.
				send("SESSIONS|" + getSharedPreferences("last_session", Context.MODE_PRIVATE).getInt(serial, 0));
			} else {
				// Types 4 and any other type that is not 1 or 3 ask for drags.
				send("DRAGS|" + getSharedPreferences("last_drag", Context.MODE_PRIVATE).getInt(serial, 0));
			}
		} else if (fields[0].equals("S") || fields[0].equals("D")) {
			items.add(fields);
		} else if (fields[0].equals("END")) {
			// The link is not needed while the user names the place.
			handler.removeCallbacks(timeout);
			disconnect();
			progressDialog.dismiss();
			// Nothing is written to the database until the place screen returns.
			startActivityForResult(new Intent(this, BluetoothSetPlaceActivity.class), PLACE_REQUEST);
		} else if (fields[0].equals("OK")) {
			if (type == 2) {
				// Type 2 never reads INFO, so the serial comes from the caller's extra.
				names.edit().putString(getIntent().getStringExtra("serial"), getIntent().getStringExtra("newname")).commit();
				Toast.makeText(this, getString(R.string.bt_saved), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, getString(R.string.bt_activated), Toast.LENGTH_SHORT).show();
			}
			setResult(RESULT_OK);
			finish();
		} else {
			// Any other first field is taken as a refusal.
			Toast.makeText(this, getString(R.string.bt_refused), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On a cancel nothing is stored and no result is set, but the screen still closes.
		if (requestCode == PLACE_REQUEST && resultCode == RESULT_OK) {
			store(data.getStringExtra("PLACE"));
			setResult(RESULT_OK);
		}
		finish();
	}

	/**
	 * Stores the downloaded sessions or drags under the serial, records the download and points
	 * the list screen at this device.
	 */
	private void store(String place) {
		LaptimerDatabase database = LaptimerManagerApplication.getManager();
		// Sessions for type 3, drags otherwise.
		SharedPreferences last = getSharedPreferences(type == 3 ? "last_session" : "last_drag", Context.MODE_PRIVATE);
		// Starting from the stored value keeps it from going down: with 7 stored and 8 and 9
		// downloaded, 9 is saved.
		int highest = last.getInt(serial, 0);
		for (String[] f : items) {
			// Field 1 is the number in both kinds. A session uses f[2] as a long, the count of
			// ";"-separated parts of f[3], f[3] itself, and f[4]. A drag uses f[3] as a SpeedRange
			// name, f[2], f[4] and f[5] as an int.
			int number = Integer.parseInt(f[1]);
			if (type == 3)
				database.insertSession(new Session(null, serial, number, Long.parseLong(f[2]),
						f[3].split(";").length, f[3], f[4], place));
			else
				database.insertDrag(new Run(null, serial, number, Run.SpeedRange.valueOf(f[3]),
						Long.parseLong(f[2]), f[4], Integer.parseInt(f[5]), place));
			highest = Math.max(highest, number);
		}
		last.edit().putInt(serial, highest).commit();
		// Records when this device last delivered data of this kind.
		getSharedPreferences(type == 3 ? "device_last_session_downloaded" : "device_last_drag_downloaded", Context.MODE_PRIVATE)
				.edit().putLong(serial, System.currentTimeMillis()).commit();
		// Points the matching list filter at this device.
		getSharedPreferences(type == 3 ? "filter_prefs" : "drag_filter_prefs", Context.MODE_PRIVATE)
				.edit().putString("DeviceID", serial).commit();
		Intent intent = new Intent();
		intent.setAction("com.dormerel.laptimermanager.DATABASE_CHANGED");
		// Local broadcast for screens listening for database changes.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		// Shows the count of stored items.
		Toast.makeText(this, getString(R.string.bt_downloaded, items.size()), Toast.LENGTH_SHORT).show();
	}
}
