package com.dormerel.laptimermanager.dragfragments;

import android.os.Bundle;
import android.support.v4.a.h;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dormerel.laptimermanager.R;

/**
 * Placeholder fragment that only inflates its layout, with no state or logic.
 */
public class DragOpenerFragment extends h {

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return  inflater.inflate(R.layout.drag_opener_fragment_layout,
                container, false);
    }
}
