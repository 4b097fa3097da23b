/*
 * Exercises the session screens as the app starts them, against demo sessions seeded before each
 * test, which the list shows as 6, 2 and 1. Each screen is built from the intent the previous one
 * started, and the main looper is idled so loads, dialogs and fragment changes finish before
 * checks. Lists are read back as session numbers through shown(), and storage through all() and
 * stored(), so tests check both the display and the database. The share and export tests also
 * inspect the external export folder and the FileProvider Uri handed to the share chooser.
 */
package com.dormerel.laptimermanager;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dormerel.laptimermanager.application.LaptimerManagerApplication;
import com.dormerel.laptimermanager.laptimefragment.SessionDetailsFragment;
import com.dormerel.laptimermanager.model.DemoDataSeeder;
import com.dormerel.laptimermanager.model.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/** The session screens: list, details, edit, share, delete and filter, started as the menu starts them. */
@RunWith(RobolectricTestRunner.class)
public class SessionScreensTest {

	/**
	 * JUnit creates a new instance for each test, so this is taken once per test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void seed() throws Exception {
		// The list loads run at once on the main thread; their results still come through the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Seeds the sessions every test relies on: numbers 6, 2 and 1, which the list shows in
		// that order.
		DemoDataSeeder.seedDemoData(app);
		// FileProvider keeps its roots in a static cache, but each test has storage folders of its own.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		// Reflection opens the private static field. The map is emptied in place rather than
		// replaced.
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	@Test
	public void listAsksToDownloadSortsAndSwitchesDevice() {
		// Adds session 9 on a second serial, so the device selector below has two rows and
		// switching shows session 9 alone. Month 3 is April, since Calendar months count from 0.
		LaptimerManagerApplication.getManager().insertSession(new Session(null, "400000000", 9,
				new GregorianCalendar(2016, 3, 1).getTimeInMillis(), 1, "5000", "20", "Slovakiaring"));
		SessionLaptimeActivity a = lapTimes(true);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// Launched from the menu, the list asks about downloading first.
		assertEquals("Download the new data from your lap timer now?", text(ask.getWindow().getDecorView(), android.R.id.message));
		// The neutral answer only dismisses the dialog, and the list still shows the seeded
		// sessions.
		click(ask.getButton(BUTTON_NEUTRAL));
		assertFalse(ask.isShowing());
		assertEquals("[6, 2, 1]", shown(a));
		shadowOf(a).clickMenuItem(R.id.menuItemSort);
		idle();
		// Sorting reverses the order to ascending numbers.
		assertEquals("[1, 2, 6]", shown(a));

		shadowOf(a).clickMenuItem(R.id.menuItemSwitchDevice);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		DeviceSelectorListActivity devices = Robolectric.buildActivity(DeviceSelectorListActivity.class, pick).setup().get();
		ListView rows = devices.getListView();
		assertEquals(2, rows.getCount());
		// Row 1 is the added device. getView is given no view to reuse, so it builds a fresh row
		// to read.
		assertEquals("Serial number: 400000000", text(rows.getAdapter().getView(1, null, rows), R.id.tv_devicelist_serial));
		rows.performItemClick(null, 1, 1);
		// The result goes back with a null data intent, so no extras carry the choice back.
		shadowOf(a).receiveResult(pick, shadowOf(devices).getResultCode(), null);
		idle();
		assertEquals("[9]", shown(a));
	}

	@Test
	public void dontAskAgainStopsTheDownloadQuestion() {
		lapTimes(true);
		// In this dialog the positive button is the one that stops future questions.
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE));
		lapTimes(true);
		// There were two launches but only one dialog in total, so the second launch asked
		// nothing.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void detailsMarkBestAndWorstLapInTheChosenUnit() {
		// Position 0 is session 6.
		Intent open = tapSession(lapTimes(false), 0);
		assertEquals(SessionDetailsActivity.class.getName(), open.getComponent().getClassName());
		ListView laps = laps(details(open));
		// The header row shows the best lap of session 6.
		assertTrue(text(row(laps, 0), R.id.tv_sessdet_best).contains("00:45,65"));
		// Rows count from the header at 0, so row 2 is lap 2 (00:45,65 in the export) and is drawn
		// green, while row 4 is drawn red.
		assertEquals(Color.GREEN, ((TextView) row(laps, 2).findViewById(R.id.tv_sessdet_time)).getCurrentTextColor());
		assertEquals(Color.RED, ((TextView) row(laps, 4).findViewById(R.id.tv_sessdet_time)).getCurrentTextColor());
		assertEquals("23.0 \u00B0C", text(row(laps, 2), R.id.tv_sessdet_temp));

		// Clearing the Celsius box switches the unit, and a new details screen is built to pick it
		// up. 23.0 °C becomes 23.0 × 9 / 5 + 32 = 73.4 °F.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("checkboxPrefC", false).commit();
		laps = laps(details(open));
		assertEquals("73.4 \u00B0F", text(row(laps, 2), R.id.tv_sessdet_temp));
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp")
	public void wideScreenShowsDetailsBesideTheList() {
		SessionLaptimeActivity a = lapTimes(false);
		// On a wide screen no activity starts. The details appear in the side pane instead.
		assertNull(tapSession(a, 1));
		SessionDetailsFragment pane = (SessionDetailsFragment) a.getSupportFragmentManager().findFragmentById(R.id.SessionDetailsFragmentContainer);
		// The pane shows the tapped row, session 2, so its title begins with 2.
		assertTrue(text(row(laps(pane.getView()), 0), R.id.tv_sessdet_title).startsWith("2"));
	}

	@Test
	public void editSavesDateTimeAndPlace() throws Exception {
		FragmentActivity d = details(tapSession(lapTimes(false), 0));
		View header = row(laps(d), 0);
		Dialog edit = edit(d, header);
		click(edit.findViewById(R.id.b_sessedit_date));
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months count from 0, so this is 10 April 2016. The expected millis below use the same
		// calendar class and the default time zone.
		date.updateDate(2016, 3, 10);
		click(date.getButton(BUTTON_POSITIVE));
		click(edit.findViewById(R.id.b_sessedit_clock));
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(14, 30);
		click(time.getButton(BUTTON_POSITIVE));
		((EditText) edit.findViewById(R.id.sessedit_actv)).setText("Slovakiaring");
		click(edit.findViewById(R.id.b_sessedit_save));

		// The edit is stored under the same session number, 6.
		Session s = stored(6);
		assertEquals("Slovakiaring", s.getNote());
		assertEquals(new GregorianCalendar(2016, 3, 10, 14, 30).getTimeInMillis(), s.getStartMillis());
		// The header view taken before the edit shows the new place after the save.
		assertTrue(text(header, R.id.tv_sessdet_place).contains("Slovakiaring"));

		// The screen comes back from its saved state in a new process, with the edit.
		Bundle saved = new Bundle();
		// A second screen for the same intent saves its state into the bundle, and the third
		// screen below is restored from it.
		Robolectric.buildActivity(SessionDetailsActivity.class, d.getIntent()).setup().saveInstanceState(saved);
		DragScreensTest.forgetStatic(SessionDetailsFragment.class, "session");
		FragmentActivity back = Robolectric.buildActivity(SessionDetailsActivity.class, d.getIntent()).setup(saved).get();
		assertTrue(text(row(laps(back), 0), R.id.tv_sessdet_place).contains("Slovakiaring"));
	}

	@Test
	public void editCancelKeepsTheSessionAndPlaceRefusesSeparators() {
		FragmentActivity d = details(tapSession(lapTimes(false), 0));
		Dialog edit = edit(d, row(laps(d), 0));
		EditText place = (EditText) edit.findViewById(R.id.sessedit_actv);
		place.setText("");
		for (char c : "A_B,C;D".toCharArray())
			place.getText().append(String.valueOf(c));
		assertEquals("ABCD", place.getText().toString());
		click(edit.findViewById(R.id.b_sessedit_cancel));
		assertFalse(edit.isShowing());
		// Cancel writes nothing, so the seeded place stays.
		assertEquals("Kakucsring", stored(6).getNote());
	}

	@Test
	public void shareAsksForStorageThenOffersTheReport() throws Exception {
		FragmentActivity d = details(tapSession(lapTimes(false), 0));
		click(row(laps(d), 0).findViewById(R.id.imageViewShareSession));
		PermissionsRequest ask = shadowOf(d).getLastRequestedPermission();
		// The share click only asks for storage, and no image exists until the answer comes.
		assertEquals(WRITE_EXTERNAL_STORAGE, ask.requestedPermissions[0]);
		File jpg = new File(exportDir(), "ShareSession.jpg");
		assertFalse(jpg.exists());

		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// The answer is delivered by calling the callback directly, as the system does after the
		// permission dialog.
		d.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		byte[] jpeg = Files.readAllBytes(jpg.toPath());
		// Reads the first two bytes as a little-endian short. 0xd8ff means byte 0 is 0xFF and byte
		// 1 is 0xD8, which is the JPEG start-of-image marker.
		assertEquals(0xd8ff, (jpeg[1] & 0xff) << 8 | jpeg[0] & 0xff);
		// The started intent is a chooser, and the actual send intent sits in its EXTRA_INTENT.
		Intent send = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The image is offered through the FileProvider authority as a content Uri, not as a file
		// path.
		assertEquals("com.dormerel.laptimermanager.provider", uri.getAuthority());
		assertEquals("ShareSession.jpg", uri.getLastPathSegment());
	}

	@Test
	public void shareRefusedShowsTheMessageAndWritesNothing() {
		FragmentActivity d = details(tapSession(lapTimes(false), 0));
		click(row(laps(d), 0).findViewById(R.id.imageViewShareSession));
		PermissionsRequest ask = shadowOf(d).getLastRequestedPermission();
		d.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("Permission not granted.", ShadowToast.getTextOfLatestToast());
		// After a refusal, not even the export folder is created.
		assertFalse(exportDir().exists());
	}

	@Test
	public void shareAndExportWhereNoFileCanBeWrittenSaySo() throws Exception {
		// A file where the export folder should be: nothing can be written under it.
		assertTrue(exportDir().createNewFile());
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		FragmentActivity d = details(tapSession(lapTimes(false), 0));
		click(row(laps(d), 0).findViewById(R.id.imageViewShareSession));
		assertEquals(app.getString(R.string.insertsd), ShadowToast.getTextOfLatestToast());
		// Nothing is offered when the image could not be written.
		assertNull(shadowOf(d).getNextStartedActivity());

		Activity e = exportScreen();
		((ListView) e.findViewById(R.id.listView_picker)).performItemClick(null, 0, 0);
		// Cleared so that the assert below can only see a toast the export itself showed.
		ShadowToast.reset();
		e.findViewById(R.id.b_picker_action).performClick();
		awaitFinish(e);
		assertEquals(app.getString(R.string.insertsd), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void everySessionScreenClosesTheCursorsItReads() throws Exception {
		// Collects the cursors the screens open, so each one can be checked as closed afterwards.
		List<android.database.Cursor> cursors = DragScreensTest.recordCursors();
		lapTimes(false);
		Robolectric.buildActivity(MultiSessionDeleteActivity.class).setup();
		Robolectric.buildActivity(ExportSessionsActivity.class).setup();
		idle();
		// Opening three screens must open at least three cursors, and every one must be closed
		// once the loads finish.
		assertTrue(cursors.size() >= 3);
		for (android.database.Cursor c : cursors)
			assertTrue(c.isClosed());
	}

	@Test
	public void contextMenuDeletesOneSession() {
		SessionLaptimeActivity a = lapTimes(false);
		ListView list = list(a);
		// Row 1 is session 2. A long click opens its context menu as a dialog.
		list.getChildAt(1).performLongClick();
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		// The first menu item deletes the session.
		items.performItemClick(items.getChildAt(0), 0, 0);
		idle();
		assertEquals("[6, 1]", shown(a));
		// The session is gone from storage too, not only from the list.
		assertNull(stored(2));
	}

	@Test
	public void deleteScreenDeletesThePickedSessions() {
		SessionLaptimeActivity a = lapTimes(false);
		shadowOf(a).clickMenuItem(R.id.menuItemDelete);
		Activity m = Robolectric.buildActivity(MultiSessionDeleteActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		idle();
		click(m.findViewById(R.id.b_picker_action));
		// With nothing picked, the action only shows a message.
		assertEquals("Choose at least one item.", ShadowToast.getTextOfLatestToast());
		ListView rows = (ListView) m.findViewById(R.id.listView_picker);
		rows.performItemClick(null, 0, 0);
		// Rows 0 and 2 are sessions 6 and 1, which leaves session 2.
		rows.performItemClick(null, 2, 2);
		click(m.findViewById(R.id.b_picker_action));
		// In this confirmation dialog, the negative button carries out the delete.
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_NEGATIVE));
		assertEquals("2 sessions were deleted.", ShadowToast.getTextOfLatestToast());
		assertTrue(m.isFinishing());
		// The list, still open behind the delete screen, refreshes to the one remaining session.
		assertEquals("[2]", shown(a));
	}

	@Test
	public void filterByPlaceTurnsTheMenuRedAndClearShowsAll() {
		SessionLaptimeActivity a = lapTimes(false);
		Dialog filter = filter(a);
		((Spinner) filter.findViewById(R.id.spinner_place)).setSelection(1);
		click(filter.findViewById(R.id.b_apply_filter));
		assertEquals("[2, 1]", shown(a));
		// An active filter is shown in the menu item's title.
		assertEquals("Filter (on)", filterTitle(a));

		// A fresh filter dialog is opened to reach the clear button.
		click(filter(a).findViewById(R.id.b_clearfilter));
		assertEquals("[6, 2, 1]", shown(a));
		assertEquals("Filter", filterTitle(a));
	}

	@Test
	public void filterFromDateHidesOlderSessionsWhileUnchangedFilterStaysOff() {
		SessionLaptimeActivity a = lapTimes(false);
		// Applying the filter without changing anything leaves the title unmarked.
		click(filter(a).findViewById(R.id.b_apply_filter));
		assertEquals("Filter", filterTitle(a));
		Dialog filter = filter(a);
		click(filter.findViewById(R.id.b_filter_date1));
		DatePickerDialog from = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Sets the from-date to 1 September 2015, since month 8 counts from 0. Only session 6 is
		// on or after that date.
		from.updateDate(2015, 8, 1);
		click(from.getButton(BUTTON_POSITIVE));
		click(filter.findViewById(R.id.b_apply_filter));
		assertEquals("[6]", shown(a));
		assertEquals("Filter (on)", filterTitle(a));
	}

	@Test
	public void exportWritesThePickedSessionsToOneCsv() throws Exception {
		Activity e = exportScreen();
		assertEquals("Export", text(e.getWindow().getDecorView(), R.id.b_picker_action));
		((ListView) e.findViewById(R.id.listView_picker)).performItemClick(null, 0, 0);
		e.findViewById(R.id.b_picker_action).performClick();
		awaitFinish(e);
		File[] csv = exportDir().listFiles();
		assertEquals(1, csv.length);
		// One file per export, named after the date and time as sessions_yyyy-MM-dd_HH.mm.ss.csv.
		assertTrue(csv[0].getName().matches("sessions_\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.csv"));
		String text = new String(Files.readAllBytes(csv[0].toPath()));
		assertTrue(text.contains("Session 6\nName:;Demo (300000000)\nPlace:;Kakucsring\n"));
		// Fields are separated by semicolons. Lap 1 shows its gap to the best lap (45.98 - 45.65 =
		// 0.33 s), while the best lap shows no gap.
		assertTrue(text.contains("Lap Nr.;Laptime; Temp [C]\n1; 00:45,98  +00,33; 23.0\n2; 00:45,65        ; 23.0\n"));
		// Sessions that were not picked stay out of the file.
		assertFalse(text.contains("Session 2"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("File saved:"));
	}

	@Test
	public void exportWithNothingPickedShowsTheMessage() {
		Activity e = exportScreen();
		e.findViewById(R.id.b_picker_action).performClick();
		awaitFinish(e);
		assertEquals("Choose at least one item.", ShadowToast.getTextOfLatestToast());
		// No export folder is created when nothing was picked.
		assertFalse(exportDir().exists());
	}

	private Activity exportScreen() {
		SessionLaptimeActivity a = lapTimes(false);
		shadowOf(a).clickMenuItem(R.id.menuItemExportCSV);
		Activity e = Robolectric.buildActivity(ExportSessionsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		idle();
		return e;
	}

	/** The export runs on its own threads and ends by closing the screen. */
	private static void awaitFinish(Activity a) {
		// Polls for up to 10 s (10,000,000,000 ns), idling the main looper each round so results
		// posted by the export threads run. Yielding lets those threads make progress.
		for (long end = System.nanoTime() + 10_000_000_000L; !a.isFinishing() && System.nanoTime() < end; Thread.yield())
			idle();
		assertTrue("the export did not end", a.isFinishing());
	}

