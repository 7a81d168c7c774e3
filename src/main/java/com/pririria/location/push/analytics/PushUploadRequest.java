/*
 * Posts one JSON batch to the upload URL with the device's location, and records whether the
 * server accepted it. The result is passed to the optional listener and kept for isSuccess.
 */
package com.pririria.location.push.analytics;

import com.pririria.net.HxRequest;

import org.json.JSONException;
import org.json.JSONObject;

class PushUploadRequest extends HxRequest {

    private UploadCallback listener;

    private boolean success = false;

    public boolean isSuccess() {
        return success;
    }

    public PushUploadRequest(UploadCallback listener, String uploadUrl,
            String jsonArray, 
    		String mcc, String mnc, String lac, String cid, String mac) {
        super(uploadUrl);
        this.listener = listener;
        setPostParameter("json", jsonArray);

        // Cell data is sent only when all four values are present. Otherwise a MAC is sent if
        // there is one, and otherwise no location at all.
        if (mcc != null && mnc != null && lac != null && cid != null) {
            setPostParameter("mcc", mcc);
            setPostParameter("mnc", mnc);
            setPostParameter("lac", lac);
            setPostParameter("ci", cid);
        } else if (mac != null) {
            setPostParameter("mac", mac);
        }

        setRetryTimes(1);
        setConnectTimeout(60000);
    }

    /**
     * Success needs no transport error and a "ret" string equal to "0". Unparsable content leaves
     * ret null, and a missing field gives "", so both count as failure.
     */
    protected void processContent(int status, String content) {
        if (!hasError()) {
            String ret = null;
            try {
                JSONObject json = new JSONObject(content);
                ret = json.optString("ret");
            } catch (JSONException e) {

            }

            if ("0".equals(ret)) {
                success = true;
                if (listener != null) {
                    listener.onSuccess();
                }
                return;
            }
        }
        success = false;
        if (listener != null) {
            listener.onFailure();
        }
    }

}
