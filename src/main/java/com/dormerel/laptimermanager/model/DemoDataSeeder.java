/*
 * Fills the app's database and preference stores with data for one demo device. seedDemoData takes
 * the shared database from the application object, inserts two drags and three sessions, sends a
 * database-changed broadcast, then writes entries into six SharedPreferences files: last drag and
 * session download times, device name, vehicle type, and the device selected by the session and
 * drag filters. Every insert and every preference entry uses the same device key string. In each
 * session, the count argument equals the number of semicolon-separated values in both of the
 * strings that follow it: 5, 4 and 5.
 */
package com.dormerel.laptimermanager.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.dormerel.laptimermanager.application.LaptimerManagerApplication;
import com.dormerel.laptimermanager.database.LaptimerDatabase;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Seeds the database with demo data.
 */
public class DemoDataSeeder {

    /**
     * Insert sample session / drag data into the app's memory
     * and register the demo device
     */
    public static void seedDemoData(Context context) {

        // getManager returns a static that the application's onCreate sets and opens, so this must
        // run after that; called any earlier, it yields null and the first insert throws. The
        // start times are built from GregorianCalendar with month constants, which are zero-based,
        // and are read in the device's default time zone, so the stored milliseconds for the same
        // wall-clock date differ from one zone to another.
        LaptimerDatabase database = LaptimerManagerApplication.getManager();

        // drag 1
        database.insertDrag(new Run(null, "300000000", 1, Run.SpeedRange.KMH100,
                new GregorianCalendar(2015, Calendar.SEPTEMBER, 16, 13,56).getTimeInMillis(),
                "0.0;0.02;0.02;0.07;0.11;0.16;0.16;0.22;0.28;0.33;0.33;0.42;0.51;0.62;0.62;0.75;0.89;1.04;1.04;1.23;1.45;1.67;1.67;1.9;2.14;2.39;2.39;2.63;2.89;3.16;3.16;3.46;3.76;4.05;4.05;4.33;4.61;4.89;4.89;5.21;5.51;5.81;5.81;6.1;6.36;6.65;6.65;6.95;7.24;7.55;7.55;7.9;8.22;8.56;8.56;8.91;9.24;9.56;9.56;9.9;10.27;10.68;10.68;11.11;11.51;11.9;11.9;12.31;12.68;13.09;13.09;13.54;13.92;14.31;14.31;14.68;15.09;15.49;15.49;15.88;16.28;16.67;16.67;17.11;17.51;17.92;17.92;18.34;18.77;19.23;19.23;19.68;20.14;20.56;20.56;21.0;21.41;21.84;21.84;22.29;22.82;23.4;23.4;23.97;24.69;25.33;25.33;25.79;26.12;26.4;26.4;26.7;27.05;27.47;27.47;27.9;28.36;28.84;28.84;29.31;29.68;30.04;30.04;30.44;30.83;31.29;31.29;31.71;32.07;32.41;32.41;32.91;33.36;33.72;33.72;34.17;34.51;34.94;34.94;35.35;35.66;36.11;36.11;36.5;36.84;37.26;37.26;37.6;37.96;38.5;38.5;38.92;39.31;39.77;39.77;40.16;40.6;41.11;41.11;41.62;42.05;42.4;42.4;42.79;43.2;43.65;43.65;44.11;44.55;45.03;45.03;45.5;45.93;46.42;46.42;46.83;47.3;47.78;47.78;48.29;48.82;49.3;49.3;49.78;50.23;50.67;50.67;51.08;51.51;51.98;51.98;52.39;52.98;53.68;53.68;54.37;55.14;55.76;55.76;56.02;55.95;55.93;55.93;56.46;57.15;58.17;58.17;59.13;59.59;60.04;60.04;60.56;60.88;61.29;61.29;62.08;62.55;63.01;63.01;63.67;64.02;64.38;64.38;64.88;65.45;65.99;65.99;66.57;67.16;67.57;67.57;67.96;68.42;68.7;68.7;68.95;69.17;69.54;69.54;70.22;70.79;71.38;71.38;71.92;72.37;72.84;72.84;73.21;73.41;73.55;73.55;73.23;73.05;73.4;73.4;73.86;74.58;75.28;75.28;75.65;75.68;75.95;75.95;76.19;76.39;76.85;76.85;77.23;77.53;77.78;77.78;78.03;78.26;78.52;78.52;78.91;79.24;79.55;79.55;79.96;80.29;80.65;80.65;80.97;81.24;81.55;81.55;81.79;82.1;82.42;82.42;82.73;83.07;83.39;83.39;83.68;83.95;84.24;84.24;84.49;84.79;85.17;85.17;85.58;85.93;86.21;86.21;86.41;86.79;87.27;87.27;87.68;88.02;88.15;88.15;88.23;88.31;88.55;88.55;88.83;89.2;89.61;89.61;89.97;90.28;90.5;90.5;90.75;91.03;91.34;91.34;91.87;92.36;92.71;92.71;92.96;93.22;93.46;93.46;93.73;94.1;94.5;94.5;94.93;95.22;95.46;95.46;95.75;96.09;96.44;96.44;96.85;97.14;97.43;97.43;97.68;98.01;98.32;98.32;98.64;98.95;99.26;99.26;99.51;99.76;100.02;100.02;100.31;100.56;100.83;100.83;101.12;101.54;101.85;101.85;102.07;102.33;102.59;102.59;102.71;102.99;103.38;103.38;103.67;103.91;104.19;104.19;104.3;104.61;105.03;105.03;105.42;105.62;105.83;105.83;106.07;106.35;106.7;106.7;106.85;107.01;107.31;107.31;107.76;108.1;108.33;108.33;108.49;108.5;108.6;108.6;108.74;108.4;108.61",
                96, "Out of city"));

        // drag 2
        database.insertDrag(new Run(null, "300000000", 2, Run.SpeedRange.KMH50,
                new GregorianCalendar(2015, Calendar.OCTOBER, 3, 18,12).getTimeInMillis(),
                "0.16;0.31;0.46;0.615;0.77;0.94;1.11;1.265;1.42;1.5699999;1.72;1.89;2.06;2.215;2.37;2.525;2.68;2.8400002;3.0;3.165;3.33;3.495;3.66;3.81;3.96;4.125;4.29;4.4700003;4.65;4.8050003;4.96;5.115;5.27;5.44;5.61;5.7650003;5.92;6.075;6.23;6.4;6.57;6.7250004;6.88;7.035;7.19;7.365;7.54;7.725;7.91;8.075;8.24;8.395;8.55;8.72;8.89;9.075001;9.26;9.445;9.63;9.795;9.96;10.12;10.28;10.445;10.61;10.775;10.94;11.105;11.27;11.445;11.62;11.785;11.95;12.12;12.29;12.45;12.61;12.785;12.96;13.125;13.29;13.455;13.62;13.799999;13.98;14.16;14.34;14.51;14.68;14.85;15.02;15.190001;15.36;15.525;15.69;15.85;16.01;16.175;16.34;16.51;16.68;16.85;17.02;17.19;17.36;17.53;17.7;17.87;18.04;18.205002;18.37;18.535;18.7;18.86;19.02;19.18;19.34;19.49;19.64;19.775;19.91;20.04;20.17;20.29;20.41;20.505001;20.6;20.68;20.76;20.825;20.89;20.95;21.01;21.07;21.13;21.18;21.23;21.275;21.32;21.365;21.41;21.46;21.51;21.560001;21.61;21.665;21.72;21.775;21.83;21.885;21.94;21.994999;22.05;22.119999;22.19;22.265;22.34;22.415;22.49;22.564999;22.64;22.705;22.77;22.86;22.95;23.04;23.13;23.21;23.29;23.37;23.45;23.53;23.61;23.695;23.78;23.875;23.97;24.055;24.14;24.22;24.3;24.384998;24.47;24.555;24.64;24.73;24.82;24.91;25.0;25.085;25.17;25.265;25.36;25.455;25.55;25.654999;25.76;25.855;25.95;26.04;26.13;26.224998;26.32;26.41;26.5;26.58;26.66;26.725;26.79;26.87;26.95;27.02;27.09;27.145;27.2;27.26;27.32;27.380001;27.44;27.494999;27.55;27.585;27.62;27.645;27.67;27.685001;27.7;27.69;27.68;27.67;27.66;27.66;27.66;27.675;27.69;27.705;27.72;27.71;27.7;27.715;27.73;27.75;27.77;27.785;27.8;27.81;27.82;27.814999;27.81;27.83;27.85;27.875;27.9;27.91;27.92;27.915;27.91;27.9;27.89;27.91;27.93;27.95;27.97;27.955;27.94;27.955;27.97;28.02;28.07;28.085;28.1;28.154999;28.21;28.259998;28.31;28.395;28.48;28.529999;28.58;28.645;28.71;28.794998;28.88;28.95;29.02;29.1;29.18;29.26;29.34;29.44;29.54;29.625;29.71;29.8;29.89;29.994999;30.1;30.205;30.31;30.415;30.52;30.625;30.73;30.835;30.94;31.055;31.17;31.285;31.4;31.529999;31.66;31.785;31.91;32.035;32.16;32.285;32.41;32.535;32.66;32.809998;32.96;33.08;33.2;33.33;33.46;33.605;33.75;33.885002;34.02;34.16;34.3;34.41;34.52;34.655;34.79;34.9;35.01;35.12;35.23;35.324997;35.42;35.515;35.61;35.705;35.8;35.9;36.0;36.11;36.22;36.31;36.4;36.505;36.61;36.715;36.82;36.925;37.03;37.135002;37.24;37.335;37.43;37.53;37.63;37.730003;37.83;37.92;38.01;38.1;38.19;38.295;38.4;38.505;38.61;38.705;38.8;38.905;39.01;39.114998;39.22;39.315002;39.41;39.510002;39.61;39.725;39.84;39.95;40.06;40.165;40.27;40.364998;40.46;40.57;40.68;40.795;40.91;41.02;41.13;41.230003;41.33;41.43;41.53;41.64;41.75;41.86;41.97;42.085;42.2;42.309998;42.42;42.519997;42.62;42.72;42.82;42.915;43.01;43.11;43.21;43.32;43.43;43.54;43.65;43.77;43.89;44.004997;44.12;44.235;44.35;44.46;44.57;44.68;44.79;44.905;45.02;45.135002;45.25;45.36;45.47;45.57;45.67;45.775;45.88;45.989998;46.1;46.195;46.29;46.385002;46.48;46.58;46.68;46.785;46.89;46.995;47.1;47.195;47.29;47.395;47.5;47.6;47.7;47.795;47.89;48.0;48.11;48.21;48.31;48.405;48.5;48.614998;48.73;48.83;48.93;49.03;49.13;49.235;49.34;49.440002;49.54;49.64;49.74;49.835;49.93;50.02;50.11;50.195;50.28;50.379997;50.48;50.58;50.68;50.78;50.88;50.980003;51.08;51.175003;51.27;51.364998;51.46;51.565;51.67;51.765;51.86;51.96;52.06;52.16;52.26;52.355;52.45;52.550003;52.65;52.745003;52.84;52.93;53.02;53.114998;53.21;53.315;53.42;53.515;53.61;53.7;53.79;53.88;53.97;54.055;54.14;54.235;54.33;54.425003;54.52;54.614998;54.71;54.805;54.9;54.99;55.08;55.175003;55.27;55.36;55.45;55.54;55.63;55.72;55.81;55.91;56.01;56.1;56.19;56.285;56.38;56.465;56.55;56.64;56.73;56.82;56.91;56.989998;57.07;57.17;57.27;57.355;57.44;57.53;57.62;57.495;57.37;57.47;57.57;57.645;57.72;57.815002;57.91;57.8;57.69;57.805;57.92;58.03;58.14;58.23;58.32;58.41",
                97, "On the street by car"));

        //Session 1
        database.insertSession(new Session(null, "300000000", 1,
                new GregorianCalendar(2015, Calendar.MAY, 3, 12,15).getTimeInMillis(), 5,
                "22152;22245;22157;22306;22367", "24;23;25;24;24", "Hungaroring"));

        //Session 2
        database.insertSession(new Session(null, "300000000", 2,
                new GregorianCalendar(2015, Calendar.MAY, 3, 13,0).getTimeInMillis(), 4,
                "24068;23629;23742;23689", "23;23;24;23", "Hungaroring"));

        // session 3
        database.insertSession(new Session(null, "300000000", 6,
                new GregorianCalendar(2015, Calendar.SEPTEMBER, 16, 11,46).getTimeInMillis(), 5,
                "4598;4565;4604;4634;4583", "23;23;24;23;24", "Kakucsring"));

        /*
         * Signal that the database has changed to all the Fragments
         */
        Intent intent = new Intent();
        // Receivers are matched on this exact action string, so any listener must register for the
        // same text to learn that demo rows were added.
        intent.setAction("com.dormerel.laptimermanager.DATABASE_CHANGED");
        // LocalBroadcastManager delivers only inside this app's process, and it queues delivery to
        // the main thread instead of calling receivers within sendBroadcast.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        /*Register the demo device in the shared preferences*/
        // last drag downloaded
        SharedPreferences deviceLastDragDownloadedPref = context.getSharedPreferences("device_last_drag_downloaded", Context.MODE_PRIVATE);
        // Each store is a private preference file keyed by the device id string, so several
        // devices can share one file with one entry each.
        SharedPreferences.Editor deviceLastDragDownloadedEditor = deviceLastDragDownloadedPref.edit();
        // The value is the wall-clock time of seeding in milliseconds, recorded as the demo
        // device's last drag download.
        deviceLastDragDownloadedEditor.putLong("300000000", System.currentTimeMillis());
        // commit writes synchronously, so this entry is stored before the next preference file is
        // opened.
        deviceLastDragDownloadedEditor.commit();

        // last session downloaded
        SharedPreferences deviceLastSessionDownloadedPref = context.getSharedPreferences("device_last_session_downloaded", Context.MODE_PRIVATE);
        SharedPreferences.Editor deviceLastSessionDownloadedEditor = deviceLastSessionDownloadedPref.edit();
        // The clock is read again here, so this stamp can be a few milliseconds later than the
        // drag stamp.
        deviceLastSessionDownloadedEditor.putLong("300000000", System.currentTimeMillis());
        deviceLastSessionDownloadedEditor.commit();

        // device name
        SharedPreferences deviceNamePref = context.getSharedPreferences("device_names", Context.MODE_PRIVATE);
        SharedPreferences.Editor deviceNameEditor = deviceNamePref.edit();
        // putString under the same device key replaces any earlier value, so seeding twice leaves
        // one name entry rather than two.
        deviceNameEditor.putString("300000000", "Demo");
        deviceNameEditor.commit();

        // vehicle type
        SharedPreferences deviceVehicleTypePref = context.getSharedPreferences("device_vehicle_type", Context.MODE_PRIVATE);
        SharedPreferences.Editor vehicleTypeEditor = deviceVehicleTypePref.edit();
        // The vehicle type is stored as free text under the device key, in its own file, separate
        // from the name.
        vehicleTypeEditor.putString("300000000", "Honda CBR 600 RR");
        vehicleTypeEditor.commit();

        // The session filter store uses the fixed DeviceID key rather than a per-device key, so it
        // holds a single selected device, now set to the demo one.
        SharedPreferences sessionFilterPreference = context.getSharedPreferences("filter_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor filterEditor = sessionFilterPreference.edit();
        filterEditor.putString("DeviceID", "300000000");
        filterEditor.commit();

        // The drag filter keeps its own file with the same DeviceID key, so the session and drag
        // filters are set to the demo device independently.
        SharedPreferences dragFilterPref = context.getSharedPreferences("drag_filter_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor dragFilterEditor = dragFilterPref.edit();
        dragFilterEditor.putString("DeviceID", "300000000");
        // Committed last, after which every store written here holds the demo device's key.
        dragFilterEditor.commit();

    }
}
