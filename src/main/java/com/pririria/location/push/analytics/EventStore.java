/*
 * Wraps the analytics table for the tracker tasks. Rows are inserted as pending, loaded oldest
 * first in batches, stamped with a batch timestamp, and then either deleted or returned to pending
 * once that batch's upload result is known. Callers must open before use, close afterwards, and
 * hold the tracker's dbLock around each open-use-close sequence.
 */
package com.pririria.location.push.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

class EventStore {

    private SQLiteDatabase db = null;
    private EventDbHelper helper = null;

    public EventStore(Context context) {
        helper = new EventDbHelper(this, context);
    }

    public synchronized EventStore open() {
        db = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        helper.close();
    }

    public long insertEvent(AnalyticsEvent e) {
        ContentValues v = new ContentValues();
        v.put("eventID", e.eventId);
        v.put("type", e.type);
        v.put("value", e.value);
        v.put("refID", e.refId);
        v.put("endTS", e.endTs);
        v.put("startTS", e.startTs);
        // The new row id is returned, or -1 if the insert fails.
        return db.insert("PriririaAnaltyics", null, v);
    }

    public void markUploaded(long lastEventId, long lastUploadTime) {
        ContentValues v = new ContentValues();
        v.put("isUpload", lastUploadTime);
        // Stamps only rows still pending with ids up to the last one loaded. Since loadPending
        // orders by _id, these are exactly the loaded batch.
        db.update("PriririaAnaltyics", v, String.format("%s<=%d AND %s=-1",
                new Object[] { "_id", Long.valueOf(lastEventId), "isUpload" }), null);
    }

    public void deleteOrResetUpload(long uploadTime, boolean delete) {
        // Success deletes the batch. Failure sets it back to -1 so a later upload sends it again.
        if (delete) {
            db.delete("PriririaAnaltyics", "isUpload=" + uploadTime, null);
        } else {
            ContentValues v = new ContentValues();
            v.put("isUpload", Integer.valueOf(-1));
            db.update("PriririaAnaltyics", v, "isUpload=" + uploadTime, null);
        }
    }

    public ArrayList loadPending(int num) {
        // Oldest pending rows come first, limited to num.
        Cursor c = db.query("PriririaAnaltyics", null, "isUpload=-1", null, null, null, "_id",
                String.valueOf(num));

        ArrayList events = new ArrayList();
        while (c.moveToNext()) {
            long id = c.getLong(c.getColumnIndex("_id"));
            String eventId = c.getString(c.getColumnIndex("eventID"));
            String type = c.getString(c.getColumnIndex("type"));
            String json = c.getString(c.getColumnIndex("value"));
            String refId = c.getString(c.getColumnIndex("refID"));
            long startTs = c.getLong(c.getColumnIndex("startTS"));
            long endTs = c.getLong(c.getColumnIndex("endTS"));
            events.add(new AnalyticsEvent(id, eventId, type, json, refId, startTs, endTs));
        }
        c.close();
        return events;
    }
}
