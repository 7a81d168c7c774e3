package com.pririria.analytics;

import com.pririria.net.HxRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload request for one batch of events. It posts the JSON with the app key and pid, and adds
 * either the cell identifiers or the MAC address. Success is decided from the "ret" field of the
 * response body.
 */
class ReportRequest extends HxRequest {

    private ReportCallback callback;
    private boolean succeeded = false;

    public boolean isSucceeded() {
        return succeeded;
    }

    public ReportRequest(ReportCallback callback, String uri, String appkey, String pid, String json, String mcc, String mnc, String lac, String ci, String mac) {
        super(uri);
        this.setShowLog(true);
        this.callback = callback;
        this.setPostParameter("json", json);
        this.setPostParameter("appkey", appkey);
        this.setPostParameter("pid", pid);
        // The cell fields are sent only when all four are present; otherwise the MAC address is
        // sent if it is present, and if neither applies, no location field is sent.
        if (mcc != null && mnc != null && lac != null && ci != null) {
            this.setPostParameter("mcc", mcc);
            this.setPostParameter("mnc", mnc);
            this.setPostParameter("lac", lac);
            this.setPostParameter("ci", ci);
        }
        else if (mac != null) this.setPostParameter("mac", mac);

        this.setRetryTimes(1);
        this.setConnectTimeout(60000);
    }

    @Override
    protected void processContent(int statusCode, String content) {
        if (!this.hasError()) {
            String ret = null;

            try {
                JSONObject result = new JSONObject(content);
                // optString turns a numeric 0 into "0", so both {"ret":0} and {"ret":"0"} count as
                // success. A missing field gives "", which counts as failure.
                ret = result.optString("ret");
            } catch (JSONException e) {
            }

            if ("0".equals(ret)) {
                succeeded = true;

                if (callback != null) callback.onSuccess();
                return;
            }
        }

        // Reached on a transport error, a body that is not JSON, or any ret value other than "0".
        succeeded = false;
        if (callback != null) callback.onFailure();
    }

}
