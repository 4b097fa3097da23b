/*
 * Shows one session as a list, with a header holding number, place, start, download time and best
 * lap above per-lap rows from SessionDetailsAdapter. A preference chooses whether temperatures
 * show in Celsius or Fahrenheit. The session is kept in a static field that onCreate fills from
 * the arguments or from saved state. The edit icon opens EditSessionFragment, which returns edits
 * through setSession; that refreshes the header, updates the database and broadcasts
 * DATABASE_CHANGED. The share icon asks for storage permission if needed, renders the session to a
 * bitmap, saves it as a JPEG and offers it in a chooser.
 */
package com.dormerel.laptimermanager.laptimefragment;

import android.Manifest;
import android.content.Context;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormerel.laptimermanager.R;
import com.dormerel.laptimermanager.adapters.SessionDetailsAdapter;
import com.dormerel.laptimermanager.application.LaptimerManagerApplication;
import com.dormerel.laptimermanager.database.LaptimerDatabase;
import com.dormerel.laptimermanager.graphics.SessionReportRenderer;
import com.dormerel.laptimermanager.model.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SessionDetailsFragment extends Fragment {

	/**
	 * Static, so every instance and any later fragment sees the last session set. onCreate reads it
	 * from the arguments on first creation and from the saved state on recreation.
	 */
	private static Session session;
	
	private LaptimerDatabase database;
	/**
	 * Lets the anonymous click listener pass this fragment as target, since this inside the
	 * listener is the listener itself.
	 */
	private SessionDetailsFragment self = this;
	TextView placeView;
	TextView startTimeView;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * The bundle must hold the session under "session", because onCreate reads that key.
	 */
	public static SessionDetailsFragment fromArguments(Bundle arguments) {
		SessionDetailsFragment f = new SessionDetailsFragment();
		f.setArguments(arguments);
		return f;
	}

	public static SessionDetailsFragment newInstance(Session s) {

		SessionDetailsFragment f = new SessionDetailsFragment();

		Bundle args = new Bundle();
		args.putParcelable("session", s); // Session implements Parcelable
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// With neither saved state nor arguments, the static session keeps whatever value it
		// already had.
		if (savedInstanceState == null && getArguments() != null)	{
			session = getArguments().getParcelable("session");
		} else if (savedInstanceState != null) {
			session = savedInstanceState.getParcelable("session");
		}
		

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The session as last shown, edits included, survives recreation.
		outState.putParcelable("session", session);
		super.onSaveInstanceState(outState);
	}

	
	/**
	 * Shared by the edit and share icons and chooses its action by the clicked view's id.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.imageViewEditSession:
					EditSessionFragment esf = new EditSessionFragment();
					// EditSessionFragment reads and writes the session through its target, so the
					// target has to be this fragment.
					esf.setTargetFragment(self, 0);
					esf.show(getFragmentManager(), "SessionEditFragment");
					break;
					
					
				case R.id.imageViewShareSession:
					
					if (checkStoragePermission()) { // otherwise the permission result callback shares
						SessionReportRenderer renderer = new SessionReportRenderer(getActivity().getApplicationContext(), session);
						Bitmap bmp = renderer.renderBitmap();

						saveAndShare(bmp);
					}
					

					break;
										
			}
			
		}
		
	};
	
	private Boolean checkStoragePermission() {
		
		String[] permissions = new String[] {
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		};

		if (!hasPermissions(getActivity(), permissions)) {
			// Request code 12 is the case onRequestPermissionsResult handles, and sharing
			// continues there once permission is granted.
			requestPermissions(permissions, 12);
			return false;
		} else
			return true;
		
	}
	
	/**
	 * Writes the bitmap to ShareSession.jpg in a "Laptimer Manager Export" folder at the root of
	 * external storage, replacing the file each time. It then shares the file through a content
	 * URI.
	 */
	private void saveAndShare(Bitmap bmp) {
		File sd = Environment.getExternalStorageDirectory();
		String filePath = sd.getAbsolutePath() + "/" + "Laptimer Manager Export";
		if (sd.canWrite()) {
			File dirs = new File(filePath);
			dirs.mkdirs();

			File file = new File(dirs, "ShareSession.jpg");
			
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		    // Quality 100 is the highest JPEG quality; the whole image is encoded into memory
		    // before the file is opened.
		    bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		    
		    FileOutputStream fo = null;
			try {
				fo = new FileOutputStream(file);
				fo.write(bytes.toByteArray());
				fo.close();
			} catch (IOException e) {
				e.printStackTrace();
				// A file that could not be opened or written is not offered for sharing.
				Toast.makeText(getActivity(), getString(R.string.insertsd), Toast.LENGTH_LONG).show();
				return;
			}
			
			
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("image/jpeg");
			
			// The authority must match a configured FileProvider whose paths cover this file, or
			// getUriForFile throws.
			Uri shareBody = FileProvider.getUriForFile(getActivity(), "com.dormerel.laptimermanager.provider", file);
			
			emailIntent.putExtra(Intent.EXTRA_STREAM, shareBody);
			startActivity(Intent.createChooser(emailIntent, "Share session"));
			
        } 
        else {
            Toast.makeText(getActivity(), getString(R.string.insertsd), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns false on the first permission not granted. A null context, a null array or an empty
	 * list all give true.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
		if (context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Inflate the layout for this fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.listview, container, false);
		ListView listDetails = (ListView) v.findViewById(R.id.listViewD);

		// Inflated without a parent because it is added as a list header; it is attached before
		// setAdapter is called.
		View header = inflater.inflate(R.layout.session_details_header, null);
		((TextView) header.findViewById(R.id.tv_sessdet_title))
				.setText(session.getNumber().toString() + getString(R.string.session));
		
		placeView = ((TextView) header.findViewById(R.id.tv_sessdet_place));
		placeView.setText(Html.fromHtml(getString(R.string.place)+"<i> "
				+ session.getNote() + "</i>"));

		startTimeView = ((TextView) header.findViewById(R.id.tv_sessdet_starttime));
		startTimeView.setText(Html.fromHtml(getString(R.string.starttime)+ "<i> "
				+ session.formatStartTime(getActivity()) + "</i>"));

		((TextView) header.findViewById(R.id.tv_sessdet_dwnldtime))
				.setText(Html.fromHtml(getString(R.string.downloadtime)
						+ "<i> " + session.formatEndTime(getActivity()) + "</i>"));

		((TextView) header.findViewById(R.id.tv_sessdet_best))
				.setText(Html.fromHtml(getString(R.string.bestlap)
						+ "<i> "
						+ session.formatLapTimes()[session
								.indexOfMin()] + "</i>"));

		ImageView icon = (ImageView) header.findViewById(R.id.imageViewShareSession);
		icon.setOnClickListener(clickListener);
		icon = (ImageView) header.findViewById(R.id.imageViewEditSession);
		icon.setOnClickListener(clickListener);
		
		
		// Passing false makes the header unselectable, so list clicks reach only the lap rows.
		listDetails.addHeaderView(header, null, false);

		// temperatures preference
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// Defaults to true, so Celsius is shown unless the preference was set to false.
		boolean celsiusFahr = sp.getBoolean("checkboxPrefC", true);

		if (celsiusFahr == true)
			listDetails.setAdapter(new SessionDetailsAdapter(getActivity(), session
					.getIndex(), session.formatLapTimes(), session.formatSplitsCelsius(),
					session.indexOfMin(), session.indexOfMax()));
		else
			listDetails.setAdapter(new SessionDetailsAdapter(getActivity(), session
					.getIndex(), session.formatLapTimes(), session.formatSplitsFahrenheit(),
					session.indexOfMin(), session.indexOfMax()));

		return v;

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		switch (requestCode) {
			case 12:
				// An empty result array, which Android delivers when the request is interrupted,
				// is treated as a denial.
				if (grantResults.length > 0) {
					boolean granted = true;
					// Sharing goes ahead only if every requested permission came back granted.
					for (int res : grantResults)
						if (res != PackageManager.PERMISSION_GRANTED)
							granted = false;

					if (granted) {
						SessionReportRenderer renderer = new SessionReportRenderer(getActivity().getApplicationContext(), session);
						Bitmap bmp = renderer.renderBitmap();

						saveAndShare(bmp);
					} else
						Toast.makeText(getActivity(), R.string.permission_not_granted, Toast.LENGTH_LONG).show();
				} else 
					Toast.makeText(getActivity(), R.string.permission_not_granted, Toast.LENGTH_LONG).show();
				break;
				
		}
		
	}

	public Session getSession() {
		return session;
	}

	/**
	 * Replaces the static session and refreshes place and start time in the header. It then writes
	 * the session to the database by its id and sends a local DATABASE_CHANGED broadcast. The
	 * header views must already exist, so this works only after onCreateView has run.
	 */
	public void setSession(Session session) {
		SessionDetailsFragment.session = session;
		placeView.setText(Html.fromHtml(getString(R.string.place)+"<i> "
				+ this.session.getNote() + "</i>"));
		startTimeView.setText(Html.fromHtml(getString(R.string.starttime)+ "<i> "
				+ this.session.formatStartTime(getActivity()) + "</i>"));

		database = LaptimerManagerApplication.getManager();
		database.updateSession(this.session.getId(), this.session);
		
		Intent update = new Intent();
		update.setAction("com.dormerel.laptimermanager.DATABASE_CHANGED");
		
		// LocalBroadcastManager delivers only to receivers registered within this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        broadcastManager.sendBroadcast(update);
		
		
	}

	

}
