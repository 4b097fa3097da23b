/*
 * The start: runs the app in Robolectric as a user would. It puts the lap-timer stand-in in range,
 * starts the launcher activity, follows the splash screen to the menu, then taps the controls named
 * in -Dtaps (texts or content descriptions, comma-separated; "menu:Title" picks an options-menu
 * item, "type:Text" types into the first text field, "long:Text" long-presses the list row showing
 * Text, "pick:Text" chooses a spinner item, "date:YYYY/M/D" and "time:H/M" set the picker showing,
 * "back" presses Back) and prints what each screen shows. Permission requests are answered as a user
 * tapping Allow. At the end the app's export folder is copied to target/laptimer-export/. It runs in
 * native graphics mode, so text is drawn into the shared report images.
 *   mvn -q test -Dtest=AppLauncher -Dtaps="OK,Cancel,Lap times"
 */
package com.dormerel.laptimermanager.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	private final List<Activity> stack = new ArrayList<>();
	private final Map<Activity, Activity> callers = new HashMap<>();
	private Toast shownToast;

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LapTimerStandIn.putInRange(app);
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(start);
		// The splash waits up to 1.5 s on its own thread, then starts the menu.
		for (int i = 0; i < 40 && follow() == 0; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		show();
		String taps = System.getProperty("taps", "");
		for (String tap : taps.split(",")) {
			if (tap.trim().isEmpty())
				continue;
			System.out.println(">>> tap " + tap.trim());
			tap(tap.trim());
			show();
		}
		// Robolectric deletes the app's storage when the run ends: keep what the app exported.
		File[] exported = new File(Environment.getExternalStorageDirectory(), "Laptimer Manager Export").listFiles();
		File kept = new File("target/laptimer-export");
		kept.mkdirs();
		for (int i = 0; exported != null && i < exported.length; i++) {
			File copy = new File(kept, exported[i].getName());
			Files.copy(exported[i].toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.out.println(">>> exported " + copy);
		}
	}

	private Activity top() {
		return stack.get(stack.size() - 1);
	}

	private void open(Intent intent) throws Exception {
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		stack.add(Robolectric.buildActivity(c, intent).setup().get());
	}

	/**
	 * Opens every activity the app started, answers permission requests as a user tapping Allow,
	 * hands results back and drops the finished screens; returns how many opened.
	 */
	private int follow() throws Exception {
		int opened = 0;
		for (int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Activity from = top();
			// Robolectric keeps one list of started activities for the whole app.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			ShadowActivity.IntentForResult forResult = shadowOf(from).peekNextStartedActivityForResult();
			if (forResult != null && next != null && forResult.intent.filterEquals(next))
				shadowOf(from).getNextStartedActivityForResult();
			else
				forResult = null;
			boolean removed = false;
			for (Activity a : new ArrayList<>(stack))
				if (a.isFinishing()) {
					stack.remove(a);
					removed = true;
					Activity caller = callers.remove(a);
					if (caller != null)
						shadowOf(caller).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				}
			if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
				String[] names = next.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
				System.out.println(">>> allow " + String.join(", ", names));
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
				int[] granted = new int[names.length];
				shadowOf(from).receiveResult(next, Activity.RESULT_OK, new Intent()
						.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
						.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted));
				continue;
			}
			if (next != null && next.getComponent() == null) {
				Intent offered = next.hasExtra(Intent.EXTRA_INTENT) ? next.getParcelableExtra(Intent.EXTRA_INTENT) : next;
				System.out.println(">>> offered " + offered + " " + offered.getExtras());
			}
			if (next == null || next.getComponent() == null) {
				if (removed && !stack.isEmpty())
					continue;
				break;
			}
			open(next);
			if (forResult != null)
				callers.put(top(), from);
			opened++;
		}
		return opened;
	}

	/** The dialog showing over the top activity, if any. */
	private Dialog dialog() {
		// The newest one still showing: a dialog opened from a dialog returns to it when closed.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog dialog = shown.get(i);
			if (!dialog.isShowing())
				continue;
			Context c = dialog.getContext();
			while (!(c instanceof Activity) && c instanceof ContextWrapper)
				c = ((ContextWrapper) c).getBaseContext();
			// A context menu's dialog is made on the window's own context, which is no activity.
			return c == top() || !(c instanceof Activity) ? dialog : null;
		}
		return null;
	}

	private void tap(String what) throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Dialog dialog = dialog();
		View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
		if (what.equals("back")) {
			if (dialog != null)
				dialog.dismiss();
			else
				top().onBackPressed();
		} else if (what.startsWith("type:")) {
			View field = firstEditText(root);
			if (field == null)
				throw new IllegalArgumentException("no text field");
			((EditText) field).setText(what.substring(5));
		} else if (what.startsWith("menu:")) {
			String title = what.substring(5);
			Menu menu = optionsMenu(top());
			MenuItem hit = null;
			for (int i = 0; menu != null && i < menu.size(); i++)
				if (title.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle())))
					hit = menu.getItem(i);
			if (hit == null)
				throw new IllegalArgumentException("no menu item " + title);
			top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, hit);
		} else if (what.startsWith("date:") && dialog instanceof DatePickerDialog) {
			String[] d = what.substring(5).split("/");
			((DatePickerDialog) dialog).updateDate(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
		} else if (what.startsWith("time:") && dialog instanceof TimePickerDialog) {
			String[] t = what.substring(5).split("/");
			((TimePickerDialog) dialog).updateTime(Integer.parseInt(t[0]), Integer.parseInt(t[1]));
		} else if (what.startsWith("pick:")) {
			if (!pick(root, what.substring(5)))
				throw new IllegalArgumentException("no spinner shows " + what.substring(5));
		} else {
			boolean longPress = what.startsWith("long:");
			if (longPress)
				what = what.substring(5);
			View hit = null;
			for (int b = AlertDialog.BUTTON_NEUTRAL; b <= AlertDialog.BUTTON_POSITIVE && dialog instanceof AlertDialog; b++) {
				View button = ((AlertDialog) dialog).getButton(b);
				if (button != null && button.isShown() && same(what, ((TextView) button).getText()))
					hit = button;
			}
			if (hit == null)
				hit = find(root, what);
			if (hit == null)
				throw new IllegalArgumentException("nothing shows " + what);
			View row = hit;
			while (row.getParent() instanceof View && !(row.getParent() instanceof AbsListView))
				row = (View) row.getParent();
			if (row.getParent() instanceof AbsListView && longPress) {
				((AbsListView) row.getParent()).showContextMenuForChild(row);
			} else if (row.getParent() instanceof AbsListView && !hit.isClickable()) {
				AbsListView list = (AbsListView) row.getParent();
				int pos = list.getPositionForView(row);
				list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
			} else {
				hit.performClick();
			}
		}
		// Let work the tap started on threads of its own (an export, say) end first.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getName().startsWith("Thread-"))
				t.join(5000);
		follow();
	}

	private View firstEditText(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof EditText)
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View hit = firstEditText(((ViewGroup) v).getChildAt(i));
				if (hit != null)
					return hit;
			}
		return null;
	}

	/** Whether a shown text reads what, a narrow no-break space (as before "PM") taken as a space. */
	private static boolean same(String what, CharSequence shown) {
		return shown != null && what.equalsIgnoreCase(shown.toString().replace('\u202F', ' ').trim());
	}

	private View find(View v, String what) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && same(what, ((TextView) v).getText()))
			return v;
		if (same(what, v.getContentDescription()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View hit = find(((ViewGroup) v).getChildAt(i), what);
				if (hit != null)
					return hit;
			}
		return null;
	}

	/** Chooses the item reading what in the first shown spinner under v that has one. */
	private boolean pick(View v, String what) {
		if (v instanceof Spinner && v.isShown())
			for (int i = 0; i < ((Spinner) v).getCount(); i++)
				if (same(what, String.valueOf(((Spinner) v).getItemAtPosition(i)))) {
					((Spinner) v).setSelection(i);
					return true;
				}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (pick(((ViewGroup) v).getChildAt(i), what))
				return true;
		return false;
	}

	/** Robolectric keeps the options menu only when onCreateOptionsMenu calls super: else make it again. */
	private Menu optionsMenu(Activity a) {
		Menu menu = shadowOf(a).getOptionsMenu();
		if (menu == null) {
			menu = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
			if (!a.onCreateOptionsMenu(menu) || menu.size() == 0)
				menu = null;
		}
		return menu;
	}

	private void show() {
		Activity a = top();
		System.out.println("=== " + a.getClass().getSimpleName() + " \"" + a.getTitle() + "\"");
		dump(a.getWindow().getDecorView(), "  ");
		Menu menu = optionsMenu(a);
		for (int i = 0; menu != null && i < menu.size(); i++)
			System.out.println("  [menu] " + menu.getItem(i).getTitle());
		if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != shownToast) {
			shownToast = ShadowToast.getLatestToast();
			System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
		}
		Dialog dialog = dialog();
		if (dialog != null) {
			System.out.println("  --- dialog");
			dump(dialog.getWindow().getDecorView(), "    ");
		}
	}

	private void dump(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			String state = v instanceof Checkable ? (((Checkable) v).isChecked() ? " [x]" : " [ ]") : "";
			System.out.println(indent + v.getClass().getSimpleName() + state + ": " + ((TextView) v).getText());
		} else if (v instanceof ImageView && v.getContentDescription() != null) {
			System.out.println(indent + "image: " + v.getContentDescription());
		} else if (v.getClass().getName().startsWith("com.dormerel")) {
			System.out.println(indent + v.getClass().getSimpleName());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), indent);
	}
}
