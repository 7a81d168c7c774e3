/*
 * Shows a dialog for a tapped map point and sends the user's vote on it. Callers register each
 * marker with add, which stores the point data, its type number and its marker in three maps keyed
 * by point id. Callers also pass the current position through setNowLocation and the map mode
 * through setMapViewStatus. onTap picks a layout by type: types 1 to 3 get good and bad vote
 * buttons, type 13 gets a detail layout that DataTask fills later, and other types get a place
 * layout that setVotePoi fills for the listed place types. onClick sends a vote on a worker
 * thread, updates the cached counts and posts RIGHT or FAIL to myHandler, which calls
 * showReportToast and then notifies the MainListener.
 */
package com.pririria.app.SpeedDetectorEvo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.google.android.gms.maps.model.Marker;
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
 * HandlerLeak is suppressed because myHandler and the posted runnables are anonymous inner classes
 * that hold this object and, through it, the activity.
 */
@SuppressLint("HandlerLeak")
public class VoteMapItem implements View.OnClickListener{
   
	/**
	 * getOverlay reads a position from mOverlaysKey and returns the item at that position in this
	 * list.
	 */
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private HashMap<String,Integer> mOverlaysKey = new HashMap<String,Integer>();
	
    private LayoutInflater inflater ;
    private Activity mActivity;
    /**
     * layout is whichever view the dialog shows at the moment; onTap and onClick replace it at
     * each step, and initContent searches it for rows to reveal.
     */
    private View layout,layout2;
    private ViewGroup.LayoutParams lp;
    private TextView title,text,distance,score;
	private TextView name,store,address,tel;
	private ImageView vote_type,btn_tel;
	private Button good,bad;
	private ImageView close;
	/**
	 * One dialog is reused for every tap, vote screen and waiting screen, so setContentView swaps
	 * its content instead of opening new dialogs.
	 */
	private Dialog dialog;
	private double mLat,mLon;
	/**
	 * Id of the last tapped point; vote threads and DataTask read it later, so a new tap changes
	 * which point they update.
	 */
	private long mPoiId;
	private Handler myHandler;
	/**
	 * Written by the vote threads with the result of EVO_request.vote.
	 */
	private boolean status;
	private CompassView_vote2 cv;
	/**
	 * Set when the user picks the no-see option; sent as the last argument of a bad vote.
	 */
	private boolean neversee = false;
	/**
	 * RIGHT and FAIL are the message codes that sentMessage posts to myHandler.
	 */
	private final int RIGHT = 258;
    private final int FAIL = 259;
    /**
     * When the stored country is "460", voting is blocked with a toast unless this is true.
     */
    private boolean isSatellite = false;
    
    private MainListener mMainListeners;

