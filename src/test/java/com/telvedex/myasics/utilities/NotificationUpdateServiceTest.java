/*
 * Puts pace and goal alert data items through the wearable listener and checks the notifications
 * posted under ids 211 and 212. It also checks the custom page behind a notification's wearable
 * display intent and what tapping or swiping a notification does to it and to its data item. The
 * tests share the ShadowNotificationManager read in setup, and each one builds its alert through
 * Host before it asserts anything. dataItems reads the data layer back to tell whether an alert's
 * item is still there.
 */
package com.telvedex.myasics.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.ImageView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.R;
import com.telvedex.myasics.screens.HomeScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

/** Pace and goal alerts from the phone, their display page, and dismissing them. */
@RunWith(AppTestRunner.class)
public class NotificationUpdateServiceTest {

    private ShadowNotificationManager notifications;

    @Before
    public void bindListener() throws Exception {
        Host.bindListenerServices();
        notifications = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The nanoTime "time" field makes every alert's data differ, so two alerts with the same flag
     * are still two distinct changes to the data item.
     */
    private static void paceAlert(int paceDiffFlag) {
        PutDataMapRequest item = Host.wearItem();
        item.getDataMap().putString("action", "notification");
        item.getDataMap().putString("type", "pace");
        item.getDataMap().putInt("paceDiffFlag", paceDiffFlag);
        item.getDataMap().putLong("time", System.nanoTime());
        Host.put(item);
    }

    /**
     * Launches the intent the PendingIntent saved, as if the user had followed it.
     */
    private static Activity open(PendingIntent pendingIntent) throws Exception {
        return Host.launch(shadowOf(pendingIntent).getSavedIntent());
    }

    /**
     * Connects a fresh Wearable client and gathers the items in the result callback. The Host.idle
     * call is what runs that callback: without it the list would be returned before anything had
     * been added.
     */
    private static List<DataItem> dataItems() {
        GoogleApiClient client = new GoogleApiClient.Builder(Host.app()).addApi(Wearable.API).build();
        client.connect();
        final List<DataItem> items = new ArrayList<DataItem>();
        Wearable.DataApi.getDataItems(client).setResultCallback(new ResultCallback<DataItemBuffer>() {
            @Override
            public void onResult(DataItemBuffer buffer) {
                for (DataItem item : buffer) {
                    items.add(item);
                }
            }
        });
        Host.idle();
        return items;
    }

    @Test
    public void paceAlertIsPostedAndItsPageShowsIt() throws Exception {
        // The sign of the flag picks the title and its magnitude goes into the text: -12 gives
        // "Above Target Pace" and "12s above guideline pace".
        paceAlert(-12);

        Notification notification = notifications.getNotification(211);
        assertEquals("Above Target Pace", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("12s above guideline pace", notification.extras.getString(Notification.EXTRA_TEXT));

        // The WearableExtender's display intent is the custom page shown on the watch; opening it
        // builds the page the notification stands for.
        Activity page = open(new NotificationCompat.WearableExtender(notification).getDisplayIntent());
        assertTrue(Host.texts(page.getWindow().getDecorView()).contains("12s above guideline pace"));
        ImageView icon = (ImageView) page.findViewById(R.id.noti_icon);
        // getCreatedFromResId shows which drawable the icon was loaded from, so a wrong pace icon
        // fails even if the text is right.
        assertEquals(R.drawable.above_pace_notification_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void paceAlertTitleFollowsTheSign() {
        // A positive flag is the other direction: 8 gives "Below Target Pace" and "8s below
        // guideline pace"; 0 gives "On Target Pace".
        paceAlert(8);
        // Each alert posts under the same id 211, so a later alert replaces the earlier one rather
        // than adding a second.
        assertEquals("Below Target Pace", notifications.getNotification(211).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("8s below guideline pace", notifications.getNotification(211).extras.getString(Notification.EXTRA_TEXT));

        paceAlert(0);
        assertEquals("On Target Pace", notifications.getNotification(211).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void goalAlertIsPostedApartFromThePaceAlert() throws Exception {
        // The pace alert comes first so that the goal alert can be shown to keep it and not
        // replace it.
        paceAlert(-12);
        PutDataMapRequest item = Host.wearItem();
        item.getDataMap().putString("action", "notification");
        item.getDataMap().putString("type", "goal");
        item.getDataMap().putString("targetDistanceString", "5 km");
        Host.put(item);

        Notification goal = notifications.getNotification(212);
        assertEquals("Goal Complete", goal.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("5 km target reached", goal.extras.getString(Notification.EXTRA_TEXT));
        // Two notifications: the goal alert took its own id rather than replacing the pace alert.
        assertEquals(2, notifications.size());

        // The pace alert keeps its own page and tap.
        Notification pace = notifications.getNotification(211);
        Activity page = open(new NotificationCompat.WearableExtender(pace).getDisplayIntent());
        assertTrue(Host.texts(page.getWindow().getDecorView()).contains("12s above guideline pace"));
        // Following the pace alert's tap intent cancels only id 211; the goal notification stays,
        // leaving one.
        open(pace.contentIntent);
        assertNull(notifications.getNotification(211));
        assertEquals(1, notifications.size());
    }

    @Test
    public void swipingAnAlertAwayDeletesItsDataItem() throws Exception {
        paceAlert(-12);
        assertEquals(1, dataItems().size());

        // The delete intent is what Android fires on a swipe; the service it names is started by
        // hand with start id 1, and idling lets it delete the item.
        Intent deleteIntent = shadowOf(notifications.getNotification(211).deleteIntent).getSavedIntent();
        Host.service(deleteIntent).onStartCommand(deleteIntent, 0, 1);
        Host.idle();

        // An empty data layer shows the swipe removed the item that had carried the alert.
        assertTrue(dataItems().isEmpty());
    }

    @Test
    public void openingAnAlertClearsItAndItsDataItem() throws Exception {
        paceAlert(-12);

        // The tap intent both opens the home screen and clears the notification and its data item,
        // all checked below.
        Activity home = open(notifications.getNotification(211).contentIntent);

        assertTrue(home instanceof HomeScreen);
        assertNull(notifications.getNotification(211));
        assertTrue(dataItems().isEmpty());
    }
}
