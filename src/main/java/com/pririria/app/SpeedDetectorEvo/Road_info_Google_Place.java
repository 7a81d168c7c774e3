/*
 * Shows a map centred on the user's position with nearby points of interest of one type, each
 * labelled with its distance from the user. onCreate reads the position, type and country, builds
 * the map and icons, then fetches points on a worker thread: EvoPoiRequest when country is 466,
 * EVO_request.getGooglePOI otherwise. The worker stores the result in a field and sends message
 * codes to myHandler, which shows and dismisses the wait dialog, draws the markers into overlays
 * and pans the map. GetDistance and double_3 turn each point's position into the "x.xx km" text of
 * its marker.
 */
package com.pririria.app.SpeedDetectorEvo;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.pririria.app.speeddetector.api.EVO_request;
import com.pririria.app.speeddetector.api.MyPreferenceEvo;
import com.pririria.app.speeddetector.api.trap.EvoPoi;
import com.pririria.app.speeddetector.api.trap.EvoPoiRequest;
import com.pririria.engine.HxLocation;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 
 * Public Road information 公路資訊
 * 
 */
@SuppressLint("HandlerLeak")
public class Road_info_Google_Place extends MapActivity implements View.OnClickListener {
    // 可以幫我取得目前位置Overlay
    private List<Overlay> mapOverlays;
    /**
     * drawable marks the user's own position; drawable_poi is chosen by typeId in initDrawable and
     * marks every point of interest.
     */
    private Drawable drawable, drawable_poi;
    // 一般case
    private MapItemizedOverlay itemizedOverlay;

    // 自已的map
    private MapView mapView;
    /**
     * Sets the starting zoom in initView and pans to lat/lon when Move_Map is handled.
     */
    private MapController mc;

    private OverlayItem overlayitem, overlayitem_poi[];
    /**
     * Only one of these two point overlays is created, by country in inititemizedOverlay, and
     * every later use checks country the same way.
     */
    private GooglePlace_MapItemizedOverlay itemizedOverlay_poi;
    private VoteMapItemizedOverlay itemizedoverlay_poi_taiwan;

    // 現在位置
    private GeoPoint Local_GP, Local_GP_poi[];

    /**
     * Degrees, -1.0 until readBundle replaces them; drawMyLocation and Move_Map turn them into
     * microdegree GeoPoints.
     */
    private double lat = -1.0, lon = -1.0;

    private ProgressDialog dialog;

    /**
     * country comes from the saved preference, typeId from the intent extra; both pick the branch,
     * icon and request used below.
     */
    private int country = -1, typeId = -1;
    /**
     * Values for Message.what in myHandler (the codes only need to be distinct), plus the starting
     * zoom level.
     */
    private final int SHOW_wait = 1003, Dis_wait = 1004, Draw_poi = 1005, INITIAL_ZOOM_LEVLE = 17,
            UPDATE_MAP = 257, SHOW_EXPLAIN = 258, Move_Map = 259, Draw_poiTaiwan = 260;
    private Button back;
    /**
     * Written by the worker thread before it sends the draw message, then read by the handler, so
     * a draw never sees an earlier result.
     */
    private EvoPoi poi[], poiTaiwan[];

