/*
 * Static pass-throughs to android.util.Log: each method forwards its tag and message unchanged to
 * the Log call of the same name, giving callers one class to route every log level through.
 */
package com.obvavik.utils;

import android.util.Log;

public class ApplicoLogger
{

    public static void e( String LOG_TAG, String msg )
    {
        Log.e( LOG_TAG, msg );
    }

    public static void i( String LOG_TAG, String msg )
    {
        Log.i( LOG_TAG, msg );
    }

    public static void v( String LOG_TAG, String msg )
    {
        Log.v( LOG_TAG, msg );
    }

    public static void w( String LOG_TAG, String msg )
    {
        Log.w( LOG_TAG, msg );
    }

    public static void d( String LOG_TAG, String msg )
    {
        Log.d( LOG_TAG, msg );
    }

    public static void wtf( String LOG_TAG, String msg )
    {
        Log.wtf( LOG_TAG, msg );
    }

}
