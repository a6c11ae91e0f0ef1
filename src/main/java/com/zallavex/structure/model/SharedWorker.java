/*
 * One long-lived object holds the signed-in state, the plan, the runs, the gear and the settings,
 * and every screen reads these as public fields. Each server method builds a ServerCall: request()
 * runs the HTTP exchange off the main thread and keeps what it read in its own fields, and
 * finish() stores the result into the shared fields on the main thread and answers with a local
 * broadcast. Sign-in is a chain: withRootLink makes sure the root links are known, the token
 * endpoint is asked, fetchMy reads the user, and then the plan, runs and reminder settings are
 * read in turn. The account, settings, runs and gear are written to three JSON files and read back
 * at the next launch. During a tracked run, LocationService calls back into the listener methods,
 * which forward fixes and seconds to the screens and drive the spoken guidance.
 */
package com.zallavex.structure.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.telvedex.myasics.R;
import com.zallavex.structure.network.GetMyAsyncTask;
import com.zallavex.structure.network.GetMyRootAsyncTask;
import com.zallavex.structure.network.HttpDelete;
import com.zallavex.structure.network.HttpPatch;
import com.zallavex.structure.utility.DeliveryBox;
import com.zallavex.structure.utility.LocationService;
import com.zallavex.structure.utility.LocationServiceListener;
import com.zallavex.structure.wear.WearService;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The newer phone app's core, one per process (MAApplication.sharedWorker). It holds the account,
 * the plan, the runs and the settings, talks to the server and answers every call with a local
 * broadcast, keeps the caches in the app's files dir, drives run tracking over LocationService
 * and speaks the voice guidance.
 *
 * Every server URL is the root (myRootUrl, or the fixed host while the root document has not been
 * read) followed by a link from the root document or from the account; the calls and their JSON
 * are described in stubs/server/NEWER_API.md.
 */
public class SharedWorker implements LocationServiceListener {

    /**
     * getTrackState reports the service's state and reports Stop when there is no service or no
     * state yet.
     */
    public enum TrackState {
        kTrackState_Stop,
        kTrackState_Calibrating,
        kTrackState_Logging,
        kTrackState_Pause
    }

    /**
     * LoggedOut until a sign-in or sign-up starts, LoggingIn while it runs, Done once the user
     * document has been read with a token.
     */
    public enum LoginState {
        kLoginState_LoggedOut,
        kLoginState_LoggingIn,
        kLoginState_Done
    }

    /**
     * Decides every distance and pace string and the spoken units. On the server it is "km" or
     * "mi"; in the cache it is stored as the constant's name.
     */
    public enum DistanceUnit {
        kDistanceUnit_Km,
        kDistanceUnit_Mile
    }

    private static final String TAG = "SharedWorker";

    /** Used while the root document has not been read, as GetMyRootAsyncTask does. */
    private static final String kDefaultRootUrl = "https://api.runplan.example";

    /**
     * Returned as it is by cookiePolicyURL, unlike the privacy and terms links, which come from
     * string resources.
     */
    private static final String kCookiePolicyUrl = "https://www.runplan.example/cookie-policy";

    /**
     * All three live in the app's private files dir. writeToDisk writes all of them, readFromDisk
     * reads them back, and a file that is missing simply leaves the fields at their defaults.
     */
    private static final String kAccountCacheFile = "ma_account.json";
    private static final String kRunLogCacheFile = "ma_run_log.json";
    private static final String kGearCacheFile = "ma_gear.json";

    /**
     * The only mile factor used for distances; pacePerUnit uses the same value as 1.609344
     * kilometres per mile.
     */
    private static final double kMetersPerMile = 1609.344;

    // What a token or user request was made for; decides the broadcasts of its answer.
    private static final int kPurpose_Refresh = 0;
    private static final int kPurpose_Login = 1;
    private static final int kPurpose_FacebookLogin = 2;
    /**
     * Only Signup adds kNotification_signupStage2DidFinish on success and uses the stage-2 error
     * broadcast on failure. A Refresh failure broadcasts nothing and is only flagged, while Login
     * and FacebookLogin failures broadcast their login error.
     */
    private static final int kPurpose_Signup = 3;

    /**
     * Shared, lazily created formatters; creation happens under the class lock in the synchronized
     * getters below.
     */
    private static DateFormat dateFormatter;
    private static DateFormat mediumDateOnlyFormatter;
    private static DateFormat shortDateOnlyFormatter;

    /**
     * Used for resources, files, system services and the local broadcast manager, so every
     * broadcast stays inside this process.
     */
    private Context context;

    // ---- Links of the root document (filled by GetMyRootAsyncTask / GetMyAsyncTask) ----
    public String myRootUrl = null;
    /**
     * The user's document link. Authenticated profile reads and updates go to it, and the account
     * is re-read from it.
     */
    public String myUrl = null;
    public String registrationUrl = null;
    public String siteUrl = null;
    public String productsLink = null;
    public String l10nTextLink = null;
    public String OAuthAccessPoint = null;
    public String planPreviewLink = null;
    public String coursesLink = null;
    public String resetLink = null;

    /** Calls that failed for want of the network, by name; ActivityMain retries them. */
    public Map<String, Boolean> netWorkErrorFlag = new ConcurrentHashMap<String, Boolean>();

    /**
     * Worked out once in the constructor, so a later change of the device language is sent only
     * after a new SharedWorker is made.
     */
    public String acceptLanguage;

    // ---- Account ----
    public MAAccount account = new MAAccount();
    /**
     * Only fetchMy moves it to Done, and readFromDisk restores Done only when a token was cached.
     * isSignedIn needs both Done and a token.
     */
    public LoginState loginState = LoginState.kLoginState_LoggedOut;
    /**
     * Set when a sign-in or sign-up starts, so a failure broadcast can carry the address typed;
     * after a successful read of the user it follows account.email.
     */
    public String loginUserMailAddress = null;

    // ---- Plan ----
    /** Never null: a plan without planned runs means the user has no plan. */
    public MAPlan plan = new MAPlan();
    /**
     * True after any server answer about the plan, including "no plan", so screens can tell "not
     * read yet" apart from "read and empty".
     */
    public boolean planLoaded = false;
    /**
     * Filled only by getPlanPreview and cleared by logout. getDistanceString reads its
     * fastDistance when isPreview is set.
     */
    public MAPlan previewPlan = null;
    /**
     * Created by planRequestModel() on first use, never in the constructor.
     */
    private PlanRequestModel planRequestModel = null;
    /** Null until getCourses has answered; keyed by course code ("full", "half", "10km", ...). */
    public HashMap<String, MACourse> coursesDictionary = null;
    /**
     * Set by refreshCurrentDayForRun. Guidance reads its distance and paces, and it is null when
     * today has no plan day.
     */
    public MADay currentDayForRun = null;

    // ---- Runs and gear ----
    public ArrayList<MARun> runArrayLocal = new ArrayList<MARun>();
    /**
     * Runs the server has; runArrayLocal holds runs not yet uploaded. uploadRun moves a run from
     * local to online.
     */
    public ArrayList<MARun> runArrayOnline = new ArrayList<MARun>();
    /**
     * Created by startLogging and filled by the location service while tracking; dismissLogging
     * clears it.
     */
    public MARun currentRun = null;
    /**
     * Extended by writeGearCache with the gear of local runs, and replaced by readFromDisk.
     */
    public ArrayList<MAGear> gearArray = new ArrayList<MAGear>();

    /**
     * Keeps the server's order for display; restReasonDictionary maps each key to its text.
     * loadRestReasons replaces both at once.
     */
    public ArrayList<String> restReasonKeyArray = new ArrayList<String>();
    public HashMap<String, String> restReasonDictionary = new HashMap<String, String>();

    // ---- Settings ----
    public MANotificationSetting notificationSetting = new MANotificationSetting();
    /**
     * Also overwritten from account.distanceUnits each time the user is read.
     */
    public DistanceUnit distanceUnit = DistanceUnit.kDistanceUnit_Km;

    /**
     * Master switch; the three flags below only choose sentences while it is on.
     */
    public boolean isVoiceGuidanceOn = false;
    public boolean isTimeAndDistanceGuidanceOn = true;
    public boolean isCurrentSplitGuidanceOn = true;
    public boolean isPaceGuidanceOn = true;
    /** Guidance every 1, 2 or 10 km or miles. */
    public int guidanceFrequency = 1;

    /**
     * These flags only change through screens and are kept by writeToDisk and readFromDisk.
     */
    public boolean isToolTipsAlertShown = false;
    public boolean isToolTipsForOnShown = false;
    public boolean isToolTipsForOffShown = false;
    public boolean stopRateRequest = false;

    public boolean flurryUserSavedRunOnce = false;
    public boolean flurryUserSavedRunWithGearOnce = false;

    // ---- Tracking ----
    public LocationService locationService = null;
    public WearService wearService = null;
    /** The share of poor fixes while the last run was logged. */
    public double noiseToSignalRatio = 0.0;

    private TextToSpeech tts;
    /**
     * Written on the callback thread that reports the engine's start and read by speak, hence
     * volatile. It stays false if the engine failed or lacks US English.
     */
    private volatile boolean isTtsReady = false;
    /**
     * How many guidance steps of guidanceFrequency units have already been spoken in this run;
     * startLogging resets it to 0.
     */
    private int lastGuidanceCheckpoint = 0;
    /**
     * The run time at the last spoken step, used to work out the split since then.
     */
    private double timeOfRunAtLastGuidance = 0.0;
    /**
     * The whole second last broadcast by onTimerUpdated; -1 makes the first tick always broadcast.
     */
    private long lastBroadcastSecondOfRun = -1;

