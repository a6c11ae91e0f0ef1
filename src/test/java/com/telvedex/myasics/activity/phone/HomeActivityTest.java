/*
 * Starts the app at SplashActivity and checks the HomeActivity it reaches. The tests check the
 * fragment shown for each action-bar navigation entry, the endpoints and user data the launch
 * fetches store in shared preferences, and the gear and run rows written to the content provider.
 * A logged-in start is set up by writing the login flag and token into preferences before launch.
 * A recent catalog timestamp is set up to show the catalog is not fetched again. count() and
 * AUTHORITY are also used by RunDetailActivityTest.
 */
package com.telvedex.myasics.activity.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.telvedex.data.resolver.GearColumns;
import com.telvedex.data.resolver.RunColumns;
import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.OlderAccounts;
import com.telvedex.myasics.R;
import com.telvedex.myasics.fragment.CurrentPlanTabFragment;
import com.telvedex.myasics.fragment.NoPlanFragment;
import com.telvedex.myasics.fragment.RunFragment;
import com.telvedex.myasics.fragment.UserActivityFragment;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The older app's start, SplashActivity → HomeActivity, its navigation and launch fetches. */
@RunWith(AppTestRunner.class)
public class HomeActivityTest {

    /**
     * Authority for building the gear and run content URIs of the app's provider; package-visible
     * so RunDetailActivityTest counts rows the same way.
     */
    static final String AUTHORITY = "com.telvedex.myasics.provider";

    private static SharedPreferences prefs() {
        return Host.app().getSharedPreferences("com.telvedex.myasics", 0);
    }

    private static FragmentActivity start() throws Exception {
        return (FragmentActivity) Host.launch(new Intent(Host.app(), SplashActivity.class));
    }

    /**
     * A null where counts every row; try-with-resources closes the cursor after the count.
     */
    static int count(Uri uri, String where, String... args) {
        try (Cursor cursor = Host.app().getContentResolver().query(uri, null, where, args, null)) {
            return cursor.getCount();
        }
    }

    /** The user picks an entry of the action bar's list navigation. */
    private static Fragment navigate(FragmentActivity home, int position) {
        // The first Spinner in a depth-first search of the window is taken as the action bar's
        // list navigation, and idling lets the fragment replacement finish before the root
        // container is read.
        spinner(home.getWindow().getDecorView()).setSelection(position);
        Host.idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.root_activity_home);
    }

    private static Spinner spinner(View view) {
        if (view instanceof Spinner) {
            return (Spinner) view;
        }
        // The loop condition also ends the search at views that are not groups; null comes back
        // when no spinner is found.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Spinner spinner = spinner(((ViewGroup) view).getChildAt(i));
            if (spinner != null) {
                return spinner;
            }
        }
        return null;
    }

    /**
     * Adding to DAY_OF_YEAR rolls over months and years, so -1 is yesterday and 70 is ten weeks
     * on; Locale.US keeps the digits ASCII for the server's date format.
     */
    private static String date(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, daysFromToday);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
    }

    @Test
    public void startShowsRunAndFetchesRootAndCatalogThenNavigates() throws Exception {
        FragmentActivity home = start();

        assertTrue(home instanceof HomeActivity);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.root_activity_home) instanceof RunFragment);
        // The catalog fetch has landed once 9 gear rows exist, 5 of them promoted.
        assertTrue(Host.await(() -> count(GearColumns.getCONTENT_URI(AUTHORITY), null) == 9));
        assertEquals("https://api.runtracker.example/oauth/token", prefs().getString("PREFS_OAUTH_ENDPOINT", null));
        assertEquals("my", prefs().getString("PREFS_USER_LINK_ENDPOINT", null));
        assertEquals(5, count(GearColumns.getCONTENT_URI(AUTHORITY), "isPromoted = 1"));
        // Logged out: neither the user nor the runs are asked for.
        assertNull(prefs().getString("PREFS_RUNS_LINK", null));

        Fragment plan = navigate(home, 1);
        assertTrue(plan instanceof NoPlanFragment);
        assertEquals(View.VISIBLE, plan.getView().findViewById(R.id.btn_noPlanFragment_login).getVisibility());
        assertTrue(navigate(home, 2) instanceof UserActivityFragment);
        assertTrue(navigate(home, 0) instanceof RunFragment);
    }

    @Test
    public void loggedInStartFetchesUserRunsAndShowsThePlan() throws Exception {
        String token = OlderAccounts.signUp("o1-start@example.com", "secret1");
        // Yesterday's run of 5000 m in 1800 s appears on the phone as distance 5.0 and total time
        // 00:30:00.
        OlderAccounts.call("POST", "my/runs", token, "{\"run\":{\"date\":\"" + date(-1) + "\",\"distance_in_meters\":5000,"
                + "\"time_in_seconds\":1800,\"pace_in_seconds_per_km\":360,\"gear_links\":[]}}");
        OlderAccounts.call("POST", "my/plan", token, "{\"plan\":{\"course_link\":\"/courses/5km\",\"event_date\":\"" + date(70) + "\"}}");
        // What an earlier login left on the device.
        prefs().edit().putBoolean("PREFS_IS_LOGGED_IN", true).putString("PREFS_ACCESS_TOKEN", token).commit();

        // The application fetches at launch, while the splash shows.
        assertTrue(Host.await(() -> count(RunColumns.getCONTENT_URI(AUTHORITY), "sync = 1") == 1));
        // Starting only after the run is synced means the home screen opens with the fetched user,
        // runs link and plan flag already stored.
        FragmentActivity home = start();

        assertEquals("my/runs", prefs().getString("PREFS_RUNS_LINK", null));
        assertEquals("o1-start@example.com", prefs().getString("PREFS_USER_EMAIL", null));
        assertTrue(prefs().getBoolean("PREFS_HAS_PLAN", false));
        assertEquals(1, count(RunColumns.getCONTENT_URI(AUTHORITY), "distance = 5.0 AND totaltime = '00:30:00'"));

        assertTrue(navigate(home, 1) instanceof CurrentPlanTabFragment);
    }

    @Test
    public void catalogFetchedWithinTheWeekIsNotFetchedAgainAndPlayServicesErrorFlagIsCleared() throws Exception {
        // A catalog update one hour (3,600,000 ms) ago is within the week, so no catalog fetch
        // should happen. The error flag is set so its clearing can be seen.
        prefs().edit().putLong("PREFS_PRODUCTS_LAST_UPDATE", System.currentTimeMillis() - 3600000)
                .putBoolean("PREFS_PLAY_SERVICES_UNAVAILABLE_ERROR_SHOWN", true).commit();

        FragmentActivity home = start();

        // The root fetch has finished once the OAuth endpoint is stored; the extra second gives a
        // catalog fetch, had one started, time to write rows before the zero count.
        assertTrue(Host.await(() -> prefs().contains("PREFS_OAUTH_ENDPOINT")));
        long settled = System.currentTimeMillis() + 1000;
        Host.await(() -> System.currentTimeMillis() > settled);
        assertEquals(0, count(GearColumns.getCONTENT_URI(AUTHORITY), null));
        // Play services are there: no error dialog, and the flag that it was shown is cleared.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("TAG_ERROR_DIALOG_FRAGMENT"));
        assertFalse(prefs().getBoolean("PREFS_PLAY_SERVICES_UNAVAILABLE_ERROR_SHOWN", true));
    }
}
