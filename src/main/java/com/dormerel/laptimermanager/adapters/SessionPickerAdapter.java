/*
 * Builds the session picker rows. For each position it inflates session_picker_list_layout, fills
 * the same four fields as the session list (number, getIndex value, formatted start time, note),
 * and sets the checkbox from the Session's flagged state. The caller's list and the context are
 * stored by the constructor and read on every getView call.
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
import com.dormerel.laptimermanager.model.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Class responsible for controlling how the Session Picker looks like
 */
public class SessionPickerAdapter extends BaseAdapter {
    /**
     * The caller's list object, not a copy, so flag changes made elsewhere appear after the
     * adapter is notified.
     */
    private final List<Session> sessions;
    private Context context;

    /**
     * Constructor of the ListAdapter class
     *
     * @param context  Context of application
     * @param sessions List of sessions downloaded from database
     */
    public SessionPickerAdapter(Context context, ArrayList<Session> sessions) {
        this.sessions = sessions;
        this.context = context;
    }

    @Override
    public int getCount() {
        return sessions.size();
    }

    @Override
    public Object getItem(int position) {
        return sessions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        Session session = sessions.get(position);

        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated anew for each position, ignoring the recycled view, so every field and the
        // checkbox are set from scratch.
        rowView = inflater.inflate(R.layout.session_picker_list_layout, null);

        TextView tv;
        tv = (TextView) rowView.findViewById(R.id.tvSessionNumP);
        tv.setText(session.getNumber().toString());

        tv = (TextView) rowView.findViewById(R.id.tvLapNumP);
        tv.setText(session.getIndex().toString());

        tv = (TextView) rowView.findViewById(R.id.tvDateP);
        tv.setText(session.formatStartTime(context));

        tv = (TextView) rowView.findViewById(R.id.tvPlaceP);
        tv.setText(session.getNote());

        CheckBox chBox = (CheckBox) rowView.findViewById(R.id.checkBoxP);
        // The tick only mirrors isFlagged; toggling the box does not change the Session through
        // this adapter.
        chBox.setChecked(session.isFlagged());

        return rowView;
    }

}
