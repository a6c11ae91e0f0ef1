/*
 * Converts between the app's stored data and the JSON of the remote training API. Builder methods
 * turn login, user, run, rest and gear values into request body text. Reader methods parse a
 * response completely into lists or values first, and only then replace rows in the plan, preview
 * plan, run, lap and gear tables through the helper classes, or write keys to one shared
 * preferences file. The reader methods depend on one another through that file: the plan reader
 * formats today's pace in the units that the user reader stored, and reads kilometres when none
 * are stored yet. The small helpers at the end (text, relativeLink, hhmmssToSeconds) supply the
 * null handling, link form and time parsing that every method relies on.
 */
package com.telvedex.myasics.helper;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.obvavik.utils.ApplicoLogger;
import com.telvedex.data.objects.GearProfile;
import com.telvedex.data.objects.LapsProfile;
import com.telvedex.data.objects.PlanMessageProfile;
import com.telvedex.data.objects.PlanProfile;
import com.telvedex.data.objects.PreviewPlanMessageProfile;
import com.telvedex.data.objects.PreviewPlanProfile;
import com.telvedex.data.objects.RunProfile;
import com.telvedex.data.objects.User;
import com.telvedex.data.resolver.GearColumns;
import com.telvedex.data.resolver.LapColumns;
import com.telvedex.data.resolver.PlanColumns;
import com.telvedex.data.resolver.PreviewPlanColumns;
import com.telvedex.myasics.domain.GPSMarker;
import com.telvedex.myasics.utils.PropertiesUtil;
import com.telvedex.myasics.utils.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the bodies of the requests sent to the API and reads its responses into the preferences
 * ("com.telvedex.myasics") and the content provider's tables.
 * 
 * Links given by the API are stored relative to the API base, which ends in "/", without their
 * leading "/"; the service appends them to the base. Dates are "yyyy-MM-dd" in the API and
 * "yyyy/MM/dd" in the tables. Distances are metres, times seconds and paces seconds per km in the
 * API; the run and lap tables hold km, "HH:MM:SS" and minutes per km.
 * 
 * None of these methods throws: a response that cannot be read is logged and leaves the stored
 * data as it was.
 */
public class JSONHelper {

	/**
	 * Tag on every log line from this class, the simple class name.
	 */
	public static final String LOG_TAG = JSONHelper.class.getSimpleName();

	/******************
	 * ROOT DOCUMENT
	 *****************/

	/**
	 * Stores the endpoints of the API address discovery (root) document.
	 */
	public static void convertJsonBaseObject(Context context, String json_str) {
		// Every getString below throws when its key is missing. That ends the method before
		// commit, so none of the root document's endpoints are written, not even those read before
		// the failure.
		try {
			JSONObject root = new JSONObject(json_str);

			SharedPreferences.Editor editor = getPrefs(context).edit();
			// relativeLink removes the leading slashes, so "/users/me" is stored as "users/me" and
			// can be appended to a base ending in "/".
			editor.putString("PREFS_USER_LINK_ENDPOINT", relativeLink(root.getString("user_link")));
			// The token endpoint is scheme-relative ("//host/path") and is called as it is stored.
			editor.putString("PREFS_OAUTH_ENDPOINT", "https:" + root.getString("oauth_access_token_endpoint_url"));
			editor.putString("PREFS_PRODUCTS_ENDPOINT", relativeLink(root.getString("products_link")));
			editor.putString("PREFS_PLAN_PREVIEW_ENDPOINT", relativeLink(root.getString("plan_preview_link")));
			editor.putString("PREFS_COURSES_ENDPOINT", relativeLink(root.getString("courses_link")));
			editor.putString("PREFS_RESET_PASSWORD_ENDPOINT", relativeLink(root.getString("password_reset_link")));
			// The feedback address goes in as given, without relativeLink, so the value is used as
			// a full address.
			editor.putString("PREFS_FEEDBACK_ENDPOINT", root.getString("feedback_url"));
			// commit writes all the endpoints at once and synchronously, so a caller reading them
			// straight after this call sees the new values.
			editor.commit();
		} catch (JSONException e) {
			ApplicoLogger.e(LOG_TAG, "convertJsonBaseObject(): " + e.getMessage());
		}
	}

	/******************
	 * ACCESS TOKENS
	 *****************/

	/**
	 * Body of the password grant: {"grant_type":..,"username":..,"password":..}
	 */
	public static String convertLoginObjToJSON(String email, String password, String grantType) {
		// If a put fails, the body built so far is still returned. A null argument leaves its key
		// out, because org.json removes a key whose value is put as null.
		JSONObject body = new JSONObject();
		try {
			body.put("grant_type", grantType);
			body.put("username", email);
			body.put("password", password);
		} catch (JSONException e) {
			ApplicoLogger.e(LOG_TAG, "convertLoginObjToJSON(): " + e.getMessage());
		}
		return body.toString();
	}

	/**
	 * Stores the user's access token and the email address it was granted for.
	 */
	public static void convertJsonToAccessTokenObject(Context context, String json_str, String email) {
		// The email stored is the one the caller passes in, not a value from the response, which
		// only has to supply access_token.
		try {
			JSONObject token = new JSONObject(json_str);

			SharedPreferences.Editor editor = getPrefs(context).edit();
			// A response without access_token throws here and commits nothing, so the previously
			// stored token stays in place.
			editor.putString("PREFS_ACCESS_TOKEN", token.getString("access_token"));
			editor.putString("PREFS_USER_USERNAME", email);
			editor.commit();
		} catch (JSONException e) {
			ApplicoLogger.e(LOG_TAG, "convertJsonToAccessTokenObject(): " + e.getMessage());
		}
	}

