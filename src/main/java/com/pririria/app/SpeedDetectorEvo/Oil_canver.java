/*
 * Custom view that draws a line chart of one value per labelled point on a white plot area, with a
 * horizontal grid, axis labels, a title and a unit caption. setoil stores the values, labels and
 * their maximum. onDraw derives the grid step and pixel scale from that maximum on every draw,
 * then plots dots joined by lines. onSizeChanged must run first to set the plot bounds, and
 * clear() blanks the plot but keeps a default grid.
 */
package com.pririria.app.SpeedDetectorEvo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.pririria.app.speeddetector.api.MyPreferenceEvo;

@SuppressLint("DrawAllocation")
public class Oil_canver extends View {
	
	/**
	 * Plot bounds in pixels: the left and top margins are fixed, and the right and bottom edges
	 * are set from the view size in onSizeChanged.
	 */
	public float xLeft = 50, xRight, yTop = 30, yBottom, yMiddle;
	private double avg_oil[];
	private int xLength;
	private Paint mPaint;
	private String dat[];
	private Paint mPaint2;
	private double xspace = 0;
	private double yspace = 0;
	private int pointCount = 0;
	private String text ="";
	private String textamount="";
	private int y_split = 5;
	private int h;
	private int w;
	private Context context;
	private double space;
	private double max = 0;
	
	public Oil_canver(Context context) {
		super(context);
		this.context=context;
	}

	public Oil_canver(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
	}

