package com.telvedex.data.resolver;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names and content URI for runs. Both DISTANCE and LAPNUMBER here use the same strings as
 * columns in other tables.
 */
public class RunColumns implements BaseColumns {
    
    private RunColumns() { }
    
    public static Uri getCONTENT_URI(String authority) {
        return Uri.withAppendedPath(Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority), "runasics");
    }

    // run id
    public final static String RUN_ID = "runId";   
    
    //activity/run distance     
    public final static String RUN_DISTANCE = "distance";
    
    //activity/run time stamp     
    public final static String RUN_TIME_STAMP = "timestamp";
    
    // run local timestamp
	public final static String RUN_LOCAL_TIMESTAMP = "runLocalTimeStamp";
    
    //activity/run pace    
    public final static String RUN_PACE = "pace";
    
    // total run time
    public final static String RUN_TOTAL_TIME = "totaltime";

    // run plan link
    public final static String RUN_PLAN_LINK = "runPlanLink";    
    
    //run link url
    public final static String RUN_LINK = "runLink";    
    
    // rest flag
    public final static String RUN_IS_REST= "is_rest";

    // rest reason
    public final static String REST_REASON = "rest_reason";
    
    //run route map link
    public final static String ROUTE_MAP_LINK = "routeMapLink"; 
    
    //run lap number
    public final static String RUN_LAP_NUMBER = "lapnumber";
    
    //run gearLinks
    public final static String GEAR_LINKS = "gearLinks";
    
    // newGearLinks
    public final static String NEW_GEAR_LINKS = "newGearLinks"; 
    
    // backend sync
    public final static String RUN_SYNC = "sync";
    
    //last child string
    public final static String RUN_LAST_CHILD_STRING = "runChildString";
}
