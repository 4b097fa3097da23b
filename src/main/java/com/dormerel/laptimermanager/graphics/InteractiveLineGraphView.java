/*
 * Draws speed series against time inside contentRect and lets the user zoom and pan them.
 * initialViewport spans all the data. currentViewport is the visible window in data units, and
 * toScreenX and toScreenY map data units to pixels. A pinch changes currentViewport directly, and
 * a drag moves it through setViewportBottomLeft. A double tap starts zoomAnimator and a fling
 * starts the OverScroller; computeScroll advances both on each frame and requests another frame
 * while they run. constrainViewport and setViewportBottomLeft keep the window inside the data, and
 * setSeries or setTargetValue rebuild initialViewport and reset the view to it.
 */
package com.dormerel.laptimermanager.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.EdgeEffect;
import android.widget.OverScroller;

/**
 * Plots up to three speed series over time (x: sample index x 0.01 s, y: the speeds as given, in
 * km/h or mph) with a line at the target speed, axes, grid and labels. Pinch zooms; a drag or a
 * fling pans, and a fling that runs into the end of the data glows at that edge.
 */
public class InteractiveLineGraphView extends View {

    /**
     * Sample i is drawn at i × 0.01 s, so 501 samples span 5 s.
     */
    private static final float SAMPLE_SECONDS = 0.01f;
    /**
     * Colour by series position: first, second, third.
     */
    private static final int[] SERIES_COLORS = {0xFFFF4444, 0xFF33B5E5, 0xFF99CC00};
    private static final int TARGET_COLOR = 0xFFFFBB33;
    /**
     * Indexes into edges, one glow per side of the plot.
     */
    private static final int LEFT = 0, TOP = 1, RIGHT = 2, BOTTOM = 3;

    /**
     * Three slots; a null slot is not drawn.
     */
    private Float[][] series = new Float[3][];
    private boolean kmh = true;
    /**
     * Drawn only when above 0, and it sets the lowest value for the top of the data range.
     */
    private float targetValue;
    private int axisColor = 0xFFFFFFFF;
    private int gridColor = 0xFF444444;
    private int labelTextColor = 0xFFFFFFFF;

    /**
     * Viewports are in data units: left/right are seconds, top/bottom the lowest and highest speed
     * shown (so top is below bottom on screen).
     */
    private RectF initialViewport = new RectF(0, 0, 1, 1);
    /**
     * The visible window in the same units; it is kept inside initialViewport.
     */
    private RectF currentViewport = new RectF(0, 0, 1, 1);
    /**
     * Pixel area of the plot, set in onSizeChanged; the labels sit outside it.
     */
    private Rect contentRect = new Rect();
    private float density;
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for each series on each frame.
     */
    private Path path = new Path();

    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector gestureDetector;
    private OverScroller scroller;
    private FloatAnimator zoomAnimator;
    private EdgeEffect[] edges = new EdgeEffect[4];
    /**
     * The viewport when the current gesture or double tap began; the double-tap zoom scales from
     * it.
     */
    private RectF scrollerStartViewport = new RectF();
    /**
     * Data point, in data units, that stays fixed during the double-tap zoom.
     */
    private PointF zoomFocalPoint = new PointF();
    /**
     * Reused holder for computeScrollSurfaceSize.
     */
    private Point surfaceSize = new Point();
    /**
     * Finger spans from the previous scale event, so each event applies only its own change.
     */
    private float lastSpanX;
    private float lastSpanY;

