/*
 * Drives the drag list screen and the pickers it opens under Robolectric, on a database that
 * seed() fills with the demo drags before each test. A test builds DragListerActivity through
 * lister(), taps a menu item, then calls start(), which checks that the screen the activity asked
 * for is the expected class and builds it from that same intent. AsyncTask work runs in place and
 * idle() drains the main looper, so list loads are done before any assert. exportAndWait() also
 * joins the export's new worker threads. The helpers list, numbers, text and idle are shared from
 * DragScreensTest.
 */
package com.dormerel.laptimermanager;

import static com.dormerel.laptimermanager.DragScreensTest.idle;
import static com.dormerel.laptimermanager.DragScreensTest.list;
import static com.dormerel.laptimermanager.DragScreensTest.numbers;
import static com.dormerel.laptimermanager.DragScreensTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.dormerel.laptimermanager.application.LaptimerManagerApplication;
import com.dormerel.laptimermanager.database.LaptimerDatabase;
import com.dormerel.laptimermanager.graphics.InteractiveLineGraphView;
import com.dormerel.laptimermanager.model.DemoDataSeeder;
import com.dormerel.laptimermanager.model.Run;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The drag list's tools: delete, export CSV, filter and compare, on the demo drags and drags added to them. */
@RunWith(RobolectricTestRunner.class)
public class DragListToolsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The folder the tests look in for export and share output. Two tests create a plain file at
	 * this path so that nothing can be written under it.
	 */
	private final File exports = new File(Environment.getExternalStorageDirectory(), "Laptimer Manager Export");
	private LaptimerDatabase db;

	@Before
	public void seed() {
		// Running AsyncTask work on the calling thread makes list loads finish as soon as the
		// looper is idled. pickersTappedBeforeTheirListLoadsAskForOne swaps in an executor that
		// drops the work instead.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Reseeding before each test provides the two demo drags, shown newest first as [2, 1],
		// that every expected number list starts from.
		DemoDataSeeder.seedDemoData(app);
		db = LaptimerManagerApplication.getManager();
	}

	@Test
	public void deleteFromContextMenuAndSeveralAtOnce() {
		DragListerActivity a = lister();
		ListView l = list(a);
		// The list is newest first, so child 0 is drag 2, and the menu title names it. Clicking
		// the first item deletes it and leaves [1].
		l.showContextMenuForChild(l.getChildAt(0));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("2. drag", shadowOf(menu).getTitle().toString());
		shadowOf(menu).clickOnItem(0);
		idle();
		assertEquals(Arrays.asList(1), numbers(l.getAdapter()));

		// Adding drag 3 gives the multi-delete picker two rows, [3, 1]. Row 1 is drag 1. In this
		// dialog the negative button carries out the delete, as the toast for one drag shows.
		db.insertDrag(new Run(null, "300000000", 3, Run.SpeedRange.KMH100,
				new GregorianCalendar(2015, Calendar.NOVEMBER, 3).getTimeInMillis(), "0.0;50.0;101.0", 90, "Track"));
		shadowOf(a).clickMenuItem(R.id.menuItemDelete);
		MultiDragDeleteActivity d = start(a, MultiDragDeleteActivity.class);
		ListView rows = (ListView) d.findViewById(R.id.listView_picker);
		assertEquals(Arrays.asList(3, 1), numbers(rows.getAdapter()));
		shadowOf(rows).performItemClick(1);
		d.findViewById(R.id.b_picker_action).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("1 " + app.getString(R.string.dragsweredeleted), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isFinishing());
		// Reopening the picker from the lister shows only drag 3, so the delete reached the
		// database and not just the adapter.
		shadowOf(a).clickMenuItem(R.id.menuItemDelete);
		assertEquals(Arrays.asList(3), numbers(((ListView) start(a, MultiDragDeleteActivity.class)
				.findViewById(R.id.listView_picker)).getAdapter()));
	}

	@Test
	public void exportWritesTheMarkedDragsTimeAndSpeedRows() throws Exception {
		DragListerActivity a = lister();
		shadowOf(a).clickMenuItem(R.id.menuItemExportCSV);
		ExportDragActivity e = start(a, ExportDragActivity.class);
		// Row 1 of the export picker is drag 1, the only drag whose block the CSV should hold.
		shadowOf((ListView) e.findViewById(R.id.listView_picker)).performItemClick(1);
		exportAndWait(e);
		assertTrue(e.isFinishing());
		String[] files = exports.list();
		assertEquals(1, files.length);
		// Only the shape of the name is checked, because the part between the prefix and the
		// extension is not fixed.
		assertTrue(files[0].matches("drags_.+\\.csv"));
		assertEquals(app.getString(R.string.filesaved) + " " + exports + "/" + files[0], ShadowToast.getTextOfLatestToast());
		String csv = new String(Files.readAllBytes(new File(exports, files[0]).toPath()));
		assertTrue(csv.contains("Drag 1\nName:;Demo (300000000)\nPlace:;Out of city\n"));
		// Time steps by 0.01 s per sample, so drag 1's 414 samples end at 4.13 s, the last row
		// checked below.
		assertTrue(csv.contains("0-100 km/h time:;3.68 [s]\nTemp [C]:; 28.0\nTime [s];Speed [km/h]\n 0.00; 0.00\n 0.01; 0.02\n"));
		assertTrue(csv.contains(" 4.13; 108.61\n\n"));
		assertFalse(csv.contains("Drag 2"));
	}

	@Test
	public void exportAndDeleteWithNothingMarkedAskForOneAndChangeNothing() throws Exception {
		// Built directly rather than from the lister, so nothing is marked. A null list() means
		// the export folder was never even created.
		ExportDragActivity e = Robolectric.buildActivity(ExportDragActivity.class).setup().get();
		idle();
		exportAndWait(e);
		assertEquals(app.getString(R.string.chooseatleast), ShadowToast.getTextOfLatestToast());
		assertNull(exports.list());
		MultiDragDeleteActivity d = Robolectric.buildActivity(MultiDragDeleteActivity.class).setup().get();
		idle();
		// Clears the export's toast so the next assert can only see the delete picker's.
		ShadowToast.reset();
		d.findViewById(R.id.b_picker_action).performClick();
		assertEquals(app.getString(R.string.chooseatleast), ShadowToast.getTextOfLatestToast());
		assertFalse(d.isFinishing());
		// Both demo drags are still there after the empty delete.
		android.database.Cursor all = db.queryDrags();
		assertEquals(2, all.getCount());
		all.close();
	}

	@Test
	public void pickersTappedBeforeTheirListLoadsAskForOne() throws Exception {
		// The lists' loads never finish here.
		ShadowPausedAsyncTask.overrideExecutor(work -> {});
		// With the loads dropped, select all has no rows to mark, so each action still asks for at
		// least one.
		ExportDragActivity e = Robolectric.buildActivity(ExportDragActivity.class).setup().get();
		e.findViewById(R.id.b_picker_selectall).performClick();
		exportAndWait(e);
		assertEquals(app.getString(R.string.chooseatleast), ShadowToast.getTextOfLatestToast());
		MultiDragDeleteActivity d = Robolectric.buildActivity(MultiDragDeleteActivity.class).setup().get();
		ShadowToast.reset();
		d.findViewById(R.id.b_picker_selectall).performClick();
		d.findViewById(R.id.b_picker_action).performClick();
		assertEquals(app.getString(R.string.chooseatleast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exportWhereNoFileCanBeWrittenSaysSo() throws Exception {
		// A file where the export folder should be: nothing can be written under it.
		assertTrue(exports.createNewFile());
		ExportDragActivity e = Robolectric.buildActivity(ExportDragActivity.class).setup().get();
		idle();
		e.findViewById(R.id.b_picker_selectall).performClick();
		exportAndWait(e);
		assertEquals(app.getString(R.string.insertsd), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void everyDragScreenClosesTheCursorsItReads() throws Exception {
		// Swaps in a database that records every drag and session cursor it hands out, so the
		// screens built below can be checked.
		List<Cursor> cursors = DragScreensTest.recordCursors();
		lister();
		for (Class<? extends Activity> screen : Arrays.asList(MultiDragDeleteActivity.class,
				ExportDragActivity.class, CompareDragSelectorActivity.class))
			Robolectric.buildActivity(screen).setup();
		idle();
		// Requiring at least four recorded cursors keeps the closed-check loop from passing on an
		// empty list.
		assertTrue(cursors.size() >= 4);
		for (Cursor c : cursors)
			assertTrue(c.isClosed());
	}

	@Test
	public void filterByPlaceAndDateNarrowsTheListAndTurnsTheMenuRed() {
		DragListerActivity a = lister();
		View f = filter(a);
		Spinner places = (Spinner) f.findViewById(R.id.spinner_place);
		// Index 1 of the place spinner is "Out of city", where only drag 1 was recorded.
		places.setSelection(1);
		assertEquals("Out of city", places.getSelectedItem());
		f.findViewById(R.id.b_apply_filter).performClick();
		idle();
		assertEquals(Arrays.asList(1), numbers(list(a).getAdapter()));
		assertEquals(app.getString(R.string.filter_on), filterTitle(a));

		filter(a).findViewById(R.id.b_clearfilter).performClick();
		idle();
		assertEquals(Arrays.asList(2, 1), numbers(list(a).getAdapter()));
		assertEquals(app.getString(R.string.filter), filterTitle(a));

		f = filter(a);
		// The from-date of 1 October 2015 falls after drag 1's start on 16 September 2015, so only
		// drag 2 remains.
		f.findViewById(R.id.b_filter_date1).performClick();
		idle();
		DatePickerDialog from = (DatePickerDialog) ShadowDialog.getLatestDialog();
		from.updateDate(2015, Calendar.OCTOBER, 1);
		from.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		f.findViewById(R.id.b_apply_filter).performClick();
		idle();
		assertEquals(Arrays.asList(2), numbers(list(a).getAdapter()));
		assertEquals(app.getString(R.string.filter_on), filterTitle(a));
	}

	@Test
	public void compareTakesUpToThreeOfOneRangeAndSharesTheImage() {
		// Drags 3 to 5 are 0-100 km/h runs of four samples each. The list then reads [5, 4, 3, 2,
		// 1].
		for (int n = 3; n <= 5; n++)
			db.insertDrag(new Run(null, "300000000", n, Run.SpeedRange.KMH100,
					new GregorianCalendar(2015, Calendar.NOVEMBER, n).getTimeInMillis(), "0.0;40.0;80.0;101.0", 90, "Track"));
		DragListerActivity a = lister();
		shadowOf(a).clickMenuItem(R.id.menuItemCompareDrags);
		CompareDragSelectorActivity c = start(a, CompareDragSelectorActivity.class);
		ListView rows = (ListView) c.findViewById(R.id.listView_pickerC);
		assertEquals(Arrays.asList(5, 4, 3, 2, 1), numbers(rows.getAdapter()));
		// Marking drag 5 keeps only drags of its range, so drag 2 drops out and the rows become
		// [5, 4, 3, 1].
		shadowOf(rows).performItemClick(0);
		// Only 0-100 km/h drags are left to pick.
		assertEquals(Arrays.asList(5, 4, 3, 1), numbers(rows.getAdapter()));
		// Row 1 is drag 4 and row 3 is drag 1. Row 2, drag 3, would be a fourth pick, so it is
		// refused with a toast and stays unmarked.
		shadowOf(rows).performItemClick(1);
		shadowOf(rows).performItemClick(3);
		shadowOf(rows).performItemClick(2);
		assertEquals(app.getString(R.string.chooseMax3), ShadowToast.getTextOfLatestToast());
		assertFalse(((Run) rows.getAdapter().getItem(2)).isMarked());
		c.findViewById(R.id.b_picker_actionC).performClick();

		// The viewer fills its slots in list order: slot 1 is drag 5 and slot 3 is drag 1. Its
		// title is the range they share.
		CompareDragsViewerActivity v = start(c, CompareDragsViewerActivity.class);
		assertEquals("0-100 km/h", v.getTitle());
		assertEquals("5. drag", text(v, R.id.tv_compareNum1));
		assertEquals("0.06 [s]", text(v, R.id.tv_compareTime1));
		assertEquals("1. drag", text(v, R.id.tv_compareNum3));
		assertEquals("3.68 [s]", text(v, R.id.tv_compareTime3));
		assertEquals(View.VISIBLE, v.findViewById(R.id.tv_compareTime3).getVisibility());
		// Drag 1's 414 samples are the longest series.
		assertEquals(4.13f, ((InteractiveLineGraphView) v.findViewById(R.id.scope_view_compare)).getInitialViewport().right, 1e-4f);

		// Robolectric keeps no options menu when onCreateOptionsMenu skips super: make it here.
		Menu menu = new PopupMenu(v, v.getWindow().getDecorView()).getMenu();
		// Inflating into the hand-made menu gives onOptionsItemSelected a real share item to act
		// on.
		v.onCreateOptionsMenu(menu);
		v.onOptionsItemSelected(menu.findItem(R.id.menuItemCompareShare));
		// The started activity is a chooser whose EXTRA_INTENT is the send intent. Here the stream
		// is a plain file URI into the export folder.
		Intent send = shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		File file = new File(exports, "ShareDragCompare.jpg");
		assertEquals(Uri.fromFile(file), uri);
		assertTrue(file.length() > 0);
	}

	private DragListerActivity lister() {
		// On every fresh test this launch shows the online/offline dialog. If it did not, the tag
		// lookup would return null and dismiss would throw.
		DragListerActivity a = Robolectric.buildActivity(DragListerActivity.class,
				new Intent(app, DragListerActivity.class).putExtra("LAUCH_FROM_MENU", true)).setup().get();
		idle();
		((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("OnlineOfflineDialogFragment")).dismiss();
		idle();
		return a;
	}

	/** Starts the screen the activity asked for, with the intent it used. */
	private static <T extends Activity> T start(Activity from, Class<T> screen) {
		// getNextStartedActivity removes the intent it returns, so each call to start consumes one
		// request.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		T started = Robolectric.buildActivity(screen, next).setup().get();
		idle();
		return started;
	}

	/** Taps Export and waits for the export's worker thread. */
	private static void exportAndWait(ExportDragActivity e) throws InterruptedException {
		// Snapshotting the threads first lets the loop join only threads started by the click.
		// Unnamed Java threads are called "Thread-N". Each join waits at most 10 s, and idle()
		// then delivers the toast posted afterwards.
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		e.findViewById(R.id.b_picker_action).performClick();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getName().startsWith("Thread-"))
				t.join(10000);
		idle();
	}

	private static View filter(DragListerActivity a) {
		shadowOf(a).clickMenuItem(R.id.menuItemFilterByDate);
		idle();
		// Returns the filter dialog's view, whose buttons and spinner the test drives.
		return a.getSupportFragmentManager().findFragmentByTag("DragFilterFragment").getView();
	}

	private static String filterTitle(Activity a) {
		// The menu item's title switches between filter and filter_on, so it shows whether a
		// filter is active.
		return shadowOf(a).getOptionsMenu().findItem(R.id.menuItemFilterByDate).getTitle().toString();
	}
}
