/*
 * Shows map markers for one category of points and, when one is tapped, opens a dialog about the
 * entry at the same index in the POIs array. Items must therefore be added in the same order as
 * the array given to setPOIdata, and setTypeId and setNowLocation should be called before any tap.
 * Types 1 to 3 show a report with good and bad vote buttons. A vote runs on a new thread, updates
 * that point's counters and posts RIGHT or FAIL to myHandler, which shows a feedback banner and
 * closes the dialog. Type 13 loads its details over the network in DataTask, and the other types
 * fill the dialog from fields of the POIs entry.
 */
package com.pririria.app.SpeedDetectorEvo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.speeddetector.api.EVO_request;
import com.pririria.app.speeddetector.api.EncryptConverter;
import com.pririria.app.speeddetector.api.MainListener;
import com.pririria.app.speeddetector.api.MyPreferenceEvo;
import com.pririria.app.speeddetector.api.MyTime;
import com.pririria.app.speeddetector.api.trap.EvoPoi;
import com.pririria.net.HxRequest;
import com.pririria.util.Base64;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every button in the dialogs this overlay builds routes its click back to this class's onClick,
 * which switches on the view id.
 */
@SuppressLint("HandlerLeak")
public class VoteMapItemizedOverlay extends ItemizedOverlay implements View.OnClickListener{
	/**
	 * Backing list for ItemizedOverlay; the positions here are the indices passed to createItem
	 * and onTap.
	 */
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	/**
	 * Maps "latE6,lonE6" text to a position in mOverlays; adding a second item at the same point
	 * overwrites the key with the newer position.
	 */
	private HashMap<String, Integer> mOverlaysKey = new HashMap<String, Integer>();
	/**
	 * status is written by the vote threads; neversee records which bad-report button was pressed
	 * and is sent as the last argument of the vote.
	 */
	private boolean status,neversee = false;
	/**
	 * Compass view, found only in the layout for types 1 to 3.
	 */
	private CompassView_vote2 cv;
	private TextView title, text, distance, score;
	private ImageView vote_type;
	private Button good, bad;
	private ImageView close;
	private TextView name, store, address, tel;
	private ImageView btn_tel;
	private TextView open, price, ptitle, content;
	private double lon, lat;
	/**
	 * Index of the last tapped item; vote threads read it to find the point, and DataTask compares
	 * against it to drop stale results.
	 */
	private int poi_index;
	/**
	 * Chooses the dialog layout and text in onTap, and which update code showReportToast sends.
	 */
	private int typeId;
	private MainListener mMainListeners;
	private Dialog dialog;
	private LayoutInflater inflater;
	private View layout;
	private ViewGroup.LayoutParams lp;
	private Activity mActivity;
	/**
	 * Message codes that the vote threads post to myHandler.
	 */
	private final int RIGHT = 258, FAIL = 259;
	/**
	 * Indexed by the same positions as mOverlays.
	 */
	private EvoPoi[] POIs ;
	/**
	 * Created with no Looper argument, so it handles messages on the thread that ran the
	 * constructor.
	 */
	private Handler myHandler;
	/**
	 * Set through setMapViewStatus; with country "460" votes are refused unless this is true.
	 */
	private boolean isSatellite = false;

