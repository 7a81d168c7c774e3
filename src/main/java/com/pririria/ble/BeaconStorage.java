/*
 * Persists BeaconInfo objects as JSON text in the event column of the galog table through
 * BeaconDbHelper. Each operation opens the writable database, does its work and closes the helper
 * while holding a static lock shared by all instances, so the separate BeaconStorage objects that
 * BeaconManager creates do not interleave.
 */
package com.pririria.ble;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class BeaconStorage {
    /**
     * Static, so it serialises access across every BeaconStorage instance.
     */
    private static final Object LOCK = new Object();
    private SQLiteDatabase database = null;
    private BeaconDbHelper helper = null;

    public BeaconStorage(Context context) {
        this.helper = new BeaconDbHelper(this, context);
    }

    public void close() {
        this.helper.close();
    }

    /**
     * Upsert: updates the row matching identify and tag, and inserts only when no row was updated.
     */
    public void save(BeaconInfo info) {
        ContentValues values = new ContentValues();
        values.put("_id", info.getIdentify());
        values.put("event", info.getJsonString());
        values.put("tag", info.getTag());
        synchronized (LOCK) {
            this.openWritable();
            int rows = this.database.update("galog", values, "_id=? and tag=?",
                    new String[]{info.getIdentify(), String.valueOf(info.getTag())});
            if (rows <= 0) {
                this.database.insert("galog", null, values);
            }
            this.close();
        }
    }

    /**
     * Synchronized on the instance, separately from LOCK; the callers in this class already hold
     * LOCK.
     */
    public synchronized BeaconStorage openWritable() {
        this.database = this.helper.getWritableDatabase();
        return this;
    }

    public void remove(BeaconInfo info) {
        synchronized (LOCK) {
            this.openWritable();
            this.database.delete(
                    "galog", "_id=? and tag=?",
                    new String[] {info.getIdentify(), String.valueOf(info.getTag())});
            this.close();
        }
    }

    /**
     * Rows come back ordered by _id, each event column parsed into a BeaconInfo; the raw list
     * holds only BeaconInfo objects.
     */
    public ArrayList loadAll() {
        synchronized (LOCK) {
            this.openWritable();
            Cursor cursor = this.database.query("galog", null, null, null, null, null, "_id");

            ArrayList arrayList = new ArrayList();
            while (cursor.moveToNext()) {
                int index = cursor.getColumnIndex("event");
                String jsonString = cursor.getString(index);
                BeaconInfo info = new BeaconInfo(jsonString);
                arrayList.add(info);
            }

            cursor.close();
            this.close();

            return arrayList;
        }
    }
}
