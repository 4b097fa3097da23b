/*
 * Lets the user read and change a lap timer's settings over Bluetooth by handing each exchange to
 * BluetoothScanActivity. The first press of the save button launches it with TYPE 1 and request
 * code 1. onActivityResult then fills the device info, spinners and name from the returned extras,
 * sets connected and enables the settings container. Later presses store the vehicle type locally
 * per serial and launch TYPE 2 with the edited values, while the PRO dialog launches TYPE 6 with
 * an unlock code. The shown texts, the serial and the connected flag survive recreation through
 * onSaveInstanceState and are restored in onCreateView.
 */
package com.dormerel.laptimermanager.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dormerel.laptimermanager.BluetoothScanActivity;
import com.dormerel.laptimermanager.R;

public class LapTimerConfigFragment extends Fragment {

    Button getProButton;
    Button saveButton;
    EditText configNameEdit;
    EditText vehicleTypeEdit;
    LinearLayout configContainer;
    TextView firmwareVersionText;
    TextView batteryStatusText;
    TextView hardwareVersionText;
    TextView serialNumberText;
    RadioButton tempUnitRadio;
    Spinner freezingTimeSpinner;
    Spinner dragMaxSpinner;
    /**
     * Local store of vehicle type strings keyed by device serial; the TYPE 2 intent does not carry
     * this value.
     */
    SharedPreferences vehicleTypePrefs;
    /**
     * Serial of the read device; it is used as the preferences key and passed back in the TYPE 2
     * intent.
     */
    private String deviceSerial = "";
    /**
     * Decides what the save button does; it is set true only by a successful request-1 result or
     * by restored state, and nothing here sets it back to false.
     */
    Boolean connected = false;

    /**
     * Index i stands for i + 5 seconds, so the device value is shifted by 5 when loaded and when
     * sent; for example, 12 seconds is index 7.
     */
    private static final String[] freezingTimeLabels =
            {
                    "5 sec", "6 sec", "7 sec", "8 sec", "9 sec", "10 sec", "11 sec", "12 sec",
                    "13 sec", "14 sec", "15 sec", "16 sec", "17 sec", "18 sec", "19 sec", "20 sec",
                    "21 sec", "22 sec", "23 sec", "24 sec", "25 sec", "26 sec", "27 sec", "28 sec",
                    "29 sec", "30 sec"
            };
    /**
     * The device's dragmax value is used directly as an index into this array, and the selected
     * index is sent back unchanged.
     */
    private static final String[] dragMaxLabels =
            {
                    "0-50 km/h", "0-100 km/h", "0-200 km/h", "0-30 mph", "0-60 mph", "0-120 mph", "0-125 mph"
            };

    /**
     * Asks for a 12-character code and, when exactly 12 are entered, launches
     * BluetoothScanActivity with TYPE 6 and the code under request code 2.
     */
    private void showActivationCodeDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setTitle(getString(R.string.enterActivationCode));
        dialogBuilder.setMessage(getString(R.string.activationCodeBuyingDetails));

        final EditText activationCodeEdit = new EditText(getActivity());
        activationCodeEdit.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Only lowercase letters and digits can be typed; with the length filter below, the field
        // holds at most 12 of them.
        activationCodeEdit.setKeyListener( DigitsKeyListener.getInstance("abcdefghijklmnopqrstuvwxyz1234567890"));
        activationCodeEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        activationCodeEdit.requestFocus();
        InputFilter[] lengthFilters = new InputFilter[]{
                new InputFilter.LengthFilter(12)
        };
        activationCodeEdit.setFilters(lengthFilters);
        dialogBuilder.setView(activationCodeEdit);

        dialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // The filter caps the length but cannot force it, so a shorter code is rejected
                // here with a toast and no launch.
                if (activationCodeEdit.getText().toString().length() != 12) {
                    Toast.makeText(getActivity(), getString(R.string.code_short), Toast.LENGTH_SHORT).show();
                }
                else {
                    Intent i = new Intent();
                    i.setClass(getActivity(), BluetoothScanActivity.class);
                    i.putExtra("TYPE", 6);
                    i.putExtra("unlock_code", activationCodeEdit.getText().toString());
                    startActivityForResult(i, 2);
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // Uses configNameEdit's window token to hide the keyboard that was forced
                    // visible for the dialog.
                    imm.hideSoftInputFromWindow(configNameEdit.getWindowToken(), 0);
                }
            }
        });

        dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(configNameEdit.getWindowToken(), 0);
            }
        });

        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });


        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();

        // Cleared after show() so that the window exists; without removing these flags the
        // dialog's EditText may not receive the soft keyboard.
        dialog.getWindow().
                clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(activationCodeEdit, InputMethodManager.SHOW_IMPLICIT);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        activationCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Pressing Done on the keyboard runs the same validation and launch as the OK
                // button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    handled = true;
                }
                return handled;
            }
        });
    }

    // Recursively enables or disables every child view of the given group
    private void setChildrenEnabled(boolean enabled, ViewGroup rootView) {
        for(int i=0; i<rootView.getChildCount(); i++) {
            View v = rootView.getChildAt(i);
            // Nested groups are descended into but are not disabled themselves; only leaf views
            // change state.
            if (v instanceof ViewGroup) {
                setChildrenEnabled(enabled, (ViewGroup) v);
            } else {
                v.setEnabled(enabled);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the read result (request code 1) updates the screen; results for request code 2
        // from save or activation are not handled here.
        if (requestCode == 1) {

            if (resultCode == Activity.RESULT_OK) {
                deviceSerial = data.getStringExtra("serial");

                // A true licence_stat hides the get-PRO button and appends PRO to the firmware
                // text; a missing extra counts as false.
                if ( data.getBooleanExtra("licence_stat", false) ) {
                    getProButton.setVisibility(View.GONE);
                    firmwareVersionText.setText(getString(R.string.firmwareVersion) + " " + data.getStringExtra("firmware") + " PRO");
                } else {
                    getProButton.setVisibility(View.VISIBLE);
                    firmwareVersionText.setText(getString(R.string.firmwareVersion) + " " + data.getStringExtra("firmware"));
                }
                hardwareVersionText.setText( getString(R.string.hardwareVersion) + " " + data.getStringExtra("hardware") );
                configNameEdit.setText(data.getStringExtra("devicename"));
                // The vehicle type comes from local preferences for this serial, and is empty if
                // none was saved.
                vehicleTypeEdit.setText(vehicleTypePrefs.getString(deviceSerial, ""));
                String status = "";
                // battstat defaults to 1 when absent; 1 shows the ok text in green, and any other
                // value shows the replace text in red.
                if ( data.getIntExtra("battstat",1) == 1 ) {
                    status = getString(R.string.ok);
                } else {
                    status = getString(R.string.replaceneeded);
                }
                batteryStatusText.setText( status );
                if ( data.getIntExtra("battstat",1) == 1 ) {
                    batteryStatusText.setTextColor(Color.GREEN);
                } else {
                    batteryStatusText.setTextColor(Color.RED);
                }
                serialNumberText.setText( getString(R.string.serialNumber) + " " + deviceSerial);

                // For a fresh fragment the adapters are set only here and not at creation, so the
                // spinners stay empty until a device is read.
                freezingTimeSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, freezingTimeLabels));
                dragMaxSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, dragMaxLabels));
                // Subtracting 5 maps seconds to an index: the default 5 gives index 0 (5 sec), and
                // 30 gives 25 (30 sec).
                freezingTimeSpinner.setSelection(data.getIntExtra("freezingtime", 5) - 5);
                dragMaxSpinner.setSelection(data.getIntExtra("dragmax", 1));
                // Checks the radioF button when tempunit is 1, which is also the default; any
                // other value leaves it unchecked.
                tempUnitRadio.setChecked(data.getIntExtra("tempunit", 1) == 1);

                connected = true;
                if (connected) {
                    saveButton.setText(getString(R.string.saveChanges));
                }

                // Re-enables the controls that onCreateView disabled while no device had been
                // read.
                setChildrenEnabled(true, configContainer);

            }
        }



    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {



        View view =  inflater.inflate(R.layout.laptimerconfig_layout, container, false);


                getProButton = (Button) view.findViewById(R.id.b_get_pro);
        saveButton = (Button) view.findViewById(R.id.b_connect_save);
        configNameEdit = (EditText) view.findViewById(R.id.et_config_name);
        vehicleTypeEdit = (EditText) view.findViewById(R.id.et_config_vehicle_type);
        configContainer = (LinearLayout) view.findViewById(R.id.config_container_layout);
        firmwareVersionText = (TextView) view.findViewById(R.id.tv_config_firmwareversion);
        serialNumberText = (TextView) view.findViewById(R.id.tv_config_serialnumber);
        hardwareVersionText = (TextView) view.findViewById(R.id.tv_config_hardwareversion);
        batteryStatusText = (TextView) view.findViewById(R.id.tv_config_batterystat);
        freezingTimeSpinner = (Spinner) view.findViewById(R.id.spinner_config_freezing_time);
        dragMaxSpinner = (Spinner) view.findViewById(R.id.spinner_config_dragmax);
        tempUnitRadio = (RadioButton) view.findViewById(R.id.radioF);

        // Opened on each view creation; the same instance is read in onActivityResult and written
        // by the save button.
        vehicleTypePrefs =  getActivity().getSharedPreferences("device_vehicle_type", Context.MODE_PRIVATE);


        // Drops the characters _ , ; from any input, a single key as well as a paste or a whole
        // composing word such as "a_b".
        InputFilter filter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                // (?s) lets . match line breaks, so pasted multi-line text is checked too.
                // Returning null keeps the input unchanged, while returning a string replaces the
                // inserted range with it, so "a,b" becomes "ab".
                if (source != null && source.subSequence(start, end).toString().matches("(?s).*[_,;].*")) {
                    return source.subSequence(start, end).toString().replaceAll("[_,;]", "");
                }
                return null;
            }
        };


        // The character filter runs before the 13-character length limit.
        configNameEdit.setFilters(new InputFilter[] { filter, new InputFilter.LengthFilter(13)} );

        // Restores only the texts, flag and serial put in the bundle by onSaveInstanceState;
        // spinner selections and the radio state are not part of it.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            connected = savedInstanceState.getBoolean("CONNECTED");
            firmwareVersionText.setText(savedInstanceState.getCharSequence("fw"));
            hardwareVersionText.setText(savedInstanceState.getCharSequence("hw"));
            batteryStatusText.setText(savedInstanceState.getCharSequence("batt"));
            serialNumberText.setText(savedInstanceState.getCharSequence("serialtext"));
            saveButton.setText(savedInstanceState.getCharSequence("button"));
            deviceSerial  = savedInstanceState.getString("serial");
            // Text color is not saved, so it is rebuilt by comparing the restored battery text
            // with the ok string.
            if ( batteryStatusText.getText().equals(getString(R.string.ok)) ) {
                batteryStatusText.setTextColor(Color.GREEN);
            } else {
                batteryStatusText.setTextColor(Color.RED);
            }
        }

        // With no device read, every control in the container is disabled; after a restore with
        // connected true, the spinner adapters are rebuilt because they are not saved.
        if ( !connected ) {
            setChildrenEnabled(false, configContainer);
        } else {
            freezingTimeSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, freezingTimeLabels));
            dragMaxSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, dragMaxLabels));
        }



        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {




                // The first press reads the device (TYPE 1, request 1); once connected, the same
                // button saves.
                if(!connected) {

                    Intent i = new Intent();
                    i.setClass(getActivity(), BluetoothScanActivity.class);
                    i.putExtra("TYPE", 1);
                    startActivityForResult(i, 1);
                } else {

                    // commit() writes synchronously, so the vehicle type is stored before the scan
                    // activity starts.
                    SharedPreferences.Editor editor = vehicleTypePrefs.edit();
                    editor.putString(deviceSerial, vehicleTypeEdit.getText().toString());
                    editor.commit();

                    Intent i = new Intent();
                    i.setClass(getActivity(), BluetoothScanActivity.class);
                    i.putExtra("TYPE", 2);
                    i.putExtra("dragmax", dragMaxSpinner.getSelectedItemPosition());
                    // Adds 5 back to turn the spinner index into seconds; for example, index 7
                    // sends 12.
                    i.putExtra("freezing", freezingTimeSpinner.getSelectedItemPosition() + 5);
                    i.putExtra("newname", configNameEdit.getText().toString());
                    // Sent as a boolean, while the device reports the unit as an int where 1 means
                    // this button is checked.
                    i.putExtra("temp_unit", tempUnitRadio.isChecked());
                    i.putExtra("serial", deviceSerial);
                    startActivityForResult(i, 2);
                }
            }
        });

        getProButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActivationCodeDialog();
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreateView; the displayed texts are saved so
        // that a recreated view shows the same device without reading it again.
        outState.putBoolean("CONNECTED", connected);
        outState.putCharSequence("fw", firmwareVersionText.getText());
        outState.putCharSequence("hw", hardwareVersionText.getText());
        outState.putCharSequence("batt", batteryStatusText.getText());
        outState.putCharSequence("serialtext", serialNumberText.getText());
        outState.putCharSequence("button", saveButton.getText());
        outState.putString("serial", deviceSerial);
        super.onSaveInstanceState(outState);
    }


}