	private SessionLaptimeActivity lapTimes(boolean fromMenu) {
		// The extra key is spelled as the screens read it. true makes the list ask about
		// downloading.
		Intent intent = new Intent().setClass(app, SessionLaptimeActivity.class).putExtra("LAUCH_FROM_MENU", fromMenu);
		SessionLaptimeActivity a = Robolectric.buildActivity(SessionLaptimeActivity.class, intent).setup().get();
		idle();
		return a;
	}

	/** Taps a row of the session list; returns the screen it starts, if any. */
	private static Intent tapSession(FragmentActivity a, int position) {
		ListView list = list(a);
		// Passes the row's own view, position and id, as a real tap would.
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
		// Returns null when the tap opened nothing, as on a wide screen.
		return shadowOf(a).getNextStartedActivity();
	}

	private static FragmentActivity details(Intent open) {
		FragmentActivity d = Robolectric.buildActivity(SessionDetailsActivity.class, open).setup().get();
		idle();
		return d;
	}

	private static Dialog edit(FragmentActivity d, View header) {
		click(header.findViewById(R.id.imageViewEditSession));
		// The edit dialog lives in a DialogFragment, found by its tag.
		return ((DialogFragment) d.getSupportFragmentManager().findFragmentByTag("SessionEditFragment")).getDialog();
	}