	public Oil_canver(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context=context;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		xRight = w-10;
		yBottom = h-80;
		yMiddle = (yBottom + yTop) / 2;
		xLength = (int) (xRight - xLeft);
		// h-110 is the plot height, yBottom minus yTop. This is integer division, and onDraw
		// recomputes both spacings from max anyway.
		yspace = (h-110) / y_split;
		space = ((double)(h-110)) / (y_split * 5);
		this.h = h;
		this.w = w;

		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Keeps the arrays by reference and ignores null or empty oil, leaving earlier data in place.
	 * day needs at least oil.length labels, and a null day draws no points. max starts at 0, so it
	 * stays 0 for all-negative values.
	 */
	public void setoil(double[] oil, String[] day) {
		if(oil!=null && oil.length>0)
		{
			pointCount = oil.length;
			this.avg_oil = oil;
			this.dat = day;
			max =  0;
			for (int i = 0; i<oil.length; i++) {		
				if(oil[i]>max)
				max =  oil[i];
			}
		}
	}

	public void setText(String txt) {
		this.text = txt;
	}
	
	// Setting max to 25 keeps a six-line grid (0 to 25) drawn with no points. pointCount is kept, but dat
	// being null skips the plot.
	public void clear() {
		this.dat =null;
		avg_oil=null;
		max = 25;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		mPaint = new Paint();
		mPaint2 = new Paint();
		mPaint.setAntiAlias(true);
		mPaint2.setAntiAlias(true);
		mPaint.setColor(Color.WHITE);
		canvas.drawRect(new Rect((int) xLeft, (int) yTop, (int) xRight,(int) yBottom), mPaint);
		mPaint.setColor(Color.BLACK);
		
		
		// Picks the grid step from max: 5 up to 40, 10 up to 100, 20 above that. y_split is the
		// grid line count and space is pixels per unit, so the plot height spans y_split steps.
		// With h=410 and max=23: y_split=5, yspace=60 and space=12, so 23 sits 276 px above
		// yBottom.
		if(max <= 25)
		{
			 y_split = ((int) (max /5) + 1);
			 yspace = ((double)(h-110)) / y_split;
			 space = ((double)(h-110)) / (y_split * 5);
		}
		else if( max <= 40)
		{
			 y_split = ((int) (max/5) + 1);
			 yspace = ((double)(h-110)) / y_split;
			 space = ((double)(h-110)) / (y_split * 5);
		}
		else if( max <= 100 && max > 40)
		{
			 y_split = ((int) (max / 10) + 1);
			 yspace = ((double)(h-110)) / y_split;
			 space = ((double)(h-110)) / (y_split * 10);			
		}
		else if( max > 100)
		{
			 y_split = ((int) (max / 20) + 1);
			 yspace = ((double)(h-110)) / y_split;
			 space = ((double)(h-110)) / (y_split * 20);			
		}
		
		mPaint.setColor(getResources().getColor(R.color.oil_line_color));
		// Lines run from yBottom up to index y_split-1, so max always lands at or above the top
		// line and below yTop.
		for (int i = 0; i < y_split; i++) {
			canvas.drawLine(xLeft - 5, (float) (yBottom - yspace * i), xRight,
					(float) (yBottom - yspace * i), mPaint);
		}
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(14);
		mPaint.setTypeface(Typeface.MONOSPACE);
		
		// Each label is i times the same step used for the grid lines.
		if(max <= 40)
		{
			for (int i = 0; i < y_split; i++) {
				canvas.drawText(String.valueOf(i * 5), 25,
						(float) (yBottom - yspace * i), mPaint);
			}
		}
		else if(max <= 100 && max > 40)
		{
			for (int i = 0; i < y_split; i++) {
				canvas.drawText(String.valueOf(i * 10), 20,
						(float) (yBottom - yspace * i), mPaint);
			}
		}
		else if(max > 100)
		{
			for (int i = 0; i < y_split; i++) {
				canvas.drawText(String.valueOf(i * 20), 15,
						(float) (yBottom - yspace * i), mPaint);
			}
		}
		mPaint2.setColor(getResources().getColor(R.color.oil_canvar_line));
		mPaint2.setTextSize(16);
		// The title sits 10 px above the plot and starts at half the plot width.
		canvas.drawText(text, (xRight - xLeft) / 2, yTop - 10, mPaint2);
		
		// Builds the unit caption, for example (km/L) or (mile/gal), from the two stored
		// preferences.
		textamount="(";
		if(MyPreferenceEvo.getAmount(context) == true)
		   textamount= textamount + "km/";
		else
			textamount= textamount + "mile/";
			
		if(MyPreferenceEvo.getOilAmount(context) <1)
			textamount= textamount + "L)";	
		else 
			textamount= textamount + "gal)";	

		canvas.drawText(textamount, xLeft-48, yBottom+15, mPaint2);
		
		if(dat!=null && dat.length>0)
		{
			// Truncated integer spacing. xLength=420 with 7 days gives 60 px. pointCount is at least 1 here
			// because dat is only set together with a non-empty oil.
			xspace = xLength / pointCount;
			for (int i = 0; i < pointCount; i++) {
				canvas.drawLine((float) (xLeft + xspace * i), yBottom, 
						(float) (xLeft + xspace * i), yBottom + 5, mPaint);
				// This path runs upward from 80 px below the axis, so each day label is drawn
				// rotated along it, 10 px right of its tick.
				Path mypath = new Path();
				mypath.moveTo((float)(xLeft + xspace * i + 10), yBottom + 80);
				mypath.lineTo((float)(xLeft + xspace * i + 10), yBottom + 5);
				mypath.close();
				
				if (dat != null) {
					canvas.drawTextOnPath(dat[i], mypath, 0, 0, mPaint);
					// The dot is value times space above yBottom. The last point gets no segment
					// to a next point.
					canvas.drawCircle((float) (xLeft + xspace * i), (float) (yBottom - avg_oil[i] * space), 3.5f, mPaint2);
					if (i < pointCount - 1) {
						mPaint2.setStrokeWidth(2);
						canvas.drawLine((float) (xLeft + xspace * i), (float) (yBottom - avg_oil[i] * space),
							(float) (xLeft + xspace * (i + 1)), (float) (yBottom  - avg_oil[i+1] * space), mPaint2);	        			
					}
				}
			}
		}
		super.onDraw(canvas);
	}
}
