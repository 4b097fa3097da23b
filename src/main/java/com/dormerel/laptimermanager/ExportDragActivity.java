/*
 * Lets the user pick stored drag runs from a list and writes the marked ones to a
 * semicolon-separated CSV file in an export folder on external storage. onResume starts a
 * DragLoadTask, which queries the database off the UI thread and then, on the UI thread, filters
 * and orders the rows into the drags list that backs the adapter. Tapping a row toggles its mark,
 * and "select all" marks every row. The export button shows a progress dialog and runs exportDrags
 * on a plain worker thread, which posts progress and toasts back through runOnUiThread. When the
 * worker is done, a main-looper Handler closes the dialog and finishes the activity.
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

import com.dormerel.laptimermanager.adapters.DragPickerAdapter;
import com.dormerel.laptimermanager.application.LaptimerManagerApplication;
import com.dormerel.laptimermanager.database.LaptimerDatabase;
import com.dormerel.laptimermanager.model.Run;
import com.dormerel.laptimermanager.model.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class ExportDragActivity extends Activity {

	
	
	private static final int []magnitudes={1,10,100,1000,10000,100000,1000000};
	
	/**
	 * Taken from the application in onCreate and read by DragLoadTask on its worker thread.
	 */
	private LaptimerDatabase database;
	ListView listView =null;
	private DragPickerAdapter dragAdapter =null;
	/**
	 * Backs the adapter, so list position n is drags.get(n) in onItemClick and the select-all
	 * loop; each load replaces it with a new list built from fresh cursor rows.
	 */
	private ArrayList<Run> drags = new ArrayList<Run>();
	
	/**
	 * Non-null while a load is running; onPostExecute clears it after a successful pass, and
	 * loadDrags and onPause cancel it if it is still set.
	 */
	private DragLoadTask loadTask = null;
	private LocalBroadcastManager localBroadcastManager;
	
	private ProgressDialog progressDialog;
	/**
	 * Created in the export click handler just before the worker starts, then signalled by the
	 * worker when exportDrags returns.
	 */
	private Handler exportHandler;
	/**
	 * Written on the worker thread and read inside the UI runnable to show how many drags have
	 * been written so far.
	 */
	private int exportedCount=1;
			

	/**
	 * Export drags to the utility .csv file format.
	 */
	private void exportDrags(){
    	
    	// A single timestamp feeds both the "Exported at" header and the file name, so the two
    	// always agree.
    	GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(System.currentTimeMillis());  
    	String headDate = Session.formatDate(this, cal)+", "+Session.formatTime(this, cal);
    
    	/**
    	 * File header line.
    	 */	    
	    String header = 		"Drags exported from Laptimer Manager \n"+
							"Exported at:;"+headDate+"\n"+
							"http://www.vendor.example/motor-sport\n\n";
	    StringBuilder fileBuilder= new StringBuilder();

	    fileBuilder.append(header);
    	
	    // Maps a device ID to a user-chosen name; a missing entry falls back to the ID, so a row
	    // reads "alias (id)" or "id (id)".
	    SharedPreferences prefs = this.getSharedPreferences("device_names", Context.MODE_PRIVATE);
    	// Supplies the "checkboxPrefC" setting, which defaults to Celsius when unset.
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
    	
    	int chosenItem = 0;
    	
    	for(int n=0;n<drags.size();n++){
    		
    		// check for flagged items
    		if(drags.get(n).isMarked()){
    			
    			// Counts the marked drags; it drives the progress text and later decides whether
    			// any file is written at all.
    			chosenItem++;
    			
    			// progressBar progress counter update
    			exportedCount = chosenItem;
    			
    			// exportDrags runs on a worker thread, so the dialog text can only be changed by
    			// posting to the UI thread.
    			runOnUiThread(new Runnable(){
          			public void run(){
          				progressDialog.setMessage(String.valueOf(exportedCount));
          			}
          		});
    		
    		/**
        	 * Drag header
        	 */
    		fileBuilder.append("Drag "+drags.get(n).getNumber()+"\n"+
    			 	   "Name:;"+prefs.getString(drags.get(n).getName(), drags.get(n).getName())+" ("+drags.get(n).getName()+")\n"+
    				   "Place:;"+drags.get(n).getNote()+"\n"+
    				   "Start:;"+drags.get(n).formatStartTime(this)+"\n"+
    				   "Download time:;"+drags.get(n).formatEndTime(this)+"\n"+
    				   drags.get(n).getRangeLabel()+" time:;"+drags.get(n).formatTimeToSpeed()+"\n");
    		
    		// temperature header
    		if(pref.getBoolean("checkboxPrefC", true))
    			fileBuilder.append("Temp [C]:; "+ drags.get(n).formatCelsius()+"\n");
    		else
    			fileBuilder.append("Temp [F]:; "+ drags.get(n).formatFahrenheit()+"\n");

    		// The unit column follows each drag's own range flag, so one file can mix km/h and mph
    		// blocks.
    		if(drags.get(n).isLowSpeedRange())
    			fileBuilder.append("Time [s];Speed [km/h]\n");
    		else
    			fileBuilder.append("Time [s];Speed [mph]\n");
    		
       		/**
    		 * Drag splits
    		 */
    			Float splits[] = drags.get(n).splitsAsFloats();
    			// One row per split, with the time column taken from the split's index in steps of
    			// 0.01 s.
    			for(int s=0;s<splits.length;s++){
    				// For example, s = 150 gives " 1.50" with the device locale's decimal
    				// separator, which is a comma in some locales and sits next to the ";" field
    				// separator.
    				fileBuilder.append(" "+String.format(this.getResources().getConfiguration().locale, "%.2f",(s*0.01F))+"; ");
    				fileBuilder.append(String.format(this.getResources().getConfiguration().locale, "%.2f",splits[s])+"\n");
    			}
    			
    			fileBuilder.append("\n");
    		
    		}
    	}
    	
    	// With no marked drag, nothing is written and the user is only asked to choose at least
    	// one.
    	if(chosenItem != 0){
    	
    	String FileName = "drags_"+Session.formatFileStamp(cal)+".csv";
    	File file = null;   
    	FileOutputStream outputStream = null;
    		
    	File root = Environment.getExternalStorageDirectory();
    	final String dirPath = root.getAbsolutePath()+"/Laptimer Manager Export";
    		
    	// When external storage cannot be written, the whole export is dropped and an "insert SD"
    	// toast is shown instead.
    	if(root.canWrite()){
    		File dir = new File(dirPath);
    		// The result of mkdirs is not checked; if the folder is missing, the FileOutputStream
    		// constructor throws and the catch below handles it.
    		dir.mkdirs();
    		file = new File(dir,FileName);
    		
    		try {
					outputStream = new FileOutputStream(file);
				// getBytes() encodes with the platform default charset.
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
				// Returning here skips the "saved" toast, but the worker still signals
				// exportHandler afterwards, so the dialog closes and the activity finishes either
				// way.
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
    	 * Cancels any load still running before starting a new one, so only the newest task's
    	 * results reach the list.
    	 */
    	private void loadDrags(){
		if(loadTask!=null)
			loadTask.cancel(false);
		loadTask = new DragLoadTask();
		loadTask.execute();
	}
   
    
    
    /**
     * Loads drag rows off the UI thread; the filtering and list building happen in onPostExecute
     * on the UI thread, where the adapter may be touched.
     */
    private class DragLoadTask extends AsyncTask<Void, Void, Cursor> {

    	/**
    	 * Runs on the Worker thread
    	 */
    	@Override
    	protected Cursor doInBackground(Void... params) {
    		Cursor cursor = null;
    		try {
    			// A task cancelled while this query ran closes the cursor here, because
    			// onCancelled receives the null that is then returned.
    			cursor = database.queryDrags();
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

    		// The list is replaced rather than cleared, so the adapter built below gets a fresh
    		// list.
    		drags=new ArrayList<Run>();
    		ArrayList<String> places = new ArrayList<String>();
    		
    		try {
    			while (result.moveToNext()) {
    				Run drag = LaptimerDatabase.dragFromCursor(result);
    				if(!places.contains(drag.getNote()))
    					places.add(drag.getNote());  				
    				
    				SharedPreferences prefs = getSharedPreferences("drag_filter_prefs",Context.MODE_PRIVATE);

    				// Only drags from the device ID stored in the filter preferences are listed;
    				// every other row is skipped.
    				if(prefs.getString("DeviceID", "DevID1").equals(drag.getName())){
    					if(prefs.getBoolean("IsFilterOn", false)){
    						// A place value equal to the localized "- all -" label means no place
    						// filter, so only the time window applies.
    						if(!prefs.getString("spinnerPlace", "- "+getString(R.string.all) +" -").equals("- "+getString(R.string.all) +" -")){
    							if(drag.getNote().equals(prefs.getString("spinnerPlace", null)) &&
    										drag.getStartMillis()<=prefs.getLong("FilterTo", System.currentTimeMillis()) &&
    											drag.getStartMillis()>=prefs.getLong("FilterFrom", 
    													new GregorianCalendar(2000, 1, 1).getTimeInMillis())){
    									
    									// When sortUpFromDown is false, each row is inserted at
    									// the front, which reverses the cursor order; cursor rows
    									// A, B, C become C, B, A.
    									if(!prefs.getBoolean("sortUpFromDown", false))
    										drags.add(0, drag);  						
    									else
    										drags.add(drag);  						
    							}
    						}
    						else{
    									if(drag.getStartMillis()<=prefs.getLong("FilterTo", System.currentTimeMillis()) &&
    										drag.getStartMillis()>=prefs.getLong("FilterFrom", 
    													new GregorianCalendar(2000, 1, 1).getTimeInMillis())){
    										if(!prefs.getBoolean("sortUpFromDown", false))
    											drags.add(0, drag);  						
    										else
    											drags.add(drag);  						
    									}
    						}
    					}

    					else{	
    						if(!prefs.getBoolean("sortUpFromDown", false))
    							drags.add(0, drag);  						
    						else
    							drags.add(drag);  						
    					}	  				
    				}
    			}
    			// The cursor is closed here only when the loop finishes; if an exception is
    			// thrown, the catch swallows it, no adapter is set and loadTask stays set.
    			result.close();
    			dragAdapter = new DragPickerAdapter(getApplicationContext(), drags);
    	    	listView.setAdapter(dragAdapter);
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
			
	    getWindow().getDecorView().setBackgroundColor(Color.BLACK);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		database = LaptimerManagerApplication.getManager(); 
		
		setContentView(R.layout.picker_activity_layout);
		getWindow().getDecorView().setBackgroundColor(Color.BLACK);
		
		/**
		 *  Sets up the main list view for drags and marking the drags to export.
		 */		
	 	listView = (ListView) findViewById(R.id.listView_picker);
	 	
	 	listView.setOnItemClickListener(new OnItemClickListener() {
			     @Override
			     public void onItemClick(AdapterView<?> parent, View view,
			       int position, long id) {
			    	 
			    	 // The adapter shows the drags list in order, so the clicked position picks
			    	 // the Run directly.
			    	 Run session = drags.get(position);
			    	 if(!session.isMarked()){
			    		 session.mark();
			    	 }
			    	 else
			    		 session.unmark();

			    	 // Marks live on the Run objects, so the adapter only needs to redraw.
			    	 dragAdapter.notifyDataSetChanged();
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
					
					 // The dialog must exist before the worker starts, because exportDrags posts
					 // updates to progressDialog.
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
					 
					 
					// Building and writing the file runs off the UI thread; the Handler message is
					// sent only after exportDrags returns, including the early return after a
					// write error.
					new Thread(new Runnable(){
						public void run(){
							exportDrags();
							exportHandler.sendEmptyMessage(0);
						}
					}).start();

				}
			});
			
			b_selectAll.setOnClickListener(new OnClickListener() {	
				
				@Override
				public void onClick(View v) {
					
					
			    	 for(int i=0;i<drags.size();i++){
			    		// Only marks are changed here; the list contents stay the same.
			    		drags.get(i).mark();
			    	 }
			    	 
			    	 // Before the first load there is no adapter to tell.
			    	 if(dragAdapter!=null)
			    		 dragAdapter.notifyDataSetChanged();
				}
			});

	}
    
    
    @Override
	public void onPause() {
		super.onPause();
		// cancel(false) does not interrupt the query; the task closes any cursor it gets, either
		// in doInBackground or in onCancelled.
		if(loadTask!=null)
			loadTask.cancel(false);
	}
	
    
    @Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so returning to the screen rebuilds drags from the database.
		loadDrags();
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
		// Dismissing the dialog with back does not stop the worker; the Handler still calls
		// dismiss and finish once the export ends.
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();	
}
}
