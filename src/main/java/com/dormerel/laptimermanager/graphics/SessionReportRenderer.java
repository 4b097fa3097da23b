/*
 * Draws one session's lap report into a 600-pixel-wide bitmap. renderBitmap sizes the bitmap from
 * the lap count, builds the paints through initPaints, and fills the header text fields from
 * string resources, preferences and the session. It then draws a header image, tiled texture, text
 * lines, one coloured row per lap and a footer, in that order. The three column labels keep their
 * fixed text; the other text fields are replaced on every render.
 */
package com.dormerel.laptimermanager.graphics;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.dormerel.laptimermanager.model.Session;

public class SessionReportRenderer {
    Session sessionData;
    SharedPreferences preferences;
    Context context;
    String title = "Laptimes";
    String riderLine = "Rider: Felhaszn\u0431l\u0443 neve";
    String vehicleLine = "Vehicle: Kawasaky Z1";
    String placeLine = "Place of session: Hungaroring, Mogyor\u0443d, Hungary";
    String dateLine = "Date of session: 2014.03.12. 13:21";
    String bestLapLine = "Best laptime: 03:10,02";
    String lapNrLabel = "Lap Nr.";
    String lapTimeLabel = "Lap time";
    String tempLabel = "Temp";
    Bitmap bitmap;
    Typeface headerTypeface;
    Typeface digitTypeface;
    Paint textPaint;
    Paint textGlowPaint;
    Paint headerPaint;
    Paint headerGlowPaint;
    Paint titlePaint;
    Paint titleGlowPaint;
    Paint columnHeaderPaint;
    Paint lapNumberPaint;
    Paint lapTimePaint;
    Paint bestLapPaint;
    Paint currentLapPaint;
    Paint rowPaint;
    Paint linkPaint;
    /**
     * Sizes are in bitmap pixels and are static, so they are shared by every renderer instance.
     */
    private static float smallTextSize = 25.0F;
    private static float textSize = 27.0F;
    private static float headerSize = 30.0F;
    private static float titleSize = 45.0F;
    private static float linkSize = 14.0F;

    public SessionReportRenderer(Context context, Session session) {
        this.sessionData = session;
        this.context = context;
        // The default preferences supply the rider name ("user_name") and the temperature unit
        // ("checkboxPrefC").
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
    }

