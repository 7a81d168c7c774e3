// Stand-in for Google Maps Android API v1's Projection: web-mercator pixels of a MapView (256 px
// world at zoom 0) around its centre at its zoom, to and from GeoPoints.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    public GeoPoint fromPixels(int x, int y) {
        double size = Math.scalb(256.0, mapView.zoom);
        double wx = worldX(mapView.center, size) + x - mapView.getWidth() / 2.0;
        double wy = worldY(mapView.center, size) + y - mapView.getHeight() / 2.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round((wx / size * 360 - 180) * 1E6));
    }

    /**
     * A null out throws here, where the Maps API allocates and returns a new Point.
     */
    public Point toPixels(GeoPoint in, Point out) {
        double size = Math.scalb(256.0, mapView.zoom);
        out.x = (int) Math.round(worldX(in, size) - worldX(mapView.center, size) + mapView.getWidth() / 2.0);
        out.y = (int) Math.round(worldY(in, size) - worldY(mapView.center, size) + mapView.getHeight() / 2.0);
        return out;
    }

    private static double worldX(GeoPoint p, double size) {
        return (p.getLongitudeE6() / 1E6 + 180) / 360 * size;
    }

    private static double worldY(GeoPoint p, double size) {
        double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
        return (0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI)) * size;
    }
}
