/*
 * Reads, inserts, updates and deletes run rows through the app's content provider, resolving the
 * run table URI on every call from the "app.authority" property. Readers rebuild RunProfile
 * objects from cursor rows. Writers return either a success flag or the new row's id. The two
 * delete methods either clear every run row or keep only rows whose sync value is "0".
 */
package com.telvedex.myasics.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obvavik.utils.ApplicoLogger;
import com.telvedex.data.objects.RunProfile;
import com.telvedex.data.resolver.RunColumns;
import com.telvedex.myasics.utils.PropertiesUtil;

import java.util.ArrayList;
import java.util.List;

public class RunAsicsHelper {

    private static String authority;

    public static List<RunProfile> getRunLaps(Context context){
        List<RunProfile> mLaps = new ArrayList<>();
        // Returns every run row in provider order, or null rather than an empty list when there
        // are none.
        final Cursor cursor = context.getContentResolver().query(RunColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")), null, null, null, null);
        try {
            if (cursor.getCount() == 0) {
               return null;
            }
            while (cursor.moveToNext()) {
            	mLaps.add(RunProfile.createRunfromCursor(cursor));
            }

        }
        finally{
            cursor.close();
        }
        return mLaps;
    }

    public static RunProfile getRunID(Context context,String ID){
        RunProfile mRunID = null;
        // Matches runs by _id. When several rows match, only the first is returned, and no match
        // gives null.
        String where = "_id" + " = ?";
        String[] selectionArgs = {String.valueOf(ID)};
        final Cursor cursor = context.getContentResolver().query(RunColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")), null, where, selectionArgs, null);
        try {
            if (cursor.getCount() == 0) {
                return null;
            }
            if(cursor.moveToFirst()){
            	mRunID = RunProfile.createRunfromCursor(cursor);
            }

        }
        finally{
            cursor.close();
        }
        return mRunID;
    }

    public static String insertRun(final Context context, final RunProfile profile) {
        ApplicoLogger.d("insertRun",profile.getRunTimeStamp());
        String  retId;
        // The returned id is the last path segment of the row URI from the provider. "0" marks an
        // insert the provider reported as Uri.EMPTY, so callers can test for "0".
        final Uri result = context.getContentResolver().insert(RunColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")),
                RunProfile.marshall(profile));
        if (result.equals(Uri.EMPTY)) {
            ApplicoLogger.d("not insertRun", profile.getRunLink());
            retId = "0";
        } else {
            retId = result.getLastPathSegment();
        }

        return retId;
    }

    public static boolean updateSync(final Context context, final ContentValues values, String id) {
        // Updates the row with this _id using values.
        final int rows = context.getContentResolver().update(RunColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")), values, "_id"+"= ?", new String[]{id});
        // Logs the changed-row count; true needs at least one row with the given _id.
        ApplicoLogger.d("ROWS",String.valueOf(rows));
        if (rows > 0) {
            return true;
        }
        return false;
    }

    public static boolean updateRun(final Context context, final RunProfile profile) {
        // Updates the row with the profile's _id.
        final int rows = context.getContentResolver().update(RunColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")),
                RunProfile.marshall(profile), "_id"+"= ?", new String[]{profile.get_id()});
        if (rows > 0) {
            return true;
        }
        return false;
    }

    /******************
     * DELETE DOWNLOADED ONLY RUN DATA
     *****************/
    public static boolean deleteRunExceptLocal(final Context context) {
        // Deletes every row whose sync column is anything but "0", so rows with sync "0" stay.
        // Returns false when nothing was deleted.
        final String where = "sync" + " != ? ";
        final String[] selectionArgs = {"0"};
        final int rows = context.getContentResolver().delete(RunColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")),
                where, selectionArgs);
        if (rows > 0) {
            return true;
        }
        return false;

    }

    /******************
     * DELETE ALL RUNS
     *****************/
    public static boolean deleteRun(Context context) {

        // No selection is passed, so the delete covers every run row; false means nothing was
        // deleted.
        final int rows = context.getContentResolver().delete(RunColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")),
                null, null);


        if (rows > 0) {
            return true;
        }
        return false;
    }

}
