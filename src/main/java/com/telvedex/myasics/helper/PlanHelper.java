/*
 * Wraps the plan and plan-message tables of the content provider in static insert, update, delete
 * and query methods, building each table URI from the "app.authority" property on every call.
 * Write methods turn the provider's result into a boolean, while read methods turn cursor rows
 * into PlanProfile or PlanMessageProfile objects and return null rather than an empty list when
 * nothing matches. Plan dates are matched as "yyyy/MM/dd" strings, so getPlanByDate and
 * getPhaseForDate first convert a locale short date into that form. The phase methods skip rows
 * whose menu_code is "R" and build month lists, month grid adapters and summary figures from the
 * rows that remain. getPhases also removes a stored plan-link preference when no phase messages
 * are found.
 */
package com.telvedex.myasics.helper;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.obvavik.utils.ApplicoLogger;
import com.telvedex.data.objects.PlanMessageProfile;
import com.telvedex.data.objects.PlanProfile;
import com.telvedex.data.provider.AsicsProvider;
import com.telvedex.data.provider.DataSource;
import com.telvedex.data.resolver.PlanColumns;
import com.telvedex.data.resolver.PlanMessageColumns;
import com.telvedex.myasics.adapter.CurrentPlanMonthGridAdapter;
import com.telvedex.myasics.utils.PropertiesUtil;
import com.telvedex.myasics.utils.Utility;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * 
 * Helping class to query and mutate data on plan contentProvider;
 * 
 */
public class PlanHelper {

	/**
	 * Tag for most log calls in this class; deletePlan and deletePlanMessages log under their own
	 * method names instead.
	 */
	public static final String LOG_TAG = PlanHelper.class.getSimpleName();

	/**
	 * Insert PlanProfile to Asics DB.
	 * 
	 * @param context
	 * @param plan
	 * @return boolean
	 */
	public static boolean insertPlanProfile(Context context, PlanProfile plan) {
		// The plan table URI is rebuilt from the "app.authority" property on each call rather than
		// cached.
		Uri planUri = PlanColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority"));
		Uri returnUri = context.getContentResolver().insert(planUri, PlanProfile.marshall(plan));
		// A returned Uri.EMPTY counts as failure, and any other returned Uri counts as success.
		if (returnUri.equals(Uri.EMPTY)) {
			return false;
		}
		return true;
	}

