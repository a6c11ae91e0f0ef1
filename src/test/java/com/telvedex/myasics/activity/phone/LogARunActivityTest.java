/*
 * Tests logging a run by hand: it opens the log screen from home, fills in distance and time
 * through number-picker dialogs, presses done, then checks the stored run. With a plan, today's
 * planned jog prefills the distance and the run is saved with the plan's link. A run dated outside
 * the plan gets no link. Gear added beforehand shows as worn and is saved as gear links, and one
 * tap removes it. Without both distance and time the save is refused with a dialog, and offline
 * the run is kept unsynced.
 */
package com.telvedex.myasics.activity.phone;

import static com.telvedex.myasics.activity.phone.SignedInUser.dialog;
import static com.telvedex.myasics.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.telvedex.data.objects.RunProfile;
import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.R;
import com.telvedex.myasics.helper.RunAsicsHelper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/** A run logged by hand on LogARunActivity (LogARunFragment). */
@RunWith(AppTestRunner.class)
public class LogARunActivityTest {

    /** The screen as the run list's "Log a run manually" opens it (BaseFragment.onLogRunRadioClicked). */
    private static Activity open(Activity from) throws Exception {
        return Host.launch(new Intent(from, LogARunActivity.class).putExtra("FROM_RUN_SCREEN", false));
    }

    /**
     * Opens the field's picker dialog, sets the one named NumberPicker to the value, submits with
     * the done button and idles so the field shows the result. The dialog's other pickers are left
     * as they are.
     */
    private static void pick(Activity activity, int field, int picker, int value, int done) {
        activity.findViewById(field).performClick();
        ((NumberPicker) dialog(activity).getDialog().findViewById(picker)).setValue(value);
        dialog(activity).getDialog().findViewById(done).performClick();
        Host.idle();
    }

    private static View done(Activity activity) {
        return activity.getWindow().getDecorView().findViewById(R.id.actionbar_done);
    }

    @Test
    public void logsTodaysPlannedRunWithTheGearWorn() throws Exception {
        HomeActivity home = SignedInUser.start();
        SignedInUser.createPlanWithARunToday();
        SignedInUser.addGear("Trail shoes");
        Activity log = open(home);
        // Settling lets the plan and gear loads finish before the screen's texts are read.
        Host.settle();
        View screen = log.getWindow().getDecorView();
        // Today's jog of the plan fills in the distance.
        List<String> texts = Host.texts(screen);
        assertTrue(texts.toString(), texts.containsAll(List.of("Jog 2.0km", "07:00-07:30/km", "2.000", "Trail shoes")));

        // Twelve minutes over the prefilled 2.0 km gives a pace of 12 / 2 = 6 minutes per km,
        // shown as 6:00.
        pick(log, R.id.log_run_time, R.id.time_picker_minute, 12, R.id.time_submit);
        assertTrue(Host.texts(screen).contains("6:00"));
        done(log).performClick();

        assertTrue(await(log::isFinishing));
        RunProfile saved = RunAsicsHelper.getRunLaps(Host.app()).get(0);
        assertEquals(1, saved.getSync());
        assertEquals(2.0f, saved.getRunDistance(), 0.001f);
        // Time is stored as hh:mm:ss, so 12 minutes becomes 00:12:00. Pace is stored as a decimal
        // number of minutes per km.
        assertEquals("00:12:00", saved.getRunTotalTime());
        assertEquals(6.0f, saved.getRunPace(), 0.001f);
        assertTrue(saved.getPlanLink(), saved.getPlanLink().startsWith("my/plan/"));
        // Gear links are stored as JSON array text, whose first entry points at the gear added
        // above.
        assertTrue(new JSONArray(saved.getGearLinks()).getString(0).startsWith("/my/gear/"));

        // A run dated a year ago, outside the plan, goes without a plan link.
        Activity earlier = open(home);
        earlier.findViewById(R.id.log_run_date).performClick();
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        ((DatePicker) dialog(earlier).getDialog().findViewById(R.id.date_picker)).updateDate(yearAgo.get(Calendar.YEAR),
                yearAgo.get(Calendar.MONTH), yearAgo.get(Calendar.DAY_OF_MONTH));
        dialog(earlier).getDialog().findViewById(R.id.date_submit).performClick();
        // The year-ago run also needs a time for its save to be accepted.
        pick(earlier, R.id.log_run_time, R.id.time_picker_minute, 12, R.id.time_submit);
        done(earlier).performClick();
        assertTrue(await(earlier::isFinishing));
        // Stored timestamps use yyyy/MM/dd, so the chosen day is formatted the same way to
        // compare.
        String day = new SimpleDateFormat("yyyy/MM/dd").format(yearAgo.getTime());
        for (RunProfile run : RunAsicsHelper.getRunLaps(Host.app())) {
            // For every stored run, being dated a year ago must match having an empty plan link,
            // so today's planned run keeps its link. The timestamp serves as the failure message.
            assertEquals(run.getRunTimeStamp(), day.equals(run.getRunTimeStamp()), "".equals(run.getPlanLink()));
        }
    }

    @Test
    public void tappingTheGearWornTakesItOff() throws Exception {
        HomeActivity home = SignedInUser.start();
        SignedInUser.addGear("Trail shoes");
        Activity log = open(home);
        ListView list = (ListView) log.findViewById(R.id.log_run_gear_listview);
        Host.settle();
        // The row under the header that holds the run's fields.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // The gear name vanishing from every text on screen shows it was taken off.
        assertTrue(await(() -> !Host.texts(log.getWindow().getDecorView()).contains("Trail shoes")));
    }

    @Test
    public void anUnfilledRunIsRefusedAndOfflineTheRunIsKeptOnThePhone() throws Exception {
        HomeActivity home = SignedInUser.start();
        Activity log = open(home);
        View screen = log.getWindow().getDecorView();
        // With no plan for the day, the plan field reads No plan and nothing is prefilled.
        assertTrue(Host.texts(screen).contains("No plan"));

        // Setting the first distance number to 10 fills in 10 km but leaves the time empty, so the
        // save below must be refused.
        pick(log, R.id.log_run_distance, R.id.distance_picker_first_number, 10, R.id.distance_picker_submit);
        done(log).performClick();
        // The refusal message is the second text in the dialog's view tree.
        assertEquals("Please fill in both distance and time to save a run.",
                Host.texts(dialog(log).getDialog().getWindow().getDecorView()).get(1));
        // A refused save leaves the screen open.
        assertFalse(log.isFinishing());

        // Fifty minutes over 10 km gives a pace of 50 / 10 = 5.0 minutes per km, which is checked
        // on the kept run below.
        pick(log, R.id.log_run_time, R.id.time_picker_minute, 50, R.id.time_submit);
        // Going offline only at the save means the entries are made as usual and only the upload
        // fails, leaving sync at 0.
        SignedInUser.online(false);
        done(log).performClick();
        Host.idle();

        assertTrue(log.isFinishing());
        assertEquals("Your run could not be uploaded.", ShadowToast.getTextOfLatestToast());
        RunProfile kept = RunAsicsHelper.getRunLaps(Host.app()).get(0);
        assertEquals(0, kept.getSync());
        assertEquals(10.0f, kept.getRunDistance(), 0.001f);
        assertEquals(5.0f, kept.getRunPace(), 0.001f);
    }
}
