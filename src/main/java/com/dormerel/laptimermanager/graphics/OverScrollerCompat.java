/*
 * Reads an OverScroller's current velocity, checking the platform level at run time so
 * getCurrVelocity is only called on versions that provide it.
 */
package com.dormerel.laptimermanager.graphics;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.OverScroller;

/**
 * On pre-ICS devices, returns 0.
 */
public class OverScrollerCompat {
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static float getCurrentVelocityCompat(OverScroller overScroller) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return overScroller.getCurrVelocity();
        } else {
            return 0f;
        }
    }
}
