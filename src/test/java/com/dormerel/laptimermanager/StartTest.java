/*
 * Walks the app's start in Robolectric: the splash's own waiting thread is found and cut short by
 * a tap, and the menu it starts is built from the same intent. That menu starts the what's-new
 * screen and shows a name prompt. The answer is saved in the default preferences, and the demo
 * rows are written to the application's shared database. A second menu built from that intent must
 * start nothing, show no new dialog and add no rows.
 */
package com.dormerel.laptimermanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.dormerel.laptimermanager.application.LaptimerManagerApplication;
import com.dormerel.laptimermanager.database.LaptimerDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: splash, menu, what's new once, the user-name prompt and the demo data seeded once. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void tapEndsSplashThenMenuAsksOnceAndSeedsOnce() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
		// The waiting thread's class is declared inside SplashActivity, so its enclosing class
		// finds it among all live threads; it must already run after create().
		Thread wait = null;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getEnclosingClass() == SplashActivity.class)
				wait = t;
		splash.findViewById(R.id.splashIV).performClick();
		// Untapped, the splash waits 1.5 s.
		wait.join(1000);
		// The join is capped at 1000 ms, below the 1.5 s wait, so a thread still alive here means
		// the tap did not end the wait.
		assertFalse(wait.isAlive());
		// Runs on the main thread what the splash thread posted, the menu start and finish among
		// it, before they are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
		Intent toMenu = shadowOf(splash).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), toMenu.getComponent().getClassName());

		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, toMenu).setup().get();
		Intent news = shadowOf(menu).getNextStartedActivity();
		assertEquals(WhatsNewActivity.class.getName(), news.getComponent().getClassName());
		WhatsNewActivity whatsNew = Robolectric.buildActivity(WhatsNewActivity.class, news).setup().get();
		whatsNew.findViewById(R.id.b_whats_new_ok).performClick();
		assertTrue(whatsNew.isFinishing());

		// The name prompt is only looked up once what's new is closed.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("Ann Driver");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the work posted by the OK tap finish before the preferences and database are read.
		shadowOf(Looper.getMainLooper()).idle();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(menu);
		assertEquals("Ann Driver", prefs.getString("user_name", ""));
		LaptimerDatabase db = LaptimerManagerApplication.getManager();
		assertEquals(3, count(db.querySessions()));
		assertEquals(2, count(db.queryDrags()));

		MenuActivity again = Robolectric.buildActivity(MenuActivity.class, toMenu).setup().get();
		// No started activity means what's new is shown only once.
		assertNull(shadowOf(again).getNextStartedActivity());
		// The latest dialog is still the first prompt, so the user is not asked again.
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(3, count(db.querySessions()));
		assertEquals(2, count(db.queryDrags()));
	}

	/**
	 * Closes the cursor in finally, so it is released even if getCount throws.
	 */
	private static int count(Cursor c) {
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
}
