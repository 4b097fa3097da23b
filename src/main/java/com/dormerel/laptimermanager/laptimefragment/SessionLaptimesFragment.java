package com.dormerel.laptimermanager.laptimefragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dormerel.laptimermanager.R;

/**
 * Placeholder for the session details pane until a session is chosen; it only inflates its layout.
 */
public class SessionLaptimesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return  inflater.inflate(R.layout.drag_opener_fragment_layout,
                container, false);
    }
}
