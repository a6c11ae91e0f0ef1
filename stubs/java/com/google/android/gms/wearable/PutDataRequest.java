/*
 * Stand-in for Google Play services' PutDataRequest (not served): a frozen copy of what is to be
 * put, with the item's wear:// address.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {
    public static final String WEAR_URI_SCHEME = "wear";

    private final Uri uri;
    final DataMap dataMap;

    PutDataRequest(String path, DataMap dataMap) {
        this.uri = new Uri.Builder().scheme(WEAR_URI_SCHEME).authority(NodeApi.LOCAL_NODE_ID).path(path).build();
        this.dataMap = dataMap;
    }

    public Uri getUri() {
        return uri;
    }
}
