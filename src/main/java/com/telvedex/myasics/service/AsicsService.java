/*
 * Runs the app's server requests on an IntentService worker thread, one intent at a time, and
 * picks the request from the intent's action string. Each branch gathers inputs from the intent's
 * extras and from the private preferences file, such as the access token, user name, endpoint
 * paths and saved plan-preview choices. It then calls one AsicsHelper method and writes that
 * method's result back into the same intent under an extra named for the action. A status code
 * then goes into EXTRA_ERROR_RESPONSE: 1 with no exception, 2 for I/O or JSON failures, and 3 for
 * a web-service error. The whole extras bundle is then sent to the caller's ResultReceiver.
 */
package com.telvedex.myasics.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ResultReceiver;

import com.obvavik.utils.ApplicoLogger;
import com.telvedex.data.objects.User;
import com.telvedex.myasics.R;
import com.telvedex.myasics.helper.AsicsHelper;
import com.telvedex.myasics.helper.JSONHelper;
import com.telvedex.myasics.utils.Utility;
import com.telvedex.myasics.utils.WebServiceHttpResponseException;

import java.io.IOException;

import org.json.JSONException;

/**
 * Android runs onCreate once per service instance, then calls onHandleIntent on a background
 * thread for each queued intent.
 */
public class AsicsService extends IntentService{

	public static final String LOG_TAG = AsicsService.class.getSimpleName();
	/**
	 * Opened once in onCreate and read by every branch of onHandleIntent.
	 */
	private SharedPreferences mPrefs;
	private Context mContext;
	
