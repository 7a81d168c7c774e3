// Stand-in for Google Maps Android API v1's MapController: moves and zooms its MapView at once.
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /** Zoom levels run from 1 (whole world) to 21. */
    public int setZoom(int zoomLevel) {
        mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
        mapView.invalidate();
        return mapView.zoom;
    }

    public void animateTo(GeoPoint point) {
        mapView.center = point;
        mapView.invalidate();
    }

    /** Zooms in one level keeping the point under pixel (x, y) where it is. */
    public boolean zoomInFixing(int x, int y) {
        if (mapView.zoom >= 21) {
            return false;
        }
        mapView.center = mapView.getProjection().fromPixels((x + mapView.getWidth() / 2) / 2,
                (y + mapView.getHeight() / 2) / 2);
        setZoom(mapView.zoom + 1);
        return true;
    }
}
