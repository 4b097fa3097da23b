/*
 * Shows three buttons, one per language, that each open a bundled PDF manual. A click copies the
 * named asset into the app's private files directory through openManual and copyStream. It then
 * hands a file URI for that copy to whatever activity handles PDF viewing. The action-bar home
 * button navigates up with the same fade animation used on entry.
 */
package com.dormerel.laptimermanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Class HelpActivity. Shows buttons that open the user manual PDFs
 * in an external viewer.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Plays the fade pair on entry; onOptionsItemSelected plays it again when leaving through
		// Up.
		overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
		setContentView(R.layout.help_layout);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(R.drawable.ic_action_help);
		getActionBar().setHomeButtonEnabled(true);

		Button buttonOpenPdfHu = (Button) findViewById(R.id.button_open_manual_hu);
		// Each label is the shared open_manual string plus a language tag, and each listener
		// passes the asset file name that openManual both copies and opens.
		buttonOpenPdfHu.setText(getString(R.string.open_manual) + " (HU)");
		buttonOpenPdfHu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openManual("UserManual_hun.pdf");
			}
		});

		Button buttonOpenPdfEn = (Button) findViewById(R.id.button_open_manual_en);
		buttonOpenPdfEn.setText(getString(R.string.open_manual) + " (EN)");
		buttonOpenPdfEn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openManual("UserManual_eng.pdf");
			}
		});

		Button buttonOpenPdfSe = (Button) findViewById(R.id.button_open_manual_se);
		buttonOpenPdfSe.setText(getString(R.string.open_manual) + " (SE)");
		buttonOpenPdfSe.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openManual("UserManual_se.pdf");
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up returns to the parent activity in the same task, and the transition override
			// comes after the navigation call so that it applies to that navigation.
			NavUtils.navigateUpFromSameTask(this);
			overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Moves bytes in 1024-byte chunks until read reports end of stream (-1), writing only the
	 * count actually read so a short final chunk is not padded; it closes neither stream, which
	 * the caller does.
	 */
	private void copyStream(InputStream input, OutputStream output)
			throws IOException {
		int bytesRead;
		byte[] buffer = new byte[1024];
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * Copies the named asset into the app's files dir, then asks an external viewer to open that
	 * copy. If the copy fails, it says so and launches no viewer.
	 */
	private void openManual(String pdfName) {
		AssetManager assManager = getAssets();
		// The copy lands at files-dir/pdfName, the same path the viewer URI is built from below,
		// and is rewritten on every click.
		File file = new File(getFilesDir(), pdfName);

		// Copy the asset into the files dir so the external viewer can read it
		try {
			InputStream in = assManager.open(pdfName);
			OutputStream out = openFileOutput(file.getName(),
					Context.MODE_WORLD_READABLE);
			copyStream(in, out);
			in.close();
			out.flush();
			out.close();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "The manual could not be copied",
					Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			// With no app registered for application/pdf, startActivity throws, and the catch
			// turns that into the toast.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri url = Uri.parse("file://" + this.getFilesDir() + "/" + pdfName);
			intent.setDataAndType(url, "application/pdf");
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Pdf Viewer not installed",
					Toast.LENGTH_SHORT).show();
		}
	}
}
