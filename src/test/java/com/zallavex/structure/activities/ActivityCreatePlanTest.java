/*
 * Exercises plan creation end to end on the app's screens. A user is signed up through Session, a
 * plan is built with the wizard, previewed, edited and saved, and the saved plan is read back
 * through the Plan screen. The other tests cover backing out of the last step just as the preview
 * is due, when Step8 is offered, a cancelled edit, and the wizard being recreated. PlanFlow's
 * helpers drive the screens and lifecycles, and the worker's plan request and plan are checked
 * alongside what the screens show.
 */
package com.zallavex.structure.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.library.DateUtility;
import com.zallavex.structure.PlanFlow;
import com.zallavex.structure.Session;
import com.zallavex.structure.model.MAPlan;
import com.zallavex.structure.model.SharedWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** A plan made from the Plan screen through the wizard, previewed, edited and saved on the server. */
@RunWith(AppTestRunner.class)
public class ActivityCreatePlanTest {

    @Test
    public void newPlanIsPreviewedEditedSavedAndShown() throws Exception {
        ActivityMain main = Session.signUp();
        PlanFlow.drawer(main, 2);
        // Before any plan, the Plan screen shows the no-plan message.
        assertTrue(PlanFlow.texts(main).contains(main.getString(R.string.You_dont_have_a_training_plan)));

        // Wizard, preview, three runs a week with the long run today on the edit screen, save.
        PlanFlow.newPlan(main);
        // The share prompt comes after a delay, so three seconds of looper time pass before it is
        // read; the negative button declines it.
        PlanFlow.wait(3);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(prompt.getWindow().getDecorView()).contains(main.getString(R.string.Share_new_plan_on_Facebook)));
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();

