/*
 * Drives the plan screens the way a user and Android would: the side menu, the creation wizard and
 * its date pickers, the preview and the edit screen, each through Robolectric controllers.
 * Activities the app starts are taken from the application's started-activity queue and built by
 * hand, and the lifecycle calls are made in Android's order. The static wizard controller ties
 * wizard to preview, which finishes and destroys it, so preview needs wizard to have run first.
 * Waiting combines Session.waitFor's wall-clock polling with idling or advancing the main looper,
 * because server answers arrive on other threads while screen steps are posted to the looper.
 */
package com.zallavex.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.telvedex.myasics.Host;
import com.telvedex.myasics.R;
import com.zallavex.structure.activities.ActivityCreatePlan;
import com.zallavex.structure.activities.ActivityEditPlan;
import com.zallavex.structure.activities.ActivityMain;
import com.zallavex.structure.activities.ActivityPreviewPlan;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the plan jobs' tests share: a plan made through the wizard, preview and edit screens (the
 * user signed up through the app's screens and the wait for the server are {@link Session}'s).
 */
public final class PlanFlow {
    /** The wizard on screen, destroyed as Android does once it has finished. */
    private static ActivityController<ActivityCreatePlan> wizard;

    private PlanFlow() {
    }

    /** Idles the main looper until the condition holds (Session.waitFor, 10 s), then once more; fails if it does not. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Session.waitFor returns false on a timeout without failing. The extra idle lets work
        // triggered by the condition finish, and the re-check turns a timeout into an assertion
        // failure.
        Session.waitFor(condition);
        Host.idle();
        assertTrue("waited 10 s", condition.getAsBoolean());
    }

    /** Runs the main looper's clock on, for the screens' delayed steps. */
    public static void wait(int seconds) {
        // Advancing the main looper's clock by this many seconds runs tasks posted with a delay up
        // to that far ahead.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }


    /** Sets the date picker dialog on screen (month 1 to 12) and confirms it. */
    public static void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months run from 0, so pickDate(1990, 3, 5) sets index 2, which is March.
        picker.updateDate(year, month - 1, day);
        // The positive button fires the dialog's date-set listener, and the idle lets the screen
        // take in the date.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** Picks a row of the side menu (1 Run, 2 Plan, 3 Activity, 4 Settings). */
    public static void drawer(ActivityMain main, int position) {
        // The menu's ListView is the first child of the sliding menu frame. The position doubles
        // as the row id, and getChildAt(position) needs that row to be laid out.
        ListView list = (ListView) ((ViewGroup) main.findViewById(R.id.sliding_menu_frame)).getChildAt(0);
        list.performItemClick(list.getChildAt(position), position, position);
        Host.idle();
    }

    /** The button with the text of the string resource under the view. */
    public static Button button(View view, int text) {
        // The search is depth first in child order and returns the first button whose text equals
        // the resource string, or null when none does.
        if (view instanceof Button && ((Button) view).getText().toString().equals(view.getResources().getString(text))) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the activity's screen. */
    public static String texts(Activity activity) {
        return Host.texts(activity.getWindow().getDecorView()).toString();
    }

    /** From the Plan screen without a plan, its Start New Plan button: the wizard. */
    public static ActivityCreatePlan wizard(ActivityMain main) throws Exception {
        // Row 2 is the Plan screen, where a user without a plan sees the start button.
        drawer(main, 2);
        main.findViewById(R.id.button_start_new_plan).performClick();
        // The start may come only after posted work has run, so this waits for the request, then
        // getNextStartedActivity takes it off the queue and the wizard is built from that exact
        // intent.
        await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        // The controller is kept in the static field so preview can later finish the wizard's
        // lifecycle.
        wizard = Robolectric.buildActivity(ActivityCreatePlan.class, shadowOf(Host.app()).getNextStartedActivity()).setup();
        Host.idle();
        return wizard.get();
    }

    /** Steps 1 to 4: Ann Lee, born 1990-03-05, female, for a half marathon on the race day (null: I don't know). */
    public static void halfMarathon(ActivityCreatePlan wizard, LocalDate race) {
        ((EditText) wizard.findViewById(R.id.first_name)).setText("Ann");
        ((EditText) wizard.findViewById(R.id.last_name)).setText("Lee");
        // The birthday field opens a date picker; idling lets the dialog show so pickDate finds it
        // as the latest dialog.
        wizard.findViewById(R.id.birthday).performClick();
        Host.idle();
        pickDate(1990, 3, 5);
        wizard.findViewById(R.id.girl).performClick();
        click(wizard, R.id.continue_button);
        click(wizard, R.id.for_race);
        click(wizard, R.id.half_marathon);
        // With no race date the picker is never opened, and the wizard keeps whatever date it sets
        // itself.
        if (race != null) {
            wizard.findViewById(R.id.marathon_date).performClick();
            Host.idle();
            pickDate(race.getYear(), race.getMonthValue(), race.getDayOfMonth());
        }
        click(wizard, R.id.continue_button);
    }

    /**
     * From the Plan screen without a plan: the wizard's steps 1 to 7 for a half marathon 14 weeks
     * away (10 km in 50:00 now, so no Step8), the preview, its edit to three runs a week with the
     * long run on today's weekday, and saving. Returns with the new plan on the Plan screen.
     */
    public static void newPlan(ActivityMain main) throws Exception {
        ActivityCreatePlan wizard = wizard(main);
        // Step 5 takes a target of 1:55:00; then ten_k and a current 50:00 on step 7.
        halfMarathon(wizard, LocalDate.now().plusWeeks(14));
        time(wizard, "1", "55", "00");
        click(wizard, R.id.ten_k);
        time(wizard, "0", "50", "00");

        ActivityController<ActivityPreviewPlan> preview = preview();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one gives a row from 0: on a
        // Wednesday (4) row 3 is chosen.
        edit(preview, (ActivityEditPlan edit) -> {
            ((Spinner) edit.findViewById(R.id.edit_plan_runs_spinner)).setSelection(1);
            ((Spinner) edit.findViewById(R.id.edit_plan_long_run_day_spinner)).setSelection(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
        }, true);
        // The Save button is found by its text under the preview's window.
        button(preview.get().getWindow().getDecorView(), R.string.Save).performClick();
        // A finished activity is not torn down by Robolectric, so the preview is paused, stopped
        // and destroyed here once it has finished.
        await(() -> preview.get().isFinishing());
        preview.pause().stop().destroy();
    }

    /** The final step's preview request opens the preview, as Android shows it. */
    public static ActivityController<ActivityPreviewPlan> preview() throws Exception {
        // Each pass advances the looper 100 ms and sleeps 20 ms for background threads. That is up
        // to 200 passes, about 20 s of looper time and 4 s of real time.
        for (int i = 0; i < 200 && shadowOf(Host.app()).peekNextStartedActivity() == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(ActivityPreviewPlan.class.getName(), intent.getComponent().getClassName());
        // The wizard must have finished itself when it started the preview; it is then destroyed
        // as Android would destroy it.
        assertTrue(wizard.get().isFinishing());
        wizard.pause().stop().destroy();
        return Robolectric.buildActivity(ActivityPreviewPlan.class, intent).setup();
    }

    /**
     * Edit from the preview: the preview goes to the background, the edit screen opens, the change
     * is made, then UPDATE PLAN (or Cancel); its result comes back to the preview, which comes to
     * the front again.
     */
    public static void edit(ActivityController<ActivityPreviewPlan> preview, java.util.function.Consumer<ActivityEditPlan> change,
            boolean update) throws Exception {
        button(preview.get().getWindow().getDecorView(), R.string.Edit).performClick();
        // A start for result is recorded on both the activity and the application; taking it from
        // the application too keeps later peeks from finding it.
        Intent intent = shadowOf(preview.get()).getNextStartedActivityForResult().intent;
        shadowOf(Host.app()).getNextStartedActivity();
        // Covered by the edit screen, the preview is paused and stopped.
        preview.pause().stop();
        ActivityController<ActivityEditPlan> controller = Robolectric.buildActivity(ActivityEditPlan.class, intent).setup();
        ActivityEditPlan edit = controller.get();
        change.accept(edit);
        edit.findViewById(update ? R.id.edit_plan_update_button : R.id.edit_plan_cancel_button).performClick();
        await(() -> edit.isFinishing());
        // The edit is paused before the preview restarts. The result is delivered before the
        // preview resumes and the edit is destroyed last, the order in which Android runs
        // onActivityResult.
        controller.pause();
        preview.restart();
        // The request intent lets the shadow match the result to the original request code.
        shadowOf(preview.get()).receiveResult(intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        preview.resume();
        controller.stop().destroy();
        Host.idle();
    }

    /**
     * Clicks the view with the id and idles so the work the click posts runs before the next step.
     */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    /** Fills a time step (Step5 or Step7) and continues. */
    public static void time(Activity activity, String hours, String minutes, String seconds) {
        ((EditText) activity.findViewById(R.id.target_time_hour)).setText(hours);
        ((EditText) activity.findViewById(R.id.target_time_minute)).setText(minutes);
        ((EditText) activity.findViewById(R.id.target_time_second)).setText(seconds);
        // Continue moves the wizard to its next step.
        click(activity, R.id.continue_button);
    }
}