    /**
     * Loads both typefaces from assets and builds every paint; renderBitmap calls it on every
     * render, so the fonts are reloaded each time. Each glow paint copies the size, alignment and
     * typeface of its black counterpart and adds a white 5-pixel blur.
     */
    private void initPaints() {
        this.headerTypeface = Typeface.createFromAsset(this.context.getAssets(), "SPEEDY_FONT.ttf");
        this.digitTypeface = Typeface.createFromAsset(this.context.getAssets(), "STRAIGHT_SPEEDY_FONT.ttf");
        this.textPaint = new Paint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextSize(textSize);
        this.textPaint.setColor(Color.BLACK);
        this.textPaint.setTextAlign(Paint.Align.LEFT);
        this.textPaint.setTypeface(this.headerTypeface);
        this.textGlowPaint = new Paint();
        this.textGlowPaint.setColor(Color.WHITE);
        this.textGlowPaint.setMaskFilter(new BlurMaskFilter(5.0F, BlurMaskFilter.Blur.NORMAL));
        this.textGlowPaint.setAntiAlias(true);
        this.textGlowPaint.setTextSize(textSize);
        this.textGlowPaint.setTextAlign(Paint.Align.LEFT);
        this.textGlowPaint.setTypeface(this.headerTypeface);
        this.headerGlowPaint = new Paint();
        this.headerGlowPaint.setColor(Color.WHITE);
        this.headerGlowPaint.setMaskFilter(new BlurMaskFilter(5.0F, BlurMaskFilter.Blur.NORMAL));
        this.headerGlowPaint.setAntiAlias(true);
        this.headerGlowPaint.setTextSize(headerSize);
        this.headerGlowPaint.setTextAlign(Paint.Align.CENTER);
        this.headerGlowPaint.setTypeface(this.digitTypeface);
        this.headerPaint = new Paint();
        this.headerPaint.setColor(Color.BLACK);
        this.headerPaint.setAntiAlias(true);
        this.headerPaint.setTextSize(headerSize);
        this.headerPaint.setTextAlign(Paint.Align.CENTER);
        this.headerPaint.setTypeface(this.digitTypeface);
        this.titleGlowPaint = new Paint();
        this.titleGlowPaint.setColor(Color.WHITE);
        this.titleGlowPaint.setMaskFilter(new BlurMaskFilter(5.0F, BlurMaskFilter.Blur.NORMAL));
        this.titleGlowPaint.setAntiAlias(true);
        this.titleGlowPaint.setTextSize(titleSize);
        this.titleGlowPaint.setTextAlign(Paint.Align.CENTER);
        this.titleGlowPaint.setTypeface(this.digitTypeface);
        this.titlePaint = new Paint();
        this.titlePaint.setColor(Color.BLACK);
        this.titlePaint.setAntiAlias(true);
        this.titlePaint.setTextSize(titleSize);
        this.titlePaint.setTextAlign(Paint.Align.CENTER);
        this.titlePaint.setTypeface(this.digitTypeface);
        this.columnHeaderPaint = new Paint();
        this.columnHeaderPaint.setColor(Color.BLACK);
        this.columnHeaderPaint.setAntiAlias(true);
        this.columnHeaderPaint.setTextSize(headerSize);
        this.columnHeaderPaint.setTextAlign(Paint.Align.CENTER);
        this.columnHeaderPaint.setTypeface(this.headerTypeface);
        this.lapNumberPaint = new Paint();
        this.lapNumberPaint.setColor(Color.BLACK);
        this.lapNumberPaint.setAntiAlias(true);
        this.lapNumberPaint.setTextSize(smallTextSize);
        this.lapNumberPaint.setTextAlign(Paint.Align.CENTER);
        this.lapNumberPaint.setTypeface(this.digitTypeface);
        this.lapTimePaint = new Paint();
        this.lapTimePaint.setColor(Color.BLACK);
        this.lapTimePaint.setAntiAlias(true);
        this.lapTimePaint.setTextSize(smallTextSize);
        this.lapTimePaint.setTextAlign(Paint.Align.LEFT);
        this.lapTimePaint.setTypeface(this.digitTypeface);
        this.bestLapPaint = new Paint();
        // Alpha 0x7F makes this red fill about half transparent, so the lap text drawn over the
        // row stays readable.
        this.bestLapPaint.setColor(0x7FDF0000);
        this.bestLapPaint.setAntiAlias(true);
        this.bestLapPaint.setTextSize(smallTextSize);
        this.bestLapPaint.setTextAlign(Paint.Align.CENTER);
        this.bestLapPaint.setTypeface(this.digitTypeface);
        this.currentLapPaint = new Paint();
        // The same half alpha as the red paint, applied to a green fill.
        this.currentLapPaint.setColor(0x7F009F00);
        this.currentLapPaint.setAntiAlias(true);
        this.currentLapPaint.setTextSize(smallTextSize);
        this.currentLapPaint.setTextAlign(Paint.Align.CENTER);
        this.currentLapPaint.setTypeface(this.digitTypeface);
        this.rowPaint = new Paint();
        // Half-transparent grey for ordinary lap rows.
        this.rowPaint.setColor(0x7F7F7F7F);
        this.rowPaint.setAntiAlias(true);
        // Has no typeface set, so the link text uses the default font.
        this.linkPaint = new Paint();
        this.linkPaint.setColor(Color.BLACK);
        this.linkPaint.setAntiAlias(true);
        this.linkPaint.setTextSize(linkSize);
        this.linkPaint.setTextAlign(Paint.Align.CENTER);
    }

