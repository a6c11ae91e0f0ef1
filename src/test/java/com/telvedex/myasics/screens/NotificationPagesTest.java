/*
 * Robolectric tests for NotiScreen, which is launched with a type and page texts and is expected
 * to post notification id 1, and for the watch pages that notification opens. Tests read the
 * posted notification from the shadow NotificationManager, then launch the display intent saved
 * inside its wearable extender's PendingIntent. The timer pages follow ACTION_GET_TIMER broadcasts
 * carrying START_TIME.
 */
package com.telvedex.myasics.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.R;
import com.telvedex.myasics.common.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNotificationManager;

/** The running and daily plan notifications that NotiScreen posts, and their pages. */
@RunWith(AppTestRunner.class)
public class NotificationPagesTest {

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Returns the notification posted under id 1, or null if none was posted. The trailing space
     * in page 2's text is kept, because the tests compare it exactly.
     */
    private static Notification post(int type) throws Exception {
        Intent intent = new Intent(Host.app(), NotiScreen.class).putExtra("type_screen", type)
                .putExtra("title", "Run").putExtra("page 1", "Keep going").putExtra("page 2", "Nearly there. ");
        Host.launch(intent);
        return notifications().getNotification(1);
    }

    private static void tick(String time) {
        Host.app().sendBroadcast(new Intent(Constants.ACTION_GET_TIMER).putExtra(Constants.START_TIME, time));
        // Idling lets the broadcast reach its receivers before the caller reads the screen.
        Host.idle();
    }

    @Test
    public void runningNotificationPageShowsTheTimerAndTapReopensTheWatch() throws Exception {
        // commit() stores the start time synchronously, so the page shows it before any tick
        // arrives.
        Host.app().getSharedPreferences("MY_PREFERENCE", Context.MODE_PRIVATE).edit()
                .putString(Constants.INIT_TIME, "00:12:00").commit();
        Notification running = post(0);
        assertEquals("Keep going", running.extras.getString(Notification.EXTRA_TEXT));

        // The shadow of the display PendingIntent gives back the Intent it wraps, and that intent
        // is launched as the watch page.
        Activity page = Host.launch(shadowOf(new NotificationCompat.WearableExtender(running).getDisplayIntent()).getSavedIntent());
        assertTrue(page instanceof RunningNotiPage2);
        assertTrue(Host.texts(page.getWindow().getDecorView()).contains("00:12:00"));
        tick("00:12:01");
        assertTrue(Host.texts(page.getWindow().getDecorView()).contains("00:12:01"));

        // A tap on the page must both start HomeScreen and cancel notification 1.
        page.findViewById(R.id.boxLayout).performClick();
        assertEquals(HomeScreen.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        assertNull(notifications().getNotification(1));
    }

    @Test
    public void runningNotificationHasASecondPageWithItsText() throws Exception {
        // The first extra page holds page 2's text and, unlike the main notification, has no
        // display intent.
        Notification page = new NotificationCompat.WearableExtender(post(0)).getPages().get(0);
        assertEquals("Nearly there. ", page.extras.getString(Notification.EXTRA_TEXT));
        assertNull(new NotificationCompat.WearableExtender(page).getDisplayIntent());
    }

    @Test
    public void dailyPlanNotificationOpensTheWatchAndItsPageShowsTheMessage() throws Exception {
        Notification daily = post(1);
        // On the daily notification, a tap opens HomeScreen through contentIntent.
        assertEquals(HomeScreen.class.getName(), shadowOf(daily.contentIntent).getSavedIntent().getComponent().getClassName());

        Activity page = Host.launch(shadowOf(new NotificationCompat.WearableExtender(daily).getDisplayIntent()).getSavedIntent());
        assertTrue(page instanceof DayliNotiPage2);
        // Only the start of the message is compared, so the page's text needs only to begin with
        // page 2's text.
        assertTrue(Host.texts(page.getWindow().getDecorView()).get(1).startsWith("Nearly there. "));
    }

    @Test
    public void timerPageAndRunRecordScreenShowTheRun() throws Exception {
        Activity timer = Host.launch(new Intent(Host.app(), RunningNotiPage1.class));
        // No INIT_TIME is saved in this test, and the timer page starts at zero.
        assertTrue(Host.texts(timer.getWindow().getDecorView()).contains("00:00:00"));
        tick("00:00:09");
        assertTrue(Host.texts(timer.getWindow().getDecorView()).contains("00:00:09"));

        Activity record = Host.launch(new Intent(Host.app(), RunRecordScreen.class));
        // The run record screen is checked only for the presence of its pace indicator.
        assertTrue(record.findViewById(R.id.run_distance_page_pace_indicator) != null);
    }
}
