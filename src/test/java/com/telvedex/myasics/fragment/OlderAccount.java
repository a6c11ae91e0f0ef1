/*
 * Builds accounts on the server through OlderAccounts, each optionally with a training plan and
 * gear. It then puts the app into the signed-in state by writing its login preferences and running
 * the gear fetch through the app's service. The static await starts queued services and moves the
 * main looper's clock in steps, and signIn relies on it to see the launch fetches finish and the
 * service answer. send wraps every request and parses the answer as a JSON object.
 */
package com.telvedex.myasics.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.telvedex.myasics.Host;
import com.telvedex.myasics.OlderAccounts;
import com.telvedex.myasics.service.AsicsService;

import org.json.JSONObject;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * An account on the older app's stand-in server, made by the requests the app itself sends
 * (sign-up and login as {@link OlderAccounts#signUp}, then plan creation), and the app signed in
 * as it, as its login screen leaves it.
 */
final class OlderAccount {

    /**
     * Same value as OlderAccounts.API, so tests in this package can reach it through this class.
     */
    static final String API = OlderAccounts.API;

    /**
     * Eight characters of a random UUID make each address new, so sign-ups in repeated runs do not
     * meet an address already registered.
     */
    final String email = "runner-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    final String token;

    private OlderAccount() throws Exception {
        // Construction already signs up, so every instance exists on the server with password
        // secret1 and holds its token.
        token = OlderAccounts.signUp(email, "secret1");
    }

    /** Link of the plan the account was made with, without its leading "/". */
    String planLink;

    /**
     * A new account with a 10 km plan from today to ten weeks on, 3 runs a week (Tuesday, Thursday
     * and Saturday, moved by slide days).
     */
    static OlderAccount withPlan(int slide) throws Exception {
        OlderAccount account = new OlderAccount();
        // All plan fields are sent as strings, days and slide included, and event_date is
        // LocalDate's ISO form ten weeks on. The answer's link is kept without its first
        // character, so it must be a non-empty string.
        account.planLink = send("POST", "my/plan", account.token, new JSONObject().put("plan", new JSONObject()
                .put("course_link", "/courses/10km").put("event_date", LocalDate.now().plusWeeks(10).toString())
                .put("experience", "beginner_2").put("days", "3").put("training_intensity", "promising")
                .put("slide", String.valueOf(slide)))).getString("link").substring(1);
        return account;
    }

    /** The slide that moves the plan's first run day (a Tuesday unmoved) to today plus days. */
    static int firstRunIn(int days) {
        // ISO days run from Monday 1 to Sunday 7, Tuesday being 2, and floorMod keeps the result
        // in 0..6. If today plus days is a Monday, 1 - 2 = -1 gives 6, and Tuesday moved 6 days is
        // a Monday; a Thursday gives 2.
        return Math.floorMod(LocalDate.now().plusDays(days).getDayOfWeek().getValue() - DayOfWeek.TUESDAY.getValue(), 7);
    }

    /** Adds gear of the given name (no catalog product) to the account. */
    OlderAccount withGear(String name) throws Exception {
        send("POST", "my/gear", token, new JSONObject().put("gear", new JSONObject().put("name", name)));
        return this;
    }

    /**
     * Signs the app in as LoginFragment leaves it: the access token and the logged-in flag stored,
     * the user fetched (here by the application's launch fetches), then the user's gear.
     */
    OlderAccount signIn() throws Exception {
        // commit writes synchronously, so the token and flag are in place before the next fetch
        // reads them.
        prefs().edit().putString("PREFS_ACCESS_TOKEN", token).putString("PREFS_USER_USERNAME", email)
                .putBoolean("PREFS_IS_LOGGED_IN", true).commit();
        // PREFS_GEAR_LINK appearing marks the user fetch as done; only then is the gear request
        // sent by hand.
        await(() -> prefs().contains("PREFS_GEAR_LINK"));
        final boolean[] gearFetched = new boolean[1];
        // Request code 5 and the receiver go as extras. A one-element array holds the flag because
        // the anonymous class cannot assign a local variable. With a null handler, the receiver
        // answers on whichever thread sends.
        Host.app().startService(new Intent(Host.app(), AsicsService.class).setAction("com.telvedex.myasics.ACTION_GET_MY_GEAR")
                .putExtra("EXTRA_REQUEST_CODE", 5).putExtra("EXTRA_RESULT_RECEIVER", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        gearFetched[0] = true;
                    }
                }));
        // The service runs only when await starts queued services, so this wait both runs the gear
        // fetch and waits for its answer.
        await(() -> gearFetched[0]);
        return this;
    }

    /** The user document the server holds now. */
    JSONObject user() throws Exception {
        // Read fresh from the server on every call, so it reflects changes the app has sent since.
        return send("GET", "my", token, null);
    }

    static SharedPreferences prefs() {
        return Host.app().getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);
    }

    /**
     * Runs the app's started services and its main looper (its clock moving on) until the condition
     * holds, for at most ten seconds; network work runs on real background threads meanwhile.
     * Unlike {@link Host#await} it moves the looper's clock on (100 ms a step), which the delayed
     * steps of these screens need.
     */
    static boolean await(BooleanSupplier condition) throws Exception {
        // 200 rounds of 100 ms looper time plus a 50 ms sleep give at most 20 s of looper clock
        // and about ten seconds of real waiting. The condition is tested after each step, so even
        // one that already holds costs a step. After the last round it returns false instead of
        // throwing.
        for (int i = 0; i < 200; i++) {
            Host.startServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            // The sleep gives the background network threads real time, which moving the looper's
            // clock does not give them.
            Thread.sleep(50);
        }
        return false;
    }

    /** A request to the older API ({@link OlderAccounts#call}) and its 2xx answer as JSON. */
    static JSONObject send(String method, String path, String token, JSONObject body) throws Exception {
        // A null body is passed on as null rather than as the string "null"; the answer must parse
        // as a JSON object.
        return new JSONObject(OlderAccounts.call(method, path, token, body == null ? null : body.toString()));
    }
}
