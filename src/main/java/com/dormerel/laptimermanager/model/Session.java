/*
 * Holds one timed session: lap times as a semicolon list of hundredths of a second, a second
 * semicolon list that the split formatters treat as Celsius values, start and end times, an index
 * and a note. formatLapTimes uses indexOfMin to find the best lap and prints each other lap with
 * its gap to it. Static helpers format any calendar as a date, a time or a file-name stamp.
 * writeToParcel and the Parcel constructor share one fixed field order and keep times only to the
 * minute.
 */
package com.dormerel.laptimermanager.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import java.util.GregorianCalendar;

public class Session implements Parcelable {

    private Long id;
    private String name;
    private Integer number;
    private GregorianCalendar startTime;
    private GregorianCalendar endTime;
    private Integer index;
    private String lapTimes;
    private String splits;
    private String note;
    /**
     * Not parceled, so a session rebuilt from a Parcel is always unflagged.
     */
    private Boolean flagged = false;

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    public Session(final Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.number = in.readInt();
        // Month is zero-based, like the value written. Seconds and milliseconds come back as zero.
        this.startTime = new GregorianCalendar(in.readInt(), in.readInt(), in.readInt(),
                in.readInt(), in.readInt());
        this.index = in.readInt();
        this.lapTimes = in.readString();
        this.splits = in.readString();
        this.endTime = new GregorianCalendar(in.readInt(), in.readInt(), in.readInt(),
                in.readInt(), in.readInt());
        this.note = in.readString();
    }

    /**
     * endTime is left at the moment of construction because no end timestamp is given.
     */
    public Session(Long id, String name, Integer number, Long startTimeStamp,
                    Integer index, String lapTimes, String splits, String note) {
        super();
        this.id = id;
        this.name = name;
        this.number = number;
        startTime = new GregorianCalendar();
        startTime.setTimeInMillis(startTimeStamp);
        this.index = index;
        this.lapTimes = lapTimes;
        this.splits = splits;
        endTime = new GregorianCalendar();
        this.note = note;
    }

    public Session(Long id, String name, Integer number, Long startTimeStamp, Long endTimeStamp,
                   Integer index, String lapTimes, String splits, String note) {
        super();
        this.id = id;
        this.name = name;
        this.number = number;
        startTime = new GregorianCalendar();
        startTime.setTimeInMillis(startTimeStamp);
        this.index = index;
        this.lapTimes = lapTimes;
        this.splits = splits;
        endTime = new GregorianCalendar();
        endTime.setTimeInMillis(endTimeStamp);
        this.note = note;
    }

    /**
     * Shows only the numeric date with the year, no time of day. formatTime below shows only the
     * time.
     */
    public static String formatDate(Context c, GregorianCalendar time) {
        return(DateUtils.formatDateTime(c, time.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_NUMERIC_DATE));
    }

    public static String formatTime(Context c, GregorianCalendar time) {
        return(DateUtils.formatDateTime(c, time.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME));
    }

    /**
     * Builds "yyyy-MM-dd_HH.mm.ss", zero-padding each field below 10. One is added to MONTH
     * because Calendar months start at 0, so a MONTH value of 0 with day 5 and hour 9 gives
     * "-01-05_09.".
     */
    public static String formatFileStamp(GregorianCalendar time) {
        StringBuilder builder = new StringBuilder();
        builder.append(time.get(GregorianCalendar.YEAR));
        builder.append("-");
        if(time.get(GregorianCalendar.MONTH)+1 < 10)
            builder.append("0");
        builder.append(time.get(GregorianCalendar.MONTH)+1);
        builder.append("-");
        if(time.get(GregorianCalendar.DAY_OF_MONTH) < 10)
            builder.append("0");
        builder.append(time.get(GregorianCalendar.DAY_OF_MONTH));
        builder.append("_");
        if(time.get(GregorianCalendar.HOUR_OF_DAY) < 10)
            builder.append("0");
        builder.append(time.get(GregorianCalendar.HOUR_OF_DAY));
        builder.append(".");
        if(time.get(GregorianCalendar.MINUTE) < 10)
            builder.append("0");
        builder.append(time.get(GregorianCalendar.MINUTE));
        builder.append(".");
        if(time.get(GregorianCalendar.SECOND) < 10)
            builder.append("0");
        builder.append(time.get(GregorianCalendar.SECOND));
        return(builder.toString());
    }

    public String formatEndTime(Context c) {
        return(DateUtils.formatDateTime(c, endTime.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_NUMERIC_DATE));
    }

