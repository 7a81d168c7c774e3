/*
 * Draws a compass face and, over it, a pointer turned by the last bearing given to setBearing; the
 * view measures as a square. On each draw both images are decoded again and the face is painted at
 * the origin. The pointer is then stretched to the face's width and height and rotated about the
 * face's centre, with the canvas saved before and restored after.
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

public class CompassView_vote2 extends View {

	private float _bearing = 0.0f;
	
	public CompassView_vote2(Context context) {
		super(context);
		
		initCompassView();
	}
	
	public CompassView_vote2(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initCompassView();
	}

	public CompassView_vote2(Context context, AttributeSet attrs, int defStyle) {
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
        
        // Only whole remainders map to a turn, because the float remainder is compared with
        // integers. Bearing 370 reduces to 10 and stays 10 after modulo 24, which gives 150
        // degrees; bearing 50 reduces to 2, which gives 30 degrees.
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
    	
    	// Each side is the offered size unless the spec is unspecified, in which case 200 is used;
    	// the smaller side then sets both dimensions.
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
