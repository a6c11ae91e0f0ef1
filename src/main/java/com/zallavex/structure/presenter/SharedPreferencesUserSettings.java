/*
 * Persists the too-young flag as one boolean in the default SharedPreferences, so instances built
 * from any Context of the app read the same value.
 */
package com.zallavex.structure.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zallavex.structure.contract.UserSettings;

/**
 * UserSettings kept in the app's default SharedPreferences, so the outcome of the age check
 * survives restarts of the app.
 */
public class SharedPreferencesUserSettings implements UserSettings {

    private static final String KEY_IS_USER_TOO_YOUNG = "isUserTooYoung";

    private final SharedPreferences preferences;

    public SharedPreferencesUserSettings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void setIsUserTooYoung(boolean isUserTooYoung) {
        // apply writes to disk in the background; the new value is visible to isUserTooYoung at
        // once.
        preferences.edit().putBoolean(KEY_IS_USER_TOO_YOUNG, isUserTooYoung).apply();
    }

    @Override
    public boolean isUserTooYoung() {
        // false until the flag has been saved.
        return preferences.getBoolean(KEY_IS_USER_TOO_YOUNG, false);
    }
}