    /**
     * Steps run in dependency order: readBundle sets lat, lon, typeId and country; initView
     * creates mapView; initDrawable picks icons by typeId; inititemizedOverlay needs all of these.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.poi_google_place);

        // Read before any change so that setting 3 keeps the orientation already requested.
        int currentOrientation = getRequestedOrientation();

        switch (MyPreferenceEvo.getScreenFlip(this)) {
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case 3:
                setRequestedOrientation(currentOrientation);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
        readBundle();
        initView();
        initEvent();
        initDrawable();
        inititemizedOverlay();
        // While this screen is in front, the volume keys change the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (country == 466) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // The handler's queue keeps send order, so the dialog opens before the draw
                    // message and Dis_wait is handled only after the markers are drawn.
                    sentMessage(SHOW_wait);
                    EvoPoiRequest r = new EvoPoiRequest(getUid(), getcountry(),
                            lat, lon, typeId, 3000, 80, 0);
                    r.setListener(new EvoPoiRequest.EvoPoiRequestListener() {
                        @Override
                        public void onSucess(EvoPoi[] pois) {
                            poiTaiwan = pois;
                            sentMessage(Draw_poiTaiwan);
                            sentMessage(Dis_wait);
                        }

                        @Override
                        public void onError() {
                            // As with no results: only the location marker, and the wait dialog closes.
                            sentMessage(Draw_poiTaiwan);
                            sentMessage(Dis_wait);
                        }
                    });
                    // run is called directly, so the request runs on this worker thread rather
                    // than the UI thread.
                    r.run();
                }
            }.start();
        } else {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    sentMessage(SHOW_wait);
                    // The result may be null or empty; DrawPOI then shows only the user's marker.
                    poi = showOtherPoi(typeId);
                    sentMessage(Draw_poi);
                    sentMessage(Dis_wait);
                }
            }.start();
        }
    }

    private void drawMyLocation() {
        // Local Location
        Local_GP = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));

        // add my current location to the itemizedOverlay
        overlayitem = new OverlayItem(
                Local_GP,
                "我的位置:",
                "緯度:"
                        + String.valueOf(Local_GP.getLatitudeE6())
                        + "\n經度:"
                        + String.valueOf(Local_GP.getLongitudeE6()));
        itemizedOverlay.addOverlay(overlayitem);
        // Adding to mapOverlays, the map's own overlay list, is what puts the marker on screen.
        mapOverlays.add(itemizedOverlay);

    }

    private void inititemizedOverlay() {

        // The map's live overlay list, so later adds change what is drawn.
        mapOverlays = mapView.getOverlays();

        // 可以幫我取得目前位置點的Overlay
        itemizedOverlay = new MapItemizedOverlay(drawable, this);
        if (country == 466) {
            // The vote overlay also gets typeId and the user's position.
            itemizedoverlay_poi_taiwan = new VoteMapItemizedOverlay(
                    drawable_poi, this);
            itemizedoverlay_poi_taiwan.setTypeId(typeId);
            itemizedoverlay_poi_taiwan.setNowLocation(lat, lon);
        } else {
            itemizedOverlay_poi = new GooglePlace_MapItemizedOverlay(
                    drawable_poi, this, typeId);
        }
    }

    private void initDrawable() {
        drawable = this.getResources().getDrawable(R.drawable.mapicon_i);
        // The bottom edge sits at 0, so the icon is drawn above its anchor point; width 40 and
        // height 60 give bounds (-20, -30, 40, 0).
        drawable.setBounds(-drawable.getMinimumWidth() / 2,
                -drawable.getMinimumHeight() / 2, drawable.getMinimumWidth(), 0);

        // Only typeIds 4, 5 and 7 to 12 pick an icon, and the setBounds call below reads
        // drawable_poi, so typeId is expected to be one of these.
        switch (typeId) {
            case 4:
                drawable_poi = getResources().getDrawable(R.drawable.pin_bank);
                break;
            case 5:
                drawable_poi = getResources().getDrawable(R.drawable.pin_hospital);
                break;
            case 7:
                drawable_poi = getResources().getDrawable(R.drawable.pin_gas);
                break;
            case 8:
                drawable_poi = getResources().getDrawable(R.drawable.pin_hotel);
                break;
            case 9:
                drawable_poi = getResources().getDrawable(R.drawable.pin_park);
                break;
            case 10:
                drawable_poi = getResources().getDrawable(R.drawable.pin_atm);
                break;
            case 11:
                drawable_poi = getResources().getDrawable(R.drawable.pin_carwash);
                break;
            case 12:
                drawable_poi = getResources().getDrawable(R.drawable.pin_convenience_stores);
                break;
        }
        drawable_poi.setBounds(-drawable_poi.getMinimumWidth() / 2,
                -drawable_poi.getMinimumHeight() / 2, drawable_poi.getMinimumWidth(), 0);
    }

    /**
     * 繪製 POI
     */
    private void DrawPOI(EvoPoi[] poi, int type_id) {
        clearMeData();
        // Must come before the loop: GetDistance measures from Local_GP, which drawMyLocation
        // sets.
        drawMyLocation();
        // With a null or empty array only the user's marker is drawn.
        if ((poi != null)
                && (poi.length > 0)) {
            clearReportData();
            Local_GP_poi = new GeoPoint[poi.length];
            overlayitem_poi = new OverlayItem[poi.length];
            for (int j = 0; j < poi.length; j++) {
                Local_GP_poi[j] = new GeoPoint(
                        (int) (poi[j].lat * 1E6),
                        (int) (poi[j].lon * 1E6));
                overlayitem_poi[j] = new OverlayItem(
                        Local_GP_poi[j],
                        poi[j].name + "\n"
                                + getResources().getString(R.string.distance) + ":"
                                + double_3(GetDistance(Local_GP_poi[j], Local_GP) / 1000)
                                + " km",
                        poi[j].reference);
                itemizedOverlay_poi.addOverlay(overlayitem_poi[j]);
            }
            // POI overlay is added after the location overlay, so it is drawn on top.
            mapOverlays.add(itemizedOverlay_poi);
        }
        mapView.invalidate();
    }

