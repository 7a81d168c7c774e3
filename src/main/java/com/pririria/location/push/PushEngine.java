/*
 * Starts and stops two push channels: an OfflinePushEngine that scans for events and a
 * CometPushClient that receives live messages. Their endpoints come from either InitPush or a
 * server signup. start builds both channels and stop tears them down. The comet client feeds
 * messages back through CometEventForwarder into handleMessage, which either asks the checker for
 * an immediate scan or hands a known event type to eventHandler.
 */
package com.pririria.location.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.pririria.comet.CometPushClient;
import com.pririria.comet.PushListener;
import com.pririria.location.push.analytics.HxPushAnalyticsTracker;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives signup, the OfflinePushEngine checker and the comet client. start, stop and the check requests
 * are synchronized.
 */
class PushEngine {
    private OfflinePushEngine checker;
    private Context context;
    /**
     * True only between a successful start and the next stop. requestCheck and checkNow do nothing
     * while it is false.
     */
    private boolean running = false;
    /**
     * Separate from running: a failed signup with any code other than -100 leaves this true even
     * though nothing is running.
     */
    private boolean active = false;
    private CometPushClient cometClient;
    private PushEventHandler eventHandler;
    private HxPushEngineListener listener;
    private HashMap eventTypes = new HashMap();
    private PushListener cometListener = new CometEventForwarder(this);
    
    /**
     * A message without a "type" field raises JSONException and is ignored.
     */
    final void handleMessage(JSONObject json) {
        try {
            String evtType = json.getString("type");
            if ("check_push_msg".equals(evtType)) {
                checker.scheduleScan(0L);
            } else if (evtType != null && eventTypes.get(evtType) != null) {
                if (eventHandler != null) eventHandler.onEventType(evtType);
            }
        } catch (JSONException e) {
            }
    }
    
    public PushEngine(Context context, HxPushEngineListener listener) {
        this.context = context;
        this.listener = listener;
    }
    
    /**
     * Wraps the manifest app key in a one-element JSON array for the signup request; for example,
     * a key abc becomes ["abc"].
     */
    private String buildAppKeyJson(){
    	JSONArray jsonArray = new JSONArray();
    	jsonArray.put(getAppKeyFromMetaData());
        return jsonArray.toString();
    }
    
    /**
     * Packages under com.pririria.app. skip verification and get 1. A missing PROME_KEY gives -2.
     * Otherwise PushApi decides.
     */
    public int verifyAppKey() {
    	final String pkg = context.getPackageName();
        if (pkg.startsWith("com.pririria.app.")) {
            return 1;
        }
    	String appKey = getAppKeyFromMetaData();
        if (appKey == null) {
            return -2;
        }
        else
        	return PushApi.registerApp(context , appKey, pkg);
    }

    /**
     * Meta-data values need not be strings, so the value is converted to text with toString. A
     * missing package or a missing key yields null.
     */
    protected String getAppKeyFromMetaData() {
    	Object appKey = null;
        final String pkg = context.getPackageName();
        final PackageManager packageManager = context.getPackageManager();
        try {
            final ApplicationInfo applicationInfo = packageManager
                    .getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            final Bundle metaData = applicationInfo.metaData;
            if (metaData != null) {
                 appKey = metaData.get("PROME_KEY");
            }
        } catch (final PackageManager.NameNotFoundException e) {
        }
        return (appKey != null) ? appKey.toString() : null;
    }

    public boolean isActive() {
        return active;
    }
    
    public synchronized void requestCheck() {
    	if(running)
    		checker.refreshAndProcess();
    }

    public synchronized void checkNow() {
    	if(running)
    		checker.scheduleScan(0L);
    }
    
    public synchronized boolean start() {
        // stop() always leaves running false, so the block below always runs and start also acts
        // as a restart.
        stop();
        if (!running) {
            running = true;
            active = true;
            if (InitPush.isNeedSignup()) {
                int reg_ret = 0;
                // sign up again only when the last one is older than a day
                if (System.currentTimeMillis() - Signup.getLastInitTime(context) > 86400000L) {
                	reg_ret = Signup.signup(context, buildAppKeyJson());
                }
                if (reg_ret == 0) {
                	HxPushAnalyticsTracker.getInstance().init(Signup.getAnaAdd(context));
                	PushApi.unsubscribeShops(context);
                	String offpush_check = Signup.getOffpushCheck(context);
                	String offpush_feedback = Signup.getOffpushFeedback(context);
                	String comet_host = Signup.getComet(context);
                	int comet_port = Signup.getCometPort(context);
                	checker = new OfflinePushEngine(context, listener, offpush_check, offpush_feedback);
                	checker.start();    
                	cometClient = new CometPushClient(context, comet_host, comet_port, Signup.getPid(context));
                	cometClient.sendMessage("check_push_msg");
                	cometClient.setListener(cometListener);
                	cometClient.start();
                } else {
                	// A code of -100 marks the engine inactive as well as stopped. Any other
                	// non-zero code stops it but keeps active true.
                	if (reg_ret == -100) {
                		active = false;
                		running = false;
                	} else {
                		active = true;
                		running = false;
                	}
                }
            } 
            else {
                    checker = new OfflinePushEngine(context, listener, InitPush.getUrlCheck(), InitPush.getUrlFeedback());
                    checker.start();   
                    cometClient = new CometPushClient(context, InitPush.getCometHost(), InitPush.getCometPort(), InitPush.getCometToken());
                    cometClient.sendMessage("check_push_msg");
                    cometClient.setListener(cometListener);
                    cometClient.start();                
            }            
        }
        // True after either setup path has run, false after a failed signup.
        return running;
    }
    
    /**
     * The checker is stopped but kept, while the comet client is released and rebuilt by the next
     * start.
     */
    public synchronized void stop() {
        if (running) {
            running = false;
            if (checker != null)
                checker.stop();
            if (cometClient != null) {
                cometClient.stop();
                cometClient = null;
            }
        }
    }

    

}
