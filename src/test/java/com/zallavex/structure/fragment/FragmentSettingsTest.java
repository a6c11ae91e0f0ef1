/*
 * Tests the settings fragment, reached as drawer item 4 after sign-up. The user's own screens and
 * dialogs are driven, and the results are checked on the local server through Session.server. Each
 * change that uploads shows a spinner dialog, and uploaded() waits for it to close before the next
 * step, so saves are checked in order. The tests cover the reminder (on or off, time, which day),
 * the distance unit and its effect on other screens, links, rating, feedback, logout, and a
 * signed-out unit change that is kept only on disk.
 */
package com.zallavex.structure.fragment;

import static com.zallavex.structure.Session.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.R;
import com.zallavex.structure.activities.ActivityIntro;
import com.zallavex.structure.activities.ActivityLogARun;
import com.zallavex.structure.activities.ActivityMain;
import com.zallavex.structure.model.MARun;
import com.zallavex.structure.model.SharedWorker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/** The settings screen: the user, the unit, the reminder, help, rating and logging out. */
@RunWith(AppTestRunner.class)
public class FragmentSettingsTest {

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A new account per call, so each test starts with default settings on the server.
     */
    static ActivityMain settings() throws Exception {
        ActivityMain main = signUp();
        main.onNavigationDrawerItemSelected(4);
        Host.idle();
        return main;
    }

    /**
     * Reads the reminder as the server holds it, to check the saved values rather than the screen.
     */
    static JSONObject reminder() throws Exception {
        return server("GET", "/my/notification_setting", null).getJSONObject("notification_setting");
    }