    public Bitmap renderBitmap() {
        // The height is 40 pixels per lap, plus 405 for the header block and 80 for the footer.
        // For example, 10 laps give 400 + 485 = 885 pixels. With no laps the height is 485, so the
        // 500-pixel header image is cut off at the bitmap edge.
        int height = this.sessionData.getIndex() * 40 + 405 + 80;
        int tiles = 0;
        // number of 100px texture tiles needed below the 500px header
        while (height > 500 + 100 * tiles) {
            tiles++;
        }
        // The paints must exist before any drawText call below.
        initPaints();
        this.title = this.context.getString(com.dormerel.laptimermanager.R.string.laptime);
        this.riderLine = (this.context.getString(com.dormerel.laptimermanager.R.string.riders_name)
                + ":    " + this.preferences.getString("user_name", ""));
        this.placeLine = (this.context.getString(com.dormerel.laptimermanager.R.string.place) + "    "
                + this.sessionData.getNote());
        this.dateLine = (this.context.getString(com.dormerel.laptimermanager.R.string.date) + "    "
                + this.sessionData.formatStartTime(this.context));
        // The best-lap line takes the formatted time at indexOfMin, so the fastest lap is the one
        // with the smallest stored value.
        this.bestLapLine = (this.context.getString(com.dormerel.laptimermanager.R.string.bestlap) + " "
                + this.sessionData.formatLapTimes()[this.sessionData.indexOfMin()]);
        // Vehicle types are kept in a separate preferences file keyed by the session's name. If no
        // type is stored for that name, the line ends empty.
        SharedPreferences vehicleTypes = this.context.getSharedPreferences("device_vehicle_type", Context.MODE_PRIVATE);
        this.vehicleLine = (this.context.getString(com.dormerel.laptimermanager.R.string.vehicleType) + ":    "
                + vehicleTypes.getString(this.sessionData.getName(), ""));
        // ARGB_8888 keeps the alpha channel, which the half-transparent row fills need.
        this.bitmap = Bitmap.createBitmap(600, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(this.bitmap);
        Drawable header = this.context.getResources()
                .getDrawable(com.dormerel.laptimermanager.R.drawable.upper500);
        header.setBounds(0, 0, 600, 500);
        header.draw(canvas);
        Drawable texture = this.context.getResources()
                .getDrawable(com.dormerel.laptimermanager.R.drawable.lower_texture100);
        for (int i = 0; i < tiles; i++) {
            // Tile i covers y 500+100i to 600+100i. The last tile may run past the bitmap bottom
            // and is clipped there.
            texture.setBounds(0, 500 + i * 100, 600, 600 + i * 100);
            texture.draw(canvas);
        }
        // The left-aligned info lines start at x 20. The title and best lap below are drawn at x
        // 300, half the width, because their paints centre the text.
        canvas.drawText(this.riderLine, 20.0F, 130.0F, this.textPaint);
        canvas.drawText(this.vehicleLine, 20.0F, 180.0F, this.textPaint);
        canvas.drawText(this.placeLine, 20.0F, 230.0F, this.textPaint);
        canvas.drawText(this.dateLine, 20.0F, 280.0F, this.textPaint);
        canvas.drawText(this.title, 300.0F, 60.0F, this.titlePaint);
        canvas.drawText(this.bestLapLine, 300.0F, 340.0F, this.headerPaint);
        canvas.drawText(this.lapNrLabel, 100.0F, 390.0F, this.columnHeaderPaint);
        canvas.drawText(this.lapTimeLabel, 300.0F, 390.0F, this.columnHeaderPaint);
        canvas.drawText(this.tempLabel, 500.0F, 390.0F, this.columnHeaderPaint);
        // Lap rows have their baseline at 430 + 40·lap. Each rectangle spans from 25 pixels above
        // the baseline (smallTextSize) to 5 below it, so lap 2 has a baseline of 510 and a
        // rectangle from 485 to 515. The indexOfMin test runs first, so when a session has a
        // single lap, that row takes the green paint.
        for (int lap = 0; lap < this.sessionData.getIndex(); lap++) {
            if (lap == this.sessionData.indexOfMin()) {
                canvas.drawRect(20.0F, 430.0F - smallTextSize + lap * 40, 580.0F, 435 + lap * 40, this.currentLapPaint);
            } else if (lap == this.sessionData.indexOfMax()) {
                canvas.drawRect(20.0F, 430.0F - smallTextSize + lap * 40, 580.0F, 435 + lap * 40, this.bestLapPaint);
            } else {
                canvas.drawRect(20.0F, 430.0F - smallTextSize + lap * 40, 580.0F, 435 + lap * 40, this.rowPaint);
            }
            canvas.drawText(String.valueOf(lap + 1), 100.0F, 430 + lap * 40, this.lapNumberPaint);
            // Each formatted lap time is split into two columns: characters 0–7 at x 220, and
            // everything from index 9 at x 330. The character at index 8 is not drawn. Every entry
            // must be at least 9 characters long, or substring throws.
            canvas.drawText(this.sessionData.formatLapTimes()[lap].substring(0, 8), 220.0F, 430 + lap * 40,
                    this.lapTimePaint);
            canvas.drawText(this.sessionData.formatLapTimes()[lap].substring(9), 330.0F, 430 + lap * 40, this.lapTimePaint);
            // The preference defaults to true, so Celsius is shown unless it is turned off. The
            // split arrays need an entry for every lap index.
            if (this.preferences.getBoolean("checkboxPrefC", true)) {
                canvas.drawText(this.sessionData.formatSplitsCelsius()[lap] + " °C", 500.0F, 430 + lap * 40,
                        this.lapNumberPaint);
            } else {
                canvas.drawText(this.sessionData.formatSplitsFahrenheit()[lap] + " °F", 500.0F, 430 + lap * 40,
                        this.lapNumberPaint);
            }
        }
        Drawable footer = this.context.getResources()
                .getDrawable(com.dormerel.laptimermanager.R.drawable.generalexportbottom);
        // The footer image is 246 × 34 pixels and centred on x 300. It sits between 70 and 36
        // pixels above the bottom, with the link baseline 15 pixels above the bottom.
        footer.setBounds(177, this.bitmap.getHeight() - 70, 423, this.bitmap.getHeight() - 36);
        footer.draw(canvas);
        canvas.drawText(this.context.getString(com.dormerel.laptimermanager.R.string.link), 300.0F,
                this.bitmap.getHeight() - 15, this.linkPaint);
        // Returns the bitmap also stored in the field. The next call builds a new bitmap and
        // replaces the field.
        return this.bitmap;
    }
}
