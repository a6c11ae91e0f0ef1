/*
 * Stand-in for Google Play services' MapsInitializer (not served): makes sure Play services are
 * there before maps are used; they always are here.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) {
        // Only checks Play services; the real one also readies CameraUpdateFactory and
        // BitmapDescriptorFactory.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesNotAvailableException(status);
        }
    }
}
