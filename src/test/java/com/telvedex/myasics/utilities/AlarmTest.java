/*
 * Puts a plan data item, two parallel lists of titles and date-times, through the wearable
 * listener and checks the alarms the shadowed AlarmManager then holds. It also checks the
 * notification that one of those alarms posts once its PendingIntent is sent. Each test binds the
 * listener services first and then puts items through Host one after another, so the order of the
 * puts is the order in which the app sees the plans.
 */
package com.telvedex.myasics.utilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The phone's plan sets one reminder a planned run; a reminder going off notifies. */
@RunWith(AppTestRunner.class)
public class AlarmTest {

    private ShadowAlarmManager alarms;

    @Before
    public void bindListener() throws Exception {
        Host.bindListenerServices();
        // The shadow is taken only after the listeners are bound, so every alarm the plan items
        // set is recorded on it.
        alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Titles and date-times are paired by index, so two runs need two titles and two date strings
     * in the same order.
     */
    private static void plan(List<String> titles, List<String> dateTimes) {
        PutDataMapRequest item = Host.wearItem();
        item.getDataMap().putString("action", "notification");
        item.getDataMap().putString("type", "plan");
        item.getDataMap().putStringArrayList("planTitles", new ArrayList<String>(titles));
        item.getDataMap().putStringArrayList("dateTimes", new ArrayList<String>(dateTimes));
        Host.put(item);
    }

    @Test
    public void planSetsRemindersThatNotifyWhenTheyGoOff() throws Exception {
        plan(Arrays.asList("Easy Run", "Long Run"), Arrays.asList("2027-01-04-18.30.00", "2027-01-06-07.00.00"));

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The pattern matches the date strings and parses in the JVM's default zone, as the app's
        // scheduling is expected to: "2027-01-04-18.30.00" becomes local 18:30 on 4 January 2027,
        // the earlier of the two runs, so it must be the next scheduled alarm.
        long at = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss").parse("2027-01-04-18.30.00").getTime();
        ShadowAlarmManager.ScheduledAlarm first = alarms.getNextScheduledAlarm();
        assertEquals(at, first.getTriggerAtMs());

        // Sending the alarm's PendingIntent by hand stands for it going off; idling lets the
        // delivered intent run and post its notification before the notification is read.
        first.operation.send();
        Host.idle();

        Notification reminder = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(213);
        assertEquals("Easy Run", reminder.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void newPlanReplacesTheRemindersAndAMismatchedOneChangesNothing() {
        plan(Arrays.asList("Easy Run", "Long Run"), Arrays.asList("2027-01-04-18.30.00", "2027-01-06-07.00.00"));
        // The second plan replaces the first: one alarm is left, not three.
        plan(Arrays.asList("Tempo Run"), Arrays.asList("2027-01-05-18.00.00"));
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Two titles against one date-time is a mismatched plan; the count staying at 1 and the
        // remaining alarm still carrying "Tempo Run" show the earlier alarms were left alone.
        plan(Arrays.asList("Easy Run", "Long Run"), Arrays.asList("2027-01-04-18.30.00"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("Tempo Run", shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getStringExtra("title"));
    }
}
