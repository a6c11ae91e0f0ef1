package com.telvedex.data.resolver;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Preview copy of the plan message columns, with the same names as PlanMessageColumns under a
 * separate path.
 */
public class PreviewPlanMessageColumns implements BaseColumns {   
	private PreviewPlanMessageColumns() { }
    
    public static Uri getCONTENT_URI(String authority) {
        return Uri.withAppendedPath(Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority), "previewplanmessageasics");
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
