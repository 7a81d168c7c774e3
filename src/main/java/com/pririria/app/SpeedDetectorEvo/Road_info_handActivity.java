/*
 * Shows a map on which the user picks a point, by long-pressing or by typing an address, and marks
 * it with nearby police, traffic and trap reports fetched through EVO_request. Blocking work runs
 * on new threads that report back only through sentMessage. myHandler then carries out each UI
 * step on the main thread: showing or hiding the progress dialog, moving the camera, or clearing
 * and redrawing markers. AddGP is the shared current point; every path sets or reads it, drawME
 * and drawPoi need it non-null, and Move_Map skips a null one. The poi_ arrays are written by
 * getNearPoi on a worker thread and read by drawPoi, so every path sends GET_POI only after
 * getNearPoi returns.
 */
package com.pririria.app.SpeedDetectorEvo;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.pririria.app.speeddetector.api.MainListener;
import com.pririria.app.speeddetector.api.MyPreferenceEvo;
import com.pririria.app.speeddetector.api.trap.EvoPoi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences the lint check raised by the anonymous Handler subclasses, myHandler and the one used
 * for posting.
 */
@SuppressLint("HandlerLeak")
public class Road_info_handActivity extends MapActivity implements View.OnClickListener, View.OnKeyListener,GestureDetector.OnGestureListener {
  
  //top part
  private EditText Add; 
  private ImageButton AddSearch;
  private ImageView mRoadInfoexpalin;
  //bottom part
  private Button back;
  
  //google map part
  private MapGestureDetectorOverlay gestureOverlay;
  private MapView mapView;
  private List<Overlay> mapOverlays;
  private MapController mc;
  private Drawable drawable;
  private Drawable drawable_radar;
  private Drawable drawable_police;
  private Drawable drawable_traffic;
  private Drawable drawable_gas;
  /**
   * Holds the single marker for the current point; the three vote overlays hold one category of
   * report each and call back through mMainListener.
   */
  private MapItemizedOverlay itemizedOverlay;
  private VoteMapItemizedOverlay itemizedOverlay_radar;
  private VoteMapItemizedOverlay itemizedOverlay_polic;
  private VoteMapItemizedOverlay itemizedOverlay_traffic;
  private OverlayItem overlayitem;
  private OverlayItem[] overlayitem_radar;
  private OverlayItem[] overlayitem_police;
  private OverlayItem[] overlayitem_traffic;
  /**
   * Built once by showDialog and hidden rather than dismissed between uses, so the same dialog is
   * reused until onDestroy dismisses it.
   */
  private ProgressDialog dialog;
  
  private final int INITIAL_ZOOM_LEVLE = 16;
  /**
   * Message codes for myHandler; every code here and in the block below has a distinct value, so
   * each one selects exactly one case.
   */
  private final int UPDATE_MAP = 0x101;
  private final int SHOW_EXPLAIN = 0x102;
  private final int Move_Map =0x103;
  private final int Draw_reportMark = 0x104;
  private final int DRAW_ME = 0x105;
  
  private String tag = "Test";
  /**
   * Created in a field initializer on the main thread, so anything posted to it runs on the UI
   * thread.
   */
  private Handler mHandler = new Handler();
  private final int show_Progress = 1;
  private final int dismiss_Progress = 2;
  private final int show_Explain =3;
  
  private Context mContext = this;
  /**
   * TouchGP is the last picked map point; AddGP is the point markers and camera moves use, copied
   * from TouchGP or set by the address lookup.
   */
  private GeoPoint TouchGP ;
  private GeoPoint add2gp;
  private GeoPoint AddGP;
  private final int NETWORK_ERR =7;
  private final int LOCK_Search = 8;
  private final int Realse_Search = 9;
  private final int NOT_Found = 10;
  private final int GET_POI = 11;
  private final int Move_Init_location = 12;
  
