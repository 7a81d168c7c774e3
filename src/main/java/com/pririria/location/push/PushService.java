/*
 * Long-running service that owns a PushEngine and rebroadcasts triggered push events locally.
 * onCreate builds the engine when the service is enabled, and onStartCommand hands each intent to
 * a new PushActionThread. onDestroy stops the engine and, if the service is enabled, schedules a
 * RestartServiceTask two seconds later.
 */
package com.pririria.location.push;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.pririria.engine.HxCellEngine;
import com.pririria.engine.HxWifiEngine;
import com.pririria.location.push.analytics.HxPushAnalyticsTracker;
import com.pririria.util.PriririaUtil;
import com.pririria.util.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service implements HxPushEngineListener {
	PushEngine engine;
	boolean destroyed = false;
    boolean enabled = true;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	public void onCreate(){
		super.onCreate();		
		HxCellEngine.getInstance(this);
		HxWifiEngine.getInstance(this);
		// When the service is disabled, enabled is set to false so that the stop requested here
		// does not schedule a restart in onDestroy.
		if (!PriririaUtil.isServiceEnabled(this)) {
		    enabled = false;
			stopService(new Intent(this, PushService.class));
		}
		else {
			enabled = true;
			engine = new PushEngine(getApplicationContext(), this);
			// With signup pending, work goes to a PushCheckThread rather than to engine.start
			// here. With InitPush settings, the engine starts at once.
			if (InitPush.isNeedSignup())
				(new PushCheckThread(this)).start();
			else
				engine.start();
		}
	}
    public void onDestroy() {
    	destroyed = true;
    	if (engine != null)
    	    engine.stop();
    	if (enabled)
    	    handler.postDelayed(new RestartServiceTask(this),2000L);
        super.onDestroy();
    }
	public void onEventTriggered(String event_id, String push_msg) {
		 Intent intent = new Intent()
		 .setAction("com.pririria.location.push.EVENT_TRIGGERED")
		 .putExtra("EVENT_ID", event_id);
		 intent.putExtra("EVENT_CONTENT", push_msg);
		 try{
			 JSONObject push = new JSONObject(push_msg);
			 String type = push.optString("type");
			 // optString returns an empty string for a missing type, so neither tracking branch
			 // runs. Invalid JSON skips tracking, but the broadcast below is still sent.
			 if(type.equals("ad")){
				 HxPushAnalyticsTracker.getInstance().onClick(this, HxPushAnalyticsTracker.TrackType.TRIGER_PUSH_AD, push.optString("act_id",""));
			 }
			 else if(type.equals("coupon")){
				 HxPushAnalyticsTracker.getInstance().onClick(this, HxPushAnalyticsTracker.TrackType.TRIGER_PUSH_COUPON, push.optString("act_id",""));
			 }
		 }
		 catch(JSONException e){}
		 LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	private Handler handler = new Handler();
	public int onStartCommand(Intent intent, int flags, int startId){
		(new PushActionThread(this, intent)).start();
		// START_STICKY asks the system to recreate the service after it is killed.
		return Service.START_STICKY;
	}
}