	/**
	 * Body of the request for a token not tied to a user: {"grant_type":..}
	 */
	public static String convertUnassociatedAccessTokenRequirementsToJson(String grantType) {
		JSONObject body = new JSONObject();
		try {
			body.put("grant_type", grantType);
		} catch (JSONException e) {
			ApplicoLogger.e(LOG_TAG, "convertUnassociatedAccessTokenRequirementsToJson(): " + e.getMessage());
		}
		return body.toString();
	}

	/**
	 * Stores the token that authorizes registration and password reset.
	 */
	public static void convertJsonToUnassociatedAccessTokenObject(Context context, String json_str) {
		try {
			JSONObject token = new JSONObject(json_str);

			SharedPreferences.Editor editor = getPrefs(context).edit();
			// This token is kept under its own key, apart from PREFS_ACCESS_TOKEN, so storing it
			// never replaces the user's token.
			editor.putString("PREFS_UNASSOCIATED_ACCESS_TOKEN", token.getString("access_token"));
			editor.commit();
		} catch (JSONException e) {
			ApplicoLogger.e(LOG_TAG, "convertJsonToUnassociatedAccessTokenObject(): " + e.getMessage());
		}
	}

	/******************
	 * USER
	 *****************/

	/**
	 * Body of the registration (and, with only the email set, of the password reset):
	 * {"user":{"email":..,"password":..,"origin_code":..,"receive_promotional_email":..,
	 * "email_confirmed":..,"accept_terms_and_conditions":..}}. Fields that are not set are left out.
	 */
	public static String convertUserObjToJSON(User mUser) {
		JSONObject body = new JSONObject();
		try {
			// The user fields are nested under "user". The outer object only wraps them.
			JSONObject user = new JSONObject();
			user.put("email", mUser.getEmailAddress());
			user.put("password", mUser.getPassword());
			user.put("origin_code", mUser.getOriginCode());
			user.put("receive_promotional_email", mUser.isReceivePromotionalEmail());
			user.put("email_confirmed", mUser.isEmailAddressConfirmed());
			user.put("accept_terms_and_conditions", mUser.isAcceptTermsAndConditions());
			body.put("user", user);
		} catch (JSONException e) {
			ApplicoLogger.e(LOG_TAG, "convertUserObjToJSON(): " + e.getMessage());
		}
		return body.toString();
	}

	/**
	 * Stores the user document: the account details and the links of the user's resources. A user
	 * with a current plan link has a plan.
	 */
	public static void convertJsonToUserObject(Context context, String json_str) {
		// Fields read through text or opt* are optional. The getString links are required: any one
		// of them missing throws and discards every change in this editor.
		try {
			JSONObject user = new JSONObject(json_str);

			SharedPreferences.Editor editor = getPrefs(context).edit();
			// text returns null for a missing or JSON-null value, and putString with null removes
			// the key, so an absent field clears what the previous user left.
			editor.putString("PREFS_USER_ID", text(user, "id"));
			editor.putString("PREFS_USER_EMAIL", text(user, "email"));
			// A missing flag counts as unconfirmed, and a missing run_distance below is stored as
			// 0.
			editor.putBoolean("PREFS_USER_EMAIL_CONFIRMED", user.optBoolean("email_confirmed", false));
			editor.putString("PREFS_USER_FIRSTNAME", text(user, "first_name"));
			editor.putString("PREFS_USER_LASTNAME", text(user, "last_name"));
			editor.putString("PREFS_USER_GENDER", text(user, "gender"));
			editor.putString("PREFS_DISTANCE_UNITS", text(user, "distance_units"));
			editor.putString("PREFS_USER_PLAN_COURSE", text(user, "plan_course"));
			editor.putInt("PREFS_USER_RUN_DISTANCE", user.optInt("run_distance", 0));
			editor.putString("PREFS_RUNS_LINK", relativeLink(user.getString("runs_link")));
			editor.putString("PREFS_GEAR_LINK", relativeLink(user.getString("gear_link")));
			editor.putString("PREFS_PLAN_LINK", relativeLink(user.getString("plan_link")));
			editor.putString("PREFS_PROFILE_LINK", relativeLink(user.getString("profile_link")));
			// Unlike the resource links, feedback_url is stored unchanged, without relativeLink.
			editor.putString("PREFS_FEEDBACK_URL", user.getString("feedback_url"));

			// A current_plan_link given explicitly as JSON null is read the same way as a missing
			// one, so the user has no plan.
			String currentPlanLink = text(user, "current_plan_link");
			if (currentPlanLink != null) {
				editor.putString("PREFS_CURRENT_PLAN_LINK", relativeLink(currentPlanLink));
				editor.putBoolean("PREFS_HAS_PLAN", true);
			} else {
				// The link is removed rather than left, so a plan link kept from an earlier
				// session cannot be used when the user now has no plan.
				editor.remove("PREFS_CURRENT_PLAN_LINK");
				editor.putBoolean("PREFS_HAS_PLAN", false);
			}
			editor.commit();
		} catch (JSONException e) {
			ApplicoLogger.e(LOG_TAG, "convertJsonToUserObject(): " + e.getMessage());
		}
	}

	/******************
	 * PLANS
	 *****************/

