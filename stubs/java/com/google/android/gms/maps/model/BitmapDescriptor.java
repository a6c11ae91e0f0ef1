/*
 * Stand-in for Google Play services' BitmapDescriptor (not served): names the image a marker is
 * drawn with, here a drawable resource of the app.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{resource=0x" + Integer.toHexString(resourceId) + "}";
    }
}
