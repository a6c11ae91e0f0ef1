/*
 * Stand-in for Google Play services' Projection (not served): works out, in the Web Mercator
 * projection of 256 dp square tiles, which part of the earth the map view shows at its camera.
 * Before the view is laid out it shows only the camera's target.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final double TILE_DP = 256.0;

    private final CameraPosition camera;
    private final int widthPx;
    private final int heightPx;
    private final float density;

    Projection(CameraPosition camera, int widthPx, int heightPx, float density) {
        this.camera = camera;
        this.widthPx = widthPx;
        this.heightPx = heightPx;
        this.density = density;
    }

    public VisibleRegion getVisibleRegion() {
        double world = worldPx(camera.zoom, density);
        double cx = x(camera.target.longitude) * world;
        double cy = y(camera.target.latitude) * world;
        // Edges are clamped to the world here, so the region never crosses the 180th meridian,
        // whereas the real map's can.
        double west = clamp((cx - widthPx / 2.0) / world);
        double east = clamp((cx + widthPx / 2.0) / world);
        double north = clamp((cy - heightPx / 2.0) / world);
        double south = clamp((cy + heightPx / 2.0) / world);
        return new VisibleRegion(new LatLngBounds(
                new LatLng(latitude(south), longitude(west)),
                new LatLng(latitude(north), longitude(east))));
    }

    /** Width of the whole world in pixels at a zoom. */
    static double worldPx(float zoom, float density) {
        return TILE_DP * density * Math.pow(2.0, zoom);
    }

    /** Longitude as a fraction of the world's width, from the west edge. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world's height, from the north edge. */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return clamp(0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI));
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private static double clamp(double fraction) {
        return Math.max(0.0, Math.min(1.0, fraction));
    }
}
