package com.telvedex.data.resolver;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Column names and content URI for plan messages; the column names are shared with
 * PreviewPlanMessageColumns.
 */
public class PlanMessageColumns implements BaseColumns {
    
    private PlanMessageColumns() { }
    
    public static Uri getCONTENT_URI(String authority) {
        return Uri.withAppendedPath(Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority), "planmessageasics");
    }
    
    // Name of message
    public final static String PLAN_MESSAGE_NAME = "PLAN_MESSAGE_NAME";      
    
    // Tag of message
    public final static String PLAN_MESSAGE_TAG = "PLAN_MESSAGE_TAG";    
    
    // Description of the message
    public final static String PLAN_MESSAGE_DESC = "PLAN_MESSAGE_DESC";
    
    // true if this is a Phase tag
    public final static String PLAN_IS_PHASE = "PLAN_IS_PHASE";      
}