    public InteractiveLineGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        // 12 dp text, scaled by screen density.
        labelPaint.setTextSize(12 * density);
        linePaint.setStyle(Paint.Style.STROKE);
        scaleGestureDetector = new ScaleGestureDetector(context, scaleListener);
        gestureDetector = new GestureDetector(context, gestureListener);
        scroller = new OverScroller(context);
        zoomAnimator = new FloatAnimator(context);
        for (int i = 0; i < edges.length; i++) {
            edges[i] = new EdgeEffect(context);
        }
    }

    /**
     * Null series are left out. The speeds are drawn as they are: the caller gives them in the unit
     * setKmh names.
     */
    public void setSeries(Float[] first, Float[] second, Float[] third) {
        series = new Float[][] {first, second, third};
        updateInitialViewport();
    }

    /**
     * Same as setSeries.
     */
    public void setData(Float[] first, Float[] second, Float[] third) {
        setSeries(first, second, third);
    }

    public void setKmh(boolean kmh) {
        // Changes only the unit label; the values are drawn unchanged.
        this.kmh = kmh;
        invalidate();
    }

    public void setTargetValue(float targetValue) {
        this.targetValue = targetValue;
        // Rebuilds the data range and resets any zoom.
        updateInitialViewport();
    }

    public int getAxisColor() {
        return axisColor;
    }

    public void setAxisColor(int axisColor) {
        this.axisColor = axisColor;
        invalidate();
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
        invalidate();
    }

    public int getLabelTextColor() {
        return labelTextColor;
    }

    public void setLabelTextColor(int labelTextColor) {
        this.labelTextColor = labelTextColor;
        invalidate();
    }

    /**
     * Returns a copy, so a caller can keep it and set it back later.
     */
    public RectF getCurrentViewport() {
        return new RectF(currentViewport);
    }

    public void setCurrentViewport(RectF viewport) {
        // Clamped into the data range, so an oversized viewport shrinks to fit.
        currentViewport.set(viewport);
        constrainViewport();
        invalidate();
    }

    public RectF getInitialViewport() {
        return new RectF(initialViewport);
    }

    /**
     * The whole data: 0 to the last sample's time, 0 to the highest speed or the target, with 10%
     * headroom. The view is reset to it.
     */
    private void updateInitialViewport() {
        int samples = 0;
        // Starting at the target, or at 1, keeps some height when there is no data or all speeds
        // are 0.
        float maxSpeed = Math.max(targetValue, 1f);
        for (Float[] values : series) {
            if (values == null) {
                continue;
            }
            // The longest series sets the time span.
            samples = Math.max(samples, values.length);
            for (Float value : values) {
                maxSpeed = Math.max(maxSpeed, value);
            }
        }
        // For example, 501 samples, a highest speed of 200 and a target of 150 give 0 to 5 s by 0
        // to 220. With 0 or 1 samples the width is 0.01 s.
        initialViewport.set(0, 0, Math.max(samples - 1, 1) * SAMPLE_SECONDS, maxSpeed * 1.1f);
        // Any zoom or pan is dropped.
        currentViewport.set(initialViewport);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Room for the speed labels on the left, the unit above and the time labels and unit below.
        int labelHeight = (int) labelPaint.getFontSpacing();
        // The left margin fits a four-digit label plus 8 dp; one text line is kept above and two
        // below, for the time labels and "s".
        contentRect.set(getPaddingLeft() + (int) (labelPaint.measureText("0000") + 8 * density),
                getPaddingTop() + labelHeight,
                w - getPaddingRight() - (int) (8 * density),
                h - getPaddingBottom() - 2 * labelHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float labelHeight = labelPaint.getFontSpacing();
        labelPaint.setColor(labelTextColor);
        linePaint.setStrokeWidth(1);
        linePaint.setColor(gridColor);

        // Grid lines with their labels, at round steps about 60dp apart across and 40dp apart up.
        float xStep = niceStep(currentViewport.width(), contentRect.width() / (60 * density));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // Starts at the first multiple of the step at or after the left edge and stops past the
        // right edge.
        for (int i = (int) Math.ceil(currentViewport.left / xStep); i * xStep <= currentViewport.right; i++) {
            float x = toScreenX(i * xStep);
            canvas.drawLine(x, contentRect.top, x, contentRect.bottom, linePaint);
            canvas.drawText(formatLabel(i * xStep, xStep), x, contentRect.bottom + labelHeight, labelPaint);
        }
        float yStep = niceStep(currentViewport.height(), contentRect.height() / (40 * density));
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        // The same for speed; top holds the lowest speed.
        for (int i = (int) Math.ceil(currentViewport.top / yStep); i * yStep <= currentViewport.bottom; i++) {
            float y = toScreenY(i * yStep);
            canvas.drawLine(contentRect.left, y, contentRect.right, y, linePaint);
            canvas.drawText(formatLabel(i * yStep, yStep), contentRect.left - 4 * density,
                    y + labelPaint.getTextSize() / 3, labelPaint);
        }
        canvas.drawText("s", contentRect.right, contentRect.bottom + 2 * labelHeight, labelPaint);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        // The unit sits above the plot at the left.
        canvas.drawText(kmh ? "km/h" : "mph", getPaddingLeft(), contentRect.top - labelPaint.descent(), labelPaint);

        canvas.save();
        // Clipped so lines panned outside the plot do not cover the labels.
        canvas.clipRect(contentRect);
        linePaint.setStrokeWidth(2 * density);
        if (targetValue > 0) {
            linePaint.setColor(TARGET_COLOR);
            float y = toScreenY(targetValue);
            canvas.drawLine(contentRect.left, y, contentRect.right, y, linePaint);
        }
        for (int s = 0; s < series.length; s++) {
            Float[] values = series[s];
            if (values == null || values.length == 0) {
                continue;
            }
            // Only the samples in view, plus one either side so the line reaches the edges.
            int first = Math.max(0, (int) Math.floor(currentViewport.left / SAMPLE_SECONDS));
            // Clamped to the last sample, as the window can reach past a shorter series.
            int last = Math.min(values.length - 1, (int) Math.ceil(currentViewport.right / SAMPLE_SECONDS));
            path.reset();
            for (int i = first; i <= last; i++) {
                if (i == first) {
                    path.moveTo(toScreenX(i * SAMPLE_SECONDS), toScreenY(values[i]));
                } else {
                    path.lineTo(toScreenX(i * SAMPLE_SECONDS), toScreenY(values[i]));
                }
            }
            linePaint.setColor(SERIES_COLORS[s]);
            canvas.drawPath(path, linePaint);
        }
        canvas.restore();

        // Drawn after restore, so the axes are not clipped and lie over the lines.
        linePaint.setStrokeWidth(1.5f * density);
        linePaint.setColor(axisColor);
        canvas.drawLine(contentRect.left, contentRect.top, contentRect.left, contentRect.bottom, linePaint);
        canvas.drawLine(contentRect.left, contentRect.bottom, contentRect.right, contentRect.bottom, linePaint);

        drawEdgeEffects(canvas);
    }

    /**
     * Each glow is drawn as a top edge of the plot's size, turned to its own side.
     */
    private void drawEdgeEffects(Canvas canvas) {
        boolean needsInvalidate = false;
        int w = contentRect.width();
        int h = contentRect.height();
        for (int i = 0; i < edges.length; i++) {
            if (edges[i].isFinished()) {
                continue;
            }
            // Each glow gets its own transform, undone by restoreToCount.
            int restoreTo = canvas.save();
            if (i == LEFT) {
                // A -90° turn at the bottom left makes the effect's top edge run up the left side,
                // so its size is given as height by width.
                canvas.translate(contentRect.left, contentRect.bottom);
                canvas.rotate(-90, 0, 0);
                edges[i].setSize(h, w);
            } else if (i == TOP) {
                canvas.translate(contentRect.left, contentRect.top);
                edges[i].setSize(w, h);
            } else if (i == RIGHT) {
                canvas.translate(contentRect.right, contentRect.top);
                canvas.rotate(90, 0, 0);
                edges[i].setSize(h, w);
            } else {
                // Translating to (2·left − right, bottom) and then turning 180° about (w, 0) maps
                // each point (x, y) to (right − x, bottom − y), so the glow lies along the bottom
                // edge and faces up.
                canvas.translate(2 * contentRect.left - contentRect.right, contentRect.bottom);
                canvas.rotate(180, w, 0);
                edges[i].setSize(w, h);
            }
            // draw returns true while the glow is still fading, so another frame is requested.
            needsInvalidate |= edges[i].draw(canvas);
            canvas.restoreToCount(restoreTo);
        }
        if (needsInvalidate) {
            postInvalidateOnAnimation();
        }
    }

    private float toScreenX(float x) {
        // For example, with the viewport starting at 0 and 5 s wide, and a plot 500 px wide
        // starting at 100, 2.5 s maps to pixel 350.
        return contentRect.left + contentRect.width() * (x - currentViewport.left) / currentViewport.width();
    }

    private float toScreenY(float y) {
        // Measured up from the bottom, so the lowest speed shown (top) sits at the bottom pixel.
        return contentRect.bottom - contentRect.height() * (y - currentViewport.top) / currentViewport.height();
    }

    /**
     * A step of 1, 2 or 5 times a power of ten that splits the range into at most about the given
     * number of intervals.
     */
    private static float niceStep(float range, float intervals) {
        // At least one interval, so a plot narrower than one spacing still gets a step.
        double raw = range / Math.max(intervals, 1);
        // For example, a range of 220 over 8 intervals gives a raw step of 27.5, magnitude 10 and
        // ratio 2.75, so the step is 50.
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double ratio = raw / magnitude;
        return (float) (magnitude * (ratio <= 1 ? 1 : ratio <= 2 ? 2 : ratio <= 5 ? 5 : 10));
    }

    private static String formatLabel(float value, float step) {
        // The decimals follow from the step: 0.5 gives 1 and 50 gives 0.
        int decimals = Math.max(0, (int) -Math.floor(Math.log10(step)));
        // String.format uses the default locale, so the decimal mark may be a comma.
        return String.format("%." + decimals + "f", value);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event; the scale detector's result is kept even when the
        // gesture detector also handles the event.
        boolean handled = scaleGestureDetector.onTouchEvent(event);
        handled = gestureDetector.onTouchEvent(event) || handled;
        return handled || super.onTouchEvent(event);
    }

    private final ScaleGestureDetector.OnScaleGestureListener scaleListener
            = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        private PointF viewportFocus = new PointF();

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Starting spans, so the first onScale compares against the spread at the start of the
            // pinch.
            lastSpanX = ScaleGestureDetectorCompat.getCurrentSpanXCompat(detector);
            lastSpanY = ScaleGestureDetectorCompat.getCurrentSpanYCompat(detector);
            return true;
        }

        /**
         * Each axis scales by how far the fingers moved apart along it, keeping the data point
         * under the focus where it is.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float spanX = ScaleGestureDetectorCompat.getCurrentSpanXCompat(detector);
            float spanY = ScaleGestureDetectorCompat.getCurrentSpanYCompat(detector);
            // Fingers twice as far apart on an axis halve the width shown on that axis, which
            // zooms in.
            float newWidth = lastSpanX / spanX * currentViewport.width();
            float newHeight = lastSpanY / spanY * currentViewport.height();
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            // The data point under the focus, worked out before the size changes.
            viewportFocus.set(
                    currentViewport.left + currentViewport.width() * (focusX - contentRect.left) / contentRect.width(),
                    currentViewport.top + currentViewport.height() * (contentRect.bottom - focusY) / contentRect.height());
            // Places the new window so the same data point stays under the focus pixel.
            currentViewport.left = viewportFocus.x - newWidth * (focusX - contentRect.left) / contentRect.width();
            currentViewport.top = viewportFocus.y - newHeight * (contentRect.bottom - focusY) / contentRect.height();
            currentViewport.right = currentViewport.left + newWidth;
            currentViewport.bottom = currentViewport.top + newHeight;
            // Clamping at the data edges can move the focus point away from the fingers.
            constrainViewport();
            postInvalidateOnAnimation();
            lastSpanX = spanX;
            lastSpanY = spanY;
            return true;
        }
    };

    private final GestureDetector.SimpleOnGestureListener gestureListener
            = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            for (EdgeEffect edge : edges) {
                // A new touch lets any glow fade.
                edge.onRelease();
            }
            scrollerStartViewport.set(currentViewport);
            // Stops a running fling, so the touch holds the view still.
            scroller.forceFinished(true);
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Pixel distances become data units at the current zoom, so the data follows the
            // finger on both axes.
            setViewportBottomLeft(
                    currentViewport.left + distanceX * currentViewport.width() / contentRect.width(),
                    currentViewport.bottom - distanceY * currentViewport.height() / contentRect.height());
            return true;
        }

        /**
         * Zooms in by a quarter about the point tapped.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Stops a running zoom, so the new zoom starts from the current view.
            zoomAnimator.setFinished(true);
            scrollerStartViewport.set(currentViewport);
            // The tapped pixel, turned into data units.
            zoomFocalPoint.set(
                    currentViewport.left + currentViewport.width() * (e.getX() - contentRect.left) / contentRect.width(),
                    currentViewport.top + currentViewport.height() * (contentRect.bottom - e.getY()) / contentRect.height());
            // computeScroll takes the animator's value off 1 to scale the starting viewport about
            // the tapped point.
            zoomAnimator.start(0.25f);
            postInvalidateOnAnimation();
            return true;
        }

        /**
         * The scroller runs over the whole data drawn at the current zoom (the surface), in
         * pixels from its top left, and may overshoot by half the plot to show the edge glow.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            computeScrollSurfaceSize(surfaceSize);
            scrollerStartViewport.set(currentViewport);
            // Pixel offset of the window within the surface; y is measured down from the highest
            // speed.
            int startX = (int) (surfaceSize.x * (scrollerStartViewport.left - initialViewport.left) / initialViewport.width());
            int startY = (int) (surfaceSize.y * (initialViewport.bottom - scrollerStartViewport.bottom) / initialViewport.height());
            scroller.forceFinished(true);
            // Velocities are negated because the scroll position moves opposite to the finger. The
            // range is 0 to surface minus plot, with overshoot allowed up to half the plot.
            scroller.fling(startX, startY, (int) -velocityX, (int) -velocityY,
                    0, surfaceSize.x - contentRect.width(), 0, surfaceSize.y - contentRect.height(),
                    contentRect.width() / 2, contentRect.height() / 2);
            postInvalidateOnAnimation();
            return true;
        }
    };

    @Override
    public void computeScroll() {
        super.computeScroll();
        boolean needsInvalidate = false;

        if (scroller.computeScrollOffset()) {
            computeScrollSurfaceSize(surfaceSize);
            int currX = scroller.getCurrX();
            int currY = scroller.getCurrY();
            // A glow appears on an axis only when the data is larger than the window on that axis.
            boolean canScrollX = currentViewport.left > initialViewport.left || currentViewport.right < initialViewport.right;
            boolean canScrollY = currentViewport.top > initialViewport.top || currentViewport.bottom < initialViewport.bottom;
            // Past an end of the data the fling's remaining speed turns into that edge's glow.
            int velocity = (int) OverScrollerCompat.getCurrentVelocityCompat(scroller);
            // Checking isFinished absorbs each hit into a glow only once.
            if (canScrollX && currX < 0 && edges[LEFT].isFinished()) {
                edges[LEFT].onAbsorb(velocity);
            } else if (canScrollX && currX > surfaceSize.x - contentRect.width() && edges[RIGHT].isFinished()) {
                edges[RIGHT].onAbsorb(velocity);
            }
            if (canScrollY && currY < 0 && edges[TOP].isFinished()) {
                edges[TOP].onAbsorb(velocity);
            } else if (canScrollY && currY > surfaceSize.y - contentRect.height() && edges[BOTTOM].isFinished()) {
                edges[BOTTOM].onAbsorb(velocity);
            }
            // Turns scroller pixels back into data units; during an overshoot
            // setViewportBottomLeft holds the window at the edge while the glow shows.
            setViewportBottomLeft(initialViewport.left + initialViewport.width() * currX / surfaceSize.x,
                    initialViewport.bottom - initialViewport.height() * currY / surfaceSize.y);
            needsInvalidate = true;
        }

        // A zoom in progress shrinks the viewport from where it started about the focal point.
        if (zoomAnimator.update()) {
            // For example, a value of 0.25 leaves 0.75 of the starting width and height.
            float scale = 1f - zoomAnimator.getValue();
            // The focal point's fraction across the starting window is kept, so it stays put on
            // screen.
            float fractionX = (zoomFocalPoint.x - scrollerStartViewport.left) / scrollerStartViewport.width();
            float fractionY = (zoomFocalPoint.y - scrollerStartViewport.top) / scrollerStartViewport.height();
            float newWidth = scale * scrollerStartViewport.width();
            float newHeight = scale * scrollerStartViewport.height();
            currentViewport.set(zoomFocalPoint.x - newWidth * fractionX, zoomFocalPoint.y - newHeight * fractionY,
                    zoomFocalPoint.x + newWidth * (1 - fractionX), zoomFocalPoint.y + newHeight * (1 - fractionY));
            constrainViewport();
            needsInvalidate = true;
        }

        if (needsInvalidate) {
            postInvalidateOnAnimation();
        }
    }

    private void computeScrollSurfaceSize(Point out) {
        // The full data at the current zoom: 5 s of data shown 1 s at a time in 500 px needs 2500
        // px.
        out.set((int) (contentRect.width() * initialViewport.width() / currentViewport.width()),
                (int) (contentRect.height() * initialViewport.height() / currentViewport.height()));
    }

    /**
     * Keeps the viewport inside the data and at least a little wide and high.
     */
    private void constrainViewport() {
        // Left and top are clamped to the start of the data.
        currentViewport.left = Math.max(initialViewport.left, currentViewport.left);
        currentViewport.top = Math.max(initialViewport.top, currentViewport.top);
        // nextUp keeps width and height above 0, so the divisions in the mappings stay finite.
        currentViewport.bottom = Math.max(Math.nextUp(currentViewport.top),
                Math.min(initialViewport.bottom, currentViewport.bottom));
        currentViewport.right = Math.max(Math.nextUp(currentViewport.left),
                Math.min(initialViewport.right, currentViewport.right));
    }

    /**
     * Moves the viewport, keeping its size, so its bottom left corner is at (x, y) or as near as
     * the data allows.
     */
    private void setViewportBottomLeft(float x, float y) {
        float width = currentViewport.width();
        float height = currentViewport.height();
        // x is kept so the whole width fits; y is kept between top plus height and the highest
        // speed.
        x = Math.max(initialViewport.left, Math.min(x, initialViewport.right - width));
        y = Math.max(initialViewport.top + height, Math.min(y, initialViewport.bottom));
        // Setting left, top, right, bottom: top is y minus the height, as y is the bottom edge.
        currentViewport.set(x, y - height, x + width, y);
        postInvalidateOnAnimation();
    }
}
