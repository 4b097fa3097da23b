/*
 * Shows the fixed drag opener layout and holds no state or logic.
 */
package com.dormerel.laptimermanager.dragfragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dormerel.laptimermanager.R;

public class DragOpenerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return  inflater.inflate(R.layout.drag_opener_fragment_layout,
                container, false);
    }
}
