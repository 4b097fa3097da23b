/*
 * Runs the device jobs of BluetoothScanActivity against LapTimerStandIn, each started from the
 * screen that owns it. The jobs are session and drag downloads, reading and writing settings,
 * sending an activation code, and giving up when nothing answers. The helpers chain activities by
 * hand: each started intent is built into a real activity, and its result code and intent are
 * passed back to the caller with receiveResult. Demo data is seeded first, so the queries keep
 * only rows with the device's serial to count what a download added. The main looper is idled
 * after each hop, so posted callbacks and toasts land before the asserts run.
 */
package com.dormerel.laptimermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dormerel.laptimermanager.application.LaptimerManagerApplication;
import com.dormerel.laptimermanager.database.LaptimerDatabase;
import com.dormerel.laptimermanager.model.DemoDataSeeder;
import com.dormerel.laptimermanager.model.Run;
import com.dormerel.laptimermanager.model.Session;
import com.dormerel.laptimermanager.stubs.LapTimerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs BluetoothScanActivity does with the lap timer (the stand-in), driven from the screens
 * that start them.
 */
@RunWith(RobolectricTestRunner.class)
public class LapTimerLinkTest {

	private Application app;
	private LapTimerStandIn device;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Demo rows live in the same tables, which is why sessions() and the drag query keep only
		// the device's serial.
		DemoDataSeeder.seedDemoData(app);
		device = LapTimerStandIn.putInRange(app);
		// The lists load on an AsyncTask: run it on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void downloadsNewSessionsOnceAndNothingWhenThePlaceIsLeftByBack() {
		Activity list = Robolectric.buildActivity(SessionLaptimeActivity.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.menuItemDownload);
		// Left by Back, the place screen returns no place, and nothing may be stored.
		download(list, null);
		assertEquals(0, sessions().size());
		shadowOf(list).clickMenuItem(R.id.menuItemDownload);
		download(list, "Slovakiaring");
		shadowOf(list).clickMenuItem(R.id.menuItemDownload);
		// A second completed download follows the first, and the count below checks what the two
		// stored together.
		download(list, "Slovakiaring");

