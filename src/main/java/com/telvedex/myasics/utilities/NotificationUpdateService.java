package com.telvedex.myasics.utilities;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.telvedex.myasics.R;
import com.telvedex.myasics.common.Constants;
import com.telvedex.myasics.screens.DayliNotiPage2;
import com.telvedex.myasics.screens.DismissNotificationCommand;
import com.telvedex.myasics.screens.HomeScreen;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.WearableListenerService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Receives data items from the phone on "/wear" and turns them into pace and goal notifications or
 * plan alarms; also handles the dismiss action from those notifications.
 */
public class NotificationUpdateService extends WearableListenerService {
    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // Handles the dismiss action sent by the notification's delete intent
        if (intent != null) {
            String action = intent.getAction();
            // This action string must match the one built into the delete intents below, or
            // swiping a notification away does nothing here.
            if ("com.telvedex.myasics.DISMISS".equals(action)) {
                dismissNotification();
            }
        }
        // The superclass result is returned so the listener service keeps its normal start
        // behaviour.
        return super.onStartCommand(intent, flag, startId);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // The events are either type dataEvent.TYPE_CHANGED or TYPE_DELETED
        for (DataEvent dataEvent : dataEvents) {
            // Deleted items carry no data map to read, so only changes are processed.
            if (dataEvent.getType() != DataEvent.TYPE_CHANGED) {
                continue;
            }

            // Only handles data items on the "/wear" path
            String path = dataEvent.getDataItem().getUri().getPath();
            if (!path.equals("/wear")) {
                continue;
            }

            // Gets the data item passed from the phone
            DataMapItem dataItem = DataMapItem.fromDataItem(dataEvent.getDataItem());

            // Get the action type of the data item and perform the corresponding action
            String action = dataItem.getDataMap().getString("action");
            // A missing "type" on a notification item throws here, because type is dereferenced
            // without a null check.
            if (action != null && action.equals("notification")) {
                String type = dataItem.getDataMap().getString("type");

                // The data item is an item to send a pace notification
                if (type.equals("pace")) {
                    // The sign carries the direction: negative means above target pace, positive
                    // below, zero on target. The magnitude fills the message, so -12 gives 12 in
                    // the above-pace text.
                    int paceDiffFlag = dataItem.getDataMap().getInt("paceDiffFlag");

                    // Prepares the pace notification to send to the wear
                    String title;
                    String message;
                    int iconId;

                    // The pace difference is smaller than 0
                    if (paceDiffFlag < 0) {
                        title = this.getString(R.string.Above_Target_Pace);
                        // Negated so the format always receives a positive number.
                        message = String.format(getString(R.string.xs_above_guideline_pace), -paceDiffFlag);
                        iconId = R.drawable.above_pace_notification_icon;
                    }
                    else if (paceDiffFlag > 0) {
                        // The pace difference is bigger than 0
                        title = this.getString(R.string.Below_Target_Pace);
                        message = String.format(getString(R.string.xs_below_guideline_pace), paceDiffFlag);
                        iconId = R.drawable.below_pace_notification_icon;
                    }
                    else {
                        // The pace difference is equal to 0
                        title = this.getString(R.string.On_Target_Pace);
                        message = this.getString(R.string.Your_pace_is_on_target);
                        iconId = R.drawable.on_pace_notification_icon;
                    }

                    // Pace and goal use separate notification ids, so a new pace notification
                    // replaces the previous pace one but not a goal one.
                    sendPaceNotification(title, message, iconId);

                }

                // The data item is an item to send an goal notification
                else if (type.equals("goal")) {
                    String targetDistanceString = dataItem.getDataMap().getString("targetDistanceString");
                    sendGoalNotification(targetDistanceString);
                }

                // The data item is an item to update the training plan
                else if (type.equals("plan")) {
                    // Gets the array list of planTitles
                    ArrayList<String> planTitles = dataItem.getDataMap().getStringArrayList("planTitles");

                    // Gets the array list of dateTimes
                    ArrayList<String> dateTimes = dataItem.getDataMap().getStringArrayList("dateTimes");

                    // Updates the list of alarms
                    sendPlanNotification(planTitles, dateTimes);
                }
            }
        }
    }

    /** Sends the pace notification */
    private void sendPaceNotification(String title, String message, int iconId) {
        // Build intent for notification content
        Intent notificationIntent = new Intent(this, DayliNotiPage2.class);
        notificationIntent.putExtra(Constants.PACE_NOTIFICATION_TITLE, title);
        notificationIntent.putExtra(Constants.PACE_NOTIFICATION_MESSAGE, message);
        notificationIntent.putExtra(Constants.PACE_NOTIFICATION_ICON_ID, iconId);
        // The pace display intent uses request code 0 with FLAG_UPDATE_CURRENT, so the most recent
        // pace notification's extras replace those in the earlier pace display pending intent.
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The display intent renders the custom page on the watch and receives title, message and
        // icon through extras.
        NotificationCompat.WearableExtender wearableExtender1 = new NotificationCompat.WearableExtender()
                .setBackground(BitmapFactory.decodeResource(getResources(), R.drawable.noti_background))
                .setDisplayIntent(notificationPendingIntent);

        // Create an intent that opens the home screen when the notification is tapped
        Intent viewIntent = new Intent(this, HomeScreen.class);
        viewIntent.putExtra("trigger", "paceNotification");
        PendingIntent pendingViewIntent = PendingIntent.getActivity(this, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Create an intent for the dismiss and delete intent
        Intent dismissIntent = new Intent("com.telvedex.myasics.DISMISS");
        // The delete intent starts this service, which routes the DISMISS action to
        // dismissNotification.
        PendingIntent pendingDeleteIntent = PendingIntent.getService(this, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setDeleteIntent(pendingDeleteIntent)
                        .setContentIntent(pendingViewIntent)
                        .setVibrate(new long[]{500, 250, 500, 250})
                        .extend(wearableExtender1);

        Notification notification = notificationBuilder.build();

        // Get an instance of the NotificationManager service
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // Issues the notification with notification manager.
        notificationManager.notify(Constants.PACE_NOTIFICATION_ID, notification);

    }

    /** Sends the goal notification */
    private void sendGoalNotification(String targetDistanceString) {


        String message = String.format(getString(R.string.x_target_reached), targetDistanceString);

        // Build intent for notification content
        Intent notificationIntent = new Intent(this, DayliNotiPage2.class);
        notificationIntent.putExtra(Constants.PACE_NOTIFICATION_TITLE, this.getString(R.string.Goal_Complete));
        notificationIntent.putExtra(Constants.PACE_NOTIFICATION_MESSAGE, message);
        notificationIntent.putExtra(Constants.PACE_NOTIFICATION_ICON_ID, R.drawable.goal_notification_icon);
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                .setBackground(BitmapFactory.decodeResource(getResources(), R.drawable.noti_background))
                .setDisplayIntent(notificationPendingIntent);

        // Create an intent that opens the home screen when the notification is tapped
        Intent viewIntent = new Intent(this, HomeScreen.class);
        viewIntent.putExtra("trigger", "goalNotification");
        PendingIntent pendingViewIntent = PendingIntent.getActivity(this, 1, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Create an intent for the dismiss and delete intent
        Intent dismissIntent = new Intent("com.telvedex.myasics.DISMISS");
        PendingIntent pendingDeleteIntent = PendingIntent.getService(this, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle(this.getString(R.string.Goal_Complete))
                        .setContentText(message)
                        .setDeleteIntent(pendingDeleteIntent)
                        .setContentIntent(pendingViewIntent)
                        .setVibrate(new long[]{500, 250, 500, 250})
                        .extend(wearableExtender);

        Notification notification = notificationBuilder.build();

        // Get an instance of the NotificationManager service
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // Issues the notification with notification manager.
        notificationManager.notify(Constants.GOAL_NOTIFICATION_ID, notification);

    }

    /** Sends the training plan to the system alarm */
    private void sendPlanNotification(ArrayList<String> planTitles, ArrayList<String> dateTimes) {
        // Checks condition
        if (planTitles == null || dateTimes == null || planTitles.size() != dateTimes.size()) {
            // The lists are read in pairs by index; if either is missing or the sizes differ,
            // nothing is changed and the old alarms remain.
            return;
        }

        Alarm alarm = new Alarm();

        // Removes all old alarms
        SharedPreferences privatePrefs = getSharedPreferences("MYASICSPrivatePref", MODE_PRIVATE);
        // Alarms use indices 0..count-1 as their ids, so the stored count is enough to cancel all
        // of the previous set.
        int oldPlansNum = privatePrefs.getInt("numOfAlarms", 0);
        for (int i = 0; i < oldPlansNum; i++) {
            alarm.cancelAlarm(this, i);
        }

        // Creates the new alarms
        for (int i = 0; i < planTitles.size(); i++) {
            String planTitle = planTitles.get(i);
            String dateTime = dateTimes.get(i);

            // Expects text such as "2000-01-31-18.30.00", read in the device's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
            Date date;
            try {
                date = format.parse(dateTime);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                Log.d("NUS", "set alarm at " + dateTime + " with title of " + planTitle);
                // The index is the alarm id; an item that fails to parse leaves that id unused,
                // but it is still included in the saved count.
                alarm.setAlarm(this, calendar, planTitle, i);
            } catch (ParseException pe) {
                pe.printStackTrace();
            }
        }

        // Writes the new alarm number
        SharedPreferences.Editor editor = privatePrefs.edit();
        // Stored after scheduling so the next plan update cancels exactly this range of ids.
        editor.putInt("numOfAlarms", planTitles.size());
        editor.commit();
    }

    /** Dismisses the notification */
    private void dismissNotification() {
        DismissNotificationCommand command = new DismissNotificationCommand(this);
        command.execute();
    }
}
