/*
 * Android service that hands each start intent to a private HandlerThread and, while holding a
 * partial wake lock, acts on the intent's action by driving the fence engine, the GeofenceTask
 * dispatch methods or a location check. Start requests go from onStartCommand to onStart, then to
 * IntentHandler and handleIntent, so actions are processed one at a time in arrival order on one
 * worker thread. A key check through EngineKeys gates the fence engine: result 0 posts
 * ServiceStartTask to the main thread, which starts it, and results other than 0 and -105 retry
 * after five seconds. A shared-preferences flag "ins" decides whether onDestroy arms a CHECK_EVENT
 * alarm that starts the service again 30 seconds later.
 */
package com.pririria.geofence;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.pririria.engine.EngineKeys;
import com.pririria.engine.HxCellEngine;
import com.pririria.engine.HxWifiEngine;
import com.pririria.util.PriririaUtil;

public class GeofenceService extends Service {
	/**
	 * Hashed device identifier set in onCreate and read statically by the request classes as their
	 * device id.
	 */
	static String deviceId = null;
	private Handler mainHandler = new Handler();
	private boolean connected = false;
	private volatile Looper looper;
	/**
	 * Handler on the worker looper; onStart and the retry in verifyConnection post to it, so both
	 * rely on onCreate having created it.
	 */
	private volatile IntentHandler handler;
	private String tag = GeofenceService.class.getName();
	GeofencePushEngine fenceManager;

