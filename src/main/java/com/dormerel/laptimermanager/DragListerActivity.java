/*
 * Hosts the drag list, whose DragListFragment reports the chosen run through onSessionSelected.
 * When the layout has the details container, the run's DragGraphFragment replaces whatever fills
 * that pane. Otherwise DragScopeActivity is started with the run as the "drag" extra. A
 * DragOpenerFragment fills the pane only on a first launch that carries the "LAUCH_FROM_MENU"
 * extra.
 */
package com.dormerel.laptimermanager;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.dormerel.laptimermanager.dragfragments.DragGraphFragment;
import com.dormerel.laptimermanager.dragfragments.DragListFragment;
import com.dormerel.laptimermanager.dragfragments.DragOpenerFragment;
import com.dormerel.laptimermanager.model.Run;

public class DragListerActivity extends FragmentActivity implements DragListFragment.SessionSelectListener {
	private ViewGroup detailsContainer;
	@Override
	public void onSessionSelected(Run item) {
		// Whether the details container exists in the inflated layout decides between the two-pane
		// and the single-pane path.
		if(detailsContainer != null){
			FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.DragDetailsFragmentContainer, DragGraphFragment.newInstance(item));
			ft.commit();
		} else {
			Intent intent = new Intent(this, DragScopeActivity.class);
			intent.putExtra("drag", item);
			startActivity(intent);
			overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
		}		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.drag_listviewer_activity);
		
		detailsContainer = (ViewGroup) this.findViewById(R.id.DragDetailsFragmentContainer);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		this.getActionBar().setIcon(R.drawable.menu_drag);
		this.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        if(savedInstanceState != null){
        	// onSaveInstanceState always stores false, so this test never passes on recreation,
        	// and the pane keeps whatever fragment the manager restored.
        	if(savedInstanceState.getBoolean("LAUCH_FROM_MENU") && this.getIntent().getBooleanExtra("LAUCH_FROM_MENU", false) && detailsContainer != null){
	        	FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.DragDetailsFragmentContainer, new DragOpenerFragment());
				ft.commit();
			}
        } else {
			if(this.getIntent().getBooleanExtra("LAUCH_FROM_MENU", false) && detailsContainer != null){
				FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.DragDetailsFragmentContainer, new DragOpenerFragment());
				ft.commit();
			}
        }
	}
	@Override
	public void onSaveInstanceState(Bundle outState){
		// Saving false keeps a recreated activity from replacing the restored detail fragment with
		// the opener.
		outState.putBoolean("LAUCH_FROM_MENU", false);
		super.onSaveInstanceState(outState);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			ok = true;
		}
		// Items other than Home are passed to the superclass.
		if(!ok) ok = super.onOptionsItemSelected(item);
		return ok;
	}
}
