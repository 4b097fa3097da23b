/*
 * Checks the help screen's manual buttons and the app tab of Options by tapping real views. Each
 * manual button must copy its PDF asset into the app's files folder and ask a viewer for that copy
 * by file Uri. The app tab test finds the OptionsFragment, taps rows through tap(), and reads the
 * default SharedPreferences back to prove what each tap stored.
 */
package com.dormerel.laptimermanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.dormerel.laptimermanager.fragments.OptionsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The help manuals and the app tab of the options. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndOptionsTest {

	@Test
	public void eachHelpButtonCopiesItsManualAndAsksAPdfViewer() throws Exception {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// Buttons and manuals are paired by index, so both arrays must keep the same order and the
		// length of three the loop expects.
		int[] buttons = {R.id.button_open_manual_hu, R.id.button_open_manual_en, R.id.button_open_manual_se};
		String[] manuals = {"UserManual_hun.pdf", "UserManual_eng.pdf", "UserManual_se.pdf"};
		for (int i = 0; i < 3; i++) {
			help.findViewById(buttons[i]).performClick();
			File copy = new File(help.getFilesDir(), manuals[i]);
			// The copy must match the asset byte for byte.
			assertArrayEquals(help.getAssets().open(manuals[i]).readAllBytes(), Files.readAllBytes(copy.toPath()));
			Intent view = shadowOf(help).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("application/pdf", view.getType());
			assertEquals("file", view.getData().getScheme());
			assertEquals(copy.getAbsolutePath(), view.getData().getPath());
		}
	}

	@Test
	public void appTabKeepsUnitsExclusiveShowsVersionAndStoresChoices() throws Exception {
		OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
		// Navigation item 2 is the app tab. The idle lets the fragment switch happen before the
		// fragment is looked up.
		options.getActionBar().setSelectedNavigationItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceFragment app = null;
		for (Fragment f : options.getFragmentManager().getFragments())
			if (f instanceof OptionsFragment)
				app = (PreferenceFragment) f;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(options);
		// The version row's summary must equal the installed package's versionName.
		assertEquals(options.getPackageManager().getPackageInfo(options.getPackageName(), 0).versionName,
				app.findPreference("pref_versionnumber").getSummary());

		tap(app, "checkboxPrefF");
		assertTrue(prefs.getBoolean("checkboxPrefF", false));
		// Each getBoolean passes the opposite of the expected value as its default, so the assert
		// fails when the key was never written.
		assertFalse(prefs.getBoolean("checkboxPrefC", true));
		tap(app, "checkboxPrefC");
		// The checked box can't be unchecked by itself.
		tap(app, "checkboxPrefC");
		assertTrue(prefs.getBoolean("checkboxPrefC", false));
		assertFalse(prefs.getBoolean("checkboxPrefF", true));

		tap(app, "pref_key_download_dialog");
		// A single tap must store false for this box.
		assertFalse(prefs.getBoolean("pref_key_download_dialog", true));

		EditTextPreference name = (EditTextPreference) tap(app, "user_name");
		name.getEditText().setText("Ann Driver");
		((AlertDialog) name.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ann Driver", prefs.getString("user_name", ""));
	}

	/** Taps the row of the preference in the fragment's list, as a user does. */
	private Preference tap(PreferenceFragment fragment, String key) {
		// The adapter may hold rows that are not Preference objects, so the type is checked before
		// keys are compared. performItemClick passes the row's own position and id, as a real tap
		// would.
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				// The preference is returned so the caller can reach things such as an
				// EditTextPreference's dialog.
				return (Preference) row;
			}
		}
		// A key with no visible row fails the test instead of passing silently.
		throw new AssertionError("no row " + key);
	}
}
