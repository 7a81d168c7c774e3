/*
 * Square view that draws a compass face bitmap and a pointer bitmap turned by the stored bearing.
 * Each draw decodes the compass and pointer images and paints the face at the top-left corner. It
 * then scales the pointer to the face's size and rotates it about the face's centre. Bearings are
 * set as whole degrees through setBearing, and the next draw uses them.
 */
package com.pririria.app.SpeedDetectorEvo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

public class CompassView2 extends View {

	private float _bearing = 0.0f;
	
	public CompassView2(Context context) {
		super(context);
		
		initCompassView();
	}
	
	public CompassView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initCompassView();
	}

	public CompassView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initCompassView();
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {		
		Bitmap mPIC = BitmapFactory.decodeResource(getResources(), R.drawable.compass);
		
        canvas.drawBitmap(mPIC, 0.0f, 0.0f, null);
		
        canvas.save();
        int mTTLAngle = 0;
        // The pointer angle is fifteen times the bearing taken modulo 360 and then modulo 24.
        // Bearing 30 gives 6, so 90 degrees, and bearing -30 gives 330, then 18, so 270. A bearing
        // below -360 leaves a negative remainder that matches no i, so the angle stays 0.
        for(int i=0;i<24;i++){
        	float angle = (360+_bearing)%360;
        	float angle2 = angle%24;
        	if (i == angle2){
	        	mTTLAngle = i*15;
	        	
	        	if (360<=mTTLAngle){
	        		mTTLAngle = 0;
	        	}
        	}
        }
        
    	Bitmap mPointer = BitmapFactory.decodeResource(getResources(), R.drawable.compass_pointer);
    	 
    		Matrix mtx = new Matrix(); 
    		mtx.postRotate(mTTLAngle,mPIC.getWidth()/2,mPIC.getHeight()/2);
    		Bitmap pointer=Bitmap.createScaledBitmap(mPointer , mPIC.getWidth() , mPIC.getHeight() , false);   		
    		canvas.drawBitmap(pointer, mtx,null);
    		
    		canvas.restore();
        
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int finalWidth, finalHeight;
    	
	    finalWidth = measure(widthMeasureSpec);
    	finalHeight= measure(heightMeasureSpec);
    	
    	// Taking the smaller of the two measured sides keeps the view square; with no bounds, each
    	// side is 200.
    	int size = Math.min(finalWidth, finalHeight);
        setMeasuredDimension(size, size);
	}
    
    private int measure(int measureSpec) {
    	int result = 0;

    	// Decode the measurement specifications.
    	int specMode = MeasureSpec.getMode(measureSpec);
    	int specSize = MeasureSpec.getSize(measureSpec);
    	if (specMode == MeasureSpec.UNSPECIFIED) {
    		// Return a default size of 200 if no bounds are specified.
    		result = 200;
    	} else {
    		// As you want to fill the available space
    		// always return the full available bounds.
    		result = specSize;
    	}
    	return result;
    }
    
	public void setBearing(int bearing){
		_bearing = bearing;
	}
	
	public float getBearing(){
		return _bearing;
	}
	
	protected void initCompassView()
    {
		setFocusable(true);
    }

}
