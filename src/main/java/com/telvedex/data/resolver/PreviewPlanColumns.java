package com.telvedex.data.resolver;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Same column set as PlanColumns but under its own path, so preview rows are kept apart from the
 * current plan.
 */
public class PreviewPlanColumns implements BaseColumns {
    
    private PreviewPlanColumns() { }
    
    public static Uri getCONTENT_URI(String authority) {
        return Uri.withAppendedPath(Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority), "previewplanasics");
    }
    
    // plan date
    public final static String PLANNED_DATE = "date";
    
    // link of the planned run
    public final static String PLANNED_LINK = "link";      
    
    // planned distance
    public final static String PLANNED_DISTANCE = "distance";
    
    // planned paces
    public final static String PLANNED_PACES= "paces";
    
    // plan menu code
    public final static String PLANNED_MENU_CODE= "menu_code";
    
    // plan menu phase code
    public final static String PLANNED_PHASE_CODE= "phase_code";
    
    // original date of the planned run
    public final static String PLANNED_ORIGINAL_DATE = "original_date";
    
    //Is this the first run of the month
    public final static String PLANNED_FIRST_RUN_OF_MONTH = "first_run";
}
