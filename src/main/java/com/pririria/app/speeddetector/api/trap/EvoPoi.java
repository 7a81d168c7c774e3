package com.pririria.app.speeddetector.api.trap;

/**
 * A point from the server: a reported trap (type 1), traffic jam (2) or police (3) with its vote
 * counts, or a place of interest. name, corp_name and reference are set only for Google-place
 * style points.
 */
public class EvoPoi {
	public long poi_id;
	public double lat;
	public double lon;
	/** Votes that the point is correct and that it is wrong. */
	public int aplus;
	public int mplus;
	/** This user's own vote: 1 correct, -1 wrong, 0 none. */
	public int plus;
	/** Travel direction in degrees that the trap catches. */
	public int dir;
	public int spdlimit;
	/** When the report expires, in seconds since 1970; 0 for points that do not expire. */
	public long expire_ts;
	public String poi_name;
	public String poi_addr;
	public String poi_desc;
	/** Never null and never empty: "" when the point has no phone. */
	public String[] poi_phone = { "" };
	public String name;
	public String corp_name;
	public String reference;
}