  private GeoPoint Local_GP;
  private GeoPoint[] Local_GP_traffic;
  private GeoPoint[] Local_GP_radar;
  private GeoPoint[] Local_GP_police;
  private EvoPoi[] poi_trap;
  private EvoPoi[] poi_police;
  private EvoPoi[] poi_traffic;
  
  /**
   * Goes into getNearPoi as mFirstDistance*3, which is 1500. mPoiItem, 15, is passed alongside it
   * to every nearby query.
   */
  private int mFirstDistance = 500;
  private int mPoiItem =15;
  /**
   * Degrees of the current point, first read from the intent and then rewritten on each long
   * press; Move_Init_location reads them.
   */
  private double lat;
  private double lon;
  private double distance;
  /**
   * Vote overlays report back here. The post moves the work to the main thread, where AddGP is
   * checked before a worker refetches and redraws.
   */
  private MainListener mMainListener = new MainListener() {
    @Override
    public void onUpdateUI(final int id) {
      mHandler.post(new Runnable() {

        @Override
        public void run() {
          switch (id) {
            // Only these three ids trigger a refetch; any other id is ignored.
            case 1049:
            case 1050:
            case 1051:
              // An address search clears AddGP until its lookup finds a point, so until then there
              // is no point to refetch around.
              if (AddGP == null) break;
             
              // getNearPoi blocks, so it runs on its own thread. The progress and redraw steps go
              // back through myHandler in send order: show, redraw, hide.
              new Thread() {
                public void run() {
                  super.run();
                  sentMessage(show_Progress);
                  getNearPoi(AddGP);
                  sentMessage(GET_POI);
                  sentMessage(dismiss_Progress);
                }
        
              }.start();
              break;
          }
        }
      });
    }
  };
  private int country;
  