    /**
     * Must be given a Context that can start a TextToSpeech engine and open the app's files. The
     * engine starts here, and speech stays off until onInit reports success.
     */
    public SharedWorker(Context context) {
        this.context = context;
        this.acceptLanguage = acceptLanguage();

        // The guidance sentences are English, so the voice is US English, spoken a little slower
        // than normal like the settings' sample.
        this.tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The tts null check covers the callback arriving before the constructor's
                // assignment to tts has finished.
                if (status == TextToSpeech.SUCCESS && tts != null) {
                    int result = tts.setLanguage(Locale.US);
                    // A missing voice or an unsupported language keeps speech off for the whole
                    // process; nothing retries it.
                    isTtsReady = !(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED);
                } else {
                    Log.e(TAG, "Text to speech initialisation failed");
                }
            }
        });
        // Applied at once; the rate does not depend on onInit having run.
        this.tts.setSpeechRate(0.9f);
    }

    // =============================================================================================
    // Static helpers
    // =============================================================================================

    public static boolean NSStringIsValidEmail(String checkString) {
        // Null is simply not valid, so callers can pass a field's text unchecked.
        if (checkString == null) {
            return false;
        }
        return checkString.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    }

    /** Section colours of the plan's phases, used in turn. */
    public static ArrayList<Integer> phaseColorArray() {
        // Five fixed colours in a fixed order; callers cycle through them by phase index.
        ArrayList<Integer> colors = new ArrayList<Integer>();
        colors.add(Color.parseColor("#0DABF3"));
        colors.add(Color.parseColor("#1A7FC1"));
        colors.add(Color.parseColor("#12295C"));
        colors.add(Color.parseColor("#7B4FA0"));
        colors.add(Color.parseColor("#E2574C"));
        return colors;
    }

    /** "yyyy-MM-dd", the form of account.birthDate. */
    public static synchronized DateFormat sharedDateFormatter() {
        // Created once with Locale.US, so the digits stay ASCII whatever the device language.
        if (dateFormatter == null) {
            dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }
        return dateFormatter;
    }

    /**
     * Uses the device's locale at the time of first use; a later locale change does not alter the
     * cached instance.
     */
    public static synchronized DateFormat sharedMediumDateOnlyFormatter() {
        if (mediumDateOnlyFormatter == null) {
            mediumDateOnlyFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
        }
        return mediumDateOnlyFormatter;
    }

    public static synchronized DateFormat sharedShortDateOnlyFormatter() {
        if (shortDateOnlyFormatter == null) {
            shortDateOnlyFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
        }
        return shortDateOnlyFormatter;
    }

    // =============================================================================================
    // Settings
    // =============================================================================================

    /**
     * The language of the device as an Accept-Language value: "en-US", "ja-JP", "zh-CN", "zh-TW",
     * or the language alone when the locale has no country.
     */
    public String acceptLanguage() {
        // Example: a Japanese device with country JP gives "ja-JP"; a locale with language "fr"
        // and no country gives "fr". An empty language falls back to "en".
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if (language == null || language.length() < 2) {
            language = "en";
        }
        String country = locale.getCountry();
        if (country == null || country.length() == 0) {
            return language;
        }
        return language + "-" + country;
    }

    public PlanRequestModel planRequestModel() {
        // The first use in a process clears any saved values, so a new process starts with an
        // empty plan request while later calls share one instance.
        if (planRequestModel == null) {
            planRequestModel = new PlanRequestModel(context);
            planRequestModel.clearSavedValues();
        }
        return planRequestModel;
    }

    public boolean getCurrentNetworkStatus() {
        // A missing system service counts as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Connected means a network is active and connected; reaching the server is not checked.
        return networkInfo != null && networkInfo.isConnected();
    }

    public String privacyPolicyURL() {
        return context.getResources().getString(R.string.PrivacyLink);
    }

    public String cookiePolicyURL() {
        return kCookiePolicyUrl;
    }

    public String termsAndConditionsURL() {
        return context.getResources().getString(R.string.TermsLink);
    }

    /**
     * Keeps the unit chosen in the settings: on disk, and on the account on the server when
     * signed in. The screens have been told by kNotification_UnitChanged already.
     */
    public void updateDistanceUnit() {
        // The server's spelling of the two units; the local cache keeps the enum name instead.
        final String units = (distanceUnit == DistanceUnit.kDistanceUnit_Mile) ? "mi" : "km";
        account.distanceUnits = units;
        // Saved locally before any network step, so the choice survives even when signed out or
        // offline.
        writeToDisk();

        final String token = account.authToken;
        // When signed out, or before the user document link is known, the unit is only kept on
        // this device.
        if (!isSignedIn() || myUrl == null) {
            return;
        }
        final String url = absoluteUrl(myUrl);
        // A PATCH with only distance_units. A failure is only logged, and the local value stays as
        // chosen.
        new ServerCall() {
            @Override
            protected boolean request() throws Exception {
                JSONObject user = new JSONObject();
                user.put("distance_units", units);
                JSONObject body = new JSONObject();
                body.put("user", user);
                HttpResult result = send(new HttpPatch(url), token, body);
                return result != null && result.isSuccess();
            }

            @Override
            protected void finish(boolean success) {
                if (!success) {
                    Log.w(TAG, "The distance unit could not be saved on the server");
                }
            }
        }.execute();
    }

    // =============================================================================================
    // Root document and the user
    // =============================================================================================

    /**
     * Reads the root document, then the user when a token is kept. A failure is flagged
     * "getMyRoot" for ActivityMain to retry.
     */
    public void getMyRoot() {
        // On success the user is read too, but only when a token is cached; without one, only the
        // links and the rest reasons are refreshed.
        fetchRoot(new Runnable() {
            @Override
            public void run() {
                if (account.authToken != null && account.authToken.length() > 0) {
                    // The old "getMy" flag is dropped before the retry, so only a new failure
                    // raises it again.
                    netWorkErrorFlag.remove("getMy");
                    getMy(account.authToken);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                netWorkErrorFlag.put("getMyRoot", true);
            }
        });
    }

    /** Reads the user with the token; answers kNotification_LoginDidFinish, or flags "getMy". */
    public void getMy(String authToken) {
        // Refresh purpose: a failure keeps the cached account and only sets the "getMy" flag.
        fetchMy(authToken, kPurpose_Refresh);
    }

    /** Reads the root document for its links, then the rest reasons it points to. */
    private void fetchRoot(final Runnable onSuccess, final Runnable onFailure) {
        // GetMyRootAsyncTask gets this worker as its parameter and stores the root links into its
        // fields before onPostExecute runs here.
        new GetMyRootAsyncTask() {
            @Override
            protected void onPostExecute(Boolean success) {
                if (success != null && success) {
                    // The root keeps the fixed host if the document gave no root of its own, so
                    // absoluteUrl always has a base.
                    if (myRootUrl == null) {
                        myRootUrl = kDefaultRootUrl;
                    }
                    netWorkErrorFlag.remove("getMyRoot");
                    // The rest reasons are re-read every time the root document is, since their
                    // link comes from it.
                    loadRestReasons();
                    onSuccess.run();
                } else {
                    onFailure.run();
                }
            }
        }.execute(this);
    }

    /** Runs next at once when the link is known, else after the root document has been read. */
    private void withRootLink(String link, Runnable next, Runnable onFailure) {
        // A null link means the root document has not been read. After fetchRoot succeeds, next
        // runs whether or not the document supplied this link.
        if (link != null) {
            next.run();
        } else {
            fetchRoot(next, onFailure);
        }
    }

    /**
     * GetMyAsyncTask reads the signed-in root document at myUrl and refreshes the links from it;
     * the user is then read from the same document.
     */
    private void fetchMy(final String token, final int purpose) {
        // Token and purpose are final so both callbacks see them. The purpose only decides which
        // broadcasts answer the call.
        new GetMyAsyncTask() {
            private MAAccount loadedAccount;

            @Override
            protected Boolean doInBackground(Object... params) {
                // The parent task reads the links first. If that fails, the user is never
                // requested and the sign-in fails the same way as a failed user read.
                Boolean linksRead = super.doInBackground(params);
                if (linksRead == null || !linksRead) {
                    return false;
                }
                // A synchronous GET on the task's background thread, with the new token as bearer.
                HttpResult result = send(new HttpGet(absoluteUrl(myUrl)), token, null);
                if (result == null || result.statusCode != 200) {
                    return false;
                }
                JSONObject json = result.json();
                // Only a JSON object with a "user" object counts; any other body fails the
                // sign-in.
                if (json == null || json.optJSONObject("user") == null) {
                    return false;
                }
                // The server's user carries no token, so the token is attached in onPostExecute.
                loadedAccount = parseAccount(json.optJSONObject("user"));
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success != null && success) {
                    // The token that worked is attached to the freshly read account, so it
                    // replaces the old account without losing the session.
                    loadedAccount.authToken = token;
                    account = loadedAccount;
                    loginState = LoginState.kLoginState_Done;
                    if (account.email != null) {
                        loginUserMailAddress = account.email;
                    }
                    // The unit on the server wins over the local one. Any other value, or none,
                    // keeps the local unit.
                    if ("mi".equals(account.distanceUnits)) {
                        distanceUnit = DistanceUnit.kDistanceUnit_Mile;
                    } else if ("km".equals(account.distanceUnits)) {
                        distanceUnit = DistanceUnit.kDistanceUnit_Km;
                    }
                    // Writing now keeps the new token even if the process ends before the plan
                    // arrives.
                    writeToDisk();

                    // The screens that hear kNotification_LoginDidFinish (the Run screen, the
                    // drawer's plan block, the settings) show the plan then, so it is read first.
                    getPlan(new Runnable() {
                        @Override
                        public void run() {
                            broadcast(new Intent("kNotification_LoginDidFinish"));
                            if (purpose == kPurpose_Signup) {
                                broadcast(new Intent("kNotification_signupStage2DidFinish"));
                            }

                            // Runs and reminder settings are read after the login broadcast and
                            // answer with their own broadcasts.
                            getRun();
                            getNotificationSetting();
                        }
                    });
                } else {
                    // Covers a failed link read, no answer, a non-200 status and a body without
                    // "user".
                    signInFailed(purpose, "kErrorNotification_Login", "kFBSingupErrorType_LoginFailed", null);
                }
            }
        }.execute(this, token);
    }

    /**
     * A sign-in that did not end with the user read. A refresh of a kept session keeps the cached
     * account and is retried by ActivityMain; a new sign-in is answered with the error broadcast.
     */
    private void signInFailed(int purpose, String loginError, String signupErrorType, String message) {
        // A refresh of a kept session leaves loginState and the cached account as they were, so
        // the app stays signed in offline.
        if (purpose == kPurpose_Refresh) {
            netWorkErrorFlag.put("getMy", true);
            return;
        }

        // Any new sign-in that fails goes back to LoggedOut, so isSignedIn is false afterwards.
        loginState = LoginState.kLoginState_LoggedOut;
        if (purpose == kPurpose_Signup) {
            // Sign-up failures carry the error type, the server's message (null when there was
            // none) and the address typed.
            Intent intent = new Intent("kErrorNotification_signupStage2");
            intent.putExtra("type", signupErrorType);
            intent.putExtra("message", message);
            intent.putExtra("email", loginUserMailAddress);
            broadcast(intent);
        } else {
            broadcast(new Intent(loginError));
        }
    }

    // =============================================================================================
    // Sign-in, sign-up, password reset, Facebook
    // =============================================================================================

    /** OAuth password grant, then the user: kNotification_LoginDidFinish or an error broadcast. */
    public void login(final String email, final String password) {
        // Set before any request, so screens watching loginState see the sign-in under way even
        // while the root document is still being read.
        loginState = LoginState.kLoginState_LoggingIn;
        loginUserMailAddress = email;

        withRootLink(OAuthAccessPoint, new Runnable() {
            @Override
            public void run() {
                // The standard OAuth password grant, sent as a url-encoded form, not JSON.
                List<NameValuePair> form = new ArrayList<NameValuePair>();
                form.add(new BasicNameValuePair("grant_type", "password"));
                form.add(new BasicNameValuePair("username", email));
                form.add(new BasicNameValuePair("password", password));
                requestToken(form, kPurpose_Login, email);
            }
        }, new Runnable() {
            @Override
            public void run() {
                signInFailed(kPurpose_Login, "kErrorNotification_GetOAuthToken", null, null);
            }
        });
    }

    /**
     * Sign-in with a Facebook token. Besides the login answers, a refusal is told apart by the
     * kNotification_FBLoginFailedBy... broadcasts, with the account's address as "mail".
     */
    public void fbSignin(final String email, final String fbAccessToken) {
        loginState = LoginState.kLoginState_LoggingIn;
        loginUserMailAddress = email;

        withRootLink(OAuthAccessPoint, new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> form = new ArrayList<NameValuePair>();
                form.add(new BasicNameValuePair("grant_type", "facebook"));
                form.add(new BasicNameValuePair("facebook_access_token", fbAccessToken));
                // The email field is always sent, as an empty string when the caller has none.
                form.add(new BasicNameValuePair("email", email == null ? "" : email));
                requestToken(form, kPurpose_FacebookLogin, email);
            }
        }, new Runnable() {
            @Override
            public void run() {
                signInFailed(kPurpose_FacebookLogin, "kErrorNotification_GetOAuthToken", null, null);
            }
        });
    }

    /**
     * Shared by login, Facebook sign-in and the sign-in after registration; the purpose travels on
     * to fetchMy and signInFailed.
     */
    private void requestToken(final List<NameValuePair> form, final int purpose, final String email) {
        // Taken without absoluteUrl, so the token endpoint is posted to exactly as the root
        // document gave it.
        final String url = OAuthAccessPoint;
        new ServerCall() {
            // Stays -1 when no answer came, which finish treats like a server failure.
            private int statusCode = -1;
            private String accessToken;
            private String errorCode;
            private String errorEmail;
            private String errorMessage;

            @Override
            protected boolean request() throws Exception {
                HttpPost post = new HttpPost(url);
                post.setEntity(new UrlEncodedFormEntity(form, HTTP.UTF_8));
                // No bearer token on this request, and the form is the body, not JSON.
                HttpResult result = send(post, null, null);
                if (result == null) {
                    return false;
                }
                statusCode = result.statusCode;
                JSONObject json = result.json();
                // Only a 200 with a JSON object can give a token. Any other answer fills the error
                // fields from the JSON body, if it has one.
                if (result.statusCode == 200 && json != null) {
                    accessToken = optString(json, "access_token");
                } else if (json != null) {
                    errorCode = optString(json, "error");
                    errorEmail = optString(json, "email");
                    errorMessage = optString(json, "error_description");
                }
                // A 200 without access_token still counts as failed.
                return accessToken != null;
            }

            @Override
            protected void finish(boolean success) {
                if (success) {
                    fetchMy(accessToken, purpose);
                    return;
                }

                // No answer or a server failure: the token could not be asked for.
                if (statusCode == -1 || statusCode >= 500) {
                    // For a sign-up, this reports a failed sign-in with the new account as a
                    // stage-2 error, not a registration failure.
                    signInFailed(purpose, "kErrorNotification_GetOAuthToken", "kFBSingupErrorType_LoginFailed", errorMessage);
                    return;
                }

                // These three Facebook refusals get their own broadcasts, which set LoggedOut
                // themselves and skip signInFailed. Any other code falls through to the generic
                // failure.
                if (purpose == kPurpose_FacebookLogin) {
                    String mail = errorEmail;
                    // An existing account always comes with an address: the server's, or else the
                    // one the user gave.
                    if ("facebook_email_registered".equals(errorCode)) {
                        if (mail == null) {
                            mail = email;
                        }
                        loginState = LoginState.kLoginState_LoggedOut;
                        Intent intent = new Intent("kNotification_FBLoginFailedByExistingAccount");
                        intent.putExtra("mail", mail);
                        broadcast(intent);
                        return;
                    } else if ("facebook_permission_missing".equals(errorCode)) {
                        loginState = LoginState.kLoginState_LoggedOut;
                        Intent intent = new Intent("kNotification_FBLoginFailedByLackOfLoginPermission");
                        if (mail != null) {
                            intent.putExtra("mail", mail);
                        }
                        broadcast(intent);
                        return;
                    } else if ("facebook_email_mismatch".equals(errorCode)) {
                        loginState = LoginState.kLoginState_LoggedOut;
                        Intent intent = new Intent("kNotification_FBLoginFailedByLackOfLoginPermissionAndEmailInconsistency");
                        if (mail != null) {
                            intent.putExtra("mail", mail);
                        }
                        broadcast(intent);
                        return;
                    }
                }

                // Other refusals, such as a wrong password, end here with the server's
                // error_description as the message.
                signInFailed(purpose, "kErrorNotification_Login", "kFBSingupErrorType_LoginFailed", errorMessage);
            }
        }.execute();
    }

    /** Registration by e-mail, then sign-in: kNotification_signupStage2DidFinish or an error. */
    public void signupStage1(String email, String password, boolean promotionAccepted) {
        // No Facebook token, so the registration body has no facebook_access_token.
        register(email, password, null, promotionAccepted);
    }

    /** Registration by e-mail with the Facebook account linked, then sign-in. */
    public void fbSignupStage1(String email, String password, String fbAccessToken, boolean promotionAccepted) {
        // The same registration with facebook_access_token added; the later sign-in still uses the
        // e-mail and password.
        register(email, password, fbAccessToken, promotionAccepted);
    }

    /**
     * Stage 1 is the registration request: no answer, or a server failure, is
     * kErrorNotification_signupStage1. Stage 2 is the server's verdict and the sign-in with the new
     * account: a refusal or a failed sign-in is kErrorNotification_signupStage2 with "type",
     * "message" and "email".
     */
    private void register(final String email, final String password, final String fbAccessToken,
                          final boolean promotionAccepted) {
        loginState = LoginState.kLoginState_LoggingIn;
        loginUserMailAddress = email;
        // The unit chosen before sign-up is stored on the new account.
        final String units = (distanceUnit == DistanceUnit.kDistanceUnit_Mile) ? "mi" : "km";

        // The registration link is a root link, so a process that has not read the root document
        // reads it first.
        withRootLink(registrationUrl, new Runnable() {
            @Override
            public void run() {
                final String url = absoluteUrl(registrationUrl);
                new ServerCall() {
                    private int statusCode = -1;
                    private String errorCode;
                    private String errorMessage;

                    @Override
                    protected boolean request() throws Exception {
                        JSONObject user = new JSONObject();
                        user.put("email", email);
                        user.put("password", password);
                        user.put("promotion_opt_in", promotionAccepted);
                        // The same value as the Accept-Language header, so the account's locale
                        // matches the device.
                        user.put("locale", acceptLanguage);
                        user.put("distance_units", units);
                        if (fbAccessToken != null) {
                            user.put("facebook_access_token", fbAccessToken);
                        }
                        JSONObject body = new JSONObject();
                        body.put("user", user);

                        HttpResult result = send(new HttpPost(url), null, body);
                        if (result == null) {
                            return false;
                        }
                        statusCode = result.statusCode;
                        JSONObject json = result.json();
                        if (json != null) {
                            errorCode = optString(json, "error");
                            errorMessage = optString(json, "message");
                        }
                        // Any 2xx counts as registered. The error fields are filled from whatever
                        // JSON came back, success or not.
                        return result.isSuccess();
                    }

                    @Override
                    protected void finish(boolean success) {
                        // Registration succeeded, so the same credentials sign in at once. Success
                        // ends in kNotification_signupStage2DidFinish through fetchMy.
                        if (success) {
                            List<NameValuePair> form = new ArrayList<NameValuePair>();
                            form.add(new BasicNameValuePair("grant_type", "password"));
                            form.add(new BasicNameValuePair("username", email));
                            form.add(new BasicNameValuePair("password", password));
                            requestToken(form, kPurpose_Signup, email);
                            return;
                        }

                        // No answer or a 5xx is a stage-1 error: the request did not get a
                        // verdict.
                        if (statusCode == -1 || statusCode >= 500) {
                            loginState = LoginState.kLoginState_LoggedOut;
                            broadcast(new Intent("kErrorNotification_signupStage1"));
                            return;
                        }

                        String type;
                        // Example: error "email_taken" gives
                        // kFBSingupErrorType_SameEmailAlreadyExists; any unknown code gives
                        // kFBSingupErrorType_Invalid.
                        if ("email_taken".equals(errorCode)) {
                            type = "kFBSingupErrorType_SameEmailAlreadyExists";
                        } else if ("facebook_account_in_use".equals(errorCode)) {
                            type = "kFBSingupErrorType_FBAccountInUse";
                        } else {
                            type = "kFBSingupErrorType_Invalid";
                        }
                        // The login error name is null because the sign-up purpose never uses it.
                        signInFailed(kPurpose_Signup, null, type, errorMessage);
                    }
                }.execute();
            }
        }, new Runnable() {
            // The root document could not be read, so no registration was tried.
            @Override
            public void run() {
                loginState = LoginState.kLoginState_LoggedOut;
                broadcast(new Intent("kErrorNotification_signupStage1"));
            }
        });
    }

    /**
     * Stage 1 is the request reaching the server (kNotification_resetStage1DidFinish, or
     * kErrorNotification_resetStage1); stage 2 its acceptance (kNotification_resetStage2DidFinish,
     * or kErrorNotification_resetStage2).
     */
    public void resetStage1(final String email) {
        // Works signed out; no token is sent.
        withRootLink(resetLink, new Runnable() {
            @Override
            public void run() {
                final String url = absoluteUrl(resetLink);
                new ServerCall() {
                    private int statusCode = -1;

                    @Override
                    protected boolean request() throws Exception {
                        JSONObject reset = new JSONObject();
                        reset.put("email", email);
                        JSONObject body = new JSONObject();
                        body.put("password_reset", reset);
                        HttpResult result = send(new HttpPost(url), null, body);
                        if (result == null) {
                            return false;
                        }
                        statusCode = result.statusCode;
                        // Any answer, even an error status, counts as stage 1 done. The status
                        // decides stage 2 in finish.
                        return true;
                    }

                    @Override
                    protected void finish(boolean success) {
                        if (!success) {
                            broadcast(new Intent("kErrorNotification_resetStage1"));
                            return;
                        }
                        broadcast(new Intent("kNotification_resetStage1DidFinish"));
                        // Stage 1 and stage 2 are always broadcast in this order. Example: a 422
                        // gives resetStage1DidFinish followed by kErrorNotification_resetStage2.
                        if (statusCode >= 200 && statusCode < 300) {
                            broadcast(new Intent("kNotification_resetStage2DidFinish"));
                        } else {
                            broadcast(new Intent("kErrorNotification_resetStage2"));
                        }
                    }
                }.execute();
            }
        }, new Runnable() {
            @Override
            public void run() {
                broadcast(new Intent("kErrorNotification_resetStage1"));
            }
        });
    }

    /** Connects the signed-in account with a Facebook account, at the account's service link. */
    public void linkFacebookAccount(final String fbAccessToken) {
        // The token and link are read on the main thread before the call, so a sign-out meanwhile
        // does not change what is sent.
        final String token = account.authToken;
        if (token == null || account.serviceLink == null) {
            broadcast(new Intent("kErrorNotification_linkFacebookAccount"));
            return;
        }
        final String url = absoluteUrl(account.serviceLink);
        new ServerCall() {
            @Override
            protected boolean request() throws Exception {
                JSONObject service = new JSONObject();
                service.put("type", "facebook");
                service.put("access_token", fbAccessToken);
                JSONObject body = new JSONObject();
                body.put("service", service);
                // A PUT of the service object to the account's service link.
                HttpResult result = send(new HttpPut(url), token, body);
                return result != null && result.isSuccess();
            }

            @Override
            protected void finish(boolean success) {
                if (success) {
                    // The account is changed only locally here and written to the cache; it is not
                    // read again from the server.
                    account.isFacebookConnected = true;
                    account.serviceType = "facebook";
                    writeToDisk();
                    broadcast(new Intent("kNotification_linkFacebookAccountDidFinish"));
                } else {
                    broadcast(new Intent("kErrorNotification_linkFacebookAccount"));
                }
            }
        }.execute();
    }

    /** Reads the user again to learn whether the e-mail address has been confirmed meanwhile. */
    public void pollAccountConfirmation() {
        // Needs a kept token and the user document link; otherwise the error is broadcast at once.
        final String token = account.authToken;
        if (token == null || myUrl == null) {
            broadcast(new Intent("kErrorNotification_pollAccountConfirmation"));
            return;
        }
        final String url = absoluteUrl(myUrl);
        new ServerCall() {
            private MAAccount loadedAccount;

            @Override
            protected boolean request() throws Exception {
                HttpResult result = send(new HttpGet(url), token, null);
                // Only a 200 with a "user" object replaces the account.
                if (result == null || result.statusCode != 200) {
                    return false;
                }
                JSONObject json = result.json();
                if (json == null || json.optJSONObject("user") == null) {
                    return false;
                }
                loadedAccount = parseAccount(json.optJSONObject("user"));
                return true;
            }

            @Override
            protected void finish(boolean success) {
                if (success) {
                    // The token is attached again because the server's user has none; without it
                    // the account would lose its session.
                    loadedAccount.authToken = token;
                    account = loadedAccount;
                    writeToDisk();
                    broadcast(new Intent("kNotification_pollAccountConfirmationDidFinish"));
                } else {
                    broadcast(new Intent("kErrorNotification_pollAccountConfirmation"));
                }
            }
        }.execute();
    }

    /**
     * Sends the changed profile fields; a null argument is left out. The account already holds
     * the new values, so the caches are written whatever the server answers.
     */
    public void updateMy(String firstName, String lastName, String birthday, String gender) {
        // Written first, since the caller has already changed the account, and kept even if the
        // server call below fails or is skipped.
        writeToDisk();

        final String token = account.authToken;
        if (!isSignedIn() || myUrl == null) {
            return;
        }
        final String url = absoluteUrl(myUrl);
        // JSONObject.put with a null value removes the name, which is how a null argument is left
        // out of the PATCH.
        final JSONObject body = new JSONObject();
        try {
            JSONObject user = new JSONObject();
            user.put("first_name", firstName);
            user.put("last_name", lastName);
            user.put("birth_date", birthday);
            user.put("gender", gender);
            body.put("user", user);
        } catch (JSONException e) {
            Log.e(TAG, "updateMy", e);
            return;
        }
        new ServerCall() {
            @Override
            protected boolean request() throws Exception {
                HttpResult result = send(new HttpPatch(url), token, body);
                return result != null && result.isSuccess();
            }

            @Override
            protected void finish(boolean success) {
                if (!success) {
                    Log.w(TAG, "The profile could not be saved on the server");
                }
            }
        }.execute();
    }

    /** Forgets the user and everything of theirs, and says so with kNotification_LogoutDidFinish. */
    public void logout() {
        // Everything belonging to the user is replaced by empty values: account, plan, runs, gear
        // and reminder settings.
        account = new MAAccount();
        loginState = LoginState.kLoginState_LoggedOut;
        loginUserMailAddress = null;

        plan = new MAPlan();
        planLoaded = false;
        previewPlan = null;
        currentDayForRun = null;

        runArrayLocal.clear();
        runArrayOnline.clear();
        gearArray.clear();

        notificationSetting = new MANotificationSetting();
        // The "getMyRoot" flag stays, since the root document does not depend on the user.
        netWorkErrorFlag.remove("getMy");
        netWorkErrorFlag.remove("getPlan");
        netWorkErrorFlag.remove("getRun");

        // The empty state is written, so the next launch also starts signed out.
        writeToDisk();
        // The empty reminder list removes the watch alarms of the old plan.
        sendPlanRemindersToWear();

        broadcast(new Intent("kNotification_LogoutDidFinish"));
    }

    // =============================================================================================
    // Courses and plans
    // =============================================================================================

    /** kNotification_getCoursesDidFinish once coursesDictionary is filled, or kErrorNotification_getCourses. */
    public void getCourses() {
        // A null link means the root document has not given it; no read is tried.
        if (coursesLink == null) {
            broadcast(new Intent("kErrorNotification_getCourses"));
            return;
        }
        final String url = absoluteUrl(coursesLink);
        final String token = account.authToken;
        new ServerCall() {
            private HashMap<String, MACourse> courses;

            @Override
            protected boolean request() throws Exception {
                HttpResult result = send(new HttpGet(url), token, null);
                if (result == null || result.statusCode != 200) {
                    return false;
                }
                JSONObject json = result.json();
                if (json == null) {
                    return false;
                }
                // getJSONArray throws when "courses" is missing; ServerCall turns that into a
                // failed call.
                JSONArray array = json.getJSONArray("courses");
                // One date for the whole answer, taken when it was read, so every course carries
                // the same today string.
                String todayString = dayKey(new Date());
                courses = new HashMap<String, MACourse>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    MACourse course = new MACourse();
                    course.code = optString(item, "code");
                    course.link = optString(item, "link");
                    course.minDateForBegginer1 = optString(item, "min_date_for_beginner_1");
                    course.minDateForBegginer2 = optString(item, "min_date_for_beginner_2");
                    course.minDateForBegginer3 = optString(item, "min_date_for_beginner_3");
                    course.minDateForBegginer4 = optString(item, "min_date_for_beginner_4");
                    course.minDateForExperienced = optString(item, "min_date_for_experienced");
                    course.todayString = todayString;
                    // A course without a code is dropped; a repeated code keeps the last one.
                    if (course.code != null) {
                        courses.put(course.code, course);
                    }
                }
                return true;
            }

            @Override
            protected void finish(boolean success) {
                if (success) {
                    // The map is replaced whole and only on success, so a failure keeps the
                    // earlier courses.
                    coursesDictionary = courses;
                    broadcast(new Intent("kNotification_getCoursesDidFinish"));
                } else {
                    broadcast(new Intent("kErrorNotification_getCourses"));
                }
            }
        }.execute();
    }

    /** The plan the request would give, into previewPlan: kNotification_getPlanPreviewDidFinish. */
    public void getPlanPreview() {
        // Built on the main thread from the current plan request; a JSON failure gives null and
        // the error broadcast.
        final JSONObject body = planRequestBody();
        if (planPreviewLink == null || body == null) {
            broadcast(new Intent("kErrorNotification_getPlanPreview"));
            return;
        }
        final String url = absoluteUrl(planPreviewLink);
        // Works signed out: with a null token, send adds no Authorization header.
        final String token = account.authToken;
        new ServerCall() {
            private MAPlan loadedPlan;

            @Override
            protected boolean request() throws Exception {
                HttpResult result = send(new HttpPost(url), token, body);
                if (result == null || result.statusCode != 200) {
                    return false;
                }
                JSONObject json = result.json();
                if (json == null || json.optJSONObject("plan") == null) {
                    return false;
                }
                loadedPlan = parsePlan(json.getJSONObject("plan"));
                // A plan with no valid days parses to null and counts as a failure.
                return loadedPlan != null;
            }

            @Override
            protected void finish(boolean success) {
                if (success) {
                    // The earlier preview is replaced only on success.
                    previewPlan = loadedPlan;
                    broadcast(new Intent("kNotification_getPlanPreviewDidFinish"));
                } else {
                    broadcast(new Intent("kErrorNotification_getPlanPreview"));
                }
            }
        }.execute();
    }

    /** Makes the requested plan the user's plan: kNotification_createPlanDidFinish. */
    public void createPlan() {
        // Creating needs a signed-in account, because the plan is posted to the account's current
        // plan link.
        final JSONObject body = planRequestBody();
        final String token = account.authToken;
        if (token == null || account.currentPlanLink == null || body == null) {
            broadcast(new Intent("kErrorNotification_createPlan"));
            return;
        }
        final String url = absoluteUrl(account.currentPlanLink);
        new ServerCall() {
            private MAPlan loadedPlan;

            @Override
            protected boolean request() throws Exception {
                HttpResult result = send(new HttpPost(url), token, body);
                // Any 2xx is accepted here, while the preview above needs exactly 200.
                if (result == null || !result.isSuccess()) {
                    return false;
                }
                JSONObject json = result.json();
                if (json == null || json.optJSONObject("plan") == null) {
                    return false;
                }
                loadedPlan = parsePlan(json.getJSONObject("plan"));
                return loadedPlan != null;
            }

            @Override
            protected void finish(boolean success) {
                if (success) {
                    // The new plan is live at once: today's day is looked up and the watch
                    // reminders are rebuilt before the broadcast.
                    plan = loadedPlan;
                    planLoaded = true;
                    refreshCurrentDayForRun(new Date());
                    sendPlanRemindersToWear();
                    broadcast(new Intent("kNotification_createPlanDidFinish"));
                } else {
                    broadcast(new Intent("kErrorNotification_createPlan"));
                }
            }
        }.execute();
    }

    /** Reads the user's plan: kNotification_PlanUpdated with "isPlanExpired", or flags "getPlan". */
    public void getPlan() {
        // Public form with no continuation; the answer arrives only as the broadcast or the flag.
        getPlan(null);
    }

    /** As getPlan(), then runs next (when given) whatever the answer. */
    private void getPlan(final Runnable next) {
        final String token = account.authToken;
        // Without a token or plan link nothing is read, but next still runs, so the sign-in chain
        // in fetchMy goes on.
        if (token == null || account.currentPlanLink == null) {
            if (next != null) {
                next.run();
            }
            return;
        }
        final String url = absoluteUrl(account.currentPlanLink);
        new ServerCall() {
            private MAPlan loadedPlan;

            @Override
            protected boolean request() throws Exception {
                HttpResult result = send(new HttpGet(url), token, null);
                if (result == null) {
                    return false;
                }
                // A 404 is an answer, not a failure: the user has no plan, and loadedPlan stays
                // null.
                if (result.statusCode == 404) {
                    // The user has no plan.
                    loadedPlan = null;
                    return true;
                }
                if (result.statusCode != 200) {
                    return false;
                }
                JSONObject json = result.json();
                if (json == null || json.optJSONObject("plan") == null) {
                    return false;
                }
                loadedPlan = parsePlan(json.getJSONObject("plan"));
                return true;
            }

            @Override
            protected void finish(boolean success) {
                // The old plan is kept. The flag lets ActivityMain retry, and next still runs so
                // the sign-in chain is not held up.
                if (!success) {
                    netWorkErrorFlag.put("getPlan", true);
                    if (next != null) {
                        next.run();
                    }
                    return;
                }
                netWorkErrorFlag.remove("getPlan");
                // No plan becomes an empty MAPlan, since plan is never null.
                plan = (loadedPlan != null) ? loadedPlan : new MAPlan();
                planLoaded = true;
                refreshCurrentDayForRun(new Date());
                sendPlanRemindersToWear();

                boolean isPlanExpired = false;
                // parsePlan never sets an empty list, so a non-null plannedRuns has a last day.
                // The yyyy-MM-dd keys compare as strings in date order, so a last day before today
                // means the plan has expired.
                if (plan.plannedRuns != null) {
                    MADay lastDay = plan.plannedRuns.get(plan.plannedRuns.size() - 1);
                    isPlanExpired = dayKey(lastDay.date).compareTo(dayKey(new Date())) < 0;
                }
                Intent intent = new Intent("kNotification_PlanUpdated");
                intent.putExtra("isPlanExpired", isPlanExpired);
                broadcast(intent);
                if (next != null) {
                    next.run();
                }
            }
        }.execute();
    }

    /** Ends the user's plan with a reason: kNotification_PlanTerminated. */
    public void terminatePlan(String reason, String comment) {
        // Ending a plan needs the same token and link as reading it.
        final String token = account.authToken;
        if (token == null || account.currentPlanLink == null) {
            broadcast(new Intent("kErrorNotification_terminatePlan"));
            return;
        }
        final String url = absoluteUrl(account.currentPlanLink);
        // send attaches this body only if HttpDelete extends HttpEntityEnclosingRequestBase.
        final JSONObject body = new JSONObject();
        try {
            JSONObject termination = new JSONObject();
            termination.put("reason", reason);
            // The comment is always present, as an empty string when none was given.
            termination.put("comment", comment == null ? "" : comment);
            body.put("termination", termination);
        } catch (JSONException e) {
            Log.e(TAG, "terminatePlan", e);
        }
        new ServerCall() {
            @Override
            protected boolean request() throws Exception {
                HttpResult result = send(new HttpDelete(url), token, body);
                return result != null && result.isSuccess();
            }

            @Override
            protected void finish(boolean success) {
                if (success) {
                    // An empty plan that counts as loaded, so screens show no plan instead of
                    // waiting.
                    plan = new MAPlan();
                    planLoaded = true;
                    currentDayForRun = null;
                    sendPlanRemindersToWear();
                    broadcast(new Intent("kNotification_PlanTerminated"));
                } else {
                    broadcast(new Intent("kErrorNotification_terminatePlan"));
                }
            }
        }.execute();
    }

    /** The body of a plan preview or creation, from planRequestModel(). */
    private JSONObject planRequestBody() {
        // The shared request that the plan-creation pages filled in; every value is read at the
        // moment this body is built.
        PlanRequestModel model = planRequestModel();
        try {
            JSONObject request = new JSONObject();
            request.put("first_name", model.firstName);
            request.put("last_name", model.lastName);
            // Birth date as "yyyy-MM-dd" in the device's time zone, left out when not set.
            if (model.birthDay != null) {
                request.put("birth_date", dayKey(model.birthDay));
            }
            request.put("age", model.age);
            // The server's codes are "M" and "W"; any other gender leaves the key out.
            if (model.gender == PlanRequestModel.Gender.kGender_Guy) {
                request.put("gender", "M");
            } else if (model.gender == PlanRequestModel.Gender.kGender_Girl) {
                request.put("gender", "W");
            }

            if (model.trainingReason == PlanRequestModel.TrainingReason.kTrainingReason_ForRace) {
                request.put("training_reason", "for_race");
            } else if (model.trainingReason == PlanRequestModel.TrainingReason.kTrainingReason_ImproveMySkills) {
                request.put("training_reason", "improve_my_skills");
            }

            // A null course code removes the key. course_link is added only once getCourses has
            // filled the map with that course.
            String courseCode = courseCodeFor(model.raceType);
            request.put("course_code", courseCode);
            if (courseCode != null && coursesDictionary != null && coursesDictionary.get(courseCode) != null) {
                request.put("course_link", coursesDictionary.get(courseCode).link);
            }
            if (model.raceDate != null) {
                request.put("race_date", dayKey(model.raceDate));
            }
            // A time part below zero leaves the target out. Example: 3 h 30 min 0 s gives 12600.
            if (model.raceTargetTimeHour >= 0 && model.raceTargetTimeMinute >= 0 && model.raceTargetTimeSecond >= 0) {
                request.put("target_time_in_seconds",
                        model.raceTargetTimeHour * 3600 + model.raceTargetTimeMinute * 60 + model.raceTargetTimeSecond);
            }

            // abilityCodeFor gives null for no ability, and put with null removes the key.
            request.put("ability", abilityCodeFor(model.abilityType));
            if (model.raceAbilityTimeHour >= 0 && model.raceAbilityTimeMinute >= 0 && model.raceAbilityTimeSecond >= 0) {
                request.put("ability_time_in_seconds",
                        model.raceAbilityTimeHour * 3600 + model.raceAbilityTimeMinute * 60 + model.raceAbilityTimeSecond);
            }

            request.put("runs_per_week", model.numOfRuns);
            if (model.intensity == PlanRequestModel.TrainingIntensity.kTrainingIntensity_Mild) {
                request.put("intensity", "mild");
            } else if (model.intensity == PlanRequestModel.TrainingIntensity.kTrainingIntensity_Promising) {
                request.put("intensity", "promising");
            } else if (model.intensity == PlanRequestModel.TrainingIntensity.kTrainingIntensity_Difficult) {
                request.put("intensity", "difficult");
            }
            // ordinal() indexes this array, so the LongRunDayOfWeek constants must have ordinals 0
            // to 6 in Sunday to Saturday order; Nil is filtered out just above.
            if (model.longRunDayOfWeek != null && model.longRunDayOfWeek != PlanRequestModel.LongRunDayOfWeek.kLongRunDayOfWeek_Nil) {
                String[] days = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
                request.put("long_run_day", days[model.longRunDayOfWeek.ordinal()]);
            }
            request.put("shift", model.shift);
            // True when step 8's "someday" option moved the race date to the earliest date
            // possible.
            request.put("someday", model.isSomedaySpecified);

            JSONObject body = new JSONObject();
            body.put("plan_request", request);
            return body;
        } catch (JSONException e) {
            Log.e(TAG, "planRequestBody", e);
            return null;
        }
    }

    /**
     * Maps the model's race type to the server's course code. The same codes key coursesDictionary
     * and are read back by FragmentPreviewPlan.
     */
    private static String courseCodeFor(PlanRequestModel.RaceType raceType) {
        if (raceType == null) {
            return null;
        }
        switch (raceType) {
            case kRaceType_Marathon:
                return "full";
            case kRaceType_Half:
                return "half";
            case kRaceType_10km:
                return "10km";
            case kRaceType_5km:
                return "5km";
            case kRaceType_10miles:
                return "10mi";
            case kRaceType_5miles:
                return "5mi";
            default:
                return null;
        }
    }

    /**
     * The ability codes share the course codes and add three fixed run durations.
     */
    private static String abilityCodeFor(PlanRequestModel.AbilityType abilityType) {
        if (abilityType == null) {
            return null;
        }
        switch (abilityType) {
            case kAbilityType_Marathon:
                return "full";
            case kAbilityType_Half:
                return "half";
            case kAbilityType_10km:
                return "10km";
            case kAbilityType_5km:
                return "5km";
            case kAbilityType_60minutes:
                return "60_minutes";
            case kAbilityType_30minutes:
                return "30_minutes";
            case kAbilityType_20minutes:
                return "20_minutes";
            default:
                return null;
        }
    }

    // =============================================================================================
    // Plan lookups
    // =============================================================================================

    /**
     * Sets currentDayForRun to the plan's day on that date, or null, and attaches the run logged on
     * that day (online before local) unless the day is still to come.
     */
    public void refreshCurrentDayForRun(Date date) {
        // No plan or no day on that date leaves currentDayForRun null and stops here.
        MADay day = planDayFor(date);
        currentDayForRun = day;
        if (day == null) {
            return;
        }

        // Cleared first, so a run attached by an earlier call does not stay on the day.
        day.run = null;
        // A day still to come cannot have a run. Days compare as yyyy-MM-dd strings in the
        // device's time zone.
        if (dayKey(date).compareTo(dayKey(new Date())) > 0) {
            return;
        }
        String key = dayKey(date);
        // No break, so if several runs fall on that day the last one in the list wins. Local runs
        // are looked at only when no online run matched.
        for (MARun run : runArrayOnline) {
            if (run.date != null && key.equals(dayKey(run.date))) {
                day.run = run;
            }
        }
        if (day.run == null) {
            for (MARun run : runArrayLocal) {
                if (run.date != null && key.equals(dayKey(run.date))) {
                    day.run = run;
                }
            }
        }
    }

    /** The first planned run day after the day of the date, or null. */
    public MADay getNextMADayFrom(Date date) {
        // Returns null without a plan, without days or without a date.
        if (plan == null || plan.plannedRuns == null || date == null) {
            return null;
        }
        String key = dayKey(date);
        for (MADay day : plan.plannedRuns) {
            // The days are sorted by date, so the first later key that is not a rest day is the
            // next run. Example: from a Monday with Tuesday as rest, Wednesday is returned.
            if (dayKeyOf(day).compareTo(key) > 0 && !isRestDay(day)) {
                return day;
            }
        }
        return null;
    }

    /** The target paces (seconds per km) planned for the day of the date, or null. */
    public ArrayList<Integer> getPlannedPacesFor(Date date) {
        // Null when the date has no plan day, and also when that day has no paces.
        MADay day = planDayFor(date);
        if (day == null) {
            return null;
        }
        return day.paces;
    }

    /**
     * The title of a plan day: the distance and the menu name of a run day (the name alone
     * without withDistance), the menu name of a rest day; without a day, whether there is no
     * plan, a rest day inside the plan or a day outside it.
     */
    public String getRunTitle(MADay day, boolean withDistance) {
        // No planned days means no plan at all.
        if (plan == null || plan.plannedRuns == null) {
            return context.getResources().getString(R.string.You_dont_have_a_training_plan);
        }
        if (day == null) {
            String today = dayKey(new Date());
            MADay firstDay = plan.plannedRuns.get(0);
            MADay lastDay = plan.plannedRuns.get(plan.plannedRuns.size() - 1);
            // With no day given, a date between the first and last plan days counts as a planned
            // rest; a date outside that span is outside the plan.
            if (dayKeyOf(firstDay).compareTo(today) <= 0 && dayKeyOf(lastDay).compareTo(today) >= 0) {
                return context.getResources().getString(R.string.Planned_rest_day);
            }
            return context.getResources().getString(R.string.Outside_your_training_plan);
        }

        MAMenu menu = null;
        if (plan.menus != null && day.menuCode != null) {
            menu = plan.menus.get(day.menuCode);
        }

        // A rest day shows only its menu name, never a distance.
        if (isRestDay(day)) {
            if (menu != null && menu.name != null) {
                return menu.name;
            }
            return context.getResources().getString(R.string.Rest);
        }

        String name = (menu != null && menu.name != null) ? menu.name : "";
        if (!withDistance) {
            return name;
        }
        // Fast distance from the user's plan, not the preview, because the last argument is false.
        String distanceString = getDistanceString(day.distanceInMeters, "F/C".equals(day.menuCode), false);
        if (name.length() == 0) {
            return distanceString;
        }
        return distanceString + " " + name;
    }

    /** The description of today's planned menu, or null when today has none. */
    public String getPlanDescriptionForToday() {
        // Today in the device's time zone. An empty description counts as none.
        MADay day = planDayFor(new Date());
        if (day == null || plan.menus == null || day.menuCode == null) {
            return null;
        }
        MAMenu menu = plan.menus.get(day.menuCode);
        if (menu == null || menu.description == null || menu.description.length() == 0) {
            return null;
        }
        return menu.description;
    }

    /**
     * A linear search over the sorted days; the first day with the same key is returned.
     */
    private MADay planDayFor(Date date) {
        if (plan == null || plan.plannedRuns == null || date == null) {
            return null;
        }
        String key = dayKey(date);
        for (MADay day : plan.plannedRuns) {
            // dayKeyOf uses the server's date string when there is one, so the match does not
            // depend on how the date was parsed.
            if (key.equals(dayKeyOf(day))) {
                return day;
            }
        }
        return null;
    }

    /**
     * Null counts as rest, as do a day outside any phase and a day without a menu or with menu
     * "R".
     */
    private static boolean isRestDay(MADay day) {
        return day == null || day.phaseCode == null || day.phaseCode.equals("none")
                || day.menuCode == null || day.menuCode.equals("R");
    }

    /**
     * The plan's coming run days with their reminder times go to the watch, which sets an alarm
     * for each; an empty list (signed out, no plan, reminders off) removes them.
     */
    private void sendPlanRemindersToWear() {
        // These stay empty when signed out, with no plan or with reminders off, so the watch
        // receives an empty list.
        ArrayList<String> planTitles = new ArrayList<String>();
        ArrayList<String> dateTimes = new ArrayList<String>();

        if (loginState == LoginState.kLoginState_Done && notificationSetting.isEnabled && plan.plannedRuns != null) {
            // 10:00 is used when timeString cannot be split into hours and minutes.
            int hour = 10;
            int minute = 0;
            try {
                // Example: "07:30" gives 7 and 30. A string without a colon fails at index 1 and
                // falls back to the default time.
                String[] hourAndMinute = notificationSetting.timeString.split(":");
                hour = Integer.parseInt(hourAndMinute[0]);
                minute = Integer.parseInt(hourAndMinute[1]);
            } catch (Exception e) {
                Log.w(TAG, "Reminder time " + notificationSetting.timeString + " not understood");
            }

            // The pattern the watch side reads, in the device's time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss", Locale.US);
            Date now = new Date();
            for (MADay day : plan.plannedRuns) {
                if (isRestDay(day)) {
                    continue;
                }
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(day.date);
                // Reminders fire on the run day itself, or on the day before when isToday is off.
                if (!notificationSetting.isToday) {
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                }
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // Only reminders still to come are sent. Example: at 12:00, a 10:00 reminder for
                // today is dropped.
                if (calendar.getTime().after(now)) {
                    planTitles.add(getRunTitle(day, true));
                    dateTimes.add(format.format(calendar.getTime()));
                }
            }
        }

        Intent intent = new Intent("kNotification_SendPlanNotificationToWear");
        intent.putStringArrayListExtra("planTitles", planTitles);
        intent.putStringArrayListExtra("dateTimes", dateTimes);
        broadcast(intent);
    }

    // =============================================================================================
    // Runs and rests
    // =============================================================================================

    /** Reads the user's runs and rests: kNotification_RunLoaded, or flags "getRun". */
    public void getRun() {
        // Skipped silently without a token or runs link, and no flag is set then.
        final String token = account.authToken;
        if (token == null || account.runsLink == null) {
            return;
        }
        final String url = absoluteUrl(account.runsLink);
        new ServerCall() {
            private ArrayList<MARun> runs;

            @Override
            protected boolean request() throws Exception {
                HttpResult result = send(new HttpGet(url), token, null);
                if (result == null || result.statusCode != 200) {
                    return false;
                }
                JSONObject json = result.json();
                if (json == null) {
                    return false;
                }
                JSONArray array = json.getJSONArray("runs");
                runs = new ArrayList<MARun>();
                for (int i = 0; i < array.length(); i++) {
                    // Each run is parsed as coming from the server, so it is marked online and
                    // keeps the day string of its timestamp.
                    runs.add(parseRun(array.getJSONObject(i), false));
                }
                return true;
            }

            @Override
            protected void finish(boolean success) {
                if (!success) {
                    netWorkErrorFlag.put("getRun", true);
                    return;
                }
                netWorkErrorFlag.remove("getRun");
                // A route already read stays with its run.
                for (MARun run : runs) {
                    for (MARun oldRun : runArrayOnline) {
                        // The server's list comes without routes. A run with the same link keeps
                        // the route already loaded, so loadRoutes does not fetch it again.
                        if (run.link != null && run.link.equals(oldRun.link) && run.locationList.size() == 0) {
                            run.locationList = oldRun.locationList;
                        }
                    }
                }
                runArrayOnline.clear();
                runArrayOnline.addAll(runs);
                // The local runs are unchanged; the online list is replaced whole.
                writeRunLogCache();
                broadcast(new Intent("kNotification_RunLoaded"));

                // A copy, so later changes to runArrayOnline do not disturb the walk through the
                // list.
                loadRoutes(new ArrayList<MARun>(runArrayOnline), 0);
            }
        }.execute();
    }

    /**
     * Reads the routes of the online runs that have none yet, one after the other; each is handed
     * over by DeliveryBox with kNotification_RunRouteLoaded ("run": the key).
     */
    private void loadRoutes(final ArrayList<MARun> runs, final int index) {
        // A recursive chain: each route is requested only after the one before has finished, so
        // there is one request at a time.
        if (index >= runs.size()) {
            return;
        }
        final MARun run = runs.get(index);
        final String token = account.authToken;
        // Runs without a route link, runs that already have a route, and a missing token are
        // skipped without a request.
        if (run.routeMapLink == null || run.locationList.size() > 0 || token == null) {
            loadRoutes(runs, index + 1);
            return;
        }
        final String url = absoluteUrl(run.routeMapLink);
        new ServerCall() {
            private ArrayList<MALocation> locations;

            @Override
            protected boolean request() throws Exception {
                HttpResult result = send(new HttpGet(url), token, null);
                if (result == null || result.statusCode != 200) {
                    return false;
                }
                JSONObject json = result.json();
                if (json == null || json.optJSONObject("route") == null) {
                    return false;
                }
                locations = parseLocations(json.getJSONObject("route").optJSONArray("locations"));
                return true;
            }

            @Override
            protected void finish(boolean success) {
                if (success) {
                    run.locationList = locations;
                    // The key that listeners take from the broadcast to get this run out of
                    // DeliveryBox.
                    String key = "route" + run.routeMapLink;
                    DeliveryBox.getInstance().push(key, run);
                    Intent intent = new Intent("kNotification_RunRouteLoaded");
                    intent.putExtra("run", key);
                    broadcast(intent);
                }
                // The chain goes on after a failure as well; a failed route is retried only by the
                // next getRun.
                loadRoutes(runs, index + 1);
            }
        }.execute();
    }

    /**
     * The result comes back as kNotification_RunUploaded with "error"; postRest differs only in
     * the broadcast name.
     */
    public void postRun(MARun run) {
        uploadRun(run, "kNotification_RunUploaded");
    }

    public void postRest(MARun run) {
        uploadRun(run, "kNotification_RestUploaded");
    }

    /**
     * An edit goes to the run's own link, so it works only for runs that are already online.
     */
    public void editRun(MARun run) {
        updateRun(run, "kNotification_RunEdited");
    }

    public void editRest(MARun run) {
        updateRun(run, "kNotification_RestEdited");
    }

    /**
     * Removes the run only from the online list; local runs are not touched.
     */
    public void deleteRun(MARun run) {
        removeRun(run, "kNotification_RunDeleted");
    }

    public void deleteRest(MARun run) {
        removeRun(run, "kNotification_RestDeleted");
    }

    /**
     * Sends a new run or rest to the runs link. On success it moves from the local list to the
     * online one; the answer is the given broadcast with "error".
     */
    private void uploadRun(final MARun run, final String notification) {
        // Token, link and body are taken on the main thread before the call.
        final String token = account.authToken;
        final JSONObject body = runBody(run);
        // Without a token or link the run is not sent and stays as it is, and the answer is an
        // error at once.
        if (token == null || account.runsLink == null || body == null) {
            broadcastRunResult(notification, true);
            return;
        }
        final String url = absoluteUrl(account.runsLink);
        // The Uploading state can reach the cache; readFromDisk turns it back into Local.
        run.syncState = MARun.SyncState.kSyncState_Uploading;
        new ServerCall() {
            private MARun uploadedRun;

            @Override
            protected boolean request() throws Exception {
                HttpResult result = send(new HttpPost(url), token, body);
                if (result == null || !result.isSuccess()) {
                    return false;
                }
                JSONObject json = result.json();
                if (json == null || json.optJSONObject("run") == null) {
                    return false;
                }
                uploadedRun = parseRun(json.getJSONObject("run"), false);
                // The upload counts only if the server's run has a link, since editing and
                // deleting need that link.
                return uploadedRun.link != null;
            }

            @Override
            protected void finish(boolean success) {
                if (success) {
                    // The same MARun object is updated, so screens holding it see the new links
                    // and state.
                    run.link = uploadedRun.link;
                    run.routeMapLink = uploadedRun.routeMapLink;
                    if (run.date != null) {
                        run.dateString = dayKey(run.date);
                    }
                    run.syncState = MARun.SyncState.kSyncState_Online;
                    // It leaves the local list and joins the online one only once, even if it was
                    // already there.
                    runArrayLocal.remove(run);
                    if (!runArrayOnline.contains(run)) {
                        runArrayOnline.add(run);
                    }
                } else {
                    // A failed upload goes back to Local, so it is sent again next time.
                    run.syncState = MARun.SyncState.kSyncState_Local;
                }
                writeRunLogCache();
                // The broadcast's "error" is the inverse of success.
                broadcastRunResult(notification, !success);
            }
        }.execute();
    }

    /** Sends an online run or rest again, at its own link. */
    private void updateRun(final MARun run, final String notification) {
        // Runs without a link cannot be edited, and are answered with an error at once.
        final String token = account.authToken;
        final JSONObject body = runBody(run);
        if (token == null || run.link == null || body == null) {
            broadcastRunResult(notification, true);
            return;
        }
        final String url = absoluteUrl(run.link);
        new ServerCall() {
            @Override
            protected boolean request() throws Exception {
                HttpResult result = send(new HttpPut(url), token, body);
                return result != null && result.isSuccess();
            }

            @Override
            protected void finish(boolean success) {
                // The run's day string follows its possibly changed date, but only once the server
                // has accepted it.
                if (success && run.date != null) {
                    run.dateString = dayKey(run.date);
                }
                // The cache is written either way, since the run already holds the user's edits.
                writeRunLogCache();
                broadcastRunResult(notification, !success);
            }
        }.execute();
    }

    /** Deletes an online run or rest at its link and drops it from the online list. */
    private void removeRun(final MARun run, final String notification) {
        final String token = account.authToken;
        // Without a link, the run was never online and cannot be deleted here.
        if (token == null || run.link == null) {
            broadcastRunResult(notification, true);
            return;
        }
        final String url = absoluteUrl(run.link);
        new ServerCall() {
            @Override
            protected boolean request() throws Exception {
                HttpResult result = send(new HttpDelete(url), token, null);
                // A 404 counts as deleted, since the run is gone from the server either way.
                return result != null && (result.isSuccess() || result.statusCode == 404);
            }

            @Override
            protected void finish(boolean success) {
                if (success) {
                    // Removed only on success; a failed delete keeps the run listed.
                    runArrayOnline.remove(run);
                    writeRunLogCache();
                }
                broadcastRunResult(notification, !success);
            }
        }.execute();
    }

    /**
     * The server's form without the cache-only fields; a JSON failure gives null and an error
     * broadcast.
     */
    private JSONObject runBody(MARun run) {
        try {
            JSONObject body = new JSONObject();
            body.put("run", runToJSON(run, false));
            return body;
        } catch (JSONException e) {
            Log.e(TAG, "runBody", e);
            return null;
        }
    }

    /**
     * Every run and rest answer carries the same boolean extra "error".
     */
    private void broadcastRunResult(String notification, boolean error) {
        Intent intent = new Intent(notification);
        intent.putExtra("error", error);
        broadcast(intent);
    }

    // =============================================================================================
    // Rest reasons and notification settings
    // =============================================================================================

    /** The rest reasons in the user's language, from the l10n text: kNotification_RestReasonFinished. */
    private void loadRestReasons() {
        // Called after each successful root read; without the link nothing is read.
        if (l10nTextLink == null) {
            return;
        }
        final String url = absoluteUrl(l10nTextLink);
        // May be null when signed out; the texts are read either way.
        final String token = account.authToken;
        new ServerCall() {
            private ArrayList<String> keys;
            private HashMap<String, String> texts;

            @Override
            protected boolean request() throws Exception {
                HttpResult result = send(new HttpGet(url), token, null);
                if (result == null || result.statusCode != 200) {
                    return false;
                }
                JSONObject json = result.json();
                if (json == null) {
                    return false;
                }
                JSONArray array = json.getJSONArray("rest_reasons");
                keys = new ArrayList<String>();
                texts = new HashMap<String, String>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    String key = optString(item, "key");
                    String text = optString(item, "text");
                    // Items without a key or a text are dropped, so the key list and the map
                    // always match.
                    if (key != null && text != null) {
                        keys.add(key);
                        texts.put(key, text);
                    }
                }
                return true;
            }

            @Override
            protected void finish(boolean success) {
                if (success) {
                    // Both are replaced on success only, so a failure keeps the earlier reasons.
                    restReasonKeyArray = keys;
                    restReasonDictionary = texts;
                    broadcast(new Intent("kNotification_RestReasonFinished"));
                } else {
                    Log.w(TAG, "The rest reasons could not be read");
                }
            }
        }.execute();
    }

    /** Reads the reminder settings: kNotification_getNotificationSettingDidFinish with "result". */
    private void getNotificationSetting() {
        // Signed out, or without the settings link, nothing is read and nothing is broadcast.
        final String token = account.authToken;
        if (token == null || account.notificationSettingsLink == null) {
            return;
        }
        final String url = absoluteUrl(account.notificationSettingsLink);
        new ServerCall() {
            private MANotificationSetting loadedSetting;

            @Override
            protected boolean request() throws Exception {
                HttpResult result = send(new HttpGet(url), token, null);
                if (result == null || result.statusCode != 200) {
                    return false;
                }
                JSONObject json = result.json();
                if (json == null || json.optJSONObject("notification_setting") == null) {
                    return false;
                }
                loadedSetting = parseNotificationSetting(json.getJSONObject("notification_setting"));
                return true;
            }

            @Override
            protected void finish(boolean success) {
                if (success) {
                    // The server's settings replace the local ones, are written to disk, and
                    // rebuild the watch reminders.
                    notificationSetting = loadedSetting;
                    writeToDisk();
                    sendPlanRemindersToWear();
                }
                // Sent after a failure as well, with "result" false.
                Intent intent = new Intent("kNotification_getNotificationSettingDidFinish");
                intent.putExtra("result", success);
                broadcast(intent);
            }
        }.execute();
    }

    /** Saves the reminder settings: kNotification_updateNotificationSettingDidFinish with "result". */
    public void uploadCurrentNotificationSetting() {
        // The phone's model name is filled in the first time the settings are uploaded.
        if (notificationSetting.deviceName == null) {
            notificationSetting.deviceName = Build.MODEL;
        }
        // The settings are kept on this device before the upload and stay there if it fails.
        writeToDisk();

        final String token = account.authToken;
        final JSONObject body = new JSONObject();
        try {
            // After a JSON failure the body stays empty and is still sent.
            body.put("notification_setting", notificationSettingToJSON(notificationSetting));
        } catch (JSONException e) {
            Log.e(TAG, "uploadCurrentNotificationSetting", e);
        }
        // When signed out, the answer is a failure right away, although the settings were saved on
        // this device.
        if (token == null || account.notificationSettingsLink == null) {
            Intent intent = new Intent("kNotification_updateNotificationSettingDidFinish");
            intent.putExtra("result", false);
            broadcast(intent);
            return;
        }
        final String url = absoluteUrl(account.notificationSettingsLink);
        new ServerCall() {
            @Override
            protected boolean request() throws Exception {
                HttpResult result = send(new HttpPut(url), token, body);
                return result != null && result.isSuccess();
            }

            @Override
            protected void finish(boolean success) {
                if (success) {
                    // Only settings the server has accepted change the watch reminders.
                    sendPlanRemindersToWear();
                }
                Intent intent = new Intent("kNotification_updateNotificationSettingDidFinish");
                intent.putExtra("result", success);
                broadcast(intent);
            }
        }.execute();
    }

    // =============================================================================================
    // Tracking
    // =============================================================================================

    public void startLogging() {
        // Tracking needs a location service; without one, nothing changes.
        if (locationService == null) {
            Log.e(TAG, "startLogging without the location service");
            return;
        }
        // Today's plan day is looked up first, so goal and pace guidance use today's targets.
        refreshCurrentDayForRun(new Date());
        // The service fills this new run while it logs, and the screens and guidance read
        // currentRun.
        currentRun = new MARun();
        noiseToSignalRatio = 0.0;
        // Guidance starts from zero for each run.
        lastGuidanceCheckpoint = 0;
        timeOfRunAtLastGuidance = 0.0;
        lastBroadcastSecondOfRun = -1;
        locationService.startLogging(currentRun);
    }

    public void pauseLogging() {
        if (locationService != null) {
            locationService.pauseLogging();
        }
    }

    public void resumeLogging() {
        if (locationService != null) {
            locationService.resumeLogging();
        }
    }

    /**
     * Ends the run; currentRun stays for the log screen. With postImmediate the run is saved and
     * posted at once by the service.
     */
    public void stopLogging(boolean postImmediate) {
        // The service ends the run; the watch is told either way.
        if (locationService != null) {
            locationService.stopLogging(postImmediate);
        }
        // Sent even without a service, so the watch leaves the tracking view.
        broadcast(new Intent("kNotification_UpdateWear"));
    }

    /** Ends the run without keeping it. */
    public void dismissLogging() {
        if (locationService != null) {
            locationService.dismissLogging();
        }
        // The run is dropped here rather than in the service.
        currentRun = null;
        broadcast(new Intent("kNotification_UpdateWear"));
    }

    public TrackState getTrackState() {
        // No service or no state reads as stopped.
        if (locationService == null || locationService.trackState == null) {
            return TrackState.kTrackState_Stop;
        }
        return locationService.trackState;
    }

    /** Passes a fix on to the screens as kNotification_LocationUpdated, with the service's figures. */
    @Override
    public void onLocationChange(Location location, int signalStrength, boolean isLogging,
                                 Integer paceQuality, HashMap<String, Object> debugData) {
        // The ratio is taken only while logging, so it describes the last run's logging and not
        // its calibration or pause.
        if (getTrackState() == TrackState.kTrackState_Logging && debugData != null
                && debugData.get("noiseToSignalRatio") instanceof Double) {
            noiseToSignalRatio = (Double) debugData.get("noiseToSignalRatio");
        }

        Intent intent = new Intent("kNotification_LocationUpdated");
        // Location is Parcelable and travels in the intent itself.
        intent.putExtra("location", location);
        intent.putExtra("signalStrength", signalStrength);
        intent.putExtra("isLogging", isLogging);
        if (paceQuality != null) {
            intent.putExtra("quality", paceQuality.intValue());
        }
        if (debugData != null) {
            // The debug figures are copied by their own type as flat extras; values of any other
            // type are left out.
            for (Map.Entry<String, Object> entry : debugData.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Double) {
                    intent.putExtra(entry.getKey(), ((Double) value).doubleValue());
                } else if (value instanceof Float) {
                    intent.putExtra(entry.getKey(), ((Float) value).floatValue());
                } else if (value instanceof Long) {
                    intent.putExtra(entry.getKey(), ((Long) value).longValue());
                } else if (value instanceof Integer) {
                    intent.putExtra(entry.getKey(), ((Integer) value).intValue());
                } else if (value instanceof String) {
                    intent.putExtra(entry.getKey(), (String) value);
                }
            }
        }
        broadcast(intent);
    }

    @Override
    public void OnLocationProviderStatusChanged(boolean isLocationProviderAvailable) {
        // Only logged; tracking goes on whatever the provider's state.
        Log.i(TAG, "GPS provider " + (isLocationProviderAvailable ? "available" : "unavailable"));
    }

    /**
     * Called from the service's timer thread every 200 ms; the screens hear of each new second as
     * kNotification_TimerUpdated with "totalTimeOfRun".
     */
    @Override
    public void onTimerUpdated(double timeInSeconds) {
        // Ticks come every 200 ms, so only the first tick of each whole second is broadcast.
        // Example: 12.0, 12.2, 12.4, 12.6 and 12.8 give one broadcast, and 13.0 gives the next.
        long second = (long) timeInSeconds;
        if (second == lastBroadcastSecondOfRun) {
            return;
        }
        lastBroadcastSecondOfRun = second;
        Intent intent = new Intent("kNotification_TimerUpdated");
        intent.putExtra("totalTimeOfRun", timeInSeconds);
        broadcast(intent);
    }

    // =============================================================================================
    // Voice guidance
    // =============================================================================================

    /** After a tracked run: its distance, time and average pace. */
    public void didFinishRunningGuidance() {
        // Silent when guidance is off or there is no run.
        if (!isVoiceGuidanceOn || currentRun == null) {
            return;
        }
        ArrayList<String> sentences = new ArrayList<String>();
        sentences.add("Run finished.");
        // unitWord(2) always gives the plural, whatever the distance.
        sentences.add(String.format(Locale.US, "Distance %s %s.", spokenDistance(currentRun.distanceInMeters),
                unitWord(2)));
        sentences.add("Time " + spokenTime(currentRun.timeInSeconds) + ".");
        if (currentRun.distanceInMeters > 0 && currentRun.timeInSeconds > 0) {
            // Example: 5000 m in 1500 s gives 300 s per km, spoken as 5 minutes per kilometer. In
            // miles, pacePerUnit makes 482.8 s, which spokenTime rounds to 483: 8 minutes 3
            // seconds per mile.
            double paceInSecondsPerKm = currentRun.timeInSeconds * 1000.0 / currentRun.distanceInMeters;
            sentences.add("Average pace " + spokenTime(pacePerUnit(paceInSecondsPerKm)) + " per " + unitSingular() + ".");
        }
        speak(sentences);
    }

    /** When the run passes the planned distance. */
    public void playGoalVoiceGuidance() {
        if (!isVoiceGuidanceOn) {
            return;
        }
        ArrayList<String> sentences = new ArrayList<String>();
        // Without a plan day, the target is spoken without a distance.
        if (currentDayForRun != null) {
            sentences.add(String.format(Locale.US, "Congratulations. You have reached your target of %s %s.",
                    spokenDistance(currentDayForRun.distanceInMeters), unitWord(2)));
        } else {
            sentences.add("Congratulations. You have reached your target.");
        }
        speak(sentences);
    }

    /** The time of the split just ended. */
    public void playSplitVoiceGuidance(double lapTimeInSeconds) {
        // Also needs the split option itself.
        if (!isVoiceGuidanceOn || !isCurrentSplitGuidanceOn) {
            return;
        }
        ArrayList<String> sentences = new ArrayList<String>();
        sentences.add("Split time " + spokenTime(lapTimeInSeconds) + ".");
        speak(sentences);
    }

    /**
     * Called with the distance of every logged fix until the goal is reached. Each time the run
     * passes another guidanceFrequency km or miles, the chosen guidance is spoken: time and
     * distance, the split per km or mile since the last guidance, and the pace against the plan.
     */
    public void paceGuidanceNotificationReceived(double distanceInMeters) {
        if (!isVoiceGuidanceOn || currentRun == null) {
            return;
        }
        // A frequency of 0 or less counts as 1, so the division below never divides by zero.
        int frequency = (guidanceFrequency > 0) ? guidanceFrequency : 1;
        double unitInMeters = (distanceUnit == DistanceUnit.kDistanceUnit_Mile) ? kMetersPerMile : 1000.0;
        // Example: frequency 2 in km at 4100 m gives 4100/2000 = 2.05, so checkpoint 2. If 1 was
        // spoken last, guidance is spoken now; at 3900 m it would still be 1 and nothing is said.
        int checkpoint = (int) (distanceInMeters / (unitInMeters * frequency));
        if (checkpoint <= lastGuidanceCheckpoint) {
            return;
        }
        // Several steps passed at once (sparse fixes) share one split. Example: from checkpoint 1
        // to 2 at frequency 2 covers 2 units.
        int unitsSinceLastGuidance = (checkpoint - lastGuidanceCheckpoint) * frequency;
        lastGuidanceCheckpoint = checkpoint;
        double timeOfRun = currentRun.timeInSeconds;
        // Split per unit. Example: run time 1230 s, 600 s at the last guidance, 2 units:
        // (1230-600)/2 = 315 s, spoken as 5 minutes 15 seconds per kilometer.
        double splitTime = (timeOfRun - timeOfRunAtLastGuidance) / unitsSinceLastGuidance;
        timeOfRunAtLastGuidance = timeOfRun;

        ArrayList<String> sentences = new ArrayList<String>();
        // Example: checkpoint 2 at frequency 2 says "Distance 4 kilometres".
        int units = checkpoint * frequency;
        if (isTimeAndDistanceGuidanceOn) {
            sentences.add(String.format(Locale.US, "Distance %d %s after %s.", units, unitWord(units), spokenTime(timeOfRun)));
        }
        if (isCurrentSplitGuidanceOn) {
            sentences.add("Split time " + spokenTime(splitTime) + " per " + unitSingular() + ".");
        }
        if (isPaceGuidanceOn && currentDayForRun != null && currentDayForRun.paces != null
                && currentDayForRun.paces.size() > 0 && !isRestDay(currentDayForRun)) {
            // The same ±5 s tolerance as the watch's pace alerts; with a range, paces[0] is the
            // fast end and paces[1] the slow end.
            ArrayList<Integer> paces = currentDayForRun.paces;
            // Both the current pace and the planned paces are seconds per km, so no unit
            // conversion is needed.
            int currentPace = (int) currentRun.paceInSecondsPerKm;
            int fastTarget = (int) (paces.get(0) + 0.5);
            int slowTarget = (paces.size() > 1) ? (int) (paces.get(1) + 0.5) : fastTarget;
            if (currentPace > 0) {
                // Example: targets 300 and 330 s. A current pace of 290 gives 290-300 = -10, under
                // -5, so "above target"; 338 gives 8 over 330, so "below target"; 320 is on
                // target. Lower seconds mean faster.
                if (currentPace - Math.min(fastTarget, slowTarget) < -5) {
                    sentences.add("your pace is above target.");
                } else if (currentPace - Math.max(fastTarget, slowTarget) > 5) {
                    sentences.add("your pace is below target.");
                } else {
                    sentences.add("your pace is on target.");
                }
            }
        }
        speak(sentences);
    }

    @SuppressWarnings("deprecation")
    private void speak(ArrayList<String> sentences) {
        // Sentences are dropped, not queued, until the engine is ready with US English.
        if (tts == null || !isTtsReady) {
            return;
        }
        for (String sentence : sentences) {
            // QUEUE_ADD plays the sentences in order after anything already queued. API 21 and
            // later take a Bundle and an utterance id; older versions take the id in a map.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak(sentence, TextToSpeech.QUEUE_ADD, null, "voiceGuidance");
            } else {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "voiceGuidance");
                tts.speak(sentence, TextToSpeech.QUEUE_ADD, params);
            }
        }
    }

    /** "1 hour 2 minutes 5 seconds", "9 minutes 10 seconds", "45 seconds". */
    private static String spokenTime(double seconds) {
        // Rounded to the nearest second. Example: 3725.4 gives 3725, "1 hour 2 minutes 5 seconds".
        // Minutes are spoken whenever there are hours, so 3605 gives "1 hour 0 minutes 5 seconds".
        int total = (int) (seconds + 0.5);
        int hours = total / 3600;
        int minutes = (total % 3600) / 60;
        int secs = total % 60;
        StringBuilder builder = new StringBuilder();
        if (hours > 0) {
            builder.append(hours).append(hours == 1 ? " hour " : " hours ");
        }
        if (hours > 0 || minutes > 0) {
            builder.append(minutes).append(minutes == 1 ? " minute " : " minutes ");
        }
        builder.append(secs).append(secs == 1 ? " second" : " seconds");
        return builder.toString();
    }

    /** The distance in the current unit with two decimals, "5.02". */
    private String spokenDistance(double distanceInMeters) {
        // Example: 5020 m in km gives "5.02"; in miles, 8046.72 m gives "5.00".
        double unitInMeters = (distanceUnit == DistanceUnit.kDistanceUnit_Mile) ? kMetersPerMile : 1000.0;
        return String.format(Locale.US, "%.2f", distanceInMeters / unitInMeters);
    }

    private double pacePerUnit(double paceInSecondsPerKm) {
        // Seconds per km times km per mile gives seconds per mile. Example: 300 s per km gives
        // 482.8 s per mile.
        return (distanceUnit == DistanceUnit.kDistanceUnit_Mile) ? paceInSecondsPerKm * 1.609344 : paceInSecondsPerKm;
    }

    private String unitWord(int count) {
        if (distanceUnit == DistanceUnit.kDistanceUnit_Mile) {
            return count == 1 ? "mile" : "miles";
        }
        return count == 1 ? "kilometre" : "kilometres";
    }

    private String unitSingular() {
        return (distanceUnit == DistanceUnit.kDistanceUnit_Mile) ? "mile" : "kilometer";
    }

    // =============================================================================================
    // Formatters
    // =============================================================================================

    /**
     * A planned or run distance in the current unit, "5km" or "5.5mi"; for a combined ("F/C")
     * day the fast part and the rest, "2+3km", with the fast distance of the preview plan when
     * isPreview.
     */
    public String getDistanceString(double distanceInMeters, boolean isCombined, boolean isPreview) {
        // The unit text comes from resources; the numbers always use a dot.
        String unit = context.getResources().getString(
                (distanceUnit == DistanceUnit.kDistanceUnit_Mile) ? R.string.mi : R.string.km);
        double unitInMeters = (distanceUnit == DistanceUnit.kDistanceUnit_Mile) ? kMetersPerMile : 1000.0;

        // Example: fastDistance 2000 and distance 5000 in km give "2+3km". A distance not above
        // the fast distance, or a plan without one, falls through to the plain form.
        if (isCombined) {
            MAPlan combinedPlan = isPreview ? previewPlan : plan;
            if (combinedPlan != null && combinedPlan.fastDistance > 0 && distanceInMeters > combinedPlan.fastDistance) {
                return oneDigitWithoutFloatingPoint(combinedPlan.fastDistance / unitInMeters) + "+"
                        + oneDigitWithoutFloatingPoint((distanceInMeters - combinedPlan.fastDistance) / unitInMeters) + unit;
            }
        }
        return oneDigitWithoutFloatingPoint(distanceInMeters / unitInMeters) + unit;
    }

    /** "12.3km", or "12.3KM" with isUpperCase. */
    public String getKmOneDigit(double distanceInMeters, boolean isUpperCase) {
        // Always km, whatever the chosen unit. Example: 12345 m gives "12.3" followed by the km
        // text.
        return oneDigit(distanceInMeters / 1000.0)
                + context.getResources().getString(isUpperCase ? R.string.KM : R.string.km);
    }

    /** "7.6mi", or "7.6MI" with isUpperCase. */
    public String getMileOneDigit(double distanceInMeters, boolean isUpperCase) {
        // Always miles. Example: 12231 m gives 7.6 miles.
        return oneDigit(distanceInMeters / kMetersPerMile)
                + context.getResources().getString(isUpperCase ? R.string.MI : R.string.mi);
    }

    /** "5km", "5.5km": one digit, left out when it is 0. */
    public String getKmOneDigitWithoutFloatingPoint(double distanceInMeters) {
        // Example: 5000 m gives "5" and 5460 m gives "5.5", each followed by the km text.
        return getKmOneDigitWithoutUnitWithoutFloatingPoint(distanceInMeters)
                + context.getResources().getString(R.string.km);
    }

    public String getMileOneDigitWithoutFloatingPoint(double distanceInMeters) {
        return getMileOneDigitWithoutUnitWithoutFloatingPoint(distanceInMeters)
                + context.getResources().getString(R.string.mi);
    }

    /** "5", "5.5". */
    public String getKmOneDigitWithoutUnitWithoutFloatingPoint(double distanceInMeters) {
        return oneDigitWithoutFloatingPoint(distanceInMeters / 1000.0);
    }

    public String getMileOneDigitWithoutUnitWithoutFloatingPoint(double distanceInMeters) {
        return oneDigitWithoutFloatingPoint(distanceInMeters / kMetersPerMile);
    }

    /** A pace in the current unit, "5:30", with withUnit "5:30 min/km" (MIN/KM with isUpperCase). */
    public String getPaceString(double paceInSecondsPerKm, boolean withUnit, boolean isUpperCase) {
        // The pace is given per km and converted to the chosen unit inside paceValue.
        String paceString = paceValue(paceInSecondsPerKm);
        if (withUnit) {
            paceString += " " + paceUnit(isUpperCase);
        }
        return paceString;
    }

    /** A pace range, the faster first: "5:00-5:30 min/km". */
    public String getPaceStringFrom(double paceInSecondsPerKm1, double paceInSecondsPerKm2, boolean withUnit,
                                    boolean isUpperCase) {
        // Either order works; paceRange puts the faster, smaller value first.
        String paceString = paceRange(paceInSecondsPerKm1, paceInSecondsPerKm2);
        if (withUnit) {
            paceString += " " + paceUnit(isUpperCase);
        }
        return paceString;
    }

    /** An interval day's two ranges, the fast part first: "4:30-4:45 / 6:00-6:30 min/km". */
    public String getPaceStringFrom(double fastPace1, double fastPace2, double slowPace1, double slowPace2,
                                    boolean withUnit, boolean isUpperCase) {
        // Each range is ordered on its own; the order of the two parts is kept as given.
        String paceString = paceRange(fastPace1, fastPace2) + " / " + paceRange(slowPace1, slowPace2);
        if (withUnit) {
            paceString += " " + paceUnit(isUpperCase);
        }
        return paceString;
    }

    /** The time the distance takes at the pace, "25:00" or "1:02:05". */
    public String getTargetTimeString(double paceInSecondsPerKm, double distanceInMeters) {
        // Example: 300 s per km over 5000 m gives 1500 s, "25:00".
        return timeString((int) (paceInSecondsPerKm * distanceInMeters / 1000.0 + 0.5));
    }

    /** The times the distance takes at the two paces, the shorter first: "25:00-27:30". */
    public String getTargetTimeString(double paceInSecondsPerKm1, double paceInSecondsPerKm2, double distanceInMeters) {
        // Equal times collapse to one value. Example: 300 and 330 s per km over 5000 m give
        // "25:00-27:30".
        int time1 = (int) (paceInSecondsPerKm1 * distanceInMeters / 1000.0 + 0.5);
        int time2 = (int) (paceInSecondsPerKm2 * distanceInMeters / 1000.0 + 0.5);
        if (time1 == time2) {
            return timeString(time1);
        }
        return timeString(Math.min(time1, time2)) + "-" + timeString(Math.max(time1, time2));
    }

    private String paceValue(double paceInSecondsPerKm) {
        // Zero, negative, NaN and infinite paces show as "-:--".
        if (paceInSecondsPerKm <= 0 || Double.isNaN(paceInSecondsPerKm) || Double.isInfinite(paceInSecondsPerKm)) {
            return "-:--";
        }
        // Example: 330.4 s per km gives 330, "5:30"; in miles 330 becomes 531.08, which rounds to
        // 531, "8:51".
        int seconds = (int) (pacePerUnit(paceInSecondsPerKm) + 0.5);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The smaller number of seconds is the faster pace and comes first.
     */
    private String paceRange(double paceInSecondsPerKm1, double paceInSecondsPerKm2) {
        return paceValue(Math.min(paceInSecondsPerKm1, paceInSecondsPerKm2)) + "-"
                + paceValue(Math.max(paceInSecondsPerKm1, paceInSecondsPerKm2));
    }

    /**
     * The unit text follows the chosen distance unit and the case asked for.
     */
    private String paceUnit(boolean isUpperCase) {
        int resId;
        if (distanceUnit == DistanceUnit.kDistanceUnit_Mile) {
            resId = isUpperCase ? R.string.MIN_MI : R.string.min_mi;
        } else {
            resId = isUpperCase ? R.string.MIN_KM : R.string.min_km;
        }
        return context.getResources().getString(resId);
    }

    /**
     * Example: 3725 gives "1:02:05", and 1500 gives "25:00" without hours.
     */
    private static String timeString(int totalSeconds) {
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /** Rounded to tenths: 12.34 gives "12.3", 5.0 gives "5.0". */
    private static String oneDigit(double value) {
        // Rounded half up. Example: 12.34 gives 123 tenths, "12.3"; 5.0 gives 50, "5.0".
        int tenths = (int) (value * 10.0 + 0.5);
        return (tenths / 10) + "." + (tenths % 10);
    }

    /** Rounded to tenths without a trailing ".0": 5.0 gives "5", 5.46 gives "5.5". */
    private static String oneDigitWithoutFloatingPoint(double value) {
        // Example: 5.46 gives 55 tenths, "5.5"; 4.96 gives 50, "5".
        int tenths = (int) (value * 10.0 + 0.5);
        if (tenths % 10 == 0) {
            return String.valueOf(tenths / 10);
        }
        return (tenths / 10) + "." + (tenths % 10);
    }

    // =============================================================================================
    // Caches
    // =============================================================================================

    /** Writes the account with the settings, the run log and the gear. */
    public void writeToDisk() {
        // One file with the account, including its token, and every setting; readFromDisk reads
        // the same keys.
        try {
            JSONObject json = new JSONObject();
            json.put("user", accountToJSON(account));
            // Enum names are stored, and readFromDisk compares them by name.
            json.put("login_state", loginState.name());
            json.put("login_user_mail_address", loginUserMailAddress);
            json.put("distance_unit", distanceUnit.name());
            json.put("notification_setting", notificationSettingToJSON(notificationSetting));

            JSONObject voiceGuidance = new JSONObject();
            voiceGuidance.put("on", isVoiceGuidanceOn);
            voiceGuidance.put("time_and_distance", isTimeAndDistanceGuidanceOn);
            voiceGuidance.put("current_split", isCurrentSplitGuidanceOn);
            voiceGuidance.put("pace", isPaceGuidanceOn);
            voiceGuidance.put("frequency", guidanceFrequency);
            json.put("voice_guidance", voiceGuidance);

            json.put("tool_tips_alert_shown", isToolTipsAlertShown);
            json.put("tool_tips_for_on_shown", isToolTipsForOnShown);
            json.put("tool_tips_for_off_shown", isToolTipsForOffShown);
            json.put("stop_rate_request", stopRateRequest);
            json.put("flurry_user_saved_run_once", flurryUserSavedRunOnce);
            json.put("flurry_user_saved_run_with_gear_once", flurryUserSavedRunWithGearOnce);

            // Failures of writing are only logged; callers are not told.
            writeFile(kAccountCacheFile, json);
        } catch (JSONException e) {
            Log.e(TAG, "writeToDisk", e);
        }
        // The run log and gear are written as well, so one call keeps all three files in step.
        writeRunLogCache();
        writeGearCache();
    }

    /** The local and the online runs and rests, with their routes. */
    public void writeRunLogCache() {
        // Both lists with their routes and sync states, in the cache form.
        try {
            JSONArray local = new JSONArray();
            for (MARun run : runArrayLocal) {
                local.put(runToJSON(run, true));
            }
            JSONArray online = new JSONArray();
            for (MARun run : runArrayOnline) {
                online.put(runToJSON(run, true));
            }
            JSONObject json = new JSONObject();
            json.put("local_runs", local);
            json.put("online_runs", online);
            writeFile(kRunLogCacheFile, json);
        } catch (JSONException e) {
            Log.e(TAG, "writeRunLogCache", e);
        }
    }

    /** Adds the gear of the local runs to gearArray, then writes gearArray. */
    public void writeGearCache() {
        // Gear used by local runs joins the known gear. A piece with a link matches by link; one
        // without a link matches only a known piece without a link and with the same name.
        for (MARun run : runArrayLocal) {
            ArrayList<MAGear> runGear = new ArrayList<MAGear>(run.gearLinkList);
            runGear.addAll(run.gearAttributeList);
            for (MAGear gear : runGear) {
                boolean known = false;
                for (MAGear knownGear : gearArray) {
                    // Example: a piece with no link named "Shoe A" is new unless gearArray already
                    // has a piece with no link named "Shoe A".
                    if (gear.link != null ? gear.link.equals(knownGear.link)
                            : (knownGear.link == null && gear.name != null && gear.name.equals(knownGear.name))) {
                        known = true;
                        break;
                    }
                }
                if (!known) {
                    gearArray.add(gear);
                }
            }
        }

        try {
            JSONArray array = new JSONArray();
            for (MAGear gear : gearArray) {
                array.put(gearToJSON(gear, true));
            }
            JSONObject json = new JSONObject();
            json.put("gear", array);
            writeFile(kGearCacheFile, json);
        } catch (JSONException e) {
            Log.e(TAG, "writeGearCache", e);
        }
    }

    /** Called when the main screen goes away: everything is written. */
    public void onDestroy() {
        // Everything in memory is written again, whatever changed.
        writeToDisk();
    }

    /** Reads back what writeToDisk wrote at the last launch. */
    public void readFromDisk() {
        // A missing or unreadable file leaves that part at its defaults.
        JSONObject json = readFile(kAccountCacheFile);
        if (json != null) {
            if (json.optJSONObject("user") != null) {
                // The whole cached account, including its token, replaces the current one.
                account = parseAccount(json.optJSONObject("user"));
            }
            // A session counts only with its token; a sign-in cut short is not resumed.
            if (account.authToken != null && "kLoginState_Done".equals(json.optString("login_state"))) {
                loginState = LoginState.kLoginState_Done;
            }
            // Restored as is, null included.
            loginUserMailAddress = optString(json, "login_user_mail_address");
            // Any other stored value keeps the current unit.
            if ("kDistanceUnit_Mile".equals(json.optString("distance_unit"))) {
                distanceUnit = DistanceUnit.kDistanceUnit_Mile;
            } else if ("kDistanceUnit_Km".equals(json.optString("distance_unit"))) {
                distanceUnit = DistanceUnit.kDistanceUnit_Km;
            }
            if (json.optJSONObject("notification_setting") != null) {
                notificationSetting = parseNotificationSetting(json.optJSONObject("notification_setting"));
            }
            JSONObject voiceGuidance = json.optJSONObject("voice_guidance");
            if (voiceGuidance != null) {
                // Each missing key keeps the current value as its default.
                isVoiceGuidanceOn = voiceGuidance.optBoolean("on", isVoiceGuidanceOn);
                isTimeAndDistanceGuidanceOn = voiceGuidance.optBoolean("time_and_distance", isTimeAndDistanceGuidanceOn);
                isCurrentSplitGuidanceOn = voiceGuidance.optBoolean("current_split", isCurrentSplitGuidanceOn);
                isPaceGuidanceOn = voiceGuidance.optBoolean("pace", isPaceGuidanceOn);
                guidanceFrequency = voiceGuidance.optInt("frequency", guidanceFrequency);
            }
            // A missing key reads as false.
            isToolTipsAlertShown = json.optBoolean("tool_tips_alert_shown");
            isToolTipsForOnShown = json.optBoolean("tool_tips_for_on_shown");
            isToolTipsForOffShown = json.optBoolean("tool_tips_for_off_shown");
            stopRateRequest = json.optBoolean("stop_rate_request");
            flurryUserSavedRunOnce = json.optBoolean("flurry_user_saved_run_once");
            flurryUserSavedRunWithGearOnce = json.optBoolean("flurry_user_saved_run_with_gear_once");
        }

        json = readFile(kRunLogCacheFile);
        if (json != null) {
            try {
                // Cleared only when the file was read, so a missing file keeps the lists as they
                // were.
                runArrayLocal.clear();
                JSONArray local = json.optJSONArray("local_runs");
                for (int i = 0; local != null && i < local.length(); i++) {
                    MARun run = parseRun(local.getJSONObject(i), true);
                    // An upload cut short by the end of the process did not happen.
                    if (run.syncState == MARun.SyncState.kSyncState_Uploading) {
                        run.syncState = MARun.SyncState.kSyncState_Local;
                    }
                    runArrayLocal.add(run);
                }
                runArrayOnline.clear();
                JSONArray online = json.optJSONArray("online_runs");
                for (int i = 0; online != null && i < online.length(); i++) {
                    // Cached online runs keep their stored state and day string.
                    runArrayOnline.add(parseRun(online.getJSONObject(i), true));
                }
            } catch (JSONException e) {
                Log.e(TAG, "readFromDisk: run log", e);
            }
        }

        // Gear is read only from its own file; writeGearCache rebuilds it later from the local
        // runs.
        json = readFile(kGearCacheFile);
        if (json != null) {
            try {
                gearArray.clear();
                JSONArray array = json.optJSONArray("gear");
                for (int i = 0; array != null && i < array.length(); i++) {
                    gearArray.add(parseGear(array.getJSONObject(i), true));
                }
            } catch (JSONException e) {
                Log.e(TAG, "readFromDisk: gear", e);
            }
        }
    }

    private void writeFile(String name, JSONObject json) {
        FileOutputStream out = null;
        try {
            // MODE_PRIVATE replaces the file whole, so each write stores the current state only.
            out = context.openFileOutput(name, Context.MODE_PRIVATE);
            // Encoded as UTF-8, and readFile decodes with the same charset.
            out.write(json.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, "Writing " + name, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Log.e(TAG, "Closing " + name, e);
                }
            }
        }
    }

    /**
     * Null for a missing file, a file that cannot be read or parsed, or one whose top level is not
     * a JSON object.
     */
    private JSONObject readFile(String name) {
        FileInputStream in = null;
        try {
            in = context.openFileInput(name);
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            Object value = new JSONTokener(bytes.toString("UTF-8")).nextValue();
            return (value instanceof JSONObject) ? (JSONObject) value : null;
        } catch (FileNotFoundException e) {
            // Nothing written yet.
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Reading " + name, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.e(TAG, "Closing " + name, e);
                }
            }
        }
    }

    // =============================================================================================
    // JSON of the models
    // =============================================================================================

    private static MAAccount parseAccount(JSONObject user) {
        // Missing numbers read as 0 and missing booleans as false; optString gives null for
        // missing strings.
        MAAccount account = new MAAccount();
        account.firstName = optString(user, "first_name");
        account.lastName = optString(user, "last_name");
        account.gender = optString(user, "gender");
        account.email = optString(user, "email");
        account.height = user.optInt("height");
        account.heightUnits = optString(user, "height_units");
        account.weight = user.optInt("weight");
        account.weightUnits = optString(user, "weight_units");
        account.siteUrl = optString(user, "site_url");
        account.profileUrl = optString(user, "profile_url");
        account.location = optString(user, "location");
        account.previewUrl = optString(user, "preview_url");
        account.locale = optString(user, "locale");
        account.planCourse = optString(user, "plan_course");
        account.serviceType = optString(user, "service_type");
        account.serviceLink = optString(user, "service_link");
        account.notificationSettingsLink = optString(user, "notification_settings_link");
        account.currentPlanLink = optString(user, "current_plan_link");
        account.runsLink = optString(user, "runs_link");
        account.icalLink = optString(user, "ical_link");
        account.gearLink = optString(user, "gear_link");
        account.createdAt = optString(user, "created_at");
        account.updatedAt = optString(user, "updated_at");
        account.profileLink = optString(user, "profile_link");
        account.birthDate = optString(user, "birth_date");
        account.distanceUnits = optString(user, "distance_units");
        account.accountId = user.optInt("id");
        account.v2Id = user.optInt("v2_id");
        account.runDistance = user.optInt("run_distance");
        account.isProfilePublic = user.optBoolean("profile_public");
        account.emailConfirmed = user.optBoolean("email_confirmed");
        account.isFacebookConnected = user.optBoolean("facebook_connected");
        // Only in the cache; the server never sends it.
        account.authToken = optString(user, "auth_token");
        return account;
    }

    /**
     * The cache form, token included. A null field is left out, because put with null removes the
     * key.
     */
    private static JSONObject accountToJSON(MAAccount account) throws JSONException {
        JSONObject user = new JSONObject();
        user.put("first_name", account.firstName);
        user.put("last_name", account.lastName);
        user.put("gender", account.gender);
        user.put("email", account.email);
        user.put("height", account.height);
        user.put("height_units", account.heightUnits);
        user.put("weight", account.weight);
        user.put("weight_units", account.weightUnits);
        user.put("site_url", account.siteUrl);
        user.put("profile_url", account.profileUrl);
        user.put("location", account.location);
        user.put("preview_url", account.previewUrl);
        user.put("locale", account.locale);
        user.put("plan_course", account.planCourse);
        user.put("service_type", account.serviceType);
        user.put("service_link", account.serviceLink);
        user.put("notification_settings_link", account.notificationSettingsLink);
        user.put("current_plan_link", account.currentPlanLink);
        user.put("runs_link", account.runsLink);
        user.put("ical_link", account.icalLink);
        user.put("gear_link", account.gearLink);
        user.put("created_at", account.createdAt);
        user.put("updated_at", account.updatedAt);
        user.put("profile_link", account.profileLink);
        user.put("birth_date", account.birthDate);
        user.put("distance_units", account.distanceUnits);
        user.put("id", account.accountId);
        user.put("v2_id", account.v2Id);
        user.put("run_distance", account.runDistance);
        user.put("profile_public", account.isProfilePublic);
        user.put("email_confirmed", account.emailConfirmed);
        user.put("facebook_connected", account.isFacebookConnected);
        user.put("auth_token", account.authToken);
        return user;
    }

    /**
     * A missing enabled or day_of_run flag, or a missing time, keeps the default of a new setting.
     */
    private static MANotificationSetting parseNotificationSetting(JSONObject json) {
        MANotificationSetting setting = new MANotificationSetting();
        setting.isEnabled = json.optBoolean("enabled", setting.isEnabled);
        if (optString(json, "time") != null) {
            setting.timeString = optString(json, "time");
        }
        setting.isToday = json.optBoolean("day_of_run", setting.isToday);
        setting.deviceName = optString(json, "device_name");
        setting.deviceToken = optString(json, "device_token");
        return setting;
    }

    /**
     * The same keys parseNotificationSetting reads, used both for the cache and for the upload.
     */
    private static JSONObject notificationSettingToJSON(MANotificationSetting setting) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("enabled", setting.isEnabled);
        json.put("time", setting.timeString);
        json.put("day_of_run", setting.isToday);
        json.put("device_name", setting.deviceName);
        json.put("device_token", setting.deviceToken);
        return json;
    }

    /** Null when the plan has no planned runs, which the screens take as no plan. */
    private static MAPlan parsePlan(JSONObject json) throws JSONException {
        // Dates are parsed as midnight in the device's time zone.
        MAPlan plan = new MAPlan();
        plan.courseCode = optString(json, "course_code");
        plan.eventDate = parseDay(optString(json, "event_date"));
        plan.startDate = parseDay(optString(json, "start_date"));
        // 0 when missing, which getDistanceString treats as no split.
        plan.fastDistance = json.optInt("fast_distance_in_meters");
        plan.predictedTimeInSeconds = json.optInt("predicted_time_in_seconds");

        plan.menus = new HashMap<String, MAMenu>();
        JSONArray menus = json.optJSONArray("menus");
        for (int i = 0; menus != null && i < menus.length(); i++) {
            JSONObject item = menus.getJSONObject(i);
            MAMenu menu = new MAMenu();
            menu.code = optString(item, "code");
            menu.name = optString(item, "name");
            menu.shortName = optString(item, "short_name");
            menu.description = optString(item, "description");
            // A missing description becomes empty, which getPlanDescriptionForToday reports as
            // none.
            if (menu.description == null) {
                menu.description = "";
            }
            if (menu.code != null) {
                plan.menus.put(menu.code, menu);
            }
        }

        plan.phases = new HashMap<String, MAPhase>();
        JSONArray phases = json.optJSONArray("phases");
        for (int i = 0; phases != null && i < phases.length(); i++) {
            JSONObject item = phases.getJSONObject(i);
            MAPhase phase = new MAPhase();
            phase.code = optString(item, "code");
            phase.name = optString(item, "name");
            phase.description = optString(item, "description");
            if (phase.code != null) {
                plan.phases.put(phase.code, phase);
            }
        }

        ArrayList<MADay> days = new ArrayList<MADay>();
        JSONArray plannedRuns = json.optJSONArray("planned_runs");
        for (int i = 0; plannedRuns != null && i < plannedRuns.length(); i++) {
            JSONObject item = plannedRuns.getJSONObject(i);
            MADay day = new MADay();
            day.dateString = optString(item, "date");
            day.date = parseDay(day.dateString);
            // Days without a readable date are skipped, so every kept day has a date.
            if (day.date == null) {
                continue;
            }
            // originalDate keeps the parsed date next to date.
            day.originalDate = day.date;
            day.menuCode = optString(item, "menu_code");
            day.phaseCode = optString(item, "phase_code");
            // A day without a phase gets "none", which isRestDay and the preview treat as a rest
            // day.
            if (day.phaseCode == null) {
                day.phaseCode = "none";
            }
            day.distanceInMeters = item.optDouble("distance_in_meters", 0.0);
            day.link = optString(item, "link");
            JSONArray paces = item.optJSONArray("paces");
            // paces stays null when absent, not empty; callers check for null.
            if (paces != null) {
                day.paces = new ArrayList<Integer>();
                for (int p = 0; p < paces.length(); p++) {
                    day.paces.add(paces.getInt(p));
                }
            }
            days.add(day);
        }
        // No usable days gives null, which the callers treat as no plan.
        if (days.size() == 0) {
            return null;
        }
        // Sorted by date so the first and last days are the plan's start and end, as getRunTitle
        // and getPlan expect.
        Collections.sort(days, new Comparator<MADay>() {
            @Override
            public int compare(MADay lhs, MADay rhs) {
                return lhs.date.compareTo(rhs.date);
            }
        });
        plan.plannedRuns = days;
        return plan;
    }

    /** The server's form of a run or rest; forCache adds the sync state. */
    private static JSONObject runToJSON(MARun run, boolean forCache) throws JSONException {
        // A run's form, both for the server and, with forCache, for the run log file.
        JSONObject json = new JSONObject();
        json.put("link", run.link);
        if (run.date != null) {
            // A timestamp with the device's offset, read back by parseTimestamp.
            json.put("date", timestampString(run.date));
        }
        // NaN or infinity becomes 0 before it is written.
        json.put("distance_in_meters", finite(run.distanceInMeters));
        json.put("time_in_seconds", finite(run.timeInSeconds));
        json.put("pace_in_seconds_per_km", finite(run.paceInSecondsPerKm));
        json.put("is_rest", run.isRest);
        json.put("rest_reason", run.restReason);
        json.put("planned_run_link", run.plannedRunLink);
        json.put("planned_run_menu_code", run.plannedRunMenuCode);
        json.put("planned_run_distance_in_meters", finite(run.plannedRunDistanceInMetres));
        json.put("route_map_link", run.routeMapLink);

        JSONArray laps = new JSONArray();
        for (MALap lap : run.laps) {
            JSONObject item = new JSONObject();
            item.put("order", lap.order);
            item.put("distance_in_meters", finite(lap.distanceInMeters));
            item.put("time_in_seconds", finite(lap.timeInSeconds));
            item.put("pace_in_seconds_per_km", finite(lap.paceInSecondsPerKm));
            item.put("heart_rate", lap.heartRate);
            laps.put(item);
        }
        json.put("laps", laps);

        JSONArray gear = new JSONArray();
        for (MAGear item : run.gearLinkList) {
            gear.put(gearToJSON(item, forCache));
        }
        json.put("gear", gear);
        JSONArray gearAttributes = new JSONArray();
        for (MAGear item : run.gearAttributeList) {
            gearAttributes.put(gearToJSON(item, forCache));
        }
        json.put("gear_attributes", gearAttributes);

        json.put("locations", locationsToJSON(run.locationList));

        // Sync state and day string go only to the cache, never to the server.
        if (forCache) {
            json.put("sync_state", run.syncState.name());
            json.put("date_string", run.dateString);
        }
        return json;
    }

    /**
     * fromCache restores the stored state; from the server the run is always online.
     */
    private static MARun parseRun(JSONObject json, boolean fromCache) throws JSONException {
        MARun run = new MARun();
        run.link = optString(json, "link");
        // An unreadable or missing date gives null; callers skip runs without a date.
        run.date = parseTimestamp(optString(json, "date"));
        run.distanceInMeters = json.optDouble("distance_in_meters", 0.0);
        run.timeInSeconds = json.optDouble("time_in_seconds", 0.0);
        run.paceInSecondsPerKm = json.optDouble("pace_in_seconds_per_km", 0.0);
        run.isRest = json.optBoolean("is_rest");
        run.restReason = optString(json, "rest_reason");
        run.plannedRunLink = optString(json, "planned_run_link");
        run.plannedRunMenuCode = optString(json, "planned_run_menu_code");
        run.plannedRunDistanceInMetres = json.optDouble("planned_run_distance_in_meters", 0.0);
        run.routeMapLink = optString(json, "route_map_link");

        JSONArray laps = json.optJSONArray("laps");
        for (int i = 0; laps != null && i < laps.length(); i++) {
            JSONObject item = laps.getJSONObject(i);
            MALap lap = new MALap();
            lap.order = item.optInt("order");
            lap.distanceInMeters = item.optDouble("distance_in_meters", 0.0);
            lap.timeInSeconds = item.optDouble("time_in_seconds", 0.0);
            lap.paceInSecondsPerKm = item.optDouble("pace_in_seconds_per_km", 0.0);
            lap.heartRate = item.optInt("heart_rate");
            run.laps.add(lap);
        }

        JSONArray gear = json.optJSONArray("gear");
        for (int i = 0; gear != null && i < gear.length(); i++) {
            run.gearLinkList.add(parseGear(gear.getJSONObject(i), fromCache));
        }
        JSONArray gearAttributes = json.optJSONArray("gear_attributes");
        for (int i = 0; gearAttributes != null && i < gearAttributes.length(); i++) {
            run.gearAttributeList.add(parseGear(gearAttributes.getJSONObject(i), fromCache));
        }

        // getDouble throws when latitude or longitude is missing, so the whole run fails to parse.
        run.locationList = parseLocations(json.optJSONArray("locations"));

        if (fromCache) {
            run.dateString = optString(json, "date_string");
            String syncState = optString(json, "sync_state");
            if (syncState != null) {
                // valueOf needs the exact name written by runToJSON.
                run.syncState = MARun.SyncState.valueOf(syncState);
            }
        } else {
            // From the server, the day string is derived from the timestamp in the device's time
            // zone.
            if (run.date != null) {
                run.dateString = dayKey(run.date);
            }
            run.syncState = MARun.SyncState.kSyncState_Online;
        }
        return run;
    }

    /** The gear list's form: name, link and the product with its image URLs. */
    private static JSONObject gearToJSON(MAGear gear, boolean forCache) throws JSONException {
        // Product and image URLs are written only when the gear has a product.
        JSONObject json = new JSONObject();
        json.put("name", gear.name);
        json.put("link", gear.link);
        if (gear.product != null) {
            JSONObject product = new JSONObject();
            product.put("gender", gear.product.gender);
            product.put("link", gear.product.link);
            product.put("name", gear.product.name);
            product.put("id", gear.product.id);
            JSONObject imageUrls = new JSONObject();
            imageUrls.put("icon", gear.product.imageIconUrlString);
            imageUrls.put("small", gear.product.imageSmallUrlString);
            imageUrls.put("medium", gear.product.imageMediumUrlString);
            imageUrls.put("large", gear.product.imageLargeUrlString);
            product.put("image_urls", imageUrls);
            json.put("product", product);
        }
        // The selected mark is kept only in the cache.
        if (forCache) {
            json.put("selected", gear.selected);
        }
        return json;
    }

    /**
     * Public so other classes can read gear from JSON in the same form.
     */
    public static MAGear parseGear(JSONObject json, boolean fromCache) {
        MAGear gear = new MAGear();
        gear.name = optString(json, "name");
        gear.link = optString(json, "link");
        JSONObject product = json.optJSONObject("product");
        if (product != null) {
            gear.product = new MAProduct();
            gear.product.gender = optString(product, "gender");
            gear.product.link = optString(product, "link");
            gear.product.name = optString(product, "name");
            gear.product.id = optString(product, "id");
            JSONObject imageUrls = product.optJSONObject("image_urls");
            if (imageUrls != null) {
                gear.product.imageIconUrlString = optString(imageUrls, "icon");
                gear.product.imageSmallUrlString = optString(imageUrls, "small");
                gear.product.imageMediumUrlString = optString(imageUrls, "medium");
                gear.product.imageLargeUrlString = optString(imageUrls, "large");
            }
        }
        if (fromCache) {
            gear.selected = json.optBoolean("selected");
        }
        return gear;
    }

    /**
     * Null gives an empty array, and entries without a Location are left out.
     */
    private static JSONArray locationsToJSON(ArrayList<MALocation> locations) throws JSONException {
        JSONArray array = new JSONArray();
        if (locations == null) {
            return array;
        }
        for (MALocation maLocation : locations) {
            if (maLocation.location == null) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("latitude", maLocation.location.getLatitude());
            item.put("longitude", maLocation.location.getLongitude());
            // Accuracy and altitude go through finite, since JSON cannot hold NaN.
            item.put("accuracy", finite(maLocation.location.getAccuracy()));
            item.put("altitude", finite(maLocation.location.getAltitude()));
            item.put("timestamp", maLocation.location.getTime());
            item.put("time_in_seconds", finite(maLocation.timeInSeconds));
            item.put("pause", maLocation.pauseFlag);
            array.put(item);
        }
        return array;
    }

    /**
     * A null array gives an empty list, never null.
     */
    private static ArrayList<MALocation> parseLocations(JSONArray array) throws JSONException {
        ArrayList<MALocation> locations = new ArrayList<MALocation>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // Every restored fix is labelled "gps", whatever its source was.
            Location location = new Location("gps");
            location.setLatitude(item.getDouble("latitude"));
            location.setLongitude(item.getDouble("longitude"));
            location.setAccuracy((float) item.optDouble("accuracy", 0.0));
            location.setAltitude(item.optDouble("altitude", 0.0));
            location.setTime(item.optLong("timestamp"));
            MALocation maLocation = new MALocation();
            maLocation.location = location;
            maLocation.timeInSeconds = item.optDouble("time_in_seconds", 0.0);
            maLocation.pauseFlag = item.optBoolean("pause");
            locations.add(maLocation);
        }
        return locations;
    }

    /** JSON has no NaN or infinity; a pace of a run without distance is sent as 0. */
    private static double finite(double value) {
        // Example: NaN, or 1/0.0 for a run without distance, gives 0.
        return (Double.isNaN(value) || Double.isInfinite(value)) ? 0.0 : value;
    }

    /**
     * Android's optString returns "" for a missing key and "null" for JSON null; this returns null
     * for both instead.
     */
    private static String optString(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        return json.optString(key);
    }

    /** The calendar day, "yyyy-MM-dd", in the device's time zone. */
    private static String dayKey(Date date) {
        // A new formatter per call, in the device's time zone. Keys compare as strings in date
        // order.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    private static String dayKeyOf(MADay day) {
        // The server's own date string is used when there is one, so the key does not shift with
        // the time zone.
        return (day.dateString != null) ? day.dateString : dayKey(day.date);
    }

    /**
     * Null for null or unreadable text.
     */
    private static Date parseDay(String dayString) {
        if (dayString == null) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dayString);
        } catch (ParseException e) {
            return null;
        }
    }

    /** "2015-06-01T07:30:00+0200". */
    private static String timestampString(Date date) {
        // Z writes the offset as +hhmm, the form parseTimestamp expects.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date);
    }

    /**
     * Null for null or unreadable text; the pattern must match exactly.
     */
    private static Date parseTimestamp(String timestamp) {
        if (timestamp == null) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(timestamp);
        } catch (ParseException e) {
            return null;
        }
    }

    // =============================================================================================
    // HTTP
    // =============================================================================================

    private boolean isSignedIn() {
        // Needs both a token and a completed sign-in.
        return account.authToken != null && loginState == LoginState.kLoginState_Done;
    }

    /** A link of the root document or the account is a path under the root. */
    private String absoluteUrl(String link) {
        // Links that are already full URLs are used as they are. Any other link is added to the
        // root as it stands, so "/runs" gives the root followed by "/runs".
        if (link.startsWith("http://") || link.startsWith("https://")) {
            return link;
        }
        String root = (myRootUrl != null) ? myRootUrl : kDefaultRootUrl;
        return root + link;
    }

    /**
     * Status and raw body of one answer.
     */
    private static class HttpResult {
        int statusCode;
        String body;

        /**
         * Any 2xx counts as success.
         */
        boolean isSuccess() {
            return statusCode >= 200 && statusCode < 300;
        }

        /**
         * Null for an empty body, bad JSON, or a top level that is not an object.
         */
        JSONObject json() {
            if (body == null || body.length() == 0) {
                return null;
            }
            try {
                Object value = new JSONTokener(body).nextValue();
                return (value instanceof JSONObject) ? (JSONObject) value : null;
            } catch (JSONException e) {
                return null;
            }
        }
    }

    /**
     * Sends the request with the headers every call carries (Accept, Authorization when there is a
     * token, Accept-Language) and, when given, the JSON body. Null when no answer came.
     */
    private HttpResult send(HttpRequestBase request, String accessToken, JSONObject body) {
        // A new client for every call; finally shuts it down, so no connection is kept between
        // calls.
        HttpClient client = new DefaultHttpClient();
        request.setHeader("Accept", "application/json");
        if (accessToken != null) {
            // Only sent when a token is given, so calls made while signed out go without it.
            request.setHeader("Authorization", String.format("Bearer %s", accessToken));
        }
        request.setHeader("Accept-Language", acceptLanguage);

        try {
            // A body is attached only to requests that can carry one; a GET never sends one.
            if (body != null && request instanceof HttpEntityEnclosingRequestBase) {
                StringEntity entity = new StringEntity(body.toString(), HTTP.UTF_8);
                entity.setContentType("application/json");
                request.setHeader("Content-Type", "application/json");
                ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
            }

            // Blocks until the server answers, so send must run off the main thread, as
            // ServerCall.request does.
            HttpResponse response = client.execute(request);
            HttpResult result = new HttpResult();
            result.statusCode = response.getStatusLine().getStatusCode();
            if (response.getEntity() != null) {
                result.body = new String(EntityUtils.toByteArray(response.getEntity()), "UTF-8");
            }
            // Non-2xx answers are still returned, so callers can read the status and the error
            // body.
            if (!result.isSuccess()) {
                Log.w(TAG, request.getMethod() + " " + request.getURI() + " answered " + result.statusCode + " " + result.body);
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, request.getMethod() + " " + request.getURI() + " failed", e);
            // A null result means no answer arrived, which callers record as status -1.
            return null;
        } finally {
            // Runs after both a normal return and a failure.
            client.getConnectionManager().shutdown();
        }
    }

    private void broadcast(Intent intent) {
        // Listeners in this process only.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * One server call: request() runs in the background and keeps what it read in the call's own
     * fields; finish() applies it on the main thread and sends the broadcasts.
     */
    private abstract class ServerCall extends AsyncTask<Void, Void, Boolean> {
        /**
         * Any exception in request(), JSON errors included, becomes a failed call instead of
         * crashing the task.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                return request();
            } catch (Exception e) {
                Log.e(TAG, "Server call failed", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A null result counts as failure, so finish always gets a plain boolean.
            finish(success != null && success);
        }

        /**
         * Runs on a background thread; it must not touch views and should keep what it reads in
         * the call's own fields.
         */
        protected abstract boolean request() throws Exception;

        /**
         * Runs on the main thread once request() has returned.
         */
        protected abstract void finish(boolean success);
    }
}
