/*
 * Tests the firmware upgrade end to end. A tap on the Options firmware list is followed by
 * answered permission requests, and then DfuActivity sends an asset image to the LapTimerStandIn
 * device, whose received bytes and activation flag are checked. The expected bytes come from
 * parsing the same Intel HEX asset, so the test compares data records rather than file text. Each
 * step that posts work to the main looper is followed by an idle, because results and status text
 * appear only once that queue runs. The last test checks that DeviceSelectionDialog reports a
 * single selection even when scan results pile up from another thread.
 */
package com.dormerel.laptimermanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dormerel.laptimermanager.dfu.DfuActivity;
import com.dormerel.laptimermanager.scanner.DeviceSelectionDialog;
import com.dormerel.laptimermanager.stubs.LapTimerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The firmware upgrade: the firmware tab of Options opens DfuActivity, which sends the image to
 * the bootloader of the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {

	/**
	 * Order matters here: answerPermissions reports one result per entry by index, so its three
	 * answers line up with these three permissions.
	 */
	private static final String[] PERMISSIONS = { Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
			Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Serves both as the path extra given to DfuActivity and as the asset parsed for the expected
	 * image, so the two always refer to the same file.
	 */
	private static final String EN = "laptimer_fw_108_en_coded.hex";

	private Application app;
	private LapTimerStandIn device;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// A device is put in range before each test, and tests that need nothing in range call
		// outOfRange afterwards.
		device = LapTimerStandIn.putInRange(app);
	}

	@Test
	public void tappedFirmwareIsSentToTheBootloaderOncePermissionsAreGiven() throws Exception {
		Activity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
		// This taps row 0 of the firmware list. The tap asks for permissions before anything
		// starts, which is why the answer comes next.
		shadowOf((ListView) options.findViewById(R.id.lv_firmware)).performItemClick(0);
		answerPermissions(options, PackageManager.PERMISSION_GRANTED);
		// answerPermissions has already taken the request from the queue of started activities, so
		// the next entry is the upgrade screen.
		Activity dfu = open(shadowOf(options).getNextStartedActivity());

		// The device must have received exactly the data bytes of the asset, in file order.
		assertArrayEquals(image(EN), device.getReceivedImage());
		assertTrue(device.isActivated());
		assertEquals(app.getString(R.string.dfu_success), status(dfu));
		// A successful upgrade leaves the screen open, showing its status.
		assertFalse(dfu.isFinishing());
	}

	@Test
	public void permissionsGivenBeforeOpenTheUpgradeAtOnceAndRefusedOnesNothing() {
		Activity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
		shadowOf((ListView) options.findViewById(R.id.lv_firmware)).performItemClick(1);
		answerPermissions(options, PackageManager.PERMISSION_DENIED);
		assertEquals(app.getString(R.string.permission_not_granted), ShadowToast.getTextOfLatestToast());
		// A refusal starts nothing, and the queue is empty once answerPermissions has taken the
		// request.
		assertNull(shadowOf(options).getNextStartedActivity());

		shadowOf(app).grantPermissions(PERMISSIONS);
		// With the permissions already held, the tap starts the upgrade at once with no request in
		// between, so the next started activity carries that row's file path.
		shadowOf((ListView) options.findViewById(R.id.lv_firmware)).performItemClick(6);
		assertEquals("gokart_108_en_coded.hex", shadowOf(options).getNextStartedActivity().getStringExtra("path"));
	}

	@Test
	public void refusedTransferIsReportedAsFailed() {
		device.setFailing(true);
		shadowOf(app).grantPermissions(PERMISSIONS);
		// The screen is started directly, without Options, because only the transfer result
		// matters here.
		Activity dfu = open(new Intent(app, DfuActivity.class).putExtra("path", EN));
		assertEquals(app.getString(R.string.dfu_failed), status(dfu));
		assertFalse(device.isActivated());
	}

	@Test
	public void cancellingTheScanClosesTheScreen() {
		device.outOfRange();
		Activity dfu = open(new Intent(app, DfuActivity.class).putExtra("path", EN));
		// With nothing in range the scan dialog stays open, and its cancel button must finish the
		// upgrade screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.action_cancel).performClick();
		assertTrue(dfu.isFinishing());
	}

	@Test
	public void bootloaderAdvertisingRepeatedlyIsSelectedOnceAndNotCancelled() throws Exception {
		device.outOfRange();
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		DeviceSelectionDialog.newInstance(host, UUID.randomUUID(), false).show(host.getFragmentManager(), "scan");
		idle();
		// This is the callback the dialog registered with the shadow adapter. Calling it by hand
		// delivers scan results.
		BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().iterator().next();
		BluetoothDevice target = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:4C:41:50:00:09");
		shadowOf(target).setName("DfuTarg");
		// Scan results come on a binder thread, so several may wait before the first is handled.
		Thread binder = new Thread(() -> {
			scan.onLeScan(target, -70, null);
			scan.onLeScan(target, -70, null);
		});
		binder.start();
		binder.join();
		// Both queued results are handled at this idle. A third result, arriving after the first
		// selection, must be ignored as well.
		idle();
		scan.onLeScan(target, -70, null);
		idle();
		// The listener must see exactly one selection and no cancellation, even though three
		// results arrived for the same device.
		assertEquals(Arrays.asList("DfuTarg"), host.calls);
	}

	/**
	 * Records each listener call by name, so the test can count selections and cancellations.
	 */
	public static class Host extends Activity implements DeviceSelectionDialog.OnDeviceSelectedListener {
		final List<String> calls = new ArrayList<>();

		@Override
		public void onDeviceSelected(BluetoothDevice device, String name) {
			calls.add(name);
		}

		@Override
		public void onSelectionCancelled() {
			calls.add("cancelled");
		}
	}

	/** Answers the permission request the firmware tab made as Android's permission screen does. */
	private void answerPermissions(Activity options, int answer) {
		// This is the request the firmware tab started for result. Its intent is needed to route
		// the answer back.
		ShadowActivity.IntentForResult asked = shadowOf(options).getNextStartedActivityForResult();
		// Robolectric also lists a for-result start among plain started activities. This drops
		// that entry, so later getNextStartedActivity calls see only what starts after the answer.
		shadowOf(options).getNextStartedActivity();
		if (answer == PackageManager.PERMISSION_GRANTED)
			shadowOf(app).grantPermissions(PERMISSIONS);
		// Builds the result the permission screen returns: the permission names, and one result
		// per name, all set to the same answer.
		Intent result = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMISSIONS)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { answer, answer, answer });
		shadowOf(options).receiveResult(asked.intent, Activity.RESULT_OK, result);
		idle();
	}

	/** The data bytes of an Intel HEX asset whose records come in address order. */
	private byte[] image(String asset) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BufferedReader hex = new BufferedReader(new InputStreamReader(app.getAssets().open(asset)));
		// In Intel HEX, ':' is followed by the byte count (chars 1-2), the address (3-6) and the
		// record type (7-8). Only type 00 data records are kept, and their addresses are ignored,
		// so the bytes are concatenated in file order. For a count of 10 hex, i runs from 9 to 39
		// and writes 16 bytes.
		for (String line = hex.readLine(); line != null; line = hex.readLine())
			if (line.startsWith(":") && line.startsWith("00", 7))
				for (int i = 9; i < 9 + 2 * Integer.parseInt(line.substring(1, 3), 16); i += 2)
					out.write(Integer.parseInt(line.substring(i, i + 2), 16));
		hex.close();
		return out.toByteArray();
	}

	private static Activity open(Intent intent) {
		// setup runs create, start and resume. The idle then runs the work the screen posted to
		// the main looper before the caller checks anything.
		Activity a = Robolectric.buildActivity(DfuActivity.class, intent).setup().get();
		idle();
		return a;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String status(Activity dfu) {
		// Reads the upgrade screen's status line, which the tests compare with string resources.
		return ((TextView) dfu.findViewById(R.id.tv_dfu_status)).getText().toString();
	}
}
