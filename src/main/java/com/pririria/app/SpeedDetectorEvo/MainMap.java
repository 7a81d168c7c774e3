/*
 * Wraps a Google Map for the main screen: it draws speed trap, police and traffic jam POIs as
 * markers, highlights the trap being warned about, moves the camera and shows the user's own
 * position. Main must be passed to initEvent before initView, because initView requests the map
 * asynchronously and onMapReady hands the map listeners and the ready map to that Main. Icons are
 * built only in onMapReady, so the add, mark and move methods need the map ready first. Each
 * category keeps a HashMap from poi_id to MarkerSet, and each added marker is also registered with
 * VoteMapItem.
 */
package com.pririria.app.SpeedDetectorEvo;

import android.location.Location;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pririria.app.speeddetector.api.MyPreferenceEvo;
import com.pririria.app.speeddetector.api.trap.EvoPoi;
import com.pririria.app.speeddetector.api.trap.TrapData;
import com.pririria.engine.HxLocation;

import java.util.HashMap;
import java.util.Iterator;

public class MainMap implements OnMapReadyCallback{

    private static String TAG = "MainMap";
    
    private HxLocation mHxLocation;
    private GoogleMap mMap;
    private UiSettings mUiSettings;
    private BitmapDescriptor mIconMyLocation;

    private BitmapDescriptor mIconTrap;
    private BitmapDescriptor mIconTrapNear;
    private BitmapDescriptor mIconPolice;
    private BitmapDescriptor mIconTrafficjam;
    private BitmapDescriptor mIconMyLocationEast;
    private BitmapDescriptor mIconMyLocationWest;
    private BitmapDescriptor mIconMyLocationNorth;
    private BitmapDescriptor mIconMyLocationSouth;

    /**
     * Snapshots taken once in onMapReady and not refreshed afterwards.
     */
    private CameraPosition mCameraPosition;
    private VoteMapItem mVoteMapItem;
 
    private SupportMapFragment mSupportMapFragment;
    private FragmentActivity mActivity;
    private Projection mProjection;

    private Main mListener;
    private Marker mMarkerOfMyLocation;
    
    /**
     * Holds the earliest time the next camera move may start, not the time of the last one; it is
     * 0 at first, so the first moveTo always runs.
     */
    private long mLastUpdateLocationTime;
    
    /**
     * Keyed by poi_id; with a duplicate poi_id in one batch, only the later MarkerSet stays under
     * that key.
     */
    private HashMap<Long, MarkerSet> mMarkersOfTrap = new HashMap<Long, MarkerSet>();
    private HashMap<Long, MarkerSet> mMarkersOfPolice = new HashMap<Long, MarkerSet>();
    private HashMap<Long, MarkerSet> mMarkersOfTraffic = new HashMap<Long, MarkerSet>();
    
    private Location mLastLocation;
    
    
    /**
     * The trap entry currently drawn with the near icon, or null when none is highlighted.
     */
    private  MainMap.MarkerSet mMarkerIsTrapWarning;
	/**
	 * Pairs a drawn marker with the POI it shows, so a marker can be removed or redrawn from the
	 * POI's id.
	 */
	class MarkerSet {
		private Marker mMarker;
		private int mType; // 1:測速照相，2:塞車，3:警察
		private EvoPoi mData;
		
		public EvoPoi getPoiData() {
			return mData;
		}
		
		public Marker getMarker() {
			return mMarker;
		}
		
		public int getType() {
			return mType;
		}
		
		public void setPoiData(EvoPoi data) {
			mData = data;
		}
		
		public void setMarker(Marker marker) {
			mMarker = marker;
		}
		
		public void setType(int type) {
			mType = type;
		}
	}
	
	public MainMap(FragmentActivity activity, int resId) {
	    mActivity = activity;
	    // The map itself is not obtained here; initView starts that.
	    mVoteMapItem = new VoteMapItem(activity);
    }

    /**
     * Returns one trap entry, the first in HashMap iteration order, and also records it as the
     * warned one; with no traps it returns the previous warned entry unchanged.
     */
    public MarkerSet getTestMarkerSet() {
	    for (MarkerSet ms : mMarkersOfTrap.values()) {
                mMarkerIsTrapWarning = ms;
                break;
            }
        return mMarkerIsTrapWarning;
	}
	
