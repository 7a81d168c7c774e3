/*
 * Posts a JSON string as "mid_json" to a caller-given url and turns the reply into success or an
 * error code on MidUploadListener.
 */
package com.pririria.location.push;

import com.pririria.net.HxRequest;

import org.json.JSONException;
import org.json.JSONObject;

class MidUploadRequest extends  HxRequest{
	private MidUploadListener listener;
	public MidUploadRequest(MidUploadListener listener,String url,String obj){
		super(url);
		this.listener = listener;
        this.setPostParameter("mid_json", obj);
        this.setConnectTimeout(30000);
	}
	 /**
	  * Success needs "err" equal to 0, and any other value is passed through. A missing "err", an
	  * unparsable body, a transport error or an empty body all report -999.
	  */
	 protected void processContent(int status_code, String response_str) {
	        if (hasError() || response_str == null || response_str == "") {
	        	if (listener != null)
	        		listener.onError(-999);
	        } else {
	            try {
	                JSONObject response_obj = new JSONObject(response_str);
	                int error_no = response_obj.optInt("err", -999);
	                if (error_no == 0) {
	                	if (listener != null)
	                		listener.onSuccess();
	                } else {
	                	if (listener != null)
	                		listener.onError(error_no);
	                }
	            } catch (JSONException e) {
	            	if (listener != null)
	            		listener.onError(-999);
	            }
	        }
	    }
}
