/*
 * A plain stand-in for the lap timer and its DFU bootloader, devices we don't have. It plays both
 * through Robolectric's Bluetooth shadows, compiled with the tests only:
 * - the lap timer advertises the Nordic UART service and answers the app's text lines (INFO, SET,
 *   UNLOCK, SESSIONS, DRAGS; "\n"-ended, "|"-split) from its own settings, sessions and drags; it
 *   refuses every UNLOCK, as no code is ever made for it;
 * - "DfuTarg" plays the legacy Nordic DFU bootloader: start, image size, image, validate, activate.
 * Both advertise while in range: every ADVERTISING_INTERVAL and whenever the main looper goes idle.
 * Everything a device says (connection, callbacks, answers) is posted on the main looper, so the
 * app's own call returns first, as with a real device.
 */
package com.dormerel.laptimermanager.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

public class LapTimerStandIn {

	public static final String ADDRESS = "C0:4C:41:50:00:01";
	public static final String DFU_ADDRESS = "C0:4C:41:50:00:02";
	static final UUID UART_SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
	static final UUID UART_RX = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
	static final UUID UART_TX = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
	static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
	static final UUID DFU_CONTROL = UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123");
	static final UUID DFU_PACKET = UUID.fromString("00001532-1212-EFDE-1523-785FEABCD123");
	static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final long ADVERTISING_INTERVAL = 100;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ShadowBluetoothAdapter shadowAdapter;
	private final BluetoothDevice timer;
	private final BluetoothDevice dfuTarget;
	private boolean inRange = true;

	// The lap timer
	private final String serial = "300000123";
	private String name = "MyLaptimer";
	private final String firmware = "2.4";
	private final String hardware = "1.2";
	private final int battery = 1;
	private int freezing = 10;
	private int dragmax = 1;
	private int tempUnit = 0;
	private final List<String> sessions = new ArrayList<>();
	private final List<String> drags = new ArrayList<>();
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	// The bootloader
	private boolean failing = false;
	private boolean expectingSizes = false;
	private boolean receiving = false;
	private int announcedSize;
	private final ByteArrayOutputStream image = new ByteArrayOutputStream();
	private boolean activated = false;

	private final Runnable advertising = new Runnable() {
		@Override
		public void run() {
			advertise();
			if (inRange)
				handler.postDelayed(this, ADVERTISING_INTERVAL);
		}
	};

	/**
	 * Switches the phone's Bluetooth on and brings both devices in range of its LE scans.
	 */
	public static LapTimerStandIn putInRange(Context context) {
		return new LapTimerStandIn(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter());
	}

	private LapTimerStandIn(BluetoothAdapter adapter) {
		shadowAdapter = shadowOf(adapter);
		shadowAdapter.setEnabled(true);
		timer = adapter.getRemoteDevice(ADDRESS);
		dfuTarget = adapter.getRemoteDevice(DFU_ADDRESS);
		shadowOf(timer).setName(name);
		shadowOf(dfuTarget).setName("DfuTarg");
		shadowOf(timer).setGattConnectionInterceptor(gatt -> connect(gatt, false));
		shadowOf(dfuTarget).setGattConnectionInterceptor(gatt -> connect(gatt, true));

		sessions.add("S|1|" + time(2016, Calendar.MAY, 14, 10, 5) + "|9512;9430;9388;9401|22;23;23;24");
		sessions.add("S|2|" + time(2016, Calendar.MAY, 14, 11, 30) + "|9355;9298;9310|24;24;25");
		sessions.add("S|3|" + time(2016, Calendar.JUNE, 2, 15, 45) + "|9620;9471;9402;9366;9390|27;28;28;29;29");
		drags.add("D|1|" + time(2016, Calendar.MAY, 14, 12, 10) + "|KMH100|" + ramp(104f, 560) + "|86");
		drags.add("D|2|" + time(2016, Calendar.MAY, 14, 12, 25) + "|KMH100|" + ramp(110f, 520) + "|86");
		drags.add("D|3|" + time(2016, Calendar.MAY, 14, 12, 40) + "|KMH100|" + ramp(102f, 610) + "|87");
		drags.add("D|4|" + time(2016, Calendar.JUNE, 2, 16, 5) + "|KMH100|" + ramp(115f, 700) + "|95");
		drags.add("D|5|" + time(2016, Calendar.JUNE, 2, 16, 20) + "|MPH60|" + ramp(63f, 640) + "|96");

		handler.post(advertising);
		Looper.getMainLooper().getQueue().addIdleHandler(() -> {
			advertise();
			return inRange;
		});
	}

