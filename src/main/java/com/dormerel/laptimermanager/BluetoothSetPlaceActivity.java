/*
 * Lets the user type or pick a place name and returns it to the caller as the "PLACE" extra with
 * RESULT_OK. Suggestions come from the comma-separated "list_of_places" preference. The field
 * starts with the last saved value, which savePlace writes back to "last_set_places". onCreate
 * presets the result to RESULT_CANCELED, so leaving any other way reports a cancel.
 */
package com.dormerel.laptimermanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

public class BluetoothSetPlaceActivity extends Activity implements View.OnKeyListener {
	Button saveButton;
	AutoCompleteTextView placeInput;
	SharedPreferences prefs;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth_give_name_activity_layout);
		saveButton = (Button) this.findViewById(R.id.b_givename);
		placeInput = (AutoCompleteTextView) this.findViewById(R.id.actv_givename);
		placeInput.setOnKeyListener(this);
		prefs = this.getSharedPreferences("filter_prefs", Context.MODE_PRIVATE);
		// An empty or missing "list_of_places" splits into one empty suggestion, while "a,b" gives
		// the two entries "a" and "b".
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, prefs.getString("list_of_places", "").split(","));
		placeInput.setAdapter(adapter);
		String lastset = prefs.getString("last_set_places", "");
		placeInput.setText(lastset);
		saveButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				savePlace();
			}
		});
	    // Drops '_', ',' and ';' from any inserted text, a single key or a paste; a comma would
	    // split the saved place list.
	    InputFilter filter = new InputFilter() { 
	    	@Override
	        public CharSequence filter(CharSequence src, int start, 
	        		int end, Spanned dst, int dstart, int dend) {
	    		String SYMBOLS = "_,;";
	            // Returning null keeps the inserted text as it is; otherwise only the symbols are
	            // removed, so typing "a_b" inserts "ab".
	            if(src!=null && src.subSequence(start, end).toString().matches("(?s).*[" + SYMBOLS + "].*"))
	                return src.subSequence(start, end).toString().replaceAll("[" + SYMBOLS + "]", "");
	            return null; 
	        } 
	    }; 
	    placeInput.setFilters(new InputFilter[] { filter });
	    // This is the default result, replaced only by savePlace.
	    setResult(Activity.RESULT_CANCELED, new Intent());
	}
	private void savePlace(){
    	// The launching intent is reused as result data, so any extras the caller put in travel
    	// back alongside PLACE.
    	Intent data = getIntent();
		data.putExtra("PLACE", placeInput.getText().toString());
		setResult(Activity.RESULT_OK, data);
	    SharedPreferences.Editor prefEditor = prefs.edit();
	    prefEditor.putString("last_set_places", placeInput.getText().toString());
	    // commit writes synchronously before finish, so the value is stored by the time the
	    // activity is next created.
	    prefEditor.commit();
		finish();
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		AutoCompleteTextView view = (AutoCompleteTextView) v;
		if(keyCode == EditorInfo.IME_ACTION_SEARCH || keyCode == EditorInfo.IME_ACTION_DONE
				|| (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
			savePlace();
		}
		// Returning false lets the text view handle the key as well.
		return false;
	}
}