	/**
	 * Insert Plan record in bulk.
	 * 
	 * @param context
	 * @param planValues
	 * @return boolean
	 */
	public static boolean bulkPlanInsert(Context context, ArrayList<ContentProviderOperation> planValues) {

		ContentProviderResult[] resultUri = null;
		try {
			// On either exception resultUri stays null, and the insert is reported as failed.
			resultUri = context.getContentResolver().applyBatch(PropertiesUtil.getProperty(context, "app.authority"), planValues);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {

			e.printStackTrace();
		}

		if (resultUri == null) {
			return false;
		}
		ApplicoLogger.d(LOG_TAG, "bulkPlanInsert(): rows inserted = " + resultUri.length);
		// applyBatch gives one result per operation, so an empty operation list also returns
		// false.
		return resultUri.length > 0;

	}

	/**
	 * Update Plan in the DB.
	 * 
	 * @param context
	 * 
	 * @param plan
	 * @return boolean
	 */
	public static boolean updatePlanProfile(Context context, PlanProfile plan) {
		Uri planUri = PlanColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority"));
		// No selection is passed, so the provider decides which rows the marshalled values apply
		// to; true means at least one row changed.
		int returnValue = context.getContentResolver().update(planUri, PlanProfile.marshall(plan), null, null);
		if (returnValue > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Delete all Plans from the DB. Return true if successful, False otherwise.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean deletePlan(Context context) {
		// A null selection deletes every row at this URI, and an already empty table returns false
		// because zero rows were removed.
		int returnValue = context.getContentResolver().delete(PlanColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")), null, null);
		ApplicoLogger.d("deletePlan", String.valueOf(returnValue));
		if (returnValue > 0) {
			return true;
		}
		return false;
	}

	// PlanMessages

	/**
	 * Insert PlanMessage records in bulk.
	 * 
	 * @param context
	 * @param messageValues
	 * @return boolean
	 */
	public static boolean bulkPlanMessagesInsert(Context context, ContentValues[] messageValues) {
		// bulkInsert returns the number of rows written, and the method reports success only when
		// that number is above zero.
		int rows = context.getContentResolver().bulkInsert(PlanMessageColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")),
				messageValues);
		ApplicoLogger.d(LOG_TAG, "bulkPlanMessagesInsert(): rows inserted = " + rows);
		return rows > 0;
	}

	/**
	 * Insert PlanMessageProfile to Asics DB.
	 * 
	 * @param context
	 * @param plan
	 * @return boolean
	 */
	public static boolean insertPlanMessage(Context context, PlanMessageProfile plan) {
		Uri messageUri = PlanMessageColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority"));
		Uri returnUri = context.getContentResolver().insert(messageUri, PlanMessageProfile.marshall(plan));
		// Handles the result the same way as insertPlanProfile: Uri.EMPTY means failure.
		if (returnUri.equals(Uri.EMPTY)) {
			return false;
		}
		return true;
	}

	/**
	 * Update Plan Messages in the DB.
	 * 
	 * @param context
	 * 
	 * @param plan
	 * @return boolean
	 */
	public static boolean updatePlanMessages(Context context, PlanMessageProfile plan) {
		Uri messageUri = PlanMessageColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority"));
		int returnValue = context.getContentResolver().update(messageUri, PlanMessageProfile.marshall(plan), null, null);
		if (returnValue > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Delete all Plan Messages from the DB. Return true if successful, False otherwise.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean deletePlanMessages(Context context) {
		int returnValue = context.getContentResolver().delete(PlanMessageColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")), null,
				null);
		ApplicoLogger.d("deletePlanMessages", String.valueOf(returnValue));
		if (returnValue > 0) {
			return true;
		}
		return false;
	}

	/**
	 * For current plan, get the plan entry for the given date
	 * 
	 * @return PlanProfile for date
	 */

	public static PlanProfile getPlanByDate(Context context, String date) {
		PlanProfile plan = null;
		ApplicoLogger.d(LOG_TAG, "get plan for date = " + date);
		// The input is expected in the user's locale SHORT date format. For a US locale, "3/7/14"
		// parses to 7 March 2014 and is rewritten as "2014/03/07" to match the stored date column.
		Locale locale = Utility.getUserLocale(context);
		Calendar cal = Calendar.getInstance(locale);
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
		SimpleDateFormat df1 = new SimpleDateFormat("yyyy/MM/dd", locale);

		try {
			cal.setTime(dateFormat.parse(date));
			date = df1.format(cal.getTime());
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		ApplicoLogger.d(LOG_TAG, "Required format = " + date);
		String selection = "date = ? ";
		String[] selectionArgs = new String[] { date };

		Cursor planCursor = context.getContentResolver().query(PlanColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")), null, selection,
				selectionArgs, null);
		try {
			// Only the first matching row is turned into a PlanProfile, and any further rows for
			// the same date are ignored.
			if (planCursor.getCount() != 0) {
				planCursor.moveToFirst();
				plan = PlanProfile.createPlanfromCursor(planCursor);
				return plan;
			}

		} finally {
			planCursor.close();
		}

		return null;
	}

	/**
	 * Reads through DataSource with the table name resolved from the plan URI instead of going
	 * through the content resolver. Both bounds are inclusive string comparisons, so they must use
	 * the stored "yyyy/MM/dd" form. Returns null when the cursor is null or has no rows.
	 */
	public static ArrayList<PlanProfile> getPlansBetween(Context context, String dateFrom, String dateTo) {
		ApplicoLogger.d(LOG_TAG, "getPlansBetween " + dateFrom + " and " + dateTo);

		ArrayList<PlanProfile> resultPlans = new ArrayList<PlanProfile>();
		String selection = "date >= ? AND date <= ?";
		String[] selectionArgs = { dateFrom, dateTo };
		DataSource dataSource = new DataSource(context);

		Uri uri = PlanColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority"));
		String table = AsicsProvider.matchUri(uri);
		// The limit comes from the content URI's own query parameter and is null when the URI
		// carries none.
		String limit = uri.getQueryParameter("limit");
		Cursor planCursor = dataSource.query(context, table, null, selection, selectionArgs, "date", null, null, limit);
		try {
			if (planCursor == null) {
				ApplicoLogger.d(LOG_TAG, "getPlansBetween cursor count is NULL");
				return null;
			}
			if (planCursor.getCount() != 0) {
				while (planCursor.moveToNext()) {
					PlanProfile plan = PlanProfile.createPlanfromCursor(planCursor);
					resultPlans.add(plan);

				}

			} else {
				ApplicoLogger.d(LOG_TAG, "getPlansBetween cursor count is zero");

				return null;
			}
		} finally {
			if (planCursor != null) {
				planCursor.close();
			}
		}
		ApplicoLogger.d(LOG_TAG, "getPlansBetween cursor count is " + resultPlans.size());
		return resultPlans;

	}

	/**
	 * Returns every plan row in the phase whose menu_code is not "R", oldest first, or null when
	 * there are none. The log text here reuses the getPlansBetween wording.
	 */
	public static ArrayList<PlanProfile> getRunsInPhase(Context context, String phaseCode) {
		ArrayList<PlanProfile> resultPlans = new ArrayList<PlanProfile>();
		String selection = "phase_code = ? AND menu_code != ?";
		String[] selectionArgs = { phaseCode, "R" };
		Cursor planCursor = context.getContentResolver().query(
				PlanColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")), null, selection, selectionArgs,
				"date ASC");
		try {
			if (planCursor == null) {
				ApplicoLogger.d(LOG_TAG, "getPlansBetween cursor count is NULL");
				return null;
			}
			if (planCursor.getCount() != 0) {
				while (planCursor.moveToNext()) {
					PlanProfile plan = PlanProfile.createPlanfromCursor(planCursor);
					resultPlans.add(plan);

				}

			} else {
				ApplicoLogger.d(LOG_TAG, "getPlansBetween cursor count is zero");

				return null;
			}
		} finally {
			if (planCursor != null) {
				planCursor.close();
			}
		}
		ApplicoLogger.d(LOG_TAG, "getRunsInPhase cursor count for " + phaseCode + " = " + resultPlans.size());
		return resultPlans;

	}

	/**
	 * Returns an ArrayList of Strings in the form yyyy/MM for the months in which the given phase has runs
	 * 
	 * @param context
	 * @param phaseCode
	 * @return
	 */
	public static ArrayList<String> getMonthsForPhase(Context context, String phaseCode) {

		ApplicoLogger.d(LOG_TAG, "Phase Code = " + phaseCode);
		ArrayList<String> monthsYYYYMM = new ArrayList<String>();

		// Uses the same filter and ascending date order as getRunsInPhase.
		String selection = "phase_code = ? AND menu_code != ?";
		String[] selectionArgs = { phaseCode, "R" };
		Cursor planCursor = context.getContentResolver()
				.query(PlanColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")), null, selection, selectionArgs,
						"date ASC");

		try {
			if (planCursor.getCount() != 0) {
				while (planCursor.moveToNext()) {
					// Each stored date is split on "/", so "2014/03/07" yields "2014/03". Because
					// rows arrive in ascending date order and the contains check drops repeats,
					// the list holds each month once, in chronological order.
					String planDateAsString = planCursor.getString(planCursor.getColumnIndex("date"));
					String year = planDateAsString.split("/")[0];
					String month = planDateAsString.split("/")[1];
					if (!monthsYYYYMM.contains(year + "/" + month)) {
						monthsYYYYMM.add(year + "/" + month);
					}
				}
			} else
				return null;
		} finally {
			planCursor.close();
		}

		return monthsYYYYMM;
	}

	/**
	 * Returns the phase_code of the latest plan entry on or before the given date
	 * 
	 * @param context
	 * @param planDate
	 * @return phase
	 */
	public static String getPhaseForDate(Context context, String planDate) {
		ApplicoLogger.d(LOG_TAG, "getPhaseForDate(): planDate = " + planDate);
		// Converts the date the same way as getPlanByDate; on a parse failure the string is used
		// unchanged.
		Locale locale = Utility.getUserLocale(context);
		Calendar cal = Calendar.getInstance(locale);
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
		SimpleDateFormat df1 = new SimpleDateFormat("yyyy/MM/dd", locale);

		try {
			cal.setTime(dateFormat.parse(planDate));
			planDate = df1.format(cal.getTime());
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		ApplicoLogger.d(LOG_TAG, "Required format = " + planDate);

		// With "date <= ?" and "date DESC", the first row is the latest entry on or before the
		// given day. This ordering works only while the stored dates share the zero-padded
		// "yyyy/MM/dd" form.
		String selection = "date <= ?";
		String[] selectionArgs = { planDate };
		String[] projection = { "date", "phase_code" };
		Cursor planCursor = context
				.getContentResolver()
				.query(PlanColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")), projection, selection, selectionArgs,
						"date DESC");

		try {
			if ((planCursor != null) && (planCursor.getCount() != 0)) {
				planCursor.moveToFirst();
				String responseDate = planCursor.getString(planCursor.getColumnIndex("date"));
				if (!TextUtils.isEmpty(responseDate)) {
					ApplicoLogger.d(LOG_TAG, "response date is " + responseDate);

				}
				String phase = planCursor.getString(planCursor.getColumnIndex("phase_code"));
				// An empty phase_code falls through to the null result, the same as when no row is
				// found.
				if (!TextUtils.isEmpty(phase)) {
					ApplicoLogger.d(LOG_TAG, "getPhaseForDate(): phasecode = " + phase);
					return phase;
				} else
					ApplicoLogger.d(LOG_TAG, "getPhaseForDate(): phasecode is empty");
			} else
				ApplicoLogger.d(LOG_TAG, "getPhaseForDate(): result cursor count is zero");

		} finally {
			if (planCursor != null) {
				planCursor.close();
			}
		}

		return null;
	}

	/**
	 * Builds one month grid adapter per month of the phase, in chronological order, and returns an
	 * empty list when the phase has no runs.
	 */
	public static ArrayList<CurrentPlanMonthGridAdapter> getMonthAdaptersForPhase(Context context, String phaseCode) {
		ApplicoLogger.d(LOG_TAG, "getMonthAdaptersForPhase; phaseCode = " + phaseCode);
		ArrayList<CurrentPlanMonthGridAdapter> monthAdapters = new ArrayList<CurrentPlanMonthGridAdapter>();
		// getMonthsForPhase returns null when the phase has no runs; an empty list is returned
		// then.
		ArrayList<String> monthsYYYYMM = getMonthsForPhase(context, phaseCode);
		if (monthsYYYYMM == null) {
			return monthAdapters;
		}

		for (int i = 0; i < monthsYYYYMM.size(); i++) {

			String[] yyyyMM = monthsYYYYMM.get(i).split("/");
			// The adapter receives the month minus one and then the year, so "2014/03" passes 2
			// and 2014.
			monthAdapters.add(new CurrentPlanMonthGridAdapter(context, Integer.parseInt(yyyyMM[1]) - 1, Integer.parseInt(yyyyMM[0])));

		}
		return monthAdapters;
	}

	/**
	 * Loads the plan messages flagged PLAN_IS_PHASE = 1 and returns them sorted by phase position,
	 * or null when there are none.
	 */
	public static ArrayList<PlanMessageProfile> getPhases(Context context) {
		ApplicoLogger.d(LOG_TAG, "getPhases START");

		ArrayList<PlanMessageProfile> resultPlans = new ArrayList<PlanMessageProfile>();
		String selection = "PLAN_IS_PHASE = ?";
		String[] selectionArgs = { String.valueOf(1) };
		Cursor messageCursor = context.getContentResolver().query(
				PlanMessageColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")), null, selection, selectionArgs, null);
		try {
			if (messageCursor.getCount() != 0) {
				while (messageCursor.moveToNext()) {
					PlanMessageProfile planMessage = PlanMessageProfile.createMessageFromCursor(messageCursor);
					resultPlans.add(planMessage);
					ApplicoLogger.d(LOG_TAG, "getPhases, found = " + planMessage.getMessageTag());
				}

			} else {
				ApplicoLogger.d(LOG_TAG, "getPhases cursor count is zero");
				// When no phase messages exist, the last-downloaded plan link is removed from the
				// app's private preferences. commit() writes the change before null is returned.
				SharedPreferences settings = context.getSharedPreferences("com.telvedex.myasics",
						Context.MODE_PRIVATE);
				settings.edit().remove("PREFS_USER_LAST_DOWNLOADED_PLAN_LINK").commit();
				return null;
			}
		} finally {
			messageCursor.close();
		}
		// The sort runs after the cursor is closed and orders the phases by
		// getComparePhasePosition.
		Collections.sort(resultPlans, new PhasePositionComparator());

		return resultPlans;
	}

	static class PhasePositionComparator implements Comparator<PlanMessageProfile> {
		public int compare(PlanMessageProfile p1, PlanMessageProfile p2) {
			// Uses the natural ordering of the value returned by getComparePhasePosition.
			return p1.getComparePhasePosition().compareTo(p2.getComparePhasePosition());
		}
	}

	/**
	 * Returns an array with total distance, number of runs, and average pace for the given phase
	 * 
	 * @param phaseCode
	 * @param context
	 * @return String[]
	 */
	public static String[] getPhaseSummaryAttributes(String phaseCode, Context context) {
		// Index 0 holds the total distance, index 1 the run count and index 2 the average pace,
		// all as strings.
		String[] phaseAttributes;
		phaseAttributes = new String[3];
		String selection = "phase_code = ? AND menu_code != ?";
		String[] selectionArgs = { phaseCode, "R" };
		Cursor planCursor = context.getContentResolver().query(
				PlanColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")), null, selection, selectionArgs, null);

		if (planCursor.getCount() != 0) {
			// The run count is the number of rows that match, which includes rows whose pace
			// string adds nothing.
			phaseAttributes[1] = String.valueOf(planCursor.getCount());
			double distance = 0.0;
			float runningAverage = 0;
			while (planCursor.moveToNext()) {
				// Distances are summed as a double, so rows of 5.0 and 8.0 give "13.0".
				distance += planCursor.getDouble(planCursor.getColumnIndex("distance"));
				String paceComponent = planCursor.getString(planCursor.getColumnIndex("paces"));

				String[] paceSnippets = paceComponent.split(",");
				// One pace value counts as is; two or four are averaged, so each run adds one pace.
				// Any other count adds nothing but still counts toward the divisor.
				if (paceSnippets.length == 1) {
					runningAverage += Float.valueOf(paceSnippets[0]);
				} else if (paceSnippets.length == 2) {
					// A pace string of "6.0,5.0" adds 5.5 to the running total.
					runningAverage += (Float.valueOf(paceSnippets[0]) + Float.valueOf(paceSnippets[1])) / 2;
				} else if (paceSnippets.length == 4) {
					runningAverage += (Float.valueOf(paceSnippets[0]) + Float.valueOf(paceSnippets[1])
							+ Float.valueOf(paceSnippets[2]) + Float.valueOf(paceSnippets[3])) / 4;
				}
			}
			// For example, two runs with pace strings "6" and "5,6" give (6 + 5.5) / 2 = 5.75.
			runningAverage = runningAverage / planCursor.getCount();

			phaseAttributes[0] = String.valueOf(distance);
			phaseAttributes[2] = String.valueOf(runningAverage);

		} else {
			// With no matching rows, all three entries are empty strings rather than zeros.
			phaseAttributes[0] = "";
			phaseAttributes[1] = "";
			phaseAttributes[2] = "";
		}

		// The cursor is closed once, after both branches have run.
		planCursor.close();
		return phaseAttributes;
	}

}