	/**
	 * Returns ANDROID_ID, falling back to the Wi-Fi MAC address when that is null; the result is
	 * null when both are null.
	 */
	private static String readDeviceId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			String mac = wifiManager.getConnectionInfo().getMacAddress();
			if (mac != null) {
				androidId = mac;
			} else {
				androidId = null;
			}
		}
		return androidId;
	}

	/**
	 * commit writes synchronously, so after STOP_SERVICE clears the flag, onDestroy (which follows
	 * stopSelf) reads false and arms no restart alarm.
	 */
	private void setInserted(boolean value) {
		SharedPreferences sp = getSharedPreferences(GeofenceService.class.getName(), Context.MODE_PRIVATE);
		sp.edit().putBoolean("ins", value).commit();
	}

	/**
	 * A fix counts as fresh when it is under 60 000 ms old: one taken 45 000 ms ago passes, one
	 * taken 61 000 ms ago does not.
	 */
	private boolean isFreshLocation(Location location) {
		return (location != null && System.currentTimeMillis() - location.getTime() < 60000);
	}

	private boolean isInserted() {
		SharedPreferences sp = getSharedPreferences(GeofenceService.class.getName(), Context.MODE_PRIVATE);
		return sp.getBoolean("ins", false);
	}

	/**
	 * The wake lock keeps the CPU awake for the whole dispatch, and the finally block releases it
	 * on every path, including the early returns.
	 */
	void handleIntent(Intent intent) {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		try {
			wl.acquire();
			if (intent == null) {
				return;
			}
			if (fenceManager == null || fenceManager.isRunning() == false) {
				// not ready yet: deliver the same intent again shortly
				PendingIntent pIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
				AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3, pIntent);
				return;
			}
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			if ("com.pririria.geofence.action.CHECK_EVENT".equals(action)) {
				// Restarts the engine's checks, then arms an alarm for the next fence start time
				// stored in the database, so CHECK_EVENT runs again when that fence begins; -1
				// means no pending start and no alarm is set.
				fenceManager.restartChecks();
				long nextTs;
				// Database access is serialised on GeofenceDbAdapter.LOCK, the same lock
				// RegionDb.findCellFences takes.
				synchronized (GeofenceDbAdapter.LOCK) {
					GeofenceDbAdapter fenceDb = new GeofenceDbAdapter(this);
					fenceDb.openDatabase();
					nextTs = fenceDb.getNextStartingTs();
					fenceDb.close();
				}
				if (nextTs != -1) {
					Intent serviceIntent = new Intent(this, GeofenceService.class);
					serviceIntent.setAction("com.pririria.geofence.action.CHECK_EVENT");
					serviceIntent.putExtra("CkeckMinTs", nextTs);
					PendingIntent pIntent = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_ONE_SHOT);
					AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
					am.set(AlarmManager.RTC_WAKEUP, nextTs, pIntent);
				}
			} else if ("com.pririria.geofence.action.CHECK_WAIT".equals(action)) {
				int status = intent.getIntExtra("status", -1);
				// A missing status extra reads as -1 and is ignored.
				if (status >= 0) {
					GeofenceTask.dispatchCheck(status);
				}
			} else if ("com.pririria.geofence.action.CHECK_TIMEOUT".equals(action)) {
				String identify = intent.getStringExtra("identify");
				GeofenceTask.dispatchTimeout(identify);
			} else if ("com.pririria.geofence.action.CHECK_ALIVE".equals(action)) {
				// After refreshing fences, tries the last GPS fix and then the last network fix;
				// the first one that is fresh is checked against the fences and ends the action.
				fenceManager.refreshFences();
				LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
				if (PriririaUtil.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
					LocationProvider provider = locationManager.getProvider(LocationManager.GPS_PROVIDER);
					if (provider != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						if (handleLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER))) {
							return;
						}
					}
				}

				LocationProvider networkProvider = locationManager.getProvider(LocationManager.NETWORK_PROVIDER);
				if (networkProvider != null) {
					if (handleLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER))) {
						return;
					}

					// Neither last fix was fresh, so one network update is requested; it arrives
					// as an ACTION_ON_LOC_CHENGE intent whose extras carry the Location under
					// "location".
					Intent serviceIntent = new Intent(this, GeofenceService.class);
					serviceIntent.setAction("com.pririria.geofence.action.ACTION_ON_LOC_CHENGE");
					PendingIntent pIntent = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_ONE_SHOT);
					locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, pIntent);
				}
			} else if ("com.pririria.geofence.action.ADD_REGION".equals(action)) {
				fenceManager.scheduleUnhandledCheck();
			} else if ("com.pririria.geofence.action.RELOAD".equals(action)) {
				fenceManager.checkCurrentCell();
			} else if ("com.pririria.geofence.action.STOP_SERVICE".equals(action)) {
				setInserted(false);
				stopSelf();
			} else if ("com.pririria.geofence.action.ACTION_ON_LOC_CHENGE".equals(action)) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					final Location location = (Location) bundle.get("location");
					handleLocation(location);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			wl.release();
		}
	}

	/**
	 * disconnect first stops a running engine and clears connected, so each call checks the key
	 * again and, on result 0, posts a fresh engine start to the main thread.
	 */
	synchronized public boolean verifyConnection() {
		disconnect();
		if (!connected) {
			int result = EngineKeys.checkFlag(this, "api.geofence.example");
			connected = false;
			switch (result) {
			case 0:
				connected = true;
				mainHandler.post(new ServiceStartTask(this));
				break;
			case -105:
				Log.e("MoblieLocus", "驗證失敗");
				setInserted(false);
				stopService(new Intent(this, GeofenceService.class));
				break;
			default:
				// Schedules another verifyConnection on the worker thread after 5 000 ms.
				handler.postDelayed(new ConnectRetryTask(this), 1000 * 5);
				break;
			}
		}
		return connected;
	}

	/**
	 * Returns true for a fresh fix even when fenceManager is null, so callers treat the location
	 * as handled and stop looking for another.
	 */
	boolean handleLocation(final Location location) {
		if (isFreshLocation(location)) {
			if (fenceManager != null) {
				fenceManager.checkLocation(location);
			}
			return true;
		}

		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	synchronized public void disconnect() {
		if (connected) {
			connected = false;
			if (fenceManager != null) {
				fenceManager.stop();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Geofence.checkManifest(this);
		// deviceId is hashed before any request reads it, and the worker thread and handler are
		// created before SyncThread is started with this service.
		deviceId = readDeviceId(this);
		deviceId = PriririaUtil.hash(deviceId);
		fenceManager = new GeofencePushEngine(this);
		HxCellEngine.getInstance(this);
		HxWifiEngine.getInstance(this);
		final HandlerThread thread = new HandlerThread("IntentService[" + tag + "]");
		thread.start();
		looper = thread.getLooper();
		handler = new IntentHandler(this, looper);
		new SyncThread(this).start();
	}

	@Override
	public void onDestroy() {
		// Quitting the looper drops messages still queued; then, unless STOP_SERVICE cleared the
		// flag, an alarm starts the service again with CHECK_EVENT after 30 seconds.
		looper.quit();
		disconnect();
		if (isInserted()) {
			Intent serviceIntent = new Intent(this, GeofenceService.class);
			serviceIntent.setAction("com.pririria.geofence.action.CHECK_EVENT");
			PendingIntent pIntent = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_ONE_SHOT);
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30000, pIntent);
		}
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Each intent and its start id travel together as one message to the worker thread.
		Message msg = handler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		handler.sendMessage(msg);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// START_STICKY has the system recreate the service after it is killed, delivering a null
		// intent that handleIntent ignores.
		return Service.START_STICKY;
	}
}
