/*
 * Turns a list of Firmware entries into rows. Each getView call inflates firmware_layout and fills
 * a title, a description, an image taken from the entry's resource id and a text label for that
 * image. The count and the items come straight from the list given to the constructor, and the
 * position serves as the item id.
 */
package com.dormerel.laptimermanager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormerel.laptimermanager.R;
import com.dormerel.laptimermanager.model.Firmware;

import java.util.ArrayList;

/**
 * Adapter class for the Firmware Fragment
 */
public class FirmwareListAdapter extends BaseAdapter {
    /**
     * The caller's list, not a copy; the context passed to the constructor is not stored at all.
     */
    private final ArrayList<Firmware> firmwares;

    /**
     * Constructor
     *
     * @param context         context of the application
     * @param firmwares List of firmwares that the user can choose from
     */
    public FirmwareListAdapter(Context context, ArrayList<Firmware> firmwares) {
        this.firmwares = firmwares;
    }

    @Override
    public int getCount() {
        return firmwares.size();
    }

    @Override
    public Object getItem(int position) {
        return firmwares.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they are only stable while the list keeps its order.
        return position;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        Firmware firmware = firmwares.get(position);

        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent on every call, so a fresh row is built and the passed-in view is
        // discarded.
        rowView = inflater.inflate(R.layout.firmware_layout, null);

        TextView tvFirmwareTitle = (TextView) rowView.findViewById(R.id.tvFirmwareTitle);
        tvFirmwareTitle.setText(firmware.getTitle());

        TextView tvFirmwareDesc = (TextView) rowView.findViewById(R.id.tvFirmwareDesc);
        tvFirmwareDesc.setText(firmware.getDescription());

        ImageView ivFirmware = (ImageView) rowView.findViewById(R.id.ivFirmware);
        // The entry supplies an int resource id, which the image view resolves and loads itself.
        ivFirmware.setImageResource(firmware.getImageResId());

        TextView tvFirmwareIconText = (TextView) rowView.findViewById(R.id.tvFirmwareIconText);
        tvFirmwareIconText.setText(firmware.getIconText());

        return rowView;
    }
}
