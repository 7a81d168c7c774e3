/*
 * Plain holder for the data and coordinates of one point of interest.
 */
package com.pririria.app.SpeedDetectorEvo;

public class POI 
{  	
	long   poi_id;
	int    type_id;
	int spdlimit;
	String poi_name;
	String poi_addr;
	String poi_desc;
	int plus;
	int dir;
	int expire_ts;
	String pic_base64;
	public double lat;  
	public double lon;   
	String[] poi_phone;  
	int aplus;
	int mplus;
	
	/**
	 * Replaces poi_phone with s null slots.
	 */
	public void setPhoneSize(int s){
		poi_phone = new String[s];
	}
}
