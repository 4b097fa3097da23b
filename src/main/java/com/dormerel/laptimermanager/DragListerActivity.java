package com.dormerel.laptimermanager;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.a.i;
import android.support.v4.a.r;
import android.support.v4.a.y;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.dormerel.laptimermanager.dragfragments.DragGraphFragment;
import com.dormerel.laptimermanager.dragfragments.DragListFragment;
import com.dormerel.laptimermanager.dragfragments.DragOpenerFragment;
import com.dormerel.laptimermanager.model.Run;

/**
 * Shows the drag list, with the graph in a side pane when the layout has one, or in its own
 * activity when it does not.
 */
public class DragListerActivity extends i implements DragListFragment.SessionSelectListener {
	private ViewGroup detailsContainer;
	@Override
	public void onSessionSelected(Run item) {
		if(detailsContainer != null){
			// Replaces the detail pane's fragment with the selected drag's graph and commits.
			r ft = this.f().a();
			ft.b(R.id.DragDetailsFragmentContainer, DragGraphFragment.newInstance(item));
			ft.b();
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
        	// After recreation the saved flag is always false, so the opener fragment is added
        	// only on a fresh launch from the menu.
        	if(savedInstanceState.getBoolean("LAUCH_FROM_MENU") && this.getIntent().getBooleanExtra("LAUCH_FROM_MENU", false) && detailsContainer != null){
	        	r ft = this.f().a();
				ft.b(R.id.DragDetailsFragmentContainer, new DragOpenerFragment());
				ft.b();
			}
        } else {
			if(this.getIntent().getBooleanExtra("LAUCH_FROM_MENU", false) && detailsContainer != null){
				r ft = this.f().a();
				ft.b(R.id.DragDetailsFragmentContainer, new DragOpenerFragment());
				ft.b();
			}
        }
	}
	@Override
	public void onSaveInstanceState(Bundle outState){
		// Stored as false so a rotation does not add the opener fragment again over a chosen
		// graph.
		outState.putBoolean("LAUCH_FROM_MENU", false);
		super.onSaveInstanceState(outState);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			y.a(this);
			ok = true;
		}
		if(!ok) ok = super.onOptionsItemSelected(item);
		return ok;
	}
}
