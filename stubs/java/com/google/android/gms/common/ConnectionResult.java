/*
 * Stand-in for Google Play services' ConnectionResult (not served): the outcome of a failed
 * connection. The stand-in client always connects, so none is ever handed out.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
}