    // Trap
    public void addTrapPOIs(EvoPoi[] data) {
        // A null or empty array leaves the current trap markers as they are; only a non-empty
        // batch replaces them all.
        if (data != null && data.length > 0) {
            for (MarkerSet markerSet : mMarkersOfTrap.values())
                markerSet.getMarker().remove();
            mMarkersOfTrap.clear();
            
            int length = data.length;
            for (int i=0;i<length;i++) {
            	
            	 // Entries whose aplus is below mplus are not drawn: aplus 2 and mplus 5 give -3
            	 // and are skipped, while equal values are kept.
            	 if (data[i].aplus - data[i].mplus < 0 ) continue;
            	
                MarkerSet markerSet = new MarkerSet();
                long key = data[i].poi_id;
                // The 0.5, 0.5 anchor centres the trap icon on its point, unlike police and
                // traffic pins, which keep the default bottom-centre anchor.
                MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(data[i].lat, data[i].lon))
                    .title(String.valueOf(data[i].poi_id))
                    .icon(mIconTrap)
                    .anchor(0.5f, 0.5f);
                Marker marker = mMap.addMarker(markerOptions);
                markerSet.setMarker(marker);
                markerSet.setPoiData(data[i]);
                markerSet.setType(1);

                mMarkersOfTrap.put(key, markerSet);
                
                // Neither the replace step above nor the clear methods below remove this
                // VoteMapItem registration.
                mVoteMapItem.add(marker, data[i], 1);
            }
        }
    }   

    public void clearMarkerOfTrap() {
        for (MarkerSet markerSet : mMarkersOfTrap.values())
            markerSet.getMarker().remove();
        mMarkersOfTrap.clear();
    }
    
    public void clearMarkerOfTrapById(long key) {
    	if (mMarkersOfTrap.containsKey(key)) {
    		mMarkersOfTrap.get(key).getMarker().remove();
    		mMarkersOfTrap.remove(key);
    	}
    }
    
    /**
     * Restores any previously warned trap first, then redraws this trap with the near icon. If
     * poi_id is not among the drawn traps, nothing is drawn and no trap stays highlighted, because
     * the restore step already set mMarkerIsTrapWarning to null.
     */
    public void updateMarkerOfIsTrapWarning(TrapData data) {
    	if (data!= null) {
    		updateMarkerOfNotTrapWarning();
    		
    		long key = data.poi_id;
        	 if (mMarkersOfTrap.containsKey(key)) {
             	mMarkersOfTrap.get(key).getMarker().remove();
             	mMarkersOfTrap.remove(key);
             
             	// Position comes from the TrapData's location rather than the lat and lon fields
             	// used when the trap was first drawn.
             	LatLng latlng = new LatLng(data.getLocation().getLatitude(), data.getLocation().getLongitude());
             	MarkerOptions markerOptions = new MarkerOptions()
                     .position(latlng)
                     .title(String.valueOf(key))
                     .icon(mIconTrapNear)
                     .anchor(0.5f, 0.5f);
             	Marker marker = mMap.addMarker(markerOptions);
             	MarkerSet markerSet = new MarkerSet();
             	markerSet.setMarker(marker);
             	// The stored POI is now the TrapData itself, so the later restore reads its lat
             	// and lon.
             	markerSet.setPoiData(data);
             	markerSet.setType(1);
             	mMarkersOfTrap.put(data.poi_id, markerSet);
             	mMarkerIsTrapWarning = markerSet;
             }
    	}
    }
    
    /**
     * Same steps as updateMarkerOfIsTrapWarning but for a plain EvoPoi; the near marker gets no
     * title and the default anchor.
     */
    public void testUpdateMarkerOfIsTrapWarning(EvoPoi data) {
    	if (data != null) {
    		updateMarkerOfNotTrapWarning();
    		
    		long key = data.poi_id;
        	 if (mMarkersOfTrap.containsKey(key)) {
             	mMarkersOfTrap.get(key).getMarker().remove();
             	mMarkersOfTrap.remove(key);
             	
             	LatLng latlng = new LatLng(data.lat, data.lon);
             	MarkerOptions markerOptions = new MarkerOptions()
                     .position(latlng)
                     .icon(mIconTrapNear);
             	Marker marker = mMap.addMarker(markerOptions);
             	MarkerSet markerSet = new MarkerSet();
             	markerSet.setMarker(marker);
             	markerSet.setPoiData(data);
             	markerSet.setType(1);
             	mMarkersOfTrap.put(data.poi_id, markerSet);
             	mMarkerIsTrapWarning = markerSet;
             }
    	}
    }
    
    public void updateMarkerOfNotTrapWarning() {
    	if (mMarkerIsTrapWarning != null) {
    		// put the warned trap back with its normal icon
    		long key = mMarkerIsTrapWarning.getPoiData().poi_id;
    		if (mMarkersOfTrap.get(key) == mMarkerIsTrapWarning) {
               	mMarkersOfTrap.get(key).getMarker().remove();
               	mMarkersOfTrap.remove(key);
        	// The normal marker is re-added only while the warned one is still on the map, not
        	// after clearMarkerOfTrap or a new batch.
        	EvoPoi data = mMarkerIsTrapWarning.getPoiData();
        	LatLng latlng = new LatLng(data.lat, data.lon);
           	MarkerOptions markerOptions = new MarkerOptions()
                   .position(latlng)
                   .title(String.valueOf(key))
                   .icon(mIconTrap)
                   .anchor(0.5f, 0.5f);
           	Marker marker = mMap.addMarker(markerOptions);
           	MarkerSet markerSet = new MarkerSet();
           	markerSet.setMarker(marker);
           	markerSet.setPoiData(data);
           	markerSet.setType(1);
        	mMarkersOfTrap.put(data.poi_id, markerSet);
            }
        	// Cleared whether or not a marker was redrawn.
        	mMarkerIsTrapWarning = null;
    	}
    }
    
    // Police
    public void addPolicePOIs(EvoPoi[] data) {
        // Same replace-all rule as for traps, but every entry is drawn, with no aplus and mplus
        // filter.
        if (data != null && data.length > 0) {
            for (MarkerSet markerSet : mMarkersOfPolice.values())
                markerSet.getMarker().remove();
            mMarkersOfPolice.clear();
            
            int length = data.length;
            for (int i=0;i<length;i++) {
                MarkerSet markerSet = new MarkerSet();
                long key = data[i].poi_id;
                MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(data[i].lat, data[i].lon))
                    .title(String.valueOf(data[i].poi_id))
                    .icon(mIconPolice);
                Marker marker = mMap.addMarker(markerOptions);
                markerSet.setMarker(marker);
                markerSet.setPoiData(data[i]);
                markerSet.setType(3);
                
                mMarkersOfPolice.put(key, markerSet);
                
                mVoteMapItem.add(marker, data[i], 3);
            }
        }
    }   

    public void clearMarkerOfPolice() {
        for (MarkerSet markerSet : mMarkersOfPolice.values())
            markerSet.getMarker().remove();
        mMarkersOfPolice.clear();
    }
    
    public void clearMarkerOfPoliceById(long key) {
    	if (mMarkersOfPolice.containsKey(key)) {
    		mMarkersOfPolice.get(key).getMarker().remove();
    		mMarkersOfPolice.remove(key);
    	}
    }
    
    public VoteMapItem getVoteMapItem() {
       return mVoteMapItem; 
    }
    
    
    // Traffic
    public void addTrafficPOIs(EvoPoi[] data) {
        // Replaces all traffic markers only for a non-empty batch, drawing every entry with type
        // 2.
        if (data != null && data.length > 0) {
            for (MarkerSet markerSet : mMarkersOfTraffic.values())
                markerSet.getMarker().remove();
            mMarkersOfTraffic.clear();
            
            int length = data.length;
            for (int i=0;i<length;i++) {
                MarkerSet markerSet = new MarkerSet();
                long key = data[i].poi_id;
                MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(data[i].lat, data[i].lon))
                    .title(String.valueOf(data[i].poi_id))
                    .icon(mIconTrafficjam);
                Marker marker = mMap.addMarker(markerOptions);
                markerSet.setMarker(marker);
                markerSet.setPoiData(data[i]);
                markerSet.setType(2);
                
                mMarkersOfTraffic.put(key, markerSet);
                
                mVoteMapItem.add(marker, data[i], 2);
            }
        }
    }
    
    
    
    public void clearMarkerOfTraffic() {
        for (MarkerSet markerSet : mMarkersOfTraffic.values())
            markerSet.getMarker().remove();
        mMarkersOfTraffic.clear();
    }

    public void clearMarkerOfTrafficById(long key) {
    	if (mMarkersOfTraffic.containsKey(key)) {
    		mMarkersOfTraffic.get(key).getMarker().remove();
    		mMarkersOfTraffic.remove(key);
    	}
    }

    /**
     * Still returns null before onMapReady; the log line is the only signal.
     */
    public GoogleMap getMap() {
        if (mMap == null)
            Log.e(TAG, "getMap but mMap is null!");
        return mMap;
    }
    
	/**
	 * Builds every icon here, so no marker method can work before this runs. mListener must
	 * already be set by initEvent, since it receives the marker, info window, camera and map click
	 * callbacks and is dereferenced below.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		Log.d(TAG, "onMapReady");
		mMap = googleMap;
		mUiSettings = mMap.getUiSettings();
		mCameraPosition = mMap.getCameraPosition();
		mProjection = mMap.getProjection();

		mUiSettings.setMyLocationButtonEnabled(true);
        mUiSettings.setCompassEnabled(true);
        mUiSettings.setZoomControlsEnabled(false);
        mUiSettings.setAllGesturesEnabled(true);
        mUiSettings.setScrollGesturesEnabled(true);
        mUiSettings.setZoomGesturesEnabled(true);
        mUiSettings.setRotateGesturesEnabled(true);
        
        mIconMyLocation = BitmapDescriptorFactory.fromResource(R.drawable.mapicon_i);
        mIconMyLocationEast = BitmapDescriptorFactory.fromResource(R.drawable.mapicon_i_east);
        mIconMyLocationWest = BitmapDescriptorFactory.fromResource(R.drawable.mapicon_i_west);
        mIconMyLocationNorth = BitmapDescriptorFactory.fromResource(R.drawable.mapicon_i_north);
        mIconMyLocationSouth = BitmapDescriptorFactory.fromResource(R.drawable.mapicon_i_south);

        mIconPolice = BitmapDescriptorFactory.fromResource(R.drawable.pin_police);
        mIconTrafficjam = BitmapDescriptorFactory.fromResource(R.drawable.pin_trafficjam);
        mIconTrap = BitmapDescriptorFactory.fromResource(R.drawable.pin_stroboscope);
        mIconTrapNear = BitmapDescriptorFactory.fromResource(R.drawable.pin_stroboscope_near);
        
        mMap.setOnMarkerClickListener(mListener);
        mMap.setOnInfoWindowClickListener(mListener);
        mMap.setOnCameraChangeListener(mListener);
        mMap.setOnMapClickListener(mListener);
        mListener.onMapReady(mMap);
		
	}
	
    /**
     * Needs a SupportMapFragment with id map in the activity's layout; onMapReady is called back
     * later, not during this call.
     */
    public void initView() {
        mSupportMapFragment = (SupportMapFragment) mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mSupportMapFragment.getMapAsync(this);
    }

    public void initEvent(final Main listener) {
        mListener = listener;
    }
    
    /**
     * Stores the position and hands its coordinates to VoteMapItem.
     */
    public void setHxLocation(HxLocation location) {
        mHxLocation = location;
        mVoteMapItem.setNowLocation(location.getLatitude(), location.getLongitude());
    }

	/**
	 * Throttles camera moves to one per 5 seconds: a call at 10 000 ms animates and sets the gate
	 * to 15 000, calls up to and including 15 000 are dropped without invoking the callback, and a
	 * call at 15 001 animates again.
	 */
	public void moveTo(CameraPosition cameraPosition, GoogleMap.CancelableCallback callback) {
        if (mLastUpdateLocationTime < System.currentTimeMillis()) {
            mLastUpdateLocationTime = System.currentTimeMillis() + 5000;
            // With the viewport preference set, bearing and tilt are reset to 0, giving a flat
            // north-up view; zoom and target are kept.
            if (MyPreferenceEvo.getViewport(mActivity)) {
            	CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder(cameraPosition);
            	cameraPositionBuilder.bearing(0);
            	cameraPositionBuilder.tilt(0);
            	cameraPosition = cameraPositionBuilder.build();
            }
            // The animation takes 2000 ms, inside the 5000 ms gate, so moveTo never starts another
            // move while this one is still running.
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, callback);
        }
    }

    public void moveNow() {
    }
    
    /**
     * Adds the marker on the first call and afterwards only moves it, so one own-position marker
     * exists; onMapReady must have run first.
     */
    public void markerOnMyLocation(double lat, double lon) {
    	LatLng latlng = new LatLng(lat, lon);
    	if (mMarkerOfMyLocation == null ) {
    		MarkerOptions options = new MarkerOptions()
			.position(latlng)
			.icon(mIconMyLocation);
    		mMarkerOfMyLocation = mMap.addMarker(options);
    	} else {
    		mMarkerOfMyLocation.setPosition(latlng);
    	}
    }
}
