package com.pririria.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * AnalyticsTracker's events, in a database of their own (push analytics keeps its own in
 * EventStore). Callers open, use and close it for each step while holding the tracker's
 * uploadLock.
 */
class EventDatabase {

    static final String NAME = "PriririaAppAnalytics.db";

    private SQLiteDatabase db = null;
    private final SQLiteOpenHelper helper;

    public EventDatabase(Context context) {
        helper = new SQLiteOpenHelper(context, NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // isUpload -1 marks pending rows; otherwise it holds the upload time of the batch.
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT,eventID TEXT,type TEXT,value TEXT,refID TEXT,endTS INTEGER DEFAULT -1,startTS INTEGER DEFAULT -1,isUpload INTEGER DEFAULT -1)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public synchronized EventDatabase open() {
        db = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        helper.close();
    }

    public long insert(StoredEvent e) {
        ContentValues v = new ContentValues();
        v.put("eventID", e.eventId);
        v.put("type", e.type);
        v.put("value", e.value);
        v.put("refID", e.refId);
        v.put("endTS", e.endTs);
        v.put("startTS", e.startTs);
        return db.insert("events", null, v);
    }

    /**
     * Oldest first by _id, at most num pending rows.
     */
    public ArrayList fetchEvents(int num) {
        Cursor c = db.query("events", null, "isUpload=-1", null, null, null, "_id", String.valueOf(num));
        ArrayList events = new ArrayList();
        while (c.moveToNext()) {
            StoredEvent e = new StoredEvent(c.getString(c.getColumnIndex("eventID")), c.getString(c.getColumnIndex("type")),
                    c.getString(c.getColumnIndex("value")), c.getString(c.getColumnIndex("refID")),
                    c.getLong(c.getColumnIndex("startTS")), c.getLong(c.getColumnIndex("endTS")));
            e.rowId = c.getLong(c.getColumnIndex("_id"));
            events.add(e);
        }
        c.close();
        return events;
    }

    /**
     * Takes pending rows up to lastRowId out of the pending set, tagged with the batch's upload
     * time, which insert(long, boolean) settles.
     */
    public void deleteEvents(long lastRowId, long uploadTime) {
        ContentValues v = new ContentValues();
        v.put("isUpload", uploadTime);
        db.update("events", v, "_id<=? AND isUpload=-1", new String[] { String.valueOf(lastRowId) });
    }

    /**
     * Records the outcome of the batch sent at uploadTime: sent deletes it, else it is pending
     * again.
     */
    public void insert(long uploadTime, boolean sent) {
        String[] args = { String.valueOf(uploadTime) };
        if (sent) {
            db.delete("events", "isUpload=?", args);
        } else {
            ContentValues v = new ContentValues();
            v.put("isUpload", -1);
            db.update("events", v, "isUpload=?", args);
        }
    }
}
