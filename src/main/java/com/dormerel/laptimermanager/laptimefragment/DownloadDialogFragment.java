/*
 * Builds a three-button alert about downloading. The negative button, labelled download, starts
 * BluetoothScanActivity with extra TYPE set to 3. The positive button stores false under
 * pref_key_download_dialog. The neutral offline button only closes the dialog.
 */
package com.dormerel.laptimermanager.laptimefragment;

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
		builder.setMessage(R.string.onlineOfflineDialog).setTitle(R.string.download).setIcon(R.drawable.ic_action_download)
		.setNegativeButton(R.string.download, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent ble = new Intent();
				ble.putExtra("TYPE", 3);
				ble.setClass(getActivity(), BluetoothScanActivity.class);
				startActivity(ble);
			}

			
		})
		.setPositiveButton(R.string.dont_ask_again, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor e = prefs.edit();
				e.putBoolean("pref_key_download_dialog", false);
				// commit writes synchronously, so the preference is stored before the click
				// handler returns.
				e.commit();
			}

			
		})
		.setNeutralButton(R.string.offline, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {}

		});

		return builder.create();
	}

}
