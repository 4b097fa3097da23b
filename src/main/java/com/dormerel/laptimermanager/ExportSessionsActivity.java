/*
 * Lets the user pick stored lap-timing sessions and writes the flagged ones, with every lap time
 * and its temperature, to a semicolon-separated CSV file in an export folder on external storage.
 * onResume starts a SessionLoadTask that queries the database off the UI thread and then filters
 * and orders the rows into the sessions list backing the adapter. Tapping a row toggles its flag,
 * and "select all" flags every row. The export button shows a progress dialog and runs
 * exportSessions on a worker thread, which reports "sessions / laps" progress and its toasts
 * through runOnUiThread. A main-looper Handler closes the dialog and finishes the activity when
 * the worker is done, and onStop also dismisses the dialog.
 */
package com.dormerel.laptimermanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.dormerel.laptimermanager.adapters.SessionPickerAdapter;
import com.dormerel.laptimermanager.application.LaptimerManagerApplication;
import com.dormerel.laptimermanager.database.LaptimerDatabase;
import com.dormerel.laptimermanager.model.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class ExportSessionsActivity extends Activity {

	
	/**
	 * Taken from the application in onCreate and used by SessionLoadTask on its worker thread.
	 */
	private LaptimerDatabase database;
	ListView listView =null;
	private SessionPickerAdapter sessionAdapter =null;
	/**
	 * Backs the adapter, so list position n is sessions.get(n); each load replaces it with a new
	 * list.
	 */
	private ArrayList<Session> sessions = new ArrayList<Session>();
	
	/**
	 * Non-null while a load is running; it is cleared only after onPostExecute finishes
	 * successfully.
	 */
	private SessionLoadTask loadTask = null;
	private LocalBroadcastManager localBroadcastManager;
	
	private ProgressDialog progressDialog;
	private Handler exportHandler;
	/**
	 * Counts flagged sessions written so far; it is set on the worker thread and read in the UI
	 * runnables.
	 */
	private int exportedSessions=0;
	/**
	 * Reset for each session, so progress shows the lap number within the current session.
	 */
	private int exportedLaps=0;
	

	/**
	 * Export sessions to the utility .csv file format.
	 */
	private void exportSessions(){
    	
    	// A single timestamp is used for the header date and the file name.
    	GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(System.currentTimeMillis());
		
    	String headDate = Session.formatDate(this, cal)+", "+Session.formatTime(this, cal);

    	
	    String header = 		"Sessions exported from Laptimer Manager \n"+
							"Exported at:;"+headDate+"\n"+
							"http://www.vendor.example/motor-sport\n\n";
	    StringBuilder fileBuilder= new StringBuilder();
	    fileBuilder.append(header);
    
	    int chosenItem = 0;
	    
	    // Maps a device ID to a user-chosen name and falls back to the ID itself.
	    SharedPreferences prefs = this.getSharedPreferences("device_names", Context.MODE_PRIVATE);
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
    	
	    
    	for(int n=0;n<sessions.size();n++){
    		
    		if(sessions.get(n).isFlagged()){
    			Session s = sessions.get(n);
    			// Counts flagged sessions; a count of zero means no file is written.
    			chosenItem++;
    			exportedSessions++;
    			
    			fileBuilder.append("Session "+s.getNumber()+"\n"+
    				    	   "Name:;"+prefs.getString(s.getName(), s.getName())+" ("+s.getName()+")\n"+
    						   "Place:;"+s.getNote()+"\n"+
    						   "Start:;"+s.formatStartTime(this)+"\n"+
    						   "Download time:;"+s.formatEndTime(this)+"\n");
        		
    			
    			// Restarting the lap counter makes the progress for the second session's fifth lap
    			// read "2 / 5".
    			exportedLaps=0;
        		/**
        		 * Write out the laptimes with temperatures in Celsius or Fahrenheit,
        		 * depending on the application preferences.
        		 */
        		if(pref.getBoolean("checkboxPrefC", true)){
        			fileBuilder.append("Lap Nr.;Laptime; Temp [C]\n");
        		
        			// create formatted timestrings and write each lap to the file along with lap number.
        			String[] lapTimeStrings = s.formatLapTimes();
        			// getIndex() sets how many laps are written, so it must not be larger than the
        			// arrays returned by formatLapTimes and the temperature formatters.
        			for(int k=0;k<s.getIndex();k++){
        				// Lap numbers start at 1, so row k = 0 is written as "1; <time>; <temp>".
        				fileBuilder.append(String.valueOf(k+1)+"; "+lapTimeStrings[k]+"; "+s.formatSplitsCelsius()[k]+"\n");
        				exportedLaps++;
        				// The worker thread cannot touch the dialog, so each lap posts a message
        				// update to the UI thread.
        				runOnUiThread(new Runnable(){
                  			public void run(){
                  				progressDialog.setMessage(String.valueOf(exportedSessions)+" / "+String.valueOf(exportedLaps));
                  			}
                  		});
        			}
        		}
        		else{
        			fileBuilder.append("Lap Nr.;Laptime; Temp [F]\n");
            		
        			// create formatted timestrings and write each lap to the file
        			for(int k=0;k<s.getIndex();k++){
        				// The Fahrenheit branch writes the same row layout as the Celsius branch,
        				// with only the temperature column changed.
        				fileBuilder.append(String.valueOf(k+1)+"; "+s.formatLapTimes()[k]+"; "+s.formatSplitsFahrenheit()[k]+"\n");
        				exportedLaps++;
        				runOnUiThread(new Runnable(){
                  			public void run(){
                  				progressDialog.setMessage(String.valueOf(exportedSessions)+" / "+String.valueOf(exportedLaps));
                  			}
                  		});
        			}
        		}
    			// A blank line separates session blocks in the file.
    			fileBuilder.append("\n");	
    			

    			
    		}
    	}
    	
    	// If nothing is flagged, only the "choose at least one" toast is shown and no file is
    	// created.
    	if(chosenItem != 0){
    	
    	String FileName = "sessions_"+Session.formatFileStamp(cal)+".csv";
    	File file = null;   
    	FileOutputStream outputStream = null;
    		
    	File root = Environment.getExternalStorageDirectory();
    	final String dirPath = root.getAbsolutePath()+"/Laptimer Manager Export";
    		
    	// Unwritable external storage drops the export and shows the "insert SD" toast.
    	if(root.canWrite()){
    		File dir = new File(dirPath);
    		// A failed mkdirs surfaces as an IOException from the stream constructor below.
    		dir.mkdirs();
    		file = new File(dir,FileName);
    		
    		try {
					outputStream = new FileOutputStream(file);
				// The whole file is built in memory first and then written in one call using the
				// platform default charset.
				outputStream.write(fileBuilder.toString().getBytes());
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				// A file that could not be opened or written gets the "insert SD" toast, not "saved".
				runOnUiThread(new Runnable(){
					public void run(){
						Toast.makeText(getApplicationContext(), getString(R.string.insertsd), Toast.LENGTH_LONG).show();
					}
				});
				// Skips the "saved" toast; the caller still signals exportHandler, so the dialog
				// is closed and the activity finished.
				return;
			}
    		
    		runOnUiThread(new Runnable(){
    			public void run(){
    				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.filesaved)+" "+dirPath+"/"+FileName, Toast.LENGTH_LONG);
    				toast.show();
    			}
    		});
    		}

    		else{
    			runOnUiThread(new Runnable(){
        			public void run(){
        				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.insertsd), Toast.LENGTH_LONG);
        				toast.show();
        			}
        		});
    		}
    	}
    	
    	else{
			runOnUiThread(new Runnable(){
    			public void run(){
    				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.chooseatleast), Toast.LENGTH_LONG);
    				toast.show();
    	        }
    		});
    

    	}
	}

    	/**
    	 * Cancels any load still in flight so that only the newest task rebuilds the list.
    	 */
    	private void loadSessions(){
		if(loadTask!=null)
			loadTask.cancel(false);
		loadTask = new SessionLoadTask();
		loadTask.execute();
	}
   
    
    
    private class SessionLoadTask extends AsyncTask<Void, Void, Cursor> {

    	/**
    	 * Runs on the Worker thread
    	 */
    	@Override
    	protected Cursor doInBackground(Void... params) {
    		Cursor cursor = null;
    		try {
    			// If cancellation arrived during the query, the cursor is closed here and null is
    			// returned for onCancelled.
    			cursor = database.querySessions();
    			if (isCancelled()) {
    				Log.d("GetAllTask", "Cancelled, closing cursor");
    				if (cursor != null)
    					cursor.close();
    				cursor = null;
    			}
    		}catch (Exception e){
    			cursor=null;
    		}
    		return cursor;
    	}

    	/**
    	 * Runs on the UI thread
    	 */
    	@Override
    	protected void onPostExecute(Cursor result) {
    		super.onPostExecute(result);
    		Log.d("GetAllTask", "Fetch completed, displaying cursor results!");

    		// The filter settings are read once per load from "filter_prefs", a different store
    		// from the drag screen's "drag_filter_prefs".
    		sessions=new ArrayList<Session>();
    		SharedPreferences prefs = getSharedPreferences("filter_prefs",Context.MODE_PRIVATE);
    		
    		try {
    			while (result.moveToNext()) {
    				Session sess = LaptimerDatabase.sessionFromCursor(result);
    				// Only sessions from the stored device ID are listed; with no stored ID, the
    				// default "0" is compared against each session name.
    				if(prefs.getString("DeviceID", "0").equals(sess.getName())){
    					if(prefs.getBoolean("IsFilterOn", false)){
    						// The localized "- all -" label turns the place filter off, leaving
    						// only the SessionFilterFrom/SessionFilterTo window.
    						if(!prefs.getString("spinnerPlace", "- "+getString(R.string.all) +" -").equals("- "+getString(R.string.all)+" -")){
    							if(sess.getNote().equals(prefs.getString("spinnerPlace", null)) &&
    										sess.getStartMillis()<=prefs.getLong("SessionFilterTo", System.currentTimeMillis()) &&
    											sess.getStartMillis()>=prefs.getLong("SessionFilterFrom", 
    													new GregorianCalendar(2000, 1, 1).getTimeInMillis())){
    									
    									// When sortUpFromDown is false, each row goes to the
    									// front, so the list ends up in reverse cursor order.
    									if(!prefs.getBoolean("sortUpFromDown", false))
    										sessions.add(0, sess);  						
    									else
    										sessions.add(sess);  						
    							}
    						}
    						else{
    									if(sess.getStartMillis()<=prefs.getLong("SessionFilterTo", System.currentTimeMillis()) &&
    										sess.getStartMillis()>=prefs.getLong("SessionFilterFrom", 
    													new GregorianCalendar(2000, 1, 1).getTimeInMillis())){
    										if(!prefs.getBoolean("sortUpFromDown", false))
    											sessions.add(0, sess);  						
    										else
    											sessions.add(sess);  						
    									}
    						}
    					}
    			
    					else if(!prefs.getBoolean("sortUpFromDown", false)){
    						sessions.add(0, sess);  						
    					}	

    					else
    						sessions.add(sess);
    				}

    			}
    			// An exception before this point, such as a null cursor, is swallowed by the empty
    			// catch, leaving no adapter set and loadTask non-null.
    			result.close();
    			
    			sessionAdapter = new SessionPickerAdapter(getApplicationContext(), sessions);
    	    	listView.setAdapter(sessionAdapter);
    			loadTask = null;
    			
    		}catch(Exception e){
    			
    		}
    		
    	}

    	/**
    	 * A task cancelled after its query returned gets the cursor here instead of in
    	 * onPostExecute.
    	 */
    	@Override
    	protected void onCancelled(Cursor result) {
    		if (result != null)
    			result.close();
    	}
   }
 	

    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		database = LaptimerManagerApplication.getManager(); 
		
		setContentView(R.layout.picker_activity_layout);
		getWindow().getDecorView().setBackgroundColor(Color.BLACK);
		
		/**
		 *  Sets up the main list view for sessions and marking the sessions to export.
		 */		
	 	listView = (ListView) findViewById(R.id.listView_picker);
	 	
	 	listView.setOnItemClickListener(new OnItemClickListener() {
			     @Override
			     public void onItemClick(AdapterView<?> parent, View view,
			       int position, long id) {
			    	 
			    	 // The position indexes sessions directly because the adapter was built over
			    	 // this same list.
			    	 Session session = sessions.get(position);
			    	 
			    	 if(!session.isFlagged()){
			    		 session.flag();
			    	 }
			    	 else
			    		 session.unflag();
			    	 
			    	 // Flags are stored on the Session objects; the adapter only redraws.
			    	 sessionAdapter.notifyDataSetChanged();
			     }
			    });
			
			Button b_cancl = (Button)this.findViewById(R.id.b_picker_cancel);
		    Button b_export = (Button)this.findViewById(R.id.b_picker_action);
		    Button b_selectAll = (Button)this.findViewById(R.id.b_picker_selectall);
		    b_export.setText(getString(R.string.export));
			b_cancl.setOnClickListener(new OnClickListener() {	
				
				@Override
				public void onClick(View v) {
					finish();	
				}
			});
			
	    	 
			b_export.setOnClickListener(new OnClickListener() {	
				
				@Override
				public void onClick(View v) {
					
					 // The dialog is created before the worker starts, because exportSessions
					 // updates its message.
					 showProgressDialog();

					 
					 // A Handler on the main looper, so dismiss and finish run on the UI thread; it
					 // exists before the worker below starts.
							exportHandler = new Handler(Looper.getMainLooper()){
				    	 		   @Override public void handleMessage(Message msg) {
				    				   
				    				   progressDialog.dismiss();
				    				   finish();
				    				   super.handleMessage(msg);
				    	 		   }
							};
					 
					 
					// The export runs on a plain thread; the Handler message is sent after
					// exportSessions returns, on success and on failure alike.
					new Thread(new Runnable(){
						public void run(){
							exportSessions();
							exportHandler.sendEmptyMessage(0);
						}
					}).start();

				}
			});
			
			b_selectAll.setOnClickListener(new OnClickListener() {	
				
				@Override
				public void onClick(View v) {
					
			    	 for(int i=0;i<sessions.size();i++){
			    		 // Flags every session already loaded; the list itself is not reloaded.
			    		 sessions.get(i).flag();
			    	 }
			    	 
			    	 // Before the first load there is no adapter to tell.
			    	 if(sessionAdapter!=null)
			    		 sessionAdapter.notifyDataSetChanged();
					
				}
			});

	}
    
    
    @Override
	public void onPause() {
		super.onPause();
		// Uses a non-interrupting cancel; a cursor that is already open is closed in
		// doInBackground or onCancelled.
		if(loadTask!=null)
			loadTask.cancel(false);
	}
	
    
    @Override
	public void onResume() {
		super.onResume();
		// Each resume reloads the list from the database.
		loadSessions();
	}
	

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:	           
	        	NavUtils.navigateUpFromSameTask(this);
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	private void showProgressDialog()   {
		
		progressDialog =new ProgressDialog(this);
		progressDialog.setTitle(getString(R.string.export));
		progressDialog.setMessage("");
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();	
}
    
    protected void onStop() {
 	   // The dialog is dismissed when the activity stops so it is not left attached to a window
 	   // that is going away; the null check covers a stop before any export has started.
 	   if (progressDialog != null) {
 	      progressDialog.dismiss();
 	   }
 	   super.onStop();
 	}
	
}
