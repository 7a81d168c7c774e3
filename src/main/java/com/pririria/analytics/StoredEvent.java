package com.pririria.analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored page view or click, as EventDatabase keeps it and EventFlushTask uploads it. startTs
 * and endTs are in seconds; endTs is -1 for a click.
 */
class StoredEvent {

    long rowId;

    final String eventId;

    final String type;

    final String value;

    final String refId;

    final long startTs;

    final long endTs;

    StoredEvent(String eventId, String type, String value, String refId, long startTs, long endTs) {
        this.eventId = eventId;
        this.type = type;
        this.value = value;
        this.refId = refId;
        this.startTs = startTs;
        this.endTs = endTs;
    }

    /**
     * rowId 0 until loaded from the database; startTs is now, value empty.
     */
    StoredEvent(String eventId, String type, String refId) {
        this(eventId, type, refId, "");
    }

    StoredEvent(String eventId, String type, String refId, String value) {
        this(eventId, type, value, refId, System.currentTimeMillis() / 1000L, -1L);
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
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

    /**
     * The form sent to an endpoint given to uploadICare; its fields are those of toJson.
     */
    JSONObject toJsonWithEndpoint() {
        return toJson();
    }
}
