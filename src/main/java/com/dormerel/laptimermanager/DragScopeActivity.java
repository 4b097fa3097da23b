/*
 * Full-screen host for one drag's DragGraphFragment, which the lister starts when it has no
 * details pane. The fragment is built from a copy of the launch extras. The same fade pair
 * animates leaving by Back or by Up.
 */
package com.dormerel.laptimermanager;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.dormerel.laptimermanager.dragfragments.DragGraphFragment;

public class DragScopeActivity extends FragmentActivity {
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.session_details_activity);
        // During initial setup, plug in the details fragment.
        if (savedInstanceState == null && this.getIntent().getExtras() != null) {
            // On recreation the fragment manager restores the fragment, so it is added only
            // without saved state, and without extras nothing is added at all.
            Bundle b = new Bundle(this.getIntent().getExtras());
            DragGraphFragment fragment = DragGraphFragment.fromArguments(b);
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            ft.add(R.id.SessionDetailsFragmentContainer2, fragment);
            ft.commit();
        }
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        this.getActionBar().setIcon(R.drawable.menu_drag);
		this.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // Respond to the action bar's Up/Home button
	            NavUtils.navigateUpFromSameTask(this);
	    		// Set right after navigating so the fade pair replaces the default transition.
	    		overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
}
