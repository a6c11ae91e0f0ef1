/*
 * Resolves a small fixed set of string keys to the app's localised resources through one lazily
 * built shared instance. The instance takes the running application by reflection on first use. It
 * falls back to returning the key unchanged whenever the key is unknown or no application was
 * found.
 */
package com.zallavex.structure.utility;

import android.content.Context;
import android.util.Log;

import com.telvedex.myasics.R;

import java.util.HashMap;

/**
 * Localised strings by key, for callers that have no Context at hand. Only the keys the code asks
 * for are known; each maps to the app's string resource of the same meaning.
 */
public class LocalizationSystem {

    private static final String TAG = "LocalizationSystem";

    private static LocalizationSystem sharedInstance;

    private final HashMap<String, Integer> stringIds = new HashMap<String, Integer>();
    private final Context context;

    private LocalizationSystem(Context context) {
        this.context = context;
        // A key must be added here for localizedStringForKey to translate it. For example, "km"
        // gives the R.string.km text, while "m" comes back as "m".
        stringIds.put("mi", R.string.mi);
        stringIds.put("km", R.string.km);
    }

    /**
     * The application is taken from the running process, because the callers pass no Context.
     */
    public static synchronized LocalizationSystem sharedLocalSystem() {
        if (sharedInstance == null) {
            // Built once per process. If no application was found at this first call, the null
            // context is kept, and every later lookup returns its key unchanged.
            sharedInstance = new LocalizationSystem(currentApplication());
        }
        return sharedInstance;
    }

    /**
     * Returns the localised string for key, or key itself when the key is unknown or no
     * application is running. comment only describes the key for translators.
     */
    public String localizedStringForKey(String key, String comment) {
        Integer stringId = stringIds.get(key);
        if (stringId == null || context == null) {
            return key;
        }
        return context.getResources().getString(stringId);
    }

    private static Context currentApplication() {
        try {
            // Reaches the platform's hidden static ActivityThread.currentApplication() by
            // reflection. Any failure to find or invoke it ends in the catch below.
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            Log.w(TAG, "No application to read strings from", e);
            return null;
        }
    }
}
