/*
 * Creates the sessions and drags tables from Schema on first open; on any version change both
 * tables are dropped and recreated, so stored rows are lost on upgrade.
 */
package com.dormerel.laptimermanager.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context, String name) {
        super(context, name, null, SCHEMA_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(Schema.createSessionsTable);
        db.execSQL(Schema.createDragsTable);
    }
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL(Schema.dropSessionsTable);
        db.execSQL(Schema.dropDragsTable);

        db.execSQL(Schema.createSessionsTable);
        db.execSQL(Schema.createDragsTable);
	}

    /**
     * Raising this value makes the next open call onUpgrade.
     */
    private static final int SCHEMA_VERSION = 1;
}
