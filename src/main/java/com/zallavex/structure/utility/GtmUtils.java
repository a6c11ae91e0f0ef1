/*
 * Logs each screen-open event at info level under the GtmUtils tag. The context is accepted but
 * never used, so callers may pass any Context.
 */
package com.zallavex.structure.utility;

import android.content.Context;
import android.util.Log;

/**
 * Screen events for Tag Manager. There is no Tag Manager in this build, so the event is only
 * written to the log.
 */
public class GtmUtils {

    private static final String TAG = "GtmUtils";

    /** Records that the screen named screenName was opened. */
    public static void pushOpenScreenEvent(Context context, String screenName) {
        Log.i(TAG, "openScreen: " + screenName);
    }
}
