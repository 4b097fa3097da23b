/*
 * Builds a 600 by 1000 pixel report image for one to three acceleration runs. render() fills in
 * the header texts from string resources, user preferences and the first run. It then draws
 * background art, those texts, a snapshot of the shared graph view on a grey panel and a footer,
 * and returns the bitmap. initPaints() is called inside each render(), so fonts and paints are
 * rebuilt on every call. The graph view's axis and grid colors, viewport and layout params are
 * changed for the snapshot and set back afterwards.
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

import java.util.ArrayList;

public class AccelerationReportRenderer {

    /**
     * Target of the latest render() call; a new bitmap is created each time, so bitmaps returned
     * earlier are not drawn over.
     */
    Bitmap bitmap;

    /**
     * Translucent grey fill (alpha 0x4F) for the rounded panel behind the graph.
     */
    Paint backgroundPaint;

    Typeface speedyFont;
    Typeface straightSpeedyFont;
    Paint titlePaint;
    Paint titleGlowPaint;
    Paint smallTextPaint;
    Paint smallGlowPaint;
    Paint valuePaint;
    Paint valueGlowPaint;
    Paint valueLeftPaint;
    Paint linkPaint;

    Paint headingPaint;
    Paint subtitlePaint;
    Paint redPaint;
    Paint shadowPaint;


    /**
     * Text sizes are in bitmap pixels, because the report always has a fixed 600 px width and does
     * not scale with screen density.
     */
    private static float subtitleSize = 25.0f;
    private static float smallTextSize = 27.0f;
    private static float valueSize = 40.0f;
    private static float titleSize = 45.0f;
    private static float linkSize = 14.0f;


    /**
     * Initial texts only; render() overwrites all five before drawing anything.
     */
    String title =  "Acceleration";
    String riderLine = "Rider: Felhaszn\u0431l\u0443 neve";
    String vehicleLine = "Vehicle: Kawasaky Z1";
    String timeLabel = "0-100km/h times";
    String timesText = " 6.42 [s]   6.42 [s]   6.42 [s]";

    /**
     * render() reads index 0 for the name, range label and first time, and indexes 1 and 2 only
     * when present, so the list must hold at least one run.
     */
    ArrayList<Run> laps;
    Context context;
    SharedPreferences preferences;
    InteractiveLineGraphView graphView;
    /**
     * Its density factor converts the 550 px snapshot size to the view's layout size and back.
     */
    DisplayMetrics displayMetrics;

    public AccelerationReportRenderer(Context context, ArrayList<Run> laps, InteractiveLineGraphView graphView, DisplayMetrics displayMetrics) {
        this.laps = laps;
        this.context = context;
        // The rider name is read from the app-wide default preferences under "user_name".
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        this.graphView = graphView;
        this.displayMetrics = displayMetrics;
    }

    private void initPaints()
    {
        // Fonts are loaded from the assets again on every render(), because initPaints() has no
        // guard against earlier calls.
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


        valueLeftPaint = new Paint();
        valueLeftPaint.setColor(0xFF000000);
        valueLeftPaint.setAntiAlias(true);
        valueLeftPaint.setTextSize(valueSize);
        valueLeftPaint.setTextAlign(Paint.Align.LEFT);
        valueLeftPaint.setTypeface(straightSpeedyFont);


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
     * Steps run in paint order, each covering what came before: background, texts, graph panel,
     * footer. An empty laps list throws at the first get(0).
     */
    public Bitmap render(){

        int height = 1000;
        int requiredHeight = 500;
        // number of 100px texture strips needed below the 500px header to fill the bitmap
        int texturePartCount = 0;
        // With height 1000 and requiredHeight 500, the loop stops at 5, since 500 + 5*100 = 1000
        // is no longer below height. A height not on a 100 px step, such as 1050, gets 6 strips,
        // and the last one runs past the bitmap edge.
        while(height > (requiredHeight + (texturePartCount * 100))){
            texturePartCount++;
        }
        // Paints must exist before the drawText calls below.
        initPaints();
        title =  context.getString(R.string.acceleration);
        riderLine = context.getString(R.string.riders_name)+":    " + preferences.getString("user_name", "");
        // Vehicle types are kept in a separate private preference file keyed by the run name; a
        // run with no entry shows an empty value after the label.
        SharedPreferences vehicleTypes = context.getSharedPreferences("device_vehicle_type", Context.MODE_PRIVATE);
        vehicleLine = context.getString(R.string.vehicleType) + ":    " + vehicleTypes.getString(laps.get(0).getName(), "");
        // The range label comes from the first run only, even when other runs are listed.
        timeLabel = laps.get(0).getRangeLabel() + " " + context.getString(R.string.time_small) + ": ";

        StringBuilder builder = new StringBuilder();
        builder.append(laps.get(0).formatTimeToSpeed());
        // Joins up to three times with 13-space gaps into one line, and runs past the third are
        // left out; for two runs the line is time0, 13 spaces, time1.
        if(laps.size() > 1){
            builder.append("             ");
            builder.append(laps.get(1).formatTimeToSpeed());
        }
        if(laps.size() > 2){
            builder.append("             ");
            builder.append(laps.get(2).formatTimeToSpeed());
        }
        timesText = builder.toString();

        // Every x position below assumes this 600 px width; centered texts use x = 300.
        bitmap = Bitmap.createBitmap(600, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Drawable upper = context.getResources().getDrawable(R.drawable.upper500);
        upper.setBounds(0,0,600,500);
        upper.draw(canvas);
        Drawable lower = context.getResources().getDrawable(R.drawable.lower_texture100);
        for(int i = 0; i < texturePartCount; i++){
            // Strip i covers rows 500 + 100i to 600 + 100i using the same re-bounded Drawable; i =
            // 4 covers rows 900 to 1000.
            lower.setBounds(0, (requiredHeight + (i * 100)), 600, (requiredHeight + (i * 100) + 100));
            lower.draw(canvas);
        }
        // CENTER alignment makes x = 300 the middle of the title. The left-aligned lines start at
        // x = 20, and all y values are baselines.
        canvas.drawText(title, 300, 60, titlePaint);
        canvas.drawText(riderLine, 20, 130, smallTextPaint);
        canvas.drawText(vehicleLine, 20, 180, smallTextPaint);
        canvas.drawText(timeLabel, 20, 250, valueLeftPaint);
        // The whole times line is centered as one string, so the individual times are not aligned
        // to fixed columns.
        canvas.drawText(timesText, 300, 320, valuePaint);



        // temporarily restyle the graph for export, draw it offscreen, then restore it
        Bitmap graphBitmap = Bitmap.createBitmap(550, 550, Bitmap.Config.ARGB_8888);
        Canvas graphCanvas = new Canvas(graphBitmap);
        // Measuring with UNSPECIFIED before layout() lets the view size itself without limits from
        // a parent.
        graphView.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));

        int axisColor = graphView.getAxisColor();
        int gridColor = graphView.getGridColor();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)graphView.getLayoutParams();
        RectF currentViewport = graphView.getCurrentViewport();

        graphView.setAxisColor(0xFF000000);
        graphView.setLabelTextColor(0xFF000000);
        graphView.setGridColor(0xFFF0F0F0);
        // The view is laid out at 550 * density pixels and the canvas is scaled by 1/density, so
        // the drawing fills the 550 px bitmap at any density; at density 2.0 it is laid out at
        // 1100 px and scaled by 0.5.
        graphView.layout(0, 0, (int)(550 * displayMetrics.density), (int)(550 * displayMetrics.density));
        graphCanvas.scale(1.0f/displayMetrics.density, 1.0f/displayMetrics.density);
        // Switching to the initial viewport makes the export show the whole graph regardless of
        // the user's zoom or pan.
        graphView.setCurrentViewport(graphView.getInitialViewport());
        graphView.invalidate();
        // draw() renders into graphCanvas at once; the invalidate calls only schedule on-screen
        // redraws.
        graphView.draw(graphCanvas);
        // Re-applying the saved layout params requests a new layout, undoing the manual layout()
        // call above.
        graphView.setLayoutParams(lp);
        graphView.setCurrentViewport(currentViewport);
        graphView.setGridColor(gridColor);
        graphView.setLabelTextColor(axisColor);
        graphView.setAxisColor(axisColor);
        graphView.invalidate();



        // The panel spans x 13 to 587 and y 360 to 920. The 550 px graph drawn at (25, 365) ends
        // at 575 and 915, leaving 12 px at the sides and 5 px above and below.
        canvas.drawRoundRect(new RectF(13.f, 360.f, 587.f, 920.f), 10,10, backgroundPaint);
        canvas.drawBitmap(graphBitmap, 25.f, 365.f, null);


        Drawable generalexportbottom = context.getResources().getDrawable(R.drawable.generalexportbottom);
        // The footer image is 246 px wide and centered on x = 300, running from height - 70 to
        // height - 36 (rows 930 to 964 at height 1000). The link baseline sits at height - 15.
        generalexportbottom.setBounds(177, bitmap.getHeight()-70, 423, bitmap.getHeight()-36);
        generalexportbottom.draw(canvas);
        canvas.drawText(context.getString(R.string.link), 300, bitmap.getHeight()-15, linkPaint);
        return bitmap;
    }

}