    /**
     * The Taiwan points of EvoPoiRequest go to the vote overlay, which shows a tapped one's details.
     */
    private void DrawPOITaiwan(EvoPoi[] poi, int type_id) {
        // The vote overlay receives the whole array, null included, before any items are added.
        itemizedoverlay_poi_taiwan.setPOIdata(poi);
        clearMeData();
        drawMyLocation();
        if ((poi != null)
                && (poi.length > 0)) {
            clearReportData();
            Local_GP_poi = new GeoPoint[poi.length];
            overlayitem_poi = new OverlayItem[poi.length];
            for (int j = 0; j < poi.length; j++) {
                Local_GP_poi[j] = new GeoPoint(
                        (int) (poi[j].lat * 1E6),
                        (int) (poi[j].lon * 1E6));
                overlayitem_poi[j] = new OverlayItem(
                        Local_GP_poi[j],
                        poi[j].poi_name + "\n"
                                + getResources().getString(R.string.distance)
                                + double_3(GetDistance(Local_GP_poi[j], Local_GP) / 1000) + " km",
                        poi[j].poi_addr + "\n"
                                + poi[j].poi_phone[0]);
                itemizedoverlay_poi_taiwan.addOverlay(overlayitem_poi[j]);
            }
            mapOverlays.add(itemizedoverlay_poi_taiwan);
        }
        mapView.invalidate();
    }

    /*
     * 清除目前位置圖層資料（台灣則清除 POI 圖層）
     */
    private void clearMeData() {
        // For country 466 the location marker is not cleared here; the point overlay is cleared
        // instead.
        if (country == 466) {
            itemizedoverlay_poi_taiwan.removeAllOverlay();
        } else {
            itemizedOverlay.removeAllOverlay();
        }
    }

    /*
     * 清除事件點資料
     */
    private void clearReportData() {
        if (country == 466) {
            itemizedoverlay_poi_taiwan.removeAllOverlay();
        } else {
            itemizedOverlay_poi.removeAllOverlay();
        }
    }

    /**
     * Google POI Place
     */
    private EvoPoi[] showOtherPoi(int poi_type) {
        // Returns its result directly, so it is called from the worker thread in onCreate.
        return EVO_request.getGooglePOI(this,
                lat,
                lon,
                typeId,
                country);
    }

    private String getcountry() {
        return MyPreferenceEvo.getCountry(this);
    }

    private String getUid() {
        return MyPreferenceEvo.getUid(this);
    }

    private void readBundle() {
        Bundle bundle = this.getIntent().getExtras();

        // 沒有有效位置時改用 GPS 位置
        HxLocation gaGpsLoc = ((MyApp) getApplicationContext()).getHxLocation();
        // A null location or exactly (0, 0) counts as no fix. Then the GPS location is read once,
        // and without one the "lat" and "lon" extras are used.
        if (gaGpsLoc == null
                || (gaGpsLoc.getLatitude() == 0 && gaGpsLoc.getLongitude() == 0)) {
            Location gps = ((MyApp) getApplicationContext()).getGpsLocation();
            // Falls back to the GPS fix and, without one, to the intent's "lat" and "lon" extras,
            // each converted to microdegrees for HxLocation.
            gaGpsLoc = gps == null ? new HxLocation((int) (bundle.getDouble("lat") * 1E6), (int) (bundle.getDouble("lon") * 1E6))
                    : new HxLocation((int) (gps.getLatitude() * 1E6), (int) (gps.getLongitude() * 1E6));
        }
        lat = gaGpsLoc.getLatitude();
        lon = gaGpsLoc.getLongitude();
        // Bundle.getInt returns 0 when the extra is missing.
        this.typeId = bundle.getInt("typeId");
        // Integer.parseInt throws NumberFormatException if the saved country is not a number.
        country = Integer.parseInt(MyPreferenceEvo.getCountry(this));
    }