    /**
     * The no-argument Handler binds to the calling thread's Looper, so construct this on the main
     * thread; handleMessage then runs there and may touch views.
     */
    public VoteMapItem(Activity context){
    	mActivity = context;
        inflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Dialog width is the display width minus 20 pixels, e.g. 1080 becomes 1060, and the
        // height wraps the content.
        lp = new ViewGroup.LayoutParams(context.getWindowManager() .getDefaultDisplay().getWidth() - 20, ViewGroup.LayoutParams.WRAP_CONTENT);
        if(dialog == null){
        	dialog = new Dialog(context, R.style.Theme_CustomDialog);
        }
        
        // Messages from the vote threads arrive here; both outcomes show the feedback banner and
        // then close the dialog.
        myHandler = new Handler()  {  
			public void handleMessage (Message msg) {   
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
     * Returns null when the key is unknown or its stored position is past the end of the list,
     * e.g. position 3 with two items.
     */
    public OverlayItem getOverlay(String key){
    	if(mOverlaysKey.containsKey(key))
    	{
    		int pos= mOverlaysKey.get(key);
    		if(pos < mOverlays.size())
    			return  mOverlays.get(pos);
    	}
    	return null;
    }
    
    public void removeAllOverlay(){
    }
    public void removeOverlay(OverlayItem item){
    }
    private HashMap<Long,EvoPoi> mData = new HashMap<Long,EvoPoi>();
    private HashMap<Long,Marker>  mMarkers = new HashMap<Long,Marker>();
    private HashMap<Long,Integer> mType = new HashMap<Long,Integer>();
    /**
     * A repeated poi_id replaces all three entries, so the last call wins; onTap ignores ids that
     * were never added here.
     */
    public void add(Marker marker, EvoPoi poi, int type) 
    { 
        mData.put(poi.poi_id, poi);
        mType.put(poi.poi_id, type);
        mMarkers.put(poi.poi_id, marker);
    }
    /**
     * Type of the last tapped point; it chooses the layout, the analytics label and the UI message
     * sent after a vote.
     */
    private int typeId;
    
    /**
     * Returns null for null or empty input, or when decoding yields no bytes; decodeByteArray
     * itself returns null for bytes it can't read as an image.
     */
    public Bitmap base64ToBitmap(String base64){
		byte[] bPhoto = null;
		if(base64 == null || "".equals(base64))
		 	return null;

		bPhoto = Base64.decode(base64,0);
		
		return bPhoto == null ? null : BitmapFactory.decodeByteArray(bPhoto, 0, bPhoto.length);
    }
    
    private TextView open,price,ptitle;
    private TextView content;
    /**
     * Precondition: the default branch of onTap has inflated vote_poi and bound name, store,
     * address, tel and btn_tel, and poi_id is in mData.
     */
    private void setVotePoi(int titleName ,int titleIcon , long poi_id){
	    title.setText(mActivity.getResources().getString(titleName));
	    vote_type.setVisibility(View.VISIBLE);
	    vote_type.setBackgroundResource(titleIcon);		       
	    // Distance from the position set by setNowLocation, rounded to two decimals by double_3,
	    // followed by the km string.
	    distance.setText(double_3(GetDistance(mData.get(poi_id).lat,mData.get(poi_id).lon,mLat,mLon)) + mActivity.getResources().getString(R.string.km));
						       
	    // Each optional field is shown when it is non-empty, otherwise its whole row is hidden;
	    // since every tap inflates a fresh layout, hidden rows don't carry over to the next point.
	    if(mData.get(poi_id).poi_desc != null && !"".equals(mData.get(poi_id).poi_desc))
	    	name.setText(mData.get(poi_id).poi_desc);
	    else
	    	layout.findViewById(R.id.ll_name).setVisibility(View.GONE);
	    if(mData.get(poi_id).poi_name != null && !"".equals(mData.get(poi_id).poi_name))
	    	store.setText(mData.get(poi_id).poi_name);
	    else
	    	layout.findViewById(R.id.ll_store).setVisibility(View.GONE);
	    if(mData.get(poi_id).poi_addr != null && !"".equals(mData.get(poi_id).poi_addr))
	    	address.setText(mData.get(poi_id).poi_addr);
	    else
	    	layout.findViewById(R.id.ll_address).setVisibility(View.GONE);
	    
	    // Only the first phone entry is used. Spaces are stripped inside the cached array itself,
	    // so the dial intent below reads the stripped number too, e.g. "12 34" becomes "1234".
	    if(mData.get(poi_id).poi_phone.length > 0 && !"".equals(mData.get(poi_id).poi_phone[0])){
			mData.get(poi_id).poi_phone[0] = mData.get(poi_id).poi_phone[0].replaceAll(" ", "");
			tel.setText(mData.get(poi_id).poi_phone[0]);
			btn_tel.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
					// ACTION_DIAL opens the dialer with the number filled in; the user still
					// places the call.
					Uri uri = Uri.parse("tel:"+mData.get(poi_id).poi_phone[0]);
					Intent it = new Intent(Intent.ACTION_DIAL, uri);
				    mActivity.startActivity(it);
	            }
	        });  
		}else{
			layout.findViewById(R.id.ll_tel).setVisibility(View.GONE);
		}
    	
    }
    
