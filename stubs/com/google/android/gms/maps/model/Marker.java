// Stand-in for Google Maps Android API v2's Marker: one marker of a map's marker list, which it
// leaves on remove().
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> markers;
    private final String title;
    private LatLng position;

    public Marker(List<Marker> markers, MarkerOptions options) {
        this.markers = markers;
        title = options.title;
        position = options.position;
    }

    public String getTitle() {
        return title;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void remove() {
        markers.remove(this);
    }
}
