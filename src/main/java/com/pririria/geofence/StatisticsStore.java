package com.pririria.geofence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

/**
 * Timing log of the geofence steps in hx_gfstat.db. addRecord marks the start of a step (check,
 * download, merge) of one region, addStatusRecord its end, addTimedRecord a step timed by its
 * caller from ts. Each row keeps the time taken, or -1 for a start mark.
 */
class StatisticsStore {
    private final Context context;
    private SQLiteDatabase database;

    StatisticsStore(Context context) {
        this.context = context;
    }

    void openStore() {
        database = context.openOrCreateDatabase("hx_gfstat.db", Context.MODE_PRIVATE, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS stat (identify TEXT, type INTEGER, result TEXT, ts INTEGER, took INTEGER)");
    }

    void addRecord(String identify, int type, String result) {
        insert(identify, type, result, System.currentTimeMillis(), -1);
    }

    /**
     * Times the step from the last start mark of the same identify, type and result.
     */
    void addStatusRecord(String identify, int type, String result) {
        long now = System.currentTimeMillis();
        Cursor cursor = database.rawQuery("SELECT MAX(ts) FROM stat WHERE identify=? AND type=? AND result=? AND took=-1",
                new String[] { identify, String.valueOf(type), result });
        long start = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : now;
        cursor.close();
        insert(identify, type, result, now, now - start);
    }

    void addTimedRecord(String identify, int type, String result, long ts) {
        long now = System.currentTimeMillis();
        insert(identify, type, result, now, now - ts);
    }

    private void insert(String identify, int type, String result, long ts, long took) {
        ContentValues values = new ContentValues();
        values.put("identify", identify);
        values.put("type", type);
        values.put("result", result);
        values.put("ts", ts);
        values.put("took", took);
        database.insert("stat", null, values);
    }

    /**
     * Logs and returns each timed step as "identify,type,result,took".
     */
    ArrayList queryStatistics() {
        ArrayList rows = new ArrayList();
        Cursor cursor = database.rawQuery("SELECT identify, type, result, took FROM stat WHERE took!=-1 ORDER BY ts", null);
        while (cursor.moveToNext()) {
            String row = cursor.getString(0) + "," + cursor.getInt(1) + "," + cursor.getString(2) + "," + cursor.getLong(3);
            Log.d("geofence", row);
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    void closeStore() {
        database.close();
    }

    static void clearAll(Context context) {
        context.deleteDatabase("hx_gfstat.db");
    }
}
