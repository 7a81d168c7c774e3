/*
 * Int states numbered 0 to 6 without gaps, from NO_GPS up to POLICE_WARNING; each value is
 * distinct.
 */
package com.pririria.app.speeddetector.api;

public class Constant {	
	
	public static final int NO_GPS = 0;
	public static final int NORMAL = 1;	
	public static final int CAMERA_FIRST_WARNING = 2;
	public static final int CAMERA_SECOND_WARNING = 3;
	public static final int OVER_SPEED = 4;
	public static final int TRAFFIC_WARNING = 5;
	public static final int POLICE_WARNING = 6;
	
}
