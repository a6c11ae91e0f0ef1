/*
 * Signs up through Session, gives the user a name and a plan, and checks the main shell. It covers
 * the drawer header with the user and plan progress, switching between fragments and started
 * activities, and the one-time voice-guidance prompt. It also checks the GCM token upload and that
 * calls recorded in netWorkErrorFlag are made again. Server state is read back with a GET that
 * carries the account's bearer token.
 */
package com.zallavex.structure.activities;

import static com.zallavex.structure.Session.waitFor;
import static com.zallavex.structure.Session.worker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.R;
import com.zallavex.structure.Session;
import com.zallavex.structure.fragment.FragmentMyAsicsActivity;
import com.zallavex.structure.fragment.FragmentPlan;
import com.zallavex.structure.fragment.FragmentRun;
import com.zallavex.structure.fragment.FragmentSettings;
import com.zallavex.structure.model.MAPlan;
import com.zallavex.structure.model.MARun;
import com.zallavex.structure.model.PlanRequestModel;
import com.zallavex.structure.model.SharedWorker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/** The main shell, its drawer, GCM registration and the retry of failed calls. */
@RunWith(AppTestRunner.class)
public class ActivityMainTest {

    /** Gives the signed-in user a name and a half-marathon plan (the create-plan wizard's calls). */
    public static void nameAndPlan() throws Exception {
        // Sets the name both on the cached account and on the server through updateMy, then fills
        // planRequestModel and creates the plan. It returns only once the plan has an event date.
        SharedWorker worker = worker();
        worker.account.firstName = "Ann";
        worker.account.lastName = "Lee";
        worker.updateMy("Ann", "Lee", null, null);
        PlanRequestModel request = worker.planRequestModel();
        request.trainingReason = PlanRequestModel.TrainingReason.kTrainingReason_ForRace;
        request.raceType = PlanRequestModel.RaceType.kRaceType_Half;
        // The race is 70 days ahead. 70L makes the product long, since 6,048,000,000 ms would
        // overflow an int, and the drawer later reads "10 weeks to goal".
        request.raceDate = new Date(System.currentTimeMillis() + 70L * 24 * 3600 * 1000);
        request.abilityType = PlanRequestModel.AbilityType.kAbilityType_10km;
        request.numOfRuns = 7;
        worker.createPlan();
        assertTrue(waitFor(() -> worker.plan.eventDate != null));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        // There is no idle here, so callers idle before reading the latest dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** What the stand-in server holds at a path of the signed-in user. */
    private static JSONObject server(String path) throws Exception {
        // A status of 400 or above makes getInputStream throw, so a failed read fails the test.
        // Otherwise the whole body is parsed as JSON.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.runplan.example" + path).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + worker().account.authToken);
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void selectRow(ActivityMain main, int position) {
        // The drawer list is taken as the grandparent of the username view. performItemClick
        // passes the position as both position and id.
        ListView drawer = (ListView) main.findViewById(R.id.username_textview).getParent().getParent();
        drawer.performItemClick(null, position, position);
        Host.idle();
    }

    @Test
    public void drawerShowsTheUserAndPlanAndSwitchesTheScreens() throws Exception {
        ActivityMain main = Session.signUp(1985, 4, 12);
        nameAndPlan();
        SharedWorker worker = worker();

        // The menu is open at the start; closing it onto the Run screen asks about voice guidance.
        main.findViewById(R.id.nav_left_button).performClick();
        Host.idle();
        assertEquals("Would you like to enable voice guidance?", shadowOf(dialog()).getMessage());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(worker.isVoiceGuidanceOn);

        MARun run = new MARun();
        run.date = new Date();
        run.distanceInMeters = 5000;
        run.timeInSeconds = 1800;
        run.paceInSecondsPerKm = 360;
        worker.runArrayLocal.add(run);
        // The run is added locally and posted. Waiting for its link makes sure the post has
        // completed before the drawer's "1 / n runs" and "5.0 / x km" lines are read.
        worker.postRun(run);
        assertTrue(waitFor(() -> run.link != null));

        main.findViewById(R.id.nav_left_button).performClick();
        Host.idle();
        assertEquals("Ann Lee", text(main, R.id.username_textview));
        String eventDay = SharedWorker.sharedMediumDateOnlyFormatter().format(worker.plan.eventDate);
        // The goal line holds a race time and the event day in the app's medium date format. The
        // message argument shows the actual text if the match fails.
        assertTrue(text(main, R.id.plan_goal_textview), text(main, R.id.plan_goal_textview).matches("Half Marathon in \\d:\\d\\d:\\d\\d on " + eventDay));
        assertTrue(text(main, R.id.plan_runs_textview), text(main, R.id.plan_runs_textview).matches("1 / \\d+ runs"));
        assertTrue(text(main, R.id.plan_distance_textview), text(main, R.id.plan_distance_textview).matches("5\\.0 / \\d+\\.\\dkm"));
        assertEquals("10 weeks to goal", text(main, R.id.plan_weeks_textview));

        // Each row holds a drawer position, the header title expected and the fragment class
        // expected in content_container; Run is last.
        Object[][] rows = {{2, "Plan", FragmentPlan.class}, {3, "Activity", FragmentMyAsicsActivity.class},
                {4, "Settings", FragmentSettings.class}, {1, "Run", FragmentRun.class}};
        for (Object[] row : rows) {
            selectRow(main, (Integer) row[0]);
            Host.settle();
            assertEquals(row[1], text(main, R.id.navigation_header_title));
            assertTrue(((Class<?>) row[2]).isInstance(main.getSupportFragmentManager().findFragmentById(R.id.content_container)));
            main.findViewById(R.id.nav_left_button).performClick();
            Host.idle();
        }
        // Positions 7 and 8 start activities instead of switching fragments, yet position 7 still
        // sets the header to Activity.
        selectRow(main, 7);
        Intent logRun = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(ActivityLogARun.class.getName(), logRun.getComponent().getClassName());
        assertEquals("Activity", text(main, R.id.navigation_header_title));
        selectRow(main, 8);
        assertEquals(ActivityLogARest.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

        // GCM: the token went to the server as the device token of the reminders.
        String token = InstanceID.getInstance(Host.app()).getToken(Host.app().getString(R.string.registration_gcm_sender_id),
                GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Host.app()).getBoolean("sentTokenToServer", false));
        assertEquals(token, server("/my/notification_setting").getJSONObject("notification_setting").getString("device_token"));
    }

    @Test
    public void aNewPlanIsShownOnceAndThenTheChosenScreenStays() throws Exception {
        ActivityMain main = Session.signUp(1985, 4, 12);
        nameAndPlan();
        // Right after the plan is made, returning to the shell shows Plan. Once Run has been
        // chosen, returning keeps Run.
        Session.returnTo(main);
        assertEquals("Plan", text(main, R.id.navigation_header_title));

        selectRow(main, 1);
        Host.settle();
        Session.returnTo(main);
        assertEquals("Run", text(main, R.id.navigation_header_title));
    }

    /**
     * The refresh of a kept session at launch, with the server out of reach: the plan is not known
     * yet, the cached user stays, and the calls are flagged.
     */
    private static void failedRefreshAtLaunch() throws Exception {
        // Clearing the plan and the first name means any later value must come from a fresh call.
        // The unreachable root makes getMy fail, so "getMy" lands in netWorkErrorFlag.
        SharedWorker worker = worker();
        worker.plan = new MAPlan();
        worker.account.firstName = null;
        worker.myRootUrl = "https://127.0.0.1:9";
        worker.getMy(worker.account.authToken);
        assertTrue(waitFor(() -> worker.netWorkErrorFlag.containsKey("getMy")));
    }

    @Test
    public void failedCallsAreMadeAgainOnResumeAndOnTheDrawersScreens() throws Exception {
        ActivityMain main = Session.signUp(1985, 4, 12);
        nameAndPlan();
        SharedWorker worker = worker();

        // The Run screen, shown before the answers come, shows the plan once they have come.
        failedRefreshAtLaunch();
        // Selecting a drawer screen makes the flagged calls again. The Run screen first shows the
        // no-plan text, then the plan's title once the answers arrive.
        selectRow(main, 1);
        assertEquals("You don't have a training plan", text(main, R.id.run_plan_title_text));
        assertTrue(waitFor(() -> worker.plan.eventDate != null && "Ann Lee".equals(text(main, R.id.username_textview))));
        assertEquals(worker.getRunTitle(worker.currentDayForRun, true), text(main, R.id.run_plan_title_text));
        assertTrue(text(main, R.id.plan_goal_textview).startsWith("Half Marathon"));

        failedRefreshAtLaunch();
        // The root stays unreachable, so getPlan and getRun fail as well and are flagged.
        worker.myRootUrl = "https://127.0.0.1:9";
        worker.getPlan();
        worker.getRun();
        assertTrue(waitFor(() -> worker.netWorkErrorFlag.containsKey("getPlan") && worker.netWorkErrorFlag.containsKey("getRun")));
        // With myRootUrl cleared, the pause and resume make the flagged calls again, and getMy's
        // success is seen as the first name coming back.
        worker.myRootUrl = null;
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertTrue(waitFor(() -> "Ann".equals(worker.account.firstName)));
        // The plan and runs read after the user clear their flags too: the next resume calls nothing again.
        assertTrue(worker.netWorkErrorFlag.toString(), waitFor(() -> worker.netWorkErrorFlag.isEmpty()));
    }

    @Test
    public void signedOutUserIsAskedAboutVoiceGuidanceOnceAndKeepsTheTokenForLater() throws Exception {
        ActivityMain main = (ActivityMain) Host.launch(new Intent(Host.app(), ActivityMain.class));
        main.findViewById(R.id.nav_left_button).performClick();
        Host.idle();
        assertEquals("Would you like to enable voice guidance?", shadowOf(dialog()).getMessage());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(worker().isVoiceGuidanceOn);

        // The prompt is kept so the test can show that two more taps on the menu button open no
        // new dialog: the latest dialog stays the same object.
        AlertDialog prompt = dialog();
        main.findViewById(R.id.nav_left_button).performClick();
        main.findViewById(R.id.nav_left_button).performClick();
        Host.idle();
        assertTrue(prompt == dialog());

        // Signed out: the token waits in the settings for their next upload.
        assertTrue(waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(Host.app()).getBoolean("sentTokenToServer", true)));
        assertTrue(worker().notificationSetting.deviceToken.length() > 0);
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void voiceGuidancePromptIsForEnglishUsersOnly() throws Exception {
        ActivityMain main = (ActivityMain) Host.launch(new Intent(Host.app(), ActivityMain.class));
        main.findViewById(R.id.nav_left_button).performClick();
        Host.idle();
        // Under the Japanese locale the accept language is ja-JP and the prompt flag stays false,
        // so no prompt was shown.
        assertEquals("ja-JP", worker().acceptLanguage);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Host.app()).getBoolean("DID_SHOW_ENABLE_VG_ALERT", false));
    }
}
