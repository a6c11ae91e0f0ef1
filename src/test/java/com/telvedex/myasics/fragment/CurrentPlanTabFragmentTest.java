/*
 * Drives the Plan tab end to end under Robolectric. Each test seeds an account through
 * OlderAccount, launches the app from SplashActivity, selects navigation item 1, acts on views,
 * and then checks both the screen and the server's records, read back with OlderAccount.send and
 * account.user(). Started activities are read from the application's shadow instead of being run,
 * so a test inspects an intent's extras and launches it with Host.launch only when it needs that
 * screen. The class keeps no fields; all setup is made inside each test.
 */
package com.telvedex.myasics.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.telvedex.data.objects.RunProfile;
import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.R;
import com.telvedex.myasics.activity.phone.CreatePlanActivity;
import com.telvedex.myasics.activity.phone.CurrentPlanEditActivity;
import com.telvedex.myasics.activity.phone.HomeActivity;
import com.telvedex.myasics.activity.phone.LoginActivity;
import com.telvedex.myasics.activity.phone.RunDetailActivity;
import com.telvedex.myasics.activity.phone.SplashActivity;
import com.telvedex.myasics.adapter.CurrentPlanMonthGridAdapter;
import com.telvedex.myasics.utils.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The current plan (list and calendar, a day's detail, cancel) and NoPlanFragment; the edit screen, which nothing in the app starts. */
@RunWith(AppTestRunner.class)
public class CurrentPlanTabFragmentTest {

    /** Starts the app as the user does and picks Plan in the home screen's navigation. */
    private static HomeActivity planScreen() throws Exception {
        // The result of Host.launch is cast to HomeActivity, so the test fails with a
        // ClassCastException if the launch ends on any other screen.
        HomeActivity home = (HomeActivity) Host.launch(new Intent(Host.app(), SplashActivity.class));
        // Host.idle runs before returning so that callers look up views only after the work queued
        // by the selection has run.
        home.getSupportActionBar().setSelectedNavigationItem(1);
        Host.idle();
        return home;
    }

    /** The plan screen once its plan has loaded. */
    private static HomeActivity loadedPlanScreen() throws Exception {
        HomeActivity home = planScreen();
        // The null check guards isShown while the pager is not yet in the hierarchy; the assertion
        // fails the test if the wait ends without the pager showing.
        assertTrue(OlderAccount.await(() -> home.findViewById(R.id.viewPager_planFragment_tabs) != null
                && home.findViewById(R.id.viewPager_planFragment_tabs).isShown()));
        return home;
    }

    /**
     * Unlike findViewById, which returns one match whether it is shown or not, this walk keeps
     * every shown view with the id, root included, in pre-order. Callers' get(0) is therefore the
     * first match in layout order, and the list is empty when nothing matches.
     */
    private static List<View> shown(View view, int id) {
        List<View> found = new ArrayList<View>();
        if (view.getId() == id && view.isShown()) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(shown(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }

    private static List<String> texts(Activity activity) {
        return Host.texts(activity.getWindow().getDecorView());
    }

    /**
     * Formats today as zero-padded year/month/day with slashes, the form compared with plan day
     * dates and run timestamps below.
     */
    private static String today() {
        return LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
    }

    /** Taps the first day of the list tab and answers the run detail it opens. */
    private static Intent tapFirstListDay(Activity home) {
        // get(0) throws if no day row is shown. Under Robolectric the click only records the
        // intent, and getNextStartedActivity takes it from the application's queue.
        shown(home.getWindow().getDecorView(), R.id.container_planListItem_day).get(0).performClick();
        Intent detail = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(RunDetailActivity.class.getName(), detail.getComponent().getClassName());
        return detail;
    }

    @Test
    public void planShowsItsDaysAndIsCancelledWithAReason() throws Exception {
        OlderAccount account = OlderAccount.withPlan(OlderAccount.firstRunIn(0)).signIn();
        HomeActivity home = loadedPlanScreen();
        // The screen's texts are passed as the assertion message, so a failure shows what the
        // screen actually held.
        assertTrue(texts(home).toString(), texts(home).containsAll(Arrays.asList("Preparation", "Jog: 2.5 km", "To do")));

        // List tab: the first run day is today, not run yet
        Intent listDay = tapFirstListDay(home);
        assertEquals(RunDetailActivity.RunViewType.INCOMPLETE, listDay.getSerializableExtra("runViewType"));
        assertTrue(texts(Host.launch(listDay)).contains("Jog"));

        // Calendar tab: a planned run after today
        ((ViewPager) home.findViewById(R.id.viewPager_planFragment_tabs)).setCurrentItem(1);
        Host.idle();
        // Every cell's tag is its adapter ViewHolder. The loop clicks the first cell with a
        // planned distance above zero whose date differs from today's string. If no cell
        // qualifies, nothing is clicked and the next started activity is null.
        GridView grid = (GridView) shown(home.getWindow().getDecorView(), R.id.monthView_monthGrid).get(0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            CurrentPlanMonthGridAdapter.ViewHolder day = (CurrentPlanMonthGridAdapter.ViewHolder) grid.getChildAt(i).getTag();
            if (day.planProfile != null && day.planProfile.getDistance() > 0 && !day.planProfile.getDate().equals(today())) {
                // Both the position and the row id are given as i.
                grid.performItemClick(grid.getChildAt(i), i, i);
                break;
            }
        }
        Intent calendarDay = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(RunDetailActivity.RunViewType.FUTURE, calendarDay.getSerializableExtra("runViewType"));

        // Cancel, giving a reason, tapped on a touch screen
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Host.idle lets the dialog fragment be added before it is looked up by its tag.
        shadowOf(home).clickMenuItem(R.id.menu_deletePlan);
        Host.idle();
        DialogFragment reasons = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("PLAN_CANCEL_DIALOG_TAG");
        // The goal-changed reason chosen here is what the server later returns as "changed_goal".
        reasons.getView().findViewById(R.id.rb_planCancellationReasonDialogFragment_goalChanged).performClick();
        reasons.getView().findViewById(R.id.btn_planCancellationReasonDialogFragment_cancelPlan).performClick();
        // The no-plan screen's create button must show, while its login button stays hidden
        // because the user is still signed in.
        assertTrue(OlderAccount.await(() -> home.findViewById(R.id.btn_noPlanFragment_createPlan) != null
                && home.findViewById(R.id.btn_noPlanFragment_createPlan).isShown()));
        assertFalse(home.findViewById(R.id.btn_noPlanFragment_login).isShown());

        // Cancelling clears the user's current_plan_link, but the plan itself can still be fetched
        // by its link and carries the reason.
        assertTrue(account.user().isNull("current_plan_link"));
        assertEquals("changed_goal", OlderAccount.send("GET", account.planLink, account.token, null).getString("cancel_reason"));
    }

    @Test
    public void raceDayOnTheCalendarReadsAgainstItsDay() throws Exception {
        OlderAccount.withPlan(0).signIn();
        HomeActivity home = loadedPlanScreen();
        ((ViewPager) home.findViewById(R.id.viewPager_planFragment_tabs)).setCurrentItem(1);
        Host.idle();
        // The first phase is collapsed, the last phase is expanded and its last child is selected.
        // The grids are then scanned for the race cell, so this selection must bring the race
        // day's month onto the screen.
        ExpandableListView phases = (ExpandableListView) shown(home.getWindow().getDecorView(), R.id.expListView_currentPlanCalendarFragment).get(0);
        int last = phases.getExpandableListAdapter().getGroupCount() - 1;
        phases.collapseGroup(0);
        phases.expandGroup(last);
        phases.setSelectedChild(last, phases.getExpandableListAdapter().getChildrenCount(last) - 1, true);
        Host.idle();
        CurrentPlanMonthGridAdapter.ViewHolder race = null;
        for (View grid : shown(home.getWindow().getDecorView(), R.id.monthView_monthGrid)) {
            for (int i = 0; i < ((GridView) grid).getChildCount(); i++) {
                CurrentPlanMonthGridAdapter.ViewHolder day = (CurrentPlanMonthGridAdapter.ViewHolder) ((GridView) grid).getChildAt(i).getTag();
                // Only cells of their own month count, so padding days from a neighbouring month
                // are skipped. If several cells match, the last match wins.
                if (day.planDay.isOwnMonth && "Race day".equals(day.runDistanceText.getText().toString())) {
                    race = day;
                }
            }
        }
        // The background is cast to ColorDrawable. If no race cell was found, race is null here.
        // Both text colours must differ from the background so the day stays readable.
        int background = ((ColorDrawable) race.container.getBackground()).getColor();
        assertNotEquals(background, race.runDistanceText.getCurrentTextColor());
        assertNotEquals(background, race.dayOfMonthText.getCurrentTextColor());
    }

    @Test
    public void planIsEditedAndSavedAsTheNewPlan() throws Exception {
        OlderAccount account = OlderAccount.withPlan(OlderAccount.firstRunIn(1)).signIn();
        loadedPlanScreen();

        // Nothing in the app starts the edit screen: it is started by its class
        Activity edit = Host.launch(new Intent(Host.app(), CurrentPlanEditActivity.class));
        View save = edit.findViewById(R.id.save_button);
        // An enabled save button is the test's sign that the edit screen has its data.
        assertTrue(OlderAccount.await(save::isEnabled));
        // The preview's first phase: its runs are all jogs at 08:00-08:30
        assertTrue(texts(edit).toString(), texts(edit).containsAll(Arrays.asList("Preparation", "08:15 min/km")));

        // Four runs a week: a new preview, then save
        ((Spinner) edit.findViewById(R.id.spinner_planEditHeader_runsPerWeek)).setSelection(2);
        // After the spinner changes, the test waits again for save to be enabled before clicking
        // it.
        Host.idle();
        assertTrue(OlderAccount.await(save::isEnabled));
        save.performClick();
        // The edit screen finishing marks the save as done.
        assertTrue(OlderAccount.await(edit::isFinishing));

        JSONObject user = account.user();
        // The user record stores links with a leading slash, so "/" is added here to compare with
        // planLink, and substring(1) strips it before a link is passed to send.
        assertNotEquals("/" + account.planLink, user.getString("current_plan_link"));
        assertEquals("4", OlderAccount.send("GET", user.getString("current_plan_link").substring(1), account.token, null).getString("days"));
        // The saved day count is also written to the app's preferences.
        assertEquals("4", OlderAccount.prefs().getString("PREFS_CURRENT_PLAN_DAYS", null));
    }

    @Test
    public void editSavedUnchangedKeepsThePlansRunsAndPaceAndMayBeTurnedWhileItSaves() throws Exception {
        // A second plan is posted that points back to the first through previous_plan_link, with 4
        // days and mild intensity. Its link, without the leading slash, replaces planLink before
        // sign-in, so the app loads this plan.
        OlderAccount account = OlderAccount.withPlan(OlderAccount.firstRunIn(1));
        account.planLink = OlderAccount.send("POST", "my/plan", account.token, new JSONObject().put("plan", new JSONObject()
                .put("previous_plan_link", account.planLink).put("days", "4").put("training_intensity", "mild"))).getString("link").substring(1);
        account.signIn();
        loadedPlanScreen();

        Activity edit = Host.launch(new Intent(Host.app(), CurrentPlanEditActivity.class));
        assertTrue(OlderAccount.await(() -> edit.findViewById(R.id.save_button).isEnabled()));
        // The spinners show the stored values, with the intensity "mild" displayed as "Mild".
        assertEquals("4", ((Spinner) edit.findViewById(R.id.spinner_planEditHeader_runsPerWeek)).getSelectedItem());
        assertEquals("Mild", ((Spinner) edit.findViewById(R.id.spinner_planEditHeader_pace)).getSelectedItem());
        // The phone is turned as the save goes out: the screen is made anew, and the save is made.
        edit.findViewById(R.id.save_button).performClick();
        ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(edit), "controller")).recreate();
        // startServices and settle run after the recreate, so the save sent before the turn has to
        // complete with the screen made anew. The server records read below prove that it did.
        Host.startServices();
        Host.settle();

        String saved = account.user().getString("current_plan_link");
        assertNotEquals("/" + account.planLink, saved);
        JSONObject plan = OlderAccount.send("GET", saved.substring(1), account.token, null);
        assertEquals("4", plan.getString("days"));
        assertEquals("mild", plan.getString("training_intensity"));
    }

    @Test
    public void loggedRunMakesItsDayCompleteAndPhasePaceIsTheMeanOfItsRuns() throws Exception {
        OlderAccount account = OlderAccount.withPlan(OlderAccount.firstRunIn(0));
        // The run's figures agree with each other: 1250 s over 2.6 km is about 480.8 s/km, given
        // as 481.
        OlderAccount.send("POST", "my/runs", account.token, new JSONObject().put("run", new JSONObject()
                .put("date", LocalDate.now().toString()).put("distance_in_meters", 2600).put("time_in_seconds", 1250)
                .put("pace_in_seconds_per_km", 481).put("gear_links", new JSONArray())));
        account.signIn();
        // The test waits until the app has stored the run under today's date, and only then opens
        // the plan screen.
        assertTrue(OlderAccount.await(() -> Utility.getRunForDate(Host.app(), today()) != null));
        HomeActivity home = loadedPlanScreen();

        assertTrue(texts(home).toString(), texts(home).contains("Done"));
        Intent day = tapFirstListDay(home);
        assertEquals(RunDetailActivity.RunViewType.COMPLETE, day.getSerializableExtra("runViewType"));
        // The run profile handed to the detail screen carries today's date in the slash format.
        assertEquals(today(), ((RunProfile) day.getSerializableExtra("runProfile")).getRunTimeStamp());

        // The speed phase mixes two-pace runs with four-pace build-ups; each run counts once
        double sum = 0;
        // For each speed-phase planned run that has paces, the run's mean pace is computed first
        // and then averaged over the runs. For example, runs with paces [300, 320] and [280, 290,
        // 300, 310] give 310 and 295, whose mean is 302.5.
        int runs = 0;
        JSONArray days = OlderAccount.send("GET", account.planLink, account.token, null).getJSONArray("planned_runs");
        for (int i = 0; i < days.length(); i++) {
            JSONArray paces = days.getJSONObject(i).getJSONArray("paces");
            if (days.getJSONObject(i).getString("phase_code").equals("speed") && paces.length() > 0) {
                double runPace = 0;
                for (int p = 0; p < paces.length(); p++) {
                    runPace += paces.getDouble(p) / paces.length();
                }
                sum += runPace;
                runs++;
            }
        }
        // The cast truncates the mean, so 302.5 becomes 302, which is formatted below as "05:02
        // min/km".
        long pace = (long) (sum / runs);
        ExpandableListView list = (ExpandableListView) home.findViewById(R.id.expListView_currentPlanListFragment);
        list.collapseGroup(0);
        // Group index 2 is taken to be the speed phase.
        list.expandGroup(2);
        Host.idle();
        View phasePace = shown(list, R.id.planPhase_phasePace).get(0);
        assertEquals(String.format("%02d:%02d min/km", pace / 60, pace % 60), ((TextView) phasePace).getText().toString());
    }

    @Test
    public void cancelWaitsForAReasonAndOtherSendsItsTextFromTheEditScreen() throws Exception {
        OlderAccount account = OlderAccount.withPlan(OlderAccount.firstRunIn(1)).signIn();
        HomeActivity home = loadedPlanScreen();

        // "Keep my plan" leaves it
        shadowOf(home).clickMenuItem(R.id.menu_deletePlan);
        Host.idle();
        View reasons = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("PLAN_CANCEL_DIALOG_TAG")).getView();
        // The cancel button stays disabled until a reason is chosen.
        assertFalse(reasons.findViewById(R.id.btn_planCancellationReasonDialogFragment_cancelPlan).isEnabled());
        reasons.findViewById(R.id.btn_planCancellationReasonDialogFragment_dismissDialog).performClick();
        Host.idle();
        // "Keep my plan" removes the dialog fragment entirely.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("PLAN_CANCEL_DIALOG_TAG"));

        // From the edit screen, started by its class: "other" with a text
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The home screen is paused while the edit screen is on top and resumed at the end. The
        // final check then waits for the no-plan state on the home screen.
        instrumentation.callActivityOnPause(home);
        Activity edit = Host.launch(new Intent(Host.app(), CurrentPlanEditActivity.class));
        assertTrue(OlderAccount.await(() -> edit.findViewById(R.id.save_button).isEnabled()));
        shadowOf(edit).clickMenuItem(R.id.menu_deletePlan);
        Host.idle();
        // The cast is needed to reach the edit activity's support fragment manager.
        reasons = ((DialogFragment) ((CurrentPlanEditActivity) edit).getSupportFragmentManager().findFragmentByTag("PLAN_CANCEL_DIALOG_TAG")).getView();
        reasons.findViewById(R.id.rb_planCancellationReasonDialogFragment_other).performClick();
        ((TextView) reasons.findViewById(R.id.edttxt_planCancellationReasonDialogFragment_other)).setText("Injured knee");
        // The cancel button becomes enabled once "other" is chosen and text has been entered.
        assertTrue(reasons.findViewById(R.id.btn_planCancellationReasonDialogFragment_cancelPlan).isEnabled());
        reasons.findViewById(R.id.btn_planCancellationReasonDialogFragment_cancelPlan).performClick();
        assertTrue(OlderAccount.await(edit::isFinishing));

        JSONObject plan = OlderAccount.send("GET", account.planLink, account.token, null);
        assertEquals("other", plan.getString("cancel_reason"));
        // The typed text is stored on the plan as cancel_text.
        assertEquals("Injured knee", plan.getString("cancel_text"));

        // Back on the plan screen: no plan
        instrumentation.callActivityOnResume(home);
        assertTrue(OlderAccount.await(() -> home.findViewById(R.id.btn_noPlanFragment_createPlan) != null
                && home.findViewById(R.id.btn_noPlanFragment_createPlan).isShown()));
    }

    @Test
    public void withoutAPlanTheScreenOffersLoginAndPlanCreation() throws Exception {
        // Signed out: log in, or create a plan
        HomeActivity home = planScreen();
        assertTrue(home.findViewById(R.id.btn_noPlanFragment_login).isShown());
        home.findViewById(R.id.btn_noPlanFragment_createPlan).performClick();
        // Creating a plan starts its activity through the application.
        assertEquals(CreatePlanActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.btn_noPlanFragment_login).performClick();
        // Login is started for a result from the home screen, so it is read from the activity's
        // shadow.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
