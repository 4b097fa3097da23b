package com.dormerel.laptimermanager.application;

import android.support.multidex.MultiDexApplication;

import com.dormerel.laptimermanager.database.LaptimerDatabase;

/**
 * Application class that opens the database on start and closes it on termination.
 */
public class LaptimerManagerApplication extends MultiDexApplication{
    /**
     * This static field stays null until onCreate runs, so callers must not use getManager()
     * before the application has started.
     */
    private static LaptimerDatabase manager;


    /**
     * @return Database manager
     */
    public static LaptimerDatabase getManager() {

        return manager;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // The database is created and opened before any component asks for it through
        // getManager().
        manager = new LaptimerDatabase(this);
        manager.open();

    }

    @Override
    public void onTerminate() {
        // onTerminate is not called on real devices, so the database may stay open until the
        // process ends.
        manager.close();

        super.onTerminate();
    }
}
