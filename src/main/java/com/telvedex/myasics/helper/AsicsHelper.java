package com.telvedex.myasics.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvavik.utils.ApplicoLogger;
import com.telvedex.data.objects.GearProfile;
import com.telvedex.data.objects.LapsProfile;
import com.telvedex.data.objects.User;
import com.telvedex.myasics.domain.GPSMarker;
import com.telvedex.myasics.utils.Utility;
import com.telvedex.myasics.utils.Utility.CONTENT_TYPE;
import com.telvedex.myasics.utils.WebServiceHttpResponseException;
import com.telvedex.myasics.utils.WebServiceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class AsicsHelper {

    public static final String LOG_TAG = AsicsHelper.class.getSimpleName();

    private static SharedPreferences mPrefs;

    /***
     * Process the api address discovery url
     * Retrieves data specified in the api address discovery response
     * @param context
     * @return success (or exception)
     * @throws IOException
     * @throws WebServiceHttpResponseException
     */
    public static int getBase(Context context) throws IOException, WebServiceHttpResponseException {
        ApplicoLogger.d(LOG_TAG, "getBase(): START");

        InputStream inputStream = null;
        // This value is never changed, so 200 is returned whenever no exception is thrown. Any
        // failure is signalled only by an exception, and the same holds for every method below
        // that returns a status.
        int response = 200;

        // Defining SetUp for the Request
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", CONTENT_TYPE.JSON.toString());
        headers.put("Accept", CONTENT_TYPE.JSON.toString());
        inputStream = WebServiceUtil.getRSWebServiceCall("https://api.runtracker.example/", null, headers, 0);

        // Convert the stream to string
        String json_str = WebServiceUtil.convertStreamToString(inputStream);

        // The discovery response is handed to the JSON helper together with the context. The URLs
        // the other methods need come from this response, so this call has to succeed before those
        // methods are used.
        JSONHelper.convertJsonBaseObject(context, json_str);

        ApplicoLogger.d(LOG_TAG, "getBase(): JSON String = " + json_str);

        return response;
    }

    /***
     * Get the access token for a user
     * Exchanges login information for an auth token
     * @param context used to convert the json result to a usable object
     * @param authUrl the url specified in the api address discovery process
     * @param email the email of the user trying to login
     * @param password the password entered by the user
     * @param grantType the grant type sent with the request
     * @return success (or exception)
     * @throws IOException
     * @throws WebServiceHttpResponseException
     */
    public static int getAccessToken(Context context, String authUrl, String email, String password, String grantType) throws IOException, WebServiceHttpResponseException {
        ApplicoLogger.d(LOG_TAG, "getAccessToken(): START");

        InputStream inputStream = null;
        int response = 200;

        // Get the JSON
        String json_string = JSONHelper.convertLoginObjToJSON(email, password, grantType);
        // Defining SetUp for the Request
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", CONTENT_TYPE.JSON.toString());
        headers.put("Accept", CONTENT_TYPE.JSON.toString());
        inputStream = WebServiceUtil.postRSWebServiceCall(authUrl, json_string, headers, 0);

        // Convert the stream to string
        String json_str = WebServiceUtil.convertStreamToString(inputStream);

        // The email is passed along with the response so the token is stored against the user who
        // logged in.
        JSONHelper.convertJsonToAccessTokenObject(context, json_str, email);

        ApplicoLogger.d(LOG_TAG, "getAccessToken(): Response received");

        return response;
    }

    /***
     * Get an unassociated access token
     * Required for user registration
     * @param context used to convert the json result to a usable object
     * @param authUrl the url specified in the api address discovery process
     * @param grantType the grant type sent with the request
     * @return success (or exception)
     * @throws IOException
     * @throws WebServiceHttpResponseException
     */
    public static int getUnassociatedAccessToken(Context context, String authUrl, String grantType) throws IOException, WebServiceHttpResponseException {
        ApplicoLogger.d(LOG_TAG, "getUnassociatedAccessToken(): START");

        InputStream inputStream = null;
        int response = 200;

        // Get the JSON
        String json_string = JSONHelper.convertUnassociatedAccessTokenRequirementsToJson(grantType);
        // Defining SetUp for the Request
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", CONTENT_TYPE.JSON.toString());
        headers.put("Accept", CONTENT_TYPE.JSON.toString());
        inputStream = WebServiceUtil.postRSWebServiceCall(authUrl, json_string, headers, 0);

        // Convert the stream to string
        String json_str = WebServiceUtil.convertStreamToString(inputStream);

        JSONHelper.convertJsonToUnassociatedAccessTokenObject(context, json_str);

        ApplicoLogger.d(LOG_TAG, "getUnassociatedAccessToken(): Response received");

        return response;
    }

    /***
     * Register the user on the server
     * @param context used to convert the json results to a usable object
     * @param registrationUrl registration url specified in the api address discovery process
     * @param unassociatedAccessToken previously retrieved unassociated access token for header
     * @param mUser user information to send in the request
     * @param locale language to send with user registration request
     * @return success (or exception)
     * @throws IOException
     * @throws WebServiceHttpResponseException
     */
    public static int postUserRegistration(Context context, String registrationUrl, String unassociatedAccessToken, User mUser, String locale) throws IOException, WebServiceHttpResponseException {
        ApplicoLogger.d(LOG_TAG, "postUserRegistration(): START");
        ApplicoLogger.d(LOG_TAG, "postUserRegistration(): URL = " + registrationUrl);

        InputStream inputStream = null;
        int response = 200;

        // Get the JSON
        String json_string = JSONHelper.convertUserObjToJSON(mUser);
        // Defining SetUp for the Request
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", CONTENT_TYPE.JSON.toString());
        headers.put("Accept", CONTENT_TYPE.JSON.toString());
        headers.put("Accept-Language", locale);
        // Registration is authorized with the unassociated token from getUnassociatedAccessToken,
        // so that call must run first.
        headers.put("Authorization", "Bearer " + unassociatedAccessToken);
        inputStream = WebServiceUtil.postRSWebServiceCall(registrationUrl, json_string, headers, 0);
        String json_str = WebServiceUtil.convertStreamToString(inputStream);

        ApplicoLogger.d(LOG_TAG, "postUserRegistration(): JSON String = " + json_str);

        // The server's reply to registration is parsed as a user object, in the same way as
        // getUserData.
        JSONHelper.convertJsonToUserObject(context, json_str);

        return response;
    }

    /***
     * Send reset password email
     * @param context not used
     * @param resetPasswordUrl the password reset url
     * @param unassociatedAccessToken access token required for password reset request
     * @param email email address of user
     * @return success (or exception)
     * @throws IOException
     * @throws WebServiceHttpResponseException
     */
    public static int postResetPassword(Context context, String resetPasswordUrl, String unassociatedAccessToken, String email) throws IOException, WebServiceHttpResponseException {
        ApplicoLogger.d(LOG_TAG, "postResetPassword(): START");

        InputStream inputStream = null;
        int response = 200;

        User mUser = new User();
        mUser.setEmailAddress(email);
        // The body is a User serialized with only its email address set.
        String json_string = JSONHelper.convertUserObjToJSON(mUser);
        // Defining SetUp for the Request
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", CONTENT_TYPE.JSON.toString());
        headers.put("Accept", CONTENT_TYPE.JSON.toString());
        headers.put("Authorization", "Bearer " + unassociatedAccessToken);
        inputStream = WebServiceUtil.postRSWebServiceCall(resetPasswordUrl, json_string, headers, 0);
        String json_str = WebServiceUtil.convertStreamToString(inputStream);

        ApplicoLogger.d(LOG_TAG, "postResetPassword(): JSON String = " + json_str);

        return response;
    }

    /***
     * Load user information
     * @param context used to convert the json result to a usable object
     * @param getUserDataURL the user data url specified in the api address discovery response
     * @param access_token the access token specified in the login request
     * @param username not used
     * @return success (or exception)
     * @throws IOException
     * @throws WebServiceHttpResponseException
     */
    public static int getUserData(Context context, String getUserDataURL, String access_token, String username) throws IOException, WebServiceHttpResponseException {
        ApplicoLogger.d(LOG_TAG, "getUserData(): START");

        InputStream inputStream = null;
        int response = 200;

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", CONTENT_TYPE.JSON.toString());
        headers.put("Accept", CONTENT_TYPE.JSON.toString());
        headers.put("Authorization", "Bearer " + access_token);

        inputStream = WebServiceUtil.getRSWebServiceCall(getUserDataURL, null, headers, 0);

        String json_str = WebServiceUtil.convertStreamToString(inputStream);

        JSONHelper.convertJsonToUserObject(context, json_str);

        ApplicoLogger.d(LOG_TAG, "getUserData(): JSON String = " + json_str);

        return response;
    }

    /***
     * Retrieve plan data
     * Skips the download when the current plan was already downloaded in the user's language
     * @param accessToken
     * @param getPlanURL
     * @param context
     * @param locale
     * @return success (or exception)
     * @throws IOException
     * @throws WebServiceHttpResponseException
     */
    public static int getPlanData(String accessToken, String getPlanURL, Context context, String locale) throws IOException, WebServiceHttpResponseException {
        ApplicoLogger.d(LOG_TAG, "getPlanData(): START");

        InputStream inputStream = null;
        int response = 200;

        mPrefs = context.getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);
        String lastDownloadedPlanLink = mPrefs.getString("PREFS_USER_LAST_DOWNLOADED_PLAN_LINK", "");
        String lastDownloadedPlanLocale = mPrefs.getString("PREFS_USER_LAST_DOWNLOADED_PLAN_LANGUAGE", "");
        String currentPlanLink = mPrefs.getString("PREFS_CURRENT_PLAN_LINK", "");

        // The download is skipped only when both the stored plan link matches the current plan
        // link and the stored language matches the user's current display language; either
        // mismatch forces a fresh download. When nothing has been stored yet, both stored values
        // default to an empty string, so they match only if the current plan link is also empty
        // and the display language compares equal to an empty string.
        if (lastDownloadedPlanLink.equalsIgnoreCase(currentPlanLink) && lastDownloadedPlanLocale.equalsIgnoreCase(Utility.getUserLocale(context).getDisplayLanguage())) {
            ApplicoLogger.d(LOG_TAG, "getPlanData(): Not updating Plan");
        } else {
            ApplicoLogger.d(LOG_TAG, "getPlanData(): Updating Plan");

            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", CONTENT_TYPE.JSON.toString());
            headers.put("Accept", CONTENT_TYPE.JSON.toString());
            headers.put("Authorization", "Bearer " + accessToken);
            headers.put("Accept-Language", locale);

            inputStream = WebServiceUtil.getRSWebServiceCall(getPlanURL, null, headers, 0);

            String json_str = WebServiceUtil.convertStreamToString(inputStream);

            JSONHelper.convertJsonToPlanObject(json_str, context);

            ApplicoLogger.d(LOG_TAG, "getPlanData(): JSON String = " + json_str);
        }

        return response;
    }

    /***
     * previewNewPlanUrl
     *
     * @param context
     * @return success (or exception)
     * @throws IOException
     * @throws WebServiceHttpResponseException
     */
    public static int getPreviewNewPlanData(String previewNewPlanUrl, String courseLink, String eventDate, String experience, String goalTime, String gender, String age, String daysPerWeek, String trainingIntensity, String slide, String distanceUnits, Context context, String locale) throws IOException, WebServiceHttpResponseException {
        ApplicoLogger.d(LOG_TAG, "getPreviewPlanData(): START");

        InputStream inputStream = null;
        int response = 200;

        mPrefs = context.getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);

        String[] params = {
                "plan[course_link]",        courseLink,
                "plan[event_date]",         eventDate,
                "plan[experience]",         experience,
                "plan[performance_time]",   goalTime,
                "plan[gender]",             gender,
                "plan[age]",                age,
                "plan[days]",               daysPerWeek,
                "plan[training_intensity]", trainingIntensity,
                "plan[slide]",              slide,
                "plan[distance_units]",     distanceUnits
        };
        // The query string is appended to the URL as given, so the caller must pass a URL that is
        // ready to take these parameters. Each pair in the array is a parameter name followed by
        // its value.
        previewNewPlanUrl += Utility.urlEncode(params);

        // Defining SetUp for the Request
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", CONTENT_TYPE.JSON.toString());
        headers.put("Accept", CONTENT_TYPE.JSON.toString());
        headers.put("Accept-Language", locale);
        inputStream = WebServiceUtil.getRSWebServiceCall(previewNewPlanUrl, null, headers, 0);

        // Convert the stream to string
        String json_str = WebServiceUtil.convertStreamToString(inputStream);

        JSONHelper.convertJsonToPreviewPlanObject(json_str, context);

        ApplicoLogger.d(LOG_TAG, "getPreviewNewPlanData(): JSON String = " + json_str);

        return response;
    }

    /***
     * previewEditPlanUrl
     *
     * @param context
     * @return success (or exception)
     * @throws IOException
     * @throws WebServiceHttpResponseException
     */
    public static int getPreviewEditPlanData(String previewEditPlanUrl, String accessToken, String eventDate, String daysPerWeek, String trainingIntensity, String slide, String distanceUnits, Context context, String locale) throws IOException, WebServiceHttpResponseException {
        ApplicoLogger.d(LOG_TAG, "getPreviewEditPlanData(): START");

        InputStream inputStream = null;
        int response = 200;

        mPrefs = context.getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);

        String[] params = {
                "authenticity_token",       accessToken,
                "plan[event_date]",         eventDate,
                "plan[days]",               daysPerWeek,
                "plan[training_intensity]", trainingIntensity,
                "plan[slide]",              slide,
                "plan[distance_units]",     distanceUnits
        };
        // The access token is sent here as a query parameter rather than as a bearer header, and
        // this request has no Authorization header.
        previewEditPlanUrl += Utility.urlEncode(params);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", CONTENT_TYPE.JSON.toString());
        headers.put("Accept", CONTENT_TYPE.JSON.toString());
        headers.put("Accept-Language", locale);
        inputStream = WebServiceUtil.getRSWebServiceCall(previewEditPlanUrl, null, headers, 0);

        String json_str = WebServiceUtil.convertStreamToString(inputStream);

        JSONHelper.convertJsonToPreviewPlanObject(json_str, context);

        ApplicoLogger.d(LOG_TAG, "getPreviewEditPlanData(): JSON String = " + json_str);

        return response;
    }

    /***
     * Create a new running plan
     * @param context
     * @param accessToken
     * @param createPlanUrl
     * @param previousPlanLink
     * @param courseLink
     * @param eventDate
     * @param experience
     * @param goalTime
     * @param gender
     * @param age
     * @param daysPerWeek
     * @param trainingIntensity
     * @param slide
     * @param distanceUnits
     * @param locale
     * @return success (or exception)
     * @throws IOException
     * @throws WebServiceHttpResponseException
     */
    public static int postCreatePlan(Context context, String accessToken, String createPlanUrl, String previousPlanLink, String courseLink, String eventDate, String experience, String goalTime, String gender, String age, String daysPerWeek, String trainingIntensity, String slide, String distanceUnits, String locale) throws IOException, WebServiceHttpResponseException, JSONException {
        ApplicoLogger.d(LOG_TAG, "postCreateRunningPlan(): START");

        InputStream inputStream = null;
        int response = 200;

        mPrefs = context.getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);

        JSONObject jo = new JSONObject();
        JSONObject plan = new JSONObject();

        // A null argument is left out of the plan body rather than sent as a JSON null.
        if(previousPlanLink != null) {
            plan.put("previous_plan_link", previousPlanLink);
        }
        if(courseLink != null) {
            plan.put("course_link", courseLink);
        }
        if(eventDate != null) {
            plan.put("event_date", eventDate);
        }
        if(experience != null) {
            plan.put("experience", experience);
        }
        // A goal time of "0" is left out of the body rather than sent, and the same applies to age
        // and slide below; any other value, including an empty string, is sent as given.
        if(goalTime != null && !goalTime.equalsIgnoreCase("0")) {
            plan.put("performance_time", goalTime);
        }
        if(gender != null) {
            plan.put("gender", gender);
        }
        if(age != null && !age.equalsIgnoreCase("0")) {
            plan.put("age", age);
        }
        if(daysPerWeek != null) {
            plan.put("days", daysPerWeek);
        }
        if(trainingIntensity != null) {
            plan.put("training_intensity", trainingIntensity);
        }
        if(slide != null && !slide.equalsIgnoreCase("0")) {
            plan.put("slide", slide);
        }
        if(distanceUnits != null) {
            plan.put("distance_units", distanceUnits);
        }
        // The server expects the fields wrapped in a top-level "plan" object, for example
        // {"plan":{"days":"4"}}.
        jo.put("plan", plan);

        ApplicoLogger.d(LOG_TAG, "postCreateRunningPlan(): Request Body = " + jo.toString());

        // Defining SetUp for the Request
        String postBody = jo.toString();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", CONTENT_TYPE.JSON.toString());
        headers.put("Accept", CONTENT_TYPE.JSON.toString());
        headers.put("Authorization", "Bearer " + accessToken);
        headers.put("Accept-Language", locale);
        inputStream = WebServiceUtil.postRSWebServiceCall(createPlanUrl, postBody, headers, 0);

        // Convert the stream to string
        String json_str = WebServiceUtil.convertStreamToString(inputStream);

        ApplicoLogger.d(LOG_TAG, "postCreatePlan(): Response String = " + json_str);

        // The created plan in the response replaces local plan data through the same parser that
        // getPlanData uses.
        JSONHelper.convertJsonToPlanObject(json_str, context);

        return response;
    }

    // Posts running data to the server
    public static int postLoggingRunData(Context context, String addRunURL, String access_token, String username, float dayDistanceTotal, float dayPaceTotalFloat, String runTotalTime, String runDate, List<LapsProfile> laps, String currentplanLink, List<GPSMarker> gpsMarkers, String gearWorn, String gearWornCodes) throws IOException, WebServiceHttpResponseException {
        ApplicoLogger.d(LOG_TAG, "postLoggingRunData(): START");

        InputStream inputStream;
        int response = 200;

        // Get the JSON
        String json_string = JSONHelper.convertJsonLoggingRunObject(dayDistanceTotal, runDate, dayPaceTotalFloat, runTotalTime, laps, currentplanLink, gpsMarkers, gearWorn, gearWornCodes);

        ApplicoLogger.d(LOG_TAG, "postLoggingRunData(): BODY " + json_string);

        // Defining SetUp for the Request
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", CONTENT_TYPE.JSON.toString());
        headers.put("Accept", CONTENT_TYPE.JSON.toString());
        headers.put("Authorization", "Bearer " + access_token);
        // A ClientProtocolException is logged and then rethrown, so it reaches the caller just as
        // other IOExceptions and WebServiceHttpResponseException do.
        try {
            inputStream = WebServiceUtil.postRSWebServiceCall(addRunURL, json_string, headers, 0);
            String jsonString = WebServiceUtil.convertStreamToString(inputStream);

            ApplicoLogger.d(LOG_TAG, "postLoggingRunData(): IS " + jsonString);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw e;
        }

        return response;
    }

    /***
     * Post rest day data to the server
     * @param context
     * @param logRestUrl
     * @param access_token
     * @param username
     * @param logRestDate
     * @param logRestReason
     * @return success (or exception)
     * @throws IOException
     * @throws WebServiceHttpResponseException
     */
    public static int postLoggingRestData(Context context, String logRestUrl, String access_token, String username, String logRestDate, String logRestReason) throws IOException, WebServiceHttpResponseException {
        ApplicoLogger.d(LOG_TAG, "postLoggingRestData(): START");

        InputStream inputStream = null;
        int response = 200;

        String json_string = JSONHelper.convertJsonLogRestObject(logRestReason, logRestDate);

        // Defining SetUp for the Request
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", CONTENT_TYPE.JSON.toString());
        headers.put("Accept", CONTENT_TYPE.JSON.toString());
        headers.put("Authorization", "Bearer " + access_token);
        // A ClientProtocolException is logged and rethrown, as for a run.
        // The response body is never read.
        try {
            inputStream = WebServiceUtil.postRSWebServiceCall(logRestUrl, json_string, headers, 0);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw e;
        }

        return response;
    }

    /***
     * Get the most recent run data (last 20 items)
     * @param access_token
     * @param dailyRunDataUrl
     * @param context
     * @param locale
     * @return success (or exception)
     * @throws IOException
     * @throws WebServiceHttpResponseException
     */
    public static int getRunData(String access_token, String dailyRunDataUrl, Context context, String locale) throws IOException, WebServiceHttpResponseException {
        ApplicoLogger.d(LOG_TAG, "getRunData(): START");

        InputStream inputStream = null;
        int response = 200;

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", CONTENT_TYPE.JSON.toString());
        headers.put("Accept", CONTENT_TYPE.JSON.toString());
        // Requests only the last 20 items from the server, using the "items=-20" range form, which
        // selects items counted from the end.
        headers.put("Range", "items=-20");

        ApplicoLogger.d(LOG_TAG, dailyRunDataUrl);
        ApplicoLogger.d(LOG_TAG, "getRunData(): Bearer token set");
        headers.put("Authorization", "Bearer " + access_token);
        headers.put("Accept-Language", locale);

        inputStream = WebServiceUtil.getRSWebServiceCall(dailyRunDataUrl, null, headers, 0);


        String json_str = WebServiceUtil.convertStreamToString(inputStream);


        JSONHelper.convertJsonToRunObject(json_str, context);

        ApplicoLogger.d(LOG_TAG, "getRunData(): JSON String = " + json_str);


        mPrefs = context.getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);

        return response;
    }

    /***
     * Retrieve gear data
     * @param access_token
     * @param getGearUrl
     * @param context
     * @param locale
     * @return success (or exception)
     * @throws IOException
     * @throws WebServiceHttpResponseException
     */
    public static int getGearData(String access_token, String getGearUrl, Context context, String locale) throws IOException, WebServiceHttpResponseException {
        ApplicoLogger.d(LOG_TAG, "getGearData(): START");

        InputStream inputStream = null;
        int response = 200;

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", CONTENT_TYPE.JSON.toString());
        headers.put("Accept", CONTENT_TYPE.JSON.toString());
        headers.put("Authorization", "Bearer " + access_token);
        headers.put("Accept-Language", locale);

        inputStream = WebServiceUtil.getRSWebServiceCall(getGearUrl, null, headers, 0);

        String json_str = WebServiceUtil.convertStreamToString(inputStream);

        ApplicoLogger.d(LOG_TAG, "getGearData(): JSON String = " + json_str);

        JSONHelper.convertJsonToGearObject(context, json_str);

        return response;
    }

    /***
     * Delete a piece of gear
     * @param access_token
     * @param deleteGearUrl
     * @param context
     * @return success (or exception)
     * @throws IOException
     * @throws WebServiceHttpResponseException
     */
    public static int deleteGearData(String access_token, String deleteGearUrl, Context context) throws IOException, WebServiceHttpResponseException {
        ApplicoLogger.d(LOG_TAG, "deleteGearData(): START");

        InputStream inputStream = null;
        int response = 200;

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", CONTENT_TYPE.JSON.toString());
        headers.put("Accept", CONTENT_TYPE.JSON.toString());
        headers.put("Authorization", "Bearer " + access_token);

        inputStream = WebServiceUtil.deleteWebServiceCall(deleteGearUrl, null, headers, 0);

        String json_str = WebServiceUtil.convertStreamToString(inputStream);

        ApplicoLogger.d(LOG_TAG, "getGearData(): JSON String = " + json_str);

        return response;
    }

    /***
     * cancelRunningPlan
     * @param context
     * @throws IOException
     * @throws WebServiceHttpResponseException
     */
    public static void cancelRunningPlan(String access_token, String cancelPlanUrl, String selectedReason, String otherReasonDescription, Context context) throws IOException, WebServiceHttpResponseException, JSONException {
        ApplicoLogger.d(LOG_TAG, "cancelRunningPlan(): START");

        InputStream inputStream;

        // Defining SetUp for the Request
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", CONTENT_TYPE.JSON.toString());
        headers.put("Accept", CONTENT_TYPE.JSON.toString());
        headers.put("Authorization", "Bearer " + access_token);

        JSONObject jo = new JSONObject();
        JSONObject plan = new JSONObject();
        // Cancelling is a PATCH that sets the plan's cancelled flag and reason rather than a
        // DELETE.
        plan.put("cancelled", true);
        plan.put("cancel_reason", selectedReason);
        // The free-text reason goes into the body only when the selected reason is "other",
        // compared ignoring case, and a description was supplied. The selected reason must not be
        // null, since equalsIgnoreCase is called on it.
        if(selectedReason.equalsIgnoreCase("other") && otherReasonDescription != null) {
            plan.put("cancel_text", otherReasonDescription);
        }
        jo.put("plan", plan);
        String postBody = jo.toString();

        //Make cancelRunningPlan request
        inputStream = WebServiceUtil.patchRSWebServiceCall(cancelPlanUrl, postBody, headers, 0);

        String json_str = WebServiceUtil.convertStreamToString(inputStream);

        ApplicoLogger.d(LOG_TAG, "cancelRunningPlan(): JSON String = " + json_str);
    }

    /***
     * Add a piece of gear and store it locally using the returned Location header
     * @param access_token
     * @param postGearUrl
     * @param context
     * @param customName
     * @param isCustom
     * @return success (or exception)
     * @throws IOException
     * @throws WebServiceHttpResponseException
     */
    public static int postUserGear(String access_token, String postGearUrl, Context context, String customName, String gearLink, String customImageUrl, String locale, Boolean isCustom) throws IOException, WebServiceHttpResponseException {
        ApplicoLogger.d(LOG_TAG, "postUserGear(): START");

        int response = 200;
        String newGearUrl = null;

        String json_string = JSONHelper.convertGearObjectToJson(customName, gearLink, customImageUrl);
        // Defining SetUp for the Request
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", CONTENT_TYPE.JSON.toString());
        headers.put("Accept", CONTENT_TYPE.JSON.toString());
        headers.put("Authorization", "Bearer " + access_token);
        try {
            HttpResponse theResponse = WebServiceUtil.postRSWebServiceCallForResponse(postGearUrl, json_string, headers, 0);
            ApplicoLogger.d(LOG_TAG, "postUserGear(): Header = " + theResponse.toString());
            // The new gear is stored locally only when the response carries a Location header.
            // Without it nothing is inserted, and the method still returns 200.
            if(theResponse.containsHeader("Location")){


                Header locationHeader = theResponse.getFirstHeader("Location");
                ApplicoLogger.d(LOG_TAG, "postUserGear(): Location = " + locationHeader.getValue());
                newGearUrl = locationHeader.getValue();


                GearProfile gearItem = new GearProfile();
                gearItem.setGearGender("");
                gearItem.setGearLink(newGearUrl);
                gearItem.setGearName(customName);
                gearItem.setImageIconUrl("");
                gearItem.setImageLargeUrl("");
                gearItem.setImageMediumUrl("");
                gearItem.setImageSmallUrl("");
                // The new item is marked as user gear and as currently selected, so it is inserted
                // as the active piece of gear.
                gearItem.setIsCurrentlySelected(1);
                gearItem.setIsPromoted(0);
                gearItem.setIsUserGear(1);
                // Custom gear has no catalog product, so its product link is the new gear URL
                // returned by the server. Catalog gear keeps the link it was created from.
                if(isCustom){
                    gearItem.setProductLink(newGearUrl);
                } else {
                    gearItem.setProductLink(gearLink);
                }
                gearItem.setRecentlyUsed(0);

                GearHelper.insertGear(context, gearItem);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        }

        return response;
    }

    // Gets promoted gear data from the server
    public static int getPromotedData(String access_token, String getPromotedURL, Context context, String language) throws IOException, WebServiceHttpResponseException {
        ApplicoLogger.d(LOG_TAG, "getPromotedData(): START");

        InputStream inputStream = null;
        int response = 200;

        // Accept-Language is taken from the device configuration locale, for example "en_US", not
        // from the language argument. The access token is also not sent, so this request goes out
        // unauthenticated.
        String locale = context.getResources().getConfiguration().locale.toString();
        ApplicoLogger.d(LOG_TAG, "getPromotedData(): Language = " + locale);
        ApplicoLogger.d(LOG_TAG, "getPromotedData(): URL = " + getPromotedURL);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", CONTENT_TYPE.JSON.toString());
        headers.put("Accept-Language", locale);

        inputStream = WebServiceUtil.getRSWebServiceCall(getPromotedURL, null, headers, 0);

        String json_str = WebServiceUtil.convertStreamToString(inputStream);

        ApplicoLogger.d(LOG_TAG, "getPromotedData(): JSON String = " + json_str);

        // The final argument tells the converter whether these products are promoted: 1 here for
        // the promoted list, 0 for search results.
        JSONHelper.convertJsonToProductObject(context, json_str, 1);

        return response;
    }

    // Searches product catalog for a specific piece of gear
    public static int getSearchData(String access_token, String getSearchURL, Context context, String language) throws IOException, WebServiceHttpResponseException {
        ApplicoLogger.d(LOG_TAG, "getSearchData(): START");

        InputStream inputStream = null;
        int response = 200;

        // As with promoted gear, the device locale sets Accept-Language, and neither the language
        // argument nor the access token is used.
        String locale = context.getResources().getConfiguration().locale.toString();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", CONTENT_TYPE.JSON.toString());
        headers.put("Accept-Language", locale);

        inputStream = WebServiceUtil.getRSWebServiceCall(getSearchURL, null, headers, 0);

        String json_str = WebServiceUtil.convertStreamToString(inputStream);

        ApplicoLogger.d(LOG_TAG, "getSearchData(): JSON String = " + json_str);

        JSONHelper.convertJsonToProductObject(context, json_str, 0);

        return response;
    }

    // Loads courses json from url and returns minimum required date for signing up for one of those courses
    public static long getCourseMinimumEventDate(String courses_url, String courseCode, String runnerSkillLevel) throws IOException, WebServiceHttpResponseException {
        ApplicoLogger.d(LOG_TAG, "getCourseMinimumEventDate(): START");

        InputStream inputStream = null;

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", CONTENT_TYPE.JSON.toString());

        inputStream = WebServiceUtil.getRSWebServiceCall(courses_url, null, headers, 0);

        String json_str = WebServiceUtil.convertStreamToString(inputStream);

        ApplicoLogger.d(LOG_TAG, "getCourseMinimumEventDate(): JSON String = " + json_str);

        // The returned value comes straight from the helper, which reads the courses JSON for the
        // given course code and skill level.
        return JSONHelper.getCourseMinimumEventDateFromCoursesJson(json_str, courseCode, runnerSkillLevel);
    }
}
