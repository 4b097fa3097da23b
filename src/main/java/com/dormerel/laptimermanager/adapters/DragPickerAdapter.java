/*
 * Builds the rows of the drag picker. For each position it inflates drag_picker_list_layout,
 * writes the Run's number, range label, start time and note into text fields, and ticks the
 * checkbox from the Run's marked flag. Unlike the drag list row, the range field shows only the
 * label, without the formatted time. The Run list and context come from the constructor and are
 * read on every getView call.
 */
package com.dormerel.laptimermanager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dormerel.laptimermanager.R;
import com.dormerel.laptimermanager.model.Run;

import java.util.ArrayList;
import java.util.List;

/**
 * Class responsible for controlling how the Drag Picker looks like
 */
public class DragPickerAdapter extends BaseAdapter {
    /**
     * Held by reference, so marking a Run elsewhere shows up here after the adapter is notified of
     * the change.
     */
    private final List<Run> drags;
    private Context context;

    /**
     * Constructor of the ListAdapter class
     *
     * @param context  Context of application
     * @param drags    List of drags downloaded from database
     */
    public DragPickerAdapter(Context context, ArrayList<Run> drags) {
        this.drags = drags;
        this.context = context;
    }

    @Override
    public int getCount() {
        return drags.size();
    }

    @Override
    public Object getItem(int position) {
        return drags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        Run run = drags.get(position);

        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call and replaces the passed-in view, so each field is
        // set fresh from the Run.
        rowView = inflater.inflate(R.layout.drag_picker_list_layout, null);

        TextView tv;
        tv = (TextView) rowView.findViewById(R.id.tvDragNumP);
        tv.setText(run.getNumber().toString());

        tv = (TextView) rowView.findViewById(R.id.tvDragToP);
        tv.setText(run.getRangeLabel());

        tv = (TextView) rowView.findViewById(R.id.tvDragDateP);
        // The stored context, not the parent's, is handed to the Run for formatting the start
        // time.
        tv.setText(run.formatStartTime(context));

        tv = (TextView) rowView.findViewById(R.id.tvDragPlaceP);
        tv.setText(run.getNote());

        CheckBox chBox = (CheckBox) rowView.findViewById(R.id.checkBoxDragP);
        // The checkbox only mirrors isMarked; nothing in this adapter writes a tick back to the
        // Run.
        chBox.setChecked(run.isMarked());

        return rowView;
    }

}
