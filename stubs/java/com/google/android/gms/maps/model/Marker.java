/*
 * Stand-in for Google Play services' Marker (not served): an image pinned to a point of a map.
 */
package com.google.android.gms.maps.model;

/**
 * Copies a MarkerOptions and rejects one without a position; afterwards only position and icon can
 * change.
 */
public final class Marker {
    private LatLng position;
    private BitmapDescriptor icon;
    private final boolean flat;
    private final float anchorU;
    private final float anchorV;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("a marker needs a position");
        }
        this.position = options.position;
        this.icon = options.icon;
        this.flat = options.flat;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    @Override
    public String toString() {
        return "Marker{position=" + position + ", icon=" + icon + ", flat=" + flat + ", anchor=(" + anchorU
                + "," + anchorV + ")}";
    }
}
