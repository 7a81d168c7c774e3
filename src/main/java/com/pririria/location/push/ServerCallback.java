package com.pririria.location.push;

/**
 * Reports a failed request by type, or a received event with its ttl and expiry time.
 */
public interface ServerCallback {
   
    void onFailure(int request_type);

    void onEvent(String type, int event_id, int ttl, long expire_ts);
}
