/*
 * Runs the main screen of a speed-trap detector: MainView owns the widgets and dialogs, MainMap
 * the Google map, MainLocation the current fix, and a started-and-bound MainService runs the
 * detector itself. The service, the application object and this class's own worker threads report
 * through onUpdateUI, which reposts each event onto mHandler so view and map work runs on the main
 * thread. onResume runs the checks (network, then app version, then the GPS setting; country),
 * binds the service and starts location updates, and onPause undoes the binding and the updates.
 * Manual reports open a five-second countdown dialog that sends on confirm or on timeout, and
 * mLockReport blocks another report until the result toast clears.
 */
package com.pririria.app.SpeedDetectorEvo;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.adlocus.Ad;
import com.adlocus.AdListener;
import com.adlocus.AdLocusLayout;
import com.adlocus.InterstitialAd;
import com.adlocus.InterstitialVideoReq;
import com.adlocus.VideoAdListener;
import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlTargeting;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.speeddetector.api.EVO_request;
import com.pririria.app.speeddetector.api.MainListener;
import com.pririria.app.speeddetector.api.MyPreferenceEvo;
import com.pririria.app.speeddetector.api.MyTime;
import com.pririria.app.speeddetector.api.trap.TrapData;
import com.pririria.engine.Cellinfo;
import com.pririria.engine.HxCellEngine;
import com.pririria.engine.HxLocation;
import com.pririria.engine.HxWifiEngine;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Main extends FragmentActivity implements View.OnClickListener, GoogleMap.OnMarkerClickListener,
		GoogleMap.OnInfoWindowClickListener, MainListener, GoogleMap.OnCameraChangeListener,
		GoogleMap.OnMapClickListener, OnMapReadyCallback {
	public static final String KEY = "YOUR_KEY";
	private Main _this = this;
	private MainView mMainView;
	private MainMap mMainMap;
	/**
	 * Zoom for the first camera move. onCameraChange compares the truncated zoom with it to tell
	 * that this first move has landed.
	 */
	private static int ZOOM_LEVEL = 15;
	/**
	 * True until the first camera move reaches ZOOM_LEVEL. While true, moveMyLocation uses the
	 * fixed first-load camera, and onCameraChange then turns the map gestures on.
	 */
	private boolean isFirstLoaded = true;
	/**
	 * Set by onResume when the map is not ready yet, so that onMapReady applies the map mode
	 * later.
	 */
	private boolean isWaitingMap = false;
	/**
	 * Created as a daemon timer (the true argument), so its thread does not keep the process
	 * alive.
	 */
	private Timer mTimer = new Timer(true);
	private MainService mBindService;
	/**
	 * True from the moment a report dialog opens until the result toast hides 3 s later, or until
	 * the dialog is cancelled. While true, report() refuses to start another one.
	 */
	private boolean mLockReport = false;
	/**
	 * Captured in onPause, before mBindService is cleared. onDestroy stops the service only when
	 * this is false, so a detector that is still open keeps running after the activity goes away.
	 */
	private boolean mIsOpenOfService = false;
	/**
	 * Orientation requested at init, before screenFlip can change it. Screen-flip setting 3
	 * restores it.
	 */
	private int mRequestedOrientation;
	private MainLocation mMainLocation;
	private ServiceConnection mServiceConnection;
	private Intent mIntentService, mIntent = new Intent();
	private CountDownTimer mCountdownTimer;
	/**
	 * Stops the confirm button from starting the report thread a second time for the same dialog.
	 * It is reset on cancel and after the result toast.
	 */
	private boolean mDialogRun;
	private Bundle mBundle = new Bundle();
	private Handler mHandler = new Handler();
	/**
	 * Passed to every camera move. Both callbacks do nothing, so a move that finishes and one that
	 * is interrupted are handled the same way.
	 */
	GoogleMap.CancelableCallback mCancelableCallback = new GoogleMap.CancelableCallback() {
		@Override
		public void onFinish() {
		}

		@Override
		public void onCancel() {
		}

	};
	/**
	 * Keeps the isFirstLoaded check, the camera move and the marker update in moveMyLocation from
	 * running at the same time.
	 */
	private Object LOCK_MOVE_MY_LOCATION = new Object();
	private MyApp mMyApp;
	private boolean isDriverMode = true;
	/**
	 * Single shared instances, so that onUpdateUI can remove a copy that is still pending before
	 * posting again and at most one of each waits in the queue.
	 */
	private UpdatePriririaLocationRunnable mUpdatePriririaLocationRunnable = new UpdatePriririaLocationRunnable();
	private UpdateGpsLocationRunnable mUpdateGpsLocationRunnable = new UpdateGpsLocationRunnable();
	private SetSpeedZeroRunnable mSetSpeedZeroRunnable = new SetSpeedZeroRunnable();
	private UpdateSpeedRunnable mUpdateSpeedRunnable = new UpdateSpeedRunnable();
	private TrapFirstWarningRunnable mTrapFirstWarningRunnable = new TrapFirstWarningRunnable();
	private TrapSecondWarningRunnable mTrapSecondWarningRunnable = new TrapSecondWarningRunnable();
	private TrafficWarningRunnable mTrafficWarningRunnable = new TrafficWarningRunnable();
	private PoliceWarningRunnable mPoliceWarningRunnable = new PoliceWarningRunnable();
	InterstitialAd iad;

	private InterstitialVideoReq mInterstitialVideoReq;
	/**
	 * Tells trapFirstWarning whether to show the trap banner. HAVE_TRAP clears it so that a marker
	 * refresh only updates the map, and each call sets it back to true.
	 */
	private boolean mShowSubDetector;
	/**
	 * Same role as mShowSubDetector, for TrapSecondWarning.
	 */
	private boolean mShowSubDetector2;
	private TimerTask mTimerTask;
	/**
	 * Time of the last camera change in ms. It stays -1 (not recorded) until moveMyLocation or a
	 * button sets it to 0. After that, every camera change stamps it, including moves this class
	 * starts itself, and following the location waits 10 s after the latest stamp.
	 */
	private long mTouchTime = -1l;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_p);

		// Creates the cell and Wi-Fi engine singletons with this context before anything asks for
		// cell info, as checkCountrySetting does on resume.
		HxCellEngine.getInstance(this);
		HxWifiEngine.getInstance(this);
		// Starts loading the full-screen interstitial, which shows itself once it arrives.
		checkFullscreen();

		int versionCode = 0;
		// The version code only tags the start-up analytics event. If the package lookup fails,
		// onCreate returns before init().
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		AnalyticsTracker.getInstance().trackEvent(this, "AdLocusCPATracking");
		AnalyticsTracker.getInstance().upload(this);
		AnalyticsTracker.getInstance().trackEvent(this, "rw_app_start", String.valueOf(versionCode));

		init();

		// Handles a push message carried by the launching intent.
		showPush(getIntent());

	}

	/**
	 * Shows EXTRA_SUBJECT in an OK-only dialog when it is non-null and non-empty. It then removes
	 * the extra, so later reads of the same Intent object do not find it again.
	 */
	private void showPush(Intent data) {
		String subject = null;
		Bundle bundle = data.getExtras();
		if (bundle != null) {
			subject = bundle.getString(Intent.EXTRA_SUBJECT);
		}
		if (subject != null && !"".equals(subject)) {
			getAlertDialog("Message", subject).show();
		}
		data.removeExtra(Intent.EXTRA_SUBJECT);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Push intents delivered to an instance that is already running get the same dialog.
		showPush(intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		// Starts the async chain: network check, then version check, then the GPS-setting prompt.
		new CheckNetwork().execute(new Integer[] {});
		checkCountry();
		checkCountrySetting();
		screenFlip();
		// The map may not exist yet on the first resume. In that case changeMapMode is deferred to
		// onMapReady through isWaitingMap.
		if (this.mMainMap.getMap() == null) {
			isWaitingMap = true;
		} else {
			changeMapMode();
		}
		changeAmount();
		bindServie();
		mMyApp.startLocationManager();
		mMainLocation.startLocationManager();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Records whether the detector is open before the reference is dropped. Unbinding does not
		// stop the service, because init also started it with startService.
		if (mBindService != null && mServiceConnection != null) {
			mIsOpenOfService = mBindService.isOpen();
			unbindService(mServiceConnection);
			mBindService = null;
		}
		mMyApp.stopLocationManager();
		mMainLocation.stopLocationManager();

		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.getInstance().startTrackPage(this, "MainPage");
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().stopTrackPage(this, "MainPage");
	}

	@Override
	protected void onDestroy() {
		// When the detector was closed at the last pause, the service is stopped together with the
		// activity.
		if (!mIsOpenOfService) {
			stopService(mIntentService);
		}
		AnalyticsTracker.getInstance().upload(this);
		super.onDestroy();

	}

	/**
	 * Back/finish is intercepted while the detector runs. The dialog's buttons (vote_bad_see and
	 * vote_bad_no_see in onClick) end the activity through super.finish, which skips this check.
	 */
	@Override
	public void finish() {
		if (mBindService != null && mBindService.isOpen()) {
			mMainView.showFinishDialog(this, this);
		} else {
			super.finish();
		}
	}

	private AlertDialog getAlertDialog(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		return builder.create();
	}

	private void init() {
		findViewById(R.id.testButton).setOnClickListener(this);

		// Read before screenFlip runs in onResume, so this is the orientation the activity was
		// launched with.
		mRequestedOrientation = getRequestedOrientation();

		mMainView = new MainView(this);
		mMainView.initView();
		mMainView.initOnClickEvent(this);

		mMainMap = new MainMap(this, R.id.map);
		mMainMap.initView();
		mMainMap.initEvent(this);

		// The service is started as well as bound, so it survives the unbind in onPause.
		mIntentService = new Intent(this, MainService.class);
		startService(mIntentService);

		// MainLocation reports back to this activity as its listener.
		mMainLocation = new MainLocation(this, this);

		mMyApp = (MyApp) _this.getApplication();
		// The application object delivers its events to this activity through onUpdateUI.
		mMyApp.setMainListener(_this);

		mTimerTask = new TimerTask() {

			@Override
			public void run() {
				if (System.currentTimeMillis() >= mTouchTime + 10 * 1000) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			}
		};
		// First run 10000 ms after init, then every 1000 ms on the timer's daemon thread.
		mTimer.schedule(mTimerTask, 10000, 1000);

		// The "detecting location" toast stays up until the first camera move in moveMyLocation
		// hides it.
		mMainView.showDetectionLocationToast();

		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	/**
	 * The connection object is created once and reused across resumes. bindService is called only
	 * while no service reference is held, and onPause clears that reference.
	 */
	private void bindServie() {
		if (mServiceConnection == null) {
			mServiceConnection = new ServiceConnection() {

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					// The binder is the service's own MyBinder, so the service instance can be
					// used directly.
					MainService.MyBinder binder = (MainService.MyBinder) service;
					mBindService = binder.getService();
					mBindService.setMainListener(_this);

					if (mMainLocation.hasGPSSingle()) {
						mMainView.updateGPSstatusIsOpen();
					}
					// Brings the screen up to date with a detector that was already running:
					// status, a speed of 0, the camera at the service's last GPS fix, and the
					// points of interest reloaded without warnings on a worker thread.
					if (mBindService.isOpen()) {
						mMainView.updateDetectorStatusIsOpen();
						mMainView.updateSpeedView(0);

						if (mBindService.haveGPSLocation()) {
							android.location.Location gpsLocation = mBindService.getGPSLocation();
							// Only latitude, longitude and bearing are taken from the platform
							// Location. The other constructor arguments are 0.
							HxLocation location = new HxLocation(gpsLocation.getLatitude(),
									gpsLocation.getLongitude(), 0, 0.0, 0);
							location.setBearing(gpsLocation.getBearing());
							mMainLocation.setHxLocation(location);
							mMainMap.setHxLocation(location);
							moveMyLocation();
						}
						new Thread(new UpdatePOI(false)).start();
					}
				}
			};
		}

		if (mBindService == null) {
			bindService(mIntentService, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Moves the camera to the current fix, in one of three ways. First load: fixed zoom and
	 * bearing 0. Detector open: the current zoom and the service's bearing, applied only 10 s
	 * after the last camera change. Detector closed: the current zoom and the bearing (when a
	 * service is bound), applied at once. Tilt is 70 degrees in each case, and the my-location
	 * marker is redrawn. Without a fix nothing happens.
	 */
	private void moveMyLocation() {
		CameraPosition.Builder builder = null;
		CameraPosition cp = null;
		float zoom = 15;
		float bearing = 0;
		HxLocation location = null;

		if (mMainLocation.hasLocation()) {
			location = mMainLocation.getHxLocation();
			// We need latitude, longitude, zoom, tilt, bearing
			synchronized (LOCK_MOVE_MY_LOCATION) {
				if (isFirstLoaded) { // first loaded
					mMainView.hideDetectionLocationToast();
					builder = new CameraPosition.Builder()
							.target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(ZOOM_LEVEL)
							.bearing(0).tilt(70f);
					cp = builder.build();
					// Setting 0 turns on camera-change stamping in onCameraChange. It also means
					// any later follow check passes at once, for example 0 + 10000 < now.
					mTouchTime = 0;
					mMainMap.moveTo(cp, mCancelableCallback);
				} else {
					if (mBindService != null && mBindService.isOpen()) {
						bearing = mBindService.getBearing();
						zoom = mMainMap.getMap().getCameraPosition().zoom;
						builder = new CameraPosition.Builder()
								.target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(zoom)
								.bearing(bearing).tilt(70f);
						cp = builder.build();
						// only follow the location when the user has not moved the map for 10 seconds
						if (System.currentTimeMillis() > mTouchTime + 10 * 1000) {
							mMainMap.moveTo(cp, mCancelableCallback);
						}
					} else {
						if (mBindService != null) {
							bearing = mBindService.getBearing();
						}
						zoom = mMainMap.getMap().getCameraPosition().zoom;
						builder = new CameraPosition.Builder()
								.target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(zoom)
								.bearing(bearing).tilt(70f);
						cp = builder.build();
						mMainMap.moveTo(cp, mCancelableCallback);
					}
				}

				mMainMap.markerOnMyLocation(location.getLatitude(), location.getLongitude());
			}
		}
	}

	/**
	 * Reuses the shared mIntent and points it at the requested activity each time. A null extras
	 * bundle adds nothing.
	 */
	public void nextActivity(Class<?> activityClass, Bundle extras) {
		mIntent.setClass(this, activityClass);
		if (extras != null) {
			mIntent.putExtras(extras);
		}
		startActivity(mIntent);
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
	}

	/**
	 * Marker titles are expected to be numeric ids, and parseLong throws on any other text.
	 * Returning true consumes the tap, so the map's default marker behaviour does not run.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		long id;
		if (marker.getTitle() != null) {
			id = Long.parseLong(marker.getTitle());
			mMainMap.getVoteMapItem().onTap(id);
		}
		return true;
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		if (mTouchTime != -1) {
			mTouchTime = System.currentTimeMillis();
		}

		// Example: a zoom of 15.4 truncates to 15, which equals ZOOM_LEVEL, so the first load
		// counts as done and the user gets the gestures.
		if ((int) position.zoom == ZOOM_LEVEL && isFirstLoaded) {
			mMainMap.getMap().getUiSettings().setAllGesturesEnabled(true);
			isFirstLoaded = false;
		}
	}

	@Override
	public void onClick(View v) {
		Uri uri;
		switch (v.getId()) {
		case R.id.default_postion:
			// Resetting the touch time lets the recentre take effect even while the detector is
			// open.
			mTouchTime = 0;
			moveMyLocation();
			break;
		case R.id.ll_trafficjam:
			AnalyticsTracker.getInstance().trackEvent(this, "MainHandReportButton", "traffic");
			// The menu items read the fix without checking it. The menu is only shown by
			// report_manual after hasLocation passes. typeId uses the same codes as report(): 1
			// trap, 2 traffic, 3 police.
			mBundle.clear();
			mBundle.putDouble("lat", mMainLocation.getHxLocation().getLatitude());
			mBundle.putDouble("lon", mMainLocation.getHxLocation().getLongitude());
			mBundle.putInt("typeId", 2);
			nextActivity(HandReport.class, mBundle);

			mMainView.closeHandReportMenu();
			break;
		case R.id.ll_police:
			AnalyticsTracker.getInstance().trackEvent(this, "MainHandReportButton", "police");
			mBundle.clear();
			mBundle.putDouble("lat", mMainLocation.getHxLocation().getLatitude());
			mBundle.putDouble("lon", mMainLocation.getHxLocation().getLongitude());
			mBundle.putInt("typeId", 3);
			nextActivity(HandReport.class, mBundle);

			mMainView.closeHandReportMenu();
			break;

		case R.id.ll_camera:
			AnalyticsTracker.getInstance().trackEvent(this, "MainHandReportButton", "trap");
			mBundle.clear();
			mBundle.putDouble("lat", mMainLocation.getHxLocation().getLatitude());
			mBundle.putDouble("lon", mMainLocation.getHxLocation().getLongitude());
			mBundle.putInt("typeId", 1);
			nextActivity(HandReport.class, mBundle);

			mMainView.closeHandReportMenu();
			break;

		case R.id.handreport_cancel:
			mMainView.closeHandReportMenu();
			break;
		case R.id.Speed_Detetctor_switch:
			Speed_Detetctor_switch();

			break;
		case R.id.driver_mode:
			isDriverMode = !isDriverMode;
			AnalyticsTracker.getInstance().trackEvent(this, "MainSwitchModeButton");
			if (isDriverMode) {
				mMainView.isDriverMode();
			} else {
				mMainView.isNotDriverMode();
			}
			break;
		case R.id.poi_manual:

			if (mMainLocation.hasLocation()) {

				Bundle bundle = new Bundle();
				bundle.putDouble("lat", mMainLocation.getHxLocation().getLatitude());
				bundle.putDouble("lon", mMainLocation.getHxLocation().getLongitude());
				nextActivity(PoiMap.class, bundle);
			} else {
				mMainView.showToast(getString(R.string.gps_null2));
			}
			break;
		case R.id.oil_info:
			nextActivity(Oil.class, null);
			break;
		case R.id.path_manual:
			// Opens a directions URL with empty start and destination in whatever app handles
			// ACTION_VIEW.
			uri= Uri.parse("http://maps.google.com/maps?f=d&saddr="+ "" + "&daddr=");
            if (uri != null) {
                AnalyticsTracker.getInstance().trackEvent(this, "MainPathPlanningButton");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
			break;
		case R.id.road_info_hand:
			if (mMainLocation.hasLocation()) {
				Bundle bundle = new Bundle();
				bundle.putDouble("lat", mMainLocation.getHxLocation().getLatitude());
				bundle.putDouble("lon", mMainLocation.getHxLocation().getLongitude());
				nextActivity(Road_info_handActivity.class, bundle);
			} else {
				mMainView.showToast(getString(R.string.gps_null2));
			}
			break;
		case R.id.report_manual:
			if (mMainLocation.hasLocation()) {
				mMainView.showHandReportMenu(this);
			} else {
				mMainView.showToast(getString(R.string.gps_null2));
			}
			break;
		case R.id.setting:
			nextActivity(Setting.class, null);
			break;

		case R.id.police_report:
		case R.id.camera_report:
		case R.id.traffic_report:
			report(v.getId());
			break;
		case R.id.vote_bad_see:
			mMainView.hideFinishDialog();
			// Without a bound service (a tap before the connection arrives), stopping the service
			// below closes the detector.
			if (mBindService != null) {
				closeDetector();
			}
			if (mIntentService != null) {
				stopService(mIntentService);
			}
			if (mServiceConnection != null) {
				unbindService(mServiceConnection);
				mServiceConnection = null;
			}
			// Calls super.finish directly, because this class's finish() would show the dialog
			// again while the service is still open.
			super.finish();
			break;
		// Leaves the detector running. The service was only unbound, so onPause records it as open
		// and onDestroy does not stop it.
		case R.id.vote_bad_no_see:
			mMainView.hideFinishDialog();
			super.finish();
			break;
		}
	}

	/**
	 * Opens a confirm dialog for a quick report at the current fix and sends it on confirm or
	 * after a 5 s countdown. It needs no report in progress and a location. A camera report also
	 * needs a bearing, while police and traffic reports do not. Otherwise only a toast is shown.
	 */
	private void report(final int id) {
		Runnable r;

		if (!mLockReport && mMainLocation.hasLocation()
				&& (mMainLocation.getHxLocation().hasBearing() || id != R.id.camera_report)) {
			if (mMainLocation.hasLocation()) {
				mLockReport = true;

				r = new Runnable() {

					@Override
					public void run() {
						boolean status;
						// Server type codes: 2 traffic (the default for traffic_report), 3 police,
						// 1 camera/trap.
						int type = 2;
						String mcc = null;
						String uid = null;
						HxLocation location = null;

						switch (id) {
						case R.id.police_report:
							type = 3;
							break;
						case R.id.camera_report:
							type = 1;
							break;
						}

						mcc = MyPreferenceEvo.getCountry(_this);
						uid = MyPreferenceEvo.getUid(_this);
						location = mMainLocation.getHxLocation();
						// A blocking network call, which is why this runnable runs on its own
						// thread.
						status = EVO_request.autoReport(uid, type, location.getBearing(), location.getLatitude(),
								location.getLongitude(), mcc);
						if (status) {
							// Results go through sentMessage, which posts them to the main thread.
							// On success the matching layer is also reloaded from the server.
							sentMessage(MainEventID.SHOW_SUCCESS_TOAST);
							switch (id) {
							case R.id.police_report:
								sentMessage(MainEventID.UPDATE_POLICE);
								break;
							case R.id.camera_report:
								sentMessage(MainEventID.UPDATE_TRAP);
								break;
							case R.id.traffic_report:
								sentMessage(MainEventID.UPDATE_TRAFFIC);
								break;
							}
						} else {
							sentMessage(MainEventID.SHOW_FAIL_TOAST);
						}
					}
				};
				// Cancel stops the countdown and unlocks reporting, so no report is sent.
				View.OnClickListener cancel = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCountdownTimer.cancel();
						mMainView.closeReportDialog();
						mDialogRun = false;
						mLockReport = false;
					}
				};
				// Confirm cancels the countdown so onFinish cannot send the same report a second
				// time.
				View.OnClickListener sure = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!mDialogRun) {
							mDialogRun = true;
							mCountdownTimer.cancel();
							mMainView.updateReportStatusIsReporting();
							if (r != null) {
								Thread t = new Thread(r);
								t.start();
							}
						}
					}
				};

				switch (id) {
				case R.id.police_report:
					mMainView.showPoliceReportDialog(sure, cancel);
					break;
				case R.id.camera_report:
					mMainView.showTrapReportDialog(sure, cancel);
					break;
				case R.id.traffic_report:
					mMainView.showTrafficReportDialog(sure, cancel);
					break;
				}

				// the report is sent automatically when the countdown ends
				mCountdownTimer = new CountDownTimer(5000, 1000) {
					@Override
					public void onFinish() {
						mMainView.updateReportStatusIsReporting();
						if (r != null) {
							Thread t = new Thread(r);
							t.start();
						}
					}

					@Override
					public void onTick(long millisUntilFinished) {
						String hint = null;

						if (millisUntilFinished == 1) {
							mDialogRun = true;
						}

						hint = getString(R.string.confirm_report_msg_traffic);
						switch (id) {
						case R.id.police_report:
							hint = getString(R.string.confirm_report_msg_police);
							break;
						case R.id.camera_report:
							hint = getString(R.string.confirm_report_msg_camera);
							break;
						}
						// The seconds shown are rounded down: 4999 ms left displays as 4.
						mMainView.updateReportText(hint + String.valueOf(millisUntilFinished / 1000));
					}
				}.start();
			}
		} else {
			mMainView.showToast(getString(R.string.no_bearing_wait));
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Applies the map mode that onResume had to defer because the map did not exist yet.
		if (isWaitingMap) {
			changeMapMode();
		}
		isWaitingMap = false;
	}

	/**
	 * May be called from worker threads, for example the report thread through sentMessage. Every
	 * branch only posts to mHandler, so UI work runs on the main thread. Shared runnables are
	 * removed first, so bursts of the same event collapse into one pending run.
	 */
	@Override
	public void onUpdateUI(int id) {
		switch (id) {
		case MainEventID.TRAFFIC_WARNING:
			mHandler.removeCallbacks(mTrafficWarningRunnable);
			mHandler.post(mTrafficWarningRunnable);
			break;
		case MainEventID.POLICE_WARNING:
			mHandler.removeCallbacks(mPoliceWarningRunnable);
			mHandler.post(mPoliceWarningRunnable);
			break;
		case MainEventID.TRAP_FIRST_WARNING: // 第一次警告
			mHandler.removeCallbacks(mTrapFirstWarningRunnable);
			mHandler.post(mTrapFirstWarningRunnable);
			break;
		case MainEventID.TRAP_SECOND_WARNING: // 第二次警告
			mHandler.removeCallbacks(mTrapSecondWarningRunnable);
			mHandler.post(mTrapSecondWarningRunnable);
			break;
		case MainEventID.SET_PRIRIRIA_LAT_LON:
			mHandler.removeCallbacks(mUpdatePriririaLocationRunnable);
			mHandler.post(mUpdatePriririaLocationRunnable);
			break;
		case MainEventID.SET_GPS_LAT_LON:
			mHandler.removeCallbacks(mUpdateGpsLocationRunnable);
			mHandler.post(mUpdateGpsLocationRunnable);
			break;
		case MainEventID.UPDATE_SPEED:
			// Cancelling the pending zero-reset keeps the speed on screen while updates keep
			// coming. Example: updates every 1 s never let the 5 s reset fire, and once they stop
			// the display drops to 0 five seconds after the last one.
			mHandler.removeCallbacks(mSetSpeedZeroRunnable);
			mHandler.removeCallbacks(mUpdateSpeedRunnable);
			mHandler.post(mUpdateSpeedRunnable);
			break;
		case MainEventID.UPDATE_GPS_IMAGEVIEWUI_ON:
		case MainEventID.UPDATE_GPS_IMAGEVIEWUI_OFF:
			// These runnables carry the event id, so a new instance is posted each time and
			// nothing is removed.
			mHandler.post(new UpdateGpsStatusRunnable(id));
			break;
		default:
			mHandler.post(new UIRunnable(id));
			break;
		}
	}

	private void Speed_Detetctor_switch() {
		// This requires a bound service, so a tap before the connection arrives does nothing.
		// Closing the detector also starts the video interstitial.
		if (mBindService == null) {
			return;
		}
		if (mBindService.isOpen()) {
			AnalyticsTracker.getInstance().trackEvent(this, "MainStopDetectorButton");
			closeDetector();
			openAdLocusVideo();
		} else {
			AnalyticsTracker.getInstance().trackEvent(this, "MainStartDetectorButton");
			openDetector();

		}
	}

	/**
	 * The UI switches first, then the service drops its foreground notification and closes, and
	 * all three marker layers are cleared.
	 */
	private void closeDetector() {
		mMainView.updateDetectorStatusIsClose();
		mBindService.stopForeground(true);
		mBindService.close();
		mMainMap.clearMarkerOfTrap();
		mMainMap.clearMarkerOfPolice();
		mMainMap.clearMarkerOfTraffic();
	}

	private void openDetector() {
		// Resetting the touch time recentres the map at once and lets following start right away.
		mTouchTime = 0;
		moveMyLocation();
		if (!mBindService.isOpen()) {
			mMainView.updateDetectorStatusIsOpen();
			mBindService.open();
			// Unlike the reload on reconnect, this load passes true, so police and traffic points
			// may trigger warnings.
			new Thread(new UpdatePOI(true)).start();
		}
	}

	private void screenFlip() {
		// Preference values: 1 landscape, 2 reverse landscape, 3 launch orientation. Any other
		// value gives portrait.
		switch (MyPreferenceEvo.getScreenFlip(this)) {

		case 1:
			// Setting 3 restores the orientation captured in init.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case 2:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
		case 3:
			setRequestedOrientation(mRequestedOrientation);
			break;
		default:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Runs after the version check passes. When location services are off, it marks GPS as closed
	 * and offers a shortcut to the system location settings.
	 */
	public void checkGPSSettingIsOpen() {
		if (!mMainLocation.isOpenGPSSetting()) {
			mMainView.updateGPSstatusIsClose();
			View.OnClickListener cancelListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMainView.hidGPSSettingDialog();
				}
			};
			View.OnClickListener settingListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMainView.hidGPSSettingDialog();
					_this.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			};
			mMainView.showGPSSettingDialog(cancelListener, settingListener);
		}
	}

	/**
	 * Carries the event id it was posted for. onUpdateUI only creates it for the two GPS status
	 * events.
	 */
	class UpdateGpsStatusRunnable implements Runnable {
		private int id;

		public void setId(int id) {
			this.id = id;
		}

		public UpdateGpsStatusRunnable(int id) {
			this.id = id;
		}

		@Override
		public void run() {
			switch (id) {
			case MainEventID.TRAP_NO_WARNING:
				mMainMap.updateMarkerOfNotTrapWarning();
				break;
			case MainEventID.UPDATE_GPS_IMAGEVIEWUI_ON:
				mMainView.updateGPSstatusIsOpen();
				break;
			case MainEventID.UPDATE_GPS_IMAGEVIEWUI_OFF:
				mMainView.updateGPSstatusIsClose();
				break;
			}
		}
	}

	/**
	 * Default handler for events with no dedicated runnable. The point-of-interest events touch
	 * the map only while the detector is open.
	 */
	class UIRunnable implements Runnable {
		int id;

		public UIRunnable(int id) {
			this.id = id;
		}

		@Override
		public void run() {
			switch (id) {
			case MainEventID.UPDATE_TRAP:
				if (mBindService != null && mBindService.isOpen()) {
					mBindService.updateTrapPOI(false);
				}
				break;
			case MainEventID.UPDATE_POLICE:
				if (mBindService != null && mBindService.isOpen()) {
					mBindService.updatePolicePOI(false);
				}
				break;
			case MainEventID.UPDATE_TRAFFIC:
				if (mBindService != null && mBindService.isOpen()) {
					mBindService.updateTrafficPOI(false);
				}
				break;
			case MainEventID.HAVE_TRAP:
				if (mBindService != null && mBindService.isOpen()) {
					// After adding the markers, the current warning state (1 first, 2 second) is
					// applied again with the banner suppressed, so a refresh only re-highlights
					// the marker.
					mMainMap.addTrapPOIs(mBindService.getDetector().getTrapPOI());

					if (mBindService.getWarningState() == 1) {
						mShowSubDetector = false;
						trapFirstWarning();
					} else if (mBindService.getWarningState() == 2) {
						mShowSubDetector = false;
						TrapSecondWarning();
					}
				}
				break;
			case MainEventID.HAVE_POLICE:
				if (mBindService != null && mBindService.isOpen()) {
					mMainMap.addPolicePOIs(mBindService.getDetector().getPolicePOI());
				}
				break;
			case MainEventID.HAVE_TRAFFIC:
				if (mBindService != null && mBindService.isOpen()) {
					mMainMap.addTrafficPOIs(mBindService.getDetector().getTrafficPOI());
				}
				break;
			case MainEventID.NO_HAVE_TRAP:
				if (mBindService != null && mBindService.isOpen()) {
					mMainMap.clearMarkerOfTrap();
				}
				break;
			case MainEventID.NO_HAVE_POLICE:
				if (mBindService != null && mBindService.isOpen()) {
					mMainMap.clearMarkerOfPolice();
				}
				break;
			case MainEventID.NO_HAVE_TRAFFIC:
				if (mBindService != null && mBindService.isOpen()) {
					mMainMap.clearMarkerOfTraffic();
				}
				break;
			case MainEventID.TRAP_NO_WARNING:
				mMainMap.updateMarkerOfNotTrapWarning();
				break;
			case MainEventID.SHOW_SUCCESS_TOAST:
			case MainEventID.SHOW_FAIL_TOAST:
				if (id == MainEventID.SHOW_SUCCESS_TOAST) {
					mMainView.showReportSuccess();
				} else {
					mMainView.showReportFail();
				}
				// The result stays visible for 3 s, then reporting is unlocked for the next
				// report.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mMainView.hideReport();
						mDialogRun = false;
						mLockReport = false;
					}
				}, 3000);
				break;
			}
		}
	}

	/**
	 * Sends results from the report thread through onUpdateUI, which moves them onto the main
	 * thread.
	 */
	private void sentMessage(int id) {
		onUpdateUI(id);
	}

	private void changeMapMode() {
		// 地圖模式: 0:standard, 1:satellite, 2:standard + traffic
		int mode = MyPreferenceEvo.getMapMode(this);
		switch (mode) {
		case 0:
			mMainMap.getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);// NORMAL为标准地图
			mMainMap.getMap().setTrafficEnabled(false);
			break;
		case 1:
			mMainMap.getMap().setMapType(GoogleMap.MAP_TYPE_SATELLITE);// SATELLITE为卫星地图
			mMainMap.getMap().setTrafficEnabled(false);
			break;
		case 2:
			mMainMap.getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);// NORMAL为标准地图
			mMainMap.getMap().setTrafficEnabled(true);// 交通状况（红（堵塞），橙（慢），绿（通）
			break;
		// Unknown modes fall back to the normal map type and leave the traffic layer as it was.
		default:
			mMainMap.getMap().setMapType(GoogleMap.MAP_TYPE_NORMAL);// NORMAL为标准地图
		}
	}

	private void changeAmount() {
		// true shows the km label, false shows the mile label.
		boolean mSpeedAmount = MyPreferenceEvo.getAmount(this);
		if (mSpeedAmount == true) {
			mMainView.updateSpeedAmountText(getString(R.string.km));
		} else {
			mMainView.updateSpeedAmountText(getString(R.string.mile));
		}
	}

	/**
	 * Compares the server's version string with the app's version name, at most once per day. A
	 * result of false leads to the update notice, and true leads on to the GPS-setting check.
	 */
	class CheckAppVersion extends AsyncTask<Integer, Integer, Boolean> {
		String version = null;

		@Override
		protected Boolean doInBackground(Integer... params) {
			String old_date = MyPreferenceEvo.getVersionVerifyDate(_this);
			String now_date = MyTime.getDate(System.currentTimeMillis());
			String[] ver_info = null;
			int i = 0;

			// The server is queried only when no check date is stored or the stored date is not
			// today's. Otherwise the saved version is used and the check passes.
			if (old_date == null || !now_date.equals(old_date)) {
				// Up to three attempts. Example: null, null, null stops at i = 3 with version
				// null, which passes the check without saving the date, so the next resume asks
				// again.
				do {
					i++;
					ver_info = EVO_request.checkVer();
					if (ver_info != null) {
						version = ver_info[0];
					}
				} while (version == null && i < 3);

				if (version != null) {
					// Spaces are removed before the comparison, so "1. 2" matches "1.2".
					version = version.replace(" ", "");
				}

				if (version != null && !"".equals(version) && !version.equals(getString(R.string.version_name))) {
					return false;
				} else {
					// The date and version are saved only after a successful fetch, which ends
					// further checks for the rest of the day.
					if (version != null) {
						MyPreferenceEvo.saveVersionVerifyDate(_this, now_date);
						MyPreferenceEvo.saveVersionVerifyVal_0(_this, version);
					}
					return true;
				}
			} else {
				version = MyPreferenceEvo.getVersionVerifyVal_0(_this);
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				mMainView.showUpdateVersionNotify();
			} else {
				checkGPSSettingIsOpen();
			}
		}
	}

	class CheckNetwork extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... params) {
			// Runs off the main thread. Only a missing network or one that is not available fails
			// the check.
			ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networInfo = conManager.getActiveNetworkInfo();
			if (networInfo != null && networInfo.isAvailable()) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The version check starts only after a network was found.
			if (!result) {
				mMainView.showNoConnectivityNotify();
			} else {
				new CheckAppVersion().execute(new Integer[] {});
			}
		}
	}

	private void trafficWarning() {
		// Marks the warning on the detector and shows a banner for 3 s. Nothing happens while the
		// detector is closed or unbound.
		if (mBindService != null && mBindService.isOpen()) {
			mBindService.getDetector().setTrafficWarning(true);
			mMainView.showTrafficWarning();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mMainView.hideTrafficWarning();
				}
			}, 3000);
		}
	}

	private void policeWarning() {
		if (mBindService != null && mBindService.isOpen()) {
			mBindService.getDetector().setPoliceWarning(true);
			mMainView.showPoliceWarning();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mMainView.hidePoliceWarning();
				}
			}, 3000);
		}
	}

	/**
	 * When mShowSubDetector is true, shows the trap banner for 3 s. It always highlights the
	 * service's current trap marker when one exists, and then sets the flag to true for the next
	 * call.
	 */
	private void trapFirstWarning() {
		TrapData tempTrapData = null;
		if (mShowSubDetector) {
			mMainView.showTrapWarning();
		}

		if (mBindService != null && mBindService.isOpen()) {
			tempTrapData = mBindService.getDetector().getCurrentTrap();

			if (tempTrapData != null) {
				mMainMap.updateMarkerOfIsTrapWarning(tempTrapData);
			}
		}
		if (mShowSubDetector) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mMainView.hideTrapWarning();
				}
			}, 3000);
		}
		mShowSubDetector = true;
	}

	/**
	 * Same flow as trapFirstWarning, for the second warning stage, using mShowSubDetector2.
	 */
	private void TrapSecondWarning() {
		TrapData tempTrapData = null;
		if (mShowSubDetector2) {
			mMainView.showTrapWarning();
		}

		if (mBindService != null && mBindService.isOpen()) {
			tempTrapData = mBindService.getDetector().getCurrentTrap();
			if (tempTrapData != null) {
				mMainMap.updateMarkerOfIsTrapWarning(tempTrapData);
			}
		}
		if (mShowSubDetector2) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mMainView.hideTrapWarning();
				}
			}, 3000);
		}
		mShowSubDetector2 = true;
	}

	class UpdateSpeedRunnable implements Runnable {

		@Override
		public void run() {
			if (mBindService != null) {
				mMainView.updateSpeedView(mBindService.getSpeed());
				// Schedules the reset to 0. The next UPDATE_SPEED event removes it before it can
				// run.
				mHandler.postDelayed(mSetSpeedZeroRunnable, 5000);
			}
		}
	}

	class SetSpeedZeroRunnable implements Runnable {
		@Override
		public void run() {
			mMainView.updateSpeedView(0);
		}
	}

	class TrafficWarningRunnable implements Runnable {
		@Override
		public void run() {
			trafficWarning();
		}
	}

	class PoliceWarningRunnable implements Runnable {
		@Override
		public void run() {
			policeWarning();
		}
	}

	/**
	 * A real warning event always shows the banner, unlike the refresh that HAVE_TRAP triggers.
	 */
	class TrapFirstWarningRunnable implements Runnable {
		@Override
		public void run() {
			mShowSubDetector = true;
			trapFirstWarning();
		}
	}

	class TrapSecondWarningRunnable implements Runnable {
		@Override
		public void run() {
			mShowSubDetector2 = true;
			TrapSecondWarning();
		}
	}

	class UpdatePriririaLocationRunnable implements Runnable {
		@Override
		public void run() {
			// The application's fix is used only while this screen has no location at all. GPS
			// fixes from the service overwrite it freely.
			if (!mMainLocation.hasLocation()) {
				HxLocation hxLocation = ((MyApp) _this.getApplication()).getHxLocation();
				mMainLocation.setHxLocation(hxLocation);
				mMainMap.setHxLocation(hxLocation);
				moveMyLocation();
			}
		}
	}

	class UpdateGpsLocationRunnable implements Runnable {

		@Override
		public void run() {
			// Reads the service's latest GPS fix. Only latitude, longitude and bearing are carried
			// over.
			if (mBindService != null) {
				android.location.Location gpsLocation = mBindService.getGPSLocation();
				HxLocation location = new HxLocation(gpsLocation.getLatitude(), gpsLocation.getLongitude(), 0, 0.0, 0);
				location.setBearing(gpsLocation.getBearing());
				mMainLocation.setHxLocation(location);
				mMainMap.setHxLocation(location);
				moveMyLocation();
			}
		}
	}

	/**
	 * Loads trap, police and traffic points for the current fix on a worker thread. mWarning
	 * decides whether the police and traffic loads may raise warnings.
	 */
	class UpdatePOI implements Runnable {

		private boolean mWarning;

		public UpdatePOI(boolean warning) {
			mWarning = warning;
		}

		@Override
		public void run() {
			if (mMainLocation.hasLocation()) {
				HxLocation location = mMainLocation.getHxLocation();
				// onPause clears mBindService. The next connection loads the points again when the
				// detector is open.
				MainService service = mBindService;
				if (service == null) {
					return;
				}
				// The detector position is set before the loads. The trap load never passes a
				// warning flag.
				service.getDetector().initGPSLocation(location.getLatitude(), location.getLongitude());
				service.updateTrapPOI(false);
				service.updatePolicePOI(mWarning);
				service.updateTrafficPOI(mWarning);
			} else {
				// retry until a location is available
				try {
					// Each retry sleeps 500 ms, then hands itself to a new thread, and this thread
					// ends.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				new Thread(this).start();
			}
		}
	}

	@Override
	public void onMapClick(LatLng point) {
	}

	/**
	 * Maps the serving cell's MCC to the region code stored in preferences. An unsupported MCC
	 * shows a notice. A supported one that differs from the saved country offers to switch.
	 * Without cell info, or on any exception while reading it, the method returns silently.
	 */
	private void checkCountrySetting() {
		int mcc = 0;
		String[] items = null;
		String[] country_code = null;
		String country = null;

		boolean mCountry_status = false;

		Cellinfo cell = null;
		try {
			cell = HxCellEngine.getInstance(_this).getVaildCellifo();
			if (cell == null) {
				return;
			}
			// map the cell MCC to the region code used by the server
			mcc = cell.getMcc();
			switch (mcc) {
			case 262: // +GERMANY
			case 232: // +AUSTRIA
			case 230: // +CZECH REPUBLIC
			case 231: // +SLOVAKIA
			case 248: // +ESTONIA
			case 202: // +GREEK
			case 204: // +NETHERLANDS
			case 206: // +BELGIUM
			case 208: // +FRANCE
			case 214: // +SPAIN
			case 216: // +HUNGARY
			case 222: // +ITALIAN
			case 226: // +ROMANIA
			case 238: // +DENMARK
			case 240: // +SWEDEN
			case 247: // +LATVIA
			case 260: // +POLAND
			case 362: // +NETHERLANDS-ANTILLES
			case 270: // +LUXEMBOURG
			case 272: // +IRELAND
			case 278: // +MALTA
			case 280: // +CYPRUS
			case 246: // +LITHUANIA
			case 293: // +SLOVENIA
			case 244: // +FINLAND
			case 268: // +PORTUGAL
			case 284: // +Bulgaria
				// Several networks share one grouped region code. Example: MCC 208 becomes 10001,
				// and a saved country of "10001" leads to no dialog.
				mcc = 10001;
				mCountry_status = true;
				break;
			case 525: // SINGAPORE
				mcc = 525;
				mCountry_status = true;
				break;
			case 460: // CHINA
			case 461: // CHINA
				mcc = 460;
				mCountry_status = true;
				break;
			case 302: // CANADA
				mcc = 302;
				mCountry_status = true;
				break;
			case 623:
			case 655: // SOUTH AFRICA
				mcc = 10002;
				mCountry_status = true;
				break;
			case 454: // HONG KONG
				mcc = 454;
				mCountry_status = true;
				break;
			case 310: // USA
			case 311: // USA
			case 316: // USA
				mcc = 310;
				mCountry_status = true;
				break;
			case 530: // NEW ZEALAND
			case 505: // AUSTRALIA
				mcc = 10003;
				mCountry_status = true;
				break;
			case 234: // UK
				mcc = 234;

				mCountry_status = true;
				break;
			case 466: // 台灣
				mcc = 466;

				mCountry_status = true;
				break;
			}
		} catch (Exception e) {
			return;
		}

		country = MyPreferenceEvo.getCountry(_this);
		if (!mCountry_status) {
			AlertDialog.Builder bd = new AlertDialog.Builder(this);
			bd.setMessage(getResources().getString(R.string.country_no_support));
			bd.setPositiveButton(getResources().getString(R.string.ok), null);
			bd.show();
		} else if (country != null && !country.equals(String.valueOf(mcc))) {
			items = getResources().getStringArray(R.array.country);
			country_code = getResources().getStringArray(R.array.countrycode);
			AlertDialog.Builder bd = new AlertDialog.Builder(this);
			bd.setTitle(getResources().getString(R.string.country_choice));
			int setting_country_index = 0;
			// If a code is not found in countrycode, its index stays 0, and the dialog shows the
			// first entry.
			for (int i = 0; i < country_code.length; i++) {
				if (country.equals(country_code[i])) {
					setting_country_index = i;
					break;
				}
			}
			int now_country_index = 0;
			for (int i = 0; i < country_code.length; i++) {
				if (String.valueOf(mcc).equals(country_code[i])) {
					now_country_index = i;
					break;
				}
			}

			// The recommended code is fixed now, and the dialog's positive button saves it.
			final String save_country = String.valueOf(country_code[now_country_index]);
			bd.setCancelable(false);
			bd.setMessage(getResources().getString(R.string.country_setting_err)
					+ getResources().getString(R.string.current_country_setting) + "\" "
					+ items[setting_country_index] + " " + "\""
					+ getResources().getString(R.string.recommend_country_setting) + "\" "
					+ items[now_country_index] + " " + "\"");
			bd.setPositiveButton(getResources().getString(R.string.modify),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							String[] codes = getResources().getStringArray(R.array.countrycode);
							int i = 0;
							if (save_country != null) {
								// Saves both the code's index in countrycode and the code itself.
								// The index is skipped when the code is not in the array.
								for (String c : codes) {
									if (save_country.equals(c)) {
										MyPreferenceEvo.saveCountryId(_this, i);
										break;
									}
									i++;
								}
							}
							MyPreferenceEvo.saveCountry(_this, save_country);
							mMainView.showToast(_this.getString(R.string.modify_success));
						}
					});
			bd.setNegativeButton(getResources().getString(R.string.cancel), null);
			bd.show();
		}
	}

	/**
	 * With no saved country yet, the country menu is shown so a region is chosen.
	 */
	private void checkCountry() {
		String country = MyPreferenceEvo.getCountry(_this);
		if (country == null) {
			mMainView.showCountryMenu();
		}
	}

	private void initAdWhirlAndAdmod() {
		String country = getResources().getConfiguration().locale.getCountry();
		if (Locale.TAIWAN.getCountry().equals(country)) {
		} else {
		}
		// Creates an ad layout and adds it, centred, to the R.id.adlocus container.
		AdWhirlTargeting.setTag(null);
		AdWhirlLayout adWhirlLayout = null;
		adWhirlLayout = new AdWhirlLayout(this, "YOUR_ADWHIRL_KEY");

		LinearLayout.LayoutParams adWhirlLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		adWhirlLayoutParams.gravity = Gravity.CENTER;
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlocus);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Loads a full-screen interstitial when the activity is created. The listener may be called
	 * off the main thread, so show() is posted to mHandler.
	 */
	private void checkFullscreen() {

		iad = new InterstitialAd(this, "YOUR_ADLOCUS_ID");
		iad.setListener(new AdListener() {

			@Override
			public void onReceiveAd(Ad ad) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						iad.show();
					}
				});
				return;
			}

			@Override
			public void onFailedToReceiveAd(Ad ad, AdLocusLayout.ErrorCode errorCode) {
			}

			@Override
			public void onEnd() {
			}
		});

		iad.loadAd();
	}

	/**
	 * Requests a video interstitial and shows it when the listener's onStart arrives.
	 * Speed_Detetctor_switch calls this right after the detector is closed.
	 */
	private void openAdLocusVideo() {

		mInterstitialVideoReq = new InterstitialVideoReq(this,
				"YOUR_ADLOCUS_ID",
				new VideoAdListener() {
					@Override
					public void onStart() {
						// The listener is removed right after show.
						mInterstitialVideoReq.show();
						mInterstitialVideoReq.removeListener();
						Log.d("------------AdLocus video---------", "---------------------initAdlocusVideo   onStart-------------------");
					}

					@Override
					public void onClose() {

					}

					@Override
					public void onNofill() {

					}

				});

		mInterstitialVideoReq.load();
	}

}
