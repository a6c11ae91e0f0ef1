/*
 * Signs up a user through the app's own launcher and sign-up screens and waits until the shared
 * worker has logged in and loaded a plan. It then waits until the server holds the device token.
 * Other helpers read from the server for that user, add a plan there, and open the activities the
 * app starts. waitFor polls by wall clock while idling the main looper, because server replies
 * come back on other threads. server authenticates with the worker's current account token, so it
 * works only after signUp.
 */
package com.zallavex.structure;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.telvedex.myasics.Host;
import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.structure.activities.ActivityMain;
import com.zallavex.structure.fragment.FragmentSignUp;
import com.zallavex.structure.model.SharedWorker;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

/** The newer app's user as the tests need one: signed up through the app's own screens, on the stand-in server. */
public final class Session {

    private Session() {
    }

    /**
     * The application's shared worker holds the login state, account and plan that the screens and
     * the tests read.
     */
    public static SharedWorker worker() {
        return ((MAApplication) Host.app()).sharedWorker;
    }

    /** Runs the main looper until the condition holds (the server calls answer on their own threads), for up to 10 s. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 10 s deadline is wall-clock time. Each pass idles the looper and then sleeps 20 ms,
        // and the loop returns true on the first pass where the condition holds. A timeout returns
        // false and does not fail.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Host.idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** The next activity the app has started, launched as Android shows it, once it is started. */
    public static Activity next() throws Exception {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it took off the queue, so the
        // activity launched is the one that was started.
        assertTrue("no activity started", waitFor(() -> (next[0] = shadowOf(Host.app()).getNextStartedActivity()) != null));
        return Host.launch(next[0]);
    }

    /** Back on screen once the screen opened over it has closed: paused, stopped and resumed as Android does. */
    public static void returnTo(Activity screen) {
        // The shadow's private controller field gives the lifecycle of an activity that was
        // launched elsewhere, so it can be cycled back to the resumed state.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(screen), "controller");
        controller.pause().stop().restart().start().resume();
        Host.idle();
    }

    /** A new user born 1990-03-05 signed up by e-mail from the launcher, on the main screen once the user is read. */
    public static ActivityMain signUp() throws Exception {
        // Month 2 is March, because the months here run from 0.
        return signUp(1990, 2, 5);
    }

    /**
     * A new user signed up by e-mail from the launcher with the birth date as the date picker hands it
     * over (month 0 to 11), on the main screen once the user and plan are read and the device token sent.
     */
    public static ActivityMain signUp(int year, int month, int day) throws Exception {
        // The package's launch intent opens the same first screen the launcher would.
        Activity intro = Host.launch(Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName()));
        intro.findViewById(R.id.intro_base_signup_button).performClick();
        Activity sign = next();
        ((EditText) sign.findViewById(R.id.signup_email_edittext)).setText("runner" + System.nanoTime() + "@example.com");
        ((EditText) sign.findViewById(R.id.signup_password_edittext)).setText("secret1");
        ((FragmentSignUp) sign.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_SIGNUP")).onDateSet(null, year, month, day);
        // The birth date above went straight to the fragment's date listener, with no picker,
        // which is why the month must already be 0-based.
        sign.findViewById(R.id.signup_signup_button).performClick();
        ActivityMain main = (ActivityMain) next();
        // Sign-up is complete only once the sign-up screen has finished and the worker reports
        // login done with the plan loaded.
        assertTrue(waitFor(sign::isFinishing));
        assertTrue(waitFor(() -> worker().loginState == SharedWorker.LoginState.kLoginState_Done && worker().planLoaded));
        // The main screen's start hands the device's GCM token to the server with the reminder settings.
        assertTrue(waitFor(() -> {
            try {
                // Any failure while the setting is not there yet counts as not ready, so the wait
                // keeps polling until device_token is non-null.
                return !server("GET", "/my/notification_setting", null).getJSONObject("notification_setting").isNull("device_token");
            } catch (Exception e) {
                return false;
            }
        }));
        return main;
    }

    /** A new user with a 10 km plan of seven runs a week, made on the server, on the run details of today's planned run. */
    public static Activity todaysRunDetails() throws Exception {
        ActivityMain main = signUp();
        // LocalDate prints as yyyy-MM-dd, so the race date is 10 weeks from today; seven runs a
        // week means today has a planned run.
        server("POST", "/my/plan", "{\"plan_request\":{\"training_reason\":\"for_race\",\"course_code\":\"10km\",\"race_date\":\""
                + LocalDate.now().plusWeeks(10) + "\",\"ability\":\"10km\",\"runs_per_week\":7}}");
        // Clearing the flag makes the wait below see the reload of the new plan, not the flag left
        // over from sign-up.
        worker().planLoaded = false;
        worker().getPlan();
        assertTrue(waitFor(() -> worker().planLoaded && worker().currentDayForRun != null));
        // The app opens the run details for the current run day, and next launches the activity it
        // started.
        main.openRunDetails(worker().currentDayForRun, worker().plan);
        return next();
    }

    /** What the stand-in server answers the signed-in user at path (GET without a body). */
    public static JSONObject server(String method, String path, String body) throws Exception {
        // The path is appended to the server's base, and the worker's token is sent as a bearer
        // header, so a user must already be signed in.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.runplan.example" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + worker().account.authToken);
        // Only a non-null body turns on output and a JSON content type; GET calls pass null.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // HttpURLConnection throws from getInputStream on a status of 400 or more, so those
        // replies are read from the error stream and still parsed as JSON.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            in.transferTo(bytes);
        }
        // The reply must be a JSON object; an array or an empty body makes the JSONObject
        // constructor throw.
        return new JSONObject(bytes.toString("UTF-8"));
    }
}
