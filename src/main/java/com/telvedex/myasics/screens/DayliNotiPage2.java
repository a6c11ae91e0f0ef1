/*
 * Shows one notification's details on its own screen, reading the title, message and icon resource
 * id from the starting intent's extras. Missing text extras leave the text views empty, since
 * setText with null shows no text.
 */
package com.telvedex.myasics.screens;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvedex.myasics.R;
import com.telvedex.myasics.common.Constants;

/**
 * Display page of a pace, goal or daily plan notification: its title, message and icon, from the
 * extras of the notification's display intent.
 */
public class DayliNotiPage2 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dayli_noti_page_2);

        ((TextView) findViewById(R.id.noti_title)).setText(getIntent().getStringExtra(Constants.PACE_NOTIFICATION_TITLE));
        ((TextView) findViewById(R.id.noti_message)).setText(getIntent().getStringExtra(Constants.PACE_NOTIFICATION_MESSAGE));
        // The daily plan page sends no icon.
        int iconId = getIntent().getIntExtra(Constants.PACE_NOTIFICATION_ICON_ID, 0);
        // getIntExtra returns 0 when the extra is absent, and 0 is never a valid resource id, so
        // the image view keeps whatever the layout gives it.
        if (iconId != 0) {
            ((ImageView) findViewById(R.id.noti_icon)).setImageResource(iconId);
        }
    }
}
