/*
 * Shows a version news screen with a fade-in transition, and its OK button simply closes it.
 */
package com.dormerel.laptimermanager;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class WhatsNewActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Called before the content is set so the fade replaces the default entry animation.
		overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
		
		setContentView(R.layout.whats_new_in_this_version_layout);
		
		Button ok = (Button) findViewById(R.id.b_whats_new_ok);
        ok.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
				}
        	});
            
        
	}

}