    /** Waits for the "Updating..." spinner of an upload to close. */
    static void uploaded() throws Exception {
        // Passes once the most recent dialog has closed, meaning the upload that opened it has
        // finished.
        assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    /**
     * Depth-first search returning the first view of the given type, the view itself included.
     * Returns null when none is found. The loop's ViewGroup check makes a leaf view stop at once.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void savesTheReminderOnTheServer() throws Exception {
        ActivityMain main = settings();
        assertEquals(worker().account.email, text(main, R.id.textview_user_title));
        // No feedback entry is shown among the settings texts at this point.
        assertFalse(Host.texts(main.getWindow().getDecorView()).contains("Send feedback"));

        main.findViewById(R.id.settings_reminder_button).performClick();
        // Pressing the reminder button uploads at once, so the save is waited for before the next
        // change.
        uploaded();

        main.findViewById(R.id.settings_reminder_time_button).performClick();
        Host.idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker is looked up by the platform's own id, because the time dialog builds it from
        // framework resources.
        TimePicker wheels = (TimePicker) time.findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
        wheels.setHour(18);
        wheels.setMinute(6);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // With the wheels at 18 and 6, both the label and the saved value read 18:30.
        assertEquals("18:30", text(main, R.id.settings_reminder_time_label));
        uploaded();

        main.findViewById(R.id.settings_reminder_date_button).performClick();
        AlertDialog day = ShadowAlertDialog.getLatestAlertDialog();
        // The day dialog's first number picker is set to index 1, the day before the run, which
        // saves day_of_run as false.
        find(day.getWindow().getDecorView(), NumberPicker.class).setValue(1);
        day.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(main.getString(R.string.Day_before_my_run), text(main, R.id.settings_reminder_date_label));
        uploaded();

        JSONObject saved = reminder();
        // The three changes arrive in order: the toggle turned the reminder off, and the time and
        // day still saved with it.
        assertFalse(saved.getBoolean("enabled"));
        assertEquals("18:30", saved.getString("time"));
        assertFalse(saved.getBoolean("day_of_run"));
    }

    @Test
    public void aReminderTheServerDoesNotTakeIsTold() throws Exception {
        ActivityMain main = settings();
        // An expired token makes the server refuse the upload, which the app reports in an alert.
        worker().account.authToken = "expired";
        main.findViewById(R.id.settings_reminder_button).performClick();
        String failed = main.getString(R.string.Updating_notification_failed_);
        assertTrue(waitFor(() -> failed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
    }

    @Test
    public void theUnitChangesEveryScreensFiguresAndIsSaved() throws Exception {
        ActivityMain main = settings();
        MARun run = new MARun();
        run.date = new Date();
        run.distanceInMeters = 5000;
        run.timeInSeconds = 1500;
        run.paceInSecondsPerKm = 300;
        // A 5 km local run gives the activity list a figure to show in the new unit.
        worker().runArrayLocal.add(run);

        main.findViewById(R.id.settings_unit_change_button).performClick();
        Host.idle();
        assertEquals(main.getString(R.string.mi), text(main, R.id.settings_unit_value_label));
        // The server copy is polled, because the unit is uploaded in the background; errors while
        // the request is pending count as not yet.
        assertTrue(waitFor(() -> {
            try {
                return "mi".equals(server("GET", "/my", null).getJSONObject("user").getString("distance_units"));
            } catch (Exception e) {
                return false;
            }
        }));

        main.onNavigationDrawerItemSelected(1);
        Host.idle();
        assertEquals(main.getString(R.string.DISTANCE) + "(" + main.getString(R.string.MI) + ")", text(main, R.id.run_distance_title_value));
        main.onNavigationDrawerItemSelected(3);
        Host.idle();
        // 5000 m is about 3.107 miles, shown to one decimal as 3.1mi.
        assertEquals("3.1mi", ((TextView) main.findViewById(R.id.distance_label)).getText().toString());
        // Drawer item 7 opens the log screen as a separate activity, which picks up the unit too.
        main.onNavigationDrawerItemSelected(7);
        ActivityLogARun log = (ActivityLogARun) next();
        assertEquals(main.getString(R.string.DISTANCE) + "(" + main.getString(R.string.MI) + ")", text(log, R.id.distance_note));
    }

    @Test
    public void helpLinksRatingAndLoggingOut() throws Exception {
        ActivityMain main = settings();
        main.findViewById(R.id.settings_privacy_policy).performClick();
        assertEquals(worker().privacyPolicyURL(), shadowOf(Host.app()).getNextStartedActivity().getDataString());
        main.findViewById(R.id.settings_cookie_policy).performClick();
        assertEquals(worker().cookiePolicyURL(), shadowOf(Host.app()).getNextStartedActivity().getDataString());
        main.findViewById(R.id.settings_terms_and_conditions).performClick();
        assertEquals(worker().termsAndConditionsURL(), shadowOf(Host.app()).getNextStartedActivity().getDataString());
        main.findViewById(R.id.settings_get_help_button).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(Host.app()).getNextStartedActivity().getAction());

        main.findViewById(R.id.settings_rate_now_button).performClick();
        // Rating opens the store page for this package and stops further rate requests.
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(Host.app()).getNextStartedActivity().getDataString());
        assertTrue(worker().stopRateRequest);

        // The account's e-mail is not confirmed yet: asking for help says so.
        main.findViewById(R.id.settings_ask_help_button).performClick();
        // A new account has not confirmed its e-mail, so asking for help shows this message
        // instead of opening feedback.
        String activateFirst = main.getString(R.string.Before_sending_feedbackx_please_complete_your_account_activation__Quit_this_appx_check_your_inbox_fo);
        assertTrue(waitFor(() -> activateFirst.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));

        main.findViewById(R.id.settings_logout_button).performClick();
        // Logging out closes the main activity and goes back to the intro, clearing the login
        // state and the token.
        assertTrue(main.isFinishing());
        assertTrue(next() instanceof ActivityIntro);
        assertEquals(SharedWorker.LoginState.kLoginState_LoggedOut, worker().loginState);
        assertNull(worker().account.authToken);
    }

    @Test
    public void signedOutTheUnitIsKeptOnTheDevice() throws Exception {
        ActivityMain main = (ActivityMain) Host.launch(new Intent(Host.app(), ActivityMain.class));
        main.onNavigationDrawerItemSelected(4);
        Host.idle();
        // Signed out, tapping the unit label itself switches to miles, with no account to upload
        // to.
        main.findViewById(R.id.settings_unit_value_label).performClick();
        Host.idle();
        assertEquals(main.getString(R.string.mi), text(main, R.id.settings_unit_value_label));

        // A fresh worker reading from disk stands for the next launch: the unit was written to the
        // device.
        SharedWorker nextLaunch = new SharedWorker(Host.app());
        nextLaunch.readFromDisk();
        assertEquals(SharedWorker.DistanceUnit.kDistanceUnit_Mile, nextLaunch.distanceUnit);
    }
}
