/*
 * Activity that shows the settings about page. onCreate fixes the screen orientation from the
 * saved flip preference, inflates the layout and finds the back button, then attaches click
 * listeners, so the button must be found before its listener is set. Analytics page tracking
 * starts in onStart and stops in onStop under the same page name, and the tracker is asked to
 * upload when the activity is destroyed.
 */
package com.pririria.app.SpeedDetectorEvo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.speeddetector.api.MyPreferenceEvo;

public class About extends Activity implements OnClickListener{
	private Button mBack;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Flip value 1 gives landscape, 2 reverse landscape and 3 keeps the orientation already
		// requested; any other value gives portrait.
		int mCurrentOrientation = getRequestedOrientation();
		switch(MyPreferenceEvo.getScreenFlip(this))
		{
			default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case 2:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			case 3:
				setRequestedOrientation(mCurrentOrientation);
				break;			
		}
    	setContentView(R.layout.evo_about_p);

		initView();

		initEvent();
	}
	
    // For Analytics
	@Override
	protected void onStart() {
		super.onStart();
        AnalyticsTracker.getInstance().startTrackPage(this, "SettingAboutPage");
	}

	@Override
	protected void onStop() {
		super.onStop();
        AnalyticsTracker.getInstance().stopTrackPage(this, "SettingAboutPage");

	}
    @Override
    protected void onDestroy()
    {
        AnalyticsTracker.getInstance().upload(this);
        super.onDestroy();
    }
    
	private void initEvent()
	{
		mBack.setOnClickListener(this);
		findViewById(R.id.send).setOnClickListener(this);
	}
	private void initView()
	{
		mBack = (Button)findViewById(R.id.evo_about_back_p);
		
		Intent intent = getIntent();
    	// When the activity is launched with ADLOCUS_PUSH set to true, the back button reads close
    	// instead; a missing extra counts as false.
    	if(intent.getBooleanExtra("ADLOCUS_PUSH", false))
    	{
    		mBack.setText(getResources().getString(R.string.close));
    	}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.evo_about_back_p:
			finish();
			break;
		case R.id.send:
			break;
		default:
			break;
				
		}
	}
}