	/**
	 * Replaces the current plan (planasics and planmessageasics) with the plan document and stores
	 * its details.
	 */
	public static void convertJsonToPlanObject(String json_str, Context context) {
		try {
			JSONObject plan = new JSONObject(json_str);
			// Both lists are read before anything is deleted. A malformed plan throws here and
			// leaves the stored plan and its messages in place.
			ArrayList<PlanProfile> days = readPlannedRuns(plan);
			ArrayList<PlanMessageProfile> messages = readPlanMessages(plan);

			// The day rows go in through insert operations on the plan URI, while the messages go
			// in as a plain ContentValues array; each helper below takes its own form.
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			for (PlanProfile day : days) {
				operations.add(ContentProviderOperation.newInsert(PlanColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")))
						.withValues(PlanProfile.marshall(day)).build());
			}
			ContentValues[] messageValues = new ContentValues[messages.size()];
			for (int i = 0; i < messageValues.length; i++) {
				messageValues[i] = PlanMessageProfile.marshall(messages.get(i));
			}

			// Both tables are emptied before the inserts, so a downloaded plan never mixes with
			// the days or messages of the one it replaces.
			PlanHelper.deletePlan(context);
			PlanHelper.deletePlanMessages(context);
			PlanHelper.bulkPlanInsert(context, operations);
			PlanHelper.bulkPlanMessagesInsert(context, messageValues);

			SharedPreferences prefs = getPrefs(context);
			// The units come from the user document. Before any is stored the default "km" is
			// used, and the match against MILES ignores case.
			boolean isMiles = prefs.getString("PREFS_DISTANCE_UNITS", "km").equalsIgnoreCase(Utility.DISTANCE_UNITS.MILES.toString());

			int totalRuns = 0;
			double totalDistance = 0;
			String todaysMessageName = "";
			String todaysPace = "";
			// Today is formatted the same way as the stored day dates (yyyy/MM/dd), so the equals
			// check below compares like with like.
			String today = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(Calendar.getInstance().getTime());
			for (PlanProfile day : days) {
				// Rest days (menu "R") add nothing to the run count or the distance. Example: days
				// R, 5000 m, 8000.4 m give 2 runs and a distance of 13000.4, which is stored
				// rounded as 13000.
				if (!day.getMenuCode().equalsIgnoreCase(PlanMessageProfile.MENUS.R.toString())) {
					totalRuns++;
					totalDistance += day.getDistance();
				}
				// If no day has today's date, the message name and pace stay empty strings.
				if (day.getDate().equals(today)) {
					for (PlanMessageProfile message : messages) {
						// Only menu messages (isPhase 0) are matched against the day's menu code,
						// so a phase that shares a code is never picked. If several menus match,
						// the last one wins.
						if (message.getIsPhase() == 0 && message.getMessageTag().equals(day.getMenuCode())) {
							todaysMessageName = message.getMessageName();
						}
					}
					todaysPace = formatPaces(day.getPaces(), isMiles);
				}
			}

			// The plan's own link is stored in relative form and replaces the current plan link
			// that the user document set.
			String planLink = relativeLink(plan.getString("link"));

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("PREFS_CURRENT_PLAN_LINK", planLink);
			editor.putString("PREFS_CURRENT_PLAN_COURSE_LINK", text(plan, "course_link"));
			// The event date is stored in the API's yyyy-MM-dd form, not the table form.
			editor.putString("PREFS_CURRENT_PLAN_EVENT_DATE", plan.getString("event_date"));
			// text turns a numeric value into its text, so a days value of 84 is stored as "84".
			editor.putString("PREFS_CURRENT_PLAN_DAYS", text(plan, "days"));
			editor.putString("PREFS_CURRENT_PLAN_TRAINING_INTENSITY", text(plan, "training_intensity"));
			editor.putString("PREFS_CURRENT_PLAN_PREDICTED_TIME_IN_SECONDS", text(plan, "predicted_time_in_seconds"));
			editor.putInt("PREFS_CURRENT_PLAN_TOTAL_RUNS", totalRuns);
			editor.putInt("PREFS_CURRENT_PLAN_TOTAL_DISTANCE", (int) Math.round(totalDistance));
			editor.putString("PREFS_CURRENT_PLAN_MESSAGE_NAME", todaysMessageName);
			editor.putString("PREFS_CURRENT_PLAN_PACE", todaysPace);
			// The download is skipped later while the current plan link and the display language
			// stay the same.
			editor.putString("PREFS_USER_LAST_DOWNLOADED_PLAN_LINK", planLink);
			editor.putString("PREFS_USER_LAST_DOWNLOADED_PLAN_LANGUAGE", Utility.getUserLocale(context).getDisplayLanguage());
			editor.commit();
		} catch (JSONException e) {
			ApplicoLogger.e(LOG_TAG, "convertJsonToPlanObject(): " + e.getMessage());
		}
	}

	/**
	 * Replaces the preview plan (previewplanasics and previewplanmessageasics) with the plan
	 * document of a preview and stores its predicted time.
	 */
	public static void convertJsonToPreviewPlanObject(String json_str, Context context) {
		try {
			JSONObject plan = new JSONObject(json_str);
			// The preview goes through the same readers as a real plan. Preview days carry no
			// link, so their link is the empty string.
			ArrayList<PlanProfile> days = readPlannedRuns(plan);
			ArrayList<PlanMessageProfile> messages = readPlanMessages(plan);

			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			for (PlanProfile day : days) {
				// Each day's fields are copied across unchanged into the preview row type,
				// including the first-run-of-month flag.
				PreviewPlanProfile previewDay = new PreviewPlanProfile(day.getPhaseCode(), day.getLink(), day.getDate(), day.getOriginalDate(),
						day.getMenuCode(), day.getDistance(), day.getPaces(), day.getIsFirstRunOfMonth());
				operations.add(ContentProviderOperation.newInsert(PreviewPlanColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")))
						.withValues(PreviewPlanProfile.marshall(previewDay)).build());
			}
			ContentValues[] messageValues = new ContentValues[messages.size()];
			for (int i = 0; i < messageValues.length; i++) {
				PlanMessageProfile message = messages.get(i);
				messageValues[i] = PreviewPlanMessageProfile.marshall(new PreviewPlanMessageProfile(message.getMessageDesc(),
						message.getMessageName(), message.getMessageTag(), message.getIsPhase()));
			}

			// The preview tables are cleared and filled on their own, so a preview never touches
			// the user's current plan.
			PreviewPlanHelper.deletePlan(context);
			PreviewPlanHelper.deletePlanMessages(context);
			PreviewPlanHelper.bulkPlanInsert(context, operations);
			PreviewPlanHelper.bulkPlanMessagesInsert(context, messageValues);

			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putString("PREFS_PREVIEW_PLAN_PREDICTED_TIME_IN_SECONDS", text(plan, "predicted_time_in_seconds"));
			editor.commit();
		} catch (JSONException e) {
			ApplicoLogger.e(LOG_TAG, "convertJsonToPreviewPlanObject(): " + e.getMessage());
		}
	}

	/**
	 * The plan's days ("planned_runs", in date order). A day with a run (any menu but "R") is the
	 * first run of its month when no earlier run falls in the same month.
	 */
	private static ArrayList<PlanProfile> readPlannedRuns(JSONObject plan) throws JSONException {
		ArrayList<PlanProfile> days = new ArrayList<PlanProfile>();
		JSONArray plannedRuns = plan.getJSONArray("planned_runs");
		// Starting from the empty string makes the first run day of the plan always count as first
		// of its month.
		String lastRunMonth = "";

		for (int i = 0; i < plannedRuns.length(); i++) {
			JSONObject plannedRun = plannedRuns.getJSONObject(i);

			String menuCode = plannedRun.getString("menu_code");
			// Dates are converted to the table form here, so every date in the list and the month
			// prefix taken below are yyyy/MM/dd.
			String date = Utility.convertDateString(plannedRun.getString("date"));
			String originalDate = text(plannedRun, "original_date");

			// Paces are joined with commas and no spaces. [330, 360] becomes "330,360", which is
			// the form formatPaces splits.
			JSONArray paceArray = plannedRun.getJSONArray("paces");
			StringBuffer paces = new StringBuffer();
			for (int p = 0; p < paceArray.length(); p++) {
				if (p != 0) {
					paces.append(",");
				}
				paces.append(paceArray.getInt(p));
			}

			// Rest days always get 0 and do not move lastRunMonth. Example: run days in months A,
			// A, B, with a rest between them, get 1, 0, 1.
			int firstRunOfMonth = 0;
			if (!menuCode.equalsIgnoreCase(PlanMessageProfile.MENUS.R.toString())) {
				// yyyy/MM
				String month = date.substring(0, 7);
				// Only the previous run day's month is compared, so the flags are correct only
				// when planned_runs arrives in date order.
				if (!month.equals(lastRunMonth)) {
					firstRunOfMonth = 1;
					lastRunMonth = month;
				}
			}

			// A preview's days have no link yet
			String link = text(plannedRun, "link");

			// phase_code, distance_in_meters and paces are required; a missing one throws and
			// aborts the whole plan. A day without original_date uses its date for it.
			days.add(new PlanProfile(plannedRun.getString("phase_code"), link != null ? relativeLink(link) : "", date,
					originalDate != null ? Utility.convertDateString(originalDate) : date, menuCode,
					plannedRun.getDouble("distance_in_meters"), paces.toString(), firstRunOfMonth));
		}
		return days;
	}

	/**
	 * The plan's menus (tag = menu code) and phases (tag = phase code, marked as phase).
	 */
	private static ArrayList<PlanMessageProfile> readPlanMessages(JSONObject plan) throws JSONException {
		ArrayList<PlanMessageProfile> messages = new ArrayList<PlanMessageProfile>();

		// Both "menus" and "phases" must be objects keyed by code. The order of the messages
		// follows the JSONObject's key order.
		JSONObject menus = plan.getJSONObject("menus");
		Iterator<?> menuCodes = menus.keys();
		while (menuCodes.hasNext()) {
			String code = (String) menuCodes.next();
			JSONObject menu = menus.getJSONObject(code);
			// The name is required; the description defaults to empty. The menu's key becomes the
			// tag that plan days are matched against through their menu code.
			messages.add(new PlanMessageProfile(menu.optString("description", ""), menu.getString("name"), code, 0));
		}

		JSONObject phases = plan.getJSONObject("phases");
		Iterator<?> phaseCodes = phases.keys();
		while (phaseCodes.hasNext()) {
			String code = (String) phaseCodes.next();
			JSONObject phase = phases.getJSONObject(code);
			// Phases get isPhase 1, which the plan reader uses to keep them out of the menu lookup
			// for today.
			messages.add(new PlanMessageProfile(phase.optString("description", ""), phase.getString("name"), code, 1));
		}
		return messages;
	}

	/**
	 * Paces in seconds per km ("330,360") as "mm:ss-mm:ss" in the user's units.
	 */
	private static String formatPaces(String paces, boolean isMiles) {
		StringBuffer formatted = new StringBuffer();
		// An empty pace string returns "" at once. Splitting it would give one empty part that
		// parseLong cannot read.
		if (paces.length() > 0) {
			String[] paceValues = paces.split(",");
			for (int i = 0; i < paceValues.length; i++) {
				long secondsPerKm = Long.parseLong(paceValues[i]);
				if (i != 0) {
					formatted.append("-");
				}
				// For miles the seconds per km are multiplied by the km in a mile and rounded.
				// Example: 330 becomes 531.08, rounded to 531 seconds, and convertSecondsToMMSS
				// formats that.
				formatted.append(Utility.convertSecondsToMMSS(isMiles ? Math.round(secondsPerKm * 1.609344) : secondsPerKm));
			}
		}
		return formatted.toString();
	}

	/**
	 * The earliest event date (ms) a runner of the given level can train for on the given course,
	 * from the courses document. Today when the course or level is not listed.
	 */
	public static long getCourseMinimumEventDateFromCoursesJson(String json_str, String courseCode, String runnerSkillLevel) {
		// Now is the fallback. It is returned when the course or level is absent and also when the
		// document or a date cannot be parsed.
		long minimumEventDate = System.currentTimeMillis();
		try {
			JSONArray courses = new JSONObject(json_str).getJSONArray("courses");
			for (int i = 0; i < courses.length(); i++) {
				JSONObject course = courses.getJSONObject(i);
				// Course codes match ignoring case. If a code appears more than once, the last
				// listed entry with a date for the level wins.
				if (course.getString("code").equalsIgnoreCase(courseCode)) {
					// The level is looked up as a key of minimum_event_dates. A JSON null or
					// missing key leaves the previous value in place.
					String date = text(course.getJSONObject("minimum_event_dates"), runnerSkillLevel);
					if (date != null) {
						// SimpleDateFormat uses the device's default time zone, so the result is
						// local midnight of that day in milliseconds.
						minimumEventDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date).getTime();
					}
				}
			}
		} catch (JSONException e) {
			ApplicoLogger.e(LOG_TAG, "getCourseMinimumEventDateFromCoursesJson(): " + e.getMessage());
		} catch (ParseException e) {
			ApplicoLogger.e(LOG_TAG, "getCourseMinimumEventDateFromCoursesJson(): " + e.getMessage());
		}
		return minimumEventDate;
	}

	/******************
	 * RUNS AND RESTS
	 *****************/

	/**
	 * Body of a logged run: {"run":{"date","distance_in_meters","time_in_seconds",
	 * "pace_in_seconds_per_km","planned_run_link","laps":[..],"waypoints","gear_links":[..],
	 * "gear_attributes":[..]}}.
	 * 
	 * @param distanceInMeters
	 * @param runDate
	 *            yyyy/MM/dd
	 * @param paceInSecondsPerKm
	 * @param runTotalTime
	 *            HH:MM:SS
	 * @param laps
	 *            laps (km, HH:MM:SS, min/km); the "fake" placeholder lap is not a lap
	 * @param plannedRunLink
	 *            link of the plan day, if any
	 * @param waypoints
	 *            positions of the run; a (0,0) pause marker is not a position
	 * @param gearLinks
	 *            JSON array of the links of the gear worn
	 * @param gearAttributes
	 *            JSON array of {"name","product_link"} of gear without a link, or empty
	 * @return String
	 */
	public static String convertJsonLoggingRunObject(float distanceInMeters, String runDate, float paceInSecondsPerKm, String runTotalTime,
			List<LapsProfile> laps, String plannedRunLink, List<GPSMarker> waypoints, String gearLinks, String gearAttributes) {
		JSONObject body = new JSONObject();
		JSONObject run = new JSONObject();
		try {
			// The run object is attached first. Later puts into it still show in body, and after a
			// failure the part already filled is returned.
			body.put("run", run);
			// The table form yyyy/MM/dd is converted back to the API form before sending.
			run.put("date", Utility.convertBackDateString(runDate));
			run.put("distance_in_meters", distanceInMeters);
			// Total time "00:25:30" is sent as 1530 seconds.
			run.put("time_in_seconds", hhmmssToSeconds(runTotalTime));
			run.put("pace_in_seconds_per_km", paceInSecondsPerKm);
			// The planned run link is sent only when non-empty, so a run not tied to a plan day
			// has no such key.
			if (plannedRunLink != null && plannedRunLink.length() > 0) {
				run.put("planned_run_link", plannedRunLink);
			}

			JSONArray lapArray = new JSONArray();
			for (LapsProfile lap : laps) {
				// The placeholder lap that the run reader stores is skipped, so only real laps are
				// uploaded.
				if (lap.getLapNumber().equals("fake")) {
					continue;
				}
				JSONObject lapObject = new JSONObject();
				lapObject.put("order", Integer.parseInt(lap.getLapNumber()));
				// Laps are held in km and min/km: 1.5 km is sent as 1500 m, and a pace of 5.5
				// becomes 330 seconds per km.
				lapObject.put("distance_in_meters", lap.getLapsDistance() * 1000);
				lapObject.put("time_in_seconds", hhmmssToSeconds(lap.getLapsTotalTime()));
				lapObject.put("pace_in_seconds_per_km", lap.getLapsPace() * 60);
				lapArray.put(lapObject);
			}
			run.put("laps", lapArray);

			// "lat,lng;lat,lng", the form the route is served in
			StringBuffer route = new StringBuffer();
			for (GPSMarker marker : waypoints) {
				// A (0,0) marker is a pause, not a position, so it never enters the route.
				if (marker.getLatitude() == 0.0 && marker.getLongitude() == 0.0) {
					continue;
				}
				// The separator goes only between positions. (1.5,2.5), (0,0), (3.5,4.5) give
				// "1.5,2.5;3.5,4.5".
				if (route.length() > 0) {
					route.append(";");
				}
				route.append(marker.getLatitude()).append(",").append(marker.getLongitude());
			}
			// With no positions left the waypoints key is omitted, not sent empty.
			if (route.length() > 0) {
				run.put("waypoints", route.toString());
			}

			// gearLinks must be JSON array text. Text that fails to parse throws here, so
			// gear_attributes is then never added.
			run.put("gear_links", new JSONArray(gearLinks));
			if (gearAttributes != null && gearAttributes.length() > 0) {
				run.put("gear_attributes", new JSONArray(gearAttributes));
			}
		} catch (JSONException e) {
			ApplicoLogger.e(LOG_TAG, "convertJsonLoggingRunObject(): " + e.getMessage());
		}
		return body.toString();
	}

	/**
	 * Body of a logged rest day: {"run":{"date","is_rest":true,"rest_reason"}}.
	 * 
	 * @param logRestReason
	 * @param logRestDate
	 *            yyyy/MM/dd
	 * @return String
	 */
	public static String convertJsonLogRestObject(String logRestReason, String logRestDate) {
		JSONObject body = new JSONObject();
		JSONObject run = new JSONObject();
		try {
			body.put("run", run);
			// The rest date is converted back to the API form, the same way as a run's date.
			run.put("date", Utility.convertBackDateString(logRestDate));
			run.put("is_rest", true);
			run.put("rest_reason", logRestReason);
		} catch (JSONException e) {
			ApplicoLogger.e(LOG_TAG, "convertJsonLogRestObject(): " + e.getMessage());
		}
		return body.toString();
	}

	/**
	 * Replaces the synced runs (sync 1) and their laps with the runs of the runs document. Each run
	 * gets its laps and the placeholder ("fake") lap that closes a run's lap list; the runs stored
	 * only on the device (sync 0) stay.
	 */
	public static void convertJsonToRunObject(String json_str, Context context) {
		// All runs and laps are parsed into memory first. A malformed document throws before the
		// delete and leaves the stored runs as they were.
		try {
			JSONArray runArray = new JSONObject(json_str).getJSONArray("runs");
			ArrayList<RunProfile> runs = new ArrayList<RunProfile>();

			for (int i = 0; i < runArray.length(); i++) {
				JSONObject runObject = runArray.getJSONObject(i);
				// A missing is_rest means a run. Rest entries must carry rest_reason, which is
				// read with getString below.
				boolean isRest = runObject.optBoolean("is_rest", false);
				String date = runObject.getString("date");

				RunProfile run = new RunProfile();
				// The run timestamp is the table-form date and also keys the run's laps.
				run.setRunTimeStamp(Utility.convertDateString(date));
				// The local timestamp holds, as text, the milliseconds of local midnight on the
				// run's date.
				run.setLocalTimeStamp(String.valueOf(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date).getTime()));
				run.setSync(1);
				run.setRunLink(relativeLink(runObject.getString("link")));
				run.setIsRest(isRest ? 1 : 0);
				run.setRestReason(isRest ? runObject.getString("rest_reason") : "");
				// Metres become km and seconds per km become minutes per km: 5230 m gives 5.23,
				// and 330 gives 5.5. Missing values give 0.
				run.setRunDistance((float) (runObject.optDouble("distance_in_meters", 0) / 1000.0));
				run.setRunPace((float) (runObject.optDouble("pace_in_seconds_per_km", 0) / 60.0));
				// Seconds are turned into milliseconds for convertLongToHHMMSS. A rest day gets an
				// empty time.
				run.setRunTotalTime(isRest ? "" : Utility.convertLongToHHMMSS(runObject.optLong("time_in_seconds", 0) * 1000));

				String plannedRunLink = text(runObject, "planned_run_link");
				run.setPlanLink(plannedRunLink != null ? relativeLink(plannedRunLink) : "");
				String routeMapLink = text(runObject, "route_map_link");
				run.setRouteMapLink(routeMapLink != null ? relativeLink(routeMapLink) : "");
				// Gear links and gear attributes are kept as their JSON text, or as "" when
				// absent, the same text the run upload later parses back.
				JSONArray gearLinks = runObject.optJSONArray("gear_links");
				run.setGearLinks(gearLinks != null ? gearLinks.toString() : "");
				JSONArray gearAttributes = runObject.optJSONArray("gear_attributes");
				run.setNewGearLinks(gearAttributes != null ? gearAttributes.toString() : "");

				// The footer of the run's lap list: the planned menu and its distance in km
				String lastRunString = "";
				// The footer is built only for a non-rest run whose planned menu is not "R" and is
				// found by Utility.getMenu. Otherwise it is "".
				String plannedMenuCode = text(runObject, "planned_run_menu_code");
				if (!isRest && plannedMenuCode != null && !plannedMenuCode.equalsIgnoreCase(PlanMessageProfile.MENUS.R.toString())) {
					PlanMessageProfile menu = Utility.getMenu(context, plannedMenuCode);
					if (menu != null) {
						// The footer is the menu name and the planned distance in km: a menu name
						// and 8000 give the name followed by " 8.0".
						lastRunString = menu.getMessageName() + " " + runObject.optDouble("planned_run_distance_in_metres", 0) / 1000.0;
					}
				}
				run.setLastRunString(lastRunString);

				JSONArray lapArray = runObject.optJSONArray("laps");
				if (lapArray != null) {
					for (int l = 0; l < lapArray.length(); l++) {
						JSONObject lapObject = lapArray.getJSONObject(l);
						LapsProfile lap = new LapsProfile();
						// Each lap shares its run's timestamp and is flagged as synced, so the
						// next sync's delete removes it.
						lap.setLapsTimeStamp(run.getRunTimeStamp());
						lap.setLapNumber(String.valueOf(lapObject.getInt("order")));
						lap.setLapsDistance((float) (lapObject.getDouble("distance_in_meters") / 1000.0));
						lap.setLapsTotalTime(Utility.convertLongToHHMMSS(lapObject.getLong("time_in_seconds") * 1000));
						lap.setLapsPace((float) (lapObject.getDouble("pace_in_seconds_per_km") / 60.0));
						lap.setSync(1);
						run.addLap(lap);
					}
				}
				runs.add(run);
			}

			// Synced runs and synced laps are deleted together, while rows with sync 0, logged on
			// the device and not yet uploaded, are kept.
			RunAsicsHelper.deleteRunExceptLocal(context);
			context.getContentResolver().delete(LapColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")), "sync != ?",
					new String[] { String.valueOf(0) });

			for (RunProfile run : runs) {
				// insertRun returns the new row's id as text. When it is 0, the run's laps and
				// placeholder are not written.
				long _id = Long.parseLong(RunAsicsHelper.insertRun(context, run));
				if (_id == 0) {
					continue;
				}
				for (LapsProfile lap : run.getLaps()) {
					// The lap's lapID is set to the run's row id, which ties each lap to its run.
					lap.setLapID(_id);
					LapsAsicsHelper.insertLaps(context, lap);
				}

				// A run always gets one placeholder lap after its real laps, even when it has
				// none. Its number and time are "fake", which the run upload skips.
				LapsProfile placeholder = new LapsProfile();
				placeholder.setLapID(_id);
				placeholder.setLapsTimeStamp(run.getRunTimeStamp());
				placeholder.setLapsDistance(0);
				placeholder.setLapsTotalTime("fake");
				placeholder.setLapsPace(0);
				placeholder.setLapNumber("fake");
				placeholder.setSync(1);
				LapsAsicsHelper.insertLaps(context, placeholder);
			}
		} catch (JSONException e) {
			ApplicoLogger.e(LOG_TAG, "convertJsonToRunObject(): " + e.getMessage());
		} catch (ParseException e) {
			ApplicoLogger.e(LOG_TAG, "convertJsonToRunObject(): " + e.getMessage());
		}
	}

