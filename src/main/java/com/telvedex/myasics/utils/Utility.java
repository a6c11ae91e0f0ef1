/*
 * Gathers the static helpers an Android running app uses for session flags, content-provider
 * lookups, and unit, pace, duration and date formatting. Flags and the distance-unit choice come
 * from one private SharedPreferences file that is read fresh on every call, so a unit change shows
 * up in the next formatted string with no cache to reset. Run, lap, plan and plan-message rows are
 * reached through the ContentResolver, with an authority looked up from the app properties each
 * time, and each query helper closes its cursor before returning. Most date helpers read and write
 * "yyyy/MM/dd" strings. When parsing fails they print the stack trace and return a default such as
 * null, false, 0 or the input.
 */
package com.telvedex.myasics.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.obvavik.utils.ApplicoLogger;
import com.telvedex.data.objects.PlanMessageProfile;
import com.telvedex.data.objects.PlanProfile;
import com.telvedex.data.objects.PreviewPlanMessageProfile;
import com.telvedex.data.objects.RunProfile;
import com.telvedex.data.resolver.LapColumns;
import com.telvedex.data.resolver.PlanColumns;
import com.telvedex.data.resolver.PlanMessageColumns;
import com.telvedex.data.resolver.PreviewPlanMessageColumns;
import com.telvedex.data.resolver.RunColumns;
import com.telvedex.myasics.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * The class-wide suppression covers every SimpleDateFormat below that is built without a Locale;
 * those use the device's default locale and time zone. They parse leniently, so an out-of-range
 * month or day rolls into the next month or year instead of failing, and any text after a complete
 * date is ignored.
 */
@SuppressLint("SimpleDateFormat")
public class Utility {
	
	private static final String LOG_TAG = Utility.class.getSimpleName();
	/**
	 * Holds whatever preferences the last caller loaded. Every method that reads it reassigns it
	 * from its own context first, so no value carries over between calls and no setup call is
	 * needed.
	 */
	private static SharedPreferences mPrefs;

    /**
     * Tags that identify which dialog is shown. Enum constants are already Serializable, so they
     * can be put in a Bundle or Intent extra as they are.
     */
    public enum DIALOG_TYPE implements Serializable {
	    LOCATION_NOT_FOUND, GPS_WEAK, RUN_DISTANCE_SHORT, RUN_FINISH_CONFIRM,
        LOGIN_FAIL, LOGIN_COMPLETE, FEEDBACK, SIGNUP_COMPLETE, LOG_A_RUN,
        DATE_PICKED, DISTANCE_PICKER, TIME_PICKED, LOG_REST_REASON, RESET_PASSWORD,
        LOGOUT_CONFIRM, OVERWRITE_EXISTING_PLAN_CONFIRM, CREATE_PLAN_FAILED, PLAN_CANCELLATION_REASON
	}

    public enum DIALOG_LOG_RUN_TYPE implements Serializable {
        NOW, MANUAL, REST
    }

    public enum DIALOG_LOG_REST_TYPE implements Serializable {
        REST, INJURED, BUSY, WEATHER, BAD
    }

    /**
     * Maps content types to their MIME text; toString returns that text, so a constant can be
     * concatenated straight into a header value.
     */
    public enum CONTENT_TYPE {
        JSON("application/json");
        
		private final String stringValue;
		private CONTENT_TYPE(String value) {
			stringValue = value;
		}
		
		@Override
        public String toString(){
			return stringValue;	
		}
	}

    /**
     * Each constant carries the short code stored under PREFS_DISTANCE_UNITS. The unit-aware
     * formatters below compare the stored string, ignoring case, with the MILES code and treat
     * anything else, including a missing key, as kilometers.
     */
    public enum DISTANCE_UNITS {
        KILOMETERS("km"),
        MILES("mi");
		private final String stringValue;
		private DISTANCE_UNITS(String value) {
			stringValue = value;
		}
		
		@Override
        public String toString(){
			return stringValue;	
		}
	}

    public enum DATA_TYPE {
        PRE_FILLED, NOT_FILLED, EDITED, POST_FILLED
    }

