/*
 * Integer message codes 101 through 122, passed as the int of MainListener.onUpdateUI so the
 * receiver can tell which UI update to apply, as MainLocation does with the two GPS icon codes.
 */
package com.pririria.app.SpeedDetectorEvo;

public class MainEventID {

    public final static int UPDATE_TRAP = 101; // Main 更新測速照相
    public final static int UPDATE_POLICE = 102; // Main 更新警車
    public final static int UPDATE_TRAFFIC = 103; // Main 更新塞車
    public final static int HAVE_TRAP = 104; // Main 有測速照相
    public final static int HAVE_POLICE = 105; // Main 有警車
    public final static int HAVE_TRAFFIC = 106; // Main 有塞車
    public final static int NO_HAVE_TRAP = 107; // Main 附近沒測速照相
    public final static int NO_HAVE_POLICE = 108; // Main 附近沒警車
    public final static int NO_HAVE_TRAFFIC = 109; // Main 附近沒塞車
	/**
	 * The codes from here on keep counting up by one; each must stay distinct, since only the int
	 * reaches the receiver.
	 */
	public final static int TRAP_NO_WARNING = 110;
	public final static int TRAFFIC_WARNING = 111;
	public final static int POLICE_WARNING = 112;
	public final static int TRAP_FIRST_WARNING = 113;
	public final static int TRAP_SECOND_WARNING = 114;
	public final static int SET_PRIRIRIA_LAT_LON = 115;
	public final static int SET_GPS_LAT_LON = 116;
	public final static int UPDATE_SPEED = 117;
	public final static int UPDATE_GPS_IMAGEVIEWUI_ON = 118;
	public final static int UPDATE_GPS_IMAGEVIEWUI_OFF = 119;
	public final static int SHOW_SUCCESS_TOAST = 120;
	public final static int SHOW_FAIL_TOAST = 121;
	public final static int SHOW_TRAP_DISTANCE = 122;
	
}
