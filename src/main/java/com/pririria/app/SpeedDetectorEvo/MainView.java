/*
 * Drives every on-screen change of an Activity's already-inflated speed detector screen. initView
 * must run first to look up and cache the widgets, and initOnClickEvent then routes all main
 * controls to one caller-supplied listener. Other methods toggle visibility for GPS, driver-mode,
 * detector and warning states, split a speed into three digit views, and build custom dialogs from
 * shared layouts. The network, update, finish, GPS and country dialogs are created on first use,
 * kept in fields and reshown; the three report dialogs share one Dialog whose content is replaced
 * per call, and the hand-report menu is rebuilt each time. Most methods return early when the
 * Activity reference is null.
 */
package com.pririria.app.SpeedDetectorEvo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.pririria.app.speeddetector.api.MyPreferenceEvo;

public class MainView {
	/**
	 * Host Activity that supplies every widget lookup, resource string and dialog context; when it
	 * is null, most methods do nothing.
	 */
	private Activity mActivity;
	/**
	 * Single Toast created in initView and reused, so repeated showToast calls change the text of
	 * one toast object.
	 */
	private Toast mToast;
	/**
	 * The three speed digit views, one per decimal place: updateSpeedView fills them and the
	 * detector open and close methods color them.
	 */
	private TextView mTextViewNowSpeedHundred;
	private TextView mTextViewNowSpeedTen;
	private TextView mTextViewNowSpeedOne;
	/**
	 * Message view of the report dialog shown last; each show*ReportDialog call re-points it, so
	 * updateReportText and updateReportStatusIsReporting write into the current dialog.
	 */
	private TextView mTextViewReport;
	private TextView mTextViewSubDetectorText;
	private TextView mTextViewSpeedAmount;
	private TextView mTextViewGPSStatus;
	private TextView mTextViewDetection;
	private Button mButtonSpeedDetectorSwitch;
	private Button mButtonNearbySearch;
	private Button mButtonOilInfo;
	private Button mButtonPathPlainning;
	private Button mButtonPoliceReportOnMap;
	private Button mButtonTraffic;
	private Button mButtonTrapReportOnMap;
	private Button mButtonRoadSearch;
	private Button mButtonHandReport;
	private Button mButtonSetting;
	private ImageButton mImageButtonDriverSwitch;
	private ImageButton mImageButtonMoveMyPosition;
	private ImageView mImageViewGPSStatus;
	private ImageView mImageViewSubDetectorImage;
	private ScrollView mScrollViewIsNotDriverMode;
	private RelativeLayout mRelativeLayoutIsDriverMode;
	private LinearLayout mLinearLayoutGPSStatus;
	/**
	 * Button row of the report dialog shown last, re-pointed together with mTextViewReport.
	 */
	private LinearLayout mLinearLayoutReport;
	/**
	 * After initView, this field and mRelativeLayoutSubDetectorLayout refer to the same view: the
	 * single warning banner toggled by the show and hide warning methods.
	 */
	private View mViewSubDetector;
	private View mRelativeLayoutSubDetectorLayout;
	private LayoutInflater mInflater;
	/**
	 * Country chooser, built on the first showCountryMenu call and reused afterwards.
	 */
	private AlertDialog mCountryAlert;
	/**
	 * Dialog fields start null and are created by their show methods; a null Activity resets the
	 * field to null.
	 */
	private Dialog mHandReportDialog = null;
	private Dialog mNetworkDialog = null;
	private Dialog mUpdateVersionDialog = null;
	private Dialog mReportDialog = null;
	private Dialog mFinishDialog = null;
	private Dialog mGPSSettingDialog = null;
	private GoogleMap mGoogleMap;
	
	/**
	 * Stores the Activity only; no views are looked up until initView runs.
	 */
	public MainView(Activity activity) {
		mActivity = activity;
	}
	
	public void updateViewByStatus(int status) {
		
	}
	
