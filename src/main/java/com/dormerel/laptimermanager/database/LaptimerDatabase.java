/*
 * Stores and reads lap sessions and drag runs in a local SQLite file through DatabaseHelper.
 * open() must run before any insert, update, delete or query, because it sets the database handle
 * those methods use, and close() releases it. Insert and update copy model getters into
 * ContentValues under the column constants below. The query methods return cursors whose rows the
 * static fromCursor methods turn back into Session and Run objects. These column names must stay
 * identical to the ones in Schema.
 */
package com.dormerel.laptimermanager.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormerel.laptimermanager.model.Run;
import com.dormerel.laptimermanager.model.Session;

public class LaptimerDatabase {

	public LaptimerDatabase(Context context) {
		this.context = context;
	}

	/**
	 * Reads one row of a sessions cursor by column name. The cursor must contain every column
	 * listed here, as querySessions provides, because getColumnIndex yields -1 for a missing name
	 * and the get call then fails.
	 */
	public static Session sessionFromCursor(Cursor c) {

        Long id = c.getLong(c.getColumnIndex(C_ID));
        String deviceId = c.getString(c.getColumnIndex(C_DEVICE_ID));
        Integer num = c.getInt(c.getColumnIndex(C_SESSION_NUM));
        Long startDate = c.getLong(c.getColumnIndex(C_START_DATE));
        Long endDate = c.getLong(c.getColumnIndex(C_END_DATE));
        Integer numLaps = c.getInt(c.getColumnIndex(C_NUM_LAPS));
        String laptimes = c.getString(c.getColumnIndex(C_LAPTIMES));
        String temps = c.getString(c.getColumnIndex(C_TEMPS));
        String place = c.getString(c.getColumnIndex(C_PLACE));

        return new Session(id, deviceId, num, startDate, endDate, numLaps, laptimes, temps, place);
	}

    public static Run dragFromCursor(Cursor c) {

        Long id = c.getLong(c.getColumnIndex(C_ID));
        String deviceId = c.getString(c.getColumnIndex(C_DEVICE_ID));
        Integer num = c.getInt(c.getColumnIndex(C_DRAG_NUM));
        // The stored speedlimit text must exactly equal a SpeedRange constant name. Any other text
        // makes valueOf throw IllegalArgumentException, and a null value throws
        // NullPointerException.
        Run.SpeedRange speedlimit = Run.SpeedRange.valueOf(c.getString(c.getColumnIndex(C_SPEED_LIMIT)));
        Long startDate = c.getLong(c.getColumnIndex(C_START_DATE));
        Long endDate = c.getLong(c.getColumnIndex(C_END_DATE));
        String velocities = c.getString(c.getColumnIndex(C_VELOCITIES));
        Integer temp = c.getInt(c.getColumnIndex(C_TEMPERATURE));
        String place = c.getString(c.getColumnIndex(C_PLACE));

        return new Run(id, deviceId, num, speedlimit, startDate, endDate, velocities, temp, place);
    }

    public long insertDrag(Run drag) {

        ContentValues v = new ContentValues();
        // Getter and column names differ: the run's name is stored as deviceID and its note as
        // place. deviceID is declared not null, so a null name makes insert fail and return -1
        // instead of a row id.
        v.put(C_DEVICE_ID, drag.getName());
        v.put(C_DRAG_NUM, drag.getNumber());
        v.put(C_START_DATE, drag.getStartMillis());
        v.put(C_END_DATE, drag.getEndMillis());
        v.put(C_SPEED_LIMIT, drag.getRangeName());
        v.put(C_VELOCITIES, drag.getSplits());
        v.put(C_TEMPERATURE, drag.getTemperature());
        v.put(C_PLACE, drag.getNote());

        return database.insert(TABLE_DRAGS, null, v);
    }

    public long insertSession(Session session) {

        ContentValues v = new ContentValues();
        v.put(C_DEVICE_ID, session.getName());
        v.put(C_SESSION_NUM, session.getNumber());
        v.put(C_START_DATE, session.getStartMillis());
        v.put(C_END_DATE, session.getEndMillis());
        // The session's index fills numLaps and its splits fill temps; sessionFromCursor passes
        // these columns back in the same order.
        v.put(C_NUM_LAPS, session.getIndex());
        v.put(C_LAPTIMES, session.getLapTimes());
        v.put(C_TEMPS, session.getSplits());
        v.put(C_PLACE, session.getNote());

        return database.insert(TABLE_SESSIONS, null, v);
    }
	
