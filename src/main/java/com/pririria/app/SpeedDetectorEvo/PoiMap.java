/*
 * Shows a map of nearby points of interest for the category picked in a gallery strip, loaded page
 * by page from a network service. A category selection or a "more" click runs showPOI on a worker
 * thread, which appends the fetched page to an accumulated list under POI_LOCK and then posts
 * messages to mHandler. The handler runs on the main thread and draws the markers, moves the map,
 * and shows or hides the wait dialog, the "more" button and the sub-category spinner. When
 * mCountry is 466, the EVO_request nearby calls and VoteMapItemizedOverlay are used; any other
 * value uses getGooglePOI and GooglePlace_MapItemizedOverlay.
 */
package com.pririria.app.SpeedDetectorEvo;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.adlocus.AdLocusLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.speeddetector.api.EVO_request;
import com.pririria.app.speeddetector.api.MyPreferenceEvo;
import com.pririria.app.speeddetector.api.trap.EvoPoi;
import com.pririria.engine.HxLocation;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Activity that owns the map, the category gallery, the sub-category filter spinner and the worker
 * threads that fetch each page.
 */
@SuppressLint("HandlerLeak")
public class PoiMap extends MapActivity implements View.OnClickListener,
		MultiSelectedSpinner.MultiSelectedSpinnerListener, GestureDetector.OnGestureListener {

	private Gallery mGalleryPoi = null;
	private PoiList mPoiList = null;
	private MapView mapView = null;
	private Button mBtnMore = null;
	private Button mBtnBack = null;
	private ImageView mBtnMyPos = null;
	private LinearLayout mAdLocus = null;
	private ProgressDialog mDialog = null;
	private GeoPoint mMyGeoPoint;
	/**
	 * Zoom level set once in setViewParams; later zooming comes from double taps or the MapView
	 * itself.
	 */
	private final int INITIAL_ZOOM_LEVEL = 17;

	private final static int PAGE_LIMIT_AMOUNT = 10;
	/**
	 * Zero-based page index passed to each request; reset to 0 on a category selection and raised
	 * by one per "more" click.
	 */
	private int mPage = 0;
	/**
	 * -1 until setViewParams parses the country preference; the value 466 picks the EVO data path
	 * and overlay, any other value the Google path.
	 */
	private int mCountry = -1;
	private double mLat = 0;
	private double mLon = 0;
	private String mUid = null;
	private List<Overlay> mapViewOverlays = null;
	private MapItemizedOverlay mapViewItemOverlay = null;
	private GooglePlace_MapItemizedOverlay mapViewItemOverlayPoi = null;
	private VoteMapItemizedOverlay mapViewItemOverlayTaiwanPoi = null;
	/**
	 * Array snapshot of mGPoiList, rebuilt after each page so the handler and the filter read a
	 * fixed set while the list keeps growing.
	 */
	private EvoPoi[] mPoi = null;
	private EvoPoi[] mTaiwanPoi = null;
	/**
	 * Pages accumulated for the current category; cleared under POI_LOCK when a new category is
	 * selected.
	 */
	private List<EvoPoi> mGPoiList = null;
	private List<EvoPoi> mTwPoiList = null;

	/**
	 * Distinct non-empty labels from the accumulated POIs, in first-seen order; index i matches
	 * entry i of the spinner's selection array.
	 */
	private List<String> mFilterCategory = null;
	private MultiSelectedSpinner mSpinner = null;
	private ArrayList<EvoPoi> mFilterPoi = null;
	private ArrayList<EvoPoi> mFilterTaiwanPoi = null;

	private Drawable mDrawMy = null;
	private Drawable mDrawPoi = null;
	private MapController mapViewCtrller = null;

	/**
	 * Static, so the last chosen category carries over to later instances of this activity; starts
	 * at gas station.
	 */
	private static int mTypeId = PoiMap.POI_TYPE_GAS_STATION;
	public static final int POI_TYPE_LOVE = 13;
	private static final int POI_TYPE_PARKING = 9;
	private static final int POI_TYPE_HOSPITAL = 5;
	private static final int POI_TYPE_GAS_STATION = 7;
	private static final int POI_TYPE_BANK = 4;
	private static final int POI_TYPE_ATM = 10;
	private static final int POI_TYPE_HOTEL = 8;
	private static final int POI_TYPE_VEHICLE_COSMETOLOGY = 11;
	private static final int POI_TYPE_STORE = 12;
	/**
	 * Serialises creating, showing and hiding the single wait dialog.
	 */
	private final Object DIALOG_LOCK = new Object();
	/** Guards the POI lists and mSelection between showPOI's threads and a category selection. */
	private final Object POI_LOCK = new Object();
	/** Counts category selections, so that a request begun for an earlier one drops its result. */
	private int mSelection = 0;

	/**
	 * Ordered to match the icons and labels given to PoiList in setViewParams, so a gallery
	 * position maps to the category shown there.
	 */
	private int[] PoiTypeId = new int[] { POI_TYPE_GAS_STATION,
			POI_TYPE_PARKING, POI_TYPE_HOSPITAL, POI_TYPE_STORE, POI_TYPE_LOVE,
			POI_TYPE_BANK, POI_TYPE_ATM, POI_TYPE_HOTEL,
			POI_TYPE_VEHICLE_COSMETOLOGY };

	private static final int MESSAGE_WAIT_SHOW = 4097;
	private static final int MESSAGE_WAIT_DISMISS = 4098;
	private static final int MESSAGE_MAP_MOVE = 4099;
	private static final int MESSAGE_MAP_UPDATE = 4100;
	private static final int MESSAGE_DRAW_POI = 4101;
	private static final int MESSAGE_DRAW_POI_TAIWAN = 4102;
	private static final int MESSAGE_FILTRATION = 4103;
	private static final int MESSAGE_FILTRATION_INVISIBLE = 4104;
	private static final int MESSAGE_MORE_VISIBLE = 4105;
	private static final int MESSAGE_MORE_INVISIBLE = 4112;
	private static final int MESSAGE_DRAW_GOOGLE_POI = 4114;
	private static final int MESSAGE_NO_DATA = 4113;

	/**
	 * Lets the back key close the activity while the non-cancelable wait dialog is up; returning
	 * false leaves the event to normal handling.
	 */
	final private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				PoiMap.this.finish();
				PoiMap.this.overridePendingTransition(
						android.R.anim.fade_in, android.R.anim.fade_out);
			}
			return false;
		}
	};

	/**
	 * Built with the no-argument constructor during activity construction, so it is bound to the
	 * main looper and every case below runs on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_MAP_UPDATE:
				if (mapView != null) {
					mapView.invalidate();
				}
				break;
			case MESSAGE_WAIT_SHOW:
				synchronized (DIALOG_LOCK) {
					try {
						if (mDialog == null) {
							// The dialog is created lazily once and reused; later shows hide it
							// first so show() restarts it.
							mDialog = ProgressDialog.show(PoiMap.this, "",
									getResources().getString(R.string.wait),
									true);
							mDialog.setCancelable(false);
							mDialog.setOnKeyListener(keyListener);
						}

						if (mDialog.isShowing()) {
							mDialog.hide();
						}

						mDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case MESSAGE_WAIT_DISMISS:
				synchronized (DIALOG_LOCK) {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.hide();
					}
				}
				break;
			/* For MyPos animteTo() */
			case MESSAGE_MAP_MOVE:
				// Degrees are scaled by 1E6 and truncated toward zero to fit GeoPoint's integer
				// microdegrees, e.g. 25.5 becomes 25500000.
				mapViewCtrller.animateTo(new GeoPoint((int) (mLat * 1E6),
						(int) (mLon * 1E6)));
				break;
			case MESSAGE_DRAW_POI:
				// MAP_MOVE is only queued here, so the markers are drawn first and the map
				// animates afterwards.
				sendMsg(MESSAGE_MAP_MOVE);
				DrawPOI(mPoi);
				break;
			case MESSAGE_DRAW_GOOGLE_POI:
				sendMsg(MESSAGE_MAP_MOVE);
				DrawGooglePOI(mPoi);
				break;
			case MESSAGE_DRAW_POI_TAIWAN:
				sendMsg(MESSAGE_MAP_MOVE);
				DrawPOI(mTaiwanPoi);
				break;
			case MESSAGE_FILTRATION:
				mSpinner.setVisibility(View.VISIBLE);
				mSpinner.setItems(mFilterCategory,
						getString(R.string.filter_all), PoiMap.this);
				break;
			case MESSAGE_FILTRATION_INVISIBLE:
				mSpinner.setVisibility(View.INVISIBLE);
				break;
			case MESSAGE_MORE_VISIBLE:
				mBtnMore.setVisibility(Button.VISIBLE);
				break;
			case MESSAGE_MORE_INVISIBLE:
				mBtnMore.setVisibility(Button.INVISIBLE);
				break;
			case MESSAGE_NO_DATA:
				Toast.makeText(getContext(),
						getContext().getString(R.string.no_data),
						Toast.LENGTH_SHORT).show();
				break;
			}
			// Reached for every case, including message codes the switch does not handle.
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onDestroy() {
		// Dismissing, not just hiding, removes the dialog window before the activity goes away.
		if (mDialog != null) {
			mDialog.dismiss();
		}
		
		AnalyticsTracker.getInstance().upload(this);
		super.onDestroy();
	}

	/**
	 * Network requests run off the main thread. Each page is appended to the accumulated list and
	 * the whole list is redrawn, so "more" extends what is shown. Selecting a category clears the
	 * list and resets mPage, and a request still running for the earlier category then ends
	 * without touching the lists or the screen.
	 */
	private void showPOI() {
		// Captured on the UI thread before the worker starts; compared with mSelection under
		// POI_LOCK to tell whether the user has since picked another category.
		final int selection = mSelection;
		new Thread() {

			@Override
			public void run() {

				// The wait dialog is requested from the worker, so a "more" click shows it again
				// even while earlier markers remain on screen.
				sendMsg(MESSAGE_WAIT_SHOW);

				if (mCountry == 466) {

					EvoPoi[] poi;
					// The love category uses its own request; other categories share getNearBy,
					// with 3000 passed as the range argument and PAGE_LIMIT_AMOUNT as the page
					// size.
					if (mTypeId == POI_TYPE_LOVE) {
						poi = EVO_request.getNearByofLove(PoiMap.this, mUid,
								String.valueOf(mCountry), mLat, mLon, mTypeId,
								3000, PAGE_LIMIT_AMOUNT, mPage);
					} else {
						poi = EVO_request.getNearBy(mUid,
								String.valueOf(mCountry), mLat, mLon, mTypeId,
								3000, PAGE_LIMIT_AMOUNT, mPage);
					}

					synchronized (POI_LOCK) {
						if (selection != mSelection)
							return;
						if (poi != null) {
							// Appends rather than replaces, so after two full pages the overlay
							// receives all 20 POIs.
							mTwPoiList.addAll(Arrays.asList(poi));
							mTaiwanPoi = mTwPoiList.toArray(new EvoPoi[0]);
							mapViewItemOverlayTaiwanPoi.setPOIdata(mTaiwanPoi);
							sendMsg(MESSAGE_DRAW_POI_TAIWAN);
							// Called while still holding POI_LOCK, so the category list is rebuilt
							// from the same list snapshot that was just drawn.
							filterCategory();
						}
					}

					// A page of exactly PAGE_LIMIT_AMOUNT items suggests more remain; 10 shows
					// "more", 7 or null hides it.
					if (poi != null && poi.length == PAGE_LIMIT_AMOUNT) {
						sendMsg(MESSAGE_MORE_VISIBLE);
					} else {
						sendMsg(MESSAGE_MORE_INVISIBLE);
					}

					// Checks the accumulated array, so the no-data toast appears only when nothing
					// at all has been loaded for this category, not when a later page is short.
					if (mTaiwanPoi != null && mTaiwanPoi.length == 0) {
						sendMsg(MESSAGE_WAIT_DISMISS);
						sendMsg(MESSAGE_NO_DATA);
					}
				} else {
					// Both branches follow the same order: fetch, append under the lock, draw,
					// rebuild the categories, then update the "more" button.
					EvoPoi[] poi = EVO_request.getGooglePOI(PoiMap.this, mLat,
							mLon, mTypeId, mCountry, PAGE_LIMIT_AMOUNT, mPage);

					synchronized (POI_LOCK) {
						if (selection != mSelection)
							return;
						if (poi != null) {
							mGPoiList.addAll(Arrays.asList(poi));
							mPoi = mGPoiList.toArray(new EvoPoi[0]);
							sendMsg(MESSAGE_DRAW_GOOGLE_POI);
							filterCategory();
						}
					}

					if (poi != null && poi.length == PAGE_LIMIT_AMOUNT) {
						sendMsg(MESSAGE_MORE_VISIBLE);
					} else {
						sendMsg(MESSAGE_MORE_INVISIBLE);
					}

					// Here a null snapshot also counts as no data, so a first request that returns
					// null shows the toast.
					if (mPoi == null || mPoi.length == 0) {
						sendMsg(MESSAGE_WAIT_DISMISS);
						sendMsg(MESSAGE_NO_DATA);
					}
				}

				// Sent on every path but a dropped request's, whose dialog the newer request hides,
				// so the wait dialog is hidden even when the request returned null.
				sendMsg(MESSAGE_WAIT_DISMISS);
			}
		}.start();
	}

	/**
	 * Runs on the worker thread inside POI_LOCK and hands the spinner update to mHandler.
	 */
	private void filterCategory() {

		// Rebuilt from scratch each page, so the list always reflects all accumulated POIs;
		// indexOf keeps each label once.
		mFilterCategory.clear();
		if (mCountry == 466) {
			for (EvoPoi poi : mTwPoiList) {
				if (poi.poi_desc != null) {
					if (!poi.poi_desc.equals("")) {
						if (mFilterCategory.indexOf(poi.poi_desc) == -1) {
							mFilterCategory.add(poi.poi_desc);
						}
					}
				}
			}
		} else {
			// corp_name is preferred; when it is empty or already listed, the loop falls through
			// and may add name as well, so one POI can contribute two labels.
			for (EvoPoi poi : mGPoiList) {
				if (poi.corp_name != null && !poi.corp_name.equals("")
						&& mFilterCategory.indexOf(poi.corp_name) == -1) {
					mFilterCategory.add(poi.corp_name);
					continue;
				}
				if (poi.name != null) {
					if (!poi.name.equals("")) {
						if (mFilterCategory.indexOf(poi.name) == -1) {
							mFilterCategory.add(poi.name);
						}
					}
				}
			}
		}

		// With zero or one label there is nothing to choose between, so the spinner is hidden.
		if (mFilterCategory.size() <= 1) {
			sendMsg(MESSAGE_FILTRATION_INVISIBLE);
		} else {
			sendMsg(MESSAGE_FILTRATION);
		}
	}

	/**
	 * Re-adds mapViewItemOverlay to the map's overlay list, which cleanPOI has just emptied, with
	 * a single marker at mLat/mLon.
	 */
	private void drawMyLocation() {
		// Draw My location
		mMyGeoPoint = new GeoPoint((int) (mLat * 1E6), (int) (mLon * 1E6));

		// The snippet is the integer microdegree pair, e.g. "25500000, 121500000".
		OverlayItem overlayitem = new OverlayItem(mMyGeoPoint, "My Location",
				String.valueOf(mMyGeoPoint.getLatitudeE6()) + ", "
						+ String.valueOf(mMyGeoPoint.getLongitudeE6()));

		mapViewItemOverlay.addOverlay(overlayitem);
		mapViewOverlays.add(mapViewItemOverlay);
	}

	/**
	 * Clearing mapView's overlay list detaches every overlay; the item removal empties the marker
	 * overlay and the POI overlay of the current country path.
	 */
	private void cleanPOI() {
		mapViewOverlays.clear();
		mapViewItemOverlay.removeAllOverlay();
		if (mCountry == 466) {
			mapViewItemOverlayTaiwanPoi.removeAllOverlay();
		} else {
			mapViewItemOverlayPoi.removeAllOverlay();
		}
	}

	/**
	 * Redraws from scratch: clear, add the my-location marker, add one marker per POI, then
	 * invalidate; an empty or null array leaves only the my-location marker.
	 */
	private void DrawGooglePOI(EvoPoi[] poi) {

		cleanPOI();
		drawMyLocation();

		if (poi != null && poi.length > 0) {

			GeoPoint[] localPointPoi = new GeoPoint[poi.length];
			OverlayItem[] overlayItemPoi = new OverlayItem[poi.length];

			for (int i = 0; i < poi.length; i++) {
				localPointPoi[i] = new GeoPoint((int) (poi[i].lat * 1E6),
						(int) (poi[i].lon * 1E6));

				// Title is the name plus distance in km; the snippet carries the POI's reference
				// field.
				overlayItemPoi[i] = new OverlayItem(
						localPointPoi[i],
						poi[i].name
								+ "\n"
								+ getResources().getString(R.string.distance)
								+ ":"
								+ FormatDoubleToString(GetDistance(
										localPointPoi[i], mMyGeoPoint) / 1000)
								+ " km", poi[i].reference);
				mapViewItemOverlayPoi.addOverlay(overlayItemPoi[i]);
			}
			// Added only after all items are in, and only when there is at least one POI.
			mapViewOverlays.add(mapViewItemOverlayPoi);
		}

		mapView.invalidate();
	}

	/**
	 * Same sequence as DrawGooglePOI, using the vote overlay; unlike DrawGooglePOI, it writes
	 * empty strings back into the passed POI objects for a missing address or first phone number.
	 */
	private void DrawPOI(EvoPoi[] poi) {

		cleanPOI();
		drawMyLocation();

		if (poi != null && poi.length > 0) {

			final GeoPoint[] localPointPoi = new GeoPoint[poi.length];
			OverlayItem[] overlayItemPoi = new OverlayItem[poi.length];

			for (int i = 0; i < poi.length; i++) {
				// Replace a missing address or phone number with an empty string
				poi[i].poi_addr = poi[i].poi_addr == null ? "" : poi[i].poi_addr;
				// Only the first phone entry is read or normalised.
				poi[i].poi_phone[0] = poi[i].poi_phone[0] == null ? "" : poi[i].poi_phone[0];
				
				localPointPoi[i] = new GeoPoint((int) (poi[i].lat * 1E6),
						(int) (poi[i].lon * 1E6));

				// The snippet is the address and first phone number on two lines.
				overlayItemPoi[i] = new OverlayItem(
						localPointPoi[i],
						poi[i].poi_name
								+ "\n"
								+ getResources().getString(R.string.distance)
								+ FormatDoubleToString(GetDistance(
										localPointPoi[i], mMyGeoPoint) / 1000)
								+ " km", poi[i].poi_addr + "\n"
								+ poi[i].poi_phone[0]);
				mapViewItemOverlayTaiwanPoi.addOverlay(overlayItemPoi[i]);
			}
			mapViewOverlays.add(mapViewItemOverlayTaiwanPoi);
		}

		mapView.invalidate();
	}

	/**
	 * Must run before initOverlays, which builds the overlays from mDrawMy and mDrawPoi.
	 */
	private void initDrawable() {
		// my location
		if (mDrawMy == null) {
			mDrawMy = getResources().getDrawable(R.drawable.mapicon_i);
			// Bounds run from -w/2 to w horizontally and from -h/2 to 0 vertically; a 40x60 icon
			// gets (-20, -30, 40, 0).
			mDrawMy.setBounds(-mDrawMy.getMinimumWidth() / 2,
					-mDrawMy.getMinimumHeight() / 2, mDrawMy.getMinimumWidth(),
					0);
		}

		// mDrawPoi keeps its previous drawable if mTypeId matches none of these cases.
		switch (mTypeId) {
		case POI_TYPE_ATM:
			mDrawPoi = getResources().getDrawable(R.drawable.pin_atm);
			break;
		case POI_TYPE_BANK:
			mDrawPoi = getResources().getDrawable(R.drawable.pin_bank);
			break;
		case POI_TYPE_GAS_STATION:
			mDrawPoi = getResources().getDrawable(R.drawable.pin_gas);
			break;
		case POI_TYPE_HOSPITAL:
			mDrawPoi = getResources().getDrawable(R.drawable.pin_hospital);
			break;
		case POI_TYPE_HOTEL:
			mDrawPoi = getResources().getDrawable(R.drawable.pin_hotel);
			break;
		case POI_TYPE_PARKING:
			mDrawPoi = getResources().getDrawable(R.drawable.pin_park);
			break;
		case POI_TYPE_STORE:
			mDrawPoi = getResources().getDrawable(
					R.drawable.pin_convenience_stores);
			break;
		case POI_TYPE_VEHICLE_COSMETOLOGY:
			mDrawPoi = getResources().getDrawable(R.drawable.pin_carwash);
			break;
		case POI_TYPE_LOVE:
			mDrawPoi = getResources().getDrawable(R.drawable.pin_love);
			break;
		}
		mDrawPoi.setBounds(-mDrawPoi.getMinimumWidth() / 2,
				-mDrawPoi.getMinimumHeight() / 2, mDrawPoi.getMinimumWidth(), 0);
	}

	/* Main view and initialize */
	private void initView() {
		// Creates the empty lists that showPOI, filterCategory and onItemsSelected rely on; it
		// must run before setViewParams.
		mGalleryPoi = (Gallery) findViewById(R.id.gallery_item);
		mapView = (MapView) findViewById(R.id.mapview);

		mBtnMore = (Button) findViewById(R.id.button_more);
		mBtnBack = (Button) findViewById(R.id.button_back);
		mBtnMyPos = (ImageView) findViewById(R.id.button_my_pos);

		mSpinner = (MultiSelectedSpinner) findViewById(R.id.spinner_filter);

		mGPoiList = new ArrayList<EvoPoi>();
		mTwPoiList = new ArrayList<EvoPoi>();
		mFilterCategory = new ArrayList<String>();
		mFilterTaiwanPoi = new ArrayList<EvoPoi>();
		mFilterPoi = new ArrayList<EvoPoi>();
	}

	/**
	 * Writes the static field, so the value is also seen by later instances.
	 */
	public void setDefaultType(int type) {
		mTypeId = type;
	}

	private void setViewParams() {

		Bundle bundle = getIntent().getExtras();

		// Uses the application's current fix unless it is missing or exactly (0.0, 0.0); only then
		// are the intent's "lat" and "lon" extras read.
		HxLocation gpsLoc = ((MyApp) getApplicationContext()).getHxLocation();

		if ((gpsLoc == null)
				|| ((gpsLoc.getLatitude() == 0.0) && (gpsLoc.getLongitude() == 0.0))) {
			mLat = bundle.getDouble("lat");
			mLon = bundle.getDouble("lon");
		} else {
			mLat = gpsLoc.getLatitude();
			mLon = gpsLoc.getLongitude();
		}

		// The country preference is stored as a string and parsed to an int here.
		mCountry = Integer.parseInt(MyPreferenceEvo.getCountry(this));

		mUid = MyPreferenceEvo.getUid(this);

		mPoiList = new PoiList(this, new int[] { R.drawable.item_gas,
				R.drawable.item_parking, R.drawable.item_hospital,
				R.drawable.item_store, R.drawable.item_love,
				R.drawable.item_bank, R.drawable.item_atm,
				R.drawable.item_hotel, R.drawable.item_carwash });

		mPoiList.setText(getString(R.string.gas_station),
				getString(R.string.park), getString(R.string.hospital),
				getString(R.string.convenience_store), getString(R.string.love),
				getString(R.string.bank), getString(R.string.atm),
				getString(R.string.hotel), getString(R.string.car_wash));

		mPoiList.showText(true);
		mPoiList.setTextColor(getResources().getColorStateList(
				R.drawable.item_text_color));
		mGalleryPoi.setAdapter(mPoiList);
		mGalleryPoi.setCallbackDuringFling(false);

		// Read once, while the adapter is set up.
		final int itemCount = mPoiList.getItemCount();
		mGalleryPoi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Reset before the worker starts so the first request of the new category asks for
				// page 0.
				mPage = 0;

				// Raising mSelection makes any still-running request for the old category return
				// without drawing; clearing in the same block keeps its page out of the new lists.
				synchronized (POI_LOCK) {
					mSelection++;
					mTwPoiList.clear();

					mGPoiList.clear();
				}

				mPoiList.notifySelectedChanged(position);
				// The modulo keeps the index within the adapter's item count; with nine items,
				// position 11 gives index 2, the hospital category.
				mTypeId = PoiTypeId[position % itemCount];
				// Clears with the old overlays before initOverlays replaces them, so markers of
				// the previous category leave the map.
				cleanPOI();

				// The new category needs its pin drawable before the overlays are rebuilt around
				// it.
				initDrawable();
				initOverlays();
				showPOI();

				AnalyticsTracker.getInstance().trackEvent(PoiMap.this,
						"PoiMapMainCategoryButton", String.valueOf(mTypeId));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mBtnMore.setOnClickListener(this);
		mBtnBack.setOnClickListener(this);
		mBtnMyPos.setOnClickListener(this);

		mapView.setBuiltInZoomControls(false);
		mapView.setTraffic(false);
		mapView.setSatellite(false);

		// Installs double-tap zooming before the controller and overlays are set up.
		initMapView();
		sendMsg(MESSAGE_MAP_UPDATE);

		mapViewCtrller = mapView.getController();
		mapViewCtrller.setZoom(INITIAL_ZOOM_LEVEL);
		// Needs mCountry, mTypeId, mDrawMy and mDrawPoi set beforehand.
		initOverlays();
	}

	private void initMapView() {

		// This activity is the gesture listener; onDown, onScroll and onFling return false, so
		// ordinary drags reach the MapView.
		final GestureDetector mGestureDetector = new GestureDetector(this, this);

		mGestureDetector
				.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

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
						// Zooms in one level while keeping the tapped pixel at the same place on
						// screen.
						mapViewCtrller.zoomInFixing((int) e.getX(),
								(int) e.getY());
						return true;
					}
				});

		// The touch is consumed only when the detector reports it handled, as on a double tap.
		mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return (mGestureDetector != null) ? mGestureDetector
						.onTouchEvent(event) : false;
			}
		});
	}

	/**
	 * Builds new overlay objects each call; only the one for the current country path is replaced,
	 * and mapViewOverlays takes mapView's live list.
	 */
	private void initOverlays() {

		mapViewOverlays = mapView.getOverlays();
		mapViewItemOverlay = new MapItemizedOverlay(mDrawMy, this);

		// The vote overlay also receives the category and the current location.
		if (mCountry == 466) {
			mapViewItemOverlayTaiwanPoi = new VoteMapItemizedOverlay(mDrawPoi,
					this);
			mapViewItemOverlayTaiwanPoi.setTypeId(mTypeId);
			mapViewItemOverlayTaiwanPoi.setNowLocation(mLat, mLon);
		} else {
			mapViewItemOverlayPoi = new GooglePlace_MapItemizedOverlay(
					mDrawPoi, this, mTypeId);
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// setContentView must come before initView, whose findViewById calls depend on the
		// inflated layout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_map);

		// Preference 1 gives landscape, 2 reverse landscape, 3 keeps the currently requested
		// orientation, and any other value portrait.
		int flipConfig = getRequestedOrientation();
		switch (MyPreferenceEvo.getScreenFlip(this)) {
		case 1:
			flipConfig = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			setRequestedOrientation(flipConfig);
			break;

		case 2:
			flipConfig = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			setRequestedOrientation(flipConfig);
			break;

		case 3:
			setRequestedOrientation(flipConfig);
			break;

		default:
			flipConfig = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			setRequestedOrientation(flipConfig);
		}

		// Order matters: views and lists first, drawables next, then setViewParams, which reads
		// location and country and builds the overlays.
		initView();
		initDrawable();
		setViewParams();

		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	private void initAdLocusAndAdmod() {

		boolean isTaiwan = false;
		final Locale deviceLocale = getResources().getConfiguration().locale;
		final String deviceCountry = deviceLocale.getCountry();
		final String taiwanCountry = Locale.TAIWAN.getCountry();
		if (taiwanCountry.equals(deviceCountry)) {
			isTaiwan = true;
		}

		final LinearLayout ll = (LinearLayout) findViewById(R.id.adlocus);
		if (ll != null) {
			final int rotateInterval = 15;
			final AdLocusLayout adlLayout = new AdLocusLayout(
					this,
					0,
					"YOUR_ADLOCUS_APP_KEY",
					rotateInterval);
			final int TransitionAnimation = 8;
			adlLayout.setTransitionAnimation(TransitionAnimation);
			final LinearLayout.LayoutParams proMeLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			proMeLayoutParams.gravity = Gravity.CENTER;
			ll.addView(adlLayout, proMeLayoutParams);
			ll.setGravity(Gravity.CENTER_HORIZONTAL);
			ll.invalidate();
		}
	}

	@Override
	protected void onPause() {

		((MyApp) getApplicationContext()).startLocationManager();

		super.onPause();
	}

	@Override
	protected void onResume() {

		((MyApp) getApplicationContext()).startLocationManager();

		// Mode 1 turns on traffic, mode 2 satellite, and any other value shows the plain map.
		int mode = MyPreferenceEvo.getMapMode(this);
		switch (mode) {
		case 1:
			mapView.setSatellite(false);
			mapView.setTraffic(true);
			break;

		case 2:
			mapView.setSatellite(true);
			mapView.setTraffic(false);
			break;

		default:
			mapView.setSatellite(false);
			mapView.setTraffic(false);
			break;
		}

		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.getInstance().startTrackPage(this, "PoiMapPage");
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().stopTrackPage(this, "PoiMapPage");
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.button_more:
			AnalyticsTracker.getInstance()
					.trackEvent(this, "PoiMapMoreButton");
			// The next page is appended to the markers already shown, not swapped in for them.
			mPage++;
			showPOI();
			break;
		case R.id.button_back:
			finish();
			break;
		case R.id.button_my_pos:
			// Moves the map back to mLat/mLon, the location read in setViewParams.
			sendMsg(MESSAGE_MAP_MOVE);
			break;
		}
	}

	/**
	 * Great-circle distance by the spherical law of cosines with a 6371 km radius, returned in
	 * metres; two points 0.01 degrees of latitude apart give about 1112 m.
	 */
	public double GetDistance(GeoPoint gp1, GeoPoint gp2) {
		double Lat1r = ConvertDegreeToRadians(gp1.getLatitudeE6() / 1000000.0);
		double Lat2r = ConvertDegreeToRadians(gp2.getLatitudeE6() / 1000000.0);
		double Long1r = ConvertDegreeToRadians(gp1.getLongitudeE6() / 1000000.0);
		double Long2r = ConvertDegreeToRadians(gp2.getLongitudeE6() / 1000000.0);
		double R = 6371; // km
		double d = Math.acos(Math.sin(Lat1r) * Math.sin(Lat2r)
				+ Math.cos(Lat1r) * Math.cos(Lat2r) * Math.cos(Long2r - Long1r))
				* R;
		return (d * 1000); // meters
	}

	private double ConvertDegreeToRadians(double degrees) {
		return (Math.PI / 180) * degrees;
	}

	/**
	 * Keeps at most two decimals and drops trailing zeros, so 2.5 becomes "2.5" and 3.0 becomes
	 * "3".
	 */
	public String FormatDoubleToString(double num) {
		DecimalFormat formatter = new DecimalFormat("#.##");
		return formatter.format(num);
	}

	/**
	 * Any thread can call this; the message is handled later, in order, on the main thread.
	 */
	protected void sendMsg(int msg) {
		Message recvMsg = new Message();
		recvMsg.what = msg;
		mHandler.sendMessage(recvMsg);
	}

	private Context getContext() {
		return this;
	}

	/***************************************************************************
	 * Override method for implements MultiselectSpinner.
	 * 
	 **************************************************************************/
	@Override
	public void onItemsSelected(boolean[] selected) {

		AnalyticsTracker.getInstance().trackEvent(this,
				"PoiMapSubCategoryButton");

		// Tracks the index into mFilterCategory; it advances for every entry, selected or not, so
		// selected[i] is matched with label i.
		int seleCount = 0;
		mFilterTaiwanPoi.clear();
		mFilterPoi.clear();

		// Selected labels are unioned; a Taiwan POI matches at most one label because it is tested
		// only against poi_desc.
		for (boolean item : selected) {
			if (item) {

				if (mCountry == 466) {

					for (int i = 0; i < mTaiwanPoi.length; i++) {
						if (mTaiwanPoi[i].poi_desc != null
								&& mTaiwanPoi[i].poi_desc.equals(mFilterCategory
										.get(seleCount))) {
							mFilterTaiwanPoi.add(mTaiwanPoi[i]);
						}
					}

				} else {

					// A Google POI is checked on corp_name first, then on name, so it is added at
					// most once per selected label.
					for (int i = 0; i < mPoi.length; i++) {
						if (mPoi[i].corp_name != null
								&& mPoi[i].corp_name.equals(mFilterCategory
										.get(seleCount))) {
							mFilterPoi.add(mPoi[i]);
						} else if (mPoi[i].name != null
								&& mPoi[i].name.equals(mFilterCategory
										.get(seleCount))) {
							mFilterPoi.add(mPoi[i]);
						}
					}
				}
			}
			seleCount++;
		}

		// Posted to mHandler so the redraw runs on the main thread; the filtered arrays replace
		// what is shown, and for the 466 path the vote overlay's data too.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCountry == 466) {
					mapViewItemOverlayTaiwanPoi.setPOIdata(mFilterTaiwanPoi
							.toArray(new EvoPoi[0]));
					DrawPOI(mFilterTaiwanPoi.toArray(new EvoPoi[0]));
				} else {
					DrawGooglePOI(mFilterPoi.toArray(new EvoPoi[0]));
				}
			}
		});
	}

	/***************************************************************************
	 * Override method for implements OnGestureListener.
	 * 
	 **************************************************************************/

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false from onDown, onScroll and onFling leaves these gestures to the MapView.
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
}
