/*
 * A tap on a pin opens a confirm dialog. Its positive button starts a thread that sends the report
 * with the values from the latest setReportData call. The thread then posts back through mHandler
 * to show the toast.
 */
package com.pririria.app.SpeedDetectorEvo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.pririria.app.speeddetector.api.EVO_request;
import com.pririria.app.speeddetector.api.MyPreferenceEvo;

/**
 * The pin of a hand report. A tap asks whether to report the point that setReportData gave; on
 * yes the report is sent and the ok or fail view from setView shows as a toast.
 */
public class HandReportMapItemizedOverlay extends MapItemizedOverlay {
	private String mTitle, mOk, mCancel;
	private View mViewOk, mViewFail;
	private int mType, mDir;
	private double mLat, mLon;
	/**
	 * Made on the thread that builds the overlay, so the toast is posted to that thread's looper.
	 */
	private Handler mHandler = new Handler();

	public HandReportMapItemizedOverlay(Drawable defaultMarker, Context context, String title, String ok, String cancel) {
		super(defaultMarker, context);
		mTitle = title;
		mOk = ok;
		mCancel = cancel;
	}

	public void setView(View ok, View fail) {
		mViewOk = ok;
		mViewFail = fail;
	}

	public void setReportData(int type, double lat, double lon, int dir) {
		mType = type;
		mLat = lat;
		mLon = lon;
		mDir = dir;
	}

	@Override
	protected boolean onTap(int index) {
		new AlertDialog.Builder(mContext).setTitle(mTitle).setNegativeButton(mCancel, null)
				.setPositiveButton(mOk, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// autoReport blocks, so it runs off the dialog's thread. The m fields are
						// read when the thread runs, so a setReportData call made before then
						// changes what is sent.
						new Thread() {
							public void run() {
								// mDir is an int and widens to the float dir that autoReport
								// takes.
								final boolean ok = EVO_request.autoReport(MyPreferenceEvo.getUid(mContext), mType, mDir,
										mLat, mLon, MyPreferenceEvo.getCountry(mContext));
								mHandler.post(new Runnable() {
									public void run() {
										Toast toast = new Toast(mContext);
										toast.setView(ok ? mViewOk : mViewFail);
										toast.show();
									}
								});
							}
						}.start();
					}
				}).show();
		return true;
	}
}
