/*
 * Stand-in for Google Play services' CameraUpdate (not served): a camera move, worked out against
 * the map's camera and view size when the map carries it out.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    abstract CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density);
}