	/**
	 * Looks up and caches the main-screen widgets, hides the warning banner, applies the digital
	 * font and creates the toast. It must run after the Activity's content view is set and before
	 * any method that uses these fields, which otherwise dereference null.
	 */
	@SuppressLint("ShowToast")
	public void initView() {
		mButtonSpeedDetectorSwitch = (Button)mActivity.findViewById(R.id.Speed_Detetctor_switch);
		mButtonNearbySearch = (Button)mActivity.findViewById(R.id.poi_manual);
		mButtonOilInfo = (Button)mActivity.findViewById(R.id.oil_info);
		mButtonPathPlainning = (Button)mActivity.findViewById(R.id.path_manual);
		mButtonPoliceReportOnMap = (Button)mActivity.findViewById(R.id.police_report);
		mButtonTraffic = (Button)mActivity.findViewById(R.id.traffic_report);
		mButtonTrapReportOnMap = (Button)mActivity.findViewById(R.id.camera_report);
		mButtonRoadSearch = (Button)mActivity.findViewById(R.id.road_info_hand);
		mButtonHandReport = (Button)mActivity.findViewById(R.id.report_manual);
		mButtonSetting = (Button)mActivity.findViewById(R.id.setting);
		mTextViewGPSStatus = (TextView)mActivity.findViewById(R.id.gps_status_text);
		mTextViewNowSpeedHundred = (TextView)mActivity.findViewById(R.id.now_speed_hundred);
		mTextViewNowSpeedTen = (TextView)mActivity.findViewById(R.id.now_speed_ten);
		mTextViewNowSpeedOne = (TextView)mActivity.findViewById(R.id.now_speed_one);
		mTextViewSpeedAmount = (TextView)mActivity.findViewById(R.id.speed_amount);
		mImageButtonDriverSwitch = (ImageButton)mActivity.findViewById(R.id.driver_mode);
		mImageButtonMoveMyPosition = (ImageButton)mActivity.findViewById(R.id.default_postion);
		mScrollViewIsNotDriverMode = (ScrollView)mActivity.findViewById(R.id.sv_nondriver);
		mRelativeLayoutIsDriverMode = (RelativeLayout)mActivity.findViewById(R.id.rl_roadinfo);
		mImageViewGPSStatus = (ImageView)mActivity.findViewById(R.id.gps_imageView);
		mLinearLayoutGPSStatus = (LinearLayout)mActivity.findViewById(R.id.ll_warning);
		mTextViewDetection = (TextView)mActivity.findViewById(R.id.detection);
		
		// The banner's image and text are searched only inside the sub_detector view, so its own
		// imageView and textView1 children are the ones picked.
		mViewSubDetector = mActivity.findViewById(R.id.sub_detector);
		mImageViewSubDetectorImage = (ImageView)mViewSubDetector.findViewById(R.id.imageView);
		mTextViewSubDetectorText = (TextView)mViewSubDetector.findViewById(R.id.textView1);
		
		// Both fields now name the same view; the banner stays hidden until a show*Warning call.
		mRelativeLayoutSubDetectorLayout = mViewSubDetector;
		mRelativeLayoutSubDetectorLayout.setVisibility(View.GONE);
				
		LayoutInflater mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.handreportmenu, null);

		// Loads the digital-style font from the app's assets; createFromAsset throws if the asset
		// cannot be found.
		Typeface font = Typeface.createFromAsset(mActivity.getAssets(), "fonts/ds-digib.ttf");
		mTextViewNowSpeedHundred.setTypeface(font);
		mTextViewNowSpeedTen.setTypeface(font);
		mTextViewNowSpeedOne.setTypeface(font);
		// Black digits show the detector as off; updateDetectorStatusIsOpen turns them yellow and
		// updateDetectorStatusIsClose turns them back.
		mTextViewNowSpeedHundred.setTextColor(Color.BLACK);
		mTextViewNowSpeedTen.setTextColor(Color.BLACK);
		mTextViewNowSpeedOne.setTextColor(Color.BLACK);
		
