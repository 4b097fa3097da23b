/*
 * Drives the drag list, the graph screen, the edit dialog and the share action under Robolectric,
 * and exercises InteractiveLineGraphView on its own. Before each test, seed() runs AsyncTask work
 * in place, refills the demo drags and empties FileProvider's static root cache. Tests build each
 * activity from the intent the previous screen started, and use idle() to drain the main looper.
 * The package-level helpers list, numbers, text, idle, forgetStatic and recordCursors are shared
 * with DragListToolsTest.
 */
package com.dormerel.laptimermanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dormerel.laptimermanager.application.LaptimerManagerApplication;
import com.dormerel.laptimermanager.database.LaptimerDatabase;
import com.dormerel.laptimermanager.dragfragments.DragGraphFragment;
import com.dormerel.laptimermanager.dragfragments.DragListFragment;
import com.dormerel.laptimermanager.dragfragments.DragOpenerFragment;
import com.dormerel.laptimermanager.graphics.InteractiveLineGraphView;
import com.dormerel.laptimermanager.model.DemoDataSeeder;
import com.dormerel.laptimermanager.model.Run;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/** The drag list, graph, edit and share screens on the demo drags and drags added to them. */
@RunWith(RobolectricTestRunner.class)
public class DragScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private LaptimerDatabase db;

	@Before
	public void seed() throws Exception {
		// The lists load through AsyncTask: run its work in place, the result still comes on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		DemoDataSeeder.seedDemoData(app);
		db = LaptimerManagerApplication.getManager();
		// FileProvider keeps its roots in a static cache, but each test has storage folders of its own.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	@Test
	public void listAsksToDownloadSortsAndSwitchesDevice() {
		// A drag from a second device, 300000777, in the 0-60 mph range, so the device picker has
		// two entries.
		db.insertDrag(new Run(null, "300000777", 1, Run.SpeedRange.MPH60,
				new GregorianCalendar(2016, Calendar.MAY, 2).getTimeInMillis(), "0.0;30.0;61.0", 90, "Elsewhere"));
		DragListerActivity a = lister();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.onlineOfflineDialog), shadowOf(ask).getMessage().toString());
		// The positive answer stores pref_key_download_dialog as false, which the last line of the
		// test relies on when no dialog appears.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_key_download_dialog", true));
		assertEquals("Demo", a.getTitle());
		assertEquals(Arrays.asList(2, 1), numbers(list(a).getAdapter()));

		// Sorting flips the newest-first order to [1, 2].
		shadowOf(a).clickMenuItem(R.id.menuItemSort);
		idle();
		assertEquals(Arrays.asList(1, 2), numbers(list(a).getAdapter()));

		shadowOf(a).clickMenuItem(R.id.menuItemSwitchDevice);
		Intent pick = shadowOf(a).getNextStartedActivity();
		// The picker lists both devices. Choosing row 1 finishes it with a result code, which
		// receiveResult then hands back to the lister.
		DeviceSelectorListActivity devices = Robolectric.buildActivity(DeviceSelectorListActivity.class, pick).setup().get();
		assertEquals(2, devices.getListAdapter().getCount());
		shadowOf(devices.getListView()).performItemClick(1);
		assertTrue(devices.isFinishing());
		shadowOf(a).receiveResult(pick, shadowOf(devices).getResultCode(), null);
		idle();
		assertEquals("MyLaptimer", a.getTitle());
		ListAdapter rows = list(a).getAdapter();
		assertEquals(1, rows.getCount());
		assertEquals("300000777", ((Run) rows.getItem(0)).getName());

		// Not asked again.
		assertNull(lister().getSupportFragmentManager().findFragmentByTag("OnlineOfflineDialogFragment"));
	}

	@Test
	public void graphShowsTheDragAndFullScreenHidesTheDetails() {
		DragListerActivity a = lister();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Row 1 is drag 1. On the default small screen the tap starts DragScopeActivity instead of
		// filling a pane.
		shadowOf(list(a)).performItemClick(1);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(DragScopeActivity.class.getName(), open.getComponent().getClassName());
		DragScopeActivity s = Robolectric.buildActivity(DragScopeActivity.class, open).setup().get();

		assertEquals("1. drag", text(s, R.id.tv_graphTitle));
		assertTrue(text(s, R.id.tv_graphPlace).endsWith("Out of city"));
		// The expected text holds a narrow no-break space before PM, as the runtime's time format
		// produces.
		assertTrue(text(s, R.id.tv_graphStartDate).endsWith("9/16/2015, 1:56\u202fPM"));
		assertEquals("0-100 km/h time: 3.68 [s]", text(s, R.id.tv_graph0100time).replaceAll("\\s+", " "));
		assertTrue(text(s, R.id.tv_dragtemp).endsWith("28.0 \u00B0C"));
		// The view got drag 1's 414 samples (4.13 s) up to 108.74 km/h, with 10% headroom.
		RectF data = ((InteractiveLineGraphView) s.findViewById(R.id.scope_view)).getInitialViewport();
		assertEquals(4.13f, data.right, 1e-4f);
		assertEquals(108.74f * 1.1f, data.bottom, 1e-3f);

		View details = s.findViewById(R.id.drag_text_details_layout);
		// The full-screen button toggles the details between GONE and VISIBLE.
		s.findViewById(R.id.imageViewFullScreen).performClick();
		assertEquals(View.GONE, details.getVisibility());
		s.findViewById(R.id.imageViewFullScreen).performClick();
		assertEquals(View.VISIBLE, details.getVisibility());

		s.findViewById(R.id.imageViewHelpDrag).performClick();
		assertEquals(app.getString(R.string.graphInfoTitle),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// With Celsius turned off, 28.0 °C shows as 28.0 × 9/5 + 32, which is 82.4 °F.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("checkboxPrefC", false).commit();
		DragScopeActivity f = Robolectric.buildActivity(DragScopeActivity.class, open).setup().get();
		assertTrue(text(f, R.id.tv_dragtemp).endsWith("82.4 \u00B0F"));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void onAWideScreenTheGraphOpensBesideTheListWithoutFullScreen() {
		DragListerActivity a = lister();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		FragmentManager panes = a.getSupportFragmentManager();
		// On sw600dp the list and the details container sit in one activity. The container starts
		// with the opener fragment and holds the graph after a tap, with no activity started.
		assertTrue(panes.findFragmentById(R.id.DragDetailsFragmentContainer) instanceof DragOpenerFragment);
		shadowOf(list(a)).performItemClick(1);
		idle();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(panes.findFragmentById(R.id.DragDetailsFragmentContainer) instanceof DragGraphFragment);
		assertEquals("1. drag", text(a, R.id.tv_graphTitle));
		assertTrue(text(a, R.id.tv_graph0100time).contains("3.68 [s]"));
		assertNull(a.findViewById(R.id.imageViewFullScreen));
	}

	@Test
	public void editSavesDateTimeAndPlaceAndTellsTheLists() throws Exception {
		DragScopeActivity s = scope(1);
		int[] changes = {0};
		// Counts DATABASE_CHANGED local broadcasts. Saving should send exactly one.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				changes[0]++;
			}
		}, new IntentFilter("com.dormerel.laptimermanager.DATABASE_CHANGED"));
		s.findViewById(R.id.imageViewEditDrag).performClick();
		idle();
		View edit = s.getSupportFragmentManager().findFragmentByTag("DragEditFragment").getView();

		// The date and the time are picked in separate dialogs, 1 May 2016 and 07:45. The save
		// then writes both into the drag's start.
		edit.findViewById(R.id.b_sessedit_date).performClick();
		idle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2016, Calendar.MAY, 1);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		edit.findViewById(R.id.b_sessedit_clock).performClick();
		idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(7, 45);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		((EditText) edit.findViewById(R.id.sessedit_actv)).setText("Hungaroring");
		edit.findViewById(R.id.b_sessedit_save).performClick();
		idle();

		Run saved = drag(1);
		// Reads drag 1 back from the database, so the check covers what was stored and not only
		// what is shown.
		assertEquals(new GregorianCalendar(2016, Calendar.MAY, 1, 7, 45).getTimeInMillis(), saved.getStartMillis());
		assertEquals("Hungaroring", saved.getNote());
		assertEquals(1, changes[0]);
		assertTrue(text(s, R.id.tv_graphPlace).endsWith("Hungaroring"));
		assertTrue(text(s, R.id.tv_graphStartDate).endsWith("5/1/2016, 7:45\u202fAM"));

		// The screen comes back from its saved state in a new process, with the edit.
		Bundle state = new Bundle();
		// Saves the state from one instance, then clears DragGraphFragment's static drag field as
		// a new process would. The restored screen cannot take the edit from that field.
		Robolectric.buildActivity(DragScopeActivity.class, s.getIntent()).setup().saveInstanceState(state);
		forgetStatic(DragGraphFragment.class, "drag");
		DragScopeActivity back = Robolectric.buildActivity(DragScopeActivity.class, s.getIntent()).setup(state).get();
		assertEquals("1. drag", text(back, R.id.tv_graphTitle));
		assertTrue(text(back, R.id.tv_graphPlace).endsWith("Hungaroring"));
	}

	@Test
	public void shareAsksForStorageFirstThenOffersTheReportImage() {
		DragScopeActivity s = scope(1);
		// Without the permission, the click only requests WRITE_EXTERNAL_STORAGE. The permission
		// activity is the only thing started.
		s.findViewById(R.id.imageViewShareDrag).performClick();
		ShadowActivity.PermissionsRequest asked = shadowOf(s).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(s).getNextStartedActivity().getAction());
		assertNull(shadowOf(s).getNextStartedActivity());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Forwarding a granted result makes the share go ahead. It offers a chooser for
		// ACTION_SEND with a content URI under the app's provider authority.
		s.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		Intent send = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.dormerel.laptimermanager.provider", uri.getAuthority());
		assertTrue(uri.getPath().endsWith("/ShareDrag.jpg"));
		File file = new File(Environment.getExternalStorageDirectory(), "Laptimer Manager Export/ShareDrag.jpg");
		BitmapFactory.Options image = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the size, which the asserts below need: a 600 × 1000
		// report image.
		image.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), image);
		assertEquals(600, image.outWidth);
		assertEquals(1000, image.outHeight);
	}

	@Test
	public void shareWhereNoFileCanBeWrittenSaysSoAndOffersNothing() throws Exception {
		File exports = new File(Environment.getExternalStorageDirectory(), "Laptimer Manager Export");
		// A file where the export folder should be: nothing can be written under it.
		assertTrue(exports.createNewFile());
		// Granting first sends the click straight to writing the file, which fails with the
		// insertsd toast and starts nothing.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		DragScopeActivity s = scope(1);
		s.findViewById(R.id.imageViewShareDrag).performClick();
		assertEquals(app.getString(R.string.insertsd), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(s).getNextStartedActivity());
	}

	@Test
	public void graphViewStartsOnDataAndTargetAndPansInsideIt() {
		InteractiveLineGraphView g = new InteractiveLineGraphView(app, null);
		g.layout(0, 0, 400, 300);
		// A drag that never reached its target still shows the target line.
		g.setSeries(new Float[] {0f, 20f, 40f}, new Float[] {0f, 10f, 30f, 45f, 44f}, null);
		g.setTargetValue(100f);
		RectF all = g.getInitialViewport();
		assertEquals(0.04f, all.right, 1e-6f);
		assertEquals(110f, all.bottom, 1e-4f);
		// A viewport larger than the data is clamped back to the initial one.
		g.setCurrentViewport(new RectF(-1f, -50f, 9f, 500f));
		assertEquals(all, g.getCurrentViewport());

		// Zoomed in, a long drag to the right stops at the start of the data, keeping the zoom.
		g.setCurrentViewport(new RectF(0.01f, 20f, 0.03f, 60f));
		long t = 0;
		// The first event is a down at x = 100 and the rest are moves to the right, which pan
		// toward earlier times until the left edge stops at 0.
		for (float x : new float[] {100f, 200f, 300f, 390f})
			g.onTouchEvent(android.view.MotionEvent.obtain(0, t += 20, x == 100f
					? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_MOVE, x, 150f, 0));
		RectF now = g.getCurrentViewport();
		assertEquals(0f, now.left, 1e-6f);
		assertEquals(0.02f, now.width(), 1e-6f);
		assertEquals(40f, now.height(), 1e-4f);
	}

	@Test
	public void graphViewZoomsInStepByStepOnDoubleTap() {
		InteractiveLineGraphView g = new InteractiveLineGraphView(app, null);
		g.layout(0, 0, 400, 300);
		g.setSeries(new Float[] {0f, 20f, 40f, 60f, 80f}, null, null);
		float width = g.getCurrentViewport().width();
		long t = android.os.SystemClock.uptimeMillis();
		// A down/up pair at 0 ms and another at 100 ms, both at (200, 150), form a double tap.
		for (long at : new long[] {t, t + 50, t + 100, t + 150})
			g.onTouchEvent(android.view.MotionEvent.obtain(t, at, at == t || at == t + 100
					? android.view.MotionEvent.ACTION_DOWN : android.view.MotionEvent.ACTION_UP, 200f, 150f, 0));
		// Half way through the short animation the zoom is under way, not done.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		// computeScroll advances the zoom animation by the 100 ms of looper time. A width ratio
		// between 0.75 and 0.95 shows the zoom is part way done.
		g.computeScroll();
		float zoomed = g.getCurrentViewport().width() / width;
		assertTrue("zoomed " + zoomed, zoomed < 0.95f && zoomed > 0.75f);
	}

	private DragListerActivity lister() {
		// Unlike DragListToolsTest's lister(), this one leaves the online/offline dialog open for
		// the test to handle.
		DragListerActivity a = Robolectric.buildActivity(DragListerActivity.class,
				new Intent(app, DragListerActivity.class).putExtra("LAUCH_FROM_MENU", true)).setup().get();
		idle();
		return a;
	}

	/** The graph screen as the list opens it on a small screen. */
	private DragScopeActivity scope(int number) {
		// Passes the Run in the "drag" extra, as the list does when it opens the graph screen.
		Intent open = new Intent(app, DragScopeActivity.class).putExtra("drag", drag(number));
		return Robolectric.buildActivity(DragScopeActivity.class, open).setup().get();
	}

	/**
	 * Scans every drag and keeps the last one of device 300000000 with the given number. It
	 * returns null if none matches and closes the cursor in both cases.
	 */
	private Run drag(int number) {
		android.database.Cursor c = db.queryDrags();
		Run found = null;
		while (c.moveToNext()) {
			Run run = LaptimerDatabase.dragFromCursor(c);
			if (run.getNumber() == number && run.getName().equals("300000000"))
				found = run;
		}
		c.close();
		return found;
	}

	static ListView list(FragmentActivity a) {
		// Finds the list fragment by its id, so it works for both the single-pane and the two-pane
		// layout.
		return ((DragListFragment) a.getSupportFragmentManager().findFragmentById(R.id.drag_list_fragment)).getListView();
	}

	/**
	 * Gives the drag numbers in adapter order. Every item must be a Run, or the cast throws.
	 */
	static List<Integer> numbers(ListAdapter rows) {
		List<Integer> numbers = new ArrayList<>();
		for (int i = 0; i < rows.getCount(); i++)
			numbers.add(((Run) rows.getItem(i)).getNumber());
		return numbers;
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void idle() {
		// Runs everything queued on the main looper, including AsyncTask results that were posted
		// there.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A new process starts with the screens' static fields empty. */
	static void forgetStatic(Class<?> owner, String name) throws Exception {
		// getDeclaredField does not search superclasses, so name must be declared in owner itself,
		// as a static reference field for the null set to succeed.
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Puts in a database that keeps every cursor the screens query, to see that each gets closed. */
	static List<Cursor> recordCursors() throws Exception {
		List<Cursor> cursors = new ArrayList<>();
		// Only queryDrags and querySessions are recorded. The returned list keeps growing while
		// the screens run and is read by the test afterwards.
		LaptimerDatabase recording = new LaptimerDatabase(RuntimeEnvironment.getApplication()) {
			@Override
			public Cursor queryDrags() {
				Cursor cursor = super.queryDrags();
				cursors.add(cursor);
				return cursor;
			}

			@Override
			public Cursor querySessions() {
				Cursor cursor = super.querySessions();
				cursors.add(cursor);
				return cursor;
			}
		};
		// Opened before it is installed, so screens can query it straight away.
		recording.open();
		Field manager = LaptimerManagerApplication.class.getDeclaredField("manager");
		manager.setAccessible(true);
		// Replaces LaptimerManagerApplication's static manager field, which getManager() is read
		// from in seed(), for the rest of the test.
		manager.set(null, recording);
		return cursors;
	}
}
