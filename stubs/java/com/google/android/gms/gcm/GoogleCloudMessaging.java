/*
 * Stand-in for Google Play services' GoogleCloudMessaging (not served): the scope under which
 * InstanceID hands out GCM registration tokens.
 */
package com.google.android.gms.gcm;

public final class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
