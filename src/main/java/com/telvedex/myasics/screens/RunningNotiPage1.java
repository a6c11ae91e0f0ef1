/*
 * Shows the running time on a watch screen and keeps it current. onCreate first fills tvTime from
 * the saved INIT_TIME preference, then registers a receiver that replaces the text with the
 * START_TIME extra of each ACTION_GET_TIMER broadcast. onDestroy unregisters that receiver.
 */
package com.telvedex.myasics.screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.wearable.view.BoxInsetLayout;
import android.widget.TextView;

import com.telvedex.myasics.R;
import com.telvedex.myasics.common.Constants;

public class RunningNotiPage1 extends Activity {
    BoxInsetLayout boxInsetLayout;
    TextView tvTime;


    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Constants.ACTION_GET_TIMER)) {
                tvTime.setText(intent.getStringExtra(Constants.START_TIME));
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.running_noti_page_1);
        boxInsetLayout = (BoxInsetLayout) findViewById(R.id.boxLayout);

        tvTime = (TextView) findViewById(R.id.tvTime);
        // With no saved INIT_TIME value, the screen starts at "00:00:00" until the first broadcast
        // arrives.
        SharedPreferences sharedPref = getSharedPreferences("MY_PREFERENCE", Context.MODE_PRIVATE);
        String timer = sharedPref.getString(Constants.INIT_TIME, "00:00:00");

        tvTime.setText(timer);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.ACTION_GET_TIMER);
        // Registration comes after tvTime is assigned, so onReceive cannot run against a null
        // view.
        registerReceiver(mMessageReceiver, intentFilter);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it lets destruction finish.
        try {
            if (mMessageReceiver != null) {
                unregisterReceiver(mMessageReceiver);
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }
}
