/*
 * Schedules and cancels a one-shot wake-up alarm for each planned run, and posts a notification
 * when one fires. setAlarm and cancelAlarm build the same broadcast PendingIntent from the run id,
 * which is what lets a cancel find the alarm that was set. onReceive runs when the alarm broadcast
 * reaches this receiver, and reads back the title extra stored at set time.
 */
package com.telvedex.myasics.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.telvedex.myasics.R;
import com.telvedex.myasics.common.Constants;
import com.telvedex.myasics.screens.HomeScreen;

import java.util.Calendar;

/**
 * The plan reminder: an alarm per planned run, set by id, that posts the run's title as a
 * notification when it goes off.
 */
public class Alarm extends BroadcastReceiver {
    private static final String EXTRA_TITLE = "title";

    public void setAlarm(Context context, Calendar calendar, String title, int id) {
        Intent intent = new Intent(context, Alarm.class);
        intent.putExtra(EXTRA_TITLE, title);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes the calendar's wall-clock time and wakes the device. Setting the same
        // id again replaces the earlier alarm, because the PendingIntent is the same.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent(context, intent, id));
    }

    public void cancelAlarm(Context context, int id) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // PendingIntent matching ignores extras, so an intent without the title still matches the
        // one setAlarm used for the same id.
        alarmManager.cancel(pendingIntent(context, new Intent(context, Alarm.class), id));
    }

    private PendingIntent pendingIntent(Context context, Intent intent, int id) {
        // The id is the request code, so each id gets its own PendingIntent. FLAG_UPDATE_CURRENT
        // puts the newest title into an existing one.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A tap opens HomeScreen. Every reminder uses request code 0 here, so all of them share
        // one content PendingIntent.
        PendingIntent viewIntent = PendingIntent.getActivity(context, 0, new Intent(context, HomeScreen.class), 0);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setContentIntent(viewIntent)
                .setVibrate(new long[]{500, 250, 500, 250});
        // The notification id is fixed, so a reminder that fires later replaces the one still
        // shown.
        NotificationManagerCompat.from(context).notify(Constants.PLAN_NOTIFICATION_ID, notificationBuilder.build());
    }
}