	/******************
	 * GEAR AND PRODUCTS
	 *****************/

	/**
	 * Body of a gear added to the user's gear: {"gear":{"name":..,"product_link":..}}, without a
	 * product link for custom gear. The image is the product's, so it is not sent.
	 */
	public static String convertGearObjectToJson(String customName, String productLink, String customImageUrl) {
		JSONObject body = new JSONObject();
		try {
			JSONObject gear = new JSONObject();
			gear.put("name", customName);
			// Custom gear sends only its name. With a product link, the gear is tied to that
			// product.
			if (productLink != null && productLink.length() > 0) {
				gear.put("product_link", productLink);
			}
			body.put("gear", gear);
		} catch (JSONException e) {
			ApplicoLogger.e(LOG_TAG, "convertGearObjectToJson(): " + e.getMessage());
		}
		return body.toString();
	}

	/**
	 * Stores the user's gear document as user gear. Gear of a product takes the product's row;
	 * custom gear (no product) is keyed by its own link. A row's selection is kept.
	 */
	public static void convertJsonToGearObject(Context context, String json_str) {
		try {
			JSONArray gearArray = new JSONObject(json_str).getJSONArray("gear");
			ArrayList<GearProfile> gearList = new ArrayList<GearProfile>();

			for (int i = 0; i < gearArray.length(); i++) {
				JSONObject gearObject = gearArray.getJSONObject(i);
				// The gear link is kept in relative form and written to the row whatever row is
				// used.
				String gearLink = relativeLink(gearObject.getString("link"));
				JSONObject product = gearObject.optJSONObject("product");
				// Custom gear uses its own link as its product link, so the next sync finds the
				// same row again through findGear.
				String productLink = product != null ? relativeLink(product.getString("link")) : gearLink;

				// An existing row is reused, which keeps its selection, promotion and recent-use
				// flags. Only a new row gets the defaults below.
				GearProfile gear = findGear(context, productLink);
				if (gear == null) {
					gear = new GearProfile();
					gear.setProductLink(productLink);
					gear.setIsPromoted(0);
					gear.setIsCurrentlySelected(0);
					gear.setRecentlyUsed(0);
					gear.setGearGender("");
					gear.setImageIconUrl("");
					gear.setImageSmallUrl("");
					gear.setImageMediumUrl("");
					gear.setImageLargeUrl("");
				}
				gear.setGearLink(gearLink);
				gear.setGearName(gearObject.getString("name"));
				// A product row that the user now owns becomes user gear, and from then on the
				// products reader leaves its name alone.
				gear.setIsUserGear(1);
				if (product != null) {
					setProductAttributes(gear, product);
				}
				gearList.add(gear);
			}

			// Rows are written only after every item parsed, so a malformed item writes no gear.
			for (GearProfile gear : gearList) {
				GearHelper.insertGear(context, gear);
			}
		} catch (JSONException e) {
			ApplicoLogger.e(LOG_TAG, "convertJsonToGearObject(): " + e.getMessage());
		}
	}

