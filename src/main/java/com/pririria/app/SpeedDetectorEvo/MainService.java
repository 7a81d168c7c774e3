/*
 * Foreground Android service that owns a Detector and turns its trap, traffic, police, speed and
 * GPS callbacks into sounds and UI event ids for one MainListener. Bound clients reach it through
 * MyBinder and read the latest fix, bearing, speed and warning state from it. onCreate builds the
 * sound table and the Detector. open() reads preferences, installs the listener, starts the
 * detector and posts an ongoing foreground notification; close() undoes this and ends any
 * test-warning chain. Speed callbacks also switch the detector's warning distances and custom
 * speed limit, and the listener callbacks and the test thread write the same fields the getters
 * read.
 */
package com.pririria.app.SpeedDetectorEvo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.pririria.app.speeddetector.api.MainListener;
import com.pririria.app.speeddetector.api.MyPreferenceEvo;
import com.pririria.app.speeddetector.api.SoundManager;
import com.pririria.app.speeddetector.api.trap.Detector;
import com.pririria.app.speeddetector.api.trap.DetectorListener;
import com.pririria.engine.HxLocation;

public class MainService extends Service
{
	/**
	 * Compass codes returned by getDir; DIR_NO means there is no fix or the bearing falls in no
	 * range.
	 */
	public static final int DIR_NO = 0 ;
	public static final int DIR_EAST = 1 ;
	public static final int DIR_WEST = 2 ;
	public static final int DIR_SOUTH = 3 ;
	public static final int DIR_NORTH = 4 ;
	
	private MainService _this = this;
	private Detector mDetector;
	private MainListener mMainListeners;
	private NotificationManager mNotificationManager;
	private SoundManager mSoundManager;
	private Toast mToast;
	
	private HxLocation mHxLocation;

	private MyBinder myBinder = new MyBinder();

	public int mFirstDistance = 1000;
	public int mSecondDistance = 300;
	
	private boolean mGpsOk = false;
	/**
	 * 0 means no trap warning, 1 the first warning and 2 the second, as written by the listener
	 * and the test chain.
	 */
	private int mWarningState;
	private boolean isOpen = false;
	private int hValue,tValue,oValue;
	private Handler mHandler = new Handler();
	private int mCustomSpeed, mCustomHighSpeed;
	private long mChangeBearSpaceTime = 0;
	
	/**
	 * Stays -1 until a client calls setLastZoomLevel.
	 */
	private float mZoomLevel = -1;
	
	public void setWarningState(int value)
	{
		mWarningState = value;
	}
	
	public int getWarningState()
	{
		return mWarningState;
	}
	
	public boolean hasGPSSingle()
	{
		return mGpsOk;
	}
	
	/**
	 * Uses mDetector directly, so it belongs between onCreate and onDestroy.
	 */
	public boolean haveGPSLocation()
	{
		return mDetector.getGPSLocation() != null;
	}
	
	public Location getGPSLocation()
	{
		return mDetector != null && mDetector.getGPSLocation() != null ? mDetector.getGPSLocation() : null;
	}
	
	/**
	 * Changes only when a fix has moved past the speed-dependent distance in the listener's
	 * onLocationChanged, so small jitter does not swing it.
	 */
	private float mLastBearing = 0f;
	
	public float getBearing()
	{
		return mLastBearing;
	}
	
	public float getLastZoomLevel()
	{
		return mZoomLevel;
	}
	
	public void setLastZoomLevel(float zoomLevel)
	{
		mZoomLevel = zoomLevel;
	}
	
	/**
	 * The bearing is truncated to an int and then bucketed: 46 to 135 is east, 136 to 224 south,
	 * 226 to 314 west, and 1 to 45 or 315 and up north. A bearing of exactly 0 or 225 hits no
	 * branch and gives DIR_NO; 45.9 truncates to 45 and gives north.
	 */
	public int getDir()
	{
		int bear , dir;
		dir = DIR_NO ;
		if(mDetector != null && mDetector.getGPSLocation() != null)
		{	
			bear = (int)mDetector.getGPSLocation().getBearing();
			if (45 < bear && bear <= 135) {
				// east
				dir = DIR_EAST;
			} else if (135 < bear && bear < 225) {
				// south
				dir = DIR_SOUTH;
			} else if (225 < bear && bear < 315) {
				// west
				dir = DIR_WEST;
			} 
			else if ((bear <= 45 || bear >= 315) && bear > 0) {
				// north
				dir = DIR_NORTH;
			}
		}

		return dir;
	}
	
	public HxLocation getHxLocation()
	{
		return mHxLocation;
	}

	public int getH()
	{
		return hValue;
	}

	public int getT()
	{
		return tValue;
	}

	public int getO()
	{
		return oValue;
	}

