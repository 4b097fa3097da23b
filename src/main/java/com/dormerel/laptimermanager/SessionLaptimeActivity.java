package com.dormerel.laptimermanager;

import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.dormerel.laptimermanager.laptimefragment.SessionDetailsFragment;
import com.dormerel.laptimermanager.laptimefragment.SessionLaptimesFragment;
import com.dormerel.laptimermanager.laptimefragment.SessionListFragment;
import com.dormerel.laptimermanager.model.Session;

/**
 * Shows the session list and, on wide layouts, the details beside it; otherwise details open in
 * SessionDetailsActivity.
 */
public class SessionLaptimeActivity extends FragmentActivity implements SessionListFragment.OnSessionSelectedListener{


	private ViewGroup detailsContainer;

	@Override
	public void onSessionSelected(Session session) {
		// The container exists only in layouts with a details pane, so its presence decides
		// between pane and new activity.
		if(detailsContainer != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.SessionDetailsFragmentContainer, 
					SessionDetailsFragment.newInstance(session));
			transaction.commit();


		} else {

			// The options built here are never passed to startActivity, so the fade below is the
			// animation that runs.
			ActivityOptions.makeCustomAnimation(this, R.anim.zoom_enter, R.anim.zoom_enter);

			// If there's no container for details view, launch a separate activity instead.
			Intent detailsActivityIntent = new Intent(this, SessionDetailsActivity.class);
			detailsActivityIntent.putExtra("session", session);


			startActivity(detailsActivityIntent);
			overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.session_laptimes_activity_layout);

		this.detailsContainer = (ViewGroup) findViewById(R.id.SessionDetailsFragmentContainer);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(R.drawable.stopwatch1);

		getWindow().getDecorView().setBackgroundColor(Color.BLACK); // removing the ugly flicker grey.

		// Bundle given to activity so that theres no need to add new fragment.
		if(savedInstanceState!=null){
			// onSaveInstanceState always stores false, so this branch never runs and restored
			// fragments are kept as they were.
			if(savedInstanceState.getBoolean("LAUCH_FROM_MENU")){
				if(getIntent().getBooleanExtra("LAUCH_FROM_MENU",false)){
					if (this.detailsContainer != null) {	
						FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
						transaction.replace(R.id.SessionDetailsFragmentContainer, 
								new SessionLaptimesFragment());
						transaction.commit();
					}
				}
			}
		}
		else{ // no bundle is given to us
			// Launching from the menu fills the details pane with the laptimes fragment; on narrow
			// layouts nothing is added.
			if(getIntent().getBooleanExtra("LAUCH_FROM_MENU", false))
				if (this.detailsContainer != null) {
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.SessionDetailsFragmentContainer, 
							new SessionLaptimesFragment());
					transaction.commit();
				}

		}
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
	public void onSaveInstanceState(Bundle outState) {
		// Written so that a recreated activity does not replace its restored fragment again.
		outState.putBoolean("LAUCH_FROM_MENU", false);
		super.onSaveInstanceState(outState);
	}


}