	/**
	 * Stores the products document in the gear table: a new product as a product row, an already
	 * stored one (a product or the user's gear of it) gets the product's name (product rows only),
	 * gender and images. With promoted 1 these are the promoted products, and they replace the
	 * previously promoted ones.
	 */
	public static void convertJsonToProductObject(Context context, String json_str, int promoted) {
		try {
			JSONArray productArray = new JSONObject(json_str).getJSONArray("products");
			ArrayList<GearProfile> gearList = new ArrayList<GearProfile>();

			for (int i = 0; i < productArray.length(); i++) {
				JSONObject product = productArray.getJSONObject(i);
				String productLink = relativeLink(product.getString("link"));

				// An existing row is found by product link, whether it holds a product or the
				// user's gear of that product.
				GearProfile gear = findGear(context, productLink);
				if (gear == null) {
					gear = new GearProfile();
					gear.setGearLink(productLink);
					gear.setProductLink(productLink);
					gear.setIsUserGear(0);
					gear.setIsPromoted(promoted);
					gear.setIsCurrentlySelected(0);
					gear.setRecentlyUsed(0);
				} else if (promoted == 1) {
					gear.setIsPromoted(1);
				}
				// User gear keeps the name the user gave it. Only product rows take the product's
				// name.
				if (gear.getIsUserGear() == 0) {
					gear.setGearName(product.getString("name"));
				}
				setProductAttributes(gear, product);
				gearList.add(gear);
			}

			// Every promoted flag is cleared before the writes. The rows in this list hold
			// isPromoted 1 from above, so only this document's products are marked promoted again.
			if (promoted == 1) {
				ContentValues values = new ContentValues();
				values.put("isPromoted", 0);
				context.getContentResolver().update(GearColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")), values,
						"isPromoted = ?", new String[] { String.valueOf(1) });
			}
			for (GearProfile gear : gearList) {
				GearHelper.insertGear(context, gear);
			}

			SharedPreferences.Editor editor = getPrefs(context).edit();
			// The update time is stored only after the whole document parsed and was written.
			editor.putLong("PREFS_PRODUCTS_LAST_UPDATE", System.currentTimeMillis());
			editor.commit();
		} catch (JSONException e) {
			ApplicoLogger.e(LOG_TAG, "convertJsonToProductObject(): " + e.getMessage());
		}
	}

