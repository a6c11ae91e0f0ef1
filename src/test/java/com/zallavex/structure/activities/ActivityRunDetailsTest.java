/*
 * Drives the plan-day details screen under Robolectric, starting from a newly signed-up account. A
 * plan is created and the share prompt is declined, then each test opens a day and checks the
 * texts and buttons shown. Today's day offers run now, log as a rest and log by hand; a future day
 * offers none of them, and a past day offers only logging by hand. Expected strings come from the
 * same SharedWorker formatters, so the assertions check which values feed each field rather than
 * the exact wording. Every click that starts a screen is followed by Session.next to get that
 * screen.
 */
package com.zallavex.structure.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.library.DateUtility;
import com.zallavex.structure.PlanFlow;
import com.zallavex.structure.Session;
import com.zallavex.structure.model.MADay;
import com.zallavex.structure.model.MARun;
import com.zallavex.structure.model.SharedWorker;
import com.zallavex.structure.utility.DeliveryBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/** A plan day's details, and what can be done from them. */
@RunWith(AppTestRunner.class)
public class ActivityRunDetailsTest {

    /**
     * Reads a TextView's current text as a plain String. If the id names another view type the
     * cast throws ClassCastException, and if no view has that id a NullPointerException follows.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * True only for View.VISIBLE. INVISIBLE and GONE both count as hidden, so callers cannot tell
     * those two apart.
     */
    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A new plan with today's long run, on the Plan screen with the share prompt dismissed. */
    static SharedWorker planWithARunToday(ActivityMain main) throws Exception {
        // The wait lets the new plan load before the latest dialog is read as the share prompt.
        // Its negative button keeps main on the Plan screen instead of opening the share screen.
        PlanFlow.newPlan(main);
        PlanFlow.wait(3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        // The worker is read from the application, so the caller inspects the same plan object
        // that the screens change.
        return ((MAApplication) main.getApplication()).sharedWorker;
    }

    @Test
    public void todaysRunLoggedAsARest() throws Exception {
        ActivityMain main = Session.signUp();
        SharedWorker worker = planWithARunToday(main);
        // Index 0 is taken as today's run, and the textview_date assertion below fails if the
        // plan's first day is not today.
        MADay today = worker.plan.plannedRuns.get(0);

        // Today's row of the plan opens the day: distance and menu, target pace and time.
        ListView list = (ListView) main.findViewById(R.id.amazinglistview_main);
        // The adapter is kept so the same row can be built again after logging, to see the updated
        // state.
        ListAdapter rows = list.getAdapter();
        // Passing a null convertView makes getView build a fresh row view. Clicking its item_cover
        // starts the details screen.
        rows.getView(0, null, list).findViewById(R.id.item_cover).performClick();
        Activity details = Session.next();
        assertTrue(details instanceof ActivityRunDetails);
        assertEquals(details.getString(R.string.Today), text(details, R.id.textview_date));
        // The title is the distance followed by the shortName of the menu with code L, which
        // assumes today's day is a long run.
        assertEquals(worker.getDistanceString(today.distanceInMeters, false, false) + " " + worker.plan.menus.get("L").shortName,
                text(details, R.id.textview_run_title));
        // paces holds pace pairs. For a one-part run, entries 0 and 1 give the target pace, and
        // together with the day's distance they give the target time.
        assertEquals(worker.getPaceStringFrom(today.paces.get(0), today.paces.get(1), true, false), text(details, R.id.textview_target_pace_1));
        assertEquals(worker.getTargetTimeString(today.paces.get(0), today.paces.get(1), today.distanceInMeters), text(details, R.id.textview_target_time_1));
        // Today is the only case in which all three actions are visible.
        assertTrue(shown(details, R.id.button_run_now) && shown(details, R.id.button_log_as_a_rest) && shown(details, R.id.log_manually));

        // Logged as a rest with a reason: the plan's day shows the reason.
        details.findViewById(R.id.button_log_as_a_rest).performClick();
        Activity rest = Session.next();
        assertTrue(rest instanceof ActivityLogARest);
        // Tapping the reason field opens a list dialog, and item 0 picks the first reason. Below,
        // that reason is found through restReasonKeyArray.get(0) and then restReasonDictionary.
        rest.findViewById(R.id.rest_reason_textview).performClick();
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Host.idle();
        rest.findViewById(R.id.button_action).performClick();
        // Saving is asynchronous, so the test waits for runArrayOnline to hold exactly one entry
        // instead of idling once.
        PlanFlow.await(() -> worker.runArrayOnline.size() == 1);
        // A fresh row view is built from the same adapter so that it reflects the logged rest.
        View logged = rows.getView(0, null, list);
        assertTrue(Host.texts(logged).contains(worker.restReasonDictionary.get(worker.restReasonKeyArray.get(0))));

        // The day now opens the logged rest.
        logged.findViewById(R.id.item_cover).performClick();
        // Once a rest is logged, the day opens the rest screen instead of the details screen.
        assertTrue(Session.next() instanceof ActivityLogARest);
    }

    @Test
    public void runNowForTodayLogManuallyForAPastDayNothingForAFutureOne() throws Exception {
        ActivityMain main = Session.signUp();
        SharedWorker worker = planWithARunToday(main);

        // Today: run now goes back to the Run screen.
        main.openRunDetails(worker.plan.plannedRuns.get(0), worker.plan);
        // The intent is captured before the details screen finishes. receiveResult below then
        // hands that screen's result code to main through it.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity details = Session.next();
        details.findViewById(R.id.button_run_now).performClick();
        // Run now finishes the details screen, and its result makes main switch to the Run
        // section, checked by the header title.
        assertTrue(details.isFinishing());
        shadowOf(main).receiveResult(intent, shadowOf(details).getResultCode(), null);
        PlanFlow.wait(1);
        assertEquals(main.getString(R.string.Run), ((TextView) main.findViewById(R.id.navigation_header_title)).getText().toString());

        // A combined day to come: the fast part's and the rest's paces and times; no logging yet.
        MADay combined = null;
        // Keeps the first day whose menuCode is F/C, because later matches leave combined
        // unchanged.
        for (MADay day : worker.plan.plannedRuns) {
            combined = (combined == null && "F/C".equals(day.menuCode)) ? day : combined;
        }
        main.openRunDetails(combined, worker.plan);
        details = Session.next();
        assertEquals(DateUtility.localizedStringFromDate(combined.date), text(details, R.id.textview_date));
        // For a combined day the second flag passed to getDistanceString is true, unlike the long
        // run above.
        assertEquals(worker.getDistanceString(combined.distanceInMeters, true, false) + " " + worker.plan.menus.get("F/C").shortName,
                text(details, R.id.textview_run_title));
        // Entries 2 and 3 of paces are the second part's pace pair, while 0 and 1 belong to the
        // fast part.
        assertEquals(worker.getPaceStringFrom(combined.paces.get(2), combined.paces.get(3), true, false), text(details, R.id.textview_target_pace_conf));
        // The fast part's time uses the plan's fastDistance, and the other part gets the
        // remainder. For example, a 10000 m day with a 3000 m fastDistance gives 7000 m for the
        // second time.
        assertEquals(worker.getTargetTimeString(combined.paces.get(0), combined.paces.get(1), worker.plan.fastDistance),
                text(details, R.id.textview_target_time_fast));
        assertEquals(worker.getTargetTimeString(combined.paces.get(2), combined.paces.get(3), combined.distanceInMeters - worker.plan.fastDistance),
                text(details, R.id.textview_target_time_conf));
        // A future day hides all three actions.
        assertTrue(!shown(details, R.id.button_run_now) && !shown(details, R.id.button_log_as_a_rest) && !shown(details, R.id.log_manually));

        // A day gone by (an easy 5 km yesterday, as in a plan started earlier): only logging by
        // hand, of the planned distance on that day.
        MADay past = new MADay();
        // The day is built by hand and is not in the plan's list, so the details screen has to
        // work from the MADay passed to openRunDetails. dateString uses the yyyy-MM-dd pattern.
        past.date = DateUtility.dayAfterNDays(-1, new Date());
        past.dateString = DateUtility.stringFromDate(past.date, "yyyy-MM-dd");
        past.phaseCode = "base";
        past.menuCode = "E";
        past.distanceInMeters = 5000;
        main.openRunDetails(past, worker.plan);
        details = Session.next();
        assertEquals(DateUtility.localizedStringFromDate(past.date), text(details, R.id.textview_date));
        // A past day shows only log_manually.
        assertTrue(!shown(details, R.id.button_run_now) && !shown(details, R.id.button_log_as_a_rest) && shown(details, R.id.log_manually));
        details.findViewById(R.id.log_manually).performClick();
        Activity log = Session.next();
        assertTrue(log instanceof ActivityLogARun);
        // The run reaches the log screen as a key in the intent's "run" extra, and that key is
        // looked up in DeliveryBox.
        MARun run = (MARun) DeliveryBox.getInstance().get(log.getIntent().getStringExtra("run"));
        // Delta 0 requires exactly the planned 5000 m. The date is compared by calendar day, so
        // the time of day taken from new Date() does not matter.
        assertEquals(5000, run.distanceInMeters, 0);
        assertTrue(DateUtility.isSameDate(past.date, run.date));
    }
}