	/** Takes both devices out of range: they no longer advertise. */
	public void outOfRange() {
		inRange = false;
		handler.removeCallbacks(advertising);
	}

	public String getSerial() {
		return serial;
	}

	public String getName() {
		return name;
	}

	public int getFreezing() {
		return freezing;
	}

	public int getDragmax() {
		return dragmax;
	}

	public int getTempUnit() {
		return tempUnit;
	}

	/** The image bytes the bootloader received since its last "receive image" command. */
	public byte[] getReceivedImage() {
		return image.toByteArray();
	}

	/** Whether the bootloader was told to activate the image and reset. */
	public boolean isActivated() {
		return activated;
	}

	/** Makes the bootloader answer every command with status 06 (operation failed). */
	public void setFailing(boolean failing) {
		this.failing = failing;
	}

	private static long time(int year, int month, int day, int hour, int minute) {
		return new GregorianCalendar(year, month, day, hour, minute).getTimeInMillis();
	}

	/** Velocities rising evenly from 0 to top, one sample each 0.01 s. */
	private static String ramp(float top, int samples) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < samples; i++)
			b.append(i == 0 ? "" : ";").append(Math.round(top * i * 100f / (samples - 1)) / 100f);
		return b.toString();
	}

	/**
	 * Hands one advertisement of each device to every running LE scan; the scan record carries the
	 * flags, the 128-bit service UUID and the complete local name.
	 */
	private void advertise() {
		if (!inRange)
			return;
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowAdapter.getLeScanCallbacks())) {
			callback.onLeScan(timer, -60, scanRecord(UART_SERVICE, name));
			if (shadowAdapter.getLeScanCallbacks().contains(callback))
				callback.onLeScan(dfuTarget, -70, scanRecord(DFU_SERVICE, "DfuTarg"));
		}
	}

	private static byte[] scanRecord(UUID service, String deviceName) {
		byte[] nameBytes = deviceName.getBytes(StandardCharsets.UTF_8);
		ByteBuffer record = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN);
		record.put(new byte[] { 2, 0x01, 0x06, 17, 0x07 });
		record.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
		record.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
		return record.array();
	}

	/**
	 * Serves one GATT connection: offers the device's service, wraps the app's callback to see its
	 * writes, and reports the connection.
	 */
	private void connect(final BluetoothGatt gatt, final boolean dfu) {
		final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
		final BluetoothGattCallback app = shadowGatt.getGattCallback();
		BluetoothGattService service = new BluetoothGattService(dfu ? DFU_SERVICE : UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		final BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(dfu ? DFU_CONTROL : UART_TX,
				dfu ? BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY : BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		notifying.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notifying);
		service.addCharacteristic(new BluetoothGattCharacteristic(dfu ? DFU_PACKET : UART_RX,
				dfu ? BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
						: BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadowGatt.addDiscoverableService(service);
		shadowGatt.allowCharacteristicNotification(notifying);
		line.reset();
		shadowGatt.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(final BluetoothGatt g, final int status) {
				handler.post(() -> app.onServicesDiscovered(g, status));
			}

			@Override
			public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
				handler.post(() -> app.onDescriptorWrite(g, descriptor, status));
			}

			@Override
			public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic, final int status) {
				byte[] value = characteristic.getValue();
				handler.post(() -> app.onCharacteristicWrite(g, characteristic, status));
				byte[] answer = dfu ? bootloader(shadowGatt, characteristic.getUuid(), value) : lapTimer(value);
				for (int i = 0; answer != null && i < answer.length; i += 20) {
					final byte[] piece = Arrays.copyOfRange(answer, i, Math.min(i + 20, answer.length));
					handler.post(() -> {
						notifying.setValue(piece);
						app.onCharacteristicChanged(g, notifying, piece);
					});
				}
			}
		});
		handler.post(() -> shadowGatt.notifyConnection(dfu ? DFU_ADDRESS : ADDRESS));
	}

	/**
	 * Joins the app's writes into lines and returns the answer to each complete one.
	 */
	private byte[] lapTimer(byte[] value) {
		StringBuilder answer = new StringBuilder();
		for (byte b : value) {
			if (b != '\n') {
				line.write(b);
			} else {
				answer.append(answer(new String(line.toByteArray(), StandardCharsets.UTF_8).split("\\|", -1)));
				line.reset();
			}
		}
		return answer.toString().getBytes(StandardCharsets.UTF_8);
	}

	private String answer(String[] f) {
		if (f[0].equals("INFO"))
			return "INFO|" + serial + "|0|" + firmware + "|" + hardware + "|" + name + "|" + battery + "|" + freezing
					+ "|" + dragmax + "|" + tempUnit + "\n";
		if (f[0].equals("SET"))
			return set(f) + "\n";
		if (f[0].equals("SESSIONS") || f[0].equals("DRAGS")) {
			StringBuilder b = new StringBuilder();
			for (String item : f[0].equals("SESSIONS") ? sessions : drags)
				if (Integer.parseInt(item.split("\\|")[1]) > Integer.parseInt(f[1]))
					b.append(item).append("\n");
			return b.append("END\n").toString();
		}
		// UNLOCK: no code is ever accepted.
		return "ERR\n";
	}

	private String set(String[] f) {
		try {
			int newFreezing = Integer.parseInt(f[2]);
			int newDragmax = Integer.parseInt(f[3]);
			int newTempUnit = Integer.parseInt(f[4]);
			if (f.length != 5 || f[1].isEmpty() || f[1].length() > 13 || newFreezing < 5 || newFreezing > 30
					|| newDragmax < 0 || newDragmax > 6 || newTempUnit < 0 || newTempUnit > 1)
				return "ERR";
			name = f[1];
			freezing = newFreezing;
			dragmax = newDragmax;
			tempUnit = newTempUnit;
			shadowOf(timer).setName(name);
			return "OK";
		} catch (RuntimeException e) {
			return "ERR";
		}
	}

	/**
	 * The legacy DFU bootloader: control point 01 start (the 12 size bytes follow on the packet
	 * characteristic), 03 receive image, 04 validate, 05 activate and reset. Returns the
	 * notification "10 op status" to send, if any.
	 */
	private byte[] bootloader(final ShadowBluetoothGatt shadowGatt, UUID characteristic, byte[] value) {
		if (characteristic.equals(DFU_CONTROL)) {
			switch (value[0]) {
			case 0x01:
				expectingSizes = true;
				return null;
			case 0x03:
				receiving = true;
				image.reset();
				return null;
			// Validation only compares the received length with the announced application size;
			// there is no CRC check as on the real bootloader, and a mismatch reports 05, its
			// CRC-error status.
			case 0x04:
				return status(4, image.size() == announcedSize ? 1 : 5);
			case 0x05:
				activated = true;
				handler.post(() -> shadowGatt.notifyDisconnection(DFU_ADDRESS));
				return null;
			// Other op codes, such as 02 (init packet) and 08 (packet receipt notification
			// request), are ignored, so this stub never sends the receipt notifications a real
			// bootloader sends when asked.
			default:
				return null;
			}
		}
		if (expectingSizes) {
			expectingSizes = false;
			// Of the three little-endian sizes (SoftDevice, bootloader, application) only the
			// application size at offset 8 is kept; the other two are not checked.
			announcedSize = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
			return status(1, 1);
		}
		if (receiving) {
			image.write(value, 0, value.length);
			if (image.size() >= announcedSize) {
				receiving = false;
				return status(3, image.size() == announcedSize ? 1 : 6);
			}
		}
		return null;
	}

	private byte[] status(int op, int status) {
		return new byte[] { 0x10, (byte) op, (byte) (failing ? 6 : status) };
	}
}
