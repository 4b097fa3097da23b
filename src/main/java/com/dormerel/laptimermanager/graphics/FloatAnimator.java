/*
 * Eases a float from zero toward a target over the platform's short animation time on a
 * decelerating curve: call start, then call update once per frame and read getValue until update
 * returns false.
 */
package com.dormerel.laptimermanager.graphics;

import android.content.Context;
import android.os.SystemClock;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class FloatAnimator {

	/**
	 * Begins finished, so update returns false and getValue stays 0 until start is called.
	 */
	private boolean finished = true;
    private int duration = 0;
    private float value;
    private float target;
    private long startTime = 0;
    private Interpolator interpolator = new DecelerateInterpolator();

    public FloatAnimator(Context context){
        this.duration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Starts easing from 0 toward the target.
     */
    public void start(float target){
        this.target = target;
        this.startTime = SystemClock.elapsedRealtime();
        this.finished = false;
    }

    public void setFinished(boolean finished){
        this.finished = finished;
    }

    public boolean update() {

        if (finished) {
            return false;
        }

        long elapsed = SystemClock.elapsedRealtime() - startTime;

        // Once the duration has passed, value snaps to the exact target, so the last frame never
        // depends on the curve's rounding.
        if (elapsed >= duration) {
            value = target;
            finished = true;
            return false;
        } else {
            // With a duration of 200 and elapsed 100, ratio is 0.5; the default
            // DecelerateInterpolator gives 1-(1-0.5)^2 = 0.75, so value is 0.75 × target.
            float ratio = (float)elapsed * 1.0f / duration;
            float output = interpolator.getInterpolation(ratio);
            value = output * target;
            return true;
        }
    }

    public float getValue() {
        return value;
    }
}
