/*
 * Lets the user mark a report location on a Google map and send it, with the report type taken
 * from the launching intent's typeId. A long press converts the touched pixel to a GeoPoint,
 * redraws the report marker, and, on satellite view or a country preference other than "460",
 * moves on to REPORT_CHECK. For typeId 1 a seekbar and compass then pick a direction before the
 * send button appears; other types get the send button at once. Sending calls
 * EVO_request.autoReport off the main thread and shows a timed success or failure panel. Worker
 * threads never touch views: they post codes through sentMessage to myHandler, and fields such as
 * TouchGP, AddGP, lat and lon carry the chosen point between these steps.
 */
package com.pririria.app.SpeedDetectorEvo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.speeddetector.api.EVO_request;
import com.pririria.app.speeddetector.api.MyPreferenceEvo;
import com.pririria.engine.HxLocation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class HandReport extends MapActivity implements View.OnClickListener, View.OnKeyListener, SeekBar.OnSeekBarChangeListener, GestureDetector.OnGestureListener{
    private final int INITIAL_ZOOM_LEVLE = 17;
    /**
     * Message codes for myHandler; they must stay distinct from the 1–11 codes below because one
     * switch handles both sets.
     */
    private final int 	UPDATE_MAP = 0x101,
    					SHOW_EXPLAIN = 0x102,
    					Move_Map = 0x103,
    					Draw_reportMark = 0x104,
    					SHOW_COMPASS = 0x105,
    					HIDE_COMPASS = 0x106,
    					UPDATE_COMPASS = 0x107,
    					REPORT_CHECK = 0x108,
    					SHOW_SUCCESS_TOAST = 0x109,
    					SHOW_FAIL_TOAST = 0x110,
    					EXPLAIN_STEP_1 = 0x111,
    					EXPLAIN_STEP_2 = 0x112;
    private Button  back,sentReport;
    private EditText Add;
    private ImageButton  AddSearch;
    private MapView  mapView;
    private MapController  mc;
    /**
     * add2gp and AddGP receive the geocoded point, TouchGP is the long-pressed point that a report
     * sends, and Local_GP is the device location read at creation, or null.
     */
    private GeoPoint  add2gp,AddGP,TouchGP,Local_GP;
    /**
     * Runs the delayed runnables that hide the result panel and the progress dialog; kept apart
     * from myHandler, which only dispatches message codes.
     */
    private Handler mHandler = new Handler();
    private final int  show_Progress = 1,dismiss_Progress = 2,show_Explain = 3;
    private Context mContext = this;
    private final int NETWORK_ERR=7,LOCK_Search=8,Realse_Search=9,NOT_Found=10,GET_POI=11;
    private List<Overlay> mapOverlays;
    private double lon,lat;
    private int typeId,country;
    private OverlayItem overlayitem,overlayitem_report;
    private Dialog sureDialog;
    private MapItemizedOverlay itemizedOverlay;
    private HandReportMapItemizedOverlay itemizedOverlay_report;
    private Drawable drawable,drawable_report;
    private TextView explain_text;
    private SeekBar dirseekbar;
    /**
     * Maps a seekbar step index (0–23) to the bearing sent with a typeId 1 report.
     */
    private int[] dir;
    private CompassView2 cv;
    private ImageView mRoadInfoexpalin;
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.hand_report);
        
		// Screen flip preference: 1 gives landscape, 2 reverse landscape, 3 keeps the orientation
		// already requested, and any other value gives portrait.
		int mRequestedOrientation = this.getRequestedOrientation();
		int mScreenFlip = MyPreferenceEvo.getScreenFlip(this);
		switch(mScreenFlip){
			case 1:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case 2:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			case 3:
				this.setRequestedOrientation(mRequestedOrientation);
				break;
			default:
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

        // readBundle must run before initDrawable, which picks the report pin from typeId, and
        // initDrawable before inititemizedOverlay, which builds the overlays from those drawables.
        readBundle();
    	initView();
    	initVar();
    	init_event();
    	initDrawable();
    	inititemizedOverlay();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	

        HxLocation loc = ((MyApp) getApplicationContext()).getHxLocation();        
        // With no known location, no "my location" marker is added and the map keeps its default
        // centre.
        if(loc!=null)
        {
        Local_GP = new GeoPoint(loc.getLatitudeE6(),loc.getLongitudeE6());
        overlayitem = new OverlayItem(Local_GP,getString(R.string.mylocation)+":",getString(R.string.latitude)+":"+ String.valueOf(Local_GP.getLatitudeE6())
				+ "\n"+getString(R.string.longitude)+":"+ String.valueOf(Local_GP.getLongitudeE6()));
		itemizedOverlay.addOverlay(overlayitem);
   		mapOverlays.add(itemizedOverlay);
   		mc.animateTo(Local_GP);
        }
    }
    
    private String getPid(){
    	return MyPreferenceEvo.getUid(this);
    }
    
    private void initVar(){
    	new AlertDialog.Builder(this);
    	// one entry per 15-degree seekbar step, as a signed bearing
    	dir = new int[24];
    	// j runs 0, 15, …, 345, giving indices 0–23; up to 180 the angle is kept, above it 360 is
    	// subtracted, so step 12 gives 180 and step 13 gives 195-360 = -165.
    	for(int j=0;j<360;j+=15)
    	{
    		if(j<181) dir[j/15] = j;
    		else dir[j/15] = j-360;
    	}
    }
    
    /**
     * true shows the success text and image, false the failure text and image. In both cases the
     * layout hides again after two seconds.
     */
    public void showReportToast(boolean status) 
	{
		final View traffic = findViewById(R.id.sub_traffic);
		
		traffic.findViewById(R.id.layout_traffic).setVisibility(View.VISIBLE);
		if(!status){
			((TextView)traffic.findViewById(R.id.textView1)).setText(getString(R.string.report_fail));
			((ImageView)traffic.findViewById(R.id.imageView1)).setImageResource(R.drawable.feedback_no);
		}else{
			((TextView)traffic.findViewById(R.id.textView1)).setText(getString(R.string.report_ok));
			((ImageView)traffic.findViewById(R.id.imageView1)).setImageResource(R.drawable.feedback_yes);
		}
		// traffic is captured as final so the delayed runnable hides the same layout two seconds
		// later on the main thread.
		mHandler.postDelayed(new Runnable()	{
			@Override
			public void run() {
				traffic.findViewById(R.id.layout_traffic).setVisibility(View.GONE);
						}	}, 2000);
	}
    
    
    private void init_event(){
    	// The activity itself handles clicks for search, back, send and the default-position
    	// button, Enter in the address field, and seekbar changes.
    	AddSearch.setOnClickListener(this);
    	back.setOnClickListener(this);
    	Add.setOnKeyListener(this);
    	dirseekbar.setOnSeekBarChangeListener(this);
    	sentReport.setOnClickListener(this);
    	findViewById(R.id.default_postion).setOnClickListener(this);
    }
    private void inititemizedOverlay(){
    	// mapOverlays is the MapView's live overlay list, so adding to it changes what the map
    	// draws.
    	mapOverlays = mapView.getOverlays();
    	itemizedOverlay = new MapItemizedOverlay(drawable,this);
    	itemizedOverlay_report = new HandReportMapItemizedOverlay(drawable_report,this,getResources().getString(R.string.report_this_location),getResources().getString(R.string.report),getResources().getString(R.string.cancel));
    	LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// The inflated ok and fail views are given to the report overlay for its own use.
    	ok = li.inflate(R.layout.traffic_ok, null);
    	fail = li.inflate(R.layout.traffic_fail, null);
    	itemizedOverlay_report.setView(ok,fail);
    	gestureOverlay=new MapGestureDetectorOverlay(new GestureDetector.SimpleOnGestureListener() {
			
			@Override
			public void onLongPress(MotionEvent e) {	
				Projection proj = mapView.getProjection();
				// Projection turns the touch's screen pixels into a map point; setReportData then
				// receives degrees, e.g. 25033000 microdegrees / 1E6 = 25.033.
				TouchGP = proj.fromPixels((int)e.getX(), (int)e.getY());
				sentMessage(Draw_reportMark);	
				itemizedOverlay_report.setReportData(typeId, TouchGP.getLatitudeE6()/1E6, TouchGP.getLongitudeE6()/1E6, 1);
				// Only on satellite view or outside country "460" does the flow continue to
				// REPORT_CHECK; otherwise a map-shift toast shows, though the marker has already
				// been redrawn.
				if(mapView.isSatellite() || !MyPreferenceEvo.getCountry(HandReport.this).equals("460")) {
					sentMessage(REPORT_CHECK);
					super.onLongPress(e);
				}
				else {
					Toast t = Toast.makeText(HandReport.this, getResources().getString(R.string.map_maybe_shift), Toast.LENGTH_SHORT);
					t.show();
				}
			}
		}); 
    	mapOverlays.add(gestureOverlay);
    }
	
    
    
    private void drawReportMark(GeoPoint gp){
    	// Builds the marker from the TouchGP field; its snippet is the latitude and longitude in
    	// microdegrees joined with no separator.
    	overlayitem_report = new OverlayItem(TouchGP, "", String.valueOf(TouchGP.getLatitudeE6())+String.valueOf(TouchGP.getLongitudeE6()));
    	itemizedOverlay_report.addOverlay(overlayitem_report);
   		// Re-adds the report overlay to the map's list after its items change.
   		mapOverlays.add(itemizedOverlay_report);
    }
    
    private void initView(){
    	
    	mapView = (MapView) findViewById(R.id.mapview);
    	mapView.setBuiltInZoomControls(false);
    	FrameLayout.LayoutParams zoomParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		zoomParams.gravity = Gravity.CENTER_HORIZONTAL;
		// Built-in zoom controls are centred horizontally, 40 pixels above the bottom.
		zoomParams.setMargins(0, 0, 0, 40);
		mapView.getZoomButtonsController().getZoomControls().setLayoutParams(
				zoomParams);
		mc = mapView.getController();
		mc.setZoom(INITIAL_ZOOM_LEVLE);
		initMapView();
        
    	AddSearch = (ImageButton) findViewById(R.id.btn_AddSearch);
    	back = (Button) findViewById(R.id.btn_back);
    	Add = (EditText) findViewById(R.id.add);
    	cv = (CompassView2) findViewById(R.id.compass);
    	cv.setVisibility(View.GONE);
    	dirseekbar = (SeekBar) findViewById(R.id.dirseekBar1);
    	dirseekbar.setVisibility(View.GONE);
    	// Max 23 matches the last index of dir, so every seekbar step has a bearing.
    	dirseekbar.setMax(23);
    	sentReport = (Button) findViewById(R.id.sent_report);
    	sentReport.setVisibility(View.GONE);
    	explain_text = (TextView) findViewById(R.id.report_explain);
    	// Queued, not run now: myHandler sets the step-one text after onCreate returns, by which
    	// time explain_text has been assigned.
    	sentMessage(EXPLAIN_STEP_1);
		// These map layers are only the start; onResume runs after onCreate and resets them from
		// the map mode preference.
		if(MyPreferenceEvo.getCountry(this).equals("460")) {
			mapView.setSatellite(true);
	    	mapView.setTraffic(false);
		}else{
			mapView.setSatellite(false);
	    	mapView.setTraffic(true);
		}
		
    	mRoadInfoexpalin = (ImageView)findViewById(R.id.expalin);
    	
    }
    private void initMapView(){
    	// The activity is the gesture listener, but its callbacks do nothing; only the double-tap
    	// listener below acts.
    	final GestureDetector mGestureDetector = new GestureDetector(this,this);  
        mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener(){
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// zoomInFixing keeps the tapped pixel at the same map point while zooming in one
				// level.
				mc.zoomInFixing((int)e.getX(),(int)e.getY());
				return true;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return true;
			}
        	
        });
        mapView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                // The detector's result is returned, so touches it does not handle fall through to
                // the MapView for panning.
                if (mGestureDetector != null) 
                    return mGestureDetector.onTouchEvent(event);
				return false;
			}
        	
        });
    }
    
    private void sentMessage(int message){
    	// myHandler is created with the activity on the main thread, so code from worker threads
    	// can post here to change views; messages run in the order they are sent.
    	Message msg = new Message();
    	msg.what =message;
    	myHandler.sendMessage(msg);
    }
    
    /**
     * Every view change requested through sentMessage happens here; codes with no case, such as
     * show_Progress and dismiss_Progress, only reach super.handleMessage.
     */
    Handler myHandler = new Handler()
    {
    	@Override
		public void handleMessage(Message msg) {
    		switch (msg.what) {
			case NETWORK_ERR:
				Toast.makeText(mContext, getResources().getString(R.string.network_err), Toast.LENGTH_SHORT).show();
				break;
			case LOCK_Search:
				AddSearch.setEnabled(false);
				break;
			case Realse_Search:
				AddSearch.setEnabled(true);
				break;
			case NOT_Found:
				Toast.makeText(mContext, getResources().getString(R.string.add_not_find), Toast.LENGTH_LONG).show();
				break;
			case Move_Map:
				mc.animateTo(AddGP);
				break;
			case Draw_reportMark:
				clearReportData();
				drawReportMark(TouchGP);
				break;
			case GET_POI:
				clearMeData();
				drawMyLocation();
				mapView.invalidate();
				break;
			case SHOW_COMPASS:
				mapView.setBuiltInZoomControls(false);
				mapView.invalidate();
				findViewById(R.id.default_postion).setVisibility(View.GONE);
				cv.setVisibility(View.VISIBLE);
				// Starting the compass and seekbar at 0 means a direction is picked fresh for each
				// report; setProgress also sends UPDATE_COMPASS through onProgressChanged.
				cv.setBearing(0);
				dirseekbar.setProgress(0);
				dirseekbar.setVisibility(View.VISIBLE);
				explain_text.setVisibility(View.GONE);
				sentReport.setVisibility(View.VISIBLE);
				explain_text.setVisibility(View.VISIBLE);
				break;
			case HIDE_COMPASS:
				cv.setVisibility(View.GONE);
				dirseekbar.setVisibility(View.GONE);
				sentReport.setVisibility(View.GONE);
				findViewById(R.id.default_postion).setVisibility(View.VISIBLE);
				mapView.setBuiltInZoomControls(true);
				// Returns the instructions to step one after a report is sent.
				sentMessage(EXPLAIN_STEP_1);
				break;
			case UPDATE_COMPASS:
				cv.setBearing(dirseekbar.getProgress());
				cv.invalidate();
				break;
			case REPORT_CHECK:
				// typeId 1 reports need a direction, so the compass step comes first; other types
				// go straight to the send button.
				if(typeId==1) {
					mapView.setBuiltInZoomControls(false);
					mapView.getZoomButtonsController().setVisible(false);
					mapView.invalidate();
					sentMessage(SHOW_COMPASS);
					sentMessage(EXPLAIN_STEP_2);
				}
				else {
					findViewById(R.id.default_postion).setVisibility(View.GONE);
					sentReport.setVisibility(View.VISIBLE);
				}
				break;
			case SHOW_SUCCESS_TOAST:
				// The 1-second delay keeps the progress dialog visible briefly; sureDialog exists
				// by then because onClick creates it before any request starts.
				mHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						sureDialog.hide();
						showReportToast(true);
					}
				}, 1000);
				break;
			case SHOW_FAIL_TOAST:
				mHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						sureDialog.hide();
						showReportToast(false);
					}
				}, 1000);
				break;
			case EXPLAIN_STEP_1:
				explain_text.setText(getResources().getString(R.string.explain_text_step_1));
				break;
			case EXPLAIN_STEP_2:
				explain_text.setText(getResources().getString(R.string.explain_text_step_2));
				break;
			
    		}
    		super.handleMessage(msg);
    	}
    };
    private View ok,fail;
	private View mDialogLayout;
    private MapGestureDetectorOverlay gestureOverlay;

	/**
	 * The marker sits at AddGP, but its text shows Local_GP's coordinates, so both must be
	 * non-null; the label strings are fixed literals, not resources.
	 */
	private void drawMyLocation(){
    	TouchGP = new GeoPoint(AddGP.getLatitudeE6(), AddGP.getLongitudeE6());
    	overlayitem = new OverlayItem(TouchGP, "我的位置:", "緯度:"+ String.valueOf(Local_GP.getLatitudeE6())
                 + "\n"+"經度:"+ String.valueOf(Local_GP.getLongitudeE6()));
    	itemizedOverlay.addOverlay(overlayitem);
   		mapOverlays.add(itemizedOverlay);
    }

    private void clearMeData(){
    	itemizedOverlay.removeAllOverlay();
    }
    private void clearReportData(){
    	itemizedOverlay_report.removeAllOverlay();
    }
    
    /**
     * Integer.parseInt throws unless the country preference holds only digits; the extras must
     * also be present, since getExtras can return null.
     */
    private void readBundle(){
    	Bundle bundle = getIntent().getExtras();
    	lat = bundle.getDouble("lat");
    	lon = bundle.getDouble("lon");
    	typeId = bundle.getInt("typeId");
    	country = Integer.parseInt(MyPreferenceEvo.getCountry(this));
    }
    
    @Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
    
    
    @Override
	protected void onDestroy() {
    	// Dismissing before destruction stops the dialog's window from outliving the activity.
    	if(sureDialog!=null) sureDialog.dismiss();
    	AnalyticsTracker.getInstance().upload(this);
		super.onDestroy();
	}
    
    @Override
	protected void onPause() {
		((MyApp)getApplicationContext()).startLocationManager();
		super.onPause();
	}

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance().startTrackPage(this,"HandPage");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsTracker.getInstance().stopTrackPage(this,"HandPage");
    }
    @Override
	protected void onResume() 
	{
    	((MyApp)getApplicationContext()).startLocationManager();
    	// Map mode 1 shows traffic, 2 satellite, anything else a plain map; modes other than 1
    	// hide the road-info image.
    	int mode=MyPreferenceEvo.getMapMode(this);
		switch (mode) {	
			case 1:
				mapView.setSatellite(false);
				mapView.setTraffic(true);
				break;
			case 2:
				mapView.setSatellite(true);
				mapView.setTraffic(false);
				mRoadInfoexpalin.setVisibility(View.GONE);
					
				break;

			default:
				mapView.setSatellite(false);
				mapView.setTraffic(false);
				mRoadInfoexpalin.setVisibility(View.GONE);
			break;
		}

		super.onResume();
	}
    
    private void initDrawable(){
                drawable = getResources().getDrawable(R.drawable.mapicon_i);
        		// Bounds from -w/2 to w horizontally and -h/2 to 0 vertically put the icon's
        		// bottom edge at the item's point.
        		drawable.setBounds(-drawable.getMinimumWidth()/2, -drawable.getMinimumHeight()/2, drawable.getMinimumWidth(), 0);
                // typeId must be 1, 2 or 3; otherwise drawable_report is null when setBounds runs
                // below.
                switch (typeId) {
                case 1:
                	drawable_report = getResources().getDrawable(R.drawable.pin_stroboscope);
                	break;
                case 2:
                	drawable_report = getResources().getDrawable(R.drawable.pin_trafficjam);
	                break;
                case 3:
                	drawable_report = getResources().getDrawable(R.drawable.pin_police);
	                break;
                
                }
                drawable_report.setBounds(-drawable_report.getMinimumWidth()/2, -drawable_report.getMinimumHeight()/2, drawable_report.getMinimumWidth(), 0);
    }
    /**
     * Spherical law of cosines on a 6371 km sphere, returned in metres; two points 1° of latitude
     * apart on one meridian give 0.017453 rad × 6371 ≈ 111.19 km ≈ 111195 m.
     */
    public double GetDistance(GeoPoint gp1,GeoPoint gp2)
    {
    		double Lat1r = ConvertDegreeToRadians(gp1.getLatitudeE6()/ 1E6);
    		double Lat2r = ConvertDegreeToRadians(gp2.getLatitudeE6()/ 1E6);
    		double Long1r = ConvertDegreeToRadians(gp1.getLongitudeE6()/ 1E6);
    		double Long2r = ConvertDegreeToRadians(gp2.getLongitudeE6()/ 1E6);
    		double R = 6371;
    		double d =  Math.acos(Math.sin(Lat1r)*Math.sin(Lat2r) 
    				+ Math.cos(Lat1r)*Math.cos(Lat2r)*Math.cos(Long2r-Long1r)) * R; 
    		return d*1000;
    	}
    
    private double ConvertDegreeToRadians(double degrees) {
        return (Math.PI/180)*degrees;
      }
    
    /**
     * Rounds to at most two decimals with DecimalFormat's default half-even mode, e.g. 3.14159 →
     * "3.14" → 3.14.
     */
    public Double double_3(double num)
    {
    	// US symbols write a dot in every locale, so parseDouble reads the text back.
    	DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));  
    	String new_num= twoDForm.format(num);
    	return Double.parseDouble(new_num);
    }
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_AddSearch:
			// Clearing AddGP first means Move_Map only pans to the new search's result.
			AddGP = null;
			getGeoByAddress_Google(Add.getText().toString());
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.sent_report:
			// The report always sends the long-pressed point in degrees; TouchGP must be set,
			// which the send button's visibility only allows after a long press.
			lat = TouchGP.getLatitudeE6()/1E6;
			lon = TouchGP.getLongitudeE6()/1E6;
			AddGP =	TouchGP;
		    // One dialog is created and reused; its content view is inflated again for each send.
		    if(sureDialog==null) {
				sureDialog = new Dialog(this,R.style.Theme_CustomDialog);
				sureDialog.setCancelable(false);
		    }
		    String typeName="警點回報";
		    if(typeId==1) typeName="測速器回報";
		    else if(typeId==2) typeName="塞車回報";
		    AnalyticsTracker.getInstance().trackEvent(this, "HandReportButton", typeName);
		    LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	 		// Dialog width is the screen width minus 20 pixels.
	 		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(getWindowManager().getDefaultDisplay().getWidth()-20,ViewGroup.LayoutParams.WRAP_CONTENT);
	 		mDialogLayout = inflater.inflate(R.layout.report_hand_dialog, null);
	 		TextView title = (TextView) mDialogLayout.findViewById(R.id.vote_title);
	 		title.setText(getString(R.string.report_Manual));
	 		title.setTextColor(Color.WHITE);
	 		sureDialog.setContentView(mDialogLayout,lp);
	 		sureDialog.show();
	 		
			if(typeId==1) {	
				new Thread(){
					@Override
					public void run() {
						super.run();
						// dir maps the current seekbar step to the bearing sent, e.g. step 3 sends
						// 45.
						boolean status_camera = EVO_request.autoReport(getPid(), 1, dir[dirseekbar.getProgress()]
								,lat,lon,getCountry());
						if(status_camera ) {
							// HIDE_COMPASS is sent before the toast so the controls reset while
							// the 1-second delay runs.
							sentMessage(HIDE_COMPASS);
							sentMessage(SHOW_SUCCESS_TOAST);
						}else 
							sentMessage(SHOW_FAIL_TOAST);
					}
				}.start();
				}
			else{
				// Country and uid are read on the main thread before the task starts;
				// doInBackground only uses these copies and the lat and lon fields.
				final String mcc = MyPreferenceEvo.getCountry(this);
				mUid = MyPreferenceEvo.getUid(this);
				class AutoReport extends AsyncTask <Void, Void, Boolean> {
					
					@Override
					protected Boolean doInBackground(Void... params) {

						return EVO_request.autoReport(mUid, typeId, 0,
								lat,lon,mcc);
					}
					
					@Override
					protected void onPostExecute(Boolean result) {
						// onPostExecute already runs on the main thread, but results still go
						// through myHandler as in the typeId 1 path.
						if(result ) {
							sentMessage(HIDE_COMPASS);
							sentMessage(SHOW_SUCCESS_TOAST);
						}else 
							sentMessage(SHOW_FAIL_TOAST);

						super.onPostExecute(result);
					}
				}
				
				new AutoReport().execute();
			}		
			break;
		case R.id.default_postion:
			if(Local_GP!=null && mc!=null) mc.animateTo(Local_GP);
		break;
		default:
			break;
		}
		
	}
	private String mUid = null;
	private String getCountry(){
		return MyPreferenceEvo.getCountry(this);
	}
	

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Only the key-down of Enter in the address field is consumed and starts a search; all
		// other keys pass through.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				if( v.getId() == R.id.add) {
					consumed = true;
					AddGP = null;
					getGeoByAddress_Google(Add.getText().toString());
				}
				

				break;
			}
		}
		return consumed;
	}
	
	/**
	 * Returns at once, before the lookup finishes; the result reaches the map through AddGP and
	 * Move_Map, and both callers ignore the return value.
	 */
	private GeoPoint getGeoByAddress_Google(final String str_Search_Add) {
		add2gp = null;
		new Thread() {
			public void run() {
				super.run();
				try {
						sentMessage(show_Progress);
						// Disables the search button so a second lookup cannot start;
						// Realse_Search enables it again.
						sentMessage(LOCK_Search);
	                    URL url = new URL("http://maps.google.com/maps/api/geocode/json?address="+URLEncoder.encode(str_Search_Add)+"&sensor=false");
	                    URLConnection connection = url.openConnection();
	                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	                    String jsonStr = "";
	                    String inputLine;
	                    while ((inputLine = in.readLine()) != null) {
	                       jsonStr += inputLine+"\n\r";
	                    }
	                    in.close();
	                    try {
	        				JSONObject jsonObj = new JSONObject(jsonStr);
	        				String status = jsonObj.getString("status");
	        				
	        				if(status.equals("OK")){
	        					JSONArray  result= jsonObj.getJSONArray("results");
	        					// Only the first geocoding result is used; status "OK" is taken to
	        					// mean results is non-empty.
	        					JSONObject firstResult = result.getJSONObject(0);
	        					JSONObject geometry = firstResult.getJSONObject("geometry");
	        					JSONObject location = geometry.getJSONObject("location");        					
	        					double lat = location.getDouble("lat");
	        					double lng = location.getDouble("lng");
	        					// Degrees become microdegrees by truncation, e.g. 25.0330 →
	        					// 25033000.
	        					add2gp =new GeoPoint((int)(lat*1E6),(int)(lng*1E6));
	        					AddGP = add2gp;
	        					sentMessage(Move_Map);
	        					// Waits a second after asking the map to pan before dismissing
	        					// progress.
	        					Thread.sleep(1000);
	        					sentMessage(dismiss_Progress);
	        				}else {
	        					sentMessage(dismiss_Progress);
	    						sentMessage(NOT_Found);
	    					}
	        				// Re-enables the search button for both the found and not-found
	        				// outcomes; the catches below do so for a reply that cannot be read.
	        				sentMessage(Realse_Search);
	        			} catch (JSONException e) {
	        				e.printStackTrace();
	        				sentMessage(NOT_Found);
	        				sentMessage(Realse_Search);
	        			} catch (InterruptedException e) {
	        				e.printStackTrace();
	        			}   
                }  catch (MalformedURLException e) {
                    e.printStackTrace();
                }  catch (IOException e) {
                    e.printStackTrace();
                    // Network failure shows an error toast and frees the search button.
                    sentMessage(NETWORK_ERR);
                    sentMessage(Realse_Search);
                }
			}
		}.start();
		
		return add2gp;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Sent on every change, including setProgress(0) from SHOW_COMPASS; the compass receives
		// the step index, not dir's bearing.
		sentMessage(UPDATE_COMPASS);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	
}
