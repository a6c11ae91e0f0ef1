/*
 * Static helpers for the sign tests, on a class that cannot be created. They reach the sign screen
 * the way a user does, by launching the app's launcher intent and clicking the intro's sign-up
 * button. Views are found inside a named fragment, because the sign fragments reuse the same ids.
 * Server answers are awaited by advancing the main looper in steps while real time passes. Other
 * helpers read and press alert dialogs, and make unique addresses and server accounts.
 */
package com.zallavex.structure.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.telvedex.myasics.Host;
import com.telvedex.myasics.R;
import com.zallavex.structure.activities.ActivityIntro;
import com.zallavex.structure.activities.ActivitySign;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** Steps the sign-flow tests share: the way in from the launcher, the wait for the server, accounts. */
final class SignFlow {
    /**
     * Appended after nanoTime, so two addresses made in the same nanosecond still differ.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    private SignFlow() {
    }

    /** The launcher's intro, then its sign-up button: the sign screen as the user reaches it. */
    static ActivitySign openSign() throws Exception {
        // Throws ClassCastException when the intro leads elsewhere, such as to the not-old-enough
        // screen; tests that expect that call throughIntro instead.
        return (ActivitySign) throughIntro();
    }

    /** The screen the intro's sign-up button leads to, as far as it leads. */
    static Activity throughIntro() throws Exception {
        // The launch intent of the app's own package is the launcher entry a user would tap.
        Activity intro = Host.launch(Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName()));
        if (!(intro instanceof ActivityIntro)) {
            throw new AssertionError("The launcher is " + intro);
        }
        intro.findViewById(R.id.intro_base_signup_button).performClick();
        // The click only records the start; getNextStartedActivity takes that intent off
        // Robolectric's queue and Host.launch brings the activity up.
        return Host.launch(shadowOf(Host.app()).getNextStartedActivity());
    }

    /** The view of the fragment shown under tag: the sign fragments share ids and lie over each other. */
    static <T extends View> T view(Activity sign, String tag, int id) {
        // Throws NullPointerException when no fragment has the tag or its view has not been made
        // yet.
        return sign.getFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
    }

    /** The sign-up screen's "LOG IN" link. */
    static void openSignIn(ActivitySign sign) {
        TextView text = sign.findViewById(R.id.already_on_myasics_text);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        Host.idle();
    }

    /** The last warning slid in at the bottom of a sign screen. */
    static String warning(Activity sign, String tag) {
        return ((TextView) view(sign, tag, R.id.sign_alert_text)).getText().toString();
    }

    /**
     * Idles the main looper until the condition holds, while the server calls run on their threads.
     * Unlike Session.waitFor it moves the looper's clock on (50 ms a step) and allows 15 s.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 15 s limit counts real time, while each pass also moves the looper's clock on 50 ms.
        // That runs delayed and posted work, then a 20 ms sleep gives the server threads time to
        // answer.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // One last idle runs whatever the condition's arrival queued.
        Host.idle();
    }

    /** The alert dialog on screen, once it shows. */
    static AlertDialog waitForAlert() throws Exception {
        // Both checks matter: the latest dialog may be of another kind, or an alert that was
        // already dismissed.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog alert) {
        // Read through Robolectric's shadow, as the platform AlertDialog has no getter for its
        // message.
        return shadowOf(alert).getMessage().toString();
    }

    static void press(AlertDialog alert, int which) {
        alert.getButton(which).performClick();
        Host.idle();
    }

    /** An address no test has used. */
    static String newEmail(String name) {
        return name + "." + System.nanoTime() + "." + counter.incrementAndGet() + "@example.com";
    }

    /** An account made on the server directly, as an earlier sign-up elsewhere made it. */
    static void register(String email, String password, String facebookToken) throws Exception {
        // The body is sent as {"user":{"email":...,"password":...}}, with facebook_access_token
        // added only when a token is given.
        JSONObject user = new JSONObject().put("email", email).put("password", password);
        if (facebookToken != null) {
            user.put("facebook_access_token", facebookToken);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.runplan.example/registrations").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("user", user).toString().getBytes(StandardCharsets.UTF_8));
        }
        // Only 201 counts as success, and any other status fails the calling test; a network
        // failure throws IOException out of it instead.
        if (connection.getResponseCode() != 201) {
            throw new AssertionError("Registration answered " + connection.getResponseCode());
        }
    }
}
