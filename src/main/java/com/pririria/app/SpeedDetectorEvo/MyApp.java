/*
 * Application object that, on start, launches RegistrationIntentService, builds one reusable long
 * toast and sets up push ads by locale. It also manages a MobileLocusManager subscription and
 * keeps the latest GPS Location and HxLocation for other components. It forwards throttled
 * HxLocation updates as UI events to one MainListener.
 */
package com.pririria.app.SpeedDetectorEvo;

import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.view.View;
import android.widget.Toast;

import com.adlocus.PushAd;
import com.pririria.app.speeddetector.api.MainListener;
import com.pririria.app.speeddetector.api.MyPreferenceEvo;
import com.pririria.engine.HxLocation;
import com.pririria.mobilelocus.HxLocationListener;
import com.pririria.mobilelocus.MobileLocusManager;
import com.pririria.util.PriririaUtil;

import java.util.Locale;

public class MyApp extends MultiDexApplication implements HxLocationListener
{

	public static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";

	public static final boolean OPEN_ONLINE_LOG = false;

	static
	{
		PriririaUtil.IS_SHOW_LOG = true;
	}

	/**
	 * Created while the Application is built on the main thread, so runnables posted here run on
	 * the main looper.
	 */
	private Handler mHandler = new Handler();
	private Toast mToast;
	private MainListener mMainListeners;

	/**
	 * Posts to the main-thread handler so any thread can call this.
	 */
	public void showToast(CharSequence string)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// mToast comes from initToast in onCreate, so this relies on onCreate having run.
				mToast.setText(string);
				mToast.show();

			}
		});
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Intent intent = new Intent(this, RegistrationIntentService.class);
		startService(intent);

		initToast();
		setCustomPush();
	}

	private void initToast()
	{
		mToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
		mToast.setDuration(Toast.LENGTH_LONG);
	}

	public void setView(View v)
	{
		mToast.setView(v);
	}

	public void setMainListener(MainListener listener)
	{
		mMainListeners = listener;
	}

	private MobileLocusManager mLM = null;
	private volatile boolean isStartLocationManager = false;

	/**
	 * Synchronized with stopLocationManager so a start and a stop cannot interleave. Stop drops
	 * the manager reference, so the next start fetches the instance and registers this listener
	 * again.
	 */
	public synchronized void startLocationManager()
	{
		if (!isStartLocationManager)
		{
			isStartLocationManager = true;
			if (mLM == null)
			{
				mLM = MobileLocusManager.getInstance(this);
				mLM.registerLocationListener(this);
			}
		}
	}

	public synchronized void stopLocationManager()
	{
		if (isStartLocationManager)
		{
			isStartLocationManager = false;
			if (mLM != null)
			{
				mLM.removeLocationListener(this);
				mLM = null;
			}
		}
	}

	public MobileLocusManager getLocationManager()
	{
		return mLM;
	}

	private Location mGpsLocation;

	public Location getGpsLocation()
	{
		return mGpsLocation;
	}

	private HxLocation mHyperLocation;

	public HxLocation getHxLocation()
	{
		return mHyperLocation;
	}

	public void setGPSLocation(Location location)
	{
		// Null fixes are ignored so the last good one stays readable.
		if (location != null)
		{
			mGpsLocation = location;
		}
	}
	private long HxLocationUpateTime = 3000 , HxLocationLastUpateTime = 0 ;
	@Override
	public void onLocationChanged(HxLocation location)
	{
		// An accepted update stores now plus 3000, and the next one needs the clock to pass that
		// by more than 3000, so accepted updates are about 6000 ms apart. Updates in between are
		// dropped, mHyperLocation included.
		if(HxLocationUpateTime < System.currentTimeMillis() - HxLocationLastUpateTime)
		{	mHyperLocation = location;
			sentMessage(MainEventID.SET_PRIRIRIA_LAT_LON);
			HxLocationLastUpateTime = System.currentTimeMillis() + HxLocationUpateTime ;
		}
	}

	private void sentMessage(int messageId)
	{
		if (mMainListeners != null)
			mMainListeners.onUpdateUI(messageId);
	}
	
	private void setCustomPush() {
		// Runs only while the preference switch is false; when it is true, the push setting is
		// left alone. A Taiwan country code enables push with an intent that opens About with
		// ADLOCUS_PUSH set to true, and any other country disables it.
		if( !MyPreferenceEvo.getAdlocusSwitch( MyApp.this ) ){
			String country = getResources().getConfiguration().locale.getCountry();
			if( Locale.TAIWAN.getCountry().equals( country ) ){
				Intent mIntent = new Intent(MyApp.this, About.class);
				mIntent.putExtra("ADLOCUS_PUSH", true);
				PushAd.enablePush(this, "YOUR_PUSH_APP_KEY", mIntent);
			}else{
				PushAd.disablePush(this);
			}
		}
	}
}
