/*
 * Stand-in for Google Play services' CameraUpdateFactory (not served): makes camera moves to a
 * point, a point and zoom, or the zoom and centre that fit a box into the laid-out view.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Usable here before maps are initialized, unlike the real factory, which throws
 * NullPointerException until they are.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                return new CameraPosition(latLng, current.zoom);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                return new CameraPosition(latLng, zoom);
            }
        };
    }

    /** Needs the map view laid out, since the zoom depends on its size. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int paddingPx) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                if (widthPx <= 0 || heightPx <= 0) {
                    throw new IllegalStateException("Map size is 0: the map view has not been laid out yet");
                }
                double west = Projection.x(bounds.southwest.longitude);
                double spanX = Projection.x(bounds.northeast.longitude) - west;
                if (spanX < 0) {
                    spanX += 1.0;
                }
                double north = Projection.y(bounds.northeast.latitude);
                double spanY = Projection.y(bounds.southwest.latitude) - north;
                double tile = Projection.TILE_DP * density;
                double zoomX = log2(Math.max(1, widthPx - 2 * paddingPx) / (tile * spanX));
                double zoomY = log2(Math.max(1, heightPx - 2 * paddingPx) / (tile * spanY));
                float zoom = (float) Math.min(zoomX, zoomY);
                double centerX = (west + spanX / 2) % 1.0;
                LatLng center = new LatLng(Projection.latitude(north + spanY / 2), Projection.longitude(centerX));
                return new CameraPosition(center, zoom);
            }
        };
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
