/*
 * SQLite helper for the refuelling table. Whatever name, factory or version a caller passes, it
 * opens the Oil database at version 1 without a cursor factory. When that database is first
 * created, it makes the myoils table.
 */
package com.pririria.app.SpeedDetectorEvo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBconnection extends SQLiteOpenHelper {

    private static final String DATABASSE_NAME = "Oil";
    private static final int DATABASE_VERSION = 1;


    public DBconnection(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASSE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The columns are an autoincrement key, the day as epoch milliseconds, the fuel amount and
        // the mileage, the last two stored as real.
        String sql01="create table myoils "+
                "( "+
                "no integer primary key  AUTOINCREMENT , "+
                "uts Integer , "+
                "oil real , "+
                "mileage real"+
                ");";

        db.execSQL(sql01);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
