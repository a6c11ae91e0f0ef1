/* Stand-in for the Facebook SDK's AppEventsLogger (not served): app events go nowhere; logging them does nothing. */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * The SDK sends events; this drops them.
     */
    public void logEvent(String eventName, Bundle parameters) {
    }
}
