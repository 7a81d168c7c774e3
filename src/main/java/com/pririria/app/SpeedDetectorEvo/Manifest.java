/*
 * Permission name strings for this app package, one for cloud-to-device messages and one for
 * receiving maps.
 */
package com.pririria.app.SpeedDetectorEvo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.pririria.app.SpeedDetectorEvo.permission.C2D_MESSAGE";/** Permission to receive Google Maps
        @hide 
*/
        public static final String MAPS_RECEIVE="com.pririria.app.SpeedDetectorEvo.permission.MAPS_RECEIVE";
    }
}
