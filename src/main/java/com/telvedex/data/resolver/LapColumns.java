/*
 * Names the columns of the lap table served by a content provider and builds that table's URI. The
 * private constructor keeps the class a pure constant holder, and BaseColumns adds the _ID and
 * _COUNT names.
 */
package com.telvedex.data.resolver;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class LapColumns implements BaseColumns {
    
    private LapColumns() { }
    
    public static Uri getCONTENT_URI(String authority) {
        return Uri.withAppendedPath(Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority), "lapasics");
    }

    // lap id
    public final static String LAP_ID = "lapId";

    // lap time
    public final static String LAP_TIME = "laptime";       

    // lap distance
    public final static String LAP_DISTANCE = "lapdistance"; 
    
    // lap pace
    public final static String LAP_PACE = "lappace";   
    
    // lap number
    public final static String LAP_NUMBER = "lapnumber";   
    
    // lap timestamp
    public final static String LAP_TIME_STAMP = "laptimestamp";
    
    // backend sync
    public final static String RUN_SYNC = "sync";    
}
