package com.dormerel.laptimermanager.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dormerel.laptimermanager.R;

/**
 * Adapter class responsible for displaying details of a session.
 */
public class SessionDetailsAdapter extends BaseAdapter {
    private String[] times;
    private String[] temperatures;
    /**
     * The row count comes from this value, not from the array lengths, so both arrays need at
     * least lapCount entries or getView throws.
     */
    private Integer lapCount;
    /**
     * Both indices are zero-based positions into the arrays; a value outside 0..lapCount-1 simply
     * colours no row.
     */
    private int fastestLapIndex;
    private int slowestLapIndex;
    private SharedPreferences preferences;


    /**
     * Constructor
     *
     * @param context  Application's context
     * @param nrlap    Number of laps in the opened session
     * @param times    Array of pure lap time
     * @param temps    Array of pure lap-time temperatures
     * @param fastLap  Index of the fastest lap in the array
     * @param slowLap  Index of the slowest lap in the array
     */
    public SessionDetailsAdapter(Context context, Integer nrlap, String[] times, String[] temps, int fastLap, int slowLap) {
        this.times = times;
        this.temperatures = temps;
        this.lapCount = nrlap;
        this.fastestLapIndex = fastLap;
        this.slowestLapIndex = slowLap;


        // The application context is used here, so the adapter does not hold on to the caller's
        // context.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

    }

    @Override
    public int getCount() {
        // Unboxing this Integer throws if the constructor was given null.
        return lapCount;
    }

    @Override
    public Object getItem(int position) {
        return times[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated each time, so a red or green colour set earlier never carries
        // over to a recycled row.
        rowView = inflater.inflate(R.layout.session_details_listelement, null);


        TextView tvLapnum = (TextView) rowView.findViewById(R.id.tv_sessdet_lapnum);
        // Lap numbers are shown starting from one, so position 0 is labelled "1".
        tvLapnum.setText(String.valueOf(position+1));

        TextView tvTime = (TextView) rowView.findViewById(R.id.tv_sessdet_time);
        tvTime.setText(times[position]);

        TextView tvTemperature = (TextView) rowView.findViewById(R.id.tv_sessdet_temp);
        // The unit defaults to Celsius when the preference has never been set. Only the suffix
        // changes; the stored value is not converted.
        if(preferences.getBoolean("checkboxPrefC", true)){
            tvTemperature.setText(temperatures[position] + " \u00B0C");    // degrees Celsius
        }else{
            tvTemperature.setText(temperatures[position] + " \u00B0F");   // degrees Fahrenheit

        }

        if(position == fastestLapIndex){
            tvTime.setTextColor(Color.GREEN);
        }

        // This check runs after the fastest-lap check, so when both indices point to the same lap,
        // as with a single lap, the time is shown in red.
        if(position == slowestLapIndex){
            tvTime.setTextColor(Color.RED);
        }

        return rowView;
    }
}
