/*
 * Creates the local analytics table, version 1, the first time the database is opened.
 */
package com.pririria.location.push.analytics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventDbHelper extends SQLiteOpenHelper {

    final EventStore store;
    Context context;

    public EventDbHelper(EventStore store, Context context) {
        super(context, "PriririaPushAnaltyics.db", null, 1);
        this.store = store;
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // isUpload is -1 for a pending row. Otherwise it holds the millisecond timestamp of the
        // upload batch the row belongs to.
        db.execSQL("CREATE TABLE PriririaAnaltyics (_id INTEGER PRIMARY KEY AUTOINCREMENT,eventID TEXT,type TEXT,value TEXT,refID TEXT,endTS INTEGER DEFAULT -1,startTS INTEGER DEFAULT -1,isUpload INTEGER DEFAULT -1)");
    }

    /**
     * The body is empty, so a schema change needs a new version number and code here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