  /**
   * Returns true for every key so the non-cancelable progress dialog swallows input; Back instead
   * closes the whole activity with a fade.
   */
  private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
      }
      return true;
    }
  };  
  
  /**
   * The message is set only when the dialog is first built, so a later call with different text
   * still shows the first text.
   */
  private void showDialog(String message) {
    if (dialog == null) {
      dialog = new ProgressDialog(this);
      dialog.setCancelable(false);
      dialog.setMessage(message);
      dialog.setOnKeyListener(keyListener);
    }
    dialog.show();
  }

   Handler myHandler = new Handler() {

      @Override
      public void handleMessage(Message msg) {
      
        // Each case runs on the main thread, because sentMessage is the only sender and myHandler
        // belongs to the main looper.
        switch (msg.what) {
          case UPDATE_MAP:
            mapView.invalidate();
            break;
          case show_Progress:
            showDialog(getResources().getString(R.string.wait));
            break;
          case dismiss_Progress:
            if (dialog != null && dialog.isShowing()) {
              dialog.hide();
            }
            break;
          case Move_Map:
            if(AddGP!=null){ 
              mc.animateTo(AddGP);
            }
            break;
          case DRAW_ME:
              // Markers are cleared first so redrawing does not stack a second copy of each
              // overlay.
              clearData();
              drawME();
              break;
            
          case show_Explain:
            Toast.makeText(mContext, "test_Explain", Toast.LENGTH_SHORT).show();
            break;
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
          case GET_POI:
            // drawPoi reads the poi_ arrays, which were set by getNearPoi before GET_POI was sent.
            clearData();
            drawPoi();
            mapView.invalidate();
            break;
          case Move_Init_location:
              // Converts the degrees in lat and lon to E6 integers. For example, 25.033964 becomes
              // 25033964.
              mc.animateTo(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)));
            break;
        }
        super.handleMessage(msg);
      }
    };

  @Override
  protected void onDestroy() {
    if (dialog != null) {
      dialog.dismiss();
    }
    // Sends collected analytics before the activity goes away.
    AnalyticsTracker.getInstance().upload(this);
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    ((MyApp) getApplicationContext()).startLocationManager();
    super.onPause();
  }
  @Override
  protected void onStart() {
    super.onStart();
    // Paired with stopTrackPage in onStop under the same page name.
    AnalyticsTracker.getInstance().startTrackPage(this, "RandPage");
  }

  @Override
  protected void onStop() {
    super.onStop();
    AnalyticsTracker.getInstance().stopTrackPage(this, "RandPage");
  }

  @Override
  protected void onResume() {
    ((MyApp) getApplicationContext()).startLocationManager();
    // Mode 1 shows streets with traffic and keeps the explain image. Mode 2 shows satellite
    // imagery, and any other mode plain streets; both hide the image.
    int mode = MyPreferenceEvo.getMapMode(this);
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
    // Runs after the mode switch so each vote overlay learns the map type it will draw on. The
    // overlays must already exist, which onCreate ensures.
    itemizedOverlay_polic.setMapViewStatus(mapView.isSatellite());
    itemizedOverlay_radar.setMapViewStatus(mapView.isSatellite());
    itemizedOverlay_traffic.setMapViewStatus(mapView.isSatellite());
    super.onResume();
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.road_info_hand);
    int mRequestedOrientation = getRequestedOrientation();
    // Screen-flip setting 1 and 2 fix landscape or reverse landscape, 3 keeps the orientation
    // already requested, and anything else forces portrait.
    switch (MyPreferenceEvo.getScreenFlip(this)) {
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
    // The order matters: readBundle fills lat and lon, and initView finds the views that
    // init_event wires. initDrawable must come before inititemizedOverlay, which builds its
    // overlays from those drawables.
    readBundle();
    
    initView();
    init_event();
    initDrawable();
    inititemizedOverlay();
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // -1 in either coordinate means no start point, so the map opens without a marker or fetch
    // until the user picks one.
    if (lat != -1 && lon != -1) {
      AddGP = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
      itemizedOverlay_polic.setNowLocation(lat, lon);
      itemizedOverlay_radar.setNowLocation(lat, lon);
      itemizedOverlay_traffic.setNowLocation(lat, lon);
      // These messages run after onCreate returns, in send order: centre on lat and lon, clear and
      // draw the current-point marker, centre on AddGP.
      sentMessage(Move_Init_location);
      TouchGP =AddGP;       
      itemizedOverlay_polic.setNowLocation(lat, lon);
      itemizedOverlay_radar.setNowLocation(lat, lon);
      itemizedOverlay_traffic.setNowLocation(lat, lon);
      // Removes every overlay except the long-press detector before drawing starts.
      mapOverlays.clear();
      mapOverlays.add(gestureOverlay);
      sentMessage(DRAW_ME);
      sentMessage(Move_Map);
      getNearBy();
    }
  } 
  private String getUid() {
    return MyPreferenceEvo.getUid(this);
  }
  private void readBundle(){
    Bundle bundle = getIntent().getExtras();
    // Bundle.getDouble gives 0.0 when the key is missing, so an absent extra becomes the point 0,0
    // rather than -1.
    lat = bundle.getDouble("lat");
    lon = bundle.getDouble("lon");
    String pcountry =MyPreferenceEvo.getCountry(this);
    // Without a stored country the field stays 0. A stored value that is not an integer makes
    // parseInt throw NumberFormatException.
    if(pcountry !=null){
      country=Integer.parseInt(pcountry);
    }
 
  }
  
  private void inititemizedOverlay() {
    mapOverlays = mapView.getOverlays();
    itemizedOverlay = new MapItemizedOverlay(drawable , this);
    itemizedOverlay_radar = new VoteMapItemizedOverlay(drawable_radar , this);
    // Type ids 1, 3 and 2 match the category ids getNearPoi asks EVO_request for: 1 for traps, 3
    // for police, 2 for traffic.
    itemizedOverlay_radar.setTypeId(1);
    itemizedOverlay_radar.setMainListener(mMainListener);
    itemizedOverlay_polic = new VoteMapItemizedOverlay(drawable_police , this); 
    itemizedOverlay_polic.setTypeId(3);
    itemizedOverlay_polic.setMainListener(mMainListener);
    itemizedOverlay_traffic = new VoteMapItemizedOverlay(drawable_traffic, this);
    itemizedOverlay_traffic.setTypeId(2);
    itemizedOverlay_traffic.setMainListener(mMainListener);
    gestureOverlay = new MapGestureDetectorOverlay(new GestureDetector.SimpleOnGestureListener() {
      @Override
      public void onLongPress(MotionEvent e) {
        Projection proj = mapView.getProjection();
        // Projects the touch pixel to a map point; the E6 integers are then divided back to
        // degrees. For example, 25033964 gives 25.033964.
        TouchGP = proj.fromPixels((int) e.getX(), (int) e.getY());
        AddGP = TouchGP;
        lat = (double)TouchGP.getLatitudeE6()/1E6;
        lon = (double)TouchGP.getLongitudeE6()/1E6;
        itemizedOverlay_polic.setNowLocation(lat, lon);
        itemizedOverlay_radar.setNowLocation(lat, lon);
        itemizedOverlay_traffic.setNowLocation(lat, lon);
        mapOverlays.clear();
        mapOverlays.add(gestureOverlay);
        // Same sequence as the start point in onCreate: redraw the current point, centre on it,
        // then fetch nearby reports on a worker.
        sentMessage(DRAW_ME);
        sentMessage(Move_Map);
        getNearBy();
        AnalyticsTracker.getInstance().trackEvent(Road_info_handActivity.this, "RandMyLocationButton", String.valueOf(lat)+"_"+String.valueOf(lon));
        super.onLongPress(e);
      }
    });
    mapOverlays.add(gestureOverlay);
  }
  
  private void initView() {
    mapView = (MapView) findViewById(R.id.mapview);
    mapView.setBuiltInZoomControls(false);
    mapView.setTraffic(true);
    initMapView();
    sentMessage(UPDATE_MAP);
    mc = mapView.getController();
    mc.setZoom(INITIAL_ZOOM_LEVLE);
    mapView.setSatellite(false);
    AddSearch = (ImageButton) findViewById(R.id.btn_AddSearch);
    back = (Button) findViewById(R.id.btn_back);
    Add = (EditText) findViewById(R.id.add);
    mRoadInfoexpalin = (ImageView) findViewById(R.id.expalin);
    String language = getResources().getConfiguration().locale.getLanguage();
    
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        // Chinese-language devices get the explain image, and every other language gets the
        // English one.
        if (language.equals("zh")) {
          mRoadInfoexpalin.setBackgroundResource(R.drawable.explain);
        } else {
          mRoadInfoexpalin.setBackgroundResource(R.drawable.explain_en);
        }
      } 
    });

    // Centres the zoom controls horizontally, 40 pixels above the bottom edge.
    FrameLayout.LayoutParams zoomParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    zoomParams.gravity = Gravity.CENTER_HORIZONTAL;
    zoomParams.setMargins(0, 0, 0, 40);
    mapView.getZoomButtonsController().getZoomControls().setLayoutParams(zoomParams);
  }

  
  private void initMapView() {
    // The activity is the gesture listener, and its callbacks return false. Only double taps are
    // handled here, zooming in on the tapped pixel.
    GestureDetector mGestureDetector = new GestureDetector(this, this);
    mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        return true;
      }

      @Override
      public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
      }

      @Override
      public boolean onDoubleTap(MotionEvent e) {
        mc.zoomInFixing((int) e.getX(), (int) e.getY());
        return true;
      }
    });
    mapView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // When the detector returns false, the MapView still gets the event, so panning and other
        // map gestures keep working.
        return mGestureDetector != null ? mGestureDetector.onTouchEvent(event) : false;
      }
    });
  }
  
  private void init_event(){
    AddSearch.setOnClickListener(this);
    back.setOnClickListener(this);
    Add.setOnKeyListener(this);
    findViewById(R.id.default_postion).setOnClickListener(this);
  }
  
  @Override
  protected boolean isRouteDisplayed() {
    return false;
  }
  
  //地址轉換為經緯度 回傳
  private GeoPoint getGeoByAddress_local(String str_Search_Add) {
    // Returns null for a null address, when the Geocoder finds nothing, or when it throws
    // IOException. Otherwise it returns the first match in E6 integers.
    GeoPoint GP =null;
    if(str_Search_Add!=null){
      try {
        List<Address> listAddress = new Geocoder(this, Locale.getDefault()).getFromLocationName(str_Search_Add, 1);
        if(!listAddress.isEmpty()){
          Address adsLocation = listAddress.get(0);
          double latitudeE6 = adsLocation.getLatitude()*1E6;
          double longitudeE6 = adsLocation.getLongitude()*1E6;
         GP = new GeoPoint((int)latitudeE6,(int)longitudeE6);
        }else{
          Log.i(tag,"address GeoPoint Not found");
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return GP;
  }
  
  //google geo 地理編碼
  private GeoPoint getGeoByAddress_Google(final String str_Search_Add) {
      // Reset before the lookup so a failed search leaves no stale point. Callers here ignore the
      // return value; results reach the map through AddGP and GET_POI.
      add2gp = null;
      new Thread(){
        public void run() {
          super.run();
          sentMessage(show_Progress);
          try {
            // The search button stays disabled until Realse_Search is sent, on success, on a
            // non-OK status, on bad JSON and on a network error.
            sentMessage(LOCK_Search);
            URL url = new URL("http://maps.google.com/maps/api/geocode/json?address="+URLEncoder.encode(str_Search_Add)+"&sensor=false");
              URLConnection connection = url.openConnection();
              BufferedReader in = new BufferedReader(new InputStreamReader(
                      connection.getInputStream()));
              String inputLine;
              String jsonStr = "";
              while ((inputLine = in.readLine()) != null) {
              // Lines are joined with whitespace, which JSONObject skips, so the whole response
              // parses as one object.
              jsonStr +=inputLine +"\n\r";
              }
              in.close();
              try {
                JSONObject jsonObj =new JSONObject(jsonStr);
                String status = jsonObj.getString("status");
                // Any status other than OK counts as not found. On OK only the first result's
                // geometry location is used.
                if(status.equals("OK")){
                  JSONArray result =jsonObj.getJSONArray("results");
                  JSONObject firstResult = result.getJSONObject(0);
                  JSONObject geometry = firstResult.getJSONObject("geometry");
                  JSONObject location = geometry.getJSONObject("location");
                  double lat = location.getDouble("lat");
                  double lng = location.getDouble("lng");
                  add2gp = new GeoPoint((int)(lat*1E6),(int)(lng*1E6)); 
                  AddGP = add2gp; 
                  sentMessage(Move_Map);
                  getNearPoi(add2gp);
                  sentMessage(GET_POI);
                  // The pause keeps the dialog up for a second after the redraw request is sent.
                  Thread.sleep(1000);
                  sentMessage(dismiss_Progress);
                }else {
                  sentMessage(dismiss_Progress);
                  sentMessage(NOT_Found);
                }
                sentMessage(Realse_Search);
              } catch (JSONException e) {
                
              e.printStackTrace();
              sentMessage(dismiss_Progress);
              sentMessage(NOT_Found);
              sentMessage(Realse_Search);
              } catch (InterruptedException e) {
              e.printStackTrace();
              }
          } catch (MalformedURLException e) {
            e.printStackTrace();
          } catch (IOException e) {
            // A failed connection or read shows the network error toast instead of the not-found
            // one.
            e.printStackTrace();
            sentMessage(dismiss_Progress);
            sentMessage(NETWORK_ERR);
            sentMessage(Realse_Search);
          }
        };
      }.start();
    return add2gp;
  }
  private void getNearBy(){
    new Thread(){
      public void run() {
        super.run();
        sentMessage(show_Progress);
        try {
            // Copies TouchGP into a new AddGP on the worker, so Move_Map and the redraw use the
            // picked point.
            AddGP = new GeoPoint(TouchGP.getLatitudeE6(),TouchGP.getLongitudeE6());
            sentMessage(Move_Map);
            getNearPoi(AddGP);
            sentMessage(GET_POI);
            Thread.sleep(1000);
            sentMessage(dismiss_Progress);
          } catch (InterruptedException e) { 
          e.printStackTrace();
          }
      }
    }.start();
  }
  
  /**
   * Does nothing when given null; otherwise animates the camera to the point.
   */
  private void moveMap(GeoPoint GP) {
    if (GP != null) {
      mc.animateTo(GP) ;
    }
  }
//畫出目前位置
  private void drawME() {
    // Needs AddGP non-null; DRAW_ME is sent only after AddGP has been set.
    Local_GP = new GeoPoint(AddGP.getLatitudeE6(), AddGP.getLongitudeE6());
    overlayitem = new OverlayItem(Local_GP, "我的位置:", "緯度:" + String.valueOf(Local_GP.getLatitudeE6()) + "\n經度:"+ String.valueOf(Local_GP.getLongitudeE6()));
    itemizedOverlay.addOverlay(overlayitem);
    mapOverlays.add(itemizedOverlay);
  }
//畫路況marker及目前位置marker
  private void drawPoi() {
    Local_GP = new GeoPoint(AddGP.getLatitudeE6(),AddGP.getLongitudeE6());
    overlayitem = new OverlayItem(Local_GP, "我的位置:", "緯度:" + String.valueOf(Local_GP.getLatitudeE6()) + "\n經度:"+ String.valueOf(Local_GP.getLongitudeE6()));
    itemizedOverlay.addOverlay(overlayitem);
    mapOverlays.add(itemizedOverlay);
    // A category with a null or empty result is skipped, and its overlay is not added to the map
    // at all.
    if(poi_traffic!= null && poi_traffic.length>0){ 
      Local_GP_traffic = new GeoPoint[poi_traffic.length];
      overlayitem_traffic = new OverlayItem[poi_traffic.length];
      for(int i = 0;i<(poi_traffic.length);i++){
        Local_GP_traffic[i]= new GeoPoint((int)(poi_traffic[i].lat*1E6),(int)(poi_traffic[i].lon*1E6));
        // GetDistance returns metres, and dividing by 1000 gives km. For example, 1234.5 m becomes
        // 1.2345 and then 1.23 after double_3.
        distance =double_3(GetDistance(Local_GP_traffic[i], Local_GP)/1000);
        overlayitem_traffic[i] = new OverlayItem(Local_GP_traffic[i], "exp_sec: "+poi_traffic[i].expire_ts, "\n"+getResources().getString(R.string.distance)+":"+String.valueOf(distance)+"km");
        itemizedOverlay_traffic.addOverlay(overlayitem_traffic[i]); 
      }
      // Added once after the loop, so the overlay goes on the map once however many reports it
      // holds.
      mapOverlays.add(itemizedOverlay_traffic);
    }
    if(poi_trap!= null && poi_trap.length>0){ 
      Local_GP_radar = new GeoPoint[poi_trap.length];
      overlayitem_radar = new OverlayItem[poi_trap.length];
      for(int i = 0;i<(poi_trap.length);i++){
        Local_GP_radar[i]= new GeoPoint((int)(poi_trap[i].lat*1E6),(int)(poi_trap[i].lon*1E6));
        distance =double_3(GetDistance(Local_GP_radar[i], Local_GP)/1000);
        // Trap labels show the speed limit and direction. Traffic and police labels show the
        // expire_ts value instead.
        overlayitem_radar[i]= new OverlayItem(Local_GP_radar[i], "速限:"+poi_trap[i].spdlimit, "\n方向:"+ poi_trap[i].dir+"\n"+getResources().getString(R.string.distance)+":"+ String.valueOf(distance)+"km");
        itemizedOverlay_radar.addOverlay(overlayitem_radar[i]); 
      }
      mapOverlays.add(itemizedOverlay_radar);
    }
    if(poi_police!= null && poi_police.length>0){
      Local_GP_police = new GeoPoint[poi_police.length];
      overlayitem_police = new OverlayItem[poi_police.length];
      for(int i = 0;i<(poi_police.length);i++){
        Local_GP_police[i]= new GeoPoint((int)(poi_police[i].lat*1E6),(int)(poi_police[i].lon*1E6));
        distance =double_3(GetDistance(Local_GP_police[i], Local_GP)/1000);
        overlayitem_police[i] = new OverlayItem(Local_GP_police[i], "exp_sec: "+poi_police[i].expire_ts, "\n距離約:"+String.valueOf(distance)+"km");
        itemizedOverlay_polic.addOverlay(overlayitem_police[i]); 
      }
      mapOverlays.add(itemizedOverlay_polic);
    }
  }
  
  private void clearData(){
    itemizedOverlay.removeAllOverlay();
    itemizedOverlay_polic.removeAllOverlay();
    itemizedOverlay_radar.removeAllOverlay();
    itemizedOverlay_traffic.removeAllOverlay();
    // drawME and drawPoi add the overlays back, so each is on the map once.
    mapOverlays.removeAll(Arrays.asList(itemizedOverlay, itemizedOverlay_polic, itemizedOverlay_radar, itemizedOverlay_traffic));
  }
  
  /**
   * Makes three blocking EVO_request calls, so callers run it off the main thread. Each result is
   * kept for drawPoi and handed to the overlay with the matching type id.
   */
  private void getNearPoi(GeoPoint GP){
    //getnearby police
    poi_police = EVO_request.getNearBy(getUid(), String.valueOf(country), (GP.getLatitudeE6()/1E6), (GP.getLongitudeE6()/1E6), 3, mFirstDistance*3, mPoiItem, 0);
    itemizedOverlay_polic.setPOIdata(poi_police);
    //getnearby traffic
    poi_traffic = EVO_request.getNearBy(getUid(), String.valueOf(country), (GP.getLatitudeE6()/1E6), (GP.getLongitudeE6()/1E6), 2, mFirstDistance*3, mPoiItem, 0);
    itemizedOverlay_traffic.setPOIdata(poi_traffic);
    //getnearby trap
    poi_trap = EVO_request.getNearBy(getUid(), String.valueOf(country), (GP.getLatitudeE6()/1E6), (GP.getLongitudeE6()/1E6), 1, mFirstDistance*3, mPoiItem, 0);
    itemizedOverlay_radar.setPOIdata(poi_trap);
  }
  
  
  /**
   * Every call builds a new Message. myHandler handles them one at a time on the main thread, in
   * the order sent.
   */
  private void sentMessage(int message) {
    Message msg = new Message();
    msg.what = message;
    myHandler.sendMessage(msg);
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    // Back closes the activity with a fade. Other keys count only on key-down, so a single Enter
    // press starts a single search.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      finish();
      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
      if ((keyCode == KeyEvent.KEYCODE_ENTER) & (v.getId() == R.id.add)) {
        // Cleared first so listener refreshes skip fetching until the new lookup sets a point.
        AddGP = null;
        getGeoByAddress_Google(Add.getText().toString());
        // Returning true consumes the Enter key.
        return true;
      }
    }
    return false;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_back:
        finish();
        break;
      case R.id.btn_AddSearch:
        // Same search as pressing Enter, plus an analytics event carrying the typed text.
        AddGP = null;
        AnalyticsTracker.getInstance().trackEvent(this, "RandSearchButton",  Add.getText().toString());
        getGeoByAddress_Google(Add.getText().toString());
        break;
      case R.id.default_postion:
        // Recentres on AddGP; when no point has been picked, Move_Map does nothing.
        sentMessage(Move_Map);
        break;
      default:
        break;
    }
  }

  /**
   * Returns false so the detector does not claim the down event, and the MapView still receives
   * it.
   */
  @Override
  public boolean onDown(MotionEvent e) {
    return false;
  }
  
//default markere

  private void initDrawable() {
    drawable = this.getResources().getDrawable(R.drawable.mapicon_i);
    // The bounds span -w/2 to w horizontally and -h/2 to 0 vertically, so the image ends at the
    // point's y. For example, a 40×60 image gets the bounds -20, -30, 40, 0.
    drawable.setBounds( -drawable.getMinimumWidth() / 2,
        -drawable.getMinimumHeight() / 2,
        drawable.getMinimumWidth(), 0);
    drawable_gas = this.getResources().getDrawable(R.drawable.pin_gas);
    drawable_gas.setBounds( -drawable_gas.getMinimumWidth() / 2,
        -drawable_gas.getMinimumHeight() / 2,
        drawable_gas.getMinimumWidth(), 0); 
    drawable_police = this.getResources().getDrawable(R.drawable.pin_police);
    drawable_police.setBounds( -drawable_police.getMinimumWidth() / 2,
        -drawable_police.getMinimumHeight() / 2,
        drawable_police.getMinimumWidth(), 0); 
    drawable_traffic = this.getResources().getDrawable(R.drawable.pin_trafficjam);
    drawable_traffic.setBounds( -drawable_traffic.getMinimumWidth() / 2,
        -drawable_traffic.getMinimumHeight() / 2,
        drawable_traffic.getMinimumWidth(), 0); 
    drawable_radar = this.getResources().getDrawable(R.drawable.pin_stroboscope);
    drawable_radar.setBounds( -drawable_radar.getMinimumWidth() / 2,
        -drawable_radar.getMinimumHeight() / 2,
        drawable_radar.getMinimumWidth(), 0); 
  }
  
  /**
   * Uses the spherical law of cosines with an Earth radius of 6371 km, returning metres. For
   * example, points 0.01° of latitude apart give about 1112 m.
   */
  public double GetDistance(GeoPoint gp1, GeoPoint gp2) {
    double Lat1r = ConvertDegreeToRadians((double)gp1.getLatitudeE6()/1E6);
    double Lat2r = ConvertDegreeToRadians((double)gp2.getLatitudeE6()/1E6);
    double Long1r = ConvertDegreeToRadians((double)gp1.getLongitudeE6()/1E6);
    double Long2r = ConvertDegreeToRadians((double)gp2.getLongitudeE6()/1E6);

    double R = 6371.0;
    double d = Math.acos(Math.sin(Lat1r) * Math.sin(Lat2r) + Math.cos(Lat1r) * Math.cos(Lat2r) * Math.cos(Long2r - Long1r)) * R;
  
    // The km result is scaled to metres, and drawPoi divides by 1000 again to label in km.
    return (d * 1000);
  }
  private double ConvertDegreeToRadians(double degrees)
  {
    // Multiplies by pi/180, so 180 degrees gives pi radians.
    return 0.017453292519943295 * (degrees);
  }
  
  /**
   * Returns a boxed Double holding the rounded value, used for the km labels in drawPoi.
   */
  public Double double_3(double num) {  
  // "#.##" keeps at most two decimals and drops trailing zeros; for example 1.2 stays 1.2 and
  // 3.14159 becomes 3.14. US symbols write a dot in every locale, so parseDouble reads it back.
  DecimalFormat formatter = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));  
 
  String new_num = formatter.format(num);  
 
  return Double.parseDouble(new_num);  
  }   
   
  private String getImei() {
    // Reads the device identifier from TelephonyManager; the call needs the phone-state
    // permission.
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return tm.getDeviceId();
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    return false;
  }

  @Override
  public void onLongPress(MotionEvent e) {
    
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    return false;
  }
  
  @Override
  public void onShowPress(MotionEvent e) {
  }
  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    return false;
  }
}