	/**
	 * Gender and the four image URLs are all required. A missing one throws and aborts the calling
	 * reader's whole document.
	 */
	private static void setProductAttributes(GearProfile gear, JSONObject product) throws JSONException {
		JSONObject imageUrls = product.getJSONObject("image_urls");
		gear.setGearGender(product.getString("gender"));
		gear.setImageIconUrl(imageUrls.getString("icon"));
		gear.setImageSmallUrl(imageUrls.getString("small"));
		gear.setImageMediumUrl(imageUrls.getString("medium"));
		gear.setImageLargeUrl(imageUrls.getString("large"));
	}

	/**
	 * The stored gear row of a product link, or null.
	 */
	private static GearProfile findGear(Context context, String productLink) {
		GearProfile gear = null;
		// Only the first row matching the product link is used.
		Cursor cursor = context.getContentResolver().query(GearColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")), null,
				"productLink = ?", new String[] { productLink }, null);
		try {
			if (cursor.moveToFirst()) {
				gear = GearProfile.createGearFromCursor(cursor);
			}
		} finally {
			// The cursor is closed even when building the profile fails.
			cursor.close();
		}
		return gear;
	}

	/******************
	 * ERRORS
	 *****************/

	/**
	 * The message of an error response body {"error":..,"error_description":..}: the description,
	 * else the error code; null when the body is not an error object.
	 */
	public static String convertJsonToErrorObject(Context context, String json_str, String action) {
		String message = null;
		try {
			JSONObject error = new JSONObject(json_str);
			message = text(error, "error_description");
			// An empty description counts as missing, and the error code is used in its place. If
			// both are absent the result is null.
			if (message == null || message.length() == 0) {
				message = text(error, "error");
			}
		} catch (JSONException e) {
			ApplicoLogger.e(LOG_TAG, "convertJsonToErrorObject(): " + e.getMessage());
		}
		// The failure is logged with the caller's action name whether or not a message was found.
		ApplicoLogger.d(LOG_TAG, "convertJsonToErrorObject(): " + action + " failed: " + message);
		return message;
	}

