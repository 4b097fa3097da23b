/*
 * Home screen that routes to the lap-time, drag-time, options and help screens and runs
 * first-launch chores. A single click listener switches on the clicked view's id to pick the
 * target. On each launch, onCreate also reads the default shared preferences to decide whether to
 * show the what's-new screen, ask for a user name, or seed demo data. Each chore is gated by a
 * stored flag or value, so it recurs only while that flag or value is unset.
 */
package com.dormerel.laptimermanager;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.dormerel.laptimermanager.model.DemoDataSeeder;

/**
 * The MenuActivity. The home screen of the app.
 */
public class MenuActivity extends Activity{


	/**
	 * Lets the anonymous listener below reach the activity when building animation options.
	 */
	private Activity activity = this;
	OnClickListener menuClickListener = new OnClickListener() {
		public void onClick(View v) {
			// Built on every click but passed only to the lap and drag launches, which open with
			// the zoom animation; options uses the fade pair and help the default transition.
			ActivityOptions opts = ActivityOptions.makeCustomAnimation(
					activity, R.anim.zoom_enter, R.anim.zoom_enter);
			switch (v.getId()) {
			case R.id.laptimes_b:
				Intent intentLap = new Intent().setClass(
						getApplicationContext(), SessionLaptimeActivity.class);
				// The extra tells the target it was opened from this menu; the drag branch sets
				// the same key.
				intentLap.putExtra("LAUCH_FROM_MENU", true);
				startActivity(intentLap, opts.toBundle());
				break;
			case R.id.dragtimes_b:
				Intent intent = new Intent().setClass(getApplicationContext(),
						DragListerActivity.class);
				intent.putExtra("LAUCH_FROM_MENU", true);
				startActivity(intent, opts.toBundle());
				break;

			case R.id.options_b:
				Intent intentPref = new Intent().setClass(
						getApplicationContext(), OptionsActivity.class);
				startActivity(intentPref);
				overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
				break;
				
			case R.id.imageView_help:
				Intent intentHelp = new Intent().setClass(
						getApplicationContext(), HelpActivity.class);
				startActivity(intentHelp);
				break;
							
			default:
				break;

			}

		}
		
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);							
		setContentView(R.layout.main_menu_layout);
		
		Button btnLaptimes= (Button)findViewById(R.id.laptimes_b);
		Button btnDragtimes = (Button)findViewById(R.id.dragtimes_b);				
		Button btnOptions = (Button)findViewById(R.id.options_b);
		
		// Loaded from the assets folder; the three menu buttons share this one Typeface.
		Typeface customFont = Typeface.createFromAsset(getAssets(), "STRAIGHT_SPEEDY_FONT.ttf");
		btnLaptimes.setTypeface(customFont);
		btnDragtimes.setTypeface(customFont);
		btnOptions.setTypeface(customFont);
			
		btnLaptimes.setOnClickListener(menuClickListener);
		btnDragtimes.setOnClickListener(menuClickListener);
		btnOptions.setOnClickListener(menuClickListener);
		
		ImageView helpImage = (ImageView)findViewById(R.id.imageView_help);
		helpImage.setOnClickListener(menuClickListener);
		
		//--- WHATS NEW DIALOG --- //
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		String versionName = "";
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(),0);
			versionName = pinfo.versionName;
		} catch (Exception e) {}
		
		// The flag is keyed by the version name, so the what's-new screen appears once per
		// version: on the first start under a new versionName the key is missing, the flag is set
		// and committed, then the screen opens.
		if (!sharedPref.getBoolean(versionName, false)) {	  
			editor.putBoolean(versionName,true);
			editor.commit();
			Intent intentShowVersion = new Intent();
			intentShowVersion.setClass(this, WhatsNewActivity.class);
			startActivity(intentShowVersion);  
		}
		
		//-- ASK FOR THE USERNAME THE FIRST TIME
		if (sharedPref.getString("user_name", "").equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.pref_title_username));
			builder.setMessage(getString(R.string.pref_summary_username));
			final EditText input = new EditText(this);
			builder.setView(input);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// Whatever is typed is saved, so leaving the field blank keeps the check above
					// true and the prompt returns on the next onCreate.
					String value = input.getText().toString();
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putString("user_name",value);
					editor.commit();
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing.
				}
			});
			builder.show();
			
		}
		
		// Demo data is written once; the flag is committed after seeding, on the same editor used
		// for the version flag.
		if(!sharedPref.getBoolean("DEMO_DATA", false)) {
			DemoDataSeeder.seedDemoData(this); 
			editor.putBoolean("DEMO_DATA", true);
        	editor.commit();
		}

		
    }
		
		
			

	
}
