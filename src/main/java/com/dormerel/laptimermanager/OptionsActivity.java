/*
 * Shows three option pages in a ViewPager whose positions are tied to three action bar tabs.
 * Selecting a tab moves the pager, and swiping the pager selects the matching tab, so each side
 * drives the other by position. Leaving through Back or Up plays the same fade animation pair.
 */
package com.dormerel.laptimermanager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.dormerel.laptimermanager.adapters.SessionPagerAdapter;

public class OptionsActivity extends Activity implements ActionBar.TabListener{
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The transition must be set right after the back action to replace the default exit
		// animation.
		overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);		
	}

	private ViewPager pager;
	private SessionPagerAdapter pagerAdapter;
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.options_main_layout);



		getActionBar().setDisplayHomeAsUpEnabled(true);



		pager = (ViewPager) findViewById(R.id.pager);
		actionBar = getActionBar();

		pagerAdapter = new SessionPagerAdapter(getFragmentManager());
		// Pages within three positions of the current one stay alive, so swiping between these
		// tabs does not rebuild their fragments.
		pager.setOffscreenPageLimit(3);
		pager.setAdapter(pagerAdapter);

		// setting action bar stuff
		actionBar.setHomeButtonEnabled(true);
		// Tab mode must be set before adding tabs, or the tabs are not shown in the action bar.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Options Action Icon
		actionBar.setIcon(R.drawable.gear);

		// Add Tabs
		actionBar.addTab(actionBar.newTab().setText(getString(R.string.laptimerconfig))
				.setTabListener(this));
		// Tabs get positions 0, 1, 2 in the order added, and these are used directly as pager page
		// indices, so the adapter's pages must follow the same order.
		actionBar.addTab(actionBar.newTab().setText(getString(R.string.firmwareupgrade))
				.setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(getString(R.string.appconfig))
				.setTabListener(this));
		
		

		// Listener for swipe effect
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the selected tab in step with a swipe; onTabSelected then asks the pager
				// for the page it already shows.
				actionBar.setSelectedNavigationItem(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}




	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The tab's position is passed straight to the pager as the page index.
		pager.setCurrentItem(tab.getPosition());
	}
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown. Use NavUtils to allow users
			// to navigate up one level in the application structure.
			NavUtils.navigateUpFromSameTask(this);
			// Matches the animation used for Back so both exits look the same.
			overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}



}