	/**
	 * Display speed; in mile mode onSpeedChenge divides it by 1.6 after all comparisons are made
	 * on the raw value.
	 */
	private int mNow_speed_no = 0;
	public int getSpeed(){
		return mNow_speed_no;
	}
	
	public void setMainListener(MainListener listener)
	{
		mMainListeners = listener;
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	/**
	 * -1 here and in getLon stands for no detector or no fix.
	 */
	public double getLat()
	{
		return mDetector == null || mDetector.getGPSLocation() == null ? -1 : mDetector.getGPSLocation().getLatitude();
	}

	public double getLon()
	{
		return mDetector == null || mDetector.getGPSLocation() == null ? -1 : mDetector.getGPSLocation().getLongitude();
	}

	private volatile TestWarningRunnable mTestWarning;

	/**
	 * Starts one chain of test warnings; close() ends it.
	 */
	public void testWarning()
	{
		// A running chain is not doubled; once close() clears the field, the next call starts a
		// new chain.
		if (mTestWarning == null)
			new Thread(mTestWarning = new TestWarningRunnable()).start();
	}

	/**
	 * Needs the mDetector built in onCreate. The listener is set before start() so the running
	 * detector reports to it, and isOpen makes repeat calls do nothing.
	 */
	public void open()
	{
		if (!isOpen)
		{
			isOpen = true;
			getSetting();
			mToast = Toast.makeText(_this, "", Toast.LENGTH_LONG);
			mDetector.setSelf(MyPreferenceEvo.getSetSelf(_this));
			mDetector.setCustomSpeed(mCustomSpeed);
			setDetectorListener();
			
			mDetector.start();
			// 通知
			callNotification();
		}
	}

	public Detector getDetector()
	{
		return mDetector;
	}

	/**
	 * This method and the two after it forward only while the service is open; otherwise the call
	 * is ignored.
	 */
	public void updatePolicePOI(boolean isTurnOn)
	{
		if (mDetector != null && isOpen)
		{
			mDetector.updatePolicePoi(isTurnOn);
		}
	}

	public void updateTrafficPOI(boolean isTurnOn)
	{
		if (mDetector != null && isOpen)
		{
			mDetector.updateTrafficePoi(isTurnOn);
		}
	}

	public void updateTrapPOI(boolean isTurnOn)
	{
		if (mDetector != null && isOpen)
		{
			mDetector.updateTrapPoi(isTurnOn);
		}
	}

	/**
	 * mTestWarning is cleared even when the service is not open, so a test chain stops either way.
	 * Id 1 matches the notification posted in callNotification.
	 */
	public void close()
	{
		mTestWarning = null;
		if (isOpen)
		{
			isOpen = false;
			mDetector.stop();
			stopForeground(true);
			if (mNotificationManager != null)
			{
				mNotificationManager.cancel(1);
			}
		}
	}

	@Override
	public void onCreate()
	{
		setSoundManager();
		// Built once per service instance; onDestroy nulls it after close() has stopped it.
		mDetector = new Detector(1000,_this);
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		close();
		mDetector = null;
		super.onDestroy();
	}
	/**
	 * True means the custom speeds are already km/h; false means miles, which getSetting and
	 * onSpeedChenge convert.
	 */
	private boolean mSpeedAmount = true;
	/**
	 * When the amount flag is false (mile), the custom speeds are multiplied by 1.6 into km/h, e.g.
	 * 60 becomes 96.
	 */
	private void getSetting()
	{
		MyPreferenceEvo.getUid(_this);
		MyPreferenceEvo.getCountry(_this);

		mCustomSpeed = MyPreferenceEvo.getCustomSpeed(_this);
		mCustomHighSpeed = MyPreferenceEvo.getCustomHighSpeed(_this);
		// 速度、米換算
		mSpeedAmount = MyPreferenceEvo.getAmount(_this);
		if (!mSpeedAmount)
		{
			mCustomSpeed = (int) (mCustomSpeed * 1.6);
			mCustomHighSpeed = (int) (mCustomHighSpeed * 1.6);
		}

	}

	/**
	 * Alternates first and second trap warnings once a second to test sound and UI. Each run
	 * starts a new thread with this same runnable, so it repeats until close() or another chain
	 * takes its place. toggle starts false, so the first run plays the second warning.
	 */
	class TestWarningRunnable implements Runnable
	{

		boolean toggle;

		@Override
		public void run()
		{
			// Checked at the start of every tick, so clearing or replacing the field ends this
			// chain at its next tick.
			if (mTestWarning != this)
				return;
			if (toggle)
			{
				mWarningState = 1;
				mSoundManager.playSound(2);
				sentMessage(MainEventID.TRAP_FIRST_WARNING);

				toggle = false;
			} else
			{
				mWarningState = 2;
				mSoundManager.playSound(3);
				sentMessage(MainEventID.TRAP_SECOND_WARNING);
				toggle = true;
			}

			try
			{
				// Each tick sleeps and then hands the next tick to a new thread; an interrupt ends
				// the chain.
				Thread.sleep(1000);
				new Thread(this).start();
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return myBinder;
	}

	public class MyBinder extends Binder
	{
		public MainService getService()
		{
			return _this;
		}
	}

	/**
	 * Sound ids shared by the listener and playSound: 2 camera_far, 3 camera_near, 4 speedlimit, 5
	 * traffic, 6 police.
	 */
	private void setSoundManager()
	{
		mSoundManager = new SoundManager();
		mSoundManager.initSounds(getBaseContext());
		mSoundManager.addSound(2, R.raw.camera_far);
		mSoundManager.addSound(3, R.raw.camera_near);
		mSoundManager.addSound(4, R.raw.speedlimit);
		mSoundManager.addSound(5, R.raw.traffic);
		mSoundManager.addSound(6, R.raw.police);
	}

	/**
	 * Drops the event when no listener is set.
	 */
	private void sentMessage(int messageId)
	{
		if (mMainListeners != null)
			mMainListeners.onUpdateUI(messageId);
	}

	private void setDetectorListener()
	{
		mDetector.setListener(new DetectorListener()
		{
			// Kept across callbacks of one open(); each open() installs a fresh listener, so the
			// counters and modes start over. mOverSpeed stays 80 until onHypervelocity moves it.
			private int mHighSpeedCount = 0, mLowSpeedCount = 0,
					mOverSpeed = 80,mLastSpeed;
			private boolean mIsHighSpeedMode = false, mIsLowSpeedMode = false;
			private Location mLastLocation;

			@Override
			public void onDistanceUpdated(int distance)
			{
			}

			@Override
			public void onHypervelocity(boolean overValue)
			{
				// Once the last speed reaches the custom limit, the high-speed switch point
				// becomes that limit plus 10. With a limit of 60 it becomes 70, and onSpeedChenge
				// then gives the detector mCustomHighSpeed at 70 and above.
				if (mCustomSpeed <= mLastSpeed)
				{
					mOverSpeed = mCustomSpeed + 10;
				}
				if (overValue)
				{
					mSoundManager.playSound(4);
				}
			}

			@Override
			public void onHaveTrap(boolean haveTrap)
			{
				if (haveTrap)
					sentMessage(MainEventID.HAVE_TRAP);
				else
					sentMessage(MainEventID.NO_HAVE_TRAP);
			}

			@Override
			public void onHaveTraffic(boolean haveSame)
			{
				// The traffic sound and TRAFFIC_WARNING go out only when the detector says to
				// warn; HAVE_TRAFFIC is sent either way. onHavePolice follows the same pattern.
				if (haveSame && mDetector != null)
				{
					if (mDetector.getTrafficWarning())
					{
						mSoundManager.playSound(5);
						sentMessage(MainEventID.TRAFFIC_WARNING);
					}
					sentMessage(MainEventID.HAVE_TRAFFIC);
				} else
				{
					sentMessage(MainEventID.NO_HAVE_TRAFFIC);
				}
			}

			@Override
			public void onHavePolice(boolean haveSame)
			{
				if (haveSame && mDetector != null)
				{
					if (mDetector.getPoliceWarning())
					{
						mSoundManager.playSound(6);
						sentMessage(MainEventID.POLICE_WARNING);
					}
					sentMessage(MainEventID.HAVE_POLICE);
				} else
				{
					sentMessage(MainEventID.NO_HAVE_POLICE);
				}
			}

			@Override
			public void onTrapFirstWarning()
			{
				mWarningState = 1;
				mSoundManager.playSound(2);
				sentMessage(MainEventID.TRAP_FIRST_WARNING);
			}

			@Override
			public void onTrapSecondWarning()
			{
				mWarningState = 2;
				mSoundManager.playSound(3);
				sentMessage(MainEventID.TRAP_SECOND_WARNING);
			}

			@Override
			public void onNoTrapWarning()
			{
				mWarningState = 0;
				sentMessage(MainEventID.TRAP_NO_WARNING);
			}

			@Override
			public void onLocationChanged(Location location)
			{
				// A null location sends no UI event.
				if (location != null)
				{
					sentMessage(MainEventID.SET_GPS_LAT_LON);
				}
				// The first fix only seeds mLastLocation; no bearing is taken from it.
				if (mLastLocation == null)
				{
					mLastLocation = location;
				} else
				{
					// The move needed grows with speed: under 10 it is 25, 10 to 49 it is 50, 50
					// to 79 it is 100, and 80 and up it is 150. At speed 30 the distance times
					// 1000 must reach 50 before the fix replaces mLastLocation and mLastBearing.
					int dis = 150;

					if (mLastSpeed < 10)
					{
						dis = 25;
					} else if (10 <= mLastSpeed && mLastSpeed < 50)
					{
						dis = 50;
					} else if (50 <= mLastSpeed && mLastSpeed < 80)
					{
						dis = 100;
					}

					double distance = VoteMapItemizedOverlay.GetDistance(location.getLatitude(), location.getLongitude(), mLastLocation.getLatitude(),
							mLastLocation.getLongitude()) * 1000;

					if (dis <= distance)
					{
						mLastLocation = location;
						mLastBearing = location.getBearing();
					}
				}
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras)
			{
				// GPSstatus codes are 1 out of service, 2 temporarily unavailable and 3 available;
				// an unknown status clears mGpsOk but keeps the previous code.
				switch (status)
				{
				case LocationProvider.OUT_OF_SERVICE:
					mGpsOk = false;
					GPSstatus = 1;
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					mGpsOk = false;
					GPSstatus = 2;
					break;
				case LocationProvider.AVAILABLE:
					mGpsOk = true;
					GPSstatus = 3;
					break;
				default:
					mGpsOk = false;
					break;
				}
			}

			@Override
			public void onSpeedChenge(int speed)
			{
				mLastSpeed = speed;
				mNow_speed_no = speed;
				sentMessage(MainEventID.UPDATE_SPEED);
				// Each reading moves the two counters in opposite directions with no bound.
				// Starting from zero, ten readings at 80 or more bring mHighSpeedCount to 10.
				if (80 <= speed)// High Speed
				{
					// Low speed cout
					mLowSpeedCount--;
					// High speed count
					mHighSpeedCount++;
				} else
				{
					// High speed cout
					mHighSpeedCount--;
					// Low speed count
					mLowSpeedCount++;
				}

				// High mode needs the count to reach 10 and sets distances 1000 and 500; low mode
				// needs more than 10 and sets 500 and 250. Each switch zeroes the other counter
				// and happens once until the other mode takes over.
				if (10 <= mHighSpeedCount && !mIsHighSpeedMode)
				{
					mLowSpeedCount = 0;
					mIsHighSpeedMode = true;
					mIsLowSpeedMode = false;

					mDetector.setFirstDistance(1000);
					mDetector.setSecondDistance(500);
				} else if (10 < mLowSpeedCount && !mIsLowSpeedMode)
				{

					mHighSpeedCount = 0;
					mIsHighSpeedMode = false;
					mIsLowSpeedMode = true;

					mDetector.setFirstDistance(500);
					mDetector.setSecondDistance(250);
				}

				// Preferences are read again on every speed update, so changed custom speeds apply
				// while the service runs.
				getSetting();
				if (mOverSpeed <= speed)
				{
					mDetector.setCustomSpeed(mCustomHighSpeed);
				} else
				{
					mDetector.setCustomSpeed(mCustomSpeed);
				}
				
				// For example, a reading of 96 is shown as 60.
				if( !mSpeedAmount )
				{	mNow_speed_no = (int) (mNow_speed_no / 1.6);
				}
			}

		});

		
	}

	/**
	 * Returns null while there is no HxLocation and otherwise builds a GeoPoint from its E6
	 * coordinates.
	 */
	public GeoPoint getAddGP()
	{
		if (mHxLocation == null)
			return null;
		else
			return new GeoPoint(mHxLocation.getLatitudeE6(), mHxLocation.getLongitudeE6());
	}

	public void playSound(int type)
	{
		if (mSoundManager != null)
		{
			mSoundManager.playSound(type);
		}
	}

	/**
	 * Written by onStatusChanged; 0 until the first status report.
	 */
	private int GPSstatus = 0;

	public void callNotification()
	{
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// 通知
		int icon = R.drawable.icon_notification;
		CharSequence tickerText = getString(R.string.evo) + getString(R.string.evo_exe);
		long when = System.currentTimeMillis();
		new Notification(icon, tickerText, when);
		Context context = getApplicationContext();
		CharSequence contentTitle = getString(R.string.evo);
		CharSequence contentText = getString(R.string.evo_exe);
		Intent notificationIntent = new Intent(this, Main.class);
		int notificationId = 1;
		// FLAG_UPDATE_CURRENT with request code 1 keeps one PendingIntent that opens Main when the
		// notification is tapped.
		PendingIntent contentIntent = PendingIntent.getActivity(this,notificationId,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		
		Resources res = context.getResources();
		
		final Notification.Builder builder = new Notification.Builder(context).setContentIntent(contentIntent);
		
		builder.setSmallIcon(icon);
		builder.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.speed_detector_evo));
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		
		Notification notification = builder.build();
		// The ongoing flag marks the notification as an ongoing event before startForeground ties
		// it to the service.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		
		// 放到前景
		startForeground(notificationId, notification);

	}

}
