/*
 * Lets the user mark several sessions and delete them together. On each resume, a background
 * QueryTask loads all sessions from the database. Its onPostExecute then keeps only those whose
 * name matches the stored device id, applies the saved place and time filter and sort order, and
 * binds the result to the list. Tapping a row toggles its flag, and select-all flags every row.
 * Delete counts the flagged rows, asks for confirmation, removes each one from the database,
 * broadcasts a change notice and closes the screen. The field sessions is shared by the task, the
 * row listener and the buttons.
 */
package com.dormerel.laptimermanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.dormerel.laptimermanager.adapters.SessionPickerAdapter;
import com.dormerel.laptimermanager.application.LaptimerManagerApplication;
import com.dormerel.laptimermanager.database.LaptimerDatabase;
import com.dormerel.laptimermanager.model.Session;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class MultiSessionDeleteActivity extends Activity{

	/**
	 * Held so the anonymous listeners below can pass the activity as a Context, where this would
	 * name the listener.
	 */
	private Activity activity = this ;
	
	ListView listView;
 
	/**
	 * Replaced with a new list on each load; the row and button handlers always read the current
	 * one through this field.
	 */
	private ArrayList<Session> sessions = new ArrayList<Session>();
	private SessionPickerAdapter adapter;
	
    private LocalBroadcastManager broadcastManager;
	private LaptimerDatabase database;

    /**
     * Non-null only while a load is pending; it is cleared after a finished load so a later cancel
     * has nothing to do.
     */
    private QueryTask loadTask;
    
	/**
	 * Starts a fresh load, first cancelling any pending one without interrupting it so its cursor
	 * is closed rather than displayed.
	 */
	private void reloadSessions(){
        if( loadTask != null ) {
        	loadTask.cancel(false);
        	}
        loadTask = new QueryTask();
        loadTask.execute();
    }

    private class QueryTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... voids) {
            try {
                // The query runs off the UI thread; a failure here ends in the catch and yields a
                // null cursor.
                Cursor cursor = database.querySessions();

                // Fetch is done, make sure we are still wanted
                if(isCancelled()) {
                    Log.d("GetAllTask", "Cancelled, closing cursor");
                    if(cursor != null) {
                    	cursor.close();
                    	}

                    return null;
                }

                return cursor;
            } catch (Exception exception) {
                return null;
            }
        }

        // After publishing all the data
        @Override
        protected void onPostExecute(Cursor cursor) {
            super.onPostExecute(cursor);

            Log.d("GetAllTask", "Fetch completed, displaying cursor results!");

            // Update the list.
            sessions = new ArrayList<Session>();

    		// Filter settings are read fresh for every row from the same preferences file the
    		// filter screen writes.
    		SharedPreferences sharedPrefs = getSharedPreferences(
    				  "filter_prefs", Context.MODE_PRIVATE);

            try{
            	while(cursor.moveToNext()){
            		Session s = LaptimerDatabase.sessionFromCursor(cursor);


            		// Only sessions whose name equals the stored DeviceID, default "0", are shown
            		// at all; the filter settings apply only to these.
            		if(sharedPrefs.getString("DeviceID", "0").equals(s.getName())){


            			if(sharedPrefs.getBoolean("IsFilterOn", false)){

            				// filter is ON and it is combinations!!! 

            				if(!sharedPrefs.getString("spinnerPlace", "- " + getString(R.string.all) + " -").equals("- " + getString(R.string.all) + " -")){

            					// Place filter: the note must equal the chosen place, and the
            					// start must lie within From..To. To defaults to now and From to a
            					// fixed calendar value when unset.
            					if(s.getNote().equals(sharedPrefs.getString("spinnerPlace", null))
            							&&
            							s.getStartMillis() <= sharedPrefs.getLong("SessionFilterTo", System.currentTimeMillis())
            							&& 
            							s.getStartMillis() >= sharedPrefs.getLong("SessionFilterFrom", new GregorianCalendar(2000,1,1).getTimeInMillis())
            							// note is identified, time range is proper
            							){

            						// Unchecked sortUpFromDown inserts at the front, reversing
            						// cursor order; a cursor yielding A, B, C shows C, B, A, while
            						// checked keeps A, B, C.
            						if(!sharedPrefs.getBoolean("sortUpFromDown", false)){

            							sessions.add(0,s);  // if checkbox is UNCHECKED
            						}
            						else sessions.add(s);
            					}

            				}
            				// LOCATION IS SET TO "ALL"
            				else
            				{
            					if(s.getStartMillis() <= sharedPrefs.getLong("SessionFilterTo", System.currentTimeMillis())
            							&& 
            							s.getStartMillis() >= sharedPrefs.getLong("SessionFilterFrom", new GregorianCalendar(2000,1,1).getTimeInMillis())
            							// location doesnt matter, time identified
            							){
            						if(!sharedPrefs.getBoolean("sortUpFromDown", false)){

            							sessions.add(0,s);  // if checkbox is UNCHECKED
            						}
            						else sessions.add(s);
            					}

            				}



            			}
            			else
            			{
            				// filter is OFF!!!!! do NOT check the filter details!

            				if(!sharedPrefs.getBoolean("sortUpFromDown", false)){

            					sessions.add(0,s);  // if checkbox is UNCHECKED
            				}
            				else sessions.add(s);
            			}
            		}

            	}
            	// The cursor is closed only after every row has been copied into Session objects,
            	// since the adapter works from the list, not the cursor.
            	cursor.close();

            	// A new adapter is built per load, so it always wraps the list just built.
            	adapter = new SessionPickerAdapter(getApplicationContext(),sessions);
            	listView.setAdapter(adapter);
            	loadTask = null;
            }
            catch(Exception e){

            }
        }

        // A task cancelled after its query returned gets the cursor here instead of in
        // onPostExecute.
        @Override
        protected void onCancelled(Cursor cursor) {
            if(cursor != null) {
            	cursor.close();
            	}
        }
    }
    
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		database = LaptimerManagerApplication.getManager();

		setContentView(R.layout.picker_activity_layout);
		
		getWindow().getDecorView().setBackgroundColor(Color.BLACK); // removing the ugly flicker grey.
		
		listView = (ListView) findViewById(R.id.listView_picker);
 
        // Flags live on the Session objects in the list, and the adapter is told to redraw so the
        // row shows its new state.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				
				// so if the list-item is clicked:
				
				if(!sessions.get(position).isFlagged()){
				sessions.get(position).flag();}
				else sessions.get(position).unflag();
				
				adapter.notifyDataSetChanged();
				
			}

		});
        
        
        
        
        
        
        Button cancel = (Button) findViewById(R.id.b_picker_cancel);
        Button delete = (Button) findViewById(R.id.b_picker_action);
        Button selectall = (Button) findViewById(R.id.b_picker_selectall);
        
        cancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
        });
        
        // The confirmation is skipped with a toast when nothing is flagged; otherwise the message
        // quotes the flagged count.
        delete.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Integer counter =0;
				for(int i = 0; i<sessions.size();i++){
					if (sessions.get(i).isFlagged()) counter++;
				}
				
				if (counter==0) 
				Toast.makeText(activity,
						getString(R.string.chooseatleast),
						Toast.LENGTH_LONG).show();
				else{

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(getString(R.string.delete_alertdialog1half) + " " + counter.toString() + " "
        		+ getString(R.string.delete_alertdialog2half))
               .setTitle(R.string.delete)
               .setIcon(R.drawable.ic_action_discard)
               .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   
                	   // Recounted while deleting, so the toast reports how many delete calls were
                	   // made.
                	   Integer counter=0; // for the toast.
                	   
       				for(int i =0;i<sessions.size();i++){
    					Session s = sessions.get(i);
    					if(s.isFlagged()){
       						database.deleteSession(s.getId());
       						counter ++;
    					}
    				}
           			
    				// Sent through LocalBroadcastManager, so only receivers inside this app
    				// registered for this action hear that sessions were removed.
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction("com.dormerel.laptimermanager.DATABASE_CHANGED");
    				broadcastManager.sendBroadcast(broadcastIntent);
    				
    				Toast.makeText(activity,
    						counter.toString() + " " + getString(R.string.sessionsweredeleted),
    						Toast.LENGTH_LONG).show();
    				
    				// Closing here means the list is never shown with rows whose database records
    				// are gone.
    				finish();
    				
					}
               });
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                      
                   }
               });

        AlertDialog dialog = builder.create();
        
        dialog.show();

	}
}

        });
		
        selectall.setOnClickListener(new View.OnClickListener(){

			
            @Override
            public void onClick(View v) {
            	// There is no matching clear-all; rows can only be unflagged one by one.
            	for(int i = 0; i<sessions.size();i++){
					
            		sessions.get(i).flag();

            	}

            	// Before the first load there is no adapter to tell.
            	if(adapter != null)
            		adapter.notifyDataSetChanged();
            	
			}
        });
        
        
	}
    
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {
        // Cancelling here means onPostExecute will not run on a paused screen; onCancelled closes
        // any cursor instead, and onResume starts a new load.
        super.onPause();
        if( loadTask != null )
            loadTask.cancel(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadSessions();
    }
    
}