    /**
     * Encrypts the device's ANDROID_ID, or the fixed word Simulator when there is none; DataTask
     * sends the result as psha1.
     */
    public String getID(Context context) {
		     String myAndroidId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
		     if(myAndroidId == null)
		    	 return EncryptConverter.encrypt("Simulator");

		     return EncryptConverter.encrypt(myAndroidId);
    }
    
    /**
     * Returns false and changes nothing for ids missing from mType or mData. Otherwise it records
     * the id and type, closes any open dialog and runs two switches: the first inflates and binds
     * views, the second fills them, so the second depends on fields set by the first.
     */
    public boolean onTap(long poi_id) {
		boolean tapped = false;
	    if(mType.containsKey(poi_id) && mData.containsKey(poi_id)){
	    	typeId = mType.get(poi_id) ;
	    	mPoiId = poi_id;
	    	if(dialog != null)
	    		dialog.dismiss();
	    	// Types 1 to 3 use the vote layout, 13 uses vote_love, and every other value,
	    	// including 6 and numbers above 13, uses vote_poi.
	    	switch(typeId){
	        case 1:	//雷達
	        case 2:	//塞車
	        case 3:		//警察
	        		if( typeId == 1)
	                	AnalyticsTracker.getInstance().trackEvent(mActivity, "MainSeeDialogButton", "trap");
	                else if(typeId == 2)
	                	AnalyticsTracker.getInstance().trackEvent(mActivity, "MainSeeDialogButton", "traffic");
	                else if(typeId == 3)
	                	AnalyticsTracker.getInstance().trackEvent(mActivity, "MainSeeDialogButton", "police");
	        		// A fresh layout per tap means disabled buttons and hidden rows from an
	        		// earlier tap don't leak into this one.
	        		layout = inflater.inflate(R.layout.vote, null);
	                good = (Button) layout.findViewById(R.id.vote_good);
	                good.setOnClickListener(this);
	                bad = (Button) layout.findViewById(R.id.vote_bad);
	                bad.setOnClickListener(this);
	                close = (ImageView) layout.findViewById(R.id.vote_close);
	                close.setOnClickListener(this);
	                vote_type = (ImageView) layout.findViewById(R.id.vote_type);
	                title = (TextView) layout.findViewById(R.id.vote_title);
	                text = (TextView) layout.findViewById(R.id.vote_text);
	                distance= (TextView) layout.findViewById(R.id.distance);
	                score = (TextView) layout.findViewById(R.id.score);
	                score.setVisibility(View.GONE);
	                cv = (CompassView_vote2) layout.findViewById(R.id.compass);
                break;
	        default:
	        	layout = inflater.inflate(R.layout.vote_poi, null);
	        	close = (ImageView) layout.findViewById(R.id.vote_close);
	        	close.setOnClickListener(this);
	        	vote_type = (ImageView) layout.findViewById(R.id.vote_type);
	        	title = (TextView) layout.findViewById(R.id.vote_title);
	        	distance= (TextView) layout.findViewById(R.id.distance);
	        	name = (TextView) layout.findViewById(R.id.name);
	        	store = (TextView) layout.findViewById(R.id.store);
	        	address = (TextView) layout.findViewById(R.id.address);
	        	tel = (TextView) layout.findViewById(R.id.tel);
	        	btn_tel = (ImageView) layout.findViewById(R.id.btn_tel);
	        	break;
	        case 13:
	        	layout = inflater.inflate(R.layout.vote_love, null);
		        close = (ImageView) layout.findViewById(R.id.vote_close);
	        	close.setOnClickListener(this);
		        vote_type = (ImageView) layout.findViewById(R.id.vote_type);
		        title = (TextView) layout.findViewById(R.id.vote_title);
	        	ptitle = (TextView) layout.findViewById(R.id.title);
	        	distance= (TextView) layout.findViewById(R.id.distance);
	        	open = (TextView) layout.findViewById(R.id.open);
	        	price = (TextView) layout.findViewById(R.id.price);
	        	tel = (TextView) layout.findViewById(R.id.tel);
	        	btn_tel = (ImageView) layout.findViewById(R.id.btn_tel);
	        	
	        	content = (TextView) layout.findViewById(R.id.content);
	        	// The detail rows start hidden; initContent reveals each row it fills once the
	        	// DataTask response arrives.
	        	layout.findViewById(R.id.ll_distance).setVisibility(View.GONE);
	        	layout.findViewById(R.id.ll_open).setVisibility(View.GONE);
	        	layout.findViewById(R.id.ll_price).setVisibility(View.GONE);
	        	layout.findViewById(R.id.ll_tel).setVisibility(View.GONE);
	        	content.setVisibility(View.GONE);
	        	break;
	     
	        }
	        
	        // Types 1 to 3 fill vote text and score, 4, 5 and 7 to 12 go through setVotePoi, and
	        // 13 starts DataTask; other types keep an empty vote_poi layout with only the close
	        // button wired.
	        switch(typeId){
	        case 1:	//雷達
	        	title.setText(mActivity.getResources().getString(R.string.speed_trap));
				// Negative bearings wrap into 0 to 359, then division by 15 gives a compass index,
				// e.g. dir -30 becomes 330 and then 22.
				cv.setBearing(NormalizationBearforDraw(getBear(mData.get(poi_id).dir)));
				text.setText(mActivity.getResources().getString(R.string.have_stroboscope));
				distance.setText(mActivity.getResources().getString(R.string.distance)+double_3(GetDistance(mData.get(poi_id).lat,mData.get(poi_id).lon,mLat,mLon))+"km");
				vote_type.setVisibility(View.VISIBLE);
				vote_type.setImageResource(R.drawable.box_icon_stroboscope);
				score.setVisibility(View.VISIBLE);
				String correct = mActivity.getResources().getString(R.string.correct)+String.valueOf(mData.get(poi_id).aplus);
				String error = mActivity.getResources().getString(R.string.error)+String.valueOf(mData.get(poi_id).mplus);
				
				
				if(mActivity.getResources().getConfiguration().locale.getLanguage().equals("en")) {
				}
				// The score reads the correct count in red and the error count in blue; &#160;
				// keeps the spaces around the slash.
				Spanned sp = Html.fromHtml("<font color='#414641'></font><font color='#f54141'>"
						+correct
						+ "</font></font>&#160;/&#160;<font color='#1982b4'>"
						+error
						+"</font>");
				score.setText(sp);
				// plus holds this user's earlier vote: -1 disables bad and gives it another
				// background, 1 disables good, so the same vote isn't offered twice.
				if(mData.get(poi_id).plus == -1 ){
					bad.setEnabled(false);
					bad.setBackgroundResource(R.drawable.btn_below_carryout);
				} else 	if(mData.get(poi_id).plus == 1 ){
					good.setEnabled(false);
				}
	        	break;
	        case 2:	//塞車
	        	title.setText(mActivity.getResources().getString(R.string.trafficjam_title));
				// Only the trap type keeps the compass.
				cv.setVisibility(View.GONE);
				text.setText(mActivity.getResources().getString(R.string.have_trafficjam));
				distance.setText(mActivity.getResources().getString(R.string.distance)+double_3(GetDistance(mData.get(poi_id).lat,mData.get(poi_id).lon,mLat,mLon))+"km");
				
				vote_type.setVisibility(View.VISIBLE);
				vote_type.setBackgroundResource(R.drawable.box_icon_trafficjam);
				score.setVisibility(View.VISIBLE);
				String correct2 = mActivity.getResources().getString(R.string.correct)+String.valueOf(mData.get(poi_id).aplus);
				String error2 = mActivity.getResources().getString(R.string.error)+String.valueOf(mData.get(poi_id).mplus);
				
				
				if(mActivity.getResources().getConfiguration().locale.getLanguage().equals("en")) {
				}
				Spanned sp2 = Html.fromHtml("<font color='#414641'></font><font color='#f54141'>"
						+correct2
						+ "</font></font>&#160;/&#160;<font color='#1982b4'>"
						+error2
						+"</font>");
				score.setText(sp2);
				if(mData.get(poi_id).plus == -1 ){
					bad.setEnabled(false);
					
				} else 	if(mData.get(poi_id).plus == 1 ){
					good.setEnabled(false);
				}
	        	break;
	        case 3:		//警察
	        	title.setText(mActivity.getResources().getString(R.string.police_title));
				cv.setVisibility(View.GONE);
				text.setText(mActivity.getResources().getString(R.string.have_police));
				distance.setText(mActivity.getResources().getString(R.string.distance)+double_3(GetDistance(mData.get(poi_id).lat,mData.get(poi_id).lon,mLat,mLon))+"km");
				vote_type.setVisibility(View.VISIBLE);
				vote_type.setBackgroundResource(R.drawable.box_icon_police);
				score.setVisibility(View.VISIBLE);
				String correct3 = mActivity.getResources().getString(R.string.correct)+String.valueOf(mData.get(poi_id).aplus);
				String error3 = mActivity.getResources().getString(R.string.error)+String.valueOf(mData.get(poi_id).mplus);
				
				
				if(mActivity.getResources().getConfiguration().locale.getLanguage().equals("en")) {
				}
				Spanned sp3 = Html.fromHtml("<font color='#414641'></font><font color='#f54141'>"
						+correct3
						+ "</font></font>&#160;/&#160;<font color='#1982b4'>"
						+error3
						+"</font>");
				score.setText(sp3);
				if(mData.get(poi_id).plus == -1 ){
					bad.setEnabled(false);
				} else 	if(mData.get(poi_id).plus == 1 ){
					good.setEnabled(false);
				}
				break;
	        case 4:
	        	setVotePoi(R.string.bank,R.drawable.box_icon_bank , poi_id);
				break;
	        case 5:
	        	setVotePoi(R.string.hospital,R.drawable.box_icon_hospital , poi_id);
				break;
	        case 7:
	        	setVotePoi(R.string.gas_station,R.drawable.box_icon_gas , poi_id);
				break;
	        case 8:
	        	setVotePoi(R.string.hotel,R.drawable.box_icon_hotel , poi_id);
				break;
	        case 9:
	        	setVotePoi(R.string.park,R.drawable.box_icon_parking , poi_id);
				break;
	        case 10:
	        	setVotePoi(R.string.atm,R.drawable.box_icon_atm , poi_id);
				break;
	        case 11:
	        	setVotePoi(R.string.car_wash,R.drawable.box_icon_carwash , poi_id);
				break;
	        case 12:
	        	setVotePoi(R.string.convenience_store,R.drawable.box_icon_store , poi_id);
				break;
	        
	        case 13:
            	// The detail request runs off the main thread, so the dialog shows at once with
            	// its rows hidden.
            	new DataTask().execute(poi_id);
				break;
	        } 
	        dialog.setContentView(layout, lp);
        	dialog.show();
	        tapped = true;
        }

        return tapped;
    }
	/**
	 * E.g. -90 becomes 270; one wrap only, so -400 stays negative.
	 */
	private int getBear(int bear){
		return bear < 0 ? bear+360 : bear;
	}
	
