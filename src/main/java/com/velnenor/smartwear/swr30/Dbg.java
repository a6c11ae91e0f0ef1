/*
 * Wraps android.util.Log behind one gate, isLogEnabled, which returns the DEBUG constant, so no
 * message reaches the log while it is false. Every method logs under the shared static tag.
 */
package com.velnenor.smartwear.swr30;

import android.util.Log;

public final class Dbg {

    public static final boolean DEBUG = false;

    /**
     * Not final, because setLogTag can replace it.
     */
    private static String LOG_TAG = "SWR30_Extension";

    private Dbg() {
    }

    private static boolean isLogEnabled() {
        return DEBUG;
    }

    public static void v(String message) {
        if (isLogEnabled()) {
            Log.v(LOG_TAG, message);
        }
    }

    public static void e(String message) {
        if (isLogEnabled()) {
            Log.e(LOG_TAG, message);
        }
    }

    public static void e(String message, Throwable tr) {
        if (isLogEnabled()) {
            Log.e(LOG_TAG, message, tr);
        }
    }

    public static void w(String message) {
        if (isLogEnabled()) {
            Log.w(LOG_TAG, message);
        }
    }

    public static void w(String message, Throwable tr) {
        if (isLogEnabled()) {
            Log.w(LOG_TAG, message, tr);
        }
    }

    public static void d(String message) {
        if (isLogEnabled()) {
            Log.d(LOG_TAG, message);
        }
    }

    /**
     * The new tag applies to every later call from any caller, since the tag is one static field.
     */
    public static void setLogTag(final String logTag) {
        LOG_TAG = logTag;
    }
}
