/* Stand-in for Flurry's FlurryAgent (not served): analytics events go nowhere; logging them does nothing. */
package com.flurry.android;

import java.util.Map;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void logEvent(String eventId) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }
}
