/*
 * Asks whether to download drags. The download button opens the Bluetooth scan activity, the
 * don't-ask-again button stores false under pref_key_download_dialog, and the offline button only
 * closes the dialog.
 */
package com.dormerel.laptimermanager.dragfragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.dormerel.laptimermanager.BluetoothScanActivity;
import com.dormerel.laptimermanager.R;
import com.dormerel.laptimermanager.application.LaptimerManagerApplication;
import com.dormerel.laptimermanager.database.LaptimerDatabase;

public class DownloadDialogFragment extends DialogFragment {
	private LaptimerDatabase database;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		database = LaptimerManagerApplication.getManager();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setMessage(R.string.onlineOfflineDialog)
	    .setTitle(R.string.download)
	    .setIcon(R.drawable.ic_action_download)
	           .setNegativeButton(R.string.download, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
						Intent btScanIntent = new Intent();
						// The scan activity receives a TYPE extra of 4. It is started plainly, so
						// no result comes back to this dialog.
						btScanIntent.putExtra("TYPE", 4);
						btScanIntent.setClass(getActivity(),
								BluetoothScanActivity.class);
						startActivity(btScanIntent);
	               }
	           })
	           .setPositiveButton(R.string.dont_ask_again, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
						// Written to the app's default preferences, not a named file, so code
						// reading pref_key_download_dialog there sees false after the commit. The
						// commit writes synchronously on the UI thread.
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
						editor.putBoolean("pref_key_download_dialog", false);
						editor.commit();
	               }
	           })
	           .setNeutralButton(R.string.offline, new DialogInterface.OnClickListener() {
	               // Has no action of its own. As with the other two buttons, pressing it also
	               // dismisses the dialog, and that is all the offline choice does here.
	               public void onClick(DialogInterface dialog, int id) {
	               }
	           });
	    return builder.create();
	}

}
