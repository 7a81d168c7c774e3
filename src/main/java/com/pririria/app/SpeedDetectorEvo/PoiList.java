/*
 * Adapter for a Gallery-style list that builds one view per position, holding an image, a caption
 * or both. Items come from parallel image-resource and caption arrays given to the constructors or
 * setters. The setters only store values, which take effect on the next getView.
 * notifySelectedChanged marks one position so that only its views are enabled, and recycle mode
 * makes the list repeat without end.
 */
package com.pririria.app.SpeedDetectorEvo;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PoiList extends BaseAdapter {
	
	private Context mContext = null;
	private String[] mResTexts = null;
	private int[] mResIds = null;
	private int mWidth = 0, mHeight = 0;
	private int mTextColor = Color.BLACK;
	private ColorStateList mTextColorList = null;
	/**
	 * Orientation of each item's layout. HORIZONTAL equals LinearLayout.HORIZONTAL, which is 0.
	 */
	private int mOrientation = VERTICAL;
	/**
	 * -1 means no position is selected, so every item's views are disabled.
	 */
	private int mSelect = -1;
	private float mTextSize = 16;
	private boolean mShowImage = true, mShowText = false, isRecycle = false;
	
	public static final int HORIZONTAL	= 0;
	public static final int VERTICAL	= LinearLayout.VERTICAL;
	
	public PoiList(Context context, int[] res_id, String[] text) {
		mContext = context;
		mResIds = res_id;
		mResTexts = text;		
	}

	public PoiList(Context context, int... res_id) {
		this(context, res_id, null);		
	}
	
	public PoiList(Context context, String... caption){
		this(context, null, caption);
	}
	
	public void setImageSize(int width, int height){
		mWidth = width;
		mHeight = height;
	}
		
	public void setImage(int... res_id){
		mResIds = res_id;
	}
	
	public void setText(String... text){
		mResTexts = text;
	}
	
	public void setTextSize(float size){
		mTextSize = size;
	}
	
	public void setTextColor(int color){
		mTextColor = color;
	}
	
	public void setTextColor(ColorStateList color_state_list){
		mTextColorList = color_state_list;
	}
	
	public void setOrientation(int orientation){
		mOrientation = orientation;
	}
	
	public void showImage(boolean show){
		mShowImage = show;
	}
	
	public void showText(boolean show){
		mShowText = show;
	}
	
	public void setRecycle(boolean recycle){
		isRecycle = recycle;
	}

	@Override
	public int getCount() {
		// Recycle mode reports Integer.MAX_VALUE items, and getView wraps positions with modulo so
		// the arrays repeat.
		return isRecycle ? Integer.MAX_VALUE : getItemCount();
	}
	
	public int getItemCount() {	
		// Counts images when they are set, otherwise captions. One of the two arrays must be
		// non-null.
		return mResIds != null ? mResIds.length : mResTexts.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void notifySelectedChanged(int position)
	{
		mSelect = position;
		super.notifyDataSetChanged();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		// A new layout is built on every call, so convertView is never reused.
		LinearLayout viewLayout = new LinearLayout(mContext);
		viewLayout.setOrientation(mOrientation);

		if(mShowImage){
			ImageView img = new ImageView(mContext);
			img.setAdjustViewBounds(true);
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// mResIds must be set while images are shown. With 3 images, position 7 shows index 1.
			img.setImageResource(mResIds[position % mResIds.length]);
			// Only the selected position is enabled, so state-based drawables and colors can mark
			// it.
			if(mSelect == position)
				img.setEnabled(true);
			else
				img.setEnabled(false);
			viewLayout.addView(img);
		}
		
		if(mShowText){
			TextView txt = new TextView(mContext);		

			// The same modulo wrap applies to captions, which need mResTexts whenever text is
			// shown.
			txt.setText(mResTexts[position % mResTexts.length]);
			if(mTextColorList != null)
				txt.setTextColor(mTextColorList);
			else 
				txt.setTextColor(mTextColor);
			
			txt.setGravity(Gravity.CENTER);
			txt.setTextSize(mTextSize);
			if(mSelect == position)
				txt.setEnabled(true);
			else
				txt.setEnabled(false);			
			viewLayout.addView(txt);
		}

		// Gallery.LayoutParams is applied when either size is set. A dimension left at zero is
		// passed on as 0.
		if(mWidth != 0 || mHeight != 0 )
			viewLayout.setLayoutParams(new Gallery.LayoutParams(mWidth, mHeight));
		return viewLayout;
	}
}