	/**
	 * Android creates services through a no-argument constructor, and IntentService needs a name
	 * for its worker thread, so the log tag serves as that name.
	 */
	public AsicsService(){
		super(LOG_TAG);
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // LoggingRunService opens a preferences file with this same name, so both services share
        // the stored token, user name and links.
        mPrefs = mContext.getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// The caller must supply extras holding a ResultReceiver under this key, because the reply
		// at the end of this method goes only through it.
		ResultReceiver resultHandler = (ResultReceiver) intent.getExtras().get("EXTRA_RESULT_RECEIVER");
		String action = intent.getAction();
		// Defaults to an empty string when nothing is stored. Only the user-data request uses it.
		String userName = mPrefs.getString("PREFS_USER_USERNAME", "");		
		// Passed to most helper calls, including registration, along with the user's locale
		// language code.
		String language = Utility.getUserLocale(mContext).getLanguage();
		ApplicoLogger.d(LOG_TAG, "language = "+language);
		// Empty when no token is stored. Every authenticated branch below passes it as it is.
		String access_token = mPrefs.getString("PREFS_ACCESS_TOKEN", "");
		
		try {
			// Each action is checked against a fixed string. If an action matches no branch,
			// nothing is added, but it still gets status 1 and a reply.
			if (action.equals("com.telvedex.myasics.ACTION_GET_BASE")) {
				ApplicoLogger.d(LOG_TAG, "onHandleIntent(): ACTION_GET_BASE");

				// Each branch writes the helper's return value into the same intent, so the caller
				// finds it in the bundle sent back at the end.
				intent.putExtra("EXTRA_CODE", AsicsHelper.getBase(mContext));
				
			} else if (action.equals("com.telvedex.myasics.ACTION_GET_ACCESS_TOKEN")) {
				ApplicoLogger.d(LOG_TAG, "onHandleIntent(): ACTION_GET_ACCESS_TOKEN");

				// Empty when no OAuth endpoint has been stored. The user's credentials and grant
				// type come from the caller's extras, not from preferences.
				String url = mPrefs.getString("PREFS_OAUTH_ENDPOINT", "");
				String username = intent.getExtras().getString("EXTRA_USERNAME");
				String password = intent.getExtras().getString("EXTRA_PASSWORD");
				String grantType = intent.getExtras().getString("EXTRA_GRANT_TYPE");

				intent.putExtra("EXTRA_CODE", AsicsHelper.getAccessToken(mContext, url, username, password, grantType));
				
			} else if (action.equals("com.telvedex.myasics.ACTION_GET_USER")) {
				ApplicoLogger.d(LOG_TAG, "onHandleIntent(): ACTION_GET_USER");

				// The stored path is appended to the fixed base URL. If no path is stored, "/my"
				// is used.
				String url = "https://api.runtracker.example/" + mPrefs.getString("PREFS_USER_LINK_ENDPOINT", "/my");
				intent.putExtra("EXTRA_CODE", AsicsHelper.getUserData(mContext, url, access_token, userName));
				
			} else if (action.equals("com.telvedex.myasics.ACTION_GET_COURSES")) {
				ApplicoLogger.d(LOG_TAG, "onHandleIntent(): ACTION_GET_COURSES");

				String url = "https://api.runtracker.example/" + mPrefs.getString("PREFS_COURSES_ENDPOINT", "/courses");
				String courseCode = intent.getExtras().getString("EXTRA_PLAN_COURSE_CODE");
				String runnerSkillLevel = intent.getExtras().getString("EXTRA_PLAN_RUNNER_SKILL");
				
				// Unlike the other branches, this one passes no context or token and stores its
				// result under the minimum-event-date extra.
				intent.putExtra("EXTRA_PLAN_COURSE_MINIMUM_EVENT_DATE", AsicsHelper.getCourseMinimumEventDate(url, courseCode, runnerSkillLevel));

			} else if (action.equals("com.telvedex.myasics.ACTION_POST_REGISTER_NEW_USER")) {
				ApplicoLogger.d(LOG_TAG, "onHandleIntent(): ACTION_POST_REGISTER_NEW_USER");
				
				// Create new unassociated access token to use for registration post
				String url = mPrefs.getString("PREFS_OAUTH_ENDPOINT", "");
				// The return value is discarded. The registration post below takes its token from
				// PREFS_UNASSOCIATED_ACCESS_TOKEN instead.
				AsicsHelper.getUnassociatedAccessToken(mContext, url, "none");
				
				// Get user registration object from parcelable object
				User mUser;
				// If the user extra is missing or cannot be read, an empty User is used.
				// Registration is still posted with whatever a new User holds.
				if (intent.getParcelableExtra("EXTRA_USER_OBJECT") != null){
					try {
						mUser = intent.getParcelableExtra("EXTRA_USER_OBJECT");
					} catch (Exception e) {
						mUser = new User();
						e.printStackTrace();
						ApplicoLogger.e(LOG_TAG, "onHandleIntent(): ACTION_POST_REGISTER_NEW_USER: Failed to get parcelable data");
					}
				} else {
					mUser = new User();
					ApplicoLogger.e(LOG_TAG, "onHandleIntent(): ACTION_POST_REGISTER_NEW_USER: User Object is NULL");
				}

				// Use unassociated access token to create new user
				url = "https://api.runtracker.example/" + mPrefs.getString("PREFS_USER_LINK_ENDPOINT", "my");
				// This call must follow the token request above, since it reads the token key from
				// preferences at this point.
				intent.putExtra("EXTRA_CODE", AsicsHelper.postUserRegistration(mContext, url, mPrefs.getString("PREFS_UNASSOCIATED_ACCESS_TOKEN", ""), mUser, language));
			
			} else if (action.equals("com.telvedex.myasics.ACTION_POST_RESET_PASSWORD")) {
				ApplicoLogger.d(LOG_TAG, "onHandleIntent(): ACTION_POST_RESET_PASSWORD");
				
				// Create new unassociated access token to use for the reset password post
				String url = mPrefs.getString("PREFS_OAUTH_ENDPOINT", "");
				AsicsHelper.getUnassociatedAccessToken(mContext, url, "none");
				
				// Get email address from extras
				String emailAddress = intent.getStringExtra("EXTRA_EMAIL");

				// Use unassociated access token to request the password reset
				url = "https://api.runtracker.example/" + mPrefs.getString("PREFS_RESET_PASSWORD_ENDPOINT", "/my/session/password");

				// If EXTRA_EMAIL was not supplied, emailAddress is null and is passed on as it is.
				intent.putExtra("EXTRA_CODE", AsicsHelper.postResetPassword(mContext, url, mPrefs.getString("PREFS_UNASSOCIATED_ACCESS_TOKEN", ""), emailAddress));

			} else if (action.equals("com.telvedex.myasics.ACTION_GET_PLAN")) {
				ApplicoLogger.d(LOG_TAG, "onHandleIntent(): ACTION_GET_PLAN");
				
				// With no stored plan link, the empty default leaves just the base URL.
				String url = "https://api.runtracker.example/" + mPrefs.getString("PREFS_CURRENT_PLAN_LINK", "");
				intent.putExtra("EXTRA_PLAN_DATA", AsicsHelper.getPlanData(access_token, url, mContext, language));
				
			} else if (action.equals("com.telvedex.myasics.ACTION_GET_ACTIVITY")) {
				ApplicoLogger.d(LOG_TAG, "onHandleIntent(): ACTION_GET_ACTIVITY");
				
				String url = "https://api.runtracker.example/" + mPrefs.getString("PREFS_RUNS_LINK", "");
				intent.putExtra("EXTRA_RUN_DATA", AsicsHelper.getRunData(access_token, url, mContext, language));
				
			} else if (action.equals("com.telvedex.myasics.ACTION_GET_PRODUCTS")) {
				ApplicoLogger.d(LOG_TAG, "onHandleIntent(): ACTION_GET_PRODUCTS");
				
				// Uses the same products endpoint as the search branch, with a promoted=true query
				// added.
				String url = "https://api.runtracker.example/" + mPrefs.getString("PREFS_PRODUCTS_ENDPOINT", "") + "?promoted=true";
				intent.putExtra("EXTRA_PRODUCT_DATA", AsicsHelper.getPromotedData(access_token, url, mContext, language));
			
			} else if (action.equals("com.telvedex.myasics.ACTION_SEARCH_PRODUCTS")) {
				ApplicoLogger.d(LOG_TAG, "onHandleIntent(): ACTION_SEARCH_PRODUCTS");

					String url = "https://api.runtracker.example/" + mPrefs.getString("PREFS_PRODUCTS_ENDPOINT", "");
					// The parameter string is empty, so the search URL is just the base plus the
					// products endpoint.
					String get_params = "";

					StringBuffer urlBuffer = new StringBuffer();
					urlBuffer.append(url);
					urlBuffer.append(get_params);
					
					intent.putExtra("EXTRA_PRODUCT_DATA", AsicsHelper.getSearchData(access_token, urlBuffer.toString(), mContext, language));
				
			} else if (action.equals("com.telvedex.myasics.ACTION_GET_MY_GEAR")) {
				ApplicoLogger.d(LOG_TAG, "onHandleIntent(): ACTION_GET_MY_GEAR");							
				String url = "https://api.runtracker.example/" + mPrefs.getString("PREFS_GEAR_LINK", "");
				intent.putExtra("EXTRA_GEAR_DATA", AsicsHelper.getGearData(access_token, url, mContext, language));
			} else if (action.equals("com.telvedex.myasics.ACTION_ADD_USER_GEAR")) {
				ApplicoLogger.d(LOG_TAG, "onHandleIntent(): ACTION_ADD_USER_GEAR");
				// These extras use lowercase keys. isUserGear reads as false when it is absent,
				// since Bundle.getBoolean defaults to false.
				String name=intent.getExtras().getString("name");
				String product_link=intent.getExtras().getString("product_link");
				String thumbnail_link=intent.getExtras().getString("small");
				Boolean isCustom=intent.getExtras().getBoolean("isUserGear");

				String url = "https://api.runtracker.example/" + mPrefs.getString("PREFS_GEAR_LINK", "");
				intent.putExtra("EXTRA_GEAR_DATA", AsicsHelper.postUserGear(access_token, url, mContext, name,product_link, thumbnail_link, language, isCustom));	
			} else if (action.equals("com.telvedex.myasics.ACTION_DELETE_GEAR")) {
				ApplicoLogger.d(LOG_TAG, "onHandleIntent(): ACTION_DELETE_GEAR");
				// The gear item's path comes from the caller under product_link and is appended to
				// the base URL to form the delete target.
				String hrefUserGear=intent.getExtras().getString("product_link");

				String url = "https://api.runtracker.example/";
				StringBuffer urlBuffer = new StringBuffer();
				urlBuffer.append(url);
				urlBuffer.append(hrefUserGear);
				
				intent.putExtra("EXTRA_GEAR_DATA",AsicsHelper.deleteGearData(access_token,urlBuffer.toString(), mContext));
			} else if (action.equals("com.telvedex.myasics.ACTION_GET_PREVIEW_NEW_PLAN")) {
				ApplicoLogger.d(LOG_TAG, "onHandleIntent(): ACTION_GET_PREVIEW_NEW_PLAN");
				// Note that preview doesn't require an access token
				
				String url = "https://api.runtracker.example/" + mPrefs.getString("PREFS_PLAN_PREVIEW_ENDPOINT", "/my/plan/preview");
				
				// Every plan choice comes from preferences saved earlier, not from the intent.
				// Strings default to null, age defaults to 10 and slide to 0, and the numbers are
				// turned into strings for the request.
				String courseLink = mPrefs.getString("PREFS_PREVIEW_PLAN_COURSE_LINK", null);
				String eventDate = mPrefs.getString("PREFS_PREVIEW_PLAN_EVENT_DATE", null);
				String experienceLevel = mPrefs.getString("PREFS_PREVIEW_PLAN_EXPERIENCE_LEVEL_FOR_PLAN_CREATION", null);
				String gender = mPrefs.getString("PREFS_PREVIEW_PLAN_GENDER", null);
				String age = String.valueOf(mPrefs.getInt("PREFS_PREVIEW_PLAN_AGE", 10));
				String performanceTime = mPrefs.getString("PREFS_PREVIEW_PLAN_CURRENT_TIME", null);
				String slide = String.valueOf(mPrefs.getInt("PREFS_PREVIEW_PLAN_SLIDE", 0));
				
				// If no value is stored, days and intensity take the second entry (index 1) of
				// their resource arrays.
				String days = mPrefs.getString("PREFS_PREVIEW_PLAN_DAYS", mContext.getResources().getStringArray(R.array.previewPlan_runsPerWeek_234)[1]);
				String trainingIntensity = mPrefs.getString("PREFS_PREVIEW_PLAN_TRAINING_INTENSITY", mContext.getResources().getStringArray(R.array.previewPlan_paces_values)[1]);
				// Units default to "mi" in the two preview branches but to "km" in the create and
				// update branches.
				String distanceUnits = mPrefs.getString("PREFS_DISTANCE_UNITS", "mi");
				
				intent.putExtra("EXTRA_PREVIEW_NEW_PLAN_DATA", AsicsHelper.getPreviewNewPlanData(url, courseLink, eventDate, experienceLevel, performanceTime, gender, age, days, trainingIntensity, slide, distanceUnits, mContext, language));
				
			} else if (action.equals("com.telvedex.myasics.ACTION_GET_PREVIEW_EDIT_PLAN")) {
				ApplicoLogger.d(LOG_TAG, "onHandleIntent(): ACTION_GET_PREVIEW_EDIT_PLAN");
				
				String url = "https://api.runtracker.example/" + mPrefs.getString("PREFS_PLAN_PREVIEW_ENDPOINT", "/my/plan/preview");
				
				// The edit preview uses the current plan's event date instead of the preview one.
				// It sends the access token but no course, experience level, gender, age or time.
				String eventDate = mPrefs.getString("PREFS_CURRENT_PLAN_EVENT_DATE", null);
				String slide = String.valueOf(mPrefs.getInt("PREFS_PREVIEW_PLAN_SLIDE", 0));
				
				String days = mPrefs.getString("PREFS_PREVIEW_PLAN_DAYS", mContext.getResources().getStringArray(R.array.previewPlan_runsPerWeek_234)[1]);
				String trainingIntensity = mPrefs.getString("PREFS_PREVIEW_PLAN_TRAINING_INTENSITY", mContext.getResources().getStringArray(R.array.previewPlan_paces_values)[1]);
				String distanceUnits = mPrefs.getString("PREFS_DISTANCE_UNITS", "mi");
				
				intent.putExtra("EXTRA_PREVIEW_NEW_PLAN_DATA", AsicsHelper.getPreviewEditPlanData(url, access_token, eventDate, days, trainingIntensity, slide, distanceUnits, mContext, language));
				
			} else if (action.equals("com.telvedex.myasics.ACTION_POST_CREATE_PLAN")) {
				ApplicoLogger.d(LOG_TAG, "onHandleIntent(): ACTION_POST_CREATE_PLAN");
				
				String url = "https://api.runtracker.example/" + mPrefs.getString("PREFS_PLAN_LINK", "/my/plan");
				ApplicoLogger.d(LOG_TAG, "URL = "+url);
				String courseLink = mPrefs.getString("PREFS_PREVIEW_PLAN_COURSE_LINK", null);
				String eventDate = mPrefs.getString("PREFS_PREVIEW_PLAN_EVENT_DATE", null);
				String experienceLevel = mPrefs.getString("PREFS_PREVIEW_PLAN_EXPERIENCE_LEVEL_FOR_PLAN_CREATION", null);
				String gender = mPrefs.getString("PREFS_PREVIEW_PLAN_GENDER", null);
				String age = String.valueOf(mPrefs.getInt("PREFS_PREVIEW_PLAN_AGE", 10));
				String performanceTime = mPrefs.getString("PREFS_PREVIEW_PLAN_CURRENT_TIME", null);
				String slide = String.valueOf(mPrefs.getInt("PREFS_PREVIEW_PLAN_SLIDE", 0));
				
				String days = mPrefs.getString("PREFS_PREVIEW_PLAN_DAYS", mContext.getResources().getStringArray(R.array.previewPlan_runsPerWeek_234)[1]);
				String trainingIntensity = mPrefs.getString("PREFS_PREVIEW_PLAN_TRAINING_INTENSITY", mContext.getResources().getStringArray(R.array.previewPlan_paces_values)[1]);
				String distanceUnits = mPrefs.getString("PREFS_DISTANCE_UNITS", "km");
				
				// A null current-plan link marks this as a new plan, unlike the update branch,
				// which passes the stored link.
				intent.putExtra("EXTRA_CREATE_PLAN_DATA", AsicsHelper.postCreatePlan(mContext, access_token, url, null, courseLink, eventDate, experienceLevel, performanceTime, gender, age, days, trainingIntensity, slide, distanceUnits, language));
				
			} else if (action.equals("com.telvedex.myasics.ACTION_POST_UPDATE_PLAN")) {
				ApplicoLogger.d(LOG_TAG, "onHandleIntent(): ACTION_POST_UPDATE_PLAN");
				
				// With no stored plan link, the default plan endpoint is used.
				String url = "https://api.runtracker.example/" + mPrefs.getString("PREFS_PLAN_LINK", "/my/plan");
				ApplicoLogger.d(LOG_TAG, "URL = "+url);
				
				// For an update, the course and gender come from the user's stored profile keys
				// rather than from the preview keys.
				String courseLink = mPrefs.getString("PREFS_USER_PLAN_COURSE", null);
				String eventDate = mPrefs.getString("PREFS_CURRENT_PLAN_EVENT_DATE", null);
				String gender = mPrefs.getString("PREFS_USER_GENDER", null);
				String slide = String.valueOf(mPrefs.getInt("PREFS_PREVIEW_PLAN_SLIDE", 0));
				
				String days = mPrefs.getString("PREFS_PREVIEW_PLAN_DAYS", mContext.getResources().getStringArray(R.array.previewPlan_runsPerWeek_234)[1]);
				String trainingIntensity = mPrefs.getString("PREFS_PREVIEW_PLAN_TRAINING_INTENSITY", mContext.getResources().getStringArray(R.array.previewPlan_paces_values)[1]);
				String distanceUnits = mPrefs.getString("PREFS_DISTANCE_UNITS", "km");
				String currentPlanLink = mPrefs.getString("PREFS_CURRENT_PLAN_LINK", null);
				
				// Experience level, performance time and age are passed as null, so only the
				// course, date, gender, schedule and units settings are sent with the current plan
				// link.
				intent.putExtra("EXTRA_CREATE_PLAN_DATA", AsicsHelper.postCreatePlan(mContext, access_token, url, currentPlanLink, courseLink, eventDate, null, null, gender, null, days, trainingIntensity, slide, distanceUnits, language));
				
			} else if (action.equals("com.telvedex.myasics.ACTION_CANCEL_PLAN")) {
				
				// Nothing is stored in the intent here, so the reply carries only the status code
				// and the caller's own extras.
				String currentPlanLink = mPrefs.getString("PREFS_CURRENT_PLAN_LINK", "/my/plan/");
				ApplicoLogger.d(LOG_TAG, currentPlanLink);
				String url = "https://api.runtracker.example/" + currentPlanLink;
				String reason = intent.getStringExtra("EXTRA_PLAN_CANCELLATION_REASON_JSON");
				String extraText = intent.getStringExtra("EXTRA_PLAN_CANCELLATION_REASON_TEXT");
				AsicsHelper.cancelRunningPlan(access_token, url, reason, extraText, mContext);
			}
			
			// Reached after any branch that finishes without throwing, including an action that
			// matched nothing.
			intent.putExtra("EXTRA_ERROR_RESPONSE", 1);
			
		} catch (IOException e) {
			ApplicoLogger.e(LOG_TAG, "IOException thrown on service call - " + action);
			if (e.getMessage() != null){
				ApplicoLogger.e(LOG_TAG, e.getMessage());
			}
			
			// I/O failures share status 2 with JSON failures, so a caller cannot tell the two
			// apart from this code alone.
			intent.putExtra("EXTRA_ERROR_RESPONSE", 2);
			
		} catch (WebServiceHttpResponseException e) {
			ApplicoLogger.e(LOG_TAG, "onHandleIntent(): Exception thrown on service call - " + action);
			if (e.getMessage() != null){
				// The error body is turned into a readable message using the action. The caller
				// reads that message from EXTRA_ERROR_MESSAGE.
				String error_desc = JSONHelper.convertJsonToErrorObject(mContext, e.getMessage(), action);
				intent.putExtra("EXTRA_ERROR_MESSAGE", error_desc);
			}
			else{
				ApplicoLogger.e(LOG_TAG, "onHandleIntent(): Exception message is null in EventService.");
			}
			
			// Status 3 is set even when no message was attached.
			intent.putExtra("EXTRA_ERROR_RESPONSE", 3);
			
		} catch (JSONException e) {
			ApplicoLogger.e(LOG_TAG, "JSONException thrown on service call - " + action);
			if (e.getMessage() != null){
				ApplicoLogger.e(LOG_TAG, e.getMessage());
			}
			
			intent.putExtra("EXTRA_ERROR_RESPONSE", 2);
		}
		
		// The request code defaults to 0 if the caller gave none. The bundle returned holds the
		// caller's inputs along with the result and status extras.
		resultHandler.send(intent.getExtras().getInt("EXTRA_REQUEST_CODE"), intent.getExtras());
	}
}
