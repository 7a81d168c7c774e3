// Stand-in for Google Maps Android API v2's BitmapDescriptor: a marker icon (the stand-in map draws
// no markers, so it holds nothing).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
