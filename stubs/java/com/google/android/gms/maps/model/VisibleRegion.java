/*
 * Stand-in for Google Play services' VisibleRegion (not served): the part of the earth the map
 * view shows at its camera.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    /**
     * Only latLngBounds here; the real class also gives four corners.
     */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
