/*
 * Shows up to three drags passed in the "drags" parcelable list. Each drag's number and time go
 * into a label pair, and its split series becomes one line in a shared graph titled with the first
 * drag's range label. The share menu item has AccelerationReportRenderer draw a report bitmap from
 * the drags and the graph view. shareBitmap then writes that bitmap as a JPEG to external storage
 * and offers it through a share chooser.
 */
package com.dormerel.laptimermanager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NavUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.dormerel.laptimermanager.graphics.AccelerationReportRenderer;
import com.dormerel.laptimermanager.graphics.InteractiveLineGraphView;
import com.dormerel.laptimermanager.model.Run;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CompareDragsViewerActivity extends Activity {
	ArrayList<Run> drags;
	InteractiveLineGraphView graphView;
	/*
	 * Saves the drag graph image as a JPEG in the export folder
	 * and opens a share chooser for it.
	 * */
	private void shareBitmap(Bitmap bitmapWithoutText){
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Laptimer Manager Export";
		File dir = Environment.getExternalStorageDirectory();
		// When the external storage root is not writable, only a toast is shown.
		if(dir.canWrite()){
			File dirPh = new File(path);
			// mkdirs is not checked; a failure to create the folder shows up as an IOException
			// when the file is opened, and that IOException leads to the toast and the early
			// return.
			dirPh.mkdirs();
				// The file name is fixed, so each share overwrites the previous export.
				File imag1 = new File(dirPh, "ShareDragCompare.jpg");
				ByteArrayOutputStream bytes1 = new ByteArrayOutputStream();
				// Quality 100 is the top of the JPEG quality scale.
				bitmapWithoutText.compress(Bitmap.CompressFormat.JPEG, 100, bytes1);
				FileOutputStream fo = null;
				try {
					fo = new FileOutputStream(imag1);
					fo.write(bytes1.toByteArray());
					fo.close();
				} catch (IOException e) {
					e.printStackTrace();
					// A file that could not be opened or written is not offered for sharing.
					Toast.makeText(this, getString(R.string.insertsd), Toast.LENGTH_LONG).show();
					return;
				}
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("image/jpeg");
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imag1));
					startActivity(Intent.createChooser(intent, "Share drag graph"));
		} else {
			Toast.makeText(this, getString(R.string.insertsd), Toast.LENGTH_LONG).show();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		this.setContentView(R.layout.compare_drags_activity_layout);
		this.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
		TextView number1 = (TextView) this.findViewById(R.id.tv_compareNum1);
		TextView number2 = (TextView) this.findViewById(R.id.tv_compareNum2);
		TextView number3 = (TextView) this.findViewById(R.id.tv_compareNum3);
		TextView time1 = (TextView) this.findViewById(R.id.tv_compareTime1);
		TextView time2 = (TextView) this.findViewById(R.id.tv_compareTime2);
		TextView time3 = (TextView) this.findViewById(R.id.tv_compareTime3);

		graphView = (InteractiveLineGraphView) this.findViewById(R.id.scope_view_compare);
		// The list must be non-empty, since the first drag supplies the title and the speed unit
		// for all of them.
		drags = this.getIntent().getParcelableArrayListExtra("drags");
		this.setTitle(drags.get(0).getRangeLabel());
		// Only sizes 1 to 3 fill any views. The second and third label pairs are made visible only
		// when filled, and absent series are passed to the graph as null.
		if(drags.size() == 1){
			number1.setText(drags.get(0).getNumber() + getString(R.string.drag));
			time1.setText(drags.get(0).formatTimeToSpeed());
			graphView.setSeries(drags.get(0).splitsAsFloats(), null, null);
		}
		if(drags.size() == 2){
			number1.setText(drags.get(0).getNumber() + getString(R.string.drag));
			time1.setText(drags.get(0).formatTimeToSpeed());
			number2.setText(drags.get(1).getNumber() + getString(R.string.drag));
			time2.setText(drags.get(1).formatTimeToSpeed());
			number2.setVisibility(TextView.VISIBLE);
			time2.setVisibility(TextView.VISIBLE);
			graphView.setSeries(drags.get(0).splitsAsFloats(), drags.get(1).splitsAsFloats(), null);
		}
		if(drags.size() == 3){
			number1.setText(drags.get(0).getNumber() + getString(R.string.drag));
			time1.setText(drags.get(0).formatTimeToSpeed());
			number2.setText(drags.get(1).getNumber() + getString(R.string.drag));
			time2.setText(drags.get(1).formatTimeToSpeed());
			number3.setText(drags.get(2).getNumber() + getString(R.string.drag));
			time3.setText(drags.get(2).formatTimeToSpeed());
			number2.setVisibility(TextView.VISIBLE);
			time2.setVisibility(TextView.VISIBLE);
			number3.setVisibility(TextView.VISIBLE);
			time3.setVisibility(TextView.VISIBLE);
			graphView.setSeries(drags.get(0).splitsAsFloats(), drags.get(1).splitsAsFloats(), drags.get(2).splitsAsFloats());
		}
		// When launched from CompareDragSelectorActivity all drags share one range, so the first
		// drag's range decides the unit for every line.
		graphView.setKmh(drags.get(0).isLowSpeedRange());
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.compare_drags_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// ok records whether the item was handled here; other items fall through to the
		// superclass.
		boolean ok = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			ok = true;
			break;
		case R.id.menuItemCompareShare:
			// The screen metrics are handed to the renderer together with the drags and the graph
			// view it draws from.
			DisplayMetrics metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			AccelerationReportRenderer one = new AccelerationReportRenderer(getApplicationContext(), drags, graphView, metrics);
			Bitmap withoutText = one.render();
			shareBitmap(withoutText);
			ok = true;
			break;
		}
		if(!ok){
			ok = super.onOptionsItemSelected(item);
		}
		return ok;
	}
}
