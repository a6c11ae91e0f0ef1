/*
 * Sends a finished run or a rest day to the server on an IntentService worker thread, choosing
 * which from the intent's action. Inputs come from the intent's extras, the selected gear from
 * GearHelper, and the token and user name from the preferences file AsicsService also uses. The
 * URL is built only when preferences mark the user as logged in; otherwise null is passed to the
 * helper. The helper's result goes under EXTRA_ACTION_LOGGING_RUN or EXTRA_ACTION_LOGGING_REST.
 * SERVICE_ERROR_RESPONSE becomes 1, or 3 on any exception, and the bundle goes back to the
 * caller's ResultReceiver.
 */
package com.telvedex.myasics.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.obvavik.utils.ApplicoLogger;
import com.telvedex.data.objects.LapsProfile;
import com.telvedex.myasics.domain.GPSMarker;
import com.telvedex.myasics.helper.AsicsHelper;
import com.telvedex.myasics.helper.GearHelper;

import java.util.List;

public class LoggingRunService extends IntentService {

	public static final String EXTRA_RUN_DISTANCE = "EXTRA_RUN_DISTANCE";
	public static final String EXTRA_RUN_TOTAL_TIME = "EXTRA_RUN_TOTAL_TIME";
	public static final String EXTRA_RUN_TIMESTAMP = "EXTRA_RUN_TIMESTAMP";
	public static final String EXTRA_RUN_PACE = "EXTRA_RUN_PACE";
	public static final String EXTRA_PLAN_LINK = "EXTRA_PLAN_LINK";
	public static final String EXTRA_RUN_SYNC = "EXTRA_RUN_SYNC";
	public static final String EXTRA_RUN_ID = "EXTRA_RUN_ID";
	public static final String EXTRA_LAPS = "EXTRA_LAPS";

	public static final String EXTRA_ACTION_LOGGING_RUN = "EXTRA_ACTION_LOGGING_RUN";
	public static final String EXTRA_ACTION_LOGGING_REST = "EXTRA_ACTION_LOGGING_REST";

	public static final String ACTION_LOGGING_RUN = "ACTION_LOGGING_RUN";
	public static final String ACTION_LOGGING_REST = "ACTION_LOGGING_REST";

	public static final String LOG_TAG = LoggingRunService.class.getSimpleName();
	private SharedPreferences mPrefs;
	private Context context;

	public LoggingRunService() {
		super(LOG_TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplication().getApplicationContext();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ResultReceiver resultHandler = (ResultReceiver) intent.getExtras().get(
				"EXTRA_RESULT_RECEIVER");
		String action = intent.getAction();

		// Preferences are reopened for each intent here, rather than once in onCreate as in
		// AsicsService.
		mPrefs = getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);
		String userName = mPrefs.getString("PREFS_USER_USERNAME", "");
		// Stays null unless a branch below finds the logged-in flag set.
		String url = null;
		String access_token = mPrefs.getString("PREFS_ACCESS_TOKEN", "");

		try {

			if (action.equals(ACTION_LOGGING_RUN)) {

				if (mPrefs.getBoolean("PREFS_IS_LOGGED_IN", false)) {
					url = "https://api.runtracker.example/"	+ mPrefs.getString("PREFS_RUNS_LINK", "");
				}

				// Distance and pace are read as floats and are 0 if missing, while total time and
				// date are read as strings.
				float runDistance = intent.getExtras().getFloat("distance_in_metres");
				String runTotalTime = intent.getExtras().getString("time_in_seconds");
				String runDate = intent.getExtras().getString("date");
				float runPace = intent.getExtras().getFloat("pace_in_seconds_per_km");
				String linkPlan = intent.getExtras().getString(EXTRA_PLAN_LINK);
				String json_gear = GearHelper.getSelectedGearAsJson(context);
				String comment = intent.getExtras().getString("gear_attributes");
				
				
				ApplicoLogger.d("Distance", "value " + runTotalTime);

				Bundle b = intent.getExtras();
				// The laps and waypoints arrive as parcelable arrays and are converted to lists
				// before posting.
				List<LapsProfile> Laps = LapsProfile.unmarshallList(b.getParcelableArray("laps"));
				List<GPSMarker> Waypoints = GPSMarker.unmarshallList(b.getParcelableArray("waypoints"));

				intent.putExtra(
						EXTRA_ACTION_LOGGING_RUN,
						AsicsHelper.postLoggingRunData(context, url, access_token, userName, runDistance, runPace, runTotalTime, runDate, Laps,linkPlan, Waypoints, json_gear, comment));
			}

			// This is a separate if rather than an else-if, but the two action strings differ, so
			// at most one branch runs.
			if (action.equals(ACTION_LOGGING_REST)) {
				if (mPrefs.getBoolean("PREFS_IS_LOGGED_IN", false)) {
					url = "https://api.runtracker.example/"
							+ mPrefs.getString("PREFS_RUNS_LINK", "");
				}

				String comment = intent.getExtras().getString("rest_reason");
				String runDate = intent.getExtras().getString("date");

				intent.putExtra(
						EXTRA_ACTION_LOGGING_REST,
						AsicsHelper.postLoggingRestData(context, url, access_token, userName,runDate, comment));
			}

			intent.putExtra("SERVICE_ERROR_RESPONSE", 1);

		} catch (Exception e) {
			// Every exception type is reduced to status 3, with only its message logged.
			ApplicoLogger.d(LOG_TAG, "Exception thrown on service call - " + e.getMessage());

			intent.putExtra("SERVICE_ERROR_RESPONSE", 3);
		}

		// As in AsicsService, the request code defaults to 0 and the full extras bundle is
		// returned.
		resultHandler.send(intent.getExtras().getInt("EXTRA_REQUEST_CODE"), intent.getExtras());
	}
}
