package com.pririria.location.push;

/**
 * Reports a failed request by its error code, or a reply's database url, code, delay (s) and time (ms).
 */
public interface ServerCallback {
   
    void onFailure(int errorCode);

    void onEvent(String url, int code, int delay, long timestamp);
}
