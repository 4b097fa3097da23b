package com.dormerel.laptimermanager.dfu;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dormerel.laptimermanager.R;
import com.dormerel.laptimermanager.scanner.DeviceSelectionDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Upgrades the firmware of a lap timer in its bootloader (the device named DfuTarg): reads the
 * Intel HEX asset named in the "path" extra into bytes and sends them with the legacy DFU
 * sequence, showing the progress and at the end whether it worked.
 */
public class DfuActivity extends Activity implements DeviceSelectionDialog.OnDeviceSelectedListener {

	/**
	 * Legacy DFU service: commands and their answers go on the control point, the image on the
	 * packet characteristic.
	 */
	private static final UUID DFU_SERVICE_UUID = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
	private static final UUID DFU_CONTROL_POINT_UUID = UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123");
	private static final UUID DFU_PACKET_UUID = UUID.fromString("00001532-1212-EFDE-1523-785FEABCD123");
	private static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * The payload of one write at the default 23-byte ATT MTU.
	 */
	private static final int PACKET_SIZE = 20;

	private TextView statusText;
	private TextView percentText;
	private ProgressBar progressBar;

	private byte[] image;
	private BluetoothDevice selectedDevice;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic controlPoint;
	private BluetoothGattCharacteristic packet;
	/** Bytes of the image sent so far; -1 until the receive-image command is written. */
	private int sent = -1;
	private boolean finished = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dfu_activity_layout);
		statusText = (TextView) findViewById(R.id.tv_dfu_status);
		percentText = (TextView) findViewById(R.id.tv_dfu_percent);
		progressBar = (ProgressBar) findViewById(R.id.pb_dfu_progress);

		try {
			image = readHex(getIntent().getStringExtra("path"));
		} catch (IOException e) {
			statusText.setText(R.string.dfu_failed);
			return;
		}

		// Only on first creation; after a recreation the fragment manager restores the dialog.
		if (savedInstanceState == null)
			DeviceSelectionDialog.newInstance(this, DFU_SERVICE_UUID, false).show(getFragmentManager(), "scan_fragment");
	}

	@Override
	protected void onDestroy() {
		if (gatt != null)
			gatt.close();
		super.onDestroy();
	}

	/**
	 * Joins the data records (type 00) of an Intel HEX asset in address order; type 04 sets the
	 * upper half of the address and type 01 ends the file. Checksums are not checked.
	 */
	private byte[] readHex(String fileName) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open(fileName)));
		TreeMap<Long, byte[]> records = new TreeMap<Long, byte[]>();
		long base = 0;
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				if (!line.startsWith(":"))
					continue;
				// Example: a 43-character line ":10" + "0100" + "00" + 32 data digits + checksum
				// gives 21 bytes: count, two address bytes, type, 16 data bytes and checksum.
				byte[] record = new byte[(line.trim().length() - 1) / 2];
				for (int i = 0; i < record.length; i++)
					record[i] = (byte) Integer.parseInt(line.substring(1 + 2 * i, 3 + 2 * i), 16);
				int type = record[3];
				if (type == 0)
					records.put(base + ((record[1] & 0xFF) << 8 | record[2] & 0xFF), Arrays.copyOfRange(record, 4, 4 + (record[0] & 0xFF)));
				else if (type == 4)
					base = (long) ((record[4] & 0xFF) << 8 | record[5] & 0xFF) << 16;
				else if (type == 1)
					break;
			}
		} finally {
			reader.close();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] data : records.values())
			out.write(data);
		return out.toByteArray();
	}

	@Override
	public void onDeviceSelected(BluetoothDevice device, String name) {
		selectedDevice = device;
		statusText.setText(R.string.dfu_connecting);
		gatt = device.connectGatt(this, false, gattCallback);
	}

	/**
	 * Called when the user cancels the device search; only a cancel without a device closes the
	 * screen.
	 */
	@Override
	public void onSelectionCancelled() {
		// A cancel can arrive after a device was chosen; that one keeps the screen open.
		if (selectedDevice == null)
			finish();
	}

	private void writeControl(byte... value) {
		controlPoint.setValue(value);
		gatt.writeCharacteristic(controlPoint);
	}

	/**
	 * Sends the next 20 bytes (or fewer, at the end) of the image and shows the progress. The
	 * count is raised before the write, as its callback may come before the write returns.
	 */
	private void sendNextPacket() {
		// Example: a 1010-byte image goes as 50 packets of 20 and a last one of 10.
		int length = Math.min(PACKET_SIZE, image.length - sent);
		packet.setValue(Arrays.copyOfRange(image, sent, sent + length));
		sent += length;
		// Example: 505 of 1010 bytes sent shows 50.
		final int percent = sent * 100 / image.length;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setProgress(percent);
				percentText.setText(getString(R.string.dfu_percent, percent));
			}
		});
		gatt.writeCharacteristic(packet);
	}

	/**
	 * Shows the end result once; later callbacks (such as the disconnection after the reset) are
	 * ignored.
	 */
	private void end(final boolean success) {
		if (finished)
			return;
		finished = true;
		// On success the device resets and drops the link itself.
		if (!success)
			gatt.disconnect();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				statusText.setText(success ? R.string.dfu_success : R.string.dfu_failed);
			}
		});
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// A disconnect before end(true) counts as failure; after it, end ignores the
			// disconnect.
			if (newState == BluetoothProfile.STATE_CONNECTED)
				gatt.discoverServices();
			else if (newState == BluetoothProfile.STATE_DISCONNECTED)
				end(false);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(DFU_SERVICE_UUID);
			if (service == null) {
				end(false);
				return;
			}
			controlPoint = service.getCharacteristic(DFU_CONTROL_POINT_UUID);
			packet = service.getCharacteristic(DFU_PACKET_UUID);
			// Writes without response are quicker. The chain in onCharacteristicWrite still needs
			// a callback after each of them.
			packet.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					statusText.setText(R.string.dfu_uploading);
				}
			});
			// Notifications on the control point carry the bootloader's answers.
			gatt.setCharacteristicNotification(controlPoint, true);
			BluetoothGattDescriptor descriptor = controlPoint.getDescriptor(CCC_DESCRIPTOR_UUID);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Start DFU, application only
			writeControl((byte) 0x01, (byte) 0x04);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				end(false);
				return;
			}
			if (characteristic == controlPoint) {
				// The value is still the command just written, so its first byte tells which
				// command finished.
				byte opCode = characteristic.getValue()[0];
				if (opCode == 0x01) {
					// Image sizes: soft device, bootloader, application
					packet.setValue(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(0).putInt(0).putInt(image.length).array());
					gatt.writeCharacteristic(packet);
				} else if (opCode == 0x03) {
					// Raising sent from -1 lets each packet write's callback send the next one.
					sent = 0;
					sendNextPacket();
				}
			} else if (sent >= 0 && sent < image.length) {
				sendNextPacket();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Answers are 10, the request's op code and its status; 01 is success.
			byte[] value = characteristic.getValue();
			// Example: 10 01 01 is a successful answer to the start command (op code 1).
			if (value[0] != 0x10 || value[2] != 0x01) {
				end(false);
				return;
			}
			if (value[1] == 0x01) {
				// Receive firmware image
				writeControl((byte) 0x03);
			} else if (value[1] == 0x03) {
				// Validate
				writeControl((byte) 0x04);
			} else if (value[1] == 0x04) {
				// The image is valid: shown as done before the activate and reset, after which
				// the device drops the connection.
				end(true);
				// Sent after end(true), so the success stays shown when the reset drops the
				// connection.
				writeControl((byte) 0x05);
			}
		}
	};
}
