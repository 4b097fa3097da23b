/*
 * Holds the SQL that DatabaseHelper runs to build and reset the sessions and drags tables. The if
 * not exists and if exists clauses let each statement run repeatedly without error, which
 * LaptimerDatabase.open relies on.
 */
package com.dormerel.laptimermanager.database;

public class Schema {


    /**
     * _id autoincrements, so ids of deleted rows are not reused; deviceID rejects null, making
     * inserts without a name fail.
     */
    public static String createSessionsTable =
            "create table if not exists sessions ( " +
                    "_id integer primary key autoincrement, " +
                    "deviceID text not null, " +
                    "sessionNum integer, " +
                    "startDate integer, " +
                    "downloadDate integer, " +
                    "numLaps integer, " +
                    "laptimes text, " +
                    "temps text, " +
                    "place text" +
            "); ";

    public static String createDragsTable =
            "create table if not exists drags ( " +
                    "_id integer primary key autoincrement, " +
                    "deviceID text not null, " +
                    "dragNum integer, " +
                    "startDate integer, " +
                    "downloadDate integer, " +
                    "speedlimit text, " +
                    "velocities text, " +
                    "temp integer, " +
                    "place text" +
            "); ";

    public static String dropSessionsTable = "drop table if exists sessions; ";
    public static String dropDragsTable = "drop table if exists drags; ";
}