	/**
	 * Reads the login flag from the app's private preferences file. An absent key counts as logged
	 * out, and clearUserPreferences removes the key, which resets this to false.
	 */
	public static boolean isUserLoggedin(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);
		return prefs.getBoolean("PREFS_IS_LOGGED_IN", false);
	}

	/**
	 * The plan flag is read only after the login check passes, so a PREFS_HAS_PLAN value left true
	 * while logged out still yields false.
	 */
	public static boolean isUserHasPlan(Context context) {
		if(isUserLoggedin(context)) {
			SharedPreferences prefs = context.getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);
			return prefs.getBoolean("PREFS_HAS_PLAN", false);
		} else
			return false;
	}

	/**
	 * Builds an implicit intent that carries only the action and asks the package manager for
	 * matching activities. MATCH_DEFAULT_ONLY limits the result to activities that declare the
	 * default category, which are the ones startActivity can resolve, so true means at least one
	 * such activity exists.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
	    PackageManager packageManager = context.getPackageManager();
	    Intent intent = new Intent(action);
	    List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    if (resolveInfo.size() > 0) {
	        return true;
	    }
	    return false;
	}
    
	/**
	 * Turns a flat array of alternating keys and values into a query string. A pair whose value is
	 * null is dropped entirely; the first kept pair gets a "?" prefix and later ones get "&". For
	 * {"a","1","b",null,"c","x y"} the result is "?a=1&c=x+y", because URLEncoder writes spaces as
	 * '+'. An empty array, or one where every value is null, yields "".
	 */
	public static String urlEncode(String params[]) {
		String encodedUrl = null;
		
		// Checked before any encoding, so a missing value cannot shift later keys into value
		// positions.
		if (params.length % 2 != 0) {
			throw new IllegalArgumentException("Params must have an even number of elements.");
		}
		
		try {
			encodedUrl = "";
			boolean firstTime = true;
			
			for (int i = 0; i < params.length; i = i + 2) {
				if (params[i + 1] != null) {
					if (firstTime) {
						firstTime = false;
						encodedUrl += "?";
					}
					else {
						encodedUrl += "&";
					}
					
					encodedUrl += URLEncoder.encode(params[i], "UTF-8") + "=" + URLEncoder.encode(params[i + 1], "UTF-8");
				}
			}
			
			// URLEncoder leaves '*' unencoded; this pass over the joined string turns every '*'
			// into "%2A", so key "a*b" with value "1" becomes "?a%2Ab=1".
			encodedUrl = encodedUrl.replace("*", "%2A");
		}
		catch (UnsupportedEncodingException uee) {
			encodedUrl = null;
		}
		
		return encodedUrl;
	}
		
	/**
     * @return true if service is running, false otherwise
     */
    public static boolean isMyServiceRunning(Context context) {
        // Scans the running services the system reports and matches the location service by its
        // fully qualified class name, so renaming or moving that class means the literal here must
        // change too.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.telvedex.myasics.location.LocationService".equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Removes every key in the preferences file, not only the user keys. commit writes
     * synchronously, and the boxed result is true when the write succeeded.
     */
    public static Boolean clearAllPreferences(Context context) {
		mPrefs = context.getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		return editor.clear().commit();
	}
    
    /**
     * Removes a fixed set of account, plan, preview-plan and unit keys and leaves any other key in
     * the file untouched; a new per-user key must be added to this chain to be cleared. Removing
     * PREFS_IS_LOGGED_IN and PREFS_HAS_PLAN makes the two flag readers above return false
     * afterward.
     */
    public static Boolean clearUserPreferences(Context context) {
		mPrefs = context.getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.remove("PREFS_ACCESS_TOKEN")
		      .remove("PREFS_USER_AUTH_TOKEN")
		      .remove("PREFS_CURRENT_PLAN_COURSE_LINK")
		      .remove("PREFS_CURRENT_PLAN_DAYS")
		      .remove("PREFS_CURRENT_PLAN_EVENT_DATE")
		      .remove("PREFS_CURRENT_PLAN_LINK")
		      .remove("PREFS_CURRENT_PLAN_MESSAGE_NAME")
		      .remove("PREFS_CURRENT_PLAN_PACE")
		      .remove("PREFS_CURRENT_PLAN_PREDICTED_TIME_IN_SECONDS")
		      .remove("PREFS_CURRENT_PLAN_TOTAL_DISTANCE")
		      .remove("PREFS_CURRENT_PLAN_TOTAL_RUNS")
		      .remove("PREFS_CURRENT_PLAN_TRAINING_INTENSITY")
		      .remove("PREFS_DISTANCE_UNITS")
		      .remove("PREFS_USER_EMAIL")
		      .remove("PREFS_USER_EMAIL_CONFIRMED")
		      .remove("PREFS_USER_FIRSTNAME")
		      .remove("PREFS_GEAR_LINK")
		      .remove("PREFS_GEAR_WARNING_SHOWN")
		      .remove("PREFS_USER_GENDER")
		      .remove("PREFS_HAS_PLAN")
		      .remove("PREFS_USER_ID")
		      .remove("PREFS_IS_LOGGED_IN")
		      .remove("PREFS_USER_LAST_DOWNLOADED_PLAN_LINK")
		      .remove("PREFS_USER_LASTNAME")
		      .remove("PREFS_USER_PLAN_COURSE")
		      .remove("PREFS_PLAN_LINK")
		      .remove("PREFS_PREVIEW_PLAN_AGE")
		      .remove("PREFS_PREVIEW_PLAN_COURSE_CODE")
		      .remove("PREFS_PREVIEW_PLAN_COURSE_LINK")
		      .remove("PREFS_PREVIEW_PLAN_CURRENT_TIME")
		      .remove("PREFS_PREVIEW_PLAN_DAYS")
		      .remove("PREFS_PREVIEW_PLAN_EVENT_DATE")
		      .remove("PREFS_PREVIEW_PLAN_EXPERIENCE_LEVEL_FOR_MINIMUM_START_DATE")
		      .remove("PREFS_PREVIEW_PLAN_EXPERIENCE_LEVEL_FOR_PLAN_CREATION")
		      .remove("PREFS_PREVIEW_PLAN_GENDER")
		      .remove("PREFS_PREVIEW_PLAN_PREDICTED_TIME_IN_SECONDS")
		      .remove("PREFS_PREVIEW_PLAN_SLIDE")
		      .remove("PREFS_PREVIEW_PLAN_TRAINING_INTENSITY")
		      .remove("PREFS_PROFILE_LINK")
		      .remove("PREFERENCES_RATE_LATER")
		      .remove("PREFS_USER_RUN_DISTANCE")
		      .remove("PREFS_RUNS_LINK")
		      .remove("PREFS_USER_USERNAME");  
		// commit blocks until the removals are written and reports success, so a caller can rely
		// on the cleared state once this returns true.
		return editor.commit();
	}
    
    /**
     * Deletes, from both the run table and the lap table, every row whose sync column is not 0, so
     * only rows with sync equal to 0 are kept. The value is bound as the string "0", and each call
     * looks up the provider authority again.
     */
    public static void clearUnsyncedRuns(Context context) {
        context.getContentResolver().delete(RunColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")),
                "sync != ?",
                new String[] { String.valueOf(0) });
        
        context.getContentResolver().delete(LapColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")),
                "sync != ?",
                new String[] { String.valueOf(0) });
        
    }
    
    /**
     * True only when a default network exists and reports itself both available and connected. A
     * null active network, as in airplane mode, gives false without reaching the later checks.
     */
    public static boolean isInternetConnected(Context ctx) {
    	ConnectivityManager connectivityMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    	return connectivityMgr.getActiveNetworkInfo() != null
    			&& connectivityMgr.getActiveNetworkInfo().isAvailable()
    			&& connectivityMgr.getActiveNetworkInfo().isConnected();
    }

    public static String[] myAsicsURLHandler(String longUrl) {
    	String[] emailAuthCombo = new String[2];
    	String text = Uri.decode(longUrl);
					String delims = "[:/@]+";
					String[] tokens = text.split(delims);
					emailAuthCombo[0] = tokens[1] + "@" + tokens[2];
					emailAuthCombo[1] = tokens[3];
					ApplicoLogger.d("email", emailAuthCombo[0]);
					
    	return emailAuthCombo;
    }
    
    @SuppressLint("NewApi")
	public static int[] getScreenWidth(Activity context) {
    	int[] dims = new int[2];
		Point size = new Point();
    	WindowManager w = context.getWindowManager();
    	
    	if (Build.VERSION.SDK_INT >= 11) {
    		w.getDefaultDisplay().getSize(size);
    		dims[0] = size.x;
    		dims[1] = size.y;
    	} 
    	else {
    		Display d = w.getDefaultDisplay();
    		dims[0] = d.getWidth();
    		dims[1] = d.getHeight();
    	}
    	return dims;
    }
    
    public static float convertKMToMiles (float km) {
    	// 0.621371 is miles per kilometer, so 10 km becomes about 6.21371.
    	return km * 0.621371f;
    }
    
    public static float convertMinKmToMiles (float km) {
    	// Multiplying by 1.609344, the kilometers in a mile, turns a per-kilometer quantity into a
    	// per-mile one: a pace of 5 minutes per kilometer becomes about 8.047 minutes per mile.
    	return km * 1.609344f;
    }
    
    @SuppressLint("DefaultLocale")
	public static String convertSecondsToMMSS(Long seconds) {
    	// Builds the pattern "%02d", which both parts share.
    	String format = String.format("%%0%dd", 2);  
    	String secondsFixed = String.format(format, seconds % 60);  
    	String minutes = String.format(format, seconds / 60);
    	return minutes + ":" + secondsFixed;
    }
    
    @SuppressLint("DefaultLocale")
	public static String convertLongToHHMMSS(Long milliseconds) {
    	String format = String.format("%%0%dd", 2);

    	Long seconds = milliseconds / 1000;
		String secondsFixed = String.format(format, seconds % 60);
		String minutes = String.format(format, (seconds % 3600) / 60 );
		String hours = String.format(format, seconds / 3600);

    	
    	return hours + ":" + minutes + ":" + secondsFixed;
    }
    
    @SuppressLint("DefaultLocale")
	public static String convertFloatToHHMMSS(float milliseconds) {
    	// The built pattern is "%02.000000f". Its precision parses as zero, so each floored part
    	// prints as a whole number padded to two digits, like "%02d" elsewhere.
    	String format = String.format("%%0%ff", 2.0f);

    	// Float division keeps the fraction, so each part is floored before formatting; 3,725,900
    	// ms gives 3725.9 s and still prints "01:02:05".
    	float seconds = milliseconds / 1000;
		String secondsFixed = String.format(format, Math.floor(seconds % 60));
		String minutes = String.format(format, Math.floor((seconds % 3600) / 60 ));
		String hours = String.format(format, Math.floor(seconds / 3600));

    	
    	return hours + ":" + minutes + ":" + secondsFixed;
    }
    
    @SuppressLint("DefaultLocale")
	public static String convertFloatSecondsToMMSS(Float seconds) {
    	String format = String.format("%%0%dd", 2);  
    	String secondsFixed = String.format(format, (long) (seconds % 60));  
    	String minutes = String.format(format, (long) (seconds / 60));
    	return minutes + ":" + secondsFixed;
    }
    
    /**
     * Parses in UTC, so the result is the millisecond instant of midnight UTC at the start of that
     * day, whatever the device time zone.
     */
    public static Long convertDateToMillis(String date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date dateToConvert = null;
		try {
			dateToConvert = sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// If parsing fails, null is returned, as the other date helpers here do.
		return dateToConvert != null ? dateToConvert.getTime() : null;
    }
    
    @SuppressLint("ParserError")
	public static String[] parsePlanPaces(String pacesString, boolean isKilometers) {
    	String[] paces = pacesString.split(",");
    	for (int i = 0; i < paces.length ; i++) {
    		if (isKilometers) {
	    		paces[i] = Utility.convertSecondsToMMSS(Math.round(Float.valueOf(paces[i]) * 1.609344));
    		} else {
    	    	paces[i] = Utility.convertSecondsToMMSS(Long.valueOf(paces[i]));
    		}
    	}
    	
    	return paces;
    }
    
    /**
     * Rounds by formatting with "##.#" and parsing the text back. US symbols keep '.' as the
     * decimal separator whatever the device locale, and the pattern has no grouping, so
     * Float.valueOf can read the text. DecimalFormat rounds half-even by default: 3.14159 gives
     * "3.1", and extra integer digits are kept, so 1234.56 gives 1234.6.
     */
    public static float toOneDecimalPlaces(float value) {
    	    	
    	ApplicoLogger.d("toOneDecimalPlaces", String.valueOf(value));
        DecimalFormat df = new DecimalFormat("##.#", new DecimalFormatSymbols(Locale.US));
		float temp = 0;
		try {
			temp = Float.valueOf(df.format((double) value));
		} catch (NumberFormatException e) {
			temp = Float.valueOf(df.format(replaceDecimalWithComma(value)));
		}
    	return temp;
    }
    
    /**
     * The same round trip with two decimals, so 6.21371 gives "6.21". Rounding works on the
     * float's exact binary value: 2.675 is stored slightly below that value and gives 2.67.
     */
    public static float toTwoDecimalPlaces(float value) {
    	ApplicoLogger.d("toOneDecimalPlaces", String.valueOf(value));
        DecimalFormat df = new DecimalFormat("##.##", new DecimalFormatSymbols(Locale.US));
    	float temp = 0;
    	try {
    		temp = Float.valueOf(df.format((double) value));
    	} catch (NumberFormatException e) {
    		temp = Float.valueOf(df.format(replaceDecimalWithComma(value)));
    	}
    	return temp;      
    }

    
    /**
     * Takes a double, but the rounded text is parsed back as a float, so the result has float
     * precision.
     */
    public static float toTwoDecimalPlaces(double value) {
    	ApplicoLogger.d("toOneDecimalPlaces", String.valueOf(value));
        DecimalFormat df = new DecimalFormat("##.##", new DecimalFormatSymbols(Locale.US));
    	float temp = 0;
    	try {
    		temp = Float.valueOf(df.format(value));
    	} catch (NumberFormatException e) {
    		temp = Float.valueOf(df.format(replaceDecimalWithComma(value)));
    	}
    	return temp;     
    }
    
    public static float replaceDecimalWithComma(float value) {
    	String temp = String.valueOf(value);
    	float retVal = 0.0f;
    	if (temp.contains(",")) {
    		retVal = Float.valueOf(temp.replace(",", "."));
    	}
    	return retVal;
    }
    
    public static double replaceDecimalWithComma(double value) {
    	String temp = String.valueOf(value);
    	double retVal = 0.0f;
    	if (temp.contains(",")) {
    		retVal = Float.valueOf(temp.replace(",", "."));
    	}
    	return retVal;
    }
    
    public static String getRunDurationPrettyString(Context context, double distanceInMeters, double paceInSecondsPerKilometer) {
		mPrefs = context.getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);
		
		String duration;
		// A missing unit preference defaults to the kilometers code, so only a stored miles code,
		// in any letter case, takes the first branch. The long casts truncate toward zero.
		if (mPrefs.getString("PREFS_DISTANCE_UNITS", DISTANCE_UNITS.KILOMETERS.stringValue).equalsIgnoreCase(DISTANCE_UNITS.MILES.stringValue)) {
			duration = convertLongToHHMMSS((long) Double.parseDouble(String.valueOf(distanceInMeters * paceInSecondsPerKilometer * 60000.0)));
		} else {
			float milesFloat = Utility.convertKMToMiles((float) distanceInMeters);
			duration = convertLongToHHMMSS((long) Double.parseDouble(String.valueOf(milesFloat * (1.609344f * paceInSecondsPerKilometer) * 60000.0)));
		}
		return duration;
		
	}
    
    /**
     * Splits a pace in decimal minutes into whole minutes and seconds, truncating both: 5.5 gives
     * "5:30" and 5.999 gives "5:59". Seconds are zero-padded to two digits; minutes are not.
     */
    public static String convertPacetoString(float pace) {
    	int seconds = (int) ((pace - Math.floor(pace)) * 60);
    	int minutes = (int) pace;
    	String secondsString = String.valueOf(seconds);
    	if (seconds < 10) {
    		secondsString = "0" + String.valueOf(seconds);
    	}
    	String paceString = String.valueOf(String.valueOf(minutes)) + ":" + secondsString;
    	return paceString;
    }

	/**
	 * Replaces every '-' with '/', turning the dashed "yyyy-MM-dd" form into the form most parsers
	 * in this class expect; convertBackDateString reverses it.
	 */
	public static String convertDateString(String date) {
		date = date.replace("-", "/");
		return date;

	}

	public static String convertBackDateString(String date) {
		date = date.replace("/", "-");
		return date;

	}
	
	/**
	 * Looks up a run by exact equality on the timestamp column, so the string must match the
	 * stored text character for character. When several rows match, the loop keeps the last one
	 * the cursor yields; when none match, null is returned. The finally block closes the cursor on
	 * the early return as well.
	 */
	public static RunProfile getRunForDate(Context context, String runDateString) {
		RunProfile prof = null;
		
		Cursor c = context.getContentResolver().query(RunColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")),
				null,
				"timestamp = ?",
				new String[] { runDateString },
				null);
		try {	
			if (c.getCount() == 0)
				return prof;
			while (c.moveToNext()) {
				prof = RunProfile.createRunfromCursor(c);
			}
		} finally {
			c.close();
		}
		
		return prof;
	}
	
	/**
	 * True when at least one run row has exactly this timestamp string; the contents of the row
	 * are not checked.
	 */
	public static boolean isRunCompleteForDate(Context context, String todaysDateString) {
		
		ApplicoLogger.d(LOG_TAG,"isRunCompleteForDay(): Run Date String = " + todaysDateString);

		boolean todaysRunComplete = false;
		Cursor c = context.getContentResolver().query(RunColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")),
				null,
				"timestamp = ?",
				new String[] { todaysDateString },
				null);
		try {	
			if (c != null && c.getCount() >= 1) {
				todaysRunComplete = true;
				ApplicoLogger.d(LOG_TAG,"isRunCompleteForDay():  = TRUE");
			} else {
				ApplicoLogger.d(LOG_TAG,"isRunCompleteForDay():  = FALSE");
			}
		} finally {
			c.close();
		}
		
		return todaysRunComplete;
	}
	
	/**
	 * Uses the same lookup pattern as getRunForDate, on the plan table's date column: null when
	 * nothing matches, and the last match when several do.
	 */
	public static PlanProfile getPlanByDate(Context context, String planDate) {
		PlanProfile prof = null;
		
		Cursor c = context.getContentResolver().query(PlanColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")),
				null,
				"date = ?",
				new String[] { planDate },
				null);
		try {	
			if (c.getCount() == 0)
				return prof;
			while (c.moveToNext()) {
				prof = PlanProfile.createPlanfromCursor(c);
			}
		} finally {
			c.close();
		}
		
		return prof;
	}
	
	/**
	 * get a single {@link com.telvedex.data.objects.PlanMessageProfile} from the entire set. 
	 */
	public static PlanMessageProfile getPhase(Context context, String phaseCode) {
		// Returns null for an unknown tag; when the tag appears more than once, the last row read
		// wins.
		PlanMessageProfile pmpr = null;
		ApplicoLogger.d(LOG_TAG,"getPhase for phaseCode = " + phaseCode);

		Cursor c = context.getContentResolver().query(PlanMessageColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")),
				null,
				"PLAN_MESSAGE_TAG = ?",
				new String[] { phaseCode },
				null);
		try {	
			if (c.getCount() == 0)
				return pmpr;
			while (c.moveToNext()) {
				pmpr = PlanMessageProfile.createMessageFromCursor(c);
			}
		} finally {
			c.close();
		}
		
		return pmpr;
	}
	
	/**
	 * get a single {@link com.telvedex.data.objects.PlanMessageProfile} from the entire set. 
	 */
	public static PlanMessageProfile getMenu(Context context, String menuCode) {
		// Runs the same tag query as getPhase, so both return the same row for the same code.
		PlanMessageProfile pmpr = null;
		
		Cursor c = context.getContentResolver().query(PlanMessageColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")),
				null,
				"PLAN_MESSAGE_TAG = ?",
				new String[] { menuCode },
				null);
		try {	
			if (c.getCount() == 0)
				return pmpr;
			while (c.moveToNext()) {
				pmpr = PlanMessageProfile.createMessageFromCursor(c);
			}
		} finally {
			c.close();
		}
		
		return pmpr;
	}
	
	/**
	 * get a single {@link com.telvedex.data.objects.PreviewPlanMessageProfile} from the preview plan message set. 
	 */
	public static PreviewPlanMessageProfile getPreviewPhase(Context context, String phaseCode) {
		// Queries the preview plan message table, which is separate from the one getPhase reads,
		// with the same null and last-row rules.
		PreviewPlanMessageProfile pmpr = null;
		
		Cursor c = context.getContentResolver().query(PreviewPlanMessageColumns.getCONTENT_URI(PropertiesUtil.getProperty(context, "app.authority")),
				null,
				"PLAN_MESSAGE_TAG = ?",
				new String[] { phaseCode },
				null);
		try {	
			if (c.getCount() == 0)
				return pmpr;
			while (c.moveToNext()) {
				pmpr = PreviewPlanMessageProfile.createMessageFromCursor(c);
			}
		} finally {
			c.close();
		}
		
		return pmpr;
	}

	/**
	 * Reformats a "yyyy/MM/dd" string into the SHORT date style of the locale in the context's
	 * configuration; in Locale.US that style prints month, day and a two-digit year. If parsing
	 * fails, origDate is never reassigned, so the input comes back unchanged.
	 */
	public static String convertDateFormat(String origDate, Context context) {
		try {
			Locale current = context.getResources().getConfiguration().locale;
			Calendar cal = Calendar.getInstance(current);
			SimpleDateFormat df1 = new SimpleDateFormat("yyyy/MM/dd", current);
			cal.setTime(df1.parse(origDate));
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, current);
			origDate = dateFormat.format(cal.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return origDate;

	}
	
	/**
	 * Reads the dashed "yyyy-MM-dd" form and formats it with Android's medium date format, which
	 * follows the user's date settings. The output starts out as the input, so a parse failure
	 * returns the input unchanged.
	 */
	public static String convertDateFormatToShortMonth(String input, Context context) {
		String output = input;
		try {
			Locale current = context.getResources().getConfiguration().locale;
			SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd", current);
			
			DateFormat resultDateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
			
			output = resultDateFormat.format(df1.parse(input));
		} catch (ParseException e) {
			e.printStackTrace();
			ApplicoLogger.e(LOG_TAG, e.getMessage());
		}
		return output;

	}

	@SuppressLint("SimpleDateFormat")
	public static String getNextDay(String prevDateString) {
		SimpleDateFormat  sdf = new SimpleDateFormat ("yyyy/MM/dd");
        String newDateString = null;
		Calendar c = Calendar.getInstance();
		try {
			Date prevPlanDate = sdf.parse(prevDateString);
			c.setTime(prevPlanDate);
			c.add(Calendar.DATE, 1);
			newDateString = sdf.format(c.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
        
		return newDateString;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String getPreviousDay(String currentDay) {
		SimpleDateFormat  sdf = new SimpleDateFormat ("yyyy/MM/dd");
        String previousDateString = null;
		Calendar c = Calendar.getInstance();
		try {
			Date currentPlanDate = sdf.parse(currentDay);
			c.setTime(currentPlanDate);
			c.add(Calendar.DATE, -1);
			previousDateString = sdf.format(c.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
        
		return previousDateString;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String getXDaysBack(String currentDay, int dayOffset) {
		SimpleDateFormat  sdf = new SimpleDateFormat ("yyyy/MM/dd");
        String previousDateString = null;
		Calendar c = Calendar.getInstance();
		try {
			Date currentPlanDate = sdf.parse(currentDay);
			c.setTime(currentPlanDate);
			c.add(Calendar.DATE, -dayOffset);
			previousDateString = sdf.format(c.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
        
		return previousDateString;
	}
	
	
	@SuppressLint("SimpleDateFormat")
	public static Boolean compareDates(String prevDate, String nextDate) {
		boolean isBefore = false;
		SimpleDateFormat  sdf = new SimpleDateFormat ("yyyy/MM/dd");
		try {
			Date prevPlanDate = sdf.parse(prevDate);
			Date nextPlanDate = sdf.parse(nextDate);
			isBefore = (prevPlanDate.equals(nextPlanDate)) ? true : false;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return isBefore;
	}

	@SuppressLint("SimpleDateFormat")
	public static boolean isDateBefore(String prevDate, String nextDate) {
		boolean isBefore = false;
		SimpleDateFormat  sdf = new SimpleDateFormat ("yyyy/MM/dd");
		try {
			Date prevPlanDate = sdf.parse(prevDate);
			Date nextPlanDate = sdf.parse(nextDate);
			isBefore = (prevPlanDate.before(nextPlanDate)) ? true : false;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return isBefore;
	}
	
	@SuppressLint("SimpleDateFormat") 
	public static String getTodaysDatePrettyString() {
		SimpleDateFormat  sdf = new SimpleDateFormat ("yyyy/MM/dd");
        String todaysDateString = null;
		Calendar c = Calendar.getInstance();
		todaysDateString = sdf.format(c.getTime());
		return todaysDateString;
	}
	
	/**
	 * Strictly after: equal days and parse failures both give false.
	 */
	public static Boolean isDateAfter(String prevDate, String nextDate) {
		boolean isAfter = false;
		SimpleDateFormat  sdf = new SimpleDateFormat ("yyyy/MM/dd");
		try {
			Date prevPlanDate = sdf.parse(prevDate);
			Date nextPlanDate = sdf.parse(nextDate);
			isAfter = (prevPlanDate.after(nextPlanDate)) ? true : false;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return isAfter;
	}

	@SuppressLint("SimpleDateFormat")
    public static Boolean isDateCurrentOrPast(String runDateString) {
		Boolean doesRunDateMatchToday = false;
		SimpleDateFormat  sdf = new SimpleDateFormat ("yyyy/MM/dd");
		try {
			Date runDate = sdf.parse(runDateString);
			Date todayDate = Calendar.getInstance().getTime();
		  int comparison = runDate.compareTo(todayDate);
		  if (comparison <= 0) {
			  doesRunDateMatchToday = true;
		  }
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return doesRunDateMatchToday;
    }
	
	/**
	 * Compares the two arguments with each other, not with the clock; true only when both parse to
	 * the same day.
	 */
	public static Boolean isDateToday(String prevDate, String nextDate) {
		boolean isToday = false;
		SimpleDateFormat  sdf = new SimpleDateFormat ("yyyy/MM/dd");
		try {
			Date prevPlanDate = sdf.parse(prevDate);
			Date nextPlanDate = sdf.parse(nextDate);
		  int comparison = prevPlanDate.compareTo(nextPlanDate);
		  if (comparison == 0) {
			  isToday = true;
		  } else {
			  isToday = false;
		  }
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return isToday;
	}
	
	/**
	 * 
	 * @param month - a 0 to 11 month value e.g. November would be 10
	 */
	public static int getDaysInMonth(int month, int year) {
		// Day-of-month is set to 1 before the month so that today's day cannot spill over: on the
		// 31st, moving to a 30-day month would otherwise roll the lenient calendar into the next
		// month. February of a leap year gives 29.
		Calendar mycal = Calendar.getInstance(); 
		mycal.set(Calendar.DATE, 1);
		mycal.set(Calendar.YEAR, year);
		mycal.set(Calendar.MONTH, month);
		ApplicoLogger.d(LOG_TAG, "days in month requested for: month = " + month + " ,year = " + year);
		ApplicoLogger.d(LOG_TAG, "days in month result = " + mycal.getActualMaximum(Calendar.DAY_OF_MONTH));

		
		return mycal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Counts the grid cells before the given date in a Monday-first month view: the days of its
	 * month that come before it, plus the empty cells before the month's first day. For the 10th
	 * of a month that starts on a Wednesday this is 9 + 2 = 11. A parse failure returns 0.
	 */
	public static int getTrailingDays(String currentMonthBeginning) {
		ApplicoLogger.d(LOG_TAG, "getTrailingDays " + currentMonthBeginning);
		int trailingDays = 0;
		
		SimpleDateFormat  sdf = new SimpleDateFormat ("yyyy/MM/dd");
		try {
			Date currentDate = sdf.parse(currentMonthBeginning);
			Calendar mycal = Calendar.getInstance(); 
			mycal.setTime(currentDate);

			int missingInSameMonth = mycal.get(Calendar.DATE) - 1;
			trailingDays = missingInSameMonth;
			ApplicoLogger.d(LOG_TAG, "number of missing days in same month = " + trailingDays);
			// setFirstDayOfWeek does not change the DAY_OF_WEEK numbering, which stays Sunday = 1;
			// the Monday-first layout comes entirely from the formula below.
			mycal.setFirstDayOfWeek(Calendar.MONDAY);
			mycal.set(Calendar.DATE, 1);
			// DAY_OF_WEEK is 1 for Sunday. For a month starting Wednesday (4), (4 - 1 + 6) % 7 = 2
			// slots come before it in a Monday-first row. A Sunday start gives 6.
			int currentWeekDay = mycal.get(Calendar.DAY_OF_WEEK) - 1;
			
			int missingFromPreviousMonth = (currentWeekDay + 6) % 7;
			trailingDays += missingFromPreviousMonth;
			ApplicoLogger.d(LOG_TAG, "final number of missing days = " + trailingDays);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return trailingDays;
	}
	
	/**
	 * Counts the grid cells after the given date in a Monday-first month view: the rest of its
	 * month, plus the cells after the month's last day up to Sunday. For the 25th of a 30-day
	 * month that ends on a Monday this is 5 + 6 = 11. A parse failure returns 0.
	 */
	public static int getLeadingDays(String currentMonthBeginning) {
		ApplicoLogger.d(LOG_TAG, "getLeadingDays " + currentMonthBeginning);
		int leadingDays = 0;
		
		SimpleDateFormat  sdf = new SimpleDateFormat ("yyyy/MM/dd");
		try {
			Date currentDate = sdf.parse(currentMonthBeginning);
			Calendar mycal = Calendar.getInstance(); 
			mycal.setTime(currentDate);

			int missingInSameMonth = mycal.getActualMaximum(Calendar.DAY_OF_MONTH) - mycal.get(Calendar.DATE);
			leadingDays = missingInSameMonth;
			ApplicoLogger.d(LOG_TAG, "number of missing days in same month = " + leadingDays);
			mycal.setFirstDayOfWeek(Calendar.MONDAY);
			mycal.set(Calendar.DATE, mycal.getActualMaximum(Calendar.DAY_OF_MONTH));
			int currentWeekDay = mycal.get(Calendar.DAY_OF_WEEK);
			
			// Uses the weekday of the month's last day, filling up to Sunday in a Monday-first
			// row. For a Saturday (7) the result is 1.
			int missingFromPreviousMonth = (8 - currentWeekDay) % 7;
			leadingDays += missingFromPreviousMonth;
			ApplicoLogger.d(LOG_TAG, "final number of missing days = " + leadingDays);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return leadingDays;
	}
	
	
	/**
	 * Returns Date.compareTo of lastDay against today, which is -1, 0 or 1 depending on their
	 * order. The starting value 1 is kept when either string fails to parse.
	 */
	public static int getDateDistance(String today, String lastDay) {
		int dateDistance = 1;
		SimpleDateFormat  sdf = new SimpleDateFormat ("yyyy/MM/dd");
		try {
			Date runDateDate = sdf.parse(lastDay);
			Date todayDate = sdf.parse(today);
		  int comparison = runDateDate.compareTo(todayDate);
		  dateDistance = comparison;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dateDistance;
	}
	
	/**
	 * Parses the input and each entry's date with the caller's pattern and returns the index of
	 * the first exact match. Otherwise it returns the index with the smallest absolute gap in
	 * milliseconds; the strict comparison keeps the earlier index on ties. Entries that fail to
	 * parse are skipped, and an empty list or unparsable input gives 0. For an input two days
	 * after entry 0 and one day before entry 1, the result is 1.
	 */
	public static int getClosestDate(String dateformat, String inputDate, List<PlanProfile> days) {
		long condition = Long.MAX_VALUE;  
		int position = 0; 
		int closest = 0;
		Date runDateDate;
		// An invalid pattern throws IllegalArgumentException here, before any parsing.
		SimpleDateFormat  sdf = new SimpleDateFormat (dateformat);
		try {
			runDateDate = sdf.parse(inputDate);
		} catch (ParseException e1) {
			e1.printStackTrace();
			return position;
		}
		for(int i=0;i<days.size();i++)  
	    {
			Date planDate;
			try {
				planDate = sdf.parse(days.get(i).getDate());
				// The difference is in milliseconds; an exact match returns its index at once.
				long result = Math.abs(runDateDate.getTime() - planDate.getTime());
				 if(result==0){  
			          position=i;
			          return position; 
			          
			     }else if(result<condition){
			    	 condition = result;
			    	 closest = i;

			     }  
			} catch (ParseException e) {
				e.printStackTrace();
			} 
	    }  
		// no exact match: the index of the closest date, or 0 if none was found
		 if (condition == Long.MAX_VALUE) {
			 closest = 0;
		 }
		 // When there is no match, the return value is the list position of the closest date
		 // (0 if no date parsed).
		 position = closest;
	     
		return position;
	}
	
	
	/**
	 * Returns the process-wide default locale and ignores the context, unlike the helpers here
	 * that read the locale from the context's resource configuration.
	 */
	public static Locale getUserLocale(Context context) {
		return Locale.getDefault();
	}
	
	/**
	 * Reports whether the GPS provider is switched on in the location settings; it says nothing
	 * about whether a fix is available.
	 */
	public static Boolean validateGpsEnabled(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
		if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
		    ApplicoLogger.w("service", "gps is not activated. throwing exception");
		    return false;
		} else {
			return true;
		}
	}
	
	/**
	 * The same check for the network location provider.
	 */
	public static Boolean validateNetworkEnabled(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
		if ( !manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ) {
		    ApplicoLogger.w("service", "gps is not activated. throwing exception");
		    return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Converts milliseconds to minutes and divides by the distance, giving minutes per distance
	 * unit: 1,500,000 ms over 5.0 gives 25 / 5 = 5.0. Any distance under 0.01, including negative
	 * values, yields 0.
	 */
	public static float calculateTotalPace(long time, float distance) {
		float pace;
		if (distance < 0.01) {
			// Prevent dividing by zero or let pace jump to huge numbers
			pace = 0;
		} else {
			float fTime = (time / 60000f);
			ApplicoLogger.d("TIME INNER", String.valueOf(fTime));
			pace = fTime / distance;
		}
		return pace;
	}
	
	/**
	 * densityDpi / 160 is the scale from density-independent pixels, so on a 320 dpi screen 10 dp
	 * gives 20 px.
	 */
	public static float convertDpToPixel(float dp, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}
	
	/**
	 * The inverse of convertDpToPixel with the same scale: 20 px on a 320 dpi screen gives 10 dp.
	 */
	public static float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}
	
	/**
	 * Formats today in the MEDIUM style of the configuration locale while a FieldPosition records
	 * where the month text lands, then overwrites that span with the full month name. In Locale.US
	 * the MEDIUM style abbreviates the month, so the abbreviation becomes the full name.
	 * getMonthFromInt reads month names from the default locale, not from the configuration
	 * locale.
	 */
	public static String getDateForPlanLabel(Context context) {
		StringBuffer sb = new StringBuffer();
		Locale current = context.getResources().getConfiguration().locale;
		Calendar cal = Calendar.getInstance();
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, current);
		FieldPosition monthPos = new FieldPosition(DateFormat.MONTH_FIELD);
		StringBuffer buf = dateFormat.format(cal.getTime(), sb, monthPos);
		buf.replace(monthPos.getBeginIndex(), monthPos.getEndIndex(), Utility.getMonthFromInt(cal.get(Calendar.MONTH)));
		String res = buf.toString();
		return res;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String getRunDate(Context context, String date) {
		Locale current = context.getResources().getConfiguration().locale;
		DateFormat shortDate = DateFormat.getDateInstance(DateFormat.SHORT, current);
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(shortDate.parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		SimpleDateFormat outFormat = new SimpleDateFormat("yyyy/MM/dd");
		String res = outFormat.format(cal.getTime());
		return res;
	}
	
	/**
	 * Parses a SHORT-style date as getRunDate does, then builds the same full-month label as the
	 * no-argument overload; an unparsable string yields today's label.
	 */
	public static String getDateForPlanLabel(Context context, String date) {
		Locale current = context.getResources().getConfiguration().locale;
		DateFormat shortDate = DateFormat.getDateInstance(DateFormat.SHORT, current);
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(shortDate.parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		StringBuffer sb = new StringBuffer();
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, current);
		FieldPosition monthPos = new FieldPosition(DateFormat.MONTH_FIELD);
		StringBuffer buf = dateFormat.format(cal.getTime(), sb, monthPos);
		buf.replace(monthPos.getBeginIndex(), monthPos.getEndIndex(), Utility.getMonthFromInt(cal.get(Calendar.MONTH)));
		String res = buf.toString();
		ApplicoLogger.d("DATE", res);
		return res;
	}
	
	@SuppressWarnings("unused")
	public static String getTodaysDate(Context context) {
		Locale current = context.getResources().getConfiguration().locale;
		Calendar cal = Calendar.getInstance();
		StringBuffer sb = new StringBuffer();
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, current);
		FieldPosition yearPos = new FieldPosition(DateFormat.YEAR_FIELD);
		StringBuffer buf = dateFormat.format(cal.getTime(), sb, yearPos);
		buf.replace(yearPos.getBeginIndex(), yearPos.getEndIndex(), String.valueOf(cal.get(Calendar.YEAR)));
		String res = buf.toString();
		return res;
	}
	
	/**
	 * DateFormatSymbols.getMonths returns 13 entries to allow for 13-month calendars, so the guard
	 * below keeps to the twelve Gregorian months. Names come from the default locale, and
	 * out-of-range input returns "invalid".
	 */
	public static String getMonthFromInt(int month) {
		String monthString = "invalid";
		
		DateFormatSymbols dfs = new DateFormatSymbols();
		String[] months = dfs.getMonths();
		
		// 11 is the last value accepted
		if (month >= 0 && month <=11 ) {
			monthString = months[month];
		}
		
		return monthString;
	}
	
	/**
	 * Splits on the colon string resource, which split treats as a regex, and expects the parts in
	 * "hh:mm:ss" order: "01:02:05" gives 3,600,000 + 120,000 + 5,000 = 3,725,000 ms. Fewer than
	 * three parts throws ArrayIndexOutOfBoundsException, and non-numeric parts throw
	 * NumberFormatException. The products are computed as int, so an hours value above 596 wraps
	 * before it is widened to long.
	 */
	public static long convertHHMMSSToLong(String hhmmss, Context context) {
		String[] temp = hhmmss.split(context.getString(R.string.colon));
		long seconds = Long.parseLong(String.valueOf(Integer.valueOf(temp[2]) * 1000));
		long minutes = Long.parseLong(String.valueOf(Integer.valueOf(temp[1]) * 60000));
		long hours = Long.parseLong(String.valueOf(Integer.valueOf(temp[0]) * 3600000));
		
		ApplicoLogger.d("SECONDS", String.valueOf(seconds));
		ApplicoLogger.d("MINUTES", String.valueOf(minutes));
		ApplicoLogger.d("HOURS", String.valueOf(hours));
		return hours + minutes + seconds;
	}
	
	/**
	 * Returns the distance as a number rounded to two decimals in the preferred unit, with no
	 * label; a missing preference falls back to kilometers.
	 */
	public static double convertMetersToPreferredUnitsPretty(Context context, double distanceInMeters) {
		mPrefs = context.getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);
		if (mPrefs.getString("PREFS_DISTANCE_UNITS", Utility.DISTANCE_UNITS.KILOMETERS.toString()).equalsIgnoreCase(Utility.DISTANCE_UNITS.MILES.stringValue)) {
			return convertMetersToMilesPretty(distanceInMeters);
		} else {
			return convertMetersToKilometersPretty(distanceInMeters);
		}
	}

    /**
     * Makes the same unit choice but returns text, using the user locale's decimal separator and
     * followed by a space and a lowercased unit label from resources. "#.##" drops trailing zeros,
     * so in Locale.US 1500 m gives "1.5" and 2000 m gives "2" before the kilometer label.
     */
    public static String convertMetersToPreferredUnitsPrettyString(Context context, double distanceInMeters) {
		mPrefs = context.getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);
		if (mPrefs.getString("PREFS_DISTANCE_UNITS", Utility.DISTANCE_UNITS.KILOMETERS.toString()).equalsIgnoreCase(Utility.DISTANCE_UNITS.MILES.stringValue)) {
			return convertMetersToMilesPrettyString(context, distanceInMeters);
		} else {
			return convertMetersToKilometersPrettyString(context, distanceInMeters);
		}
	}
	
	private static double convertMetersToMilesPretty(double distanceInMeters) {
		// 0.000621371 is miles per meter, so 5000 m gives 3.106855, which rounds to 3.11.
		double rawMiles = distanceInMeters * 0.000621371;
		// Unlike the String variants below, this format uses US symbols, so Double.valueOf can
		// read the formatted text back.
		DecimalFormat twoDForm = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
		return Double.valueOf(twoDForm.format(rawMiles));
	}
	
	private static double convertMetersToKilometersPretty(double distanceInMeters) {
		// 0.001 converts meters to kilometers, so 1234 m gives 1.234, which is formatted to
		// "1.23".
		double rawKilometers = distanceInMeters * 0.001;
		DecimalFormat twoDFormat = new DecimalFormat("#.##");
		return Double.valueOf(twoDFormat.format(rawKilometers));
	}
	
	private static String convertMetersToMilesPrettyString(Context context, double distanceInMeters) {
		double rawMiles = distanceInMeters * 0.000621371;
		Locale userLocale = Utility.getUserLocale(context);
		DecimalFormatSymbols symbols =
        new DecimalFormatSymbols(userLocale);
		DecimalFormat twoDFormat = new DecimalFormat("#.##", symbols);
		return String.valueOf(String.valueOf(twoDFormat.format(rawMiles))) + " " + context.getString(R.string.mi_text).toLowerCase(Utility.getUserLocale(context));
	}
	
	private static String convertMetersToKilometersPrettyString(Context context, double distanceInMeters) {
		double rawKilometers = distanceInMeters * 0.001;
		Locale userLocale = Utility.getUserLocale(context);
		DecimalFormatSymbols symbols =
        new DecimalFormatSymbols(userLocale);
		DecimalFormat twoDFormat = new DecimalFormat("#.##", symbols);
		return String.valueOf(String.valueOf(twoDFormat.format(rawKilometers)))  + " " + context.getString(R.string.km_text).toLowerCase(Utility.getUserLocale(context));
	}
	
	/**
	 * Takes the pace in seconds per kilometer whatever the preference and converts only when miles
	 * are chosen; a missing preference means kilometers.
	 */
	public static String convertPaceToPrettyString(Context context, double paceInSecondsPerKilometer) {
		ApplicoLogger.d(LOG_TAG,"pace in Seconds per Kilometer = " + paceInSecondsPerKilometer);
		mPrefs = context.getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);
		if (mPrefs.getString("PREFS_DISTANCE_UNITS", Utility.DISTANCE_UNITS.KILOMETERS.stringValue).equalsIgnoreCase(Utility.DISTANCE_UNITS.MILES.stringValue)) {
			return convertPaceToMinutesPerMilePrettyString(context, paceInSecondsPerKilometer);
		} else {
			return convertPaceToMinutesPerKilometerPrettyString(context, paceInSecondsPerKilometer);
		}
	}
	
	private static String convertPaceToMinutesPerKilometerPrettyString(Context context, double paceInSecondsPerKilometer) {
		// The cast drops fractional seconds, so 299.9 s/km prints "04:59".
		return convertSecondsToMMSS((long) paceInSecondsPerKilometer) + " " + context.getString(R.string.minkm_text).toLowerCase(Utility.getUserLocale(context));		
	}
	
	private static String convertPaceToMinutesPerMilePrettyString(Context context, double paceInSecondsPerKilometer) {
		// Multiplying by 1.60934 kilometers per mile turns seconds per kilometer into seconds per
		// mile: 300 becomes 482.802, which is truncated to 482 and printed "08:02".
		return convertSecondsToMMSS((long) (1.60934 * paceInSecondsPerKilometer)) + " " + context.getString(R.string.minmiles_text).toLowerCase(Utility.getUserLocale(context));
	}
	
	/**
	 * A lower number of seconds per kilometer means a faster pace. The fast color needs the pace
	 * to be under all three limits; the medium color needs it under PACE_SLOWEST and PACE_SLOW_MAX
	 * but not under PACE_MEDIUM_MAX; every other case gets the slow color. hasCompletedRun picks
	 * the primary palette over the secondary one.
	 */
	public static int getPaceColor(Context context, double paceInSecondsPerKilometer, boolean hasCompletedRun) {

		if (hasCompletedRun) {
			if (paceInSecondsPerKilometer < Constants.PACE_SLOWEST) {
				if (paceInSecondsPerKilometer < Constants.PACE_SLOW_MAX) {
					if (paceInSecondsPerKilometer < Constants.PACE_MEDIUM_MAX) {
						return context.getResources().getColor(R.color.pace_fast_primary);
					} else {
						return context.getResources().getColor(R.color.pace_medium_primary);
					}
				} else {
					return context.getResources().getColor(R.color.pace_slow_primary);
				}
			} else {
				return context.getResources().getColor(R.color.pace_slow_primary);
			}
		} else {
			if (paceInSecondsPerKilometer < Constants.PACE_SLOWEST) {
				if (paceInSecondsPerKilometer < Constants.PACE_SLOW_MAX) {
					if (paceInSecondsPerKilometer < Constants.PACE_MEDIUM_MAX) {
						return context.getResources().getColor(R.color.pace_fast_secondary);
					} else {
						return context.getResources().getColor(R.color.pace_medium_secondary);
					}
				} else {
					return context.getResources().getColor(R.color.pace_slow_secondary);
				}
			} else {
				return context.getResources().getColor(R.color.pace_slow_secondary);
			}
		}
	}
	
	/**
	 * Uses the same thresholds as the overload above, always from the primary palette.
	 */
	public static int getPaceColor(Context context, double paceInSecondsPerKilometer) {

			if (paceInSecondsPerKilometer < Constants.PACE_SLOWEST) {
				if (paceInSecondsPerKilometer < Constants.PACE_SLOW_MAX) {
					if (paceInSecondsPerKilometer < Constants.PACE_MEDIUM_MAX) {
						return context.getResources().getColor(R.color.pace_fast_primary);
					} else {
						return context.getResources().getColor(R.color.pace_medium_primary);
					}
				} else {
					return context.getResources().getColor(R.color.pace_slow_primary);
				}
			} else {
				return context.getResources().getColor(R.color.pace_slow_primary);
			}
	}
	
	/**
	 * Matches eight phase codes, ignoring case, and maps anything else to the "other" color; a
	 * null code throws NullPointerException at the first comparison. The flag picks primary or
	 * secondary colors, as in getPaceColor.
	 */
	public static int getPhaseColor(Context context, String phaseCode, boolean hasCompletedRun) {

		if (hasCompletedRun) {
			if (phaseCode.equalsIgnoreCase("balanced")) {
				return context.getResources().getColor(R.color.phase_balanced_primary);
			} else if (phaseCode.equalsIgnoreCase("prep")) {
				return context.getResources().getColor(R.color.phase_prep_primary);
			} else if (phaseCode.equalsIgnoreCase("speed")) {
				return context.getResources().getColor(R.color.phase_speed_primary);
			} else if (phaseCode.equalsIgnoreCase("mileage")) {
				return context.getResources().getColor(R.color.phase_mileage_primary);
			} else if (phaseCode.equalsIgnoreCase("simulation")) {
				return context.getResources().getColor(R.color.phase_simulation_primary);
			} else if (phaseCode.equalsIgnoreCase("tapering")) {
				return context.getResources().getColor(R.color.phase_tapering_primary);
			} else if (phaseCode.equalsIgnoreCase("adjustment")) {
				return context.getResources().getColor(R.color.phase_adjustment_primary);
			} else if (phaseCode.equalsIgnoreCase("recovery")) {
				return context.getResources().getColor(R.color.phase_recovery_primary);
			} else {
				return context.getResources().getColor(R.color.phase_other_primary);
			}
		} else {
			if (phaseCode.equalsIgnoreCase("balanced")) {
				return context.getResources().getColor(R.color.phase_balanced_secondary);
			} else if (phaseCode.equalsIgnoreCase("prep")) {
				return context.getResources().getColor(R.color.phase_prep_secondary);
			} else if (phaseCode.equalsIgnoreCase("speed")) {
				return context.getResources().getColor(R.color.phase_speed_secondary);
			} else if (phaseCode.equalsIgnoreCase("mileage")) {
				return context.getResources().getColor(R.color.phase_mileage_secondary);
			} else if (phaseCode.equalsIgnoreCase("simulation")) {
				return context.getResources().getColor(R.color.phase_simulation_secondary);
			} else if (phaseCode.equalsIgnoreCase("tapering")) {
				return context.getResources().getColor(R.color.phase_tapering_secondary);
			} else if (phaseCode.equalsIgnoreCase("adjustment")) {
				return context.getResources().getColor(R.color.phase_adjustment_secondary);
			} else if (phaseCode.equalsIgnoreCase("recovery")) {
				return context.getResources().getColor(R.color.phase_recovery_secondary);
			} else {
				return context.getResources().getColor(R.color.phase_other_secondary);
			}
		}
	}
	
	/**
	 * Parses whole seconds and drops whole days, so the hours wrap every 24: 90,061 s is 1 day 1 h
	 * 1 min 1 s and prints "01:01:01". Empty, decimal or null input makes parseLong throw
	 * NumberFormatException, which is caught to return the short not-available string.
	 */
	public static String convertSecondsToHHMMSS(Context context, String secondsString) {
		String hhmmss;
		try {
			long totalSecs = Long.parseLong(secondsString);
			  int days = (int) TimeUnit.SECONDS.toDays(totalSecs);
			  long hours = TimeUnit.SECONDS.toHours(totalSecs) - days * 24;
			  long minutes = TimeUnit.SECONDS.toMinutes(totalSecs) - 
			                      TimeUnit.SECONDS.toHours(totalSecs) * 60;
			  long seconds = TimeUnit.SECONDS.toSeconds(totalSecs) - 
			                      TimeUnit.SECONDS.toMinutes(totalSecs) * 60;



			  hhmmss = String.format("%02d", hours) + ':' + String.format("%02d", minutes) + ':' + String.format("%02d", seconds);
		} catch (NumberFormatException e) {
			ApplicoLogger.e(LOG_TAG, "convertSecondsToHHMMSS(): NumberFormatException " + e.getMessage());
			hhmmss = context.getString(R.string.generic_notAvailableShort);
		}
		return hhmmss;
	}
	
	/**
	 * Takes meters. When not metric, it converts to miles, rounds to two decimals and appends the
	 * lowercased unit label with no space between: 5000 m gives 3.106855, so "3.11" followed by
	 * the mile label. Converting a float to text always uses '.', whatever the locale.
	 */
	public static String getPlanDistance(Double distance, Boolean isMetric, Context context) {
		String distanceString;
		Locale current = context.getResources().getConfiguration().locale;

		if (!isMetric) {
			distanceString = String.valueOf(toTwoDecimalPlaces(distance / 1000.0 * 0.621371f) + 
					context.getString(R.string.mi_text).toLowerCase(current));
		} else {
			distanceString = String.valueOf(toTwoDecimalPlaces(distance / 1000.0) + 
					context.getString(R.string.km_text).toLowerCase(current));
		}
		return distanceString;
	}
	
	public static float getRunDistance (String runDistanceString) {
		float runDistanceFloat = 0.0f;
		return runDistanceFloat;
	}

	
	/**
	 * Maps a checked button id to its rest reason text; any other id falls back to the plain rest
	 * reason. A switch on R.id values compiles only because they are constants in an application
	 * module.
	 */
	public static String getRestReason(Context context, int checkedId) {
		String reason;
		switch (checkedId) {
		case R.id.dialog_log_rest_reason_rest:
			reason = context.getString(R.string.rest_reason_rest);
			break;
		case R.id.dialog_log_rest_reason_injured:
			reason = context.getString(R.string.rest_reason_injured);
			break;
		case R.id.dialog_log_rest_reason_busy:
			reason = context.getString(R.string.rest_reason_busy);
			break;
		case R.id.dialog_log_rest_reason_weather:
			reason = context.getString(R.string.rest_reason_weather);
			break;
		case R.id.dialog_log_rest_reason_feel_bad:
			reason = context.getString(R.string.rest_reason_feel_bad);
			break;
		default:
			reason = context.getString(R.string.rest_reason_rest);
			break;
		}
		return reason;
	}
	
	// Percentage between 0 (slowest pace or slower) and 100 (fastest pace or faster)
	public static int convertPaceToPercentage(double paceInSecondsPerKilometer) {
		
		ApplicoLogger.d(LOG_TAG,"Pace to convert to percentage = " + paceInSecondsPerKilometer);

		// Maps pace linearly between the two limits, so a pace at the midpoint of PACE_FASTEST and
		// PACE_SLOWEST gives 50. Math.round rounds halves up before the clamp below.
		double rawResult = ((Constants.PACE_SLOWEST - (paceInSecondsPerKilometer)) / 
				(Constants.PACE_SLOWEST - Constants.PACE_FASTEST));
		
		int result = (int) Math.round(rawResult * 100.0);
		
		if (result < 0) {
			result = 0;
		} else if (result > 100) {
			result = 100;
		}
		
		return result;
	}
	
	/**
	 * Opens an HTTP connection with a 15-second connect timeout and returns a buffered stream that
	 * the caller must close; no read timeout is set. A malformed URL, a failed connection, or an
	 * error status (which makes getInputStream throw) all give null. On Android, calling this on
	 * the main thread raises NetworkOnMainThreadException, which is not an IOException and is not
	 * caught here.
	 */
	public static InputStream loadImage(String imgURL)  {  
	    InputStream is = null;  
	  
	    try  
	    {  
	        // Load from URL  
	        URL _url = new URL(imgURL);  
	        HttpURLConnection con = (HttpURLConnection)_url.openConnection();  
	        con.setConnectTimeout(15000);  
	        is = new BufferedInputStream(con.getInputStream());  
	    }  
	    catch(IOException ioe)  
	    {  
	        ioe.printStackTrace();  
	        
	    }  
	  
	    return is;  
	}
	
	/**
	 * 
	 * @return true if the device version is Froyo or higher, otherwise false
	 */
	public static boolean hasFroyo() {
	    // Can use static final constants like FROYO, declared in later versions
	    // of the OS since they are inlined at compile time. This is guaranteed behavior.
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * 
	 * @return true if the device version is Gingerbread or higher, otherwise false
	 */
	public static boolean hasGingerbread() {
		// Like the Froyo check, the answer depends only on the device's SDK level, so it stays
		// fixed for the life of the process.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/**
	 * 
	 * @return true if the device version is Honeycomb or higher, otherwise false
	 */
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * 
	 * @return true if the device version is Honeycomb MR1 or higher, otherwise false
	 */
	public static boolean hasHoneycombMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	/**
	 * 
	 * @return true if the device version is Ice Cream Sandwich or higher, otherwise false
	 */
	public static boolean hasIceCreamSandwich() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
	
	/**
	 * 
	 * @return true if the device version is Jelly Bean or higher, otherwise false
	 */
	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
}