		List<Session> sessions = sessions();
		assertEquals(3, sessions.size());
		assertEquals("Slovakiaring", sessions.get(2).getNote());
		// Index 2 is the last matching session the cursor returned. Its lap times are stored as
		// one semicolon-separated string.
		assertEquals("9620;9471;9402;9366;9390", sessions.get(2).getLapTimes());
		// The list title takes the device name the device reported.
		assertEquals("MyLaptimer", list.getTitle());
		ListView shown = (ListView) list.findViewById(android.R.id.list);
		// The list has switched to the downloading device, so its first row carries that serial.
		assertEquals(device.getSerial(), ((Session) shown.getAdapter().getItem(0)).getName());
	}

	@Test
	public void downloadsNewDragsFromTheDownloadDialogOnce() {
		Activity list = Robolectric.buildActivity(DragListerActivity.class,
				new Intent(app, DragListerActivity.class).putExtra("LAUCH_FROM_MENU", true)).setup().get();
		// Launched from the menu, the list opens a dialog at once. Its negative button starts the
		// download that the next line picks up.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		download(list, "Airfield");
		shadowOf(list).clickMenuItem(R.id.menuItemDownload);
		download(list, "Airfield");

		List<Run> drags = new ArrayList<>();
		Cursor c = LaptimerManagerApplication.getManager().queryDrags();
		while (c.moveToNext())
			if (LaptimerDatabase.dragFromCursor(c).getName().equals(device.getSerial()))
				drags.add(LaptimerDatabase.dragFromCursor(c));
		c.close();
		// Two downloads leave five runs for the device. The last one carries the place typed, plus
		// the range and temperature the device reported.
		assertEquals(5, drags.size());
		assertEquals("Airfield", drags.get(4).getNote());
		assertEquals(Run.SpeedRange.MPH60, drags.get(4).getRange());
		assertEquals(96, (int) drags.get(4).getTemperature());
		assertEquals("MyLaptimer", list.getTitle());
		ListView shown = (ListView) list.findViewById(android.R.id.list);
		assertEquals(device.getSerial(), ((Run) shown.getAdapter().getItem(0)).getName());
	}

	@Test
	public void readSettingsFillAndEnableTheForm() {
		Activity options = connect();
		// Each label is its string resource plus a space and the value the device reported.
		assertEquals(app.getString(R.string.serialNumber) + " 300000123", text(options, R.id.tv_config_serialnumber));
		assertEquals(app.getString(R.string.firmwareVersion) + " 2.4", text(options, R.id.tv_config_firmwareversion));
		assertEquals(app.getString(R.string.hardwareVersion) + " 1.2", text(options, R.id.tv_config_hardwareversion));
		assertEquals(app.getString(R.string.ok), text(options, R.id.tv_config_batterystat));
		assertEquals("MyLaptimer", text(options, R.id.et_config_name));
		// These compare spinner positions, not the values the spinners show.
		assertEquals(5, ((Spinner) options.findViewById(R.id.spinner_config_freezing_time)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) options.findViewById(R.id.spinner_config_dragmax)).getSelectedItemPosition());
		assertFalse(((RadioButton) options.findViewById(R.id.radioF)).isChecked());
		// An enabled name field shows that the read finished and the form was opened for editing.
		assertTrue(options.findViewById(R.id.et_config_name).isEnabled());
	}

	@Test
	public void writeSettingsReachTheLapTimerInPiecesOfTwentyBytes() {
		// connect() has already read the settings, so the same button now saves.
		Activity options = connect();
		((EditText) options.findViewById(R.id.et_config_name)).setText("Blue Kart 07");
		((EditText) options.findViewById(R.id.et_config_vehicle_type)).setText("Rotax Max");
		((Spinner) options.findViewById(R.id.spinner_config_freezing_time)).setSelection(15);
		((Spinner) options.findViewById(R.id.spinner_config_dragmax)).setSelection(4);
		((RadioButton) options.findViewById(R.id.radioF)).setChecked(true);
		options.findViewById(R.id.b_connect_save).performClick();
		exchange(options);

		assertEquals("Blue Kart 07", device.getName());
		// Freezing spinner position 15 reaches the device as 20. Dragmax position 4 arrives as 4,
		// and the checked F radio arrives as temperature unit 1.
		assertEquals(20, device.getFreezing());
		assertEquals(4, device.getDragmax());
		assertEquals(1, device.getTempUnit());
		// The vehicle type is not among the values the device checks. It is kept in preferences on
		// the phone, keyed by serial, and so is the name.
		assertEquals("Rotax Max", app.getSharedPreferences("device_vehicle_type", Context.MODE_PRIVATE).getString("300000123", null));
		assertEquals("Blue Kart 07", app.getSharedPreferences("device_names", Context.MODE_PRIVATE).getString("300000123", null));
		assertEquals(app.getString(R.string.bt_saved), ShadowToast.getTextOfLatestToast());
		// "SET|Blue Kart 07|20|4|1\n" is 24 bytes: the last write holds what follows the first 20.
		List<BluetoothGatt> gatts = shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
				.getRemoteDevice(LapTimerStandIn.ADDRESS)).getBluetoothGatts();
		assertEquals("4|1\n", new String(shadowOf(gatts.get(gatts.size() - 1)).getLatestWrittenBytes()));
		// Read again, the form shows them.
		Activity again = connect();
		assertEquals(4, ((Spinner) again.findViewById(R.id.spinner_config_dragmax)).getSelectedItemPosition());
		assertTrue(((RadioButton) again.findViewById(R.id.radioF)).isChecked());
	}

	@Test
	public void activationCodeIsSentWhenTwelveCharactersLongAndTheRefusalShown() {
		Activity options = connect();
		options.findViewById(R.id.b_get_pro).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("abc123");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(app.getString(R.string.code_short), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(options).getNextStartedActivityForResult());

		options.findViewById(R.id.b_get_pro).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("abcdef123456");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The 12-character code starts the scan for result, and the code travels as the
		// unlock_code extra.
		Activity scan = exchange(options);
		assertEquals("abcdef123456", scan.getIntent().getStringExtra("unlock_code"));
		// The device refuses the code, and the refusal comes back as a toast.
		assertEquals(app.getString(R.string.bt_refused), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scanGivesUpWhenNoLapTimerIsInRange() {
		device.outOfRange();
		Activity scan = Robolectric.buildActivity(BluetoothScanActivity.class,
				new Intent(app, BluetoothScanActivity.class).putExtra("TYPE", 3)).setup().get();
		// Advances the looper's clock by 16 seconds, so the scan's timeout can fire and finish the
		// screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertTrue(scan.isFinishing());
		assertEquals(app.getString(R.string.bt_no_answer), ShadowToast.getTextOfLatestToast());
	}

	/** Opens Options and reads the lap timer's settings with Connect. */
	private Activity connect() {
		// On a fresh screen the connect/save button reads the settings.
		Activity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
		options.findViewById(R.id.b_connect_save).performClick();
		exchange(options);
		return options;
	}

	/** Runs the BluetoothScanActivity the caller started for result and hands its result back. */
	private static Activity exchange(Activity caller) {
		// Only a for-result start is accepted. Without one, started is null and the next line
		// fails.
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		Activity scan = open(started.intent);
		// The scan's result code and intent are read after its setup and idle have run, then
		// handed back to the caller.
		shadowOf(caller).receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		idle();
		return scan;
	}

	/** Runs the download the list started; the place screen saves the place typed, or is left by Back when null. */
	private static void download(Activity list, String place) {
		// The list starts the scan with a plain start, while the scan asks for the place screen
		// for result.
		Activity scan = open(shadowOf(list).getNextStartedActivity());
		Intent ask = shadowOf(scan).getNextStartedActivityForResult().intent;
		Activity placeScreen = open(ask);
		if (place == null) {
			placeScreen.onBackPressed();
		} else {
			((TextView) placeScreen.findViewById(R.id.actv_givename)).setText(place);
			placeScreen.findViewById(R.id.b_givename).performClick();
		}
		// Passes back whatever result the place screen set, including the one Back leaves.
		shadowOf(scan).receiveResult(ask, shadowOf(placeScreen).getResultCode(), shadowOf(placeScreen).getResultIntent());
		idle();
		// Every download, whether saved or left, ends with the scan screen closing.
		assertTrue(scan.isFinishing());
	}

	private static Activity open(Intent intent) {
		try {
			// Resolves the activity class from the intent's component, so one helper can open any
			// screen in the chain. An unknown class fails the test.
			Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			idle();
			return a;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The lap timer's sessions in the database. */
	private List<Session> sessions() {
		List<Session> all = new ArrayList<>();
		Cursor c = LaptimerManagerApplication.getManager().querySessions();
		// Each matching row is parsed twice: once to test the serial and once to keep it.
		while (c.moveToNext())
			if (LaptimerDatabase.sessionFromCursor(c).getName().equals(device.getSerial()))
				all.add(LaptimerDatabase.sessionFromCursor(c));
		c.close();
		return all;
	}
}
