/*
 * Builds a 600 by 1000 pixel report image for a single run. render() fills the rider, vehicle,
 * place, start time and time lines from string resources, preferences and the run. It draws
 * background art and those texts, snapshots the shared graph view onto a rounded panel, adds a
 * footer and returns the bitmap. Each render() calls initPaints() first, so fonts and paints are
 * rebuilt every time. The graph view's axis, grid and label colors, viewport and layout params are
 * saved, changed for the snapshot, then set back.
 */
package com.dormerel.laptimermanager.graphics;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.dormerel.laptimermanager.R;
import com.dormerel.laptimermanager.model.Run;

public class DragReportRenderer {

    /**
     * Holds the most recent output; each render() creates a new one instead of reusing it.
     */
    Bitmap bitmap;

    Paint backgroundPaint;

    Typeface speedyFont;
    Typeface straightSpeedyFont;
    Paint titlePaint;
    Paint titleGlowPaint;
    Paint smallTextPaint;
    Paint smallGlowPaint;
    Paint valuePaint;
    Paint valueGlowPaint;
    Paint linkPaint;

    Paint headingPaint;
    Paint subtitlePaint;
    Paint redPaint;
    Paint shadowPaint;


    private static float subtitleSize = 25.0f;
    private static float smallTextSize = 27.0f;
    /**
     * At 30 px, the one centered timeLine holds the range label, the heading and the time
     * together.
     */
    private static float valueSize = 30.0f;
    private static float titleSize = 45.0f;
    private static float linkSize = 14.0f;


    /**
     * Initial texts; render() replaces all six before any drawing.
     */
    String title =  "Acceleration";
    String riderLine = "Rider: Felhaszn\u0431l\u0443 neve";
    String vehicleLine = "Vehicle: Kawasaky Z1";
    String placeLine = "Place of drag: Hungaroring, Mogyor\u0443d, Hungary";
    String dateLine = "Date of drag: 2014.03.12. 13:21";
    String timeLine = "0-100km/h time: 6.42 [s]";

    /**
     * Source of the name, note, start time, range label and time; render() calls its methods
     * directly.
     */
    Run run;
    Context context;
    SharedPreferences preferences;
    InteractiveLineGraphView graphView;
    DisplayMetrics displayMetrics;

    public DragReportRenderer(Context context, Run run, InteractiveLineGraphView graphView, DisplayMetrics displayMetrics) {
        this.run = run;
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        this.graphView = graphView;
        this.displayMetrics = displayMetrics;
    }

