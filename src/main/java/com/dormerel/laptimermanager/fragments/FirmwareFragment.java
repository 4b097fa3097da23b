/*
 * Shows a fixed list of eight firmware images in a ListView and, when one is tapped, opens
 * DfuActivity with that image's file name in the "path" extra. The tap first stores the file name
 * in selectedPath and then checks the Bluetooth and coarse-location permissions. If they are
 * already held, the activity starts at once. Otherwise a permission request with code 12 is
 * issued, and onRequestPermissionsResult starts the same activity from selectedPath once every
 * permission comes back granted, or shows a toast if any is refused.
 */
package com.dormerel.laptimermanager.fragments;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dormerel.laptimermanager.R;
import com.dormerel.laptimermanager.adapters.FirmwareListAdapter;
import com.dormerel.laptimermanager.dfu.DfuActivity;
import com.dormerel.laptimermanager.model.Firmware;

import java.util.ArrayList;

public class FirmwareFragment extends Fragment {
    /**
     * File name of the last tapped firmware; it is kept in a field because the permission callback
     * arrives later and must launch the update for the same item.
     */
    private String selectedPath = "";

    /**
     * Returns false on the first permission that is not granted. A null context, a null array or
     * an empty array all yield true, so nothing is checked in those cases.
     */
    public static boolean hasPermissions( Context context, String... permissions) {
        if (context != null  && permissions != null)
        {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) !=PackageManager.PERMISSION_GRANTED)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true only when all three permissions are already held; otherwise it starts the
     * asynchronous system request and returns false, leaving the launch to
     * onRequestPermissionsResult.
     */
    private Boolean checkBluetoothPermissions() {

        Boolean result = false;
        String[] btPermissions =
                {
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.ACCESS_COARSE_LOCATION

                };

        // Must equal the case label in onRequestPermissionsResult, or the grant result is ignored
        // and the update never starts.
        int MY_PERMISSION_REQ = 12;

        if (!hasPermissions(getActivity(), btPermissions))
            requestPermissions(btPermissions, MY_PERMISSION_REQ );
        else
            result = true;

        return result;


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        View view =  inflater.inflate(R.layout.firmware_fragment_layout, container, false);

        ArrayList<Firmware> firmwares = new ArrayList<Firmware>();

        // Each entry pairs localized title and description strings with the hex file name that
        // becomes the "path" extra, an icon and a language code; the order here is the display
        // order.
        firmwares.add(new Firmware(getString(R.string.firmware1title), getString(R.string.firmware1desc), "laptimer_fw_108_en_coded.hex", R.drawable.ic_launcher, "EN"));
        firmwares.add(new Firmware(getString(R.string.firmware2title), getString(R.string.firmware2desc), "laptimer_fw_108_hu_coded.hex", R.drawable.ic_launcher, "HU"));
        firmwares.add(new Firmware(getString(R.string.firmware3title), getString(R.string.firmware3desc), "laptimer_fw_108_se_coded.hex", R.drawable.ic_launcher, "SE"));
        firmwares.add(new Firmware(getString(R.string.firmware5title), getString(R.string.firmware5desc), "laptimer_fw_108_fr_coded.hex", R.drawable.ic_launcher, "FR"));
        firmwares.add(new Firmware(getString(R.string.firmware4title), getString(R.string.firmware4desc), "laptimer_fw_108_de_coded.hex", R.drawable.ic_launcher, "DE"));
        firmwares.add(new Firmware(getString(R.string.firmware6title), getString(R.string.firmware6desc), "laptimer_fw_108_sk_coded.hex", R.drawable.ic_launcher, "SK"));
        firmwares.add(new Firmware(getString(R.string.firmware7title), getString(R.string.firmware7desc), "gokart_108_en_coded.hex", R.drawable.goki, "EN"));
        firmwares.add(new Firmware(getString(R.string.firmware8title), getString(R.string.firmware8desc), "gokart_108_hu_coded.hex", R.drawable.goki, "HU"));

        ListView list =  (ListView) view.findViewById(R.id.lv_firmware);
        FirmwareListAdapter adapter = new FirmwareListAdapter(getActivity(),firmwares);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read through the adapter, so the Firmware of the clicked row is
                // used.
                selectedPath = ((Firmware)parent.getItemAtPosition(position)).getFileName();

                if (checkBluetoothPermissions()) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), DfuActivity.class);
                    intent.putExtra("path", selectedPath);
                    startActivity(intent);
                }
            }});

        return view;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {


            case 12: {
                // An empty result array, which the system can deliver when the request is
                // interrupted, is treated as a refusal.
                if (grantResults.length > 0) {

                    boolean allGranted = true;
                    // Every entry must be granted; a single denial among the three permissions
                    // shows the toast instead of launching.
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                        }
                    }


                    if (allGranted) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), DfuActivity.class);
                        intent.putExtra("path", selectedPath);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity(), R.string.permission_not_granted, Toast.LENGTH_LONG).show();
                    }
                } else {

                    Toast.makeText(getActivity(), R.string.permission_not_granted, Toast.LENGTH_LONG).show();

                }
                return;
            }


        }
    }

}
