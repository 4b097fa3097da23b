/*
 * Holds one timed run toward a target speed. It stores a speed range, a semicolon-separated list
 * of speed samples, a raw temperature count, start and end times and a note, and turns them into
 * display strings. The time-to-speed figure combines splitsAsFloats with targetSpeed.
 * writeToParcel and the Parcel constructor must use the same field order, and times travel only to
 * the minute.
 */
package com.dormerel.laptimermanager.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import java.text.DecimalFormat;
import java.util.GregorianCalendar;

public class Run implements Parcelable {

    /**
     * Order matters: each ordinal indexes speedRangeLabels, and isLowSpeedRange treats the first
     * three constants as the km/h ranges.
     */
    public enum SpeedRange {
        KMH50, KMH100, KMH200, MPH30, MPH60, MPH120, MPH125;
    }

    /**
     * Must stay in the same order as SpeedRange, because getRangeLabel looks labels up by ordinal.
     */
    String[] speedRangeLabels = new String[] {
          "0-50 km/h", "0-100 km/h", "0-200 km/h",
          "0-30 mph", "0-60 mph", "0-120 mph", "0-125 mph"
    };

    private Long id;
    private String name;
    private Integer number;
    private GregorianCalendar startTime;
    private GregorianCalendar endTime;
    private SpeedRange rangeType;
    private String splits;
    private Integer temperature;
    private String note;
    /**
     * Not written to the parcel, so a run rebuilt from a Parcel always starts unmarked.
     */
    private Boolean marked = false;

    /**
     * Reads values in exactly the order writeToParcel writes them. A null range string leaves
     * rangeType null.
     */
    public Run(final Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.number = in.readInt();
        // GregorianCalendar takes a zero-based month, matching the raw MONTH value written.
        // Seconds and milliseconds come back as zero in the default time zone.
        this.startTime = new GregorianCalendar(in.readInt(), in.readInt(), in.readInt(),
                in.readInt(), in.readInt());
        this.splits = in.readString();
        this.temperature = in.readInt();
        this.endTime = new GregorianCalendar(in.readInt(), in.readInt(), in.readInt(),
                in.readInt(), in.readInt());
        this.note = in.readString();
        String rangeString = in.readString();
        if(rangeString != null)
            this.rangeType = SpeedRange.valueOf(rangeString);
    }

    public Run(Long id, String name, Integer number, SpeedRange rangeType, Long startTimeStamp, Long endTimeStamp,
                String splits, Integer temperature, String note) {
        this.id = id;
        this.name = name;
        this.number = number;
        startTime = new GregorianCalendar();
        startTime.setTimeInMillis(startTimeStamp);
        this.splits = splits;
        this.rangeType = rangeType;
        this.temperature = temperature;
        endTime = new GregorianCalendar();
        endTime.setTimeInMillis(endTimeStamp);
        this.note = note;
    }

    /**
     * With no end timestamp, endTime is left at the moment of construction.
     */
    public Run(Long id, String name, Integer number, SpeedRange rangeType, Long startTimeStamp, String splits,
               Integer temperature, String note) {
        this.id = id;
        this.name = name;
        this.number = number;
        startTime = new GregorianCalendar();
        startTime.setTimeInMillis(startTimeStamp);
        this.splits = splits;
        this.rangeType = rangeType;
        this.temperature = temperature;
        endTime = new GregorianCalendar();
        this.note = note;
    }

    // raw temperature counts in 0.5 degree steps starting at -20 °C
    public String formatCelsius() {
        // Example: a count of 50 gives -20 + 25 = 5.0. String.format uses the default locale, so
        // the decimal mark may be a comma.
        return(String.format("%.1f", Float.valueOf(-20.0f + temperature*0.5f)));
    }