        // The Plan screen reads the saved plan back from the server: it holds the edit.
        SharedWorker worker = ((MAApplication) main.getApplication()).sharedWorker;
        // The old plan object is kept so that the wait below can tell a plan freshly read from the
        // server by identity.
        MAPlan saved = worker.plan;
        // Leaving for the Run screen and coming back makes the Plan screen read the plan again.
        PlanFlow.drawer(main, 1);
        PlanFlow.drawer(main, 2);
        PlanFlow.await(() -> worker.plan != saved && worker.plan.plannedRuns != null);
        // Fourteen weeks of three runs plus one gives at most 43 planned runs.
        assertTrue(worker.plan.plannedRuns.size() <= 14 * 3 + 1);
        // The edit put the long run on today's weekday, so the first planned run is the long one,
        // "L", dated today.
        assertEquals("L", worker.plan.plannedRuns.get(0).menuCode);
        assertTrue(DateUtility.isSameDate(new Date(), worker.plan.plannedRuns.get(0).date));
        String plan = PlanFlow.texts(main);
        // The screen text is the failure message, so a miss shows what was on screen.
        assertTrue(plan, plan.contains("TODAY") && plan.contains("km Long"));
    }

    @Test
    public void backJustAsThePreviewArrivesLeavesTheLastStep() throws Exception {
        ActivityCreatePlan wizard = PlanFlow.wizard(Session.signUp());
        PlanFlow.halfMarathon(wizard, LocalDate.now().plusWeeks(14));
        PlanFlow.time(wizard, "1", "55", "00");
        PlanFlow.click(wizard, R.id.ten_k);
        PlanFlow.time(wizard, "0", "50", "00");
        ProgressBar bar = (ProgressBar) wizard.findViewById(R.id.progressBar);
        // Each pass advances the looper 50 ms and sleeps 20 ms, for up to 200 passes. The
        // assertion below then requires the bar to be at exactly 80, not past it.
        for (int i = 0; i < 200 && bar.getProgress() < 80; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(80, bar.getProgress());

        // Back on the last step closes the wizard, and Android destroys it at once.
        wizard.onBackPressed();
        assertTrue(wizard.isFinishing());
        ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(wizard), "controller")).pause().stop().destroy();
        PlanFlow.wait(1);
        // A second of looper time later nothing has been started: the destroyed wizard opened no
        // preview.
        assertNull(shadowOf(Host.app()).peekNextStartedActivity());
    }

    @Test
    public void step8OnlyForARaceSoonerThanTheLevelAllows() throws Exception {
        ActivityMain main = Session.signUp();
        SharedWorker worker = ((MAApplication) main.getApplication()).sharedWorker;

        // 14 weeks away is too soon for a half marathon at 30-60 minutes (18 weeks): Step8.
        ActivityCreatePlan wizard = PlanFlow.wizard(main);
        PlanFlow.halfMarathon(wizard, LocalDate.now().plusWeeks(14));
        PlanFlow.click(wizard, R.id.continue_button);
        PlanFlow.click(wizard, R.id.over_thirty_minutes);
        // The earliest allowed date comes from the worker's plan request model, and the comment
        // above puts it 18 weeks out.
        Date earliest = worker.planRequestModel().minimumDateCalculation(worker);
        assertEquals(LocalDate.now().plusWeeks(18), earliest.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        // The someday button's text is the step 8 string filled with that date, localized the same
        // way.
        String someday = wizard.getString(R.string.create_plan_step8_train_for_xxx, DateUtility.localizedStringFromDate(earliest));
        assertEquals(someday, ((Button) wizard.findViewById(R.id.create_plan_step8_someday)).getText().toString());
        PlanFlow.click(wizard, R.id.create_plan_step8_someday);

        // Training for that date instead: the preview's plan ends on it.
        ActivityController<ActivityPreviewPlan> preview = PlanFlow.preview();
        String previewTexts = PlanFlow.texts(preview.get());
        // The preview shows the plan's end date in the shared medium date format.
        assertTrue(previewTexts, previewTexts.contains(SharedWorker.sharedMediumDateOnlyFormatter().format(earliest)));

        // An edit cancelled leaves the preview and its request as they were. The chosen value and
        // the drop-down rows are dark on the white screen.
        PlanFlow.edit(preview, edit -> {
            Spinner runs = (Spinner) edit.findViewById(R.id.edit_plan_runs_spinner);
            // Both the selected value and the first drop-down row must be dark: luminance below
            // 0.3.
            for (View value : new View[] {runs.getSelectedView(), runs.getAdapter().getDropDownView(0, null, runs)}) {
                assertTrue(Color.luminance(((TextView) value).getCurrentTextColor()) < 0.3f);
            }
            runs.setSelection(0);
        }, false);
        // Cancel left the request's run count at 4 even though the spinner was moved to row 0.
        assertEquals(4, worker.planRequestModel().numOfRuns);
        assertEquals(previewTexts, PlanFlow.texts(preview.get()));

        // Back asks, and discarding closes the preview.
        preview.get().onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        // Discarding through the negative button finishes the preview, which is then destroyed by
        // hand.
        assertTrue(preview.get().isFinishing());
        preview.pause().stop().destroy();

        // Two years away is later than any level needs: no Step8, and the server refuses a plan
        // that long, so the last step stays with its back button back.
        wizard = PlanFlow.wizard(main);
        PlanFlow.halfMarathon(wizard, LocalDate.now().plusYears(2));
        PlanFlow.click(wizard, R.id.continue_button);
        PlanFlow.click(wizard, R.id.over_thirty_minutes);
        assertNull(wizard.findViewById(R.id.create_plan_step8_someday));
        assertTrue(PlanFlow.texts(wizard).contains(DateUtility.localizedStringFromDate(worker.planRequestModel().raceDate)));
        View back = wizard.findViewById(R.id.nav_left_button);
        // The back button is hidden while the request is pending, and the loop waits up to 100
        // passes of 100 ms of looper time for it to return.
        assertEquals(View.GONE, back.getVisibility());
        for (int i = 0; i < 100 && back.getVisibility() != View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertEquals(View.VISIBLE, back.getVisibility());
        assertNull(shadowOf(Host.app()).peekNextStartedActivity());
        // No preview was started and the wizard is still open on its last step.
        assertFalse(wizard.isFinishing());
    }

    @Test
    public void turnedWizardKeepsItsStepAndGoesBackTheWayItCame() throws Exception {
        ActivityCreatePlan wizard = PlanFlow.wizard(Session.signUp());
        PlanFlow.halfMarathon(wizard, LocalDate.now().plusWeeks(14));
        PlanFlow.click(wizard, R.id.continue_button);
        PlanFlow.click(wizard, R.id.over_thirty_minutes);

        // Turned on Step8: the step and its values stay, under the wizard's title.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(wizard), "controller");
        // recreate replaces the activity as a configuration change would, so the variable must
        // point at the new instance.
        wizard = (ActivityCreatePlan) controller.recreate().get();
        Host.idle();
        assertNotNull(wizard.findViewById(R.id.create_plan_step8_someday));
        assertTrue(PlanFlow.texts(wizard).contains(wizard.getString(R.string.New_Plan)));

        // This level skipped Step7, so back returns to Step6.
        wizard.onBackPressed();
        Host.idle();
        // The over_thirty_minutes option belongs to Step6, so finding it shows back went there.
        assertNotNull(wizard.findViewById(R.id.over_thirty_minutes));
    }
}
