/*
 * Drives the plan wizard from the home screen's plan tab to a saved plan under Robolectric.
 * Helpers pick list answers, turn number pickers and press Next on the wizard's pager. Then they
 * open the preview and read its prediction, its run days and its dialogs. The tests share the
 * app's shared preferences for the login flag, access token, preview gender and has-plan flag.
 * They check the saved plan on the server through OlderAccounts with the stored token. A wizard
 * must be on its last page before preview() is called, and a save only reaches the server once
 * logIn has set the login flag; until then the save button opens the login screen instead.
 */
package com.telvedex.myasics.activity.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.OlderAccounts;
import com.telvedex.myasics.R;

import org.holoeverywhere.widget.DatePickerWhite;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

/** A plan made in the wizard, previewed, reshaped and saved. */
@RunWith(AppTestRunner.class)
public class CreatePlanActivityTest {

    /**
     * The same preferences file the app writes, in private mode (0), so the tests can read and set
     * the login flag, access token and plan flags the app keeps.
     */
    private static SharedPreferences prefs() {
        return Host.app().getSharedPreferences("com.telvedex.myasics", 0);
    }

    /** The activity the app started last, as Android shows it. */
    private static Activity next() throws Exception {
        // getNextStartedActivity hands over the intent the app started most recently, and
        // Host.launch turns that intent into a running activity.
        return Host.launch(shadowOf(Host.app()).getNextStartedActivity());
    }

    /** From the start: the plan tab of the home screen, with no plan yet, then "Create a plan". */
    private static Activity openWizard() throws Exception {
        HomeActivity home = (HomeActivity) Host.launch(new Intent(Host.app(), SplashActivity.class));
        // Navigation item 1 is the plan tab, and with no plan it shows the create button; idling
        // first lets the fragment appear before the button is looked up.
        home.getSupportActionBar().setSelectedNavigationItem(1);
        Host.idle();
        home.findViewById(R.id.btn_noPlanFragment_createPlan).performClick();
        return next();
    }

    /** The wizard page on screen. */
    private static View page(Activity wizard) {
        // The ViewPager also keeps pages beside the current one as children, so the page shown is
        // the child whose layout params hold the pager's current item as their non-public position
        // field, read by reflection.
        ViewPager pager = wizard.findViewById(R.id.pager_createPlanActivity);
        for (int i = 0; i < pager.getChildCount(); i++) {
            int position = ReflectionHelpers.getField(pager.getChildAt(i).getLayoutParams(), "position");
            if (position == pager.getCurrentItem()) {
                return pager.getChildAt(i);
            }
        }
        // Reached when no child matches, for instance if the pager has not laid out its pages yet.
        throw new AssertionError("no page on screen");
    }

