/* Stand-in for AppsFlyer's AppsFlyerLib (not served): ad-tracking events go nowhere; tracking them does nothing. */
package com.appsflyer;

import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {

    private AppsFlyerLib() {
    }

    /**
     * Empty here; AppsFlyer's library records the event.
     */
    public static void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
    }
}
