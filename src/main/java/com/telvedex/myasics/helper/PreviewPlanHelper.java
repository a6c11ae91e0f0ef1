/*
 * Reads and writes preview training-plan rows and their message rows through the app's content
 * provider, resolving the provider URI on every call from the "app.authority" property. The write
 * methods wrap insert, batch, update and delete calls and turn the provider's result into a
 * boolean. The read methods query plan rows by date, date range or phase code and rebuild profile
 * objects from the cursor. Dates given in the user's short locale format are first re-formatted to
 * yyyy/MM/dd, the string form the date queries compare against. The phase helpers build on these
 * queries to derive the months, month grid adapters, sorted phase messages and a distance, count
 * and pace summary for a phase.
 */
package com.telvedex.myasics.helper;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.obvavik.utils.ApplicoLogger;
import com.telvedex.data.objects.PreviewPlanMessageProfile;
import com.telvedex.data.objects.PreviewPlanProfile;
import com.telvedex.data.provider.AsicsProvider;
import com.telvedex.data.provider.DataSource;
import com.telvedex.data.resolver.PreviewPlanColumns;
import com.telvedex.data.resolver.PreviewPlanMessageColumns;
import com.telvedex.myasics.adapter.PreviewNewPlanMonthGridAdapter;
import com.telvedex.myasics.utils.PropertiesUtil;
import com.telvedex.myasics.utils.Utility;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class PreviewPlanHelper {
	
	public static final String LOG_TAG = PreviewPlanHelper.class.getSimpleName();
	
	public static boolean insertPlanProfile(final Context context, final PreviewPlanProfile planProfile) {
        // Inserts the marshalled profile as one plan row; false is returned only when the provider
        // hands back Uri.EMPTY, and any other URI counts as success.
        final Uri result = context.getContentResolver().insert(PreviewPlanColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")),
        		PreviewPlanProfile.marshall(planProfile));
        if (result.equals(Uri.EMPTY)) {
                return false;
        }
        return true;
}
	
	public static boolean bulkPlanInsert(final Context context, final ArrayList<ContentProviderOperation> mOperations) {
        ContentProviderResult[] results = null;
        try {
                // Applies every operation in a single applyBatch call under the configured
                // authority. A RemoteException or OperationApplicationException is printed and
                // leaves results null, which makes the method return false.
                results = context.getContentResolver().applyBatch(PropertiesUtil.getProperty(context, "app.authority"), mOperations);
        } catch (RemoteException e) {
                e.printStackTrace();
        } catch (OperationApplicationException e) {
                e.printStackTrace();
        }
        if (results == null) {
                return false;
        }
        ApplicoLogger.d(LOG_TAG, "bulkPlanInsert(): rows inserted = " + results.length);
        // applyBatch returns one result per applied operation, so an empty operation list also
        // gives false.
        if (results.length > 0) {
                return true;
        }
        return false;
}
	
	
	public static boolean updatePlanProfile(final Context context, final PreviewPlanProfile profile) {
        // No selection is passed, so the provider receives the marshalled values with no row
        // filter. Success means the provider reported at least one changed row.
        final int rows = context.getContentResolver().update(PreviewPlanColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")),
        		PreviewPlanProfile.marshall(profile), null, null);
        if (rows > 0) {
                return true;
        }
        return false;
}
	
	/**
	 * @param context
	 * @return true if any plan rows were deleted
	 * delete all plan
	 */
	public static boolean deletePlan(final Context context) {
        final int rows = context.getContentResolver().delete(PreviewPlanColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")),
                        null, null);
        ApplicoLogger.d("deletePlan",String.valueOf(rows));
        if (rows > 0) {
                return true;
        }
        return false;
}
	
	/******************
	* PREVIEW MESSAGES
	*****************/
	
	public static boolean bulkPlanMessagesInsert(final Context context, final ContentValues []messages) {
		// Inserts all message rows in one bulkInsert call and returns true when the provider
		// reports at least one row, so an empty array gives false.
		final int  rows = context.getContentResolver().bulkInsert(PreviewPlanMessageColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")),
                        messages);
		ApplicoLogger.d("bulkPlanMessagesInsert",String.valueOf(rows));
        if (rows > 0) {
                return true;
        }
        return false;
	}
	
	public static boolean insertPlanMessage(final Context context, final PreviewPlanMessageProfile planMessage) {
        final Uri result = context.getContentResolver().insert(PreviewPlanMessageColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")),
        		PreviewPlanMessageProfile.marshall(planMessage));
        ApplicoLogger.d("insertPlanMessage","insert");
        if (result.equals(Uri.EMPTY)) {
                return false;
        }
        return true;
	}
	
	public static boolean updatePlanMessages(final Context context, final PreviewPlanMessageProfile message) {
        // As with plan rows, no selection is passed, so which message rows change is left to the
        // provider.
        final int rows = context.getContentResolver().update(PreviewPlanMessageColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")),
        		PreviewPlanMessageProfile.marshall(message), null, null);
        if (rows > 0) {
                return true;
        }
        return false;
	}
	
	public static boolean deletePlanMessages(final Context context){
		// Deletes with no selection and returns false when no message rows were removed.
		final int rows = context.getContentResolver().delete(PreviewPlanMessageColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")),
                null, null);
		ApplicoLogger.d("deletePlanMessages",String.valueOf(rows));
		if (rows > 0) {
		        return true;
		}
		return false;
	}
	
	/********************************
 	* Helperfunctions for Plan Data 
 	*******************************/
	
	/**
	 * @param context
	 * @param dateAsString
	 * @return
	 * returns a PreviewPlanProfile for a given date as String (assumes local formatting of date)
	 */
	public static PreviewPlanProfile getPlanByDate(final Context context, String dateAsString){
		// Stays null and is returned unchanged when no row matches the date.
		PreviewPlanProfile planProfile = null;
		
		final Locale locale = Utility.getUserLocale(context);
		final Calendar requiredCalendar = Calendar.getInstance(locale);
		
		final DateFormat dateFormater = DateFormat.getDateInstance(DateFormat.SHORT, locale);
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd", locale);
		
		// The user's SHORT date format parses the input, and the yyyy/MM/dd pattern re-formats it.
		// For an en_US locale, "3/5/21" becomes "2021/03/05". A ParseException leaves dateAsString
		// unchanged, so the query then runs with the raw input.
		try {
			Date date = dateFormater.parse(dateAsString);
			requiredCalendar.setTime(date);
			dateAsString = formatter.format(requiredCalendar.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Exact match on the stored date string; only the first matching row is turned into a
		// profile.
		final String where = "date = ? ";
		final String[] selectionArgs = {dateAsString};

	    final Cursor cursor = context.getContentResolver().query(
	                PreviewPlanColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")), null, where, selectionArgs, null);

	        try {
	                if (cursor.getCount() == 0) {
	                        return planProfile;
	                }
	                cursor.moveToFirst();
	                planProfile = PreviewPlanProfile.createPlanfromCursor(cursor);
	        } finally {
	                cursor.close();
	        }
	        return planProfile;		
	}
	
	public static ArrayList<PreviewPlanProfile> getPlansBetween(Context context, String startDate, String endDate){
		ArrayList<PreviewPlanProfile> dataList = null;
		
		ApplicoLogger.d(LOG_TAG, "getPlansBetween " + startDate + " and " + endDate);
		dataList = new ArrayList<PreviewPlanProfile>();
		
		// Both bounds are inclusive and compared as strings, which orders yyyy/MM/dd dates the
		// same as calendar order. The arguments are used as given, with no locale re-formatting.
		final String whereStart = "date >= ?";
		final String whereEnd = "date <= ?";
		final String where = whereStart + " AND " + whereEnd;
		final String[] selectionArgs = { startDate, endDate };
		final String orderBy = "date";
		
		// Reads through DataSource with the table name matched from the provider URI, not through
		// the content resolver. The limit therefore comes from the URI's "limit" query parameter
		// and is null when the URI has none.
		final DataSource database = new DataSource(context);

		final Uri uri = PreviewPlanColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority"));
		final String table = AsicsProvider.matchUri(uri);
		final String limit = uri.getQueryParameter("limit");
		Cursor cursor = database.query(context, table, null, where, selectionArgs, orderBy, null, null, limit);
		
		try {
            // A null cursor and an empty result both return null rather than the empty list, so
            // callers must check for null.
            if (cursor == null){
            	ApplicoLogger.d(LOG_TAG, "getPlansBetween cursor count is NULL");
            	return null;
            }
            else if (cursor.getCount() == 0) {
            	ApplicoLogger.d(LOG_TAG, "getPlansBetween cursor count is zero");
                return null;
            }else{
                while (cursor.moveToNext()) {
                	dataList.add(PreviewPlanProfile.createPlanfromCursor(cursor));
                }
            }
            
		}
		finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		ApplicoLogger.d(LOG_TAG, "getPlansBetween cursor count is " + dataList.size());
		return dataList;
	}
	
	public static ArrayList<PreviewPlanProfile> getRunsInPhase(Context context, String phaseCode){
		ArrayList<PreviewPlanProfile> dataList = null;
		
		dataList = new ArrayList<>();
		
		// Rows with menu_code "R" are excluded, so only the phase's other rows come back, in
		// ascending date order. The log lines here carry the getPlansBetween text.
		final String where = "phase_code = ? AND menu_code != ?";
		final String[] selectionArgs = { phaseCode, "R" };
		final String orderBy = "date ASC";
		
		final Cursor cursor = context.getContentResolver().query(
	                PreviewPlanColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")), null, where, selectionArgs, orderBy);
		
		try {
            if (cursor == null){
            	ApplicoLogger.d(LOG_TAG, "getPlansBetween cursor count is NULL");
            	return null;
            }
            else if (cursor.getCount() == 0) {
            	ApplicoLogger.d(LOG_TAG, "getPlansBetween cursor count is zero");
                return null;
            }else{
                while (cursor.moveToNext()) {
                	dataList.add(PreviewPlanProfile.createPlanfromCursor(cursor));
                }
            }
            
		}
		finally{
			if (cursor != null) {
				cursor.close();
			}
		}
		ApplicoLogger.d(LOG_TAG, "getRunsInPhase cursor count for " + phaseCode + " = " + dataList.size());
		return dataList;
	}

	/**
	 * @param context
	 * @param phaseCode
	 * @return the distinct months (yyyy/MM) containing runs of the phase, or null if there are none
	 */
	public static ArrayList<String> getMonthsForPhase(Context context, String phaseCode){
		ArrayList<String> monthsYYYYMM = null;
		
		ApplicoLogger.d(LOG_TAG, "Phase Code = " + phaseCode);
		monthsYYYYMM = new ArrayList<>();
		
		final String where = "phase_code = ? AND menu_code != ?";
		final String[] selectionArgs = { phaseCode, "R" };
		final String orderBy = "date ASC";
		
		final Cursor cursor = context.getContentResolver().query(
	                PreviewPlanColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")), null, where, selectionArgs, orderBy);
		
		try {
            if (cursor.getCount() == 0) {
                return null;
            }else{
                while (cursor.moveToNext()) {
                	// Each stored date is split on "/" and its first two parts are joined, so
                	// "2021/03/05" gives "2021/03". Rows arrive in date order and repeats are
                	// skipped, so each month appears once, earliest first.
                	final String date = cursor.getString(cursor.getColumnIndex("date"));
                	String year = date.split("/")[0];
                	String month = date.split("/")[1];
                	if(!monthsYYYYMM.contains(year + "/" + month)) monthsYYYYMM.add(year + "/" + month);
                }
            }
            
		}
		finally{
			cursor.close();
		}
		return monthsYYYYMM;
	}
	
	
	/**
	 * @param context
	 * @param planDate
	 * @return
	 * Get phase Code for date in user locale
	 */
	public static String getPhaseForDate(Context context, String planDate) {

		ApplicoLogger.d(LOG_TAG, "getPhaseForDate(): planDate = " + planDate);
		final Locale locale = Utility.getUserLocale(context);
		final Calendar requiredCalendar = Calendar.getInstance(locale);
		
		final DateFormat dateFormater = DateFormat.getDateInstance(DateFormat.SHORT, locale);
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd", locale);
		
		// Uses the same locale-to-yyyy/MM/dd conversion as getPlanByDate; on a parse failure the
		// raw planDate is queried.
		try {
			Date date = dateFormater.parse(planDate);
			requiredCalendar.setTime(date);
			planDate = formatter.format(requiredCalendar.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		ApplicoLogger.d(LOG_TAG, "Required format = " + planDate);

		// the "on or before query date" condition
		final String where = "date <= ?";
		final String[] selectionArgs = {planDate};
		
		// only need the fields we're going to use
		final String[] fields = { "date", "phase_code"};
		
		// we want the latest row -> sort by date DESC
		final String sort = "date DESC";
		final Cursor cursor = context.getContentResolver().query(
                PreviewPlanColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")), fields, where, selectionArgs, sort);

        try {
        	// The first row of the descending sort is the latest plan day on or before planDate. A
        	// date falling between two plan days therefore takes the phase of the earlier one. No
        	// rows, or an empty phase_code on that row, give null.
        	if (cursor == null || cursor.getCount() == 0) {
        		ApplicoLogger.d(LOG_TAG, "getPhaseForDate(): result cursor count is zero");
                return null;
        	} else {
	    		cursor.moveToFirst();
	
	    		// The date column is read only for logging and does not affect the result.
	    		String response = cursor.getString(cursor.getColumnIndex("date"));
	    		if (!TextUtils.isEmpty(response)) {
		    		ApplicoLogger.d(LOG_TAG, "response date is " + response);
	    		}
	    		
	    		String phaseCode = cursor.getString(cursor.getColumnIndex("phase_code"));
	    		if (!TextUtils.isEmpty(phaseCode)) {
		    		ApplicoLogger.d(LOG_TAG, "getPhaseForDate(): phasecode = " + phaseCode);
	    			return phaseCode;
	    		} else {
	    			ApplicoLogger.d(LOG_TAG, "getPhaseForDate(): phasecode is empty");
	    		}
        	}
	    }
	    finally{
	       if (cursor != null) {
	           cursor.close();
	       }
	    }
		return null;	
	}

	public static ArrayList<PreviewNewPlanMonthGridAdapter> getMonthAdaptersForPhase(Context context, String phaseCode) {
		ArrayList<PreviewNewPlanMonthGridAdapter> monthAdapters = new ArrayList<>();
		// getMonthsForPhase returns null for a phase with no matching rows, which becomes an empty
		// adapter list here.
		ArrayList<String> months = getMonthsForPhase(context, phaseCode);
		if (months == null) {
			return monthAdapters;
		}
		for (int i = 0; i < months.size(); i++) {
			String[] monthYear = months.get(i).split("/");
			// The month is passed minus one and the year unchanged, so "2021/03" yields 2 and
			// 2021. The adapters keep the earliest-first order of the months.
			monthAdapters.add(new PreviewNewPlanMonthGridAdapter(context, Integer.parseInt(monthYear[1]) - 1, Integer.parseInt(monthYear[0])));
		}
		return monthAdapters;
	}
	
	/**
	 * Orders phase messages by the natural compareTo of their getComparePhasePosition values.
	 */
	static class PhasePositionComparator implements Comparator<PreviewPlanMessageProfile>{

		@Override
		public int compare(PreviewPlanMessageProfile lhs,
				PreviewPlanMessageProfile rhs) {
			
				return lhs.getComparePhasePosition().compareTo(rhs.getComparePhasePosition());
			
		}
	}

		/**
		 * @param context
		 * @return the phase messages sorted by phase position, or null if there are none
		 */
		public static ArrayList<PreviewPlanMessageProfile> getPhases(Context context){
			ApplicoLogger.d(LOG_TAG, "getPhases START");
			
			ArrayList<PreviewPlanMessageProfile> phaseNames = null;
			
			phaseNames = new ArrayList<PreviewPlanMessageProfile>();
			
			// Selects message rows whose PLAN_IS_PHASE column equals the string "1".
			final String where = "PLAN_IS_PHASE = ?";
			final String[] selectionArgs = {String.valueOf(1)};
			
			final Cursor cursor = context.getContentResolver().query(
		                PreviewPlanMessageColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")), null, where, selectionArgs, null);
			
			try {
	            if (cursor.getCount() == 0) {
	            	ApplicoLogger.d(LOG_TAG, "getPhases cursor count is zero");
	                return null;
	            }else{
	                while (cursor.moveToNext()) {
	                	phaseNames.add(PreviewPlanMessageProfile.createMessageFromCursor(cursor));
	                }
	            }
	            
			}
			finally{
				cursor.close();
			}
			
			// Sorting runs only after rows were found and the cursor was closed; the empty case
			// has already returned null.
			Collections.sort(phaseNames, new PhasePositionComparator());
			
			return phaseNames;
		}
		
		/**
		 * @param phaseCode
		 * @param context
		 * @return phase distance, run count and average pace
		 */
		public static String[] getPhaseSummaryAttributes(String phaseCode, Context context){
			// Index 0 holds the total distance, index 1 the row count and index 2 the average
			// pace, all as strings. All three are empty strings when the phase has no rows other
			// than menu_code "R".
			String[] phaseSummaryAttributes = new String[3];
			
			final String where = "phase_code" + " = ? AND " + "menu_code" + " != ?";
			final String[] selectionArgs = { phaseCode, "R" };
			final String orderBy = null;
			
			final Cursor cursor = context.getContentResolver().query(
		                PreviewPlanColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")), null, where, selectionArgs, orderBy);
			
			if (cursor.getCount() != 0){
				phaseSummaryAttributes[1] = String.valueOf(cursor.getCount());
				
				double distance = 0;
				float pacestringfloat = 0;
				
	            // Distances are summed as doubles, while each pace comes from the row's
	            // comma-separated "paces" string.
	            while (cursor.moveToNext()) {
	            	distance += cursor.getDouble(cursor.getColumnIndex("distance"));
	            	
	            	String paceString = cursor.getString(cursor.getColumnIndex("paces"));
	            	// Rows whose split yields three or more than four values add nothing to the
	            	// pace sum but still count in the divisor. Two or four values are averaged.
	            	String [] pacestringarray = paceString.split(",");
	            	// For example, paces "5.0" adds 5.0 and "4.0,6.0" adds their mean 5.0, so two
	            	// such rows give 10.0 / 2 = 5.0. A value that Float.valueOf cannot parse
	            	// throws NumberFormatException out of this method.
	            	if(pacestringarray.length == 1){
	            		pacestringfloat += Float.valueOf(pacestringarray[0]);
	            	}else if(pacestringarray.length == 2){
	            		pacestringfloat += (Float.valueOf(pacestringarray[0]) + Float.valueOf(pacestringarray[1])) / 2;
	            	}else if(pacestringarray.length == 4){
	            		pacestringfloat += (Float.valueOf(pacestringarray[0]) + Float.valueOf(pacestringarray[1])
	            				+ Float.valueOf(pacestringarray[2]) + Float.valueOf(pacestringarray[3])) / 4;
	            	}
	            }
				// Divides by row count, not by number of pace values.
				pacestringfloat = pacestringfloat / cursor.getCount();
				
				phaseSummaryAttributes[0] = String.valueOf(distance);
				phaseSummaryAttributes[2] = String.valueOf(pacestringfloat);
				
			} else {
				phaseSummaryAttributes[0] = "";
				phaseSummaryAttributes[1] = "";
				phaseSummaryAttributes[2] = "";
			}
			cursor.close();
			return phaseSummaryAttributes;
		}
}