		// Created with empty text and not shown here, which is why the ShowToast lint warning is
		// suppressed on this method; showToast supplies the text later.
		mToast = Toast.makeText(mActivity, "", Toast.LENGTH_LONG);
	}

	/**
	 * Twelve controls, ten Buttons and two ImageButtons, share one listener, which must tell them
	 * apart by the clicked view. initView must have run first.
	 */
	public void initOnClickEvent(View.OnClickListener listener) {
		mButtonNearbySearch.setOnClickListener(listener);
		mButtonOilInfo.setOnClickListener(listener);
		mButtonPathPlainning.setOnClickListener(listener);
		mButtonPoliceReportOnMap.setOnClickListener(listener);
		mButtonSpeedDetectorSwitch.setOnClickListener(listener);
		mButtonTraffic.setOnClickListener(listener);
		mButtonTrapReportOnMap.setOnClickListener(listener);
		mButtonRoadSearch.setOnClickListener(listener);
		mButtonHandReport.setOnClickListener(listener);
		mButtonSetting.setOnClickListener(listener);
		mImageButtonDriverSwitch.setOnClickListener(listener);
		mImageButtonMoveMyPosition.setOnClickListener(listener);
	}
	
	/**
	 * GPS on: hides the warning strip and shows the "on" text and icon. updateGPSstatusIsClose
	 * does the reverse.
	 */
	public void updateGPSstatusIsOpen() {
		if (mActivity == null)
			return;
		mLinearLayoutGPSStatus.setVisibility(View.GONE);
		mTextViewGPSStatus.setText(R.string.gps_on);
		mImageViewGPSStatus.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.gps_yes));
	}
	
	public void updateGPSstatusIsClose() {
		if (mActivity == null)
			return;
		mLinearLayoutGPSStatus.setVisibility(View.VISIBLE);
		mTextViewGPSStatus.setText(R.string.gps_off);
		mImageViewGPSStatus.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.gps_notyet));
	}

	/**
	 * Driver mode swaps the switch icon and shows the road-info layout in place of the scroll
	 * view; isNotDriverMode reverses it, so exactly one of the two containers is visible after
	 * either call.
	 */
	public void isDriverMode() {
		if (mActivity == null)
			return;
		mImageButtonDriverSwitch.setImageResource(R.drawable.btn_set_drive);
		mScrollViewIsNotDriverMode.setVisibility(View.GONE);
		mRelativeLayoutIsDriverMode.setVisibility(View.VISIBLE);
	}
	
	public void isNotDriverMode() {
		if (mActivity == null)
			return;
		mImageButtonDriverSwitch.setImageResource(R.drawable.btn_set_nodrive);
		mScrollViewIsNotDriverMode.setVisibility(View.VISIBLE);
		mRelativeLayoutIsDriverMode.setVisibility(View.GONE);
	}
	
	/**
	 * No Activity check here; relies on initView having created mToast.
	 */
	public void showToast(String str) {
		mToast.setText(str);
		mToast.show();
	}
	
	/**
	 * The Dialog object is created once, but new content is inflated and set on every call, with a
	 * width of display width minus 20 pixels. It is not cancelable, and with the cancel button
	 * gone, only the sure button hides it.
	 */
	public void showNoConnectivityNotify() {
		if(mActivity == null){
			mNetworkDialog = null;
			return;
		}
		
		if(mNetworkDialog == null){
			mNetworkDialog = new Dialog(mActivity, R.style.Theme_CustomDialog);
			mNetworkDialog.setCancelable(false);
		}
		LayoutInflater mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				mActivity.getWindowManager().getDefaultDisplay().getWidth() - 20, ViewGroup.LayoutParams.WRAP_CONTENT);
		View v = mInflater.inflate(R.layout.report_dialog, null);
		TextView vote_title = (TextView) v.findViewById(R.id.vote_title);
		TextView vote_text = (TextView) v.findViewById(R.id.vote_text);
		vote_title.setText(mActivity.getString(R.string.warning));
		vote_text.setText(mActivity.getString(R.string.no_network));
		Button cancel = (Button) v.findViewById(R.id.cancel);
		Button sure = (Button) v.findViewById(R.id.sure);
		cancel.setVisibility(View.GONE);
		sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// hide rather than dismiss keeps the Dialog for reuse on the next call.
				mNetworkDialog.hide();
			}
		});
		mNetworkDialog.setContentView(v, lp);
		mNetworkDialog.show();
	}
	
	/**
	 * Built like the network dialog but with two live buttons and no way to simply close it.
	 * "Close" finishes the Activity. "Update" cancels the dialog, opens this app's store page by
	 * package name through an ACTION_VIEW intent, and then finishes the Activity.
	 */
	public void showUpdateVersionNotify() {
		if (mActivity == null) {
			mUpdateVersionDialog = null;
			return;
		}
		
		if (mUpdateVersionDialog == null) {
			mUpdateVersionDialog = new Dialog(mActivity, R.style.Theme_CustomDialog);
			mUpdateVersionDialog.setCancelable(false);
		}
		
		LayoutInflater mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				mActivity.getWindowManager().getDefaultDisplay().getWidth() - 20, ViewGroup.LayoutParams.WRAP_CONTENT);
		View v = mInflater.inflate(R.layout.report_dialog, null);
		TextView vote_title = (TextView) v.findViewById(R.id.vote_title);
		TextView vote_text = (TextView) v.findViewById(R.id.vote_text);
		vote_title.setText(mActivity.getString(R.string.update_info));
		vote_text.setText(mActivity.getString(R.string.version_wrong));
		Button cancel = (Button) v.findViewById(R.id.cancel);
		Button sure = (Button) v.findViewById(R.id.sure);
		cancel.setText(mActivity.getString(R.string.close));
		sure.setText(mActivity.getString(R.string.update));
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivity.finish();
			}
		});
		sure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mUpdateVersionDialog.cancel();
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://market.android.com/details?id=" + mActivity.getPackageName()));
				mActivity.startActivity(intent);
				mActivity.finish();
			}
		});
		mUpdateVersionDialog.setContentView(v, lp);
		mUpdateVersionDialog.show();
	}
	
	/**
	 * Unlike the other dialogs, this one is rebuilt on every call after the previous one is
	 * dismissed. All three report rows and the cancel button share one listener, which must tell them
	 * apart by the clicked view.
	 */
	public void showHandReportMenu(View.OnClickListener listener) {
		if (mActivity == null) 
			return;
		
		// Dismisses any previous menu before the field is overwritten, so the old dialog does not
		// stay on screen without a reference.
		closeHandReportMenu();
		
		View layout = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.handreportmenu, null);
		LinearLayout ll_trafficjam = (LinearLayout)layout.findViewById(R.id.ll_trafficjam);
		LinearLayout ll_police = (LinearLayout)layout.findViewById(R.id.ll_police);
		LinearLayout ll_camera = (LinearLayout)layout.findViewById(R.id.ll_camera);
		Button btn_handreport_cancel = (Button)layout.findViewById(R.id.handreport_cancel);
		
		// Only an English locale enlarges the three row labels, to 20 sp; other languages keep the
		// sizes from the layout.
		String lang = mActivity.getResources().getConfiguration().locale.getLanguage();
		if (lang.equals("en")) {
			int en_size = 20;
			TextView mhand_report_camera_text = (TextView)layout.findViewById(R.id.handreport_camera);
			TextView mhand_report_police_text = (TextView)layout.findViewById(R.id.handreport_police);
			TextView mhand_report_trafficjam_text = (TextView)layout.findViewById(R.id.handreport_traffic);
			mhand_report_camera_text.setTextSize(en_size);
			mhand_report_police_text.setTextSize(en_size);
			mhand_report_trafficjam_text.setTextSize(en_size);
		}
		
		ll_trafficjam.setOnClickListener(listener);
		ll_police.setOnClickListener(listener);
		ll_camera.setOnClickListener(listener);
		btn_handreport_cancel.setOnClickListener(listener);
		
		// Full width, height from content.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// setCancelable is not called here, so unlike the other custom dialogs this one keeps the
		// default and can be cancelled with Back.
		mHandReportDialog = new Dialog(mActivity, R.style.Theme_CustomDialog);
		mHandReportDialog.setContentView(layout, lp);
		mHandReportDialog.show();
	}

	/**
	 * Dismisses the menu; showHandReportMenu builds a new one each time.
	 */
	public void closeHandReportMenu() {
		if (mActivity == null || mHandReportDialog == null)
			return;
		if (mHandReportDialog.isShowing()) {
			mHandReportDialog.dismiss();
		}
	}
	
	/**
	 * Detector on: yellow digits and white monospace text on the switch button.
	 */
	public void updateDetectorStatusIsOpen() {
		if (mActivity == null)
			return;
		mButtonSpeedDetectorSwitch.setBackgroundResource(R.drawable.btn_switch_open);
		mTextViewNowSpeedHundred.setTextColor(Color.YELLOW);
		mTextViewNowSpeedTen.setTextColor(Color.YELLOW);
		mTextViewNowSpeedOne.setTextColor(Color.YELLOW);
		mButtonSpeedDetectorSwitch.setTextColor(Color.WHITE);
		mButtonSpeedDetectorSwitch.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
	}
	
	/**
	 * Detector off: clears the switch text, blacks out the digits and resets the display to 0 0 0
	 * through updateSpeedView(0).
	 */
	public void updateDetectorStatusIsClose() {
		if (mActivity == null)
			return;
		mButtonSpeedDetectorSwitch.setBackgroundResource(R.drawable.btn_switch_close);
		mButtonSpeedDetectorSwitch.setText("");
		mTextViewNowSpeedHundred.setTextColor(Color.BLACK);
		mTextViewNowSpeedTen.setTextColor(Color.BLACK);
		mTextViewNowSpeedOne.setTextColor(Color.BLACK);
		updateSpeedView(0);
	}
	
	/**
	 * Splits the speed into decimal digits by integer division and remainder, e.g. 87 gives 0, 8,
	 * 7. For values of 1000 or more the hundreds view takes everything above the tens, e.g. 1234
	 * gives "12", "3", "4".
	 */
	public void updateSpeedView(int speed) {
		if (mActivity == null)
			return;
		int hundreds = speed / 100;
		int tens = speed % 100 / 10;
		int ones = speed % 10;
		mTextViewNowSpeedHundred.setText(String.valueOf(hundreds));
		mTextViewNowSpeedTen.setText(String.valueOf(tens));
		mTextViewNowSpeedOne.setText(String.valueOf(ones));
	}
	
	/**
	 * mReportDialog must already exist from a show*ReportDialog call; it is dismissed only while
	 * it is showing.
	 */
	public void closeReportDialog() {
		if (mActivity == null)
			return;
		if (mReportDialog.isShowing())
			mReportDialog.dismiss();
	}
	
	/**
	 * Hides the sure/cancel row of the current report dialog and replaces its message with the
	 * reporting string; the next show*ReportDialog call makes the row visible again.
	 */
	public void updateReportStatusIsReporting() {
		if (mActivity == null)
			return;
		// mLinearLayoutReport is itself the ll_button view, and View.findViewById returns the view
		// itself when its id matches, so this hides that row.
		mLinearLayoutReport.findViewById(R.id.ll_button).setVisibility(View.GONE);
		mTextViewReport.setText(mActivity.getString(R.string.reporting));
	}
	
	public void updateReportText(String str) {
		if (mActivity == null)
			return;
		mTextViewReport.setText(str);
	}
	
	/**
	 * The three report dialogs share mReportDialog and the report_dialog layout and differ only in
	 * the message. Each call inflates fresh content, re-points mTextViewReport and
	 * mLinearLayoutReport at it, and wires the caller's listeners to sure and cancel. The dialog
	 * is not cancelable, so one of those listeners must close it.
	 */
	public void showTrapReportDialog(View.OnClickListener sureListener, View.OnClickListener cancelListener) {
		if(mActivity == null){
			mReportDialog = null;
			return;
		}
		if(mReportDialog == null){
			mReportDialog = new Dialog(mActivity, R.style.Theme_CustomDialog);
			mReportDialog.setCancelable(false);
		}
		LayoutInflater mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				mActivity.getWindowManager().getDefaultDisplay().getWidth() - 20, ViewGroup.LayoutParams.WRAP_CONTENT);
		View mDialogLayout = mInflater.inflate(R.layout.report_dialog, null);
		
		mTextViewReport = (TextView) mDialogLayout.findViewById(R.id.vote_text);
		mTextViewReport.setText(mActivity.getString(R.string.confirm_report_msg_camera));
		mLinearLayoutReport = (LinearLayout) mDialogLayout.findViewById(R.id.ll_button);
		// Makes the button row visible again, since updateReportStatusIsReporting may have hidden
		// it in an earlier report.
		mLinearLayoutReport.setVisibility(View.VISIBLE);
		
		mReportDialog.setContentView(mDialogLayout, lp);
		// Listeners are set on the inflated view after setContentView; they act on the same
		// objects either way.
		mDialogLayout.findViewById(R.id.sure).setOnClickListener(sureListener);
		mDialogLayout.findViewById(R.id.cancel).setOnClickListener(cancelListener);
		mReportDialog.show();
	}
	
	
	/**
	 * Same flow as showTrapReportDialog, with the police confirmation message.
	 */
	public void showPoliceReportDialog(View.OnClickListener sureListener, View.OnClickListener cancelListener) {
		if(mActivity == null){
			mReportDialog = null;
			return;
		}
		if(mReportDialog == null){
			mReportDialog = new Dialog(mActivity, R.style.Theme_CustomDialog);
			mReportDialog.setCancelable(false);
		}
		LayoutInflater mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				mActivity.getWindowManager().getDefaultDisplay().getWidth() - 20, ViewGroup.LayoutParams.WRAP_CONTENT);
		View mDialogLayout = mInflater.inflate(R.layout.report_dialog, null);
		
		mTextViewReport = (TextView) mDialogLayout.findViewById(R.id.vote_text);
		mTextViewReport.setText(mActivity.getString(R.string.confirm_report_msg_police));
		mLinearLayoutReport = (LinearLayout) mDialogLayout.findViewById(R.id.ll_button);
		mLinearLayoutReport.setVisibility(View.VISIBLE);
		
		mReportDialog.setContentView(mDialogLayout, lp);
		mDialogLayout.findViewById(R.id.sure).setOnClickListener(sureListener);
		mDialogLayout.findViewById(R.id.cancel).setOnClickListener(cancelListener);
		mReportDialog.show();
	}	
	
	/**
	 * Same flow as showTrapReportDialog, with the traffic confirmation message.
	 */
	public void showTrafficReportDialog(View.OnClickListener sureListener, View.OnClickListener cancelListener) {
		if(mActivity == null){
			mReportDialog = null;
			return;
		}
		if(mReportDialog == null){
			mReportDialog = new Dialog(mActivity, R.style.Theme_CustomDialog);
			mReportDialog.setCancelable(false);
		}
		LayoutInflater mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				mActivity.getWindowManager().getDefaultDisplay().getWidth() - 20, ViewGroup.LayoutParams.WRAP_CONTENT);
		View mDialogLayout = mInflater.inflate(R.layout.report_dialog, null);
		
		mTextViewReport = (TextView) mDialogLayout.findViewById(R.id.vote_text);
		mTextViewReport.setText(mActivity.getString(R.string.confirm_report_msg_traffic));
		mLinearLayoutReport = (LinearLayout) mDialogLayout.findViewById(R.id.ll_button);
		mLinearLayoutReport.setVisibility(View.VISIBLE);
		
		mReportDialog.setContentView(mDialogLayout, lp);
		mDialogLayout.findViewById(R.id.sure).setOnClickListener(sureListener);
		mDialogLayout.findViewById(R.id.cancel).setOnClickListener(cancelListener);
		mReportDialog.show();
	}	
	
	/**
	 * Hides the feedback panel inside sub_traffic that showReportSuccess and showReportFail
	 * reveal.
	 */
	public void hideReport() {
		if (mActivity == null)
			return;
		LinearLayout mTrafficLayout = (LinearLayout)mActivity.findViewById(R.id.sub_traffic);
		mTrafficLayout.findViewById(R.id.layout_traffic).setVisibility(View.GONE);
	}
	
	/**
	 * Hides the report dialog, keeping it for reuse, and shows the feedback panel with the success
	 * icon and text. mReportDialog must already exist.
	 */
	public void showReportSuccess() {
		if (mActivity == null)
			return;
		if (mReportDialog.isShowing())
			mReportDialog.hide();
		LinearLayout mTrafficLayout = (LinearLayout)mActivity.findViewById(R.id.sub_traffic);
		mTrafficLayout.findViewById(R.id.layout_traffic).setVisibility(View.VISIBLE);
		ImageView iv = (ImageView)mTrafficLayout.findViewById(R.id.imageView1);
		TextView tv = (TextView)mTrafficLayout.findViewById(R.id.textView1);
		iv.setImageResource(R.drawable.feedback_yes);
		tv.setText(mActivity.getString(R.string.report_ok));
	}
	
	/**
	 * Same as showReportSuccess, but with the failure icon and text.
	 */
	public void showReportFail() {
		if (mActivity == null)
			return;
		if (mReportDialog.isShowing())
			mReportDialog.hide();
		LinearLayout mTrafficLayout = (LinearLayout)mActivity.findViewById(R.id.sub_traffic);
		mTrafficLayout.findViewById(R.id.layout_traffic).setVisibility(View.VISIBLE);
		ImageView iv = (ImageView)mTrafficLayout.findViewById(R.id.imageView1);
		TextView tv = (TextView)mTrafficLayout.findViewById(R.id.textView1);
		iv.setImageResource(R.drawable.feedback_no);
		tv.setText(mActivity.getString(R.string.report_fail));
	}	
	
	public void updateSpeedAmountText(String str) {
		if (mActivity == null)
			return;
		mTextViewSpeedAmount.setText(str);
	}
	
	/**
	 * hide rather than dismiss so that showFinishDialog can show the same Dialog again.
	 */
	public void hideFinishDialog() {
		if (mActivity == null || mFinishDialog == null || !mFinishDialog.isShowing())
			return;
		mFinishDialog.hide();
	}
	
	/**
	 * Content and listeners are built only on the first call. Later calls reshow that first
	 * content, so listeners passed on later calls are ignored. The close control only hides the
	 * dialog; the two buttons run the caller's off and background listeners.
	 */
	public void showFinishDialog(View.OnClickListener offListener, View.OnClickListener backgroundListener) {
		if(mActivity == null){
			mFinishDialog = null;
			return;
		}
		if(mFinishDialog == null){
			mFinishDialog = new Dialog(mActivity, R.style.Theme_CustomDialog);
			mFinishDialog.setCancelable(false);
			
			LayoutInflater mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
					mActivity.getWindowManager().getDefaultDisplay().getWidth() - 20, ViewGroup.LayoutParams.WRAP_CONTENT);
			View v = mInflater.inflate(R.layout.vote_show, null);
	
			TextView vote_title = (TextView) v.findViewById(R.id.vote_title);
			TextView vote_text = (TextView) v.findViewById(R.id.vote_text);
			vote_title.setText(mActivity.getString(R.string.finish_title));
			vote_text.setText(mActivity.getString(R.string.finish_content));
			Button offButton = (Button) v.findViewById(R.id.vote_bad_see);
			Button backgroundButton = (Button) v.findViewById(R.id.vote_bad_no_see);
			offButton.setText(mActivity.getString(R.string.finish_off));
			backgroundButton.setText(mActivity.getString(R.string.finish_background));
			// Both button labels are set to 16 sp.
			offButton.setTextSize(16);
			backgroundButton.setTextSize(16);
			offButton.setOnClickListener(offListener);
			backgroundButton.setOnClickListener(backgroundListener);
			v.findViewById(R.id.vote_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mFinishDialog.hide();
				}
			});
			
			mFinishDialog.setContentView(v, lp);
		}
		mFinishDialog.show();
	}
	
	/**
	 * Checks only the dialog state, not the Activity, so it can be called even when the Activity
	 * reference is null.
	 */
	public void hidGPSSettingDialog() {
		if (mGPSSettingDialog == null || !mGPSSettingDialog.isShowing())
			return;
		mGPSSettingDialog.hide();
	}

	/**
	 * Same build-once pattern as the finish dialog on the vote_show layout: the left button runs
	 * cancelListener and the right runs settingListener. Both listeners stay fixed from the first
	 * call.
	 */
	public void showGPSSettingDialog(View.OnClickListener cancelListener, View.OnClickListener settingListener) {
		if(mActivity == null){
			mGPSSettingDialog = null;
			return;
		}
		
		if (mGPSSettingDialog == null) {
			mGPSSettingDialog = new Dialog(mActivity, R.style.Theme_CustomDialog);
			mGPSSettingDialog.setCancelable(false);

			LayoutInflater mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
					mActivity.getWindowManager().getDefaultDisplay().getWidth() - 20, ViewGroup.LayoutParams.WRAP_CONTENT);
			View v = mInflater.inflate(R.layout.vote_show, null);

			TextView vote_title = (TextView) v.findViewById(R.id.vote_title);
			TextView vote_text = (TextView) v.findViewById(R.id.vote_text);
			vote_title.setText(mActivity.getString(R.string.warning));
			vote_text.setText(mActivity.getString(R.string.open_gps_setting));
			Button offButton = (Button) v.findViewById(R.id.vote_bad_see);
			Button backgroundButton = (Button) v.findViewById(R.id.vote_bad_no_see);
			offButton.setText(mActivity.getString(R.string.cancel));
			backgroundButton.setText(mActivity.getString(R.string.setting));
			offButton.setTextSize(16);
			backgroundButton.setTextSize(16);
			offButton.setOnClickListener(cancelListener);
			backgroundButton.setOnClickListener(settingListener);
			v.findViewById(R.id.vote_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mGPSSettingDialog.hide();
				}
			});

			mGPSSettingDialog.setContentView(v, lp);
		}
		mGPSSettingDialog.show();
	}
	
	/**
	 * The three hide*Warning methods all hide the single shared banner, so hiding one kind of
	 * warning also hides whichever warning is currently shown.
	 */
	public void hideTrafficWarning() {
		mRelativeLayoutSubDetectorLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Each show*Warning sets the banner's icon and text and then shows it; since the banner is
	 * shared, the last call wins. There is no Activity check, so initView must have run.
	 */
	public void showTrafficWarning() {
		mImageViewSubDetectorImage.setImageResource(R.drawable.feedback_1);
		mTextViewSubDetectorText.setText(mActivity.getString(R.string.trafficjam));
		mRelativeLayoutSubDetectorLayout.setVisibility(View.VISIBLE);
	}
	
	public void hidePoliceWarning() {
		hideTrafficWarning();
	}
	
	public void showPoliceWarning() {
		mImageViewSubDetectorImage.setImageResource(R.drawable.feedback_2);
		mTextViewSubDetectorText.setText(mActivity.getString(R.string.police));
		mRelativeLayoutSubDetectorLayout.setVisibility(View.VISIBLE);
	}
	
	public void hideTrapWarning() {
		hideTrafficWarning();
	}
	
	public void showTrapWarning() {
		mImageViewSubDetectorImage.setImageResource(R.drawable.feedback_3);
		mTextViewSubDetectorText.setText(mActivity.getString(R.string.camera));
		mRelativeLayoutSubDetectorLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides but keeps mCountryAlert so showCountryMenu can reshow it.
	 */
	public void hideCountryMenu() {
		if (mCountryAlert == null || !mCountryAlert.isShowing())
			return;
		mCountryAlert.hide();
	}
	
	/**
	 * Lists country names from one array and stores the code at the same index from a parallel
	 * array. A builder is made on every call, but only the first created dialog is kept, so later
	 * calls reshow it. The dialog is not cancelable, so it stays until an item is picked or
	 * hideCountryMenu runs.
	 */
	public void showCountryMenu() {
		if (mActivity == null)
			return;
		final String[] items = mActivity.getResources().getStringArray(R.array.country);
		final String[] code = mActivity.getResources().getStringArray(R.array.countrycode);
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(mActivity.getResources().getString(R.string.country_choice));
		builder.setCancelable(false);
		// Choosing index i shows items[i] in the toast and saves code[i] and i, e.g. index 2 saves
		// code[2] and id 2. The code array must have at least as many entries as items.
		builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				showToast(items[item]);
				MyPreferenceEvo.saveCountry(mActivity, code[item].toString());
				MyPreferenceEvo.saveCountryId(mActivity, item);
				mCountryAlert.hide();
			}
		});
		if (mCountryAlert == null)
			mCountryAlert = builder.create();
		mCountryAlert.show();		
	}
	
	/**
	 * Shows the detection text view; like hideDetectionLocationToast, it has no Activity check and
	 * relies on initView.
	 */
	public void showDetectionLocationToast() {
		mTextViewDetection.setVisibility(View.VISIBLE);
	}
	
	public void hideDetectionLocationToast() {
		mTextViewDetection.setVisibility(View.GONE);
	}
}
