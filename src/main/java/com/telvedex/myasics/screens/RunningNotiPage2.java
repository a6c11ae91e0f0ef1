/*
 * Shows a running-time screen and opens the home screen when tapped. The timer text starts from
 * the saved INIT_TIME preference and is then replaced by the START_TIME extra of each
 * ACTION_GET_TIMER broadcast, through a receiver registered in onCreate and unregistered in
 * onDestroy. Tapping anywhere on the layout starts HomeScreen with running-timer extras, then
 * cancels notification id 1.
 */
package com.telvedex.myasics.screens;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.wearable.view.BoxInsetLayout;
import android.view.View;
import android.widget.TextView;

import com.telvedex.myasics.R;
import com.telvedex.myasics.common.Constants;

public class RunningNotiPage2 extends Activity {
    BoxInsetLayout boxInsetLayout;
    TextView tvDistance, tvSpeed, tvTime;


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
        setContentView(R.layout.custom_noti);
        boxInsetLayout = (BoxInsetLayout) findViewById(R.id.boxLayout);

        tvDistance = (TextView) findViewById(R.id.tvDistance);
        tvSpeed = (TextView) findViewById(R.id.tvSpeed);
        tvTime = (TextView) findViewById(R.id.tvTime);
        SharedPreferences sharedPref = getSharedPreferences("MY_PREFERENCE", Context.MODE_PRIVATE);
        // Reads the same preference file, key and "00:00:00" default as the first running page, so
        // both screens start from the same time.
        String timer = sharedPref.getString(Constants.INIT_TIME, "00:00:00");

        tvTime.setText(timer);

        boxInsetLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // getBaseContext() is not an Activity, so the intent needs FLAG_ACTIVITY_NEW_TASK,
                // which is added below, before startActivity.
                Intent runAct = new Intent(getBaseContext(), HomeScreen.class);
                // Sends the start-run check code under a literal key and sets KEY_RUNNING_TIMER to
                // true.
                runAct.putExtra("CODE_CHECK_START_RUN_SCREEN", Constants.CODE_CHECK_START_RUN_SCREEN);
                runAct.putExtra(Constants.KEY_RUNNING_TIMER, true);
                runAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(runAct);
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification with id 1 is removed only after the home screen has been
                // started.
                notificationManager.cancel(1);
            }
        });


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.ACTION_GET_TIMER);
        // The receiver is registered after the views are found, so a timer broadcast always finds
        // tvTime set.
        registerReceiver(mMessageReceiver, intentFilter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Catching IllegalArgumentException keeps onDestroy from failing if the receiver is not
        // registered.
        try {
            if (mMessageReceiver != null) {
                unregisterReceiver(mMessageReceiver);
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }


    }
}
