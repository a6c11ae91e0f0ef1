/* Stand-in for Localytics' LocalyticsSession (not served): an analytics session that records and uploads nothing. */
package com.localytics.android;

import android.content.Context;

public class LocalyticsSession {

    public LocalyticsSession(Context context, String appKey) {
    }

    public void open() {
    }

    public void tagScreen(String screen) {
    }

    public void close() {
    }

    public void upload() {
    }
}
