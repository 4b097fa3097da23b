/*
 * Shows a full-screen splash image, then opens MenuActivity and closes itself. A background thread
 * waits up to 1500 ms in 100 ms steps, and a tap on the image, any key or any touch clears the
 * wait flag so the menu opens at the next step.
 */
package com.dormerel.laptimermanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class SplashActivity extends Activity{

	/**
	 * Volatile so the waiting thread sees writes made by the UI-thread handlers.
	 */
	volatile boolean keepWaiting = true;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);  // makes fullscreen

		setContentView(R.layout.activity_splash);
		
		final ImageView iv = (ImageView)findViewById(R.id.splashIV);
		iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keepWaiting = false;                
            }
         });
		
		// Start timer and launch main activity
		Thread splashThread = new Thread() {
			
			@Override
			public void run() {
				try {
					int waited = 0;
					// Splash screen pause time
					while (keepWaiting && waited < 1500) {
						sleep(100);
						waited += 100;
					}
					Intent intent = new Intent();
					intent.setClass(SplashActivity.this
							.getApplicationContext(), MenuActivity.class);
					startActivity(intent);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs even if starting the menu fails, so Back never returns to the splash.
				finish();
				
			}
		};
		splashThread.start();

	} 
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
		super.onKeyUp(keyCode, event);
		 keepWaiting = false;                
		 return true;
	}
	
	public boolean onTouchEvent(MotionEvent ev) {
	    super.onTouchEvent(ev);
	    keepWaiting = false;                
	    return true; 
	}
}