	/**
	 * Truncates toward zero, so 0 to 14.99 maps to 0 and 345 to 359 maps to 23.
	 */
	private int NormalizationBearforDraw(double bear){
		return (int)(bear / 15);
	}

	public void setMapViewStatus(boolean isSatellite){
		this.isSatellite = isSatellite;
	}

	@Override
	public void onClick(View v) {
		// Shared listener for every button in the dialog's layouts; it acts on the view id.
		switch(v.getId()){
		case R.id.vote_close:
			dialog.dismiss();
			break;
		case R.id.vote_good:
        	// Any type other than 1 and 2 is labelled police here; only types 1 to 3 show the vote
        	// buttons.
        	if( typeId == 1)
        		AnalyticsTracker.getInstance().trackEvent(mActivity, "MainReportDialogYesButton", "trap");
            else if(typeId == 2)
            	AnalyticsTracker.getInstance().trackEvent(mActivity, "MainReportDialogYesButton", "traffice");
            else
            	AnalyticsTracker.getInstance().trackEvent(mActivity, "MainReportDialogYesButton", "police");

			// For country "460" outside satellite mode the vote stops with a toast and the dialog
			// stays on the vote screen.
			if(MyPreferenceEvo.getCountry(mActivity).equals("460") && !isSatellite){
				Toast.makeText(mActivity,mActivity.getResources().getString(R.string.map_maybe_shift), Toast.LENGTH_SHORT).show();
				break;
			}

			// The dialog switches to report_hand_dialog while the request runs.
			layout = inflater.inflate(R.layout.report_hand_dialog, null);
        	dialog.setContentView(layout, lp);
        	dialog.show();

			// The network call runs on a plain thread; its outcome returns to the main thread
			// through sentMessage and myHandler.
			new Thread(){
	        	public void run(){
					// true marks a good vote; false for the last argument, since this path never
					// sets the no-see option.
					status = EVO_request.vote(MyPreferenceEvo.getUid(mActivity), String.valueOf(mPoiId), true, false);
					// Looper.prepare is required before new Handler() can be created on this
					// worker thread.
					Looper.prepare();
					Handler handler = new Handler();  
					handler.post(new Runnable(){  
					        public void run() {  
							dialog.hide();
					}  
					});
					// Local counts follow a successful vote so that reopening the dialog reflects
					// it, e.g. 5 correct / 2 error becomes 6 / 2, or 6 / 1 when it replaces this
					// user's bad vote, and plus becomes 1.
					if(status){
							sentMessage(RIGHT);
							mData.get(mPoiId).aplus+=1;
							if(mData.get(mPoiId).plus == -1)
								mData.get(mPoiId).mplus-=1;
							mData.get(mPoiId).plus = 1;

					}else{
							sentMessage(FAIL);
					}
					super.run();
				}
	        }.start();
        
			break;
		case R.id.vote_bad:
        	// A bad vote first shows vote_show, whose close, see and no-see buttons come back to
        	// this method.
        	layout = inflater.inflate(R.layout.vote_show, null);
        	layout.findViewById(R.id.vote_close).setOnClickListener(this);
        	layout.findViewById(R.id.vote_bad_no_see).setOnClickListener(this);
			layout.findViewById(R.id.vote_bad_see).setOnClickListener(this);
        	dialog.setContentView(layout, lp);
			break;
		case R.id.vote_bad_see:
        case R.id.vote_bad_no_see:
        	
        	if( typeId == 1)
        		AnalyticsTracker.getInstance().trackEvent(mActivity, "MainReportDialogNoButton", "trap");
            else if(typeId == 2)
            	AnalyticsTracker.getInstance().trackEvent(mActivity, "MainReportDialogNoButton", "traffice");
            else
            	AnalyticsTracker.getInstance().trackEvent(mActivity, "MainReportDialogNoButton", "police");
			
			// No-see removes the marker from the map before the vote is sent; the entries in the
			// three maps stay.
			if(v.getId() == R.id.vote_bad_no_see){
				neversee = true;
				mMarkers.get(mPoiId).remove();
				
			}else
				neversee = false;
			
			
			if(MyPreferenceEvo.getCountry(mActivity).equals("460") && !isSatellite){
				Toast.makeText(mActivity,mActivity.getResources().getString(R.string.map_maybe_shift), Toast.LENGTH_SHORT).show();
				break;
			}
			
			layout = inflater.inflate(R.layout.report_hand_dialog, null);
        	dialog.setContentView(layout, lp);
        	dialog.show();

			new Thread(){
	        	public void run(){
					// false marks a bad vote, and neversee tells the server whether the user chose
					// no-see.
					status = EVO_request.vote(MyPreferenceEvo.getUid(mActivity), String.valueOf(mPoiId), false, neversee);
					Looper.prepare();
					Handler handler = new Handler();  
					handler.post(new Runnable(){  
					        public void run() {  
							dialog.hide();
					}  
					});
					// Mirror of the positive case, e.g. 5 / 2 becomes 5 / 3, or 4 / 3 when it
					// replaces a good vote, and plus becomes -1.
					if(status){
							sentMessage(RIGHT);
							if(mData.get(mPoiId).plus == 1)
								mData.get(mPoiId).aplus-=1;
							mData.get(mPoiId).mplus+=1;
							mData.get(mPoiId).plus=-1;
					}else{
							sentMessage(FAIL);
					}
					super.run();
				}
	        }.start();
        
			break;
		}
	}
	 
