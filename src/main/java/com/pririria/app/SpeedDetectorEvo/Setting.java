/*
 * Shows the app's settings screen. Each control reads and writes one value through
 * MyPreferenceEvo: speed unit, 2D/3D map viewport, map mode, country, screen orientation, a pair
 * of custom speed limits behind a warning toggle, and media volume. It also backs up and restores
 * the Oil database file in EVO/backup on external storage. Clicks reach onClick, which either
 * opens a choice dialog that saves the picked index and updates its label, or calls sentMessage so
 * mHandler redraws and saves the state on the main thread. Volume is polled once a second between
 * onResume and onPause, and database copies run in AsyncTasks behind a non-cancelable progress
 * dialog.
 */
package com.pririria.app.SpeedDetectorEvo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.speeddetector.api.MyPreferenceEvo;
import com.pririria.app.speeddetector.api.MyTime;
import com.pririria.app.speeddetector.api.SoundManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Serves as the click listener for the buttons and rows registered in initEvent and as the volume
 * seek bar's listener, so UI events arrive in onClick or in the seek-bar callbacks at the end of
 * the class.
 */
public class Setting extends Activity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

	/**
	 * Whether the custom speed-warning section is on. It is loaded from getSetSelf in initView,
	 * flipped in onClick, and saved by the speedSelfUpdate message.
	 */
	private boolean overspeed = false;
	/**
	 * Custom low and high limits read once in initView, only to fill the first labels; later
	 * changes go through nowSpeed and nowHiSpeed.
	 */
	private int speedself = 0;
	private int speedself_hs = 0;
	/**
	 * Working copies of the two limits used by mHandler. UPDATE_SPEEDSELFAMOUNT seeds them from
	 * preferences, and the add branches compare against them before rereading storage.
	 */
	private int nowSpeed = 0;
	private int nowHiSpeed = 0;

	private AudioManager mAudioManager;
	private SeekBar volume;
	/**
	 * Maximum and current STREAM_MUSIC levels. mNowVolume is refreshed by the poll runnable and by
	 * the seek bar, and feeds the zero-padded label.
	 */
	private int mMaxVolume, mNowVolume;
	private TextView mVolumeText;

	/**
	 * Step applied by each add or subtract press. Twice this value, 10, is also the gap the
	 * add-low and subtract-high branches keep between the two limits.
	 */
	private final int SPEED_INTERVAL = 5;
	/**
	 * Message codes carried in Message.what to mHandler; each value differs from the others, so
	 * the switch in handleMessage picks exactly one branch.
	 */
	private final int addspeed = 0x1001; // 1001=4097
	private final int subspeed = 0x1002; // 1002=4098
	private final int speedSelfUpdate = 0x1003;
	private final int UPDATE_SPEEDSELFAMOUNT = 0x1004;
	private final int UPDATE_VOLUME_TEXT = 0x1005;
	private final int addhispeed = 0x1006;// 1006=4102
	private final int subhispeed = 0x1007;// 1007=4103
	private final int screen_flip=0x1008;//1008=4104
	private final int UPDATE_MAP_VIEWPORT=0x1009;//1009=4105

	private TextView speedselfshow, tv_country, speedselfshow_hs, screen_auto_flip_name,
		screen_auto_flip;
	private Button back;
	private Button amount;
	private Button mButtonViewport;
	private ImageView about;
	private ImageView setting_screen_flip_1;	
	private ImageView country;
	private ImageView over_speedself;
	private ImageView add;
	private ImageView sub;
	private ImageView oil_backup_restore;
	private ImageView add_hs;
	private ImageView sub_hs;
	/**
	 * Holds the most recently created backup, country, map-mode or screen-flip dialog, so the item
	 * listeners can dismiss it after saving a choice.
	 */
	private AlertDialog alert;
	private AlertDialog alertDialog;	
	/**
	 * true shows speeds with a km suffix and false with mph; only the labels and button styling
	 * change, and the stored numbers are not converted.
	 */
	private boolean my_amount;
	private Intent intent;
	private LinearLayout ll_about, ll_country, ll_amount,
			ll_overspeedself, ll_speed, ll_speed2, ll_setting_screen_flip;
	private SoundManager mSoundManager;
	private TextView tv_map_mode;

	/**
	 * Rereads the music volume so changes made elsewhere, such as with the hardware keys, appear
	 * on the label and seek bar; it reposts itself every 1000 ms until onPause removes it.
	 */
	private Runnable updateMediaSound = new Runnable() {

		@Override
		public void run() {
			mNowVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Pads single digits, so level 7 of 15 shows as 07/15 while level 12 shows as 12/15.
			if(mNowVolume<10){
				mVolumeText.setText("0"+String.valueOf(mNowVolume)+"/"+mMaxVolume);
			}else{
				mVolumeText.setText(String.valueOf(mNowVolume)+"/"+mMaxVolume);
			}
			

			// When the level differs from the bar, setProgress calls onProgressChanged, which
			// writes the same level back and queues the label refresh.
			volume.setProgress(mNowVolume);
			mHandler.postDelayed(this, 1000);
		}

	};
	/**
	 * Orientation the activity requested before any override, kept so that flip mode 3 can restore
	 * it.
	 */
	private int mRequestedOrientation;
	/**
	 * Viewport choice loaded from getViewport in initView and flipped by settingViewport; true
	 * draws the 2D half of the button as selected.
	 */
	private boolean is2DMode=true;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		// Read before any setRequestedOrientation call, so the saved value is the original and not
		// one of the forced modes.
		mRequestedOrientation = getRequestedOrientation();
		int screenFlip = MyPreferenceEvo.getScreenFlip(Setting.this);
		// Stored flip mode 1 forces landscape, 2 reverse landscape and 3 the captured original;
		// any other value forces portrait. showScreenFlipMenu applies the same mapping after a new
		// choice.
		switch (screenFlip){    
		case 1:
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
			break;
		}
		// initView must run before initEvent, because initEvent registers listeners on the views
		// that initView finds; setSoundManager fills the mSoundManager used by
		// onStopTrackingTouch.
		initView();
		initEvent();
		setSoundManager();
		// Makes the hardware volume keys adjust the music stream, the same stream the seek bar and
		// the poll use.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	@Override
	protected void onDestroy() {
		// Sends the collected analytics before the activity is torn down.
		AnalyticsTracker.getInstance().upload(this);
		super.onDestroy();
	}	
	@Override
	protected void onPause() {
		// Stops the volume poll so the runnable does not keep reposting while the screen is
		// hidden; onResume posts it again.
		mHandler.removeCallbacks(updateMediaSound);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mHandler.post(updateMediaSound);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts page tracking, which onStop ends with the same page name.
		AnalyticsTracker.getInstance().startTrackPage(this, "SettingPage");
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().stopTrackPage(this, "SettingPage");
	}
	

	/**
	 * Finds the views, loads each preference into its field and first label, and queues handler
	 * messages that draw the unit and viewport buttons, the volume label and the speed-warning
	 * state.
	 */
	private void initView() {
		setting_screen_flip_1 = (ImageView) findViewById(R.id.setting_screen_flip);
		oil_backup_restore=(ImageView)findViewById(R.id.oil_backup_restore);		
		about = (ImageView) findViewById(R.id.setting_about);
		country = (ImageView) findViewById(R.id.setting_country);
		amount = (Button) findViewById(R.id.setting_amount);
		mButtonViewport=(Button)findViewById(R.id.setting_map_viewport);
		over_speedself = (ImageView) findViewById(R.id.setting_overspeed);
		// The toggle image is set here from the stored flag; the queued speedSelfUpdate later sets
		// it again together with the visibility of the limit rows.
		overspeed = MyPreferenceEvo.getSetSelf(Setting.this);
		if (overspeed) {
			over_speedself
					.setImageResource(R.drawable.btn_yes_click);
		} else {
			over_speedself.setImageResource(R.drawable.btn_yes);
		}
		back = (Button) findViewById(R.id.setting_back);
		ll_about = (LinearLayout) findViewById(R.id.ll_setting_about);
		ll_country = (LinearLayout) findViewById(R.id.ll_setting_country);
		ll_amount = (LinearLayout) findViewById(R.id.ll_setting_speedamount);
		// 螢幕轉換ui
		ll_setting_screen_flip = (LinearLayout) findViewById(R.id.ll_setting_screen_flip);		
		
		ll_overspeedself = (LinearLayout) findViewById(R.id.ll_setting_overspeedalrtself);
		ll_speed = (LinearLayout) findViewById(R.id.ll_speed);
		ll_speed2 = (LinearLayout) findViewById(R.id.ll_speed2);
		screen_auto_flip_name=(TextView)findViewById(R.id.screen_auto_flip_name);
		speedself = MyPreferenceEvo.getCustomSpeed(Setting.this);
		speedself_hs = MyPreferenceEvo.getCustomHighSpeed(Setting.this);
		
		// 螢幕轉向名稱ui 設定
		String[] filpModes = getResources().getStringArray(R.array.screen_flip_mode);
		// The label index follows the same 1/2/3/default mapping as onCreate, so screen_flip_mode
		// entry 0 names the default portrait mode.
		switch (MyPreferenceEvo.getScreenFlip(Setting.this)) {
		case 1:
			screen_auto_flip_name.setText(getString(R.string.select_map_mode)+filpModes[1]);			
			break;
		case 2:
			screen_auto_flip_name.setText(getString(R.string.select_map_mode)+filpModes[2]);
			break;
		case 3:
			screen_auto_flip_name.setText(getString(R.string.select_map_mode)+filpModes[3]);
			break;

		default:
			screen_auto_flip_name.setText(getString(R.string.select_map_mode)+filpModes[0]);
			break;
		}
		speedselfshow = (TextView) findViewById(R.id.setting_speed_self);
		speedselfshow_hs = (TextView) findViewById(R.id.setting_high_speed_self);
		
		my_amount = MyPreferenceEvo.getAmount(Setting.this);
		is2DMode= MyPreferenceEvo.getViewport(Setting.this);
		// sentMessage only queues these updates. mHandler runs them after onCreate returns, and by
		// then every view that their branches use has been found.
		sentMessage(UPDATE_SPEEDSELFAMOUNT);
		sentMessage(UPDATE_MAP_VIEWPORT);
		// Fills the limit labels right away from the values read above. The queued
		// UPDATE_SPEEDSELFAMOUNT redraws them with the same numbers and also seeds nowSpeed and
		// nowHiSpeed.
		if (my_amount) {
			speedselfshow.setText(String.valueOf(speedself) + " km");
			speedselfshow_hs.setText(String.valueOf(speedself_hs) + " km");
		} else {
			speedselfshow.setText(String.valueOf(speedself) + " mph");
			speedselfshow_hs.setText(String.valueOf(speedself_hs) + " mph");
		}
		add = (ImageView) findViewById(R.id.setting_speed_add);
		sub = (ImageView) findViewById(R.id.setting_speed_sub);
		add_hs = (ImageView) findViewById(R.id.setting_high_speed_add);
		sub_hs = (ImageView) findViewById(R.id.setting_high_speed_sub);
		mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		volume = (SeekBar) findViewById(R.id.setting_volume);		
		// The max is set before the progress, because SeekBar clamps progress to its current max
		// (100 by default).
		mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		volume.setMax(mMaxVolume);
		mVolumeText = (TextView) findViewById(R.id.setting_volumetext);			
		mNowVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		volume.setProgress(mNowVolume);
		Typeface face=Typeface.createFromAsset(getAssets(),"fonts/ds-digib.ttf");
		mVolumeText.setTypeface(face);
		// Draws the initial level using the mNowVolume read just above.
		sentMessage(UPDATE_VOLUME_TEXT);
		
		// Applies the loaded overspeed state to the toggle image and the limit rows; this also
		// logs an analytics event and saves the same value back.
		sentMessage(speedSelfUpdate);

		
		
		
		tv_map_mode = (TextView) findViewById(R.id.tv_map_mode);		
		// The stored map mode is used directly as an index into map_mode, so it must stay within
		// that array's bounds.
		int mode = MyPreferenceEvo.getMapMode(this);
		String[] modes = getResources().getStringArray(R.array.map_mode);
		String modeString = modes[mode];
		tv_map_mode.setText(getString(R.string.select_map_mode) + modeString);
		screen_auto_flip=(TextView)findViewById(R.id.screen_auto_flip);
		tv_country = (TextView) findViewById(R.id.tv_country);		
		// The country id indexes the country array; showCountryMenu saves this id together with
		// the matching code from the parallel countrycode array.
		int cid = MyPreferenceEvo.getCountryId(this);
		String[] counrty = getResources().getStringArray(R.array.country);
		String countryString = counrty[cid];
		tv_country.setText(getString(R.string.country_choice) + countryString);
		
		
	}

	/**
	 * For most settings both the icon and its surrounding row are registered, so either tap
	 * reaches onClick.
	 */
	private void initEvent() {
		about.setOnClickListener(this);
		country.setOnClickListener(this);
		amount.setOnClickListener(this);
		mButtonViewport.setOnClickListener(this);
		over_speedself.setOnClickListener(this);
		volume.setOnSeekBarChangeListener(this);
		back.setOnClickListener(this);
		ll_about.setOnClickListener(this);
		ll_country.setOnClickListener(this);
		ll_amount.setOnClickListener(this);
		
		ll_overspeedself.setOnClickListener(this);
		// 旋轉畫面
		ll_setting_screen_flip.setOnClickListener(this);
		setting_screen_flip_1.setOnClickListener(this);
		add.setOnClickListener(this);
		sub.setOnClickListener(this);
		add_hs.setOnClickListener(this);
		sub_hs.setOnClickListener(this);		
		oil_backup_restore.setOnClickListener(this);		
		findViewById(R.id.ll_oil_backup).setOnClickListener(this);
		findViewById(R.id.setting_map_mode).setOnClickListener(this);
		findViewById(R.id.ll_map_mode).setOnClickListener(this);
	}

	/**
	 * Flips the unit flag, saves it, logs it, and lets UPDATE_SPEEDSELFAMOUNT restyle the unit
	 * button and relabel both limits.
	 */
	private void setting_amount() {
		my_amount = !my_amount;
		MyPreferenceEvo.saveAmount(Setting.this, my_amount);
		AnalyticsTracker.getInstance().trackEvent(this, "SettingSpeedUnitButton", String.valueOf(my_amount));
		sentMessage(UPDATE_SPEEDSELFAMOUNT);
	}

	/**
	 * Flips the viewport flag, saves it, logs it, and lets UPDATE_MAP_VIEWPORT restyle the
	 * viewport button.
	 */
	private void settingViewport() {
		is2DMode = !is2DMode;
		MyPreferenceEvo.saveViewport(Setting.this, is2DMode);
		AnalyticsTracker.getInstance().trackEvent(this, "SettingViewportButton", String.valueOf(is2DMode));
		sentMessage(UPDATE_MAP_VIEWPORT);
	}	

	@Override
	public void onClick(View v) {

		// For about, country, overspeed, map mode, screen flip and backup, the icon id and the row
		// id lead to the same action; of the two about ids, only the icon logs an analytics event.
		switch (v.getId()) {
		case R.id.ll_setting_about:
			intent = new Intent(this, com.pririria.app.SpeedDetectorEvo.About.class);
			startActivity(intent);
			break;
		case R.id.setting_about: {
			AnalyticsTracker.getInstance().trackEvent(Setting.this, "SettingAboutButton");
			intent = new Intent(this, com.pririria.app.SpeedDetectorEvo.About.class);
			startActivity(intent);
		}
			break;
		case R.id.ll_setting_country: {
			showCountryMenu();
		}
			break;
		case R.id.setting_country: {
			showCountryMenu();
		}
			break;

		case R.id.setting_amount: {
			setting_amount();
		}
			break;			
		case R.id.setting_map_viewport:
			settingViewport();
			break;
		case R.id.ll_setting_overspeedalrtself:
			// Toggles only the field; the speedSelfUpdate message then redraws the toggle, shows
			// or hides the limit rows, and saves the new value.
			overspeed = overspeed ? false : true;
			sentMessage(speedSelfUpdate);
			break;
		case R.id.setting_overspeed:
			overspeed = overspeed ? false : true;
			sentMessage(speedSelfUpdate);
			break;

		// Limit changes are queued to mHandler, which checks the bounds, updates the label and
		// saves the result.
		case R.id.setting_speed_sub: {
			sentMessage(subspeed);
		}
			break;
		case R.id.setting_speed_add: {
			sentMessage(addspeed);
		}
			break;
		case R.id.setting_high_speed_sub: {
			sentMessage(subhispeed);
		}
			break;
		case R.id.setting_high_speed_add: {
			sentMessage(addhispeed);
		}
			break;				
		case R.id.ll_map_mode:
		case R.id.setting_map_mode:
			showMapModeMenu();
			break;
		case R.id.ll_setting_screen_flip:
		case R.id.setting_screen_flip:
			showScreenFlipMenu();		
			break;
			
		case R.id.ll_oil_backup: 
		case R.id.oil_backup_restore: 
			showOilBackupRestoreMenu();
			break;
		case R.id.setting_back:
			finish();
			break;
		}
	}
	
	/**
	 * Replaces the app's Oil database with the backup named by the first argument, taken from
	 * EVO/backup on external storage, and reports the outcome with a toast.
	 */
	private class ImportDatabaseFileTask extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog dialog = new ProgressDialog(Setting.this);

		@Override
		protected void onPreExecute() {
			// Shows the non-cancelable progress dialog only if it is not already on screen.
			if (!dialog.isShowing()) {
				dialog.setCancelable(false);
				dialog.setMessage(getString(R.string.importing_database));
				dialog.show();
			}
		}

		@Override
		protected Boolean doInBackground(final String... args) {
			Boolean result = false;
			// A null or empty name leaves result false, so the toast reports failure without
			// touching any file.
			if (args[0] != null && !"".equals(args[0])) {
				// Only the directory of the Oil database path is kept, so the live file and the
				// temporary Oil.restore can both be built from it.
				String dbPath = getDatabasePath("Oil").getParent() + "/";
				// The backup is copied beside the database first, and the database file is replaced
				// only once the copy is complete, so a failed copy keeps the old contents.
				File dbFile  = new File(dbPath + "Oil");
				File importFile = new File(Environment.getExternalStorageDirectory() + "/EVO/backup/", args[0]);
				File file = new File(dbPath, "Oil.restore");
				try {
					// If a leftover Oil.restore exists, createNewFile leaves it in place; the
					// FileOutputStream in copyFile truncates it before writing.
					file.createNewFile();
					this.copyFile(importFile, file);
					if(dbFile.exists()) {
						dbFile.delete();
					}
					// Success depends only on the rename. An IOException from the copy skips the
					// delete and the rename and leaves result false.
					result = file.renameTo(dbFile);
				} catch (IOException e) {
					Log.e("mypck", e.getMessage(), e);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// onPostExecute runs on the main thread, so this Handler posts there; the progress
			// dialog stays up two more seconds before the toast appears.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					if (success) {
						Toast.makeText(Setting.this, getString(R.string.import_success), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(Setting.this, getString(R.string.import_fail), Toast.LENGTH_SHORT).show();
					}
				}
			}, 2000); 
		}

		/**
		 * Copies src into dst with a single transferTo call that starts at byte 0 and asks for the
		 * full source size; both channels are closed in finally even when the transfer throws.
		 */
		void copyFile(File src, File dst) throws IOException {
			FileChannel inChannel = new FileInputStream(src).getChannel();
			FileChannel outChannel = new FileOutputStream(dst).getChannel();
			try {
				inChannel.transferTo(0, inChannel.size(), outChannel);
			} finally {
				if (inChannel != null)
					inChannel.close();
				if (outChannel != null)
					outChannel.close();
			}
		}
	}
	
	/**
	 * Copies the Oil database into EVO/backup on external storage, creating the folder when it is
	 * absent, under a name built from the current time by MyTime.getDate.
	 */
	private class ExportDatabaseFileTask extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog dialog = new ProgressDialog(Setting.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.exporting_database));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(final String... args) {
			File dbFile  = getDatabasePath("Oil");
			File exportDir = new File(Environment.getExternalStorageDirectory() + "/EVO/backup/", "");
			if (!exportDir.exists())
			{
				exportDir.mkdirs();
			}
			String now=MyTime.getDate(System.currentTimeMillis());
			
			File file = new File(exportDir, now);
			if(file == null) {
				return false;
			}
			// An existing backup with the same name is removed, so the new copy replaces it.
			if (file.exists())
			{
				file.delete();
			}
			try {
				file.createNewFile();
				// Any IOException, including FileNotFoundException for a missing source database,
				// turns into false and a failure toast.
				this.copyFile(dbFile, file);
				return true;
			}
			catch (IOException e) {
				Log.e("mypck", e.getMessage(), e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(final Boolean success) {
				// Same two-second delay as the import task before the dialog is dismissed and the
				// result toast is shown.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						if (success) {
							Toast.makeText(Setting.this, getString(R.string.export_success), Toast.LENGTH_SHORT).show();
						}
						else {
							Toast.makeText(Setting.this, getString(R.string.export_fail), Toast.LENGTH_SHORT).show();
						}
					}
				}, 2000); 
		}

		/**
		 * Identical to the import task's copyFile: one transferTo from byte 0 for the source size,
		 * with both channels closed in finally.
		 */
		void copyFile(File src, File dst) throws IOException {
		    FileChannel inChannel = new FileInputStream(src).getChannel();
		    FileChannel outChannel = new FileOutputStream(dst).getChannel();
		    try
		    {
		        inChannel.transferTo(0, inChannel.size(), outChannel);
		    }
		    finally
		    {
		        if (inChannel != null)
		            inChannel.close();
		        if (outChannel != null)
		            outChannel.close();
		    }
		}
	}
	
	/**
	 * List adapter for the backup file names shown in oilImport; each row shows one name from
	 * mData.
	 */
	public class MyCustomAdapter extends ArrayAdapter<String>{
		 
	    private ArrayList<String> mData = null;
	    private LayoutInflater inflater;
	    private int mResourceId = 0;
	   
	    public MyCustomAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
	        super(context, textViewResourceId, items);
	        mData = items;
	        mResourceId = textViewResourceId;
	        // Uses the enclosing activity's inflater for the rows.
	        inflater = getLayoutInflater();
	    }
	  
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = null; 
	        v = inflater.inflate(mResourceId, parent, false);
	        TextView tv1 = (TextView) v.findViewById(R.id.text1);
	        tv1.setText(mData.get(position));
	        // Every freshly built row starts white, so a row rebuilt by the list loses the
	        // highlight set by oilImport's click listener.
	        v.findViewById(R.id.ListItem).setBackgroundColor(Color.WHITE);        
	        return v;
	    }
	}
	
	/**
	 * -1 means no backup is selected. oilImport's item listener stores the clicked position, and
	 * its import button reads it.
	 */
	private int mLastPosition = -1;
	/**
	 * Shared by oilImport and showOilRestoreMenu. Each clears and refills it in the same
	 * newest-first order as its dialog entries, so a clicked index maps straight to a file name.
	 */
	private ArrayList<String> mFileName = new ArrayList<String>();
	
	/**
	 * Builds a dialog listing the backup files in a ListView with single highlighted selection,
	 * and an import button that starts ImportDatabaseFileTask for the highlighted name.
	 */
	private void oilImport(){
		LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = factory.inflate(R.layout.backup_listview,  null);
 
        ListView lv=(ListView)view.findViewById(R.id.listView1);
        
		File dirDB=new File(Environment.getExternalStorageDirectory()+"/EVO/backup/");
		// listFiles returns null when the folder is missing or cannot be read; that case only
		// shows the check_sdcard toast.
		File[] mFile = dirDB.listFiles();

		if ( mFile == null )
		{
			Toast.makeText(Setting.this, getString(R.string.check_sdcard), Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Sorts newest first by comparing f2 with f1; for example, files modified at times 100
			// and 200 end up in the order 200, 100.
			if( 1 < mFile.length )
			{
				Arrays.sort(mFile, new Comparator<File>()
			    {
			        public int compare(File f1, File f2)
			        {
			        	return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
			        } 
			    });
			}
					
			String mCurrentFileName;		
			mFileName.clear();
			for(File mCurrentFile : mFile)
			{
				mCurrentFileName = mCurrentFile.getName();
				mFileName.add(mCurrentFileName);
			}
					
			final MyCustomAdapter mAdapter = new MyCustomAdapter(this, R.layout.list_item, mFileName);
			lv.setAdapter(mAdapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ListView listView = (ListView) parent;       
					
					// Clears the previous highlight before marking the clicked row, so at most one
					// row is colored at a time.
					if(mLastPosition != -1) {
						listView.getChildAt(mLastPosition).findViewById(R.id.ListItem).setBackgroundColor(Color.WHITE);        
						listView.getChildAt(mLastPosition).findViewById(R.id.ListItem).invalidate();          
					}
					listView.getChildAt(position).findViewById(R.id.ListItem).findViewById(R.id.ListItem).setBackgroundColor(0xFF65CCF1);        
					listView.invalidate();
					mLastPosition = position;
				}
			});
 
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
          
			builder.setTitle(getString(R.string.record));
			builder.setCancelable(false);
			builder.setView(view);
            
			builder.setNegativeButton(getString(R.string.back), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			builder.setPositiveButton(getString(R.string.importdb), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Without a highlighted row, the import button only asks the user to pick a
					// file.
					if(mLastPosition == -1)
					{
						Toast.makeText(Setting.this, getString(R.string.select_file), Toast.LENGTH_SHORT).show();
					}
					else
					{
						String fileName = mFileName.get(mLastPosition);
						new ImportDatabaseFileTask().execute(fileName);
					}
				}
			});         
			builder.show();
		}
	}

	/**
	 * Offers backup or restore. Backup starts ExportDatabaseFileTask at once; restore opens the
	 * file list from showOilRestoreMenu. Either choice logs an analytics event and closes this
	 * menu.
	 */
	private void showOilBackupRestoreMenu()
	{
		String [] items = {getString(R.string.backup),getString(R.string.restore)};
 
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);          
    	builder.setTitle(getResources().getString(R.string.oil_backup));          
    	builder.setItems(items, new DialogInterface.OnClickListener() {                  
    	public void onClick(DialogInterface dialog, int item) {                      
    		// Default event label, replaced with the restore label when item 1 is chosen.
    		String itemName = "備份";
    		switch(item)
    		{
    			case 0:
    				new ExportDatabaseFileTask().execute();
    				break;
    			case 1:
    				itemName = "還原";
    				showOilRestoreMenu();
    				break;
    		}
			AnalyticsTracker.getInstance().trackEvent(Setting.this, "SettingBackupRestoreButton", itemName);
			// alert still holds this menu, because showOilRestoreMenu stores its own dialog in
			// alertDialog; if both used alert, this call would close the restore list that was
			// just opened.
			alert.dismiss();
    	}           
    	});          
    	builder.setPositiveButton(getResources().getString(R.string.cancel),null);
    	alert = builder.create(); 
    	alert.show(); 
	}
	/**
	 * Lists the backup files newest first in a plain item dialog; tapping one starts
	 * ImportDatabaseFileTask for that name and closes the list.
	 */
	private void showOilRestoreMenu()
	{
		File dirDB=new File(Environment.getExternalStorageDirectory()+"/EVO/backup/");
		File[] mFile = dirDB.listFiles();
		if ( mFile == null )
		{
			Toast.makeText(Setting.this, getString(R.string.check_sdcard), Toast.LENGTH_SHORT).show();
		}
		else
		{
			if( 1 < mFile.length )
			{
				Arrays.sort(mFile, new Comparator<File>()
			    {
			        public int compare(File f1, File f2)
			        {
			        	return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
			        } 
			    });
			}
					
			String mCurrentFileName;		
			mFileName.clear();
			for(File mCurrentFile : mFile)
			{
				mCurrentFileName = mCurrentFile.getName();
				mFileName.add(mCurrentFileName);
			}
			
			// Converts the names to an array in the same order as mFileName, so item n of the
			// dialog is mFileName.get(n).
			String []  fileNames = new String[mFileName.size()];
			fileNames = mFileName.toArray(fileNames);
				
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);          
	    	builder.setTitle(getResources().getString(R.string.restore));          
	    	builder.setItems(fileNames, new DialogInterface.OnClickListener() {                  
	    	public void onClick(DialogInterface dialog, int item) {                      
	    		String fileName = mFileName.get(item);
	    		new ImportDatabaseFileTask().execute(fileName);
	    		alertDialog.dismiss();
	    	}           
	    	});          
	    	builder.setPositiveButton(getResources().getString(R.string.cancel),null);
	    	alertDialog = builder.create(); 
	    	alertDialog.show();
	    }
	}
	/**
	 * Preselects the entry whose code matches the stored country, falling back to index 0 when the
	 * code is null or not found; for example, a stored code equal to countrycode[2] checks
	 * items[2].
	 */
	private void showCountryMenu() {
		int default_index = 0;
		final String country = MyPreferenceEvo.getCountry(this);
		final String[] items = getResources().getStringArray(R.array.country);
		final String[] code = getResources().getStringArray(R.array.countrycode);
		if(country != null)
		{
			for(int i=0; i<code.length; i++)
			{
				if(country.equals(code[i]))
				{
					default_index = i;
					break;
				}
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.country_choice));
		builder.setSingleChoiceItems(items, default_index,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						AnalyticsTracker.getInstance().trackEvent(Setting.this, "SettingCountryButton", items[item]);
						// The index and the code are saved together, because initView reads the id
						// while other callers of MyPreferenceEvo may read the code.
						MyPreferenceEvo.saveCountryId(Setting.this, item);
						MyPreferenceEvo.saveCountry(Setting.this, code[item].toString());
						tv_country.setText(getString(R.string.country_choice)
								+ items[item]);
						alert.dismiss();
					}
				});
		builder.setPositiveButton(getResources().getString(R.string.cancel),
				null);
		alert = builder.create();
		alert.show();
	}

	/**
	 * Single-choice map mode dialog checked at the stored index; a pick saves the index, updates
	 * tv_map_mode and closes the dialog.
	 */
	private void showMapModeMenu() {
		final int mode = MyPreferenceEvo.getMapMode(this);
		final String[] modes = getResources().getStringArray(R.array.map_mode);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.map_mode));
		builder.setSingleChoiceItems(modes, mode,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						AnalyticsTracker.getInstance().trackEvent(
								Setting.this, "SettingMapModeButton", modes[item]);
						MyPreferenceEvo.saveMapMode(Setting.this, item);
						tv_map_mode.setText(getString(R.string.select_map_mode)
								+ modes[item]);
						alert.dismiss();
					}
				});
		builder.setPositiveButton(getResources().getString(R.string.cancel),
				null);
		alert = builder.create();
		alert.show();
	}
	
	//螢幕方向
	private void showScreenFlipMenu(){
		// The stored flip mode doubles as the checked item, so screen_flip_mode order must match
		// the 1/2/3/default mapping below.
		final int mode = MyPreferenceEvo.getScreenFlip(this);
		final String[] modes = getResources().getStringArray(R.array.screen_flip_mode);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.screen_auto_flip));
		builder.setSingleChoiceItems(modes, mode,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// The picked index is saved as the flip mode; for example, choosing entry
						// 2 saves 2 and then forces reverse landscape below.
						MyPreferenceEvo.saveScreenFlip(Setting.this, item);
						screen_auto_flip_name.setText(getString(R.string.select_map_mode)
								+ modes[item]);
						alert.dismiss();	
			    		AnalyticsTracker.getInstance().trackEvent(Setting.this, "SettingScreenDirectionButton", 
			    				String.valueOf(MyPreferenceEvo.getScreenFlip(Setting.this)));
						// Reads the mode back from storage and applies the same orientation
						// mapping as onCreate, so the change takes effect without leaving the
						// screen.
						switch (MyPreferenceEvo.getScreenFlip(Setting.this)){
						case 1:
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
							break;
						}
						
					}
				});
		builder.setPositiveButton(getResources().getString(R.string.cancel),
				null);
		alert = builder.create();
		alert.show();
	}
	
	


	/**
	 * Created on the thread that builds the activity, so queued messages and the volume poll run
	 * on the UI thread and may touch views directly.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case addspeed: {
				// Raises the low limit only while the last known low value plus 10 stays below the
				// stored high limit; with low 60 and high 80 it steps to 65 and then 70, and stops
				// there because 70 + 10 is not below 80.
				if(nowSpeed + SPEED_INTERVAL*2 < MyPreferenceEvo.getCustomHighSpeed(Setting.this))
				{
					nowSpeed = MyPreferenceEvo.getCustomSpeed(Setting.this);
					nowSpeed = nowSpeed + SPEED_INTERVAL;
					if (my_amount) {
						speedselfshow.setText(String.valueOf(nowSpeed)
								+ " km");
	
					} else {
						speedselfshow.setText(String.valueOf(nowSpeed)
								+ " mph");
	
					}
					MyPreferenceEvo.saveCustomSpeed(Setting.this, nowSpeed);
				}
	
				break;
			}
			case subspeed: {
				nowSpeed = MyPreferenceEvo.getCustomSpeed(Setting.this);
				// The low limit only goes down from above 40, so 45 becomes 40 and 40 stays 40.
				if (nowSpeed > 40) {
					nowSpeed = nowSpeed - SPEED_INTERVAL;
					if (my_amount) {
						speedselfshow.setText(String.valueOf(nowSpeed)
								+ " km");
					} else {
						speedselfshow.setText(String.valueOf(nowSpeed)
								+ " mph");
					}
					MyPreferenceEvo.saveCustomSpeed(Setting.this, nowSpeed);
				}
				break;
			}
			case speedSelfUpdate: {
				// Besides redrawing, this branch saves the flag; the onClick toggles rely on it to
				// save their change.
				if (overspeed) {
					over_speedself
							.setImageResource(R.drawable.btn_yes_click);
					ll_speed.setVisibility(View.VISIBLE);
					ll_speed2.setVisibility(View.VISIBLE);
				} else {
					over_speedself.setImageResource(R.drawable.btn_yes);
					ll_speed.setVisibility(View.GONE);
					ll_speed2.setVisibility(View.GONE);
				}
				AnalyticsTracker.getInstance().trackEvent(Setting.this, "SettingSpeedWarningButton", String.valueOf(overspeed));
				MyPreferenceEvo.saveSetSelf(Setting.this, overspeed);
				break;
			}

			
			case UPDATE_SPEEDSELFAMOUNT: {
	
				// Rereads both limits so the labels and the working fields match storage after a
				// unit change or at startup.
				nowSpeed = MyPreferenceEvo.getCustomSpeed(Setting.this);
				nowHiSpeed = MyPreferenceEvo.getCustomHighSpeed(Setting.this);
	
				if (my_amount) {
					speedselfshow.setText(String.valueOf(nowSpeed) + " km");
					speedselfshow_hs
							.setText(String.valueOf(nowHiSpeed) + " km");
					amount.setBackgroundResource(R.drawable.btn_setting_click);
					// Draws the selected unit in white and the other in black on the matching
					// background, separated by ten non-breaking spaces.
					Spanned sp = Html
							.fromHtml("<font color='#FFFFFF'><b>"
									+ getString(R.string.km)
									+ "</b></font>&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;<font color='#000000'><b>"
									+ getString(R.string.mile) + "</b></font>");
					amount.setText(sp);
				} else {
					speedselfshow.setText(String.valueOf(nowSpeed) + " mph");
					speedselfshow_hs
							.setText(String.valueOf(nowHiSpeed) + " mph");
					amount.setBackgroundResource(R.drawable.btn_setting);
					Spanned sp = Html
							.fromHtml("<font color='#000000'><b>"
									+ getString(R.string.km)
									+ "</b></font>&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;<font color='#FFFFFF'><b>"
									+ getString(R.string.mile) + "</b></font>");
					amount.setText(sp);
				}
				break;
			}
			case UPDATE_MAP_VIEWPORT: {
	
				// Uses the same white-for-selected styling as the unit button, with 2D on the left
				// and 3D on the right.
				if (is2DMode==true) {
					mButtonViewport.setBackgroundResource(R.drawable.btn_setting_click);
					Spanned sp = Html
							.fromHtml("<font color='#FFFFFF'><b>"
									+ getString(R.string.map_mode_viewport_2D)
									+ "</b></font>&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;<font color='#000000'><b>"
									+ getString(R.string.map_mode_viewport_3D) + "</b></font>");
					mButtonViewport.setText(sp);
					
					
				} else {
					
					mButtonViewport.setBackgroundResource(R.drawable.btn_setting);
					Spanned sp = Html
							.fromHtml("<font color='#000000'><b>"
									+ getString(R.string.map_mode_viewport_2D)
									+ "</b></font>&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;<font color='#FFFFFF'><b>"
									+ getString(R.string.map_mode_viewport_3D) + "</b></font>");
					mButtonViewport.setText(sp);
					
					
				}
				break;
			}
	
			case UPDATE_VOLUME_TEXT: {
				// Same zero padding as the poll runnable, driven by the mNowVolume set in
				// onProgressChanged or initView.
				if(mNowVolume<10){
					mVolumeText.setText("0"+String.valueOf(mNowVolume)+"/"+mMaxVolume);
				}else{
					mVolumeText.setText(String.valueOf(mNowVolume)+"/"+mMaxVolume);
				}
				
				break;
			}
	
			case addhispeed: {
				// The ceiling is checked against the last known high value before it is reread;
				// from 195 the limit steps to 200, after which no further increase is allowed.
				if (nowHiSpeed < 200) {
					nowHiSpeed = MyPreferenceEvo.getCustomHighSpeed(Setting.this);
					nowHiSpeed = nowHiSpeed + SPEED_INTERVAL;
					if (my_amount) {
						speedselfshow_hs.setText(String.valueOf(nowHiSpeed)
								+ " km");
	
					} else {
						speedselfshow_hs.setText(String.valueOf(nowHiSpeed)
								+ " mph");
	
					}
					MyPreferenceEvo.saveCustomHighSpeed(Setting.this,
							nowHiSpeed);
				}
	
				break;
			}
			case subhispeed: {
				nowHiSpeed = MyPreferenceEvo.getCustomHighSpeed(Setting.this);
				// Lowers the high limit only while it stays more than 10 above the stored low
				// limit; with low 60 and high 75 it steps to 70 and stops there.
				if (nowHiSpeed > MyPreferenceEvo.getCustomSpeed(Setting.this) + SPEED_INTERVAL*2) {
					nowHiSpeed = nowHiSpeed - SPEED_INTERVAL;
					if (my_amount) {
						speedselfshow_hs.setText(String.valueOf(nowHiSpeed)
								+ " km");
					} else {
						speedselfshow_hs.setText(String.valueOf(nowHiSpeed)
								+ " mph");
					}
					MyPreferenceEvo.saveCustomHighSpeed(Setting.this,
							nowHiSpeed);
				}
				break;
			}	
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Queues the update rather than running it, so calls made from initView take effect after the
	 * current work on the main thread finishes.
	 */
	private void sentMessage(int message) {
		Message msg = new Message();
		msg.what = message;
		mHandler.sendMessage(msg);
	}

	/**
	 * Registers five clips under ids 2 to 6; only id 2 is played on this screen, in
	 * onStopTrackingTouch.
	 */
	private void setSoundManager() {
		mSoundManager = new SoundManager();
		mSoundManager.initSounds(getBaseContext());
		mSoundManager.addSound(2, R.raw.camera_far);
		mSoundManager.addSound(3, R.raw.camera_near);
		mSoundManager.addSound(4, R.raw.speedlimit);
		mSoundManager.addSound(5, R.raw.traffic);
		mSoundManager.addSound(6, R.raw.police);
	}

	/**
	 * Applies each change, whether from the user or from setProgress, to the music stream with
	 * flags 0, so no system volume panel appears, then queues the label refresh.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);	
		mNowVolume=progress;
		sentMessage(UPDATE_VOLUME_TEXT);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Plays sound 2 once the finger lifts, so the user hears a sample at the newly set level.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mSoundManager.playSound(2);
	}

}