	/******************
	 * HELPERS
	 *****************/

	private static SharedPreferences getPrefs(Context context) {
		// Every reader and the plan totals use this one private preferences file, which is how the
		// methods share stored values.
		return context.getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);
	}

	/**
	 * The value of the key as text, or null when it is missing or null.
	 */
	private static String text(JSONObject object, String key) {
		// isNull is true both for a missing key and for an explicit JSON null, so callers handle
		// the two the same way.
		if (object.isNull(key)) {
			return null;
		}
		// Any value becomes text: the number 12 gives "12", true gives "true", and an object gives
		// its JSON text.
		return String.valueOf(object.opt(key));
	}

	/**
	 * A link of the API relative to its base: "/my/runs" gives "my/runs".
	 */
	private static String relativeLink(String link) {
		// All leading slashes are removed, so "//a/b" gives "a/b", and a link without one is
		// unchanged.
		return link.replaceFirst("^/+", "");
	}

	/**
	 * "HH:MM:SS" as seconds: "01:02:05" gives 3725.
	 */
	private static long hhmmssToSeconds(String hhmmss) {
		long seconds = 0;
		// The parts are folded base 60 from the left. "01:02:05" gives 1, then 62, then 3725, and
		// a shorter "02:05" gives 125.
		for (String part : hhmmss.trim().split(":")) {
			seconds = seconds * 60 + Long.parseLong(part.trim());
		}
		return seconds;
	}
}