	public void open() {
		dbHelper = new DatabaseHelper(context, SQL_DATABASE_NAME);
		database = dbHelper.getWritableDatabase();

		// Calling onCreate directly on every open is harmless because both statements use create
		// table if not exists, so only absent tables are created.
		dbHelper.onCreate(database);
	}

    public boolean deleteSession(long id) {
        // The id is a long, so concatenating it yields a plain numeric comparison; returns true
        // when at least one row was removed.
        return database.delete(TABLE_SESSIONS, C_ID + "=" + id, null) > 0;
    }

    public boolean updateDrag(long id, Run drag) {


        ContentValues v = new ContentValues();
        v.put(C_DEVICE_ID, drag.getName());
        v.put(C_DRAG_NUM, drag.getNumber());
        // Dates are passed as strings here, unlike in insertDrag. The column's integer affinity
        // makes SQLite store numeric text as an integer, so both paths read back with getLong.
        v.put(C_START_DATE, String.valueOf(drag.getStartMillis()));
        v.put(C_END_DATE, String.valueOf(drag.getEndMillis()));
        v.put(C_SPEED_LIMIT, drag.getRangeName());
        v.put(C_VELOCITIES, drag.getSplits());
        v.put(C_TEMPERATURE, drag.getTemperature());
        v.put(C_PLACE, drag.getNote());

        return database.update(TABLE_DRAGS, v, C_ID + "=" + id, null) > 0;
    }

    public boolean updateSession(long id, Session session) {

        ContentValues v = new ContentValues();
        v.put(C_DEVICE_ID, session.getName());
        v.put(C_SESSION_NUM, session.getNumber());
        v.put(C_START_DATE, String.valueOf(session.getStartMillis()));
        v.put(C_END_DATE, String.valueOf(session.getEndMillis()));
        v.put(C_NUM_LAPS, session.getIndex());
        v.put(C_LAPTIMES, session.getLapTimes());
        v.put(C_TEMPS, session.getSplits());
        v.put(C_PLACE, session.getNote());

        // Returns false when no row has the given id, since update then reports zero changed rows.
        return database.update(TABLE_SESSIONS, v, C_ID + "=" + id, null) > 0;
    }

	public void close() {
		// Closing the helper closes the database it opened; open() must be called again before
		// further use.
		dbHelper.close();
	}

    public boolean deleteDrag(long id) {
        return database.delete(TABLE_DRAGS, C_ID + "=" + id, null) > 0;
    }

    public Cursor querySessions() {

        // Returns every session, unfiltered and ordered by sessionNum ascending; the caller owns
        // the cursor and must close it.
        return database.query(
                TABLE_SESSIONS,
                new String[] {
                        C_ID,
                        C_DEVICE_ID,
                        C_SESSION_NUM,
                        C_START_DATE,
                        C_END_DATE,
                        C_NUM_LAPS,
                        C_LAPTIMES,
                        C_TEMPS,
                        C_PLACE,
                },
                null,null,null,null, C_SESSION_NUM
        );
    }

    public Cursor queryDrags() {

        // Same shape as querySessions for the drags table, ordered by dragNum.
        return database.query(
                TABLE_DRAGS,
                new String[] {
                        C_ID,
                        C_DEVICE_ID,
                        C_DRAG_NUM,
                        C_START_DATE,
                        C_END_DATE,
                        C_SPEED_LIMIT,
                        C_VELOCITIES,
                        C_TEMPERATURE,
                        C_PLACE,
                },
                null,null,null,null, C_DRAG_NUM
        );
    }

    private static final String SQL_DATABASE_NAME = "data.db";

    private static final String TABLE_SESSIONS = "sessions";
    private static final String TABLE_DRAGS = "drags";

    private static final String C_ID = "_id";
    private static final String C_DEVICE_ID = "deviceID";
    private static final String C_SESSION_NUM = "sessionNum";
    private static final String C_DRAG_NUM = "dragNum";
    private static final String C_START_DATE = "startDate";
    private static final String C_END_DATE = "downloadDate";
    private static final String C_NUM_LAPS = "numLaps";
    private static final String C_LAPTIMES = "laptimes";
    private static final String C_TEMPS = "temps";
    private static final String C_SPEED_LIMIT = "speedlimit";
    private static final String C_VELOCITIES = "velocities";
    private static final String C_TEMPERATURE = "temp";
    private static final String C_PLACE = "place";

    private DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	
	private Context context;
}