    private void initPaints()
    {
        // Both fonts come from asset files and are reloaded on each call.
        speedyFont = Typeface.createFromAsset(context.getAssets(), "SPEEDY_FONT.ttf");
        straightSpeedyFont = Typeface.createFromAsset(context.getAssets(), "STRAIGHT_SPEEDY_FONT.ttf");

        smallTextPaint = new Paint();
        smallTextPaint.setAntiAlias(true);
        smallTextPaint.setTextSize(smallTextSize);
        smallTextPaint.setColor(0xFF000000);
        smallTextPaint.setTextAlign(Paint.Align.LEFT);
        smallTextPaint.setTypeface(speedyFont);

        smallGlowPaint = new Paint();
        smallGlowPaint.setColor(0xFFFFFFFF);
        smallGlowPaint.setMaskFilter(new BlurMaskFilter(5.0f, BlurMaskFilter.Blur.NORMAL));
        smallGlowPaint.setAntiAlias(true);
        smallGlowPaint.setTextSize(smallTextSize);
        smallGlowPaint.setTextAlign(Paint.Align.LEFT);
        smallGlowPaint.setTypeface(speedyFont);

        valueGlowPaint = new Paint();
        valueGlowPaint.setColor(0xFFFFFFFF);
        valueGlowPaint.setMaskFilter(new BlurMaskFilter(5.0f, BlurMaskFilter.Blur.NORMAL));
        valueGlowPaint.setAntiAlias(true);
        valueGlowPaint.setTextSize(valueSize);
        valueGlowPaint.setTextAlign(Paint.Align.CENTER);
        valueGlowPaint.setTypeface(straightSpeedyFont);

        valuePaint = new Paint();
        valuePaint.setColor(0xFF000000);
        valuePaint.setAntiAlias(true);
        valuePaint.setTextSize(valueSize);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTypeface(straightSpeedyFont);

        titleGlowPaint = new Paint();
        titleGlowPaint.setColor(0xFFFFFFFF);
        titleGlowPaint.setMaskFilter(new BlurMaskFilter(5.0f, BlurMaskFilter.Blur.NORMAL));
        titleGlowPaint.setAntiAlias(true);
        titleGlowPaint.setTextSize(titleSize);
        titleGlowPaint.setTextAlign(Paint.Align.CENTER);
        titleGlowPaint.setTypeface(straightSpeedyFont);

        titlePaint = new Paint();
        titlePaint.setColor(0xFF000000);
        titlePaint.setAntiAlias(true);
        titlePaint.setTextSize(titleSize);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTypeface(straightSpeedyFont);

        headingPaint = new Paint();
        headingPaint.setColor(0xFF000000);
        headingPaint.setAntiAlias(true);
        headingPaint.setTextSize(valueSize);
        headingPaint.setTextAlign(Paint.Align.CENTER);
        headingPaint.setTypeface(speedyFont);

        subtitlePaint = new Paint();
        subtitlePaint.setColor(0xFF000000);
        subtitlePaint.setAntiAlias(true);
        subtitlePaint.setTextSize(subtitleSize);
        subtitlePaint.setTextAlign(Paint.Align.CENTER);
        subtitlePaint.setTypeface(straightSpeedyFont);

        redPaint = new Paint();
        redPaint.setColor(0x7FDF0000);
        redPaint.setAntiAlias(true);
        redPaint.setTextSize(subtitleSize);
        redPaint.setTextAlign(Paint.Align.CENTER);
        redPaint.setTypeface(straightSpeedyFont);

        shadowPaint = new Paint();
        shadowPaint.setColor(0x7F009F00);
        shadowPaint.setAntiAlias(true);
        shadowPaint.setTextSize(subtitleSize);
        shadowPaint.setTextAlign(Paint.Align.CENTER);
        shadowPaint.setTypeface(straightSpeedyFont);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(0x4F3F3F3F);
        backgroundPaint.setAntiAlias(true);

        linkPaint = new Paint();
        linkPaint.setColor(0xFF000000);
        linkPaint.setAntiAlias(true);
        linkPaint.setTextSize(linkSize);
        linkPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Draws in paint order so later layers cover earlier ones: art, texts, graph panel, footer.
     */
    public Bitmap render(){

        int height = 1000;
        int requiredHeight = 500;
        // number of 100px texture strips needed below the 500px header to fill the bitmap
        int texturePartCount = 0;
        // Counts 100 px strips below the 500 px header: with height 1000 the loop ends at 5,
        // covering rows 500 to 1000.
        while(height > (requiredHeight + (texturePartCount * 100))){
            texturePartCount++;
        }
        initPaints();
        title =  context.getString(R.string.acceleration);
        riderLine = context.getString(R.string.riders_name)+":    " + preferences.getString("user_name", "");
        // Vehicle type is looked up by run name in its own private preference file, falling back
        // to an empty string.
        SharedPreferences vehicleTypes = context.getSharedPreferences("device_vehicle_type", Context.MODE_PRIVATE);
        vehicleLine = context.getString(R.string.vehicleType) +":    " + vehicleTypes.getString(run.getName(), "");
        // The run's note is shown as the place.
        placeLine = context.getString(R.string.place) +  "    " + run.getNote();
        // The run formats its own start time, given the context.
        dateLine = context.getString(R.string.starttime) +  "    " + run.formatStartTime(context);
        // Joins the range label, the time heading, ": " and the formatted time into one line that
        // is drawn centered.
        timeLine = run.getRangeLabel() + " " + context.getString(R.string.time_small) +": "+ run.formatTimeToSpeed();





        bitmap = Bitmap.createBitmap(600, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Drawable upper  = context.getResources().getDrawable(R.drawable.upper500);
        upper.setBounds(0,0,600,500);
        upper.draw(canvas);
        Drawable lower  = context.getResources().getDrawable(R.drawable.lower_texture100);
        for(int i = 0; i < texturePartCount; i++){
            // Strip i spans rows 500 + 100i to 600 + 100i; the single Drawable is re-bounded for
            // each strip.
            lower.setBounds(0, (requiredHeight + (i * 100)), 600, (requiredHeight + (i * 100) + 100));
            lower.draw(canvas);
        }
        // The left-aligned lines start at x = 20 with 50 px between baselines; the centered title
        // and time use x = 300.
        canvas.drawText(riderLine, 20, 130, smallTextPaint);
        canvas.drawText(vehicleLine, 20, 180, smallTextPaint);
        canvas.drawText(placeLine, 20, 230, smallTextPaint);
        canvas.drawText(dateLine, 20, 280, smallTextPaint);
        canvas.drawText(title, 300, 60, titlePaint);
        canvas.drawText(timeLine, 300, 340, valuePaint);

        // temporarily restyle the graph for export, draw it offscreen, then restore it
        Bitmap graphBitmap = Bitmap.createBitmap(550, 550, Bitmap.Config.ARGB_8888);
        Canvas graphCanvas = new Canvas(graphBitmap);
        // An UNSPECIFIED measure pass is required before the manual layout() call below.
        graphView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int axisColor = graphView.getAxisColor();
        int gridColor = graphView.getGridColor();
        // Label color is saved on its own here and put back separately after the snapshot.
        int labelTextColor = graphView.getLabelTextColor();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)graphView.getLayoutParams();
        RectF currentViewport = graphView.getCurrentViewport();

        graphView.setAxisColor(0xFF000000);
        graphView.setLabelTextColor(0xFF000000);
        graphView.setGridColor(0xFFF0F0F0);
        // Laid out at 550 * density pixels and scaled by 1/density, the view fills the 550 px
        // bitmap; at density 3.0 it is laid out at 1650 px and scaled by one third.
        graphView.layout(0, 0, (int)(550 * displayMetrics.density), (int)(550 * displayMetrics.density));
        graphCanvas.scale(1.0f/displayMetrics.density, 1.0f/displayMetrics.density);
        // The initial viewport makes the export show the full graph, not the user's current zoom.
        graphView.setCurrentViewport(graphView.getInitialViewport());
        graphView.invalidate();
        graphView.draw(graphCanvas);
        // Re-setting the saved params requests a fresh layout, replacing the manual one.
        graphView.setLayoutParams(lp);
        graphView.setCurrentViewport(currentViewport);
        graphView.setGridColor(gridColor);
        graphView.setLabelTextColor(labelTextColor);
        graphView.setAxisColor(axisColor);
        graphView.invalidate();

        // The panel reaches from 13 to 587 and 360 to 920, framing the 550 px graph placed at (25,
        // 365) with 12 px side and 5 px vertical margins.
        canvas.drawRoundRect(new RectF(13.f, 360.f, 587.f, 920.f), 10,10, backgroundPaint);
        canvas.drawBitmap(graphBitmap, 25.f, 365.f, null);


        Drawable generalexportbottom = context.getResources().getDrawable(R.drawable.generalexportbottom);
        // The footer image is centered on x = 300, 246 px wide, in rows height - 70 to height -
        // 36; the link text baseline follows at height - 15.
        generalexportbottom.setBounds(177, bitmap.getHeight()-70, 423, bitmap.getHeight()-36);
        generalexportbottom.draw(canvas);
        canvas.drawText(context.getString(R.string.link), 300, bitmap.getHeight()-15, linkPaint);
        return bitmap;
    }

}
