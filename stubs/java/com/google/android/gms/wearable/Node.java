/*
 * Stand-in for Google Play services' Node (not served): a device of the Data Layer.
 */
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();
}
