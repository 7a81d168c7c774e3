/*
 * Splash screen that applies the stored orientation preference, shows an agreement dialog until
 * the user has agreed, makes sure a user id is stored and then opens Main. Every onResume runs
 * checkAgreement, which either shows the dialog, whose buttons start a CheckUid task, or starts
 * that task directly. CheckUid reuses the saved uid or requests one from EVO_request with a device
 * identifier. On completion it calls goMainActivity, which posts one delayed start of Main that
 * goes ahead only if Google Play services are available.
 */
package com.pririria.app.SpeedDetectorEvo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pririria.app.speeddetector.api.EVO_request;
import com.pririria.app.speeddetector.api.MyPreferenceEvo;

public class Loading extends Activity {

	/**
	 * Set once the agreement dialog is shown, so a later onResume of this instance goes straight
	 * to CheckUid even if the user never agreed.
	 */
	private boolean isShowArgee = false;
	final Handler mHandler  = new Handler();
	private boolean isGoMainActivity = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_evo);
		// Read before the switch changes it, so preference value 3 keeps whatever orientation was
		// requested on entry.
		int currentOrientation = this.getRequestedOrientation();
		
		
		// Preference values: 1 landscape, 2 reverse landscape, 3 unchanged; anything else,
		// including 0, forces portrait.
		switch (MyPreferenceEvo.getScreenFlip(this)) {
		case 1:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		break;
			
		case 2:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		break;
		
		case 3:
			this.setRequestedOrientation(currentOrientation);
		
		break;
		
		default:
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		break;
		}
		
		
	}
	
	
	protected void onResume() {
		// Runs on every resume, so CheckUid can start more than once; the isGoMainActivity flag
		// keeps Main from being started twice.
		checkAgreement();
		super.onResume();
	}



	class CheckUid extends AsyncTask<Integer, Integer, Boolean>{
		
		protected Boolean doInBackground(Integer... params) { 
			boolean isOk = false;
			String muid = MyPreferenceEvo.getUid(Loading.this);
            if (muid != null) { // exist
                isOk = true;
            } else {
                String[] pid = EVO_request.getUid(getImei());
                if (pid != null) {
                    muid = pid[0];
                    String ret = pid[1];
                    // Only a returned status of "0" saves the uid; any other status or a null
                    // reply leaves nothing stored, so the next launch asks again.
                    if (ret.equals("0")) {
                        // save to preference
                        MyPreferenceEvo.saveUid(Loading.this, muid);
                        isOk = true;
                    }
                }    
            }
			return isOk;
		};
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(!result){
			}
			// Main is opened whether or not a uid was obtained.
			goMainActivity();
		}
	}
	
    /**
     * Returns the first non-null of SIM serial, device id and ANDROID_ID, or an empty string when
     * all three are null.
     */
    private String getImei() {
        String worker_uid = "";
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        String id = tm.getSimSerialNumber();
        if (id != null) {
            worker_uid = id;
        } else {
            id = tm.getDeviceId();
            if (id != null) {
                worker_uid = id;
            } else {
                id = android.provider.Settings.Secure
                        .getString(getContentResolver(),
                                android.provider.Settings.Secure.ANDROID_ID);
                if (id != null)
                    worker_uid = id;
            }
        }
        return worker_uid;
    }
	
	private void checkAgreement(){
	    if(!MyPreferenceEvo.getIsAgree(this)&&!isShowArgee){
	    	 
	    	LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	        View layout = inflater.inflate(R.layout.agreement, (ViewGroup) findViewById(R.id.layout_root));
	        final CheckBox cb = (CheckBox)layout.findViewById(R.id.CheckBox_Agree);
	        Button btnOk = (Button)layout.findViewById(R.id.Button_Ok);
	        Button btnCancel = (Button)layout.findViewById(R.id.Button_Cancel);
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setView(layout);
	        // Not cancelable, so the back key cannot dismiss it and one of the two buttons has to
	        // be pressed.
	        builder.setCancelable(false);
	        
	        final AlertDialog alertDialog = builder.create();
	        
	        btnOk.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// Stores the checkbox state, so OK with the box unchecked saves false and the
	            	// dialog comes back on the next launch.
	            	MyPreferenceEvo.saveIsAgree(Loading.this,cb.isChecked());
	            	 alertDialog.cancel();
	            	 new CheckUid().execute();
	            }
	        });
	        
	        btnCancel.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	 alertDialog.cancel();
	            	 new CheckUid().execute();
	            }
	        });
	        
	        alertDialog.show();
	        isShowArgee=true;
	    }else{
	    	new CheckUid().execute();
	    }
	}
	
	private void startMainActivity(){
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		 // 0 is ConnectionResult.SUCCESS; any other code shows Google's error dialog and Loading
		 // stays open.
		 if (resultCode != 0) {
			 int requestCode = 10;
             Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, requestCode);
             dialog.show();
		 }else{
			 startActivity(new Intent(this, Main.class));
			 finish(); 
		 }
	}
	
	private void goMainActivity() {
	    if(!isGoMainActivity){
	        isGoMainActivity=true;
	        mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startMainActivity();;
				}
			}, 1000);
	    }
	}
}