    public String formatEndTime(Context c) {
        return(DateUtils.formatDateTime(c, endTime.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_NUMERIC_DATE));
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setStartTime(GregorianCalendar startTime) {
        this.startTime = startTime;
    }

    public String formatFahrenheit() {
        // Reuses the Celsius conversion before scaling. A count of 50 gives 5 °C, then 32 + 9 =
        // 41.0.
        return(String.format("%.1f", Float.valueOf(32.0f +
                9.0f/5.0f*(-20.0f + temperature*0.5f))));
    }

    public String formatStartTime(Context c) {
        return(DateUtils.formatDateTime(c, startTime.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_NUMERIC_DATE));
    }

    /**
     * Finds the first sample at or above targetSpeed and treats its index as hundredths of a
     * second. An odd index is first moved up to the next even one, and 0.02 s is added. Example:
     * for KMH100 with samples 10;40;70;95;101, the hit is at index 4, so 0.04 + 0.02 gives "0.06
     * [s]".
     */
    public String formatTimeToSpeed() {
        Float[] splitsArray = splitsAsFloats();
        Float targetSpeed = targetSpeed();
        Float time = 0f;
        for(int i = 0;i<splitsArray.length;++i)
            if(splitsArray[i] >= targetSpeed) {
                if(i%2 == 0)
                    // i = 0: 20 ms
                    time = i/100f + 2f/100f;
                else {
                    // Changing the loop variable is harmless here because the break below ends the
                    // loop at once. Index 3 becomes 4.
                    i = i + 1;
                    // i = 1: 40 ms
                    time = i/100f + 2f/100f;
                }
                break;
            }
        // Any hit adds at least 0.02, so zero only remains when no sample reaches the target.
        if(time == 0f)
            return(" -");
        else
            return(new DecimalFormat("0.00").format(time) + " [s]");
    }

    public Float[] splitsAsFloats() {
        // An empty splits string yields one empty token, and Float.valueOf rejects it with
        // NumberFormatException. The same happens for any non-numeric entry.
        String[] splitsStrings = splits.split(";");
        Float[] splitsArray = new Float[splitsStrings.length];
        for(int i=0;i<splitsStrings.length;++i)
            splitsArray[i] = Float.valueOf(splitsStrings[i]);
        return(splitsArray);
    }

    public int describeContents()
    {
        return 0;
    }

    public Boolean isLowSpeedRange() {
        // Ordinals 0 to 2 are KMH50, KMH100 and KMH200.
        if(rangeType.ordinal() <= 2)
            return(true);
        return(false);
    }

    /**
     * Returns the upper end of the range in that range's own unit, km/h or mph. The 0 fallback is
     * reached only when rangeType matches no constant, as when it is null.
     */
    public Float targetSpeed() {
        if(rangeType == SpeedRange.KMH100)
            return(100f);
        else if(rangeType == SpeedRange.KMH200)
            return(200f);
        else if(rangeType == SpeedRange.MPH120)
            return(120f);
        else if(rangeType == SpeedRange.MPH60)
            return(60f);
        else if(rangeType == SpeedRange.MPH125)
            return(125f);
        else if(rangeType == SpeedRange.KMH50)
            return(50f);
        else if(rangeType == SpeedRange.MPH30)
            return(30f);
        return(0f);
    }

    public void mark() {
        marked = true;
    }

    public void unmark() {
        marked = false;
    }

    public Boolean isMarked() {
        return(marked);
    }

    public Long getId() {
        return id;
    }

    public Integer getNumber() {
        return number;
    }

    public String getRangeLabel() {
        // Depends on speedRangeLabels being in enum order.
        return speedRangeLabels[rangeType.ordinal()];
    }

    public String getRangeName() {
        return rangeType.name();
    }

    public SpeedRange getRange() {
        return rangeType;
    }

    public long getStartMillis() {return startTime.getTimeInMillis();}

    public long getEndMillis() {return endTime.getTimeInMillis();}

    public String getName() { return name; }

    public String getSplits() {
        return splits;
    }

    public Integer getTemperature() {
        return temperature;
    }

    public String getNote() {
        return note;
    }

    /**
     * Field order must mirror the Parcel constructor. id, number and temperature are unboxed and
     * rangeType.name() is called, so all of them must be non-null. marked is not written.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(number);
        dest.writeInt(startTime.get(GregorianCalendar.YEAR));
        dest.writeInt(startTime.get(GregorianCalendar.MONTH));
        dest.writeInt(startTime.get(GregorianCalendar.DATE));
        dest.writeInt(startTime.get(GregorianCalendar.HOUR_OF_DAY));
        dest.writeInt(startTime.get(GregorianCalendar.MINUTE));
        dest.writeString(splits);
        dest.writeInt(temperature);
        dest.writeInt(endTime.get(GregorianCalendar.YEAR));
        dest.writeInt(endTime.get(GregorianCalendar.MONTH));
        dest.writeInt(endTime.get(GregorianCalendar.DATE));
        dest.writeInt(endTime.get(GregorianCalendar.HOUR_OF_DAY));
        dest.writeInt(endTime.get(GregorianCalendar.MINUTE));
        dest.writeString(note);
        dest.writeString(rangeType.name());
    }

    /**
     * Lets the Android framework rebuild Run objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Run> CREATOR = new Parcelable.Creator<Run>() {
        public Run createFromParcel(final Parcel in) {
            return new Run(in);
        }

        public Run[] newArray(int size)
        {
            return new Run[size];
        }
    };
}
