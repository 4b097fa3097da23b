/*
 * Feeds the session list view. getView takes the Session at a position, inflates
 * session_list_layout and shows its number, its getIndex value, its start time formatted with the
 * stored context, and its note. The list passed to the constructor is used directly, so the count
 * and the rows follow its current contents.
 */
package com.dormerel.laptimermanager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dormerel.laptimermanager.R;
import com.dormerel.laptimermanager.model.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class that prepares the layout of every list node
 * in the Sessions' tab
 */
public class SessionListAdapter extends BaseAdapter {
    private final List<Session> sessions;
    /**
     * Kept so that formatStartTime can be given a Context when each row is built.
     */
    private Context context;

    /**
     * Constructor
     *
     * @param context  Context of Application
     * @param sessions List of sessions
     */
    public SessionListAdapter(Context context, ArrayList<Session> sessions) {
        this.sessions = sessions;
        this.context = context;
    }

    @Override
    public int getCount() {
        return sessions.size();
    }

    @Override
    public Object getItem(int i) {
        return sessions.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids move when sessions are added or removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Session session = sessions.get(i);

        // A fresh row is inflated on each call and the passed-in view is overwritten.
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Here we build the layout of a row(i-th row)
        view = inflater.inflate(R.layout.session_list_layout, null);

        TextView tv;
        tv = (TextView) view.findViewById(R.id.tvSessionNum);
        // getNumber and getIndex are turned into text with toString, so a null value in either
        // would throw here.
        tv.setText(session.getNumber().toString());

        tv = (TextView) view.findViewById(R.id.tvLapNum);
        tv.setText(session.getIndex().toString());

        tv = (TextView) view.findViewById(R.id.tvDate);
        tv.setText(session.formatStartTime(context));

        tv = (TextView) view.findViewById(R.id.tvPlace);
        tv.setText(session.getNote());

        return view;
    }
}
