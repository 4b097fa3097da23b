/*
 * Supplies the rows of the drag list view from a list of Run objects. The list widget asks
 * getCount for the size, then calls getView for each visible position, which inflates
 * drag_list_layout and fills four text fields from the Run at that index. Because the list is the
 * caller's own object, changes to it appear once the adapter is told its data changed.
 */
package com.dormerel.laptimermanager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dormerel.laptimermanager.R;
import com.dormerel.laptimermanager.model.Run;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class that prepares the layout of every list node
 * in the Drags tab
 */
public class DragListAdapter extends BaseAdapter {
    /**
     * The caller's list object, not a copy; getCount and getView read it live.
     */
    private final List<Run> dragItems;
    private Context context;

    /**
     * Constructor
     *
     * @param context  Context of Application
     * @param runs List of runs
     */
    public DragListAdapter(Context context, ArrayList<Run> runs) {
        this.dragItems = runs;
        this.context = context;
    }

    @Override
    public int getCount() {
        return dragItems.size();
    }

    @Override
    public Object getItem(int i) {
        return dragItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Run run = dragItems.get(i);

        // Each call inflates a fresh row and overwrites the passed-in view, so nothing carries
        // over from a recycled row.
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Here we build the layout of a row(i-th row)
        view = inflater.inflate(R.layout.drag_list_layout, null);

        TextView tv;
        tv = (TextView) view.findViewById(R.id.tvDragNum);
        tv.setText(run.getNumber().toString());

        tv = (TextView) view.findViewById(R.id.tvDragTo);
        tv.setText(run.getRangeLabel() + " " + run.formatTimeToSpeed());

        tv = (TextView) view.findViewById(R.id.tvDragDate);
        tv.setText(run.formatStartTime(context));

        tv = (TextView) view.findViewById(R.id.tvDragPlace);
        tv.setText(run.getNote());

        return view;
    }
}
