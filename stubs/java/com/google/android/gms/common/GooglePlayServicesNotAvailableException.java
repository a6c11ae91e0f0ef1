/*
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException (not served): thrown
 * when a map is set up without Play services. Unchecked here, since one caller catches it around
 * MapsInitializer.initialize and others call that without a try.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends RuntimeException {
    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
    }
}
