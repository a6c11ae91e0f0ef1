/*
 * Exercises the plan fragment of the main activity on a plan made through PlanFlow after sign-up,
 * which the shared worker then holds. Its list has one row per calendar day from the first planned
 * run to the race. The first row of each phase carries the phase header, and the first row of each
 * month carries the month header. Rows are read through the adapter's getView, so a day can be
 * checked without scrolling to it. Other tests cover leaving the screen before its delayed share
 * offer appears, and an out-of-date plan that sends the user to plan creation.
 */
package com.zallavex.structure.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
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
import com.zallavex.structure.activities.ActivityCreatePlan;
import com.zallavex.structure.activities.ActivityMain;
import com.zallavex.structure.activities.ActivityRunDetails;
import com.zallavex.structure.model.MADay;
import com.zallavex.structure.model.MAPlan;
import com.zallavex.structure.model.SharedWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The Plan screen over the user's plan. */
@RunWith(AppTestRunner.class)
public class FragmentPlanTest {

    @Test
    public void planShowsEveryDayByPhaseAndOpensADay() throws Exception {
        ActivityMain main = Session.signUp();
        PlanFlow.newPlan(main);
        // Three seconds pass so the share offer that follows a new plan is showing; its negative
        // button dismisses it before the list is read.
        PlanFlow.wait(3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        MAPlan plan = ((MAApplication) main.getApplication()).sharedWorker.plan;
        List<MADay> runs = plan.plannedRuns;

        // A row for every day from the first planned run through the race day.
        ListView list = (ListView) main.findViewById(R.id.amazinglistview_main);
        ListAdapter rows = list.getAdapter();
        // Both ends are counted. If the first planned run is today and the race is 84 days away,
        // the list has 85 rows.
        assertEquals(DateUtility.daysBetween(runs.get(0).date, plan.eventDate) + 1, rows.getCount());
        // The last row is race day and shows the half-marathon distance next to the race menu's
        // short name.
        List<String> race = Host.texts(rows.getView(rows.getCount() - 1, null, list));
        assertTrue(race.toString(), race.contains("21.1km " + plan.menus.get("RACE").shortName));

        // Today's row opens the first phase: its header (colour, name, weeks and runs), the
        // month, and today's run with its paces.
        View today = rows.getView(0, null, list);
        // Counts the plan's days in the base phase, which the phase header reports as its run
        // total.
        int baseRuns = 0;
        for (MADay day : runs) {
            baseRuns += "base".equals(day.phaseCode) ? 1 : 0;
        }
        // The first phase's header takes the first colour of the worker's phase palette.
        assertEquals((int) SharedWorker.phaseColorArray().get(0), ((ColorDrawable) today.findViewById(R.id.header_container).getBackground()).getColor());
        List<String> texts = Host.texts(today);
        assertEquals(plan.phases.get("base").name, texts.get(0));
        // The week count is not fixed, so it is matched as any number; the run count must equal
        // the base total computed above.
        assertTrue(texts.get(1), texts.get(1).matches("\\d+ weeks " + baseRuns + " runs"));
        assertEquals(DateUtility.stringFromDate(new Date(), "MMMM yyyy").toUpperCase(), texts.get(2));
        assertEquals("TODAY", texts.get(3));
        // Row texts by position: 5 is the distance with the menu's short name, 6 is the target
        // pace in min/km.
        assertTrue(texts.toString(), texts.get(5).endsWith("km " + plan.menus.get("L").shortName) && texts.get(6).endsWith("min/km"));

        // The first day of the next month heads its month.
        int first = (int) DateUtility.daysBetween(new Date(), firstOfNextMonth());
        assertTrue(Host.texts(rows.getView(first, null, list)).contains(DateUtility.stringFromDate(firstOfNextMonth(), "MMMM yyyy").toUpperCase()));
        // The day before belongs to the current month, so it hides the month header.
        assertEquals(View.GONE, rows.getView(first - 1, null, list).findViewById(R.id.monthly_header).getVisibility());

        // The phase description opens under the header.
        today.findViewById(R.id.header_show_description).performClick();
        // The row is fetched again after the click because the adapter rebuilds its views, and the
        // open description must survive that.
        TextView description = (TextView) rows.getView(0, null, list).findViewById(R.id.header_descriptionline);
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals(plan.phases.get("base").description, description.getText().toString());

        // Tomorrow, a rest day between the runs: a row of its own that opens the day's details.
        View tomorrow = rows.getView(1, null, list);
        assertTrue(Host.texts(tomorrow).toString(), Host.texts(tomorrow).contains(main.getString(R.string.Rest)));
        // The row's cover view takes the tap for the whole day and starts the details activity.
        tomorrow.findViewById(R.id.item_cover).performClick();
        Activity details = Session.next();
        assertTrue(details.toString(), details instanceof ActivityRunDetails);
        assertTrue(PlanFlow.texts(details).contains(DateUtility.localizedStringFromDate(DateUtility.tomorrow())));
    }

    @Test
    public void leavingThePlanBeforeTheShareOfferComesIsQuiet() throws Exception {
        ActivityMain main = Session.signUp();
        PlanFlow.newPlan(main);
        // Drawer item 1 leaves the plan screen at once, so the share offer's delay runs out after
        // the fragment is gone.
        PlanFlow.drawer(main, 1);
        PlanFlow.wait(3);
        // The activity must still be open: a late share offer after leaving must not close it.
        assertFalse(main.isFinishing());
    }

    /**
     * The month is added before the day is set to 1, so the date cannot overflow. From 31 January
     * the add gives 28 or 29 February, then day 1 gives 1 February. The time of day stays the
     * current one.
     */
    static Date firstOfNextMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    @Test
    public void anExpiredPlanStartsANewOne() throws Exception {
        ActivityMain main = Session.signUp();
        SharedWorker worker = ((MAApplication) main.getApplication()).sharedWorker;

        // A plan kept on the phone whose race was last week.
        MAPlan old = new MAPlan();
        old.plannedRuns = new ArrayList<MADay>();
        // Two base-phase 5 km days, 20 and 7 days ago, make a plan that ended in the past.
        for (int daysAgo : new int[] {20, 7}) {
            MADay day = new MADay();
            day.date = DateUtility.dayAfterNDays(-daysAgo, new Date());
            day.dateString = DateUtility.stringFromDate(day.date, "yyyy-MM-dd");
            day.phaseCode = "base";
            day.menuCode = "E";
            day.distanceInMeters = 5000;
            old.plannedRuns.add(day);
        }
        // The race is the later day, a week ago, so the whole plan is over.
        old.eventDate = old.plannedRuns.get(1).date;
        worker.plan = old;

        // Opening the plan screen with an expired plan sends the user to create a new one rather
        // than showing the old one.
        PlanFlow.drawer(main, 2);
        assertTrue(Session.next() instanceof ActivityCreatePlan);
    }
}
