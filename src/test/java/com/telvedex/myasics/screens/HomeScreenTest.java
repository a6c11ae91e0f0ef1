/*
 * Robolectric tests for the watch screens, driven by data items the tests put on the wearable data
 * layer through Host.put. todaysPlan builds an item for a signed-in user with today's plan and the
 * next planned run, and tests add running or summary keys to move the screen between states. One
 * launched activity is expected to follow every put without a relaunch, and its texts and pace
 * indicator are read back to check each state.
 */
package com.telvedex.myasics.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

/** The watch's status screens from the phone's data. */
@RunWith(AppTestRunner.class)
public class HomeScreenTest {

    /**
     * The keys must match the spelling the watch reads, including "isLoggedin"; a misspelled key
     * would simply be missing. The screen is expected to join distance and unit without a space
     * ("5.00km"), and pace and unit with a space.
     */
    private static PutDataMapRequest todaysPlan() {
        PutDataMapRequest item = Host.wearItem();
        item.getDataMap().putBoolean("isLoggedin", true);
        item.getDataMap().putBoolean("hasPlan", true);
        item.getDataMap().putString("planTitle", "Easy Run");
        item.getDataMap().putString("targetDistance", "5.00");
        item.getDataMap().putString("distanceUnit", "km");
        item.getDataMap().putString("targetPace", "6:00");
        item.getDataMap().putString("paceUnit", "min/km");
        item.getDataMap().putString("nextPlanDate", "TUE 3");
        item.getDataMap().putString("nextPlanTitle", "Tempo Run");
        return item;
    }

    private static Activity start() throws Exception {
        // CheckLoginScreen is the entry point; the first test expects the activity returned to be
        // HomeScreen.
        return Host.launch(new Intent(Host.app(), CheckLoginScreen.class));
    }

    private static List<String> screen(Activity activity) {
        return Host.texts(activity.getWindow().getDecorView());
    }

    @Test
    public void startShowsTodaysPlanAlreadyOnTheDataLayer() throws Exception {
        // The item is put before launch, so the screen has to read data that is already there
        // rather than react to a change.
        Host.put(todaysPlan());

        Activity home = start();

        assertTrue(home instanceof HomeScreen);
        List<String> texts = screen(home);
        // Passing texts.toString() as the message shows everything on screen when an assert fails.
        assertTrue(texts.toString(), texts.contains("TODAY: Easy Run"));
        assertTrue(texts.toString(), texts.contains("5.00km"));
        assertTrue(texts.toString(), texts.contains("6:00 min/km"));
        assertTrue(texts.toString(), texts.contains("Tempo Run"));
    }

    @Test
    public void screenFollowsEachStateThePhonePuts() throws Exception {
        Activity home = start();
        // With no data item yet, the screen offers "Log in".
        assertTrue(screen(home).contains("Log in"));

        PutDataMapRequest noPlan = Host.wearItem();
        // Signed in with no hasPlan key, the screen asks the user to get a plan.
        noPlan.getDataMap().putBoolean("isLoggedin", true);
        Host.put(noPlan);
        assertTrue(screen(home).toString(), screen(home).contains("Get your plan"));

        // Two runs: each shows its live page, then its summary; a page taken away gets no more updates.
        for (int run = 0; run < 2; run++) {
            PutDataMapRequest running = todaysPlan();
            running.getDataMap().putBoolean("isRunning", true);
            running.getDataMap().putString("currentTimeString", "12:34");
            running.getDataMap().putString("currentDistanceString", "2.10");
            Host.put(running);
            List<String> texts = screen(home);
            assertTrue(texts.toString(), texts.contains("12:34"));
            // The running page shows the target as "OF" plus the distance and the unit in upper
            // case.
            assertTrue(texts.toString(), texts.contains("OF 5.00 KM"));

            PutDataMapRequest summary = todaysPlan();
            summary.getDataMap().putString("loggedTimeString", "30:05");
            summary.getDataMap().putString("loggedDistanceString", "5.02");
            summary.getDataMap().putString("loggedPaceString", "5:59");
            Host.put(summary);
            texts = screen(home);
            // The summary heading joins the target distance, unit and plan title.
            assertTrue(texts.toString(), texts.contains("5.00km Easy Run"));
            assertTrue(texts.toString(), texts.contains("5.02 km"));
            assertTrue(texts.toString(), texts.contains("5:59 min/km"));
        }

        PutDataMapRequest loggedOut = Host.wearItem();
        loggedOut.getDataMap().putBoolean("isLoggedin", false);
        Host.put(loggedOut);
        assertTrue(screen(home).toString(), screen(home).contains("Please log in on your phone to see your plan here."));
    }

    @Test
    public void paceIndicatorTakesTheSignOfThePhonesDifference() throws Exception {
        Activity home = start();
        // Each pair holds a paceDiffFlag and the drawable expected for it. Only the sign is meant
        // to matter: -12 gives faster, 0 on pace, and 9 slower.
        int[][] cases = {{-12, R.drawable.pace_indicator_faster}, {0, R.drawable.pace_indicator_onpace},
                {9, R.drawable.pace_indicator_slower}};
        for (int[] paceCase : cases) {
            PutDataMapRequest running = todaysPlan();
            running.getDataMap().putBoolean("isRunning", true);
            running.getDataMap().putString("currentDistanceString", "1.00");
            running.getDataMap().putInt("paceDiffFlag", paceCase[0]);
            Host.put(running);

            ImageView indicator = (ImageView) home.findViewById(R.id.run_distance_page_pace_indicator);
            // The cast assumes the indicator holds a BitmapDrawable; the resource id is read from
            // the shadow of its bitmap.
            int shown = shadowOf(((BitmapDrawable) indicator.getDrawable()).getBitmap()).getCreatedFromResId();
            assertEquals("paceDiffFlag " + paceCase[0], paceCase[1], shown);
        }
    }
}