	/**
	 * boundCenterBottom anchors each marker at the bottom centre of its drawable, so the tip sits
	 * on the point.
	 */
	public VoteMapItemizedOverlay(Drawable defaultMarker, Activity context) {
		super(boundCenterBottom(defaultMarker));
		mActivity = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The dialog content is the display width minus 20 pixels wide and as tall as its content.
		lp = new ViewGroup.LayoutParams(context.getWindowManager().getDefaultDisplay().getWidth()-20,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		if (dialog == null)
			dialog = new Dialog(context, R.style.Theme_CustomDialog);
		// Handles the vote result: shows the success or failure banner, then closes the dialog.
		myHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RIGHT:
					showReportToast(true);
					dialog.dismiss();
					break;
				case FAIL:
					showReportToast(false);
					dialog.dismiss();
					break;
				}
			}
		};
	}

	/**
	 * The key is the item's latitude and longitude in microdegrees, e.g. 25033000 and 121565000
	 * give "25033000,121565000".
	 */
	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		String key = String.format("%s,%s", overlay.getPoint().getLatitudeE6(),
				overlay.getPoint().getLongitudeE6());
		mOverlaysKey.put(key, mOverlays.size() - 1);
		// populate makes ItemizedOverlay reread size and createItem; setLastFocusedIndex(-1) then
		// clears the focus.
		populate();
		setLastFocusedIndex(-1);
	}

	/**
	 * Returns null when the key is unknown or its stored position is past the end of the list.
	 */
	public OverlayItem getOverlay(String key) {
		if (mOverlaysKey.containsKey(key)) {
			int index = mOverlaysKey.get(key);
			if (index < mOverlays.size())
				return mOverlays.get(index);
		}
		return null;
	}

	public void myPopulate() {

		populate();
	}

	/**
	 * Clears the list and the keys together, then repopulates so the map draws no markers.
	 */
	public void removeAllOverlay() {
		if (mOverlays != null) {
			mOverlays.clear();
			mOverlaysKey.clear();
			populate();
		}
	}

	/**
	 * If the item is not in the list, the list stays as it was and the keys are rebuilt unchanged.
	 */
	public void removeOverlay(OverlayItem item) {
		mOverlays.remove(item);
		// The items after it move down one position, so the keys are rebuilt from the list.
		mOverlaysKey.clear();
		for (int i = 0; i < mOverlays.size(); i++)
			mOverlaysKey.put(String.format("%s,%s", mOverlays.get(i).getPoint().getLatitudeE6(),
					mOverlays.get(i).getPoint().getLongitudeE6()), i);
		populate();
	}

	/**
	 * Called by ItemizedOverlay during populate for each position below size.
	 */
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	public int size() {
		return mOverlays.size();
	}

	/**
	 * 設置Poi點資料
	 * 
	 * @param poi
	 */
	public void setPOIdata(EvoPoi[] poi) {
		// Keeps the caller's array itself; onTap and the vote threads read and change its entries
		// in place.
		POIs = null;
		POIs = poi;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	/**
	 * Null or empty text gives null; otherwise the text is Base64-decoded and decoded as an image,
	 * and BitmapFactory gives null for bytes that are not an image.
	 */
	public Bitmap base64ToBitmap(String content) {
		final byte[] bPhoto;
		if (content == null || "".equals(content)) {
			bPhoto = null;
		} else {
			bPhoto = Base64.decode(content, 0);

		}
		if (bPhoto == null) {
			return null;
		} else {
			return BitmapFactory
					.decodeByteArray(bPhoto, 0, bPhoto.length);
		}
	}

	/**
	 * Fills the vote_poi layout bound in onTap's default branch. Each of name, brand, address and
	 * phone hides its row when the value is null or empty. The phone check reads poi_phone.length,
	 * so that array must not be null.
	 */
	private void setVotePoi(int titleName, int titleIcon, final int index) {
		title.setText(mActivity.getResources().getString(titleName));
		vote_type.setVisibility(View.VISIBLE);
		vote_type.setBackgroundResource(titleIcon);
		// Distance from the current location, rounded to two decimals, e.g. 1.2345 gives "1.23"
		// plus the km text.
		distance.setText(double_3(
				GetDistance(POIs[index].lat, POIs[index].lon, lat, lon))
				+ mActivity.getResources().getString(R.string.km));
		/** 店名 **/
		if (POIs[index].poi_desc != null && !"".equals(POIs[index].poi_desc)) {
			name.setText(POIs[index].poi_desc);
		} else
			layout.findViewById(R.id.ll_name).setVisibility(View.GONE);
		/** 品牌 **/
		if (POIs[index].poi_name != null && !"".equals(POIs[index].poi_name)) {
			store.setText(POIs[index].poi_name);
		} else
			layout.findViewById(R.id.ll_store).setVisibility(View.GONE);
		/** 地址 **/
		if (POIs[index].poi_addr != null && !"".equals(POIs[index].poi_addr)) {
			address.setText(POIs[index].poi_addr);
		} else
			layout.findViewById(R.id.ll_address).setVisibility(View.GONE);
		/** 電話 **/
		if (POIs[index].poi_phone.length > 0
				&& !"".equals(POIs[index].poi_phone[0])) {
			// 電話字串去空白
			POIs[index].poi_phone[0] = POIs[index].poi_phone[0].replaceAll(" ",
					"");
			// The spaces were removed in the POIs entry itself, so "12 34" is stored and shown as
			// "1234" from then on.
			tel.setText(POIs[index].poi_phone[0]);
			// The listener reads POIs[index] when clicked, so it dials whatever number that entry
			// holds at that moment.
			btn_tel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Uri uri = Uri
							.parse("tel:" + POIs[index].poi_phone[0]);
					Intent it = new Intent(Intent.ACTION_DIAL, uri);
					mActivity.startActivity(it);
				}
			});
		} else
			layout.findViewById(R.id.ll_tel).setVisibility(View.GONE);
	}

	/**
	 * Reads the device's ANDROID_ID and encrypts it with EncryptConverter; when the ID is null,
	 * the fixed text "Simulator" is encrypted instead. DataTask sends the result as psha1.
	 */
	public String getID(Context context) {
		String id = Settings.Secure
				.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
		return id == null ? EncryptConverter.encrypt("Simulator") : EncryptConverter
				.encrypt(id);
	}

	/**
	 * The first switch inflates a fresh layout and rebinds the view fields for the type; the
	 * second fills them. Types not listed in the second switch, such as 6, show the vote_poi
	 * layout unfilled. Returning true marks the tap as handled.
	 */
	protected boolean onTap(final int index) {

		poi_index = index;
		// Closes any dialog still open from an earlier tap before its content is replaced.
		if (dialog != null)
			dialog.dismiss();

		switch (typeId) {
		case 1:
		case 2:
		case 3:

			AnalyticsTracker.getInstance().trackEvent(mActivity,
					"RandReportDialogButton", String.valueOf(typeId));
			// Layout with good and bad buttons, shared by types 1 to 3.
			layout = inflater.inflate(R.layout.vote, null);

			/** 按鈕 該點正確 **/
			good = (Button) layout.findViewById(R.id.vote_good);
			good.setOnClickListener(this);

			/** 按鈕 有偏差 **/
			bad = (Button) layout.findViewById(R.id.vote_bad);
			bad.setOnClickListener(this);

			/** 按鈕 關閉 **/
			close = (ImageView) layout.findViewById(R.id.vote_close);
			close.setOnClickListener(this);

			vote_type = (ImageView) layout.findViewById(R.id.vote_type);
			title = (TextView) layout.findViewById(R.id.vote_title);
			text = (TextView) layout.findViewById(R.id.vote_text);
			distance = (TextView) layout.findViewById(R.id.distance);
			score = (TextView) layout.findViewById(R.id.score);
			// Hidden here and shown again in the second switch for each of types 1 to 3.
			score.setVisibility(View.GONE);
			cv = (CompassView_vote2) layout.findViewById(R.id.compass);
			break;
		case 13:
			layout = inflater.inflate(R.layout.vote_love, null);

			/** 按鈕 關閉 **/
			close = (ImageView) layout.findViewById(R.id.vote_close);
			close.setOnClickListener(this);

			vote_type = (ImageView) layout.findViewById(R.id.vote_type);
			title = (TextView) layout.findViewById(R.id.vote_title);
			ptitle = (TextView) layout.findViewById(R.id.title);
			distance = (TextView) layout.findViewById(R.id.distance);
			open = (TextView) layout.findViewById(R.id.open);
			price = (TextView) layout.findViewById(R.id.price);
			tel = (TextView) layout.findViewById(R.id.tel);
			btn_tel = (ImageView) layout.findViewById(R.id.btn_tel);
			content = (TextView) layout.findViewById(R.id.content);

			// The detail rows stay hidden until DataTask fills them in.
			layout.findViewById(R.id.ll_distance).setVisibility(View.GONE);
			layout.findViewById(R.id.ll_open).setVisibility(View.GONE);
			layout.findViewById(R.id.ll_price).setVisibility(View.GONE);
			layout.findViewById(R.id.ll_tel).setVisibility(View.GONE);
			content.setVisibility(View.GONE);
			break;
		default:
			layout = inflater.inflate(R.layout.vote_poi, null);

			/** 按鈕 關閉 **/
			close = (ImageView) layout.findViewById(R.id.vote_close);
			close.setOnClickListener(this);

			vote_type = (ImageView) layout.findViewById(R.id.vote_type);
			title = (TextView) layout.findViewById(R.id.vote_title);
			distance = (TextView) layout.findViewById(R.id.distance);
			name = (TextView) layout.findViewById(R.id.name);
			store = (TextView) layout.findViewById(R.id.store);
			address = (TextView) layout.findViewById(R.id.address);
			tel = (TextView) layout.findViewById(R.id.tel);
			btn_tel = (ImageView) layout.findViewById(R.id.btn_tel);
			break;
		}
		switch (typeId) {
		case 1:
			title.setText(mActivity.getResources().getString(R.string.speed_trap));
			// A negative direction is shifted into 0 to 359 and then turned into a compass step,
			// e.g. -30 becomes 330 and then 22.
			cv.setBearing(NormalizationBearforDraw(getBear(POIs[index].dir)));
			text.setText(mActivity.getResources().getString(
					R.string.have_stroboscope));
			// Distance label text followed by the rounded kilometres, e.g. 2.0 prints as "2.0km"
			// because a Double is concatenated.
			distance.setText(mActivity.getResources()
					.getString(R.string.distance)
					+ double_3(GetDistance(POIs[index].lat, POIs[index].lon,
							lat, lon)) + "km");
			vote_type.setVisibility(View.VISIBLE);
			vote_type.setImageResource(R.drawable.box_icon_stroboscope);
			score.setVisibility(View.VISIBLE);
			final String correct = (mActivity.getResources()
					.getString(R.string.correct) + String
					.valueOf(POIs[index].aplus))
					;
			final String error = (mActivity.getResources()
					.getString(R.string.error) + String
					.valueOf(POIs[index].mplus))
					;
			final boolean englishLocal = mActivity.getResources().getConfiguration().locale.getLanguage()
					.equals("en");
			final String sps1 = englishLocal ? "<font color='#414641'></font><font color='#f54141'>" + correct + "</font></font>"
					: "<font color='#414641'></font><font color='#f54141'>" + correct + "</font></font>";
			// The correct count is shown in red and the error count in blue, joined by " / " with
			// non-breaking spaces, e.g. aplus 5 and mplus 2 show the correct text with 5, then the
			// error text with 2.
			Spanned sp = Html
					.fromHtml(sps1+"&#160;/&#160;<font color='#1982b4'>"
							+ error + "</font>");
			score.setText(sp);

			// plus holds this user's earlier vote, -1 for bad and 1 for good; the button for that
			// same vote is disabled.
			if (POIs[index].plus == -1) {
				bad.setEnabled(false);
				bad.setBackgroundResource(R.drawable.btn_below_carryout);
			}
			else if (POIs[index].plus == 1) {
				good.setEnabled(false);
			}
			break;
		case 2:
			title.setText(mActivity.getResources()
					.getString(R.string.trafficjam_title));
			cv.setVisibility(View.GONE);
			text.setText(mActivity.getResources().getString(
					R.string.have_trafficjam));
			distance.setText(mActivity.getResources()
					.getString(R.string.distance)
					+ double_3(GetDistance(POIs[index].lat, POIs[index].lon,
							lat, lon)) + "km");
			vote_type.setVisibility(View.VISIBLE);
			vote_type.setBackgroundResource(R.drawable.box_icon_trafficjam);
			score.setVisibility(View.VISIBLE);
			final String correct2 = (mActivity.getResources()
					.getString(R.string.correct) + String
					.valueOf(POIs[index].aplus));
			final String error2 = (mActivity.getResources()
					.getString(R.string.error) + String
					.valueOf(POIs[index].mplus));
			final boolean englishLocal1 = mActivity.getResources().getConfiguration().locale.getLanguage()
					.equals("en");
			final String sps3 = englishLocal1 ?"<font color='#414641'></font><font color='#f54141'>" + correct2 + "</font></font>"
					: "<font color='#414641'></font><font color='#f54141'>" + correct2
					+ "</font></font>";
			Spanned sp1 = Html
					.fromHtml(sps3+"&#160;/&#160;<font color='#1982b4'>"
							+ error2 + "</font>");
			score.setText(sp1);

			if (POIs[index].plus == -1) {
				bad.setEnabled(false);
			}
			else if (POIs[index].plus == 1) {
				good.setEnabled(false);
			}
			break;
		case 3:
			title.setText(mActivity.getResources()
					.getString(R.string.police_title));
			cv.setVisibility(View.GONE);
			text.setText(mActivity.getResources().getString(
					R.string.have_police));
			distance.setText(mActivity.getResources()
					.getString(R.string.distance)
					+ double_3(GetDistance(POIs[index].lat, POIs[index].lon,
							lat, lon)) + "km");
			vote_type.setVisibility(View.VISIBLE);
			vote_type.setBackgroundResource(R.drawable.box_icon_police);
			score.setVisibility(View.VISIBLE);
			final String correct3 = (mActivity.getResources()
					.getString(R.string.correct) + String
					.valueOf(POIs[index].aplus));

			final String error3 = (mActivity.getResources()
					.getString(R.string.error) + String
					.valueOf(POIs[index].mplus));
			final boolean englishLocal2 = mActivity.getResources().getConfiguration().locale.getLanguage()
					.equals("en");
			final String sps5 = englishLocal2 ?"<font color='#414641'></font><font color='#f54141'>" + correct3 + "</font></font>":
					"<font color='#414641'></font><font color='#f54141'>" + correct3 + "</font></font>";
			Spanned sp2 = Html
					.fromHtml(sps5+"&#160;/&#160;<font color='#1982b4'>"
							+ error3 + "</font>");
			score.setText(sp2);
			if (POIs[index].plus == -1) {
				bad.setEnabled(false);
			}
			else if (POIs[index].plus == 1) {
				good.setEnabled(false);
			}
			break;
		case 4:
			AnalyticsTracker.getInstance().trackEvent(mActivity,
					"PoiSeeDetailButton", "bank");
			setVotePoi(R.string.bank, R.drawable.box_icon_bank, index);
			break;
		case 5:
			AnalyticsTracker.getInstance().trackEvent(mActivity,
					"PoiSeeDetailButton", "hospital");
			setVotePoi(R.string.hospital, R.drawable.box_icon_hospital, index);
			break;
		case 7:
			AnalyticsTracker.getInstance().trackEvent(mActivity,
					"PoiSeeDetailButton", "gas");
			setVotePoi(R.string.gas_station, R.drawable.box_icon_gas, index);
			break;
		case 8:
			AnalyticsTracker.getInstance().trackEvent(mActivity,
					"PoiSeeDetailButton", "hotel");
			setVotePoi(R.string.hotel, R.drawable.box_icon_hotel, index);
			break;
		case 9:
			AnalyticsTracker.getInstance().trackEvent(mActivity,
					"PoiSeeDetailButton", "parking");
			setVotePoi(R.string.park, R.drawable.box_icon_parking, index);
			break;
		case 10:
			AnalyticsTracker.getInstance().trackEvent(mActivity,
					"PoiSeeDetailButton", "atm");
			setVotePoi(R.string.atm, R.drawable.box_icon_atm, index);
			break;
		case 11:
			AnalyticsTracker.getInstance().trackEvent(mActivity,
					"PoiSeeDetailButton", "carwash");
			setVotePoi(R.string.car_wash, R.drawable.box_icon_carwash, index);
			break;
		case 12:
			AnalyticsTracker.getInstance().trackEvent(mActivity,
					"PoiSeeDetailButton", "store");
			setVotePoi(R.string.convenience_store, R.drawable.box_icon_store,
					index);
			break;
		case 13:
			AnalyticsTracker.getInstance().trackEvent(mActivity,
					"PoiSeeDetailButton", "love");
			// The dialog is shown straight away with its rows hidden, and DataTask fills it later.
			new DataTask().execute(index);
			break;
		default:
			break;
		}
		dialog.setContentView(layout, lp);
		dialog.show();

		return true;
	}

	/**
	 * Adds 360 once, e.g. -90 gives 270; a value below -360 stays negative.
	 */
	private int getBear(int bear) {
		return (bear < 0) ? bear += 360 : bear;
	}

	// 方位角換算為羅盤圖的格數 (每格 15 度)
	private int NormalizationBearforDraw(double bear) {
		// Integer division truncates toward zero, e.g. 100 gives 6 and 359 gives 23.
		return (int) ( (bear) / 15);
	}

	public void setMapViewStatus(boolean isSatellite){
		this.isSatellite = isSatellite;
	}

	/**
	 * vote_good and both bad-report choices send a vote; vote_bad only swaps the dialog to the
	 * bad-report choices.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.vote_close:
			dialog.dismiss();
			break;
		case R.id.vote_good:
			// With country "460" and a non-satellite map, only a toast is shown and no vote is
			// sent.
			if(MyPreferenceEvo.getCountry(mActivity).equals("460") && !isSatellite){
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.map_maybe_shift), Toast.LENGTH_SHORT).show();
				break;
			}
			// This layout stays on screen while the vote thread waits for the server.
			layout = inflater.inflate(R.layout.report_hand_dialog, null);
			dialog.setContentView(layout, lp);
			dialog.show();
			Thread t;
			t = new Thread() {
				public void run() {
					AnalyticsTracker.getInstance().trackEvent(mActivity,
							"RandReportDialogYesButton", String.valueOf(POIs[poi_index].poi_id));
					status = EVO_request.vote(MyPreferenceEvo.getUid(mActivity),
							String.valueOf(POIs[poi_index].poi_id), true, false);
					// A Handler can only be built on a thread that has a Looper, so prepare must
					// come first on this new thread.
					Looper.prepare();
					new Handler().post(new Runnable() {

						@Override
						public void run() {
							dialog.hide();
						}


					});
					// The counters change on this thread after the message is posted. For example,
					// a good vote with plus -1, aplus 3 and mplus 4 gives aplus 4, mplus 3 and
					// plus 1.
					if (status) {
						sentMessage(RIGHT);
						//將對應的POI的aplus，plus值做改變，不用重新draw點
						POIs[poi_index].aplus ++;
						// Only a vote that replaces this user's bad vote takes one from mplus.
						if (POIs[poi_index].plus == -1)
							POIs[poi_index].mplus --;
						POIs[poi_index].plus = 1;
					} else {
						sentMessage(FAIL);
					}
					super.run();
				}
			};
			t.start();
			break;
		case R.id.vote_bad:
			// Replaces the content of the already showing dialog, so show is not called; its three
			// buttons route back into this method.
			layout = inflater.inflate(R.layout.vote_show, null);
			layout.findViewById(R.id.vote_close).setOnClickListener(this);
			layout.findViewById(R.id.vote_bad_no_see).setOnClickListener(this);
			layout.findViewById(R.id.vote_bad_see).setOnClickListener(this);
			dialog.setContentView(layout, lp);
			break;
		case R.id.vote_bad_see:
		case R.id.vote_bad_no_see:
			// The no-see button sets neversee to true and the see button to false; the value is
			// sent with the vote.
			neversee = v.getId() == R.id.vote_bad_no_see ? true : false;
			if(MyPreferenceEvo.getCountry(mActivity).equals("460") && !isSatellite){
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.map_maybe_shift), Toast.LENGTH_SHORT).show();
				break;
			}
			layout = inflater.inflate(R.layout.report_hand_dialog, null);
			dialog.setContentView(layout, lp);
			dialog.show();

			Thread mt = new Thread() {
				public void run() {
					AnalyticsTracker.getInstance().trackEvent(mActivity,
							"RandReportDialogNoButton", String.valueOf(POIs[poi_index].poi_id));
					status = EVO_request.vote(MyPreferenceEvo.getUid(mActivity),
							String.valueOf(POIs[poi_index].poi_id), false, neversee);
					Looper.prepare();
					new Handler().post(new Runnable() {

						public void run() {
							dialog.hide();
						}


					});
					// For example, plus 1, aplus 4 and mplus 3 become aplus 3, mplus 4 and plus
					// -1.
					if (status) {
						sentMessage(RIGHT);
						// A bad vote adds one to mplus and, replacing a good vote, takes one from
						// aplus, the mirror of the good vote above.
						if (POIs[poi_index].plus == 1)
							POIs[poi_index].aplus --;
						POIs[poi_index].mplus ++;
						POIs[poi_index].plus = -1;
					} else {
						sentMessage(FAIL);
					}
					super.run();
				}
			};
			mt.start();
			break;

		}
	}

	/**
	 * Delivers the code to myHandler on its thread; with no handler the code is dropped.
	 */
	private void sentMessage(int message) {
		if (myHandler != null) {
			Message msg = new Message();
			msg.what = message;
			myHandler.sendMessage(msg);
		}
	}

	public void setMainListener(MainListener listener) {
		mMainListeners = listener;
	}

	/**
	 * Without a listener the code is dropped.
	 */
	private void sentMainUiMessage(int message) {
		if (mMainListeners != null) {
			mMainListeners.onUpdateUI(message);
		}
	}

	/**
	 * The second point in every distance shown in the dialogs.
	 */
	public void setNowLocation(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	/**
	 * Great-circle distance by the spherical law of cosines. For example, two points one degree of
	 * latitude apart on the same meridian give acos(cos 1°) × 6371, about 111.19 km.
	 */
	public static double GetDistance(double Lat1, double Long1, double Lat2,
			double Long2) {
		double Lat1r = ConvertDegreeToRadians(Lat1);
		double Lat2r = ConvertDegreeToRadians(Lat2);
		double Long1r = ConvertDegreeToRadians(Long1);
		double Long2r = ConvertDegreeToRadians(Long2);

		double R = 6371; // Earth's radius (km)
		double d = Math.acos(Math.sin(Lat1r) * Math.sin(Lat2r)
				+ Math.cos(Lat1r) * Math.cos(Lat2r) * Math.cos(Long2r - Long1r))
				* R;

		return d;
	}

	/**
	 * Multiplies by π/180, e.g. 180 gives π.
	 */
	private static double ConvertDegreeToRadians(double degrees) {

		return (Math.PI / 180) * degrees;
	}

	/**
	 * double 取至小數點2位 回傳值:double
	 * 
	 */
	public Double double_3(double num) {
		// DecimalFormat rounds half-even by default: 3.14159 gives "3.14" and then 3.14, and 2.0
		// gives "2" and then 2.0.
		// US symbols write a dot in every locale, so parseDouble reads the text back.
		DecimalFormat formatter = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
		String new_num = formatter.format(num);
		// A boxed Double is returned, so string concatenation prints it with Double.toString.
		return Double.parseDouble(new_num);
	}

	/**
	 * 回傳回報成功與否
	 * 
	 * @param status
	 */
	public void showReportToast(boolean status) {
		// Finds the banner inside the activity's sub_traffic view and shows the yes or no image. A
		// second later it hides the banner and, for types 1, 2 and 3, sends 1049, 1051 or 1050 to
		// the main listener. Other types send nothing.
		final View traffic = mActivity.findViewById(R.id.sub_traffic);
		ImageView iv = (ImageView) traffic.findViewById(R.id.imageView1);
		if (status)
			iv.setImageResource(R.drawable.feedback_yes);
		else
			iv.setImageResource(R.drawable.feedback_no);

		traffic.findViewById(R.id.layout_traffic).setVisibility(View.VISIBLE);

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				traffic.findViewById(R.id.layout_traffic).setVisibility(
						View.GONE);

				// 回報完成後主動再詢問一次
				switch (typeId) {
				case 1:
					sentMainUiMessage(1049);
					break;
				case 2:
					sentMainUiMessage(1051);
					break;
				case 3:
					sentMainUiMessage(1050);
				}

			}
		}, 1000);

	}

	/**
	 * super.draw runs only for the non-shadow pass, so markers are drawn without shadows.
	 */
	@Override
	public void draw(android.graphics.Canvas canvas,MapView mapView,boolean shadow){
		if (!shadow) {
			super.draw(canvas, mapView, shadow);
		}
	}

	/**
	 * Loads the details of a type 13 point. doInBackground posts the encrypted device ID, the
	 * point's id and pic "0", then returns the response text. onPostExecute applies it half a
	 * second later.
	 */
	private class DataTask extends AsyncTask<Integer, Integer, String> {
		/**
		 * Stored on the background thread and read later on the UI thread to check whether the
		 * dialog still belongs to this point.
		 */
		int index;
		boolean isErr = false;

		@Override
		protected String doInBackground(Integer... params) {
			index = params[0];
			HxRequest hxRequest = new HxRequest(
					"http://api.example/care/detail");
			hxRequest

			.setPostParameter("psha1", getID(mActivity))

			.setPostParameter("poi_id", String.valueOf(
					POIs[index].poi_id))

					.setPostParameter("pic", String.valueOf(0))

					.run();

			// This text becomes the argument of onPostExecute.
			return hxRequest.getResult();
		}

		/**
		 * A null result leaves the dialog untouched, without the failure text. A parse error, a
		 * missing "err" (read as -1) or any code other than 0 shows load_fail in the title.
		 */
		private void initContent(final String result) {
			if (result != null) {
				try {
					JSONObject o = new JSONObject(result);
					int err = o.optInt("err", -1);
					switch (err) {
					case 0:
						vote_type.setVisibility(View.VISIBLE);
						vote_type.setBackgroundResource(R.drawable.box_icon_love);
						// 店名
						String poi_name = o.optString("poi_name");
						ptitle.setText(poi_name);

						// 距離
						distance.setText(double_3(GetDistance(POIs[index].lat, POIs[index].lon, lat, lon)) + "km");
						layout.findViewById(R.id.ll_distance).setVisibility(View.VISIBLE);
						// 營業時間
						long start_ts = o.optLong("start_ts") * 1000;
						long end_ts = o.optLong("end_ts") * 1000;
						// Server times are in seconds and are multiplied to milliseconds, e.g.
						// 1000 becomes 1000000. A missing field reads as 0.
						open.setText(MyTime.getTimeNoSec(start_ts) + " ~ "	+ MyTime.getTimeNoSec(end_ts));
						layout.findViewById(R.id.ll_open).setVisibility(View.VISIBLE);
						// 價格範圍
						int price_high = o.optInt("price_high");
						// For example, low 100 and high 300 give "100元 ~ 300元", and low 0 with
						// high 300 gives " ~ 300元". With both 0 the text is empty, but the row is
						// still shown.
						int price_low = o.optInt("price_low");
						String s = "";
						if (price_low > 0) {
							s = String.valueOf(price_low) + "元";
						}
						if (price_high > 0) {
							s += " ~ " + String.valueOf(price_high) + "元";
						}
						price.setText(s);
						layout.findViewById(R.id.ll_price).setVisibility(View.VISIBLE);
						// 電話
						final JSONArray poi_phn = o
								.optJSONArray("poi_phn");
						// The phone row appears only when the array exists, has an entry, and the
						// first entry is not empty.
						if (poi_phn != null && poi_phn.length() > 0
								&& !"".equals(poi_phn.optString(0))) {

							tel.setText(poi_phn.optString(0));
							btn_tel.setOnClickListener(new View.OnClickListener() {

								public void onClick(View v) {
									Uri uri = Uri.parse("tel:"
											+ poi_phn.optString(0));
									Intent it = new Intent(
											Intent.ACTION_DIAL, uri);
									mActivity.startActivity(it);
								}
							});

							layout.findViewById(R.id.ll_tel)
							.setVisibility(View.VISIBLE);
						}
						// 描述內文
						String poi_body = o.optString("poi_body");
						content.setText(poi_body);
						content.setVisibility(View.VISIBLE);
						break;
					case 1:
					default:
						isErr = true;
						break;
					}
				} catch (JSONException e) {
					isErr = true;
					e.printStackTrace();
				}
			}
			if (isErr)
				ptitle.setText(mActivity.getString(R.string.load_fail));
		}

		@Override
		protected void onPostExecute(final String result) {
			// The view is filled 500 ms after the result arrives, unless another point has been
			// tapped since. The handler is created on the UI thread, where onPostExecute runs.
			new Handler().postDelayed(new Runnable() {

				public void run() {
					// Tapping the same index again still matches, so the result fills the views
					// that the newer tap rebound.
					if (index == poi_index)
						initContent(result);

				}
			}, 500);
			super.onPostExecute(result);
		}
	}

};