    /**
     * Each call builds a new Message; the handler delivers them in order on the main thread.
     */
    private void sentMessage(int message){
    	if(myHandler != null){
        	Message msg = new Message();
        	msg.what = message; 
        	myHandler.sendMessage(msg);
    	}
    }
    
    public void setMainListener(MainListener listener){
    	mMainListeners  = listener;
    }
	
    /**
     * Forwards to the listener given to setMainListener and does nothing before one is set.
     */
    private void sentMainUiMessage(int message){
    	if(mMainListeners != null){
    		mMainListeners.onUpdateUI(message);
    	}
    }
    
	public void setNowLocation(double lat,double lon){
		mLat = lat;
		mLon = lon;
	}
	
	private double ConvertDegreeToRadians(double degrees)
    {
		return (Math.PI / 180)*degrees;
    }
	
	/**
	 * Spherical law of cosines on a 6371 km earth radius; two points one degree of latitude apart
	 * on one meridian give about 111.19 km.
	 */
	public double GetDistance(double Lat1,double Long1,double Lat2,double Long2)
	{

		double Lat1r = ConvertDegreeToRadians(Lat1);
		double Lat2r = ConvertDegreeToRadians(Lat2);
		double Long1r = ConvertDegreeToRadians(Long1);
		double Long2r = ConvertDegreeToRadians(Long2);
		double R = 6371;

		double d = Math.acos(Math.sin(Lat1r)*Math.sin(Lat2r)
		         +Math.cos(Lat1r)*Math.cos(Lat2r)*
		         Math.cos(Long2r-Long1r))*R;

		    return d;
	}
   	/**
   	 * Rounds to at most two decimals with DecimalFormat's default half-even mode, e.g. 1.236
   	 * becomes 1.24 and 2.5 stays 2.5.
   	 */
   	public Double double_3(double num){
   	   // US symbols write a dot in every locale, so parseDouble reads the text back.
   	   DecimalFormat formatter = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
   	   String new_num = formatter.format(num);
   	   return Double.parseDouble(new_num);
   	}
   	