    public void flag() {
        flagged = true;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setStartTime(GregorianCalendar startTime) {
        this.startTime = startTime;
    }

    public String formatStartTime(Context c) {
        return(DateUtils.formatDateTime(c, startTime.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_NUMERIC_DATE));
    }

    public void unflag() {
        flagged = false;
    }

    public Boolean isFlagged() {
        return(flagged);
    }

    public Long getId() {
        return id;
    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * The strict comparison keeps the first index on ties. An empty lapTimes string yields one
     * empty token, and Integer.valueOf throws NumberFormatException on it.
     */
    public int indexOfMin() {
        String[] splits = lapTimes.split(";");
        int minIndex = 0;
        for(int i=0;i<splits.length;++i)
            if(Integer.valueOf(splits[i]) < Integer.valueOf(splits[minIndex]))
                minIndex = i;
        return(minIndex);
    }

    /**
     * Same parsing and tie rule as indexOfMin, keeping the first maximum.
     */
    public int indexOfMax() {
        String[] splits = lapTimes.split(";");
        int maxIndex = 0;
        for(int i=0;i<splits.length;++i)
            if(Integer.valueOf(splits[i]) > Integer.valueOf(splits[maxIndex]))
                maxIndex = i;
        return(maxIndex);
    }

    // lap times are in hundredths of a second, shown as mm:ss,hh plus the gap to the best lap
    public String[] formatLapTimes() {
        // indexOfMin, called below on every pass, parses the whole list again each time.
        final String[] splitsStrings = lapTimes.split(";");
        final String[] formattedSplits = new String[splitsStrings.length];

        for(int i=0;i<splitsStrings.length;++i) {
            Integer splitValue = Integer.valueOf(splitsStrings[i]);

            StringBuilder splitsStringBuilder = new StringBuilder();
            // A minute is 6000 hundredths. Example: 7523 gives 1 minute, 75 % 60 = 15 seconds and
            // 23 hundredths, so "01:15,23". Minute counts of 100 or more print in full.
            if(splitValue / 6000 < 10) {
                splitsStringBuilder.append("0");
                splitsStringBuilder.append(Integer.toString(splitValue / 6000));
            }
            else
                splitsStringBuilder.append(Integer.toString(splitValue / 6000));
            splitsStringBuilder.append(":");
            if((splitValue / 100) % 60 < 10) {
                splitsStringBuilder.append("0");
                splitsStringBuilder.append(Integer.toString((splitValue / 100) % 60));
            }
            else
                splitsStringBuilder.append(Integer.toString((splitValue / 100) % 60));
            splitsStringBuilder.append(",");
            if(splitValue % 100 < 10) {
                splitsStringBuilder.append("0");
                splitsStringBuilder.append(Integer.toString(splitValue % 100));
            }
            else
                splitsStringBuilder.append(Integer.toString(splitValue % 100));

            // The best lap gets eight spaces instead of a gap, matching the width of "  +ss,hh" so
            // the columns line up.
            if(i != indexOfMin()) {
                splitsStringBuilder.append("  +");
                // Example: with a best lap of 7400 and this lap at 7523, the gap is 123, shown as
                // "  +01,23". The gap is not split into minutes, so 6500 shows as "+65,00".
                Integer distToBest = splitValue - Integer.valueOf(splitsStrings[indexOfMin()]);
                if(distToBest / 100 < 10) {
                    splitsStringBuilder.append("0");
                    splitsStringBuilder.append(Integer.toString(distToBest / 100));
                }
                else
                    splitsStringBuilder.append(Integer.toString(distToBest / 100));
                splitsStringBuilder.append(",");
                if(distToBest % 100 < 10) {
                    splitsStringBuilder.append("0");
                    splitsStringBuilder.append(Integer.toString(distToBest % 100));
                }
                else
                    splitsStringBuilder.append(Integer.toString(distToBest % 100));
            }
            else
                splitsStringBuilder.append("        ");
            formattedSplits[i] = splitsStringBuilder.toString();
        }
        return(formattedSplits);
    }

    /**
     * Each value is treated as degrees Celsius and printed with one decimal in the default locale.
     * A non-numeric entry throws NumberFormatException.
     */
    public String[] formatSplitsCelsius() {
        String[] splitsStrings = splits.split(";");
        for(int i=0;i<splitsStrings.length;++i)
            splitsStrings[i] = String.format("%.1f", Float.valueOf(splitsStrings[i]));
        return(splitsStrings);
    }

    public String[] formatSplitsFahrenheit() {
        String[] splitsStrings = splits.split(";");
        for(int i=0;i<splitsStrings.length;++i)
            splitsStrings[i] = String.format("%.1f", 32.0f +
                    9.0f/5.0f*Float.valueOf(splitsStrings[i]));
        return(splitsStrings);
    }

    public String getName() {
        return name;
    }

    public Integer getNumber() {
        return number;
    }

    public long getStartMillis() {
        return(startTime.getTimeInMillis());
    }

    public long getEndMillis() {
        return(endTime.getTimeInMillis());
    }

    public Integer getIndex() {
        return index;
    }

    public String getLapTimes() {
        return lapTimes;
    }

    public String getSplits() {
        return splits;
    }

    public String getNote() {
        return note;
    }

    /**
     * Order must mirror the Parcel constructor. id, number and index are unboxed, so they must be
     * non-null. flagged is not written.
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
        dest.writeInt(index);
        dest.writeString(lapTimes);
        dest.writeString(splits);
        dest.writeInt(endTime.get(GregorianCalendar.YEAR));
        dest.writeInt(endTime.get(GregorianCalendar.MONTH));
        dest.writeInt(endTime.get(GregorianCalendar.DATE));
        dest.writeInt(endTime.get(GregorianCalendar.HOUR_OF_DAY));
        dest.writeInt(endTime.get(GregorianCalendar.MINUTE));
        dest.writeString(note);
    }

    /**
     * Lets the Android framework rebuild Session objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Session> CREATOR = new Parcelable.Creator<Session>() {
        public Session createFromParcel(final Parcel in) {
            return new Session(in);
        }

        public Session[] newArray(int size) {
            return new Session[size];
        }
    };
}