	private static Dialog filter(FragmentActivity a) {
		shadowOf(a).clickMenuItem(R.id.menuItemFilterByDate);
		idle();
		return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("SessionFilterFragment")).getDialog();
	}

	private static String filterTitle(FragmentActivity a) {
		// Reads the title from the shadow's options menu, where the filter state is shown.
		return shadowOf(a).getOptionsMenu().findItem(R.id.menuItemFilterByDate).getTitle().toString();
	}

	private static File exportDir() {
		// The export folder under external storage, used for exports and share images. Tests check
		// whether it exists.
		return new File(Environment.getExternalStorageDirectory(), "Laptimer Manager Export");
	}

	private static ListView list(FragmentActivity a) {
		return ((ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.session_list_fragment)).getListView();
	}

	private static ListView laps(FragmentActivity d) {
		return laps(d.getWindow().getDecorView());
	}

	private static ListView laps(View v) {
		return (ListView) v.findViewById(R.id.listViewD);
	}

	/** Row 0 is the header. */
	private static View row(ListView l, int position) {
		// No view to reuse is passed, so the adapter builds the row each call.
		return l.getAdapter().getView(position, null, l);
	}

	/** The session numbers the list shows, top down. */
	private static String shown(FragmentActivity a) {
		ListView l = list(a);
		List<Integer> numbers = new ArrayList<>();
		for (int i = 0; i < l.getCount(); i++)
			numbers.add(((Session) l.getItemAtPosition(i)).getNumber());
		return numbers.toString();
	}

	private static Session stored(int number) {
		for (Session s : all())
			if (s.getNumber() == number)
				return s;
		// Returns null when no stored session has that number, as after a delete.
		return null;
	}

	private static List<Session> all() {
		android.database.Cursor c = LaptimerManagerApplication.getManager().querySessions();
		List<Session> sessions = new ArrayList<>();
		while (c.moveToNext())
			sessions.add(com.dormerel.laptimermanager.database.LaptimerDatabase.sessionFromCursor(c));
		c.close();
		return sessions;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void click(View v) {
		v.performClick();
		// Idles after each click, so dialogs, saves and list refreshes are done before the caller
		// checks.
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
