/*
 * Registers the device with the push server and caches the returned endpoints. signup posts the
 * device id and the app key list. On a "ret" of 0 it stores the whole reply, each endpoint and the
 * current time in the "HxSignupEngine" preferences. The static getters read those entries back and
 * return null or 0 until a signup has succeeded. PushEngine.start uses the stored time to decide
 * whether to sign up again.
 */
package com.pririria.location.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.pririria.net.HxSyncHttpRequest;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Signup {
	private static String pidUrl;
	private static String verifyUrl;
	static{
		// site is fixed at 4, so the case 4 pair of urls is the one assigned.
		int site = 4;
		switch(site){
		case 3:
			pidUrl = "https://api-dev.example/promemgr/pid";
			verifyUrl = "https://api-dev.example/promemgr/appkey_verify";
			break;
		case 4:
			pidUrl = "https://api.example/promemgr/pid";
			verifyUrl = "https://api.example/promemgr/appkey_verify";
			break;
		default:
			pidUrl = "https://api-dev.example/promemgr/pid";
			verifyUrl = "https://api-dev.example/promemgr/appkey_verify";
			break;
		}
	}
	/**
	 * Returns the server's "ret", or -1 if the reply lacks it. -999 means no reply, an empty reply
	 * or invalid JSON. Nothing is stored unless ret is 0.
	 */
	public static int signup(Context context, String appkey_json){
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	    params.add(new BasicNameValuePair("imei", getDeviceId(context)));
	    params.add(new BasicNameValuePair("appkey", appkey_json));
	    
	    // hxHttpPost returns the reply body directly, so signup waits on the calling thread for
	    // the server.
	    String resultstr = HxSyncHttpRequest.hxHttpPost(pidUrl, params);
	    if(resultstr != null && !resultstr.equals("")){
	    	try {
				JSONObject resultobj = new JSONObject(resultstr);
				int ret = resultobj.optInt("ret", -1);
				if(ret == 0){
					
					SharedPreferences prefs = context.getSharedPreferences("HxSignupEngine", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					
					String pid = resultobj.optString("pid", null);
					// Each endpoint is stored under its reply key except "scomet", which is saved
					// as "comet". A missing entry reads back as null through the getters, and a
					// missing port as 0. lastInitTs records the success time that PushEngine.start
					// compares against one day.
					editor
					.putString("all", resultstr)
					.putString("pid", pid)
					.putString("coupon_get", resultobj.optString("coupon_get", null))
					.putString("coupon_smart_poi", resultobj.optString("coupon_smart_poi", null))
					.putString("coupon_act_img", resultobj.optString("coupon_act_img", null))
					.putString("ana_add", resultobj.optString("ana_add", null))
					.putString("push_submit", resultobj.optString("push_submit", null))
					.putString("offpush_check", resultobj.optString("offpush_check", null))
					.putString("offpush_feedback", resultobj.optString("offpush_feedback", null))
					.putString("offpush_req", resultobj.optString("offpush_req", null))
					.putString("comet", resultobj.optString("scomet", null))
					.putInt("scomet_port", resultobj.optInt("scomet_port", 0))
					.putString("appkey_verify", resultobj.optString("appkey_verify", null))
					.putString("event_info", resultobj.optString("event_info", null))
					.putLong("lastInitTs", System.currentTimeMillis())
					.commit();
				}
				return ret;
			} catch (JSONException e) {
				e.printStackTrace();
			}			
	    }
	    //err: unknow
	    return -999;
	}
	/**
	 * Each getter opens the same private preferences file on every call, so it sees the latest
	 * committed signup.
	 */
	public static String getPid(Context context){
		SharedPreferences prefs = context.getSharedPreferences("HxSignupEngine", Context.MODE_PRIVATE);
		return  prefs.getString("pid", null);
	}
	public static String getOffpushCheck(Context context){
		SharedPreferences prefs = context.getSharedPreferences("HxSignupEngine", Context.MODE_PRIVATE);
		return  prefs.getString("offpush_check", null);
	}
	public static String getOffpushFeedback(Context context){
		SharedPreferences prefs = context.getSharedPreferences("HxSignupEngine", Context.MODE_PRIVATE);
		return  prefs.getString("offpush_feedback", null);
	}
	public static String getComet(Context context){
		SharedPreferences prefs = context.getSharedPreferences("HxSignupEngine", Context.MODE_PRIVATE);
		return  prefs.getString("comet", null);
	}
	public static int getCometPort(Context context){
		SharedPreferences prefs = context.getSharedPreferences("HxSignupEngine", Context.MODE_PRIVATE);
		return  prefs.getInt("scomet_port", 0);
	}
	public static long getLastInitTime(Context context){
		SharedPreferences prefs = context.getSharedPreferences("HxSignupEngine", Context.MODE_PRIVATE);
		return  prefs.getLong("lastInitTs", 0L);
	}
	public static String getEventInfo(Context context){
		SharedPreferences prefs = context.getSharedPreferences("HxSignupEngine", Context.MODE_PRIVATE);
		return  prefs.getString("event_info", null);
	}
	public static String getAnaAdd(Context context){
		SharedPreferences prefs = context.getSharedPreferences("HxSignupEngine", Context.MODE_PRIVATE);
		return  prefs.getString("ana_add", null);
	}
	public static String getCouponActImg(Context context){
		SharedPreferences prefs = context.getSharedPreferences("HxSignupEngine", Context.MODE_PRIVATE);
		return  prefs.getString("coupon_act_img", null);
	}
	public static String getCouponGet(Context context){
		SharedPreferences prefs = context.getSharedPreferences("HxSignupEngine", Context.MODE_PRIVATE);
		return  prefs.getString("coupon_get", null);
	}
	public static String getCouponSmartPoi(Context context){
		SharedPreferences prefs = context.getSharedPreferences("HxSignupEngine", Context.MODE_PRIVATE);
		return  prefs.getString("coupon_smart_poi", null);
	}
	public static String getPushSubmit(Context context){
		SharedPreferences prefs = context.getSharedPreferences("HxSignupEngine", Context.MODE_PRIVATE);
		return  prefs.getString("push_submit", null);
	}
	/**
	 * Returns the url set in the static block rather than a stored entry; the context is not used.
	 */
	public static String getVerify(Context context){
		return  verifyUrl;
	}
	public static String getOffpushReq(Context context){
		SharedPreferences prefs = context.getSharedPreferences("HxSignupEngine", Context.MODE_PRIVATE);
		return  prefs.getString("offpush_req", null);
	}
	
	/**
	 * Prefers Settings.Secure ANDROID_ID. Only when that is null does it fall back to the Wi-Fi
	 * adapter's MAC address, and it returns null if neither is available.
	 */
	private static String getDeviceId(Context context){
	    final String androidId =
	        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	    if(androidId == null) {
        	final WifiManager mWifiMan
            = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        	final WifiInfo wi = mWifiMan.getConnectionInfo();
        	return (wi.getMacAddress() != null) ?
	               wi.getMacAddress() : null;
	    }
	    else{
	    	return androidId;
	    }
	}
	
}
