package com.dormerel.laptimermanager.graphics;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ScaleGestureDetector;

/**
 * On pre-HC devices, uses <code>getCurrentSpan()</code>.
 */
public class ScaleGestureDetectorCompat {
    /**
     * Returns the current span between the two pointers.
     * <p/>
     * <p>There are two implementations of this method. One uses API Level 11's <code>ScaleGestureDetector.getCurrentSpanX()</code>
     * <p/>
     * method. The other mimics that method's behavior by returning
     * <code>ScaleGestureDetector.getCurrentSpan()</code>.
     *
     * @param scaleGestureDetector The object whose span will be returned.
     * @return The current span in pixels.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static float getCurrentSpanXCompat(ScaleGestureDetector scaleGestureDetector) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return scaleGestureDetector.getCurrentSpanX();
        } else {
            return scaleGestureDetector.getCurrentSpan();
        }
    }

    /**
     * Returns the current span between the two pointers.
     * <p/>
     * <p>There are two implementations of this method. One uses API Level 11's <code>ScaleGestureDetector.getCurrentSpanY()</code>
     * <p/>
     * method. The other mimics that method's behavior by returning
     * <code>ScaleGestureDetector.getCurrentSpan()</code>.
     *
     * @param scaleGestureDetector The object whose span will be returned.
     * @return The current span in pixels.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static float getCurrentSpanYCompat(ScaleGestureDetector scaleGestureDetector) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return scaleGestureDetector.getCurrentSpanY();
        } else {
            return scaleGestureDetector.getCurrentSpan();
        }
    }
}