    private void showDialog(String message) {
        dialog = new ProgressDialog(this);
        dialog.setCancelable(true);
        dialog.setMessage(message);
        dialog.show();
    }

    private void initView() {
        mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);
        mapView.setTraffic(false);
        mapView.setSatellite(false);
        // Posted so the redraw happens after the view has been laid out.
        mapView.post(new Runnable() {
            public void run() {
                mapView.invalidate();
            }
        });

        mc = mapView.getController();
        // The map stays at this zoom until the user changes it with the built-in controls.
        mc.setZoom(INITIAL_ZOOM_LEVLE);
        back = (Button) findViewById(R.id.poi_map_back);
    }

    private void initEvent() {
        back.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.poi_map_back:
                finish();
                break;
        }
    }

    /**
     * MapActivity requires this; no route is shown on this map.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * handle
     */
    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {
        // The Handler was created on the UI thread, so drawing and dialogs run there even though
        // the messages come from worker threads.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_wait:
                    /* SHOW */
                    dialog = ProgressDialog.show(Road_info_Google_Place.this,
                            "",
                            getResources().getString(R.string.wait),
                            true);
                    break;
                case Dis_wait:
                    /* DISSMISS */
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    break;
                case Draw_poi:
                    // Queued, so the pan runs after this draw finishes.
                    sentMessage(Move_Map);
                    DrawPOI(poi, typeId);
                    break;
                case UPDATE_MAP:
                    mapView.invalidate();
                    break;
                case Draw_poiTaiwan:
                	sentMessage(Move_Map);
                    DrawPOITaiwan(poiTaiwan, typeId);
                case Move_Map:
                    // Centres the map on the user's position, not on the points.
                    mc.animateTo(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)));
                    break;
            }
            // Passes the message on to the base Handler after the switch.
            super.handleMessage(msg);
        }
    };

    /**
     * Callable from any thread; handleMessage runs on the thread that owns myHandler.
     */
    private void sentMessage(int message) {
        Message msg = new Message();
        msg.what = message;
        myHandler.sendMessage(msg);
    }

    /*
     * GetDistance() => 取得Cur.Location & Desc.Location之間的距離
     */
    public double GetDistance(GeoPoint gp1, GeoPoint gp2) {
        // Microdegrees back to degrees, then to radians for the trigonometry.
        double latitude1 = ConvertDegreeToRadians(gp1.getLatitudeE6() / 1e6);
        double latitude2 = ConvertDegreeToRadians(gp2.getLatitudeE6() / 1e6);
        double longitude1 = ConvertDegreeToRadians(gp1.getLongitudeE6() / 1e6);
        double longitude2 = ConvertDegreeToRadians(gp2.getLongitudeE6() / 1e6);

        double R = 6371; // 地球半徑
        // Spherical law of cosines on a 6371 km sphere. Two points at the same longitude and 0.01°
        // of latitude apart give 0.01 × π/180 = 1.745e-4 rad, × 6371 ≈ 1.112 km; identical points
        // give acos(1) = 0.
        double d = Math.acos(Math.sin(latitude1) * Math.sin(latitude2) + Math.cos(latitude1)
                * Math.cos(latitude2) * Math.cos(longitude2 - longitude1))
                * R;
        // Kilometres to metres; 1.112 km returns 1112.
        return d * 1000L;
    }

    /*
     * ConvertDegreeToRadians() => 角度轉弧度
     */
    private double ConvertDegreeToRadians(double degrees) {
        // 180° returns π.
        return (Math.PI / 180) * degrees;
    }

    // 小數點最多兩位
    public String double_3(double num) {
        // 建立一個格式化類別的物件，並給予參數「#.##」
        DecimalFormat formatter = new DecimalFormat("#.##");
        // Uses the default locale's symbols; 1.112 becomes "1.11" and 2.0 becomes "2", since "#"
        // drops trailing zeros.
        return formatter.format(num);
    }

}
