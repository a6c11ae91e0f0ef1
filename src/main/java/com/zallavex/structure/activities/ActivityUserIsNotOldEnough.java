/*
 * A screen with no behaviour beyond its layout: getStartIntent builds the explicit intent other
 * screens open it with, and onCreate only inflates the fixed message.
 */
package com.zallavex.structure.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telvedex.myasics.R;

/**
 * Tells a user who failed the sign-up age check that they are not old enough to sign up. The
 * sign-up screen finishes when this one starts, so Back leaves the app.
 */
public class ActivityUserIsNotOldEnough extends Activity {

    /**
     * The intent carries no extras and no flags. Every caller gets the same screen, and closing
     * the sign-up screen behind it is left to the caller.
     */
    public static Intent getStartIntent(Context context) {
        return new Intent(context, ActivityUserIsNotOldEnough.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_is_not_old_enough);
    }
}
