/*
 * Shows one drag run: its details, the temperature in the preferred unit and a graph of its
 * splits. Buttons toggle full screen, show help, share a rendered report image and open an edit
 * dialog. The run arrives in the arguments, is kept in a static field, and is saved to and
 * restored from instance state across recreation. Sharing first checks the storage permission. If
 * the permission has to be requested, the share finishes in the permission result callback
 * instead. setDrag takes a changed run, relabels the place and start date, stores the run in the
 * database and sends a local DATABASE_CHANGED broadcast.
 */
package com.dormerel.laptimermanager.dragfragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormerel.laptimermanager.R;
import com.dormerel.laptimermanager.application.LaptimerManagerApplication;
import com.dormerel.laptimermanager.database.LaptimerDatabase;
import com.dormerel.laptimermanager.graphics.DragReportRenderer;
import com.dormerel.laptimermanager.graphics.InteractiveLineGraphView;
import com.dormerel.laptimermanager.model.Run;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DragGraphFragment extends Fragment {

	/**
	 * Static, so every instance of this fragment, and getDrag, read the same run. Whichever
	 * instance was created, restored or set last decides which run that is.
	 */
	private static Run drag;
	private LaptimerDatabase database;
	/**
	 * A boxed flag set in onCreate. onCreateView and the click listener unbox it, so they depend
	 * on onCreate having run first.
	 */
	private Boolean fullScreen;
	InteractiveLineGraphView graphView;
	private LocalBroadcastManager broadcastManager;
	TextView placeView;
	TextView startDateView;
	LinearLayout detailsLayout;
	ImageView fullScreenButton;
	LinearLayout smallDisplayLayout;
	/**
	 * Lets the anonymous click listener pass this fragment as a target, since this inside the
	 * listener refers to the listener itself.
	 */
	private DragGraphFragment self = this;

	/**
	 * Packs the run under the drag key, which onCreate reads on first creation.
	 */
	public static DragGraphFragment newInstance(Run run) {
		DragGraphFragment fragment = new DragGraphFragment();
		Bundle args = new Bundle();
		args.putParcelable("drag", run);
		fragment.setArguments(args);
		return fragment;
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.imageViewFullScreen:
				// Flips between hiding and showing the details block. The icon shows the action
				// the next press will take.
				fullScreen = !fullScreen;
				if (!fullScreen) {
					fullScreenButton
							.setImageResource(R.drawable.ic_action_full_screen);
					detailsLayout.setVisibility(View.VISIBLE);
				} else {
					fullScreenButton
							.setImageResource(R.drawable.ic_action_return_from_full_screen);
					detailsLayout.setVisibility(View.GONE);
				}
				break;
            case R.id.imageViewHelpDrag:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.graphInfoMessage)
                        .setTitle(R.string.graphInfoTitle)
                        .setIcon(R.drawable.ic_action_about)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    // Empty. The OK button only closes the dialog.
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                    }
                                });
                builder.create().show();
                break;
			case R.id.imageViewShareDrag:
				// When the permission is missing, a request is sent and nothing is shared here.
				// The same render-and-share steps then run in onRequestPermissionsResult.
				if (checkStoragePermission()) {
					DisplayMetrics dm = new DisplayMetrics();
					getActivity().getWindowManager()
							.getDefaultDisplay().getMetrics(dm);
					// The renderer gets the run, the live graph view and the display metrics, and
					// returns the bitmap to share.
					Bitmap bitmap = new DragReportRenderer(getActivity().getApplicationContext(),
							drag, graphView, dm).render();
					shareGraph(bitmap);
				}
				break;
            case R.id.imageViewEditDrag:
                final EditSessionFragment editFragment = new EditSessionFragment();
                editFragment.setTargetFragment(self, 0);
                editFragment.show(getFragmentManager(), "DragEditFragment");
                break;

			default:
				break;
			}

		}
	};

	/**
	 * Writes the bitmap as a JPEG to a fixed folder on external storage and offers it to other
	 * apps through a share chooser. The file name is fixed, so each share overwrites the previous
	 * image.
	 */
	private void shareGraph(Bitmap bitmap) {
		File sdCard = Environment.getExternalStorageDirectory();
		String path = sdCard.getAbsolutePath() + "/Laptimer Manager Export";
		// When external storage is not writable, nothing is written or shared and the user is told
		// to insert a card.
		if (sdCard.canWrite()) {
			File dir = new File(path);
			dir.mkdirs();
			File file = new File(dir, "ShareDrag" + ".jpg");

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Quality 100 is the highest JPEG setting. The whole image is buffered in memory
			// before it is written to the file.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				fos.write(stream.toByteArray());
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
				// A file that could not be opened or written is not offered for sharing.
				Toast.makeText(getActivity(), getString(R.string.insertsd),
						Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			// The authority string has to match a provider declared by the app, and the file must
			// lie under a path that provider exposes; otherwise getUriForFile throws.
			Uri screenshotUri = FileProvider.getUriForFile(
					getActivity(),
					"com.dormerel.laptimermanager.provider",
					file);
			intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
			startActivity(Intent.createChooser(intent,
					"Share drag graph"));
		} else {
			Toast.makeText(getActivity(), getString(R.string.insertsd),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns false at the first permission not granted. A null context, a null list or an empty
	 * list returns true without checking anything.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
		if (context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission)
						!= PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Unlike newInstance, this uses the given bundle as it is. The bundle needs the run under the
	 * drag key for onCreate to find it.
	 */
	public static DragGraphFragment fromArguments(Bundle arguments) {
		DragGraphFragment fragment = new DragGraphFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Returns true only when the write permission is already held. Otherwise it starts a request
	 * with code 12 and returns false, and the answer arrives in onRequestPermissionsResult.
	 */
	private Boolean checkStoragePermission() {
		Boolean hasPermission = true;
		final String[] PERMISSIONS_STORAGE = {
				Manifest.permission.WRITE_EXTERNAL_STORAGE};
		if (!hasPermissions(getActivity(), PERMISSIONS_STORAGE)) {
			hasPermission = false;
			requestPermissions(PERMISSIONS_STORAGE, 12);
		}
		return hasPermission;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.drag_scope_layout, container,
				false);

		graphView = (InteractiveLineGraphView) view
				.findViewById(R.id.scope_view);
		TextView dragTitle = (TextView) view
				.findViewById(R.id.tv_graphTitle);
		placeView = (TextView) view
				.findViewById(R.id.tv_graphPlace);
		startDateView = (TextView) view
				.findViewById(R.id.tv_graphStartDate);
		TextView downloadDateView = (TextView) view
				.findViewById(R.id.tv_graphDownloadDate);
		TextView lapTimeView = (TextView) view
				.findViewById(R.id.tv_graph0100time);
		TextView dragTemp = (TextView) view
				.findViewById(R.id.tv_dragtemp);
		fullScreenButton = (ImageView) view
				.findViewById(R.id.imageViewFullScreen);
		smallDisplayLayout = (LinearLayout) view
				.findViewById(R.id.is_small_display);

		// The layout decides the mode. Without the is_small_display view, the details are always
		// shown and the full-screen button gets no listener. With it, the toggle is wired up and
		// the restored state is applied.
		if (smallDisplayLayout == null) {
			dragTitle.setText(drag.getNumber() + getString(R.string.drag));
			placeView.setText(Html.fromHtml(getString(R.string.place)
					+ "<br><i>  " + drag.getNote() + "</i>"));
			startDateView
					.setText(Html.fromHtml(getString(R.string.starttime)
							+ "<br><i>  " + drag.formatStartTime(getActivity())
							+ "</i>"));
			downloadDateView.setText(Html.fromHtml(getString(R.string.downloadtime)
					+ "<br><i>  " +drag.formatEndTime(getActivity()) + "</i>"));
			lapTimeView.setText(Html.fromHtml(drag.getRangeLabel() + " " + getString(R.string.time_small)
					+ ":<i><b>  " + drag.formatTimeToSpeed() + "</i></b>"));

		} else {
			detailsLayout = (LinearLayout) view
					.findViewById(R.id.drag_text_details_layout);
			fullScreenButton.setOnClickListener(clickListener);
			// Reapplies the restored full-screen state, so after a rotation the details stay
			// hidden if they were hidden before.
			if (!fullScreen) {
				fullScreenButton
						.setImageResource(R.drawable.ic_action_full_screen);
				detailsLayout.setVisibility(View.VISIBLE);
			} else {
				fullScreenButton
						.setImageResource(R.drawable.ic_action_return_from_full_screen);
				detailsLayout.setVisibility(View.GONE);
			}

			dragTitle.setText(drag.getNumber() + getString(R.string.drag));
			placeView.setText(Html.fromHtml(getString(R.string.place)
					+ "<br><i>  " + drag.getNote() + "</i>"));
			startDateView
					.setText(Html.fromHtml(getString(R.string.starttime)
							+ "<br><i>  " + drag.formatStartTime(getActivity())
							+ "</i>"));
			downloadDateView.setText(Html.fromHtml(getString(R.string.downloadtime)
					+ "<br><i>  " + drag.formatEndTime(getActivity()) + "</i>"));
			lapTimeView.setText(Html.fromHtml(drag.getRangeLabel() + " " + getString(R.string.time_small)
					+ ":<i><b>  " + drag.formatTimeToSpeed() + "</i></b>"));
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()
                .getApplicationContext());
		// Celsius unless checkboxPrefC has been set to false in the default preferences.
		Boolean isCelsius = prefs.getBoolean("checkboxPrefC", true);
		if (isCelsius) {
			dragTemp.setText(Html.fromHtml(getString(R.string.temp) + ":<i><b>  "
					+ drag.formatCelsius() + " \u00B0C</i></b>"));
		} else {
			dragTemp.setText(Html.fromHtml(getString(R.string.temp) + ":<i><b>  "
					+ drag.formatFahrenheit() + " \u00B0F</i></b>"));
		}

		// The graph gets the splits as floats and no other data sets. Whether the run is in the
		// low speed range is passed to setKmh, and the run's target speed becomes the graph's
		// target value.
		graphView.setData(drag.splitsAsFloats(), null, null);
		graphView.setKmh(drag.isLowSpeedRange());
		graphView.setTargetValue(drag.targetSpeed());

		ImageView button = (ImageView) view
				.findViewById(R.id.imageViewShareDrag);
		button.setOnClickListener(clickListener);
		button = (ImageView) view.findViewById(R.id.imageViewEditDrag);
		button.setOnClickListener(clickListener);
        button = (ImageView) view.findViewById(R.id.imageViewHelpDrag);
        button.setOnClickListener(clickListener);

		return view;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
			case 12:
				// An empty result array, as Android returns when the request is interrupted, is
				// treated as a refusal.
				if (grantResults.length > 0) {
					boolean permissionGranted = true;
					// Every entry must be granted. One refusal is enough to skip the share and
					// show the notice.
					for (int i : grantResults) {
						if (i != PackageManager.PERMISSION_GRANTED) {
							permissionGranted = false;
						}
					}

					if (permissionGranted) {
						DisplayMetrics dm = new DisplayMetrics();
						getActivity().getWindowManager()
								.getDefaultDisplay().getMetrics(dm);
						Bitmap bitmap = new DragReportRenderer(getActivity().getApplicationContext(),
								drag, graphView, dm).render();
						shareGraph(bitmap);
					} else {
						Toast.makeText(getActivity(), R.string.permission_not_granted,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getActivity(), R.string.permission_not_granted,
							Toast.LENGTH_LONG).show();
				}
				break;
			default:

				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The run is read from the arguments only on first creation. After recreation the run as
		// last shown, edits included, and the full-screen state come back from the saved bundle.
		if (savedInstanceState == null) {
			if (getArguments() != null) {
				drag = (Run) getArguments().getParcelable(
						"drag");
			}
			fullScreen = false;
		} else {
			drag = (Run) savedInstanceState.getParcelable("drag");
			fullScreen = savedInstanceState.getBoolean("FULLSCREEN");
		}
	}

	public Run getDrag() {
		return drag;
	}

	/**
	 * Needs the views from onCreateView, since it writes the place and start date labels at once.
	 * The run is then stored under its own id, and a local DATABASE_CHANGED broadcast tells
	 * listeners the data changed.
	 */
	public void setDrag(Run drag) {
		DragGraphFragment.drag = drag;
		if (smallDisplayLayout == null) {
			placeView.setText(Html.fromHtml(getString(R.string.place) + "<br><i>  "
					+ DragGraphFragment.drag.getNote() + "</i>"));
			startDateView.setText(Html.fromHtml(getString(R.string.starttime)
					+ "<br><i>  "
                    + DragGraphFragment.drag.formatStartTime(getActivity()) + "</i>"));
		} else {
			placeView.setText(Html.fromHtml(getString(R.string.place) + "<br><i>  "
					+ DragGraphFragment.drag.getNote() + "</i>"));
			startDateView.setText(Html.fromHtml(getString(R.string.starttime)
					+ "<br><i>  "
                    + DragGraphFragment.drag.formatStartTime(getActivity()) + "</i>"));
		}
		// The database is fetched at this point rather than kept from creation.
		database = LaptimerManagerApplication.getManager();
		database.updateDrag(DragGraphFragment.drag.getId(), DragGraphFragment.drag);
		Intent dragChangedIntent = new Intent();
		dragChangedIntent
				.setAction("com.dormerel.laptimermanager.DATABASE_CHANGED");
		broadcastManager = LocalBroadcastManager
				.getInstance(getActivity());
		broadcastManager.sendBroadcast(dragChangedIntent);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The run and the full-screen state survive recreation. They are read back in the creation
		// method above.
		outState.putParcelable("drag", drag);
		outState.putBoolean("FULLSCREEN", fullScreen);
		super.onSaveInstanceState(outState);
	}

}