    /**
     * Items are matched by equals, so the adapter must hold the answer strings themselves.
     * setSelection brings the row into view and 100 ms of looper time lays it out. The row's child
     * index is then its position less the first visible one: answer 7 with row 5 first on screen
     * clicks child 2.
     */
    private static void choose(Activity wizard, String answer) {
        ListView list = page(wizard).findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (answer.equals(list.getItemAtPosition(i))) {
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                Host.idle();
                return;
            }
        }
        throw new AssertionError(answer + " is not an answer");
    }

    /** Turns the picker to the value as the user's swipe does (the picker tells its listener). */
    private static void turn(Activity wizard, int picker, int value) {
        // setValueInternal is non-public and is reached by reflection, so the picker class must
        // keep that method with an int and a boolean parameter.
        ReflectionHelpers.callInstanceMethod(page(wizard).findViewById(picker), "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
        Host.idle();
    }

    private static boolean canGoOn(Activity wizard) {
        // An enabled Next button is the wizard's sign that the page on screen has an answer it
        // accepts, and several tests check it before and after an answer.
        return wizard.findViewById(R.id.btn_createPlanActivity_next).isEnabled();
    }

    private static void goOn(Activity wizard) {
        wizard.findViewById(R.id.btn_createPlanActivity_next).performClick();
        // One second of main-looper time lets the page change finish, so page() and title() then
        // see the new current item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String title(Activity wizard) {
        return ((TextView) page(wizard).findViewById(android.R.id.title)).getText().toString();
    }

    /** The event date page once the earliest date has come from the server. */
    private static DatePickerWhite eventDate(Activity wizard) throws Exception {
        assertEquals("When is your event?", title(wizard));
        // The date page can be on screen before the server's earliest date arrives, and Next stays
        // disabled until it does, so the await makes sure the picker holds that date.
        assertTrue(Host.await(() -> canGoOn(wizard)));
        return page(wizard).findViewById(R.id.datepicker_datePickerPageFragment_runDate);
    }

    private static String date(DatePickerWhite picker) {
        // The picker's month counts from 0, so 1 is added: month 0 with day 5 becomes the fifth of
        // January, written as an ISO yyyy-MM-dd string to compare with LocalDate.toString.
        return LocalDate.of(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth()).toString();
    }

    /** "A half marathon" in 1:50 to train for a half marathon on the earliest date, goal 1:45. */
    private static Activity halfMarathonWizard() throws Exception {
        // The answers go in the wizard's page order: ability, current half marathon time 1:50,
        // female aged 35, the course, the event date left at the earliest one, then goal time
        // 1:45. The wizard stays on the goal page, so the next goOn opens the preview.
        Activity wizard = openWizard();
        choose(wizard, "A half marathon");
        goOn(wizard);
        turn(wizard, R.id.time_picker_hour, 1);
        turn(wizard, R.id.time_picker_minute, 50);
        goOn(wizard);
        page(wizard).findViewById(R.id.rb_userGenderAgePageFragment_female).performClick();
        turn(wizard, R.id.numberPicker_userGenderAgePageFragment_age, 35);
        goOn(wizard);
        choose(wizard, "Half marathon");
        goOn(wizard);
        eventDate(wizard);
        goOn(wizard);
        turn(wizard, R.id.time_picker_hour, 1);
        turn(wizard, R.id.time_picker_minute, 45);
        return wizard;
    }

    /** "Preview plan" on the wizard's last page, and the preview once it has loaded. */
    private static Activity preview(Activity wizard) throws Exception {
        // Next on the goal page starts the preview activity, and the await waits for its plan list
        // to show.
        goOn(wizard);
        Activity preview = next();
        assertTrue(Host.await(() -> loaded(preview)));
        return preview;
    }

    private static boolean loaded(Activity preview) {
        // The plan list is visible only once a preview is built, which both preview() and
        // reshape() wait on.
        return preview.findViewById(R.id.expListView_previewPlanActivity).getVisibility() == View.VISIBLE;
    }

    private static String prediction(Activity preview) {
        return ((TextView) preview.findViewById(R.id.txt_planEditHeader_prediction)).getText().toString();
    }

    /** Taps the view and waits for the preview made again. */
    private static void reshape(Activity preview, Runnable tap) throws Exception {
        // Asserting right after the tap that the list is hidden proves a rebuild started, so the
        // await that follows waits for the new preview and not the old one.
        tap.run();
        assertFalse(loaded(preview));
        assertTrue(Host.await(() -> loaded(preview)));
    }

    private static DialogFragment dialog(Activity activity) {
        // The first dialog fragment whose dialog is showing is returned, or null when none shows,
        // which is how a dismissal is checked.
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }

    private static List<String> texts(DialogFragment dialog) {
        return Host.texts(dialog.getDialog().getWindow().getDecorView());
    }

    /**
     * Fills in the email with the password the tests sign up with and waits until the app stores
     * the login flag. Finishing the login screen brings the caller back to the preview.
     */
    private static void logIn(Activity login, String email) throws Exception {
        ((TextView) login.findViewById(R.id.edttxt_loginFragment_email)).setText(email);
        ((TextView) login.findViewById(R.id.edttxt_loginFragment_password)).setText("secret1");
        login.findViewById(R.id.btn_loginFragment_login).performClick();
        assertTrue(Host.await(() -> prefs().getBoolean("PREFS_IS_LOGGED_IN", false)));
        login.finish();
    }

    private static JSONObject server(String path) throws Exception {
        // GET with the stored token, or an empty one when none is stored; the response body must
        // be a JSON object.
        return new JSONObject(OlderAccounts.call("GET", path, prefs().getString("PREFS_ACCESS_TOKEN", ""), null));
    }

    @Test
    public void planFromTheWizardIsPreviewedAndSavedAfterLoggingIn() throws Exception {
        OlderAccounts.signUp("plan-maker@example.com", "secret1");
        Activity wizard = halfMarathonWizard();
        // For this runner the earliest event date is twelve weeks from today. The wizard left that
        // date as it was, so the saved plan should carry it.
        String earliest = LocalDate.now().plusWeeks(12).toString();

        Activity preview = preview(wizard);
        // A woman's plan, requested as such
        assertEquals("W", prefs().getString("PREFS_PREVIEW_PLAN_GENDER", null));
        // 1:45:00 over 21.098 km is 299 s/km, which runs the half marathon in 1:45:08
        assertEquals("Our prediction: 01:45:08", prediction(preview));
        // The texts on screen form the failure message, so a missing phase name shows what was
        // there instead.
        assertTrue(Host.texts(preview.getWindow().getDecorView()).toString(), Host.texts(preview.getWindow().getDecorView()).contains("Preparation"));

        // Logged out, the first save opens the login screen rather than saving.
        preview.findViewById(R.id.save_button).performClick();
        Activity login = next();
        assertTrue(Host.texts(login.getWindow().getDecorView()).contains("Please log in to continue."));
        logIn(login, "plan-maker@example.com");

        // Logged in now, the same button saves and finishes the preview with the plan-saved
        // result.
        preview.findViewById(R.id.save_button).performClick();
        assertTrue(Host.await(preview::isFinishing));
        assertEquals(PreviewNewPlanActivity.ACTIVITY_RESULT_CODE_PLAN_SAVED, shadowOf(preview).getResultCode());
        JSONObject user = server("my");
        assertEquals("half", user.getString("plan_course"));
        // The link starts with a slash and server() takes a path without one, so substring(1)
        // drops it.
        JSONObject plan = server(user.getString("current_plan_link").substring(1));
        assertEquals(earliest, plan.getString("event_date"));
        // 6308 s is 1:45:08, the prediction the preview showed: 1 h 45 min is 6300 s, plus 8 s.
        assertEquals(6308, plan.getInt("predicted_time_in_seconds"));
        assertTrue(prefs().getBoolean("PREFS_HAS_PLAN", false));

        // Android hands the preview's result to the wizard
        shadowOf(wizard).receiveResult(new Intent(wizard, PreviewNewPlanActivity.class),
                PreviewNewPlanActivity.ACTIVITY_RESULT_CODE_PLAN_SAVED, null);
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void abilityDecidesTheTimePageAndTheEarliestEventDate() throws Exception {
        Activity wizard = openWizard();
        // Next is disabled until the first page has an answer.
        assertFalse(canGoOn(wizard));
        // Choosing "A marathon" leads to a page asking for the current marathon time, where Next
        // stays disabled until a picker moves; four hours is enough.
        choose(wizard, "A marathon");
        goOn(wizard);
        assertEquals("How long does a marathon take you now?", title(wizard));
        assertFalse(canGoOn(wizard));
        turn(wizard, R.id.time_picker_hour, 4);
        assertTrue(canGoOn(wizard));

        // Going back and choosing "30 to 60 minutes" skips the time page: the next page asks for
        // gender, and the age is left as it was.
        wizard.findViewById(R.id.btn_createPlanActivity_previous).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        choose(wizard, "30 to 60 minutes");
        goOn(wizard);
        assertEquals("Are you a man or a woman?", title(wizard));
        page(wizard).findViewById(R.id.rb_userGenderAgePageFragment_male).performClick();
        goOn(wizard);
        choose(wizard, "Marathon");
        goOn(wizard);
        // a runner of 30 to 60 minutes needs 20 weeks for a marathon
        assertEquals(LocalDate.now().plusWeeks(20).toString(), date(eventDate(wizard)));
    }

    @Test
    public void unknownDateAndGoalTimeStillGiveAPlan() throws Exception {
        Activity wizard = openWizard();
        // "Less than 20 minutes" also leads straight to the gender page.
        choose(wizard, "Less than 20 minutes");
        goOn(wizard);
        page(wizard).findViewById(R.id.rb_userGenderAgePageFragment_female).performClick();
        goOn(wizard);
        choose(wizard, "5 km");
        goOn(wizard);
        eventDate(wizard);
        // Ticking "unknown date" lets the wizard go on without a date.
        page(wizard).findViewById(R.id.chkbox_datePickerPageFragment_unknownDate).performClick();
        goOn(wizard);
        // On the goal page Next is disabled until a time is set or "unknown" is ticked.
        assertFalse(canGoOn(wizard));
        page(wizard).findViewById(R.id.chkbox_goalDurationPickerPageFragment_unknownDuration).performClick();
        assertTrue(canGoOn(wizard));

        Activity preview = preview(wizard);
        // a beginner's 8:00 min/km over 5 km
        assertEquals("Our prediction: 00:40:00", prediction(preview));
    }

    @Test
    public void previewIsReshapedByDaysIntensityAndAShiftOfAtMostThreeDays() throws Exception {
        Activity wizard = halfMarathonWizard();
        Activity preview = preview(wizard);
        // The default plan runs three days a week, Tuesday, Thursday and Saturday (1 is Monday).
        assertEquals("246", previewRunDays());

        Spinner days = preview.findViewById(R.id.spinner_planEditHeader_runsPerWeek);
        // Spinner position 2 gives four runs a week, adding Sunday: "2467".
        reshape(preview, () -> days.setSelection(2));
        assertEquals("2467", previewRunDays());
        Spinner intensity = preview.findViewById(R.id.spinner_planEditHeader_pace);
        reshape(preview, () -> intensity.setSelection(0));
        // mild: 15 s/km slower than the goal's 299
        assertEquals("Our prediction: 01:50:25", prediction(preview));

        View forward = preview.findViewById(R.id.btn_planEditHeader_shiftRunDayForward);
        // Three forward shifts move each day three days on: 2→5, 4→7, 6→2 and 7→3, sorted "2357".
        // After the third shift the forward button disables and backward stays enabled.
        for (int i = 0; i < 3; i++) {
            reshape(preview, forward::performClick);
        }
        assertFalse(forward.isEnabled());
        assertTrue(preview.findViewById(R.id.btn_planEditHeader_shiftRunDayBackward).isEnabled());
        // Tuesday, Thursday, Saturday and Sunday, three days later
        assertEquals("2357", previewRunDays());

        GridView month = firstMonth(preview);
        // The first day cell in the month grid showing a run distance is clicked, which should
        // open the pace dialog with start and end paces.
        for (int i = 0; i < month.getChildCount(); i++) {
            View day = month.getChildAt(i);
            if (day.findViewById(R.id.txt_planDayGridItem_runDistance).getVisibility() == View.VISIBLE) {
                month.performItemClick(day, i, i);
                break;
            }
        }
        Host.idle();
        List<String> pace = texts(dialog(preview));
        assertTrue(pace.toString(), pace.contains("Start pace") && pace.contains("End pace"));
        dialog(preview).getDialog().findViewById(R.id.btn_paceDialog_dismiss).performClick();
        Host.idle();

        // Back to the wizard and a new preview: three runs a week, promising, unshifted, as shown
        preview.findViewById(R.id.prev_button).performClick();
        assertTrue(preview.isFinishing());
        Activity again = preview(wizard);
        assertTrue(again.findViewById(R.id.btn_planEditHeader_shiftRunDayForward).isEnabled());
        // previewRunDays() reads the provider table, which the new preview has written again.
        assertEquals("246", previewRunDays());
        assertEquals("Our prediction: 01:45:08", prediction(again));
    }

    @Test
    public void previewTurnedWhileItSavesIsMadeAnewAndThePlanIsSaved() throws Exception {
        OlderAccounts.signUp("plan-turner@example.com", "secret1");
        Activity preview = preview(halfMarathonWizard());
        preview.findViewById(R.id.save_button).performClick();
        logIn(next(), "plan-turner@example.com");

        preview.findViewById(R.id.save_button).performClick();
        ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(preview), "controller")).recreate();
        Host.startServices();
        Host.settle();
        // The plan course on the server shows the save finished despite the rebuild.
        assertEquals("half", server("my").getString("plan_course"));
    }

    @Test
    public void savingOverAnExistingPlanAsksFirst() throws Exception {
        String token = OlderAccounts.signUp("plan-keeper@example.com", "secret1");
        // A 10 km plan ten weeks out is stored on the server first, so the account already has a
        // plan when the half marathon is saved.
        OlderAccounts.call("POST", "my/plan", token, new JSONObject().put("plan", new JSONObject()
                .put("course_link", "/courses/10km").put("event_date", LocalDate.now().plusWeeks(10).toString())).toString());
        Activity wizard = halfMarathonWizard();
        Activity preview = preview(wizard);
        preview.findViewById(R.id.save_button).performClick();
        logIn(next(), "plan-keeper@example.com");
        // The link to the existing plan, used to show the negative answer left it in place and the
        // positive answer replaced it.
        String kept = server("my").getString("current_plan_link");

        preview.findViewById(R.id.save_button).performClick();
        Host.idle();
        assertTrue(texts(dialog(preview)).toString(), texts(dialog(preview)).contains("Keep my current plan"));
        // The negative button closes the dialog and leaves the preview open and the server plan
        // unchanged.
        dialog(preview).getDialog().findViewById(R.id.alert_dialog_negative_button).performClick();
        Host.idle();
        assertNull(dialog(preview));
        assertFalse(preview.isFinishing());
        assertEquals(kept, server("my").getString("current_plan_link"));

        preview.findViewById(R.id.save_button).performClick();
        Host.idle();
        // The positive button saves over the old plan and finishes the preview, giving the account
        // a new current plan link.
        dialog(preview).getDialog().findViewById(R.id.alert_dialog_positive_button).performClick();
        assertTrue(Host.await(preview::isFinishing));
        JSONObject user = server("my");
        assertEquals("half", user.getString("plan_course"));
        assertFalse(kept.equals(user.getString("current_plan_link")));
    }

    /** The first month shown of the preview's first phase. */
    private static GridView firstMonth(Activity preview) {
        ExpandableListView list = preview.findViewById(R.id.expListView_previewPlanActivity);
        // Selecting child 0 of group 0 with expand true opens the first phase, and 100 ms of
        // looper time lays out its rows before the first row holding a month grid is looked for.
        list.setSelectedChild(0, 0, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < list.getChildCount(); i++) {
            GridView grid = list.getChildAt(i).findViewById(R.id.monthView_monthGrid);
            if (grid != null) {
                return grid;
            }
        }
        throw new AssertionError("no month on screen");
    }

    /** The weekdays (1 Monday .. 7 Sunday) of the previewed plan's runs before race day. */
    private static String previewRunDays() throws Exception {
        // Rows whose menu_code is R or E are left out by the query. Dates are stored as yyyy/MM/dd
        // and turned into yyyy-MM-dd for LocalDate.parse.
        android.database.Cursor rows = Host.app().getContentResolver().query(
                com.telvedex.data.resolver.PreviewPlanColumns.getCONTENT_URI(
                        com.telvedex.myasics.utils.PropertiesUtil.getProperty(Host.app(), "app.authority")),
                null, "menu_code NOT IN ('R', 'E')", null, null);
        // The TreeSet drops repeats and sorts the days, so a plan of many weeks that runs on
        // Tuesday, Thursday and Saturday gives "246" however many weeks it has.
        java.util.TreeSet<Integer> days = new java.util.TreeSet<Integer>();
        try {
            while (rows.moveToNext()) {
                days.add(LocalDate.parse(rows.getString(rows.getColumnIndex("date")).replace('/', '-')).getDayOfWeek().getValue());
            }
        } finally {
            rows.close();
        }
        StringBuilder text = new StringBuilder();
        for (int day : days) {
            text.append(day);
        }
        return text.toString();
    }
}
