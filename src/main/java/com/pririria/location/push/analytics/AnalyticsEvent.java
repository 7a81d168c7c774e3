/*
 * Holds one analytics record, either built for a new click or read back from the store, and turns
 * it into the JSON item sent in upload batches.
 */
package com.pririria.location.push.analytics;

import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsEvent {

    /**
     * This is the store's row id. It is 0 for a record not yet stored, and UploadTask uses it to
     * mark a batch.
     */
    final long id;

    final String eventId;

    final String type;

    final String value;

    final String refId;

    final long startTs;

    final long endTs;

    AnalyticsEvent(long id, String eventId, String type, String value, String refId,
            long startTs, long endTs) {
        this.id = id;
        this.eventId = eventId;
        this.type = type;
        this.value = value;
        this.refId = refId;
        this.startTs = startTs;
        this.endTs = endTs;
    }

    /**
     * The arguments come in the order refId then value, but they are passed on in the order value
     * then refId. The start time is now in seconds and the end time is -1.
     */
    AnalyticsEvent(String eventId, String type, String refId, String value) {
        this(0L, eventId, type, value, refId, System.currentTimeMillis() / 1000L, -1L);
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so null fields are left out. A
            // JSONException is ignored and yields a partial object.
            json.put("event_id", eventId);
            json.put("type", type);
            json.put("value", value);
            json.put("ref_eid", refId);
            json.put("start_ts", startTs);
            json.put("end_ts", endTs);
        } catch (JSONException e) {

        }
        return json;
    }
}
