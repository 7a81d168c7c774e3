/*
 * Fetches details for one event id from the event_info endpoint saved at signup. It reports either
 * the reply's "json" string or an error code through the attached RequestListener.
 */
package com.pririria.location.push;

import android.content.Context;

import com.pririria.net.HxRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class EventInfoRequest extends HxRequest {
	public final static int ERROR_NO_DATA = -1;
	public final static int ERROR_CONNECTION_FAIL = -999;
	
	private RequestListener listener;
	
	public EventInfoRequest(Context context, String event_id) {
		// The endpoint is read from the signup preferences, so before any successful signup a null
		// url is passed to the request.
		super(Signup.getEventInfo(context));
		this.setConnectTimeout(30000);
		this.setRetryTimes(1);
		this.setPostParameter("event_id", event_id);
	}

	/**
	 * A missing "ret" defaults to -999, so it is reported the same as a transport failure. If no
	 * listener has been set, every outcome is dropped.
	 */
	protected void processContent(int status_code, String response_str){
		if( this.hasError() || response_str == null || response_str=="" ){
			if (listener!=null)
				listener.onError(ERROR_CONNECTION_FAIL);
		}
		else{
			try {
				JSONObject response_obj = new JSONObject(response_str);
				int ret = response_obj.optInt("ret", -999);
				if(ret == 0){
					if (listener!=null) 
						listener.onSucceed(response_obj.optString("json"));
				}
				else
				{
					if (listener!=null) 
						listener.onError(ret);
				}
			}
			catch(JSONException e) {
				if (listener!=null)
					listener.onError(ERROR_CONNECTION_FAIL);
			}
		}
	}
	
	public void setListener(RequestListener listener) {
		this.listener = listener;
	}

	public interface RequestListener {
		void onSucceed(String str);
		void onError(int error_no);
	}
    
}
