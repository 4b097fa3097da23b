/*
 * Full-screen host for the session details fragment, built from the extras of the launching
 * intent. The fragment is added only on first creation, and a recreated activity relies on the
 * fragment manager to restore it. Back and Up both leave with a fade animation.
 */
package com.dormerel.laptimermanager;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.dormerel.laptimermanager.laptimefragment.SessionDetailsFragment;

public class SessionDetailsActivity extends FragmentActivity {
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);		
	}
	 
	

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.session_details_activity);

        // After a configuration change the fragment manager restores the fragment itself, so
        // adding it again would stack a second copy. Without extras the container stays empty.
        if(savedInstanceState == null && getIntent().getExtras() != null) {

            // A copy of the extras is passed, so the fragment's arguments are separate from the
            // intent's own bundle.
            SessionDetailsFragment fragment = SessionDetailsFragment.fromArguments(
                    new Bundle(getIntent().getExtras()));

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.SessionDetailsFragmentContainer2, fragment);
            transaction.commit();
        }
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setIcon(R.drawable.stopwatch1);
    }
	
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
           
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                NavUtils.navigateUpFromSameTask(this);
                // The transition is applied right after navigating up so it replaces the default
                // animation.
                overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
