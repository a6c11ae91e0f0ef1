/*
 * Stand-in for Google Play services' ConnectionResult (not served): the status codes of Play
 * services and the outcome of a failed connection. The stand-in client always connects, so no
 * ConnectionResult is ever handed out; the availability checks answer SUCCESS.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;
}