   	/**
   	 * Runs on the main thread through myHandler and needs sub_traffic in the activity's layout. It
   	 * shows a yes or no image, hides the banner after one second, then sends 1049, 1051 or 1050
   	 * for types 1, 2 or 3; other types send nothing.
   	 */
   	public void showReportToast(final boolean status){
   	   	final View traffic = mActivity.findViewById(R.id.sub_traffic);
   	   	ImageView iv = (ImageView)traffic.findViewById(R.id.imageView1);
   	   	if(status)
   	   		iv.setImageResource(R.drawable.feedback_yes);
   	   	else
   	   		iv.setImageResource(R.drawable.feedback_no);
   		traffic.findViewById(R.id.layout_traffic).setVisibility(View.VISIBLE);
   		Handler handler = new Handler();
   		handler.postDelayed(new Runnable(){
   		    public void run() {
   		    	traffic.findViewById(R.id.layout_traffic).setVisibility(View.GONE);
        	   	switch(typeId){
    	        case 1:	//雷達
    	        	sentMainUiMessage(1049);
    	        	break;
    	        case 2:	//塞車
    	        	sentMainUiMessage(1051);
    	        	break;
    	        case 3:		//警察
    	        	sentMainUiMessage(1050);
    	        	break;
        	   	}
   		    }
   		}, 1000);   	
   	}
   	
