/*
 * Test helpers that drive the phone app the way a user does: start it signed out, sign a fresh
 * user up on its sign-up screen, and then save a plan, add gear, or record a whole GPS run against
 * the server. Plan and gear are saved by sending AsicsService the same requests the screens send,
 * and each helper blocks until the reply arrives. The run helpers step Robolectric's main-looper
 * clock and feed simulated GPS fixes through the shadow LocationManager. Everything reads and
 * writes the app's "com.telvedex.myasics" shared preferences, so every helper expects a launched
 * app.
 */
package com.telvedex.myasics.activity.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telvedex.data.objects.PlanCourse;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.R;
import com.telvedex.myasics.service.AsicsService;
import com.telvedex.myasics.utils.DefaultResultReceiver;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Calendar;

/**
 * The older phone app from its start, with a user signed up through its own sign-up screen
 * against the stand-in server, and what the run and activity tests do around it.
 */
public final class SignedInUser {
    /**
     * Raised on each sign-up and added to the nanosecond time in the email, so two sign-ups in one
     * test run never send the same address.
     */
    private static int count;

    private SignedInUser() {
    }

    /**
     * The app's own preference file. The sign-in state, links and plan preview keys that the other
     * helpers wait on or write all live here.
     */
    public static SharedPreferences prefs() {
        return Host.app().getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);
    }

    /** Starts the app (SplashActivity to HomeActivity) with no one signed in. */
    public static HomeActivity startSignedOut() throws Exception {
        HomeActivity home = (HomeActivity) Host.launch(new Intent(Host.app(), SplashActivity.class));
        // Startup counts as done only once a non-empty PREFS_OAUTH_ENDPOINT has been stored. The
        // sign-up screen is launched only after that.
        Host.await(() -> prefs().getString("PREFS_OAUTH_ENDPOINT", "").length() > 0);
        return home;
    }

    /** Starts the app, signs a new user up on its sign-up screen and returns the home screen. */
    public static HomeActivity start() throws Exception {
        HomeActivity home = startSignedOut();
        // The sign-up screen is launched directly over the home screen, and the returned home
        // activity is the one from startSignedOut.
        Activity signUp = Host.launch(new Intent(home, SignUpActivity.class));
        ((EditText) signUp.findViewById(R.id.edttxt_signupFragment_email))
                .setText("runner" + System.nanoTime() + "." + (++count) + "@example.com");
        ((EditText) signUp.findViewById(R.id.edttxt_signupFragment_password)).setText("secret1");
        ((CheckBox) signUp.findViewById(R.id.chkbox_signupFragment_termsOfService)).setChecked(true);
        // The click only starts the sign-up. The wait below polls the preferences until the user
        // is logged in and a runs link has been stored.
        signUp.findViewById(R.id.btn_signupFragment_signup).performClick();
        if (!Host.await(() -> prefs().getBoolean("PREFS_IS_LOGGED_IN", false)
                && prefs().getString("PREFS_RUNS_LINK", "").length() > 0)) {
            // Dumping every preference shows which of the two conditions was never met.
            throw new AssertionError("sign-up did not finish: " + prefs().getAll());
        }
        return home;
    }

    /** A request of the app's AsicsService, as its screens send it, waited for until answered. */
    public static Bundle request(String action, Intent extras) throws Exception {
        // A one-element array, because the receiver lambda cannot assign a local variable. It
        // stays null until the service answers.
        final Bundle[] result = new Bundle[1];
        // The receiver posts to the main looper's handler, so its callback only runs while that
        // looper is being run during the wait below.
        DefaultResultReceiver receiver = new DefaultResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.setReceiver((code, data) -> result[0] = data);
        // Copying the caller's intent keeps its extras. The class and the prefixed action then
        // turn it into the service request, and the fixed request code and receiver ride along as
        // extras.
        Host.app().startService(new Intent(extras).setClass(Host.app(), AsicsService.class)
                .setAction("com.telvedex.myasics." + action)
                .putExtra("EXTRA_REQUEST_CODE", 99).putExtra("EXTRA_RESULT_RECEIVER", receiver));
        // The reply bundle is returned whatever result code came with it; only a missing reply
        // fails.
        if (!Host.await(() -> result[0] != null)) {
            throw new AssertionError(action + " was not answered");
        }
        return result[0];
    }

    /**
     * A 5 km plan saved on the server and the phone as the plan wizard's save does, with its run
     * days slid so that today is a run day (the first days are jogs).
     */
    public static void createPlanWithARunToday() throws Exception {
        // The event date is 56 days after today.
        Calendar event = Calendar.getInstance();
        event.add(Calendar.DAY_OF_MONTH, 56);
        // Counts how many days today is past Tuesday, using Calendar's Sunday=1 numbering. A
        // Thursday (5) gives (5-3+7)%7 = 2, a Sunday (1) gives (1-3+7)%7 = 5, and a Tuesday gives
        // 0.
        int slide = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.TUESDAY + 7) % 7;
        // The date is written as year-month-day with no zero padding. Calendar months start at 0,
        // hence the +1, so the third month's fifth day is written "-3-5".
        prefs().edit().putString("PREFS_PREVIEW_PLAN_COURSE_LINK", PlanCourse.COURSE_LINKS._5KM.toString())
                .putString("PREFS_PREVIEW_PLAN_EVENT_DATE", event.get(Calendar.YEAR) + "-"
                        + (event.get(Calendar.MONTH) + 1) + "-" + event.get(Calendar.DAY_OF_MONTH))
                .putInt("PREFS_PREVIEW_PLAN_SLIDE", slide).commit();
        // The service reads the preview keys just committed. commit(), not apply(), makes sure
        // they are on disk before the request goes out.
        request("ACTION_POST_CREATE_PLAN", new Intent());
    }

    /** Gear of the user's own, added on the server and kept on the phone as the gear screen does. */
    public static void addGear(String name) throws Exception {
        // isUserGear marks the gear as the user's own, not a catalog product.
        request("ACTION_ADD_USER_GEAR", new Intent().putExtra("name", name).putExtra("isUserGear", true));
    }

    /** Ten seconds pass and the GPS gives a fix of the runner the given metres east of 52.37, 4.89. */
    public static void fix(double metresEast, float accuracy) {
        // Ten seconds of main-looper time pass before each fix, so the run clock moves between
        // positions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.37);
        // Turns metres into degrees of longitude: one degree is about 111320 m at the equator,
        // scaled by cos(latitude). At 52.37° that is about 67,970 m per degree, so 150 m east adds
        // about 0.00221°.
        fix.setLongitude(4.89 + metresEast / (111320 * Math.cos(Math.toRadians(52.37))));
        fix.setAccuracy(accuracy);
        // Both timestamps come from the Robolectric clock that was just advanced, so they agree
        // with the time the app sees.
        fix.setTime(SystemClock.uptimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Host.idle();
    }

    /**
     * Clicks the view with the given id and then runs Host.idle, so the effects of the click are
     * in place when this returns.
     */
    public static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    /**
     * A GPS run on the Run tab (the location package instrumented, as in RunFragmentTest): 150 m,
     * a lap, a pause, 150 m more, finished; answers the intent of the run detail it opens.
     */
    public static Intent runOnTheRunTab(HomeActivity home) {
        LocationManager locations = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        // GPS must be enabled before the Run tab is picked, or its fixes are not delivered.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        home.getSupportActionBar().setSelectedNavigationItem(0);
        // A first fix at the start point comes before Start is tapped.
        fix(0, 8);
        tap(home, R.id.myloc_start_button);
        // Fixes at 0, 50, 100 and 150 m, ten seconds apart, cover the first 150 m.
        for (int metres = 0; metres <= 150; metres += 50) {
            fix(metres, 8);
        }
        tap(home, R.id.run_inner_lap_layout);
        tap(home, R.id.run_pause_button);
        // A fix at 200 m arrives while the run is paused.
        fix(200, 8);
        tap(home, R.id.run_resume_button);
        // After resuming, fixes at 250 to 400 m cover the second 150 m.
        for (int metres = 250; metres <= 400; metres += 50) {
            fix(metres, 8);
        }
        tap(home, R.id.run_finish_button);
        // Empties the queue of activities started so far, so the one read at the end is the run
        // detail opened by the confirmation.
        while (shadowOf(Host.app()).getNextStartedActivity() != null) {
            // the screens started before the run
        }
        // Finishing asks for confirmation in the app's dialog, and its positive button is pressed.
        dialog(home).getDialog().findViewById(R.id.alert_dialog_positive_button).performClick();
        Host.idle();
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    /** The phone's network on or off. */
    public static void online(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi reports as connected when on. When off, there is no active network at all (null),
        // not a disconnected one.
        shadowOf(manager).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The dialog a screen of the app shows (they all show theirs under one tag). */
    public static DialogFragment dialog(Activity activity) {
        // Runs Host.idle first, so a dialog shown just before this call has been added to the
        // fragment manager. Returns null when no fragment uses the tag.
        Host.idle();
        return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("DIALOG_TAG");
    }
}