   	/**
   	 * Fetches details for a type 13 point by posting psha1 from getID, the point id and pic 0, and
   	 * returns the raw response text. poi_id is kept in the task so onPostExecute can check that
   	 * the point is still the current one.
   	 */
   	private class DataTask extends AsyncTask<Long, Integer, String> {
   		long poi_id;
	   	boolean isErr=false;
        @Override
        protected String doInBackground(Long... params) {
        	poi_id = params[0];
    		String result=null;
    		HxRequest hxRequest = new HxRequest("http://api.example/care/detail");
    		hxRequest.setPostParameter("psha1", getID(mActivity))
    		.setPostParameter("poi_id",String.valueOf(mData.get(poi_id).poi_id))
    		.setPostParameter("pic", String.valueOf(0)).run();
    		result=hxRequest.getResult();
    		return result;
        }
        
		/**
		 * Accepts only a JSON object whose err is 0; a missing err counts as -1. A parse error or
		 * any other err shows load_fail in the title, while a null result leaves the rows hidden
		 * and shows nothing.
		 */
		private void initContent(String result) {
			if (result != null) {
				try {
					JSONObject o = new JSONObject(result);
					if(o.optInt("err", -1)==0){
		        	
						vote_type.setVisibility(View.VISIBLE);
						vote_type.setBackgroundResource(R.drawable.box_icon_love);
		        
						String poi_name = o.optString("poi_name");
						ptitle.setText(poi_name);	
	
						distance.setText(double_3(GetDistance(mData.get(poi_id).lat, mData.get(poi_id).lon, mLat, mLon)) + "km");
						layout.findViewById(R.id.ll_distance).setVisibility(View.VISIBLE);
				
						// The response gives seconds; multiplying by 1000 gives milliseconds, e.g.
						// 1500 becomes 1500000.
						long start_ts = o.optLong("start_ts") * 1000;
						long end_ts = o.optLong("end_ts") * 1000;
						open.setText(MyTime.getTimeNoSec(start_ts) + " ~ " + MyTime.getTimeNoSec(end_ts));
						layout.findViewById(R.id.ll_open).setVisibility(View.VISIBLE);
		        
						int price_high = o.optInt("price_high");
						int price_low = o.optInt("price_low");
						// E.g. low 100 and high 200 give "100元 ~ 200元", only high gives " ~ 200元",
						// and neither gives an empty text while the row is still shown.
						String s = "";
						if (price_low > 0)
							s += String.valueOf(price_low) + "元";
						if (price_high > 0)
							s += " ~ " + String.valueOf(price_high) + "元";
			
						price.setText(s);
						layout.findViewById(R.id.ll_price).setVisibility(View.VISIBLE);
		        
		        // The phone row appears only when the first entry is non-empty; final lets the
		        // click listener read the array later.
		        final JSONArray poi_phn = o.optJSONArray("poi_phn");
		        if (poi_phn != null && poi_phn.length() > 0 && !"".equals(poi_phn.optString(0))){
		        	tel.setText(poi_phn.optString(0));
		        	btn_tel.setOnClickListener(new View.OnClickListener() {
			            @Override
			            public void onClick(View v) {
							Uri uri = Uri.parse("tel:"+poi_phn.optString(0));
							Intent it = new Intent(Intent.ACTION_DIAL, uri);
						    mActivity.startActivity(it);
			            }
			        });      
		        	    layout.findViewById(R.id.ll_tel).setVisibility(View.VISIBLE);
				}
				
		        // optString yields an empty string when poi_body is missing, so the body row still
		        // appears, blank.
		        String poi_body = o.optString("poi_body");
		        content.setText(poi_body);
		        content.setVisibility(View.VISIBLE);
			}else {
				isErr=true;
			}
		}catch (JSONException e) {
			isErr=true;
			e.printStackTrace();
		}
	}
	
	 if (isErr) {
		 ptitle.setText(mActivity.getString(R.string.load_fail));
	 }
}

/**
 * initContent runs 500 ms later on the main thread, after onTap has already shown the dialog, and
 * only if this point is still the last one tapped, since each tap inflates its own layout.
 */
protected void onPostExecute(final String result) {  	
			Handler handler = new Handler();  
	         handler.postDelayed(new Runnable() {  
	             public void run() {
	            	 if (poi_id == mPoiId)
	            		 initContent(result);
	             }  
	     }, 500);  
		super.onPostExecute(result);
	}
	}
}
