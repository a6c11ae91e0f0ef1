/*
 * Exercises RunDetailActivity through the SignedInUser helpers. A run recorded on the run tab is
 * opened, checked, edited through the edit dialog's number pickers, saved to the server, and
 * opened again from the plan with its route from the server. Other tests save today's planned run
 * unchanged, keep a signed-out user's run on the phone, and log a rest from the activity tab. The
 * tests read saved runs through RunAsicsHelper.getRunLaps, count worn gear with
 * HomeActivityTest.count and check the latest toast. The Config line has Robolectric instrument
 * the app's location package too.
 */
package com.telvedex.myasics.activity.phone;

import static com.telvedex.myasics.activity.phone.SignedInUser.dialog;
import static com.telvedex.myasics.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.google.android.gms.maps.MapView;
import com.telvedex.data.objects.PlanProfile;
import com.telvedex.data.objects.RunProfile;
import com.telvedex.data.resolver.GearColumns;
import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.R;
import com.telvedex.myasics.helper.RunAsicsHelper;
import com.telvedex.myasics.utils.Utility;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/** A run's detail screen (info, gear, route), its edit dialog and its save. */
@RunWith(AppTestRunner.class)
@Config(instrumentedPackages = "com.telvedex.myasics.location")
public class RunDetailActivityTest {

    /**
     * yyyy/MM/dd is the form the plan lookup takes and the form saved runs keep as their
     * timestamp.
     */
    private static String today() {
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date());
    }

    private static int lines(Activity detail) {
        // The map's text is cut between "polylines=" and ", markers=", and each "Polyline{" in
        // that part is one line. Splitting gives one more piece than matches, so "[Polyline{a},
        // Polyline{b}]" splits into 3 pieces and counts 2.
        String map = ((MapView) detail.findViewById(R.id.route_map)).getMap().toString();
        String lines = map.substring(map.indexOf("polylines="), map.indexOf(", markers="));
        // The pause's marker (0,0) is no point of the route.
        assertFalse(lines, lines.contains("(0.0,0.0)"));
        return lines.split("Polyline\\{").length - 1;
    }

    /**
     * Returns the first run marked sync 1, treating a null list as empty and giving null when no
     * run is synced yet.
     */
    private static RunProfile syncedRun() {
        List<RunProfile> runs = RunAsicsHelper.getRunLaps(Host.app());
        for (RunProfile run : runs == null ? new ArrayList<RunProfile>() : runs) {
            if (run.getSync() == 1) {
                return run;
            }
        }
        return null;
    }

    private static int wornGear() {
        return HomeActivityTest.count(GearColumns.getCONTENT_URI(HomeActivityTest.AUTHORITY), "currentlySelected = 1");
    }

    /**
     * The field's tap opens a picker dialog, and setValue changes the picker without telling any
     * listener, so the done button is what reads the new value and applies it.
     */
    private static void pick(Activity activity, int field, int picker, int value, int done) {
        activity.findViewById(field).performClick();
        ((NumberPicker) dialog(activity).getDialog().findViewById(picker)).setValue(value);
        dialog(activity).getDialog().findViewById(done).performClick();
        Host.idle();
    }

    @Test
    public void editsAndSavesARunWithItsGearThenShowsItsRouteFromTheServer() throws Exception {
        HomeActivity home = SignedInUser.start();
        SignedInUser.createPlanWithARunToday();
        SignedInUser.addGear("Trail shoes");
        Intent finished = SignedInUser.runOnTheRunTab(home);
        home.getSupportActionBar().setSelectedNavigationItem(2);
        await(() -> home.findViewById(R.id.expListView_asicsactivity_recordedactivities) != null);

        Activity detail = Host.launch(finished);
        List<String> texts = Host.texts(detail.getWindow().getDecorView());
        // 80 s over 0.301 km is 265.8 s/km, shown rounded as 4:26 min/km.
        assertTrue(texts.toString(), texts.containsAll(List.of("Jog", "0.301 km", "00:01:20", "4:26 min / km", "Lap 1", "Trail shoes")));
        assertTrue(((CheckBox) detail.findViewById(R.id.chkbox_gearListItem_selectGear)).isChecked());
        // Seven points, the line broken at the pause between the third and the fourth.
        assertEquals(4, lines(detail));

        shadowOf(detail).clickMenuItem(R.id.menuItem_runEdit);
        dialog(detail).getDialog().findViewById(R.id.dialog_log_run_manually).performClick();
        // Setting the first distance number to 6 turns 0.301 km into 6.301 km. The same 80 s then
        // give 12.7 s/km, shown as 0:12 min/km and stored as 0.212 minutes per km.
        pick(detail, R.id.run_info_actual_distance, R.id.distance_picker_first_number, 6, R.id.distance_picker_submit);
        texts = Host.texts(detail.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("6.301 km", "0:12 min / km")));
        shadowOf(detail).clickMenuItem(R.id.menuItem_runSave);
        assertTrue(await(() -> detail.isFinishing() && syncedRun() != null));
        assertEquals("Your run was saved.", ShadowToast.getTextOfLatestToast());

        RunProfile saved = syncedRun();
        assertEquals(6.301f, saved.getRunDistance(), 0.001f);
        assertEquals(0.212f, saved.getRunPace(), 0.001f);
        assertEquals("00:01:20", saved.getRunTotalTime());
        // The saved run carries links to the plan and, as a JSON array string, to the gear worn.
        assertTrue(saved.getPlanLink(), saved.getPlanLink().startsWith("my/plan/"));
        assertTrue(saved.getGearLinks(), new JSONArray(saved.getGearLinks()).getString(0).startsWith("/my/gear/"));
        assertTrue(await(() -> Host.texts(home.getWindow().getDecorView()).contains("6.30km")));

        // The plan screen opens the day's run from the phone's runs; its route comes from the server.
        PlanProfile plan = Utility.getPlanByDate(Host.app(), today());
        int worn = wornGear();
        assertTrue(worn > 0);
        // Opened with the plan day, its phase, today's run from the phone and the COMPLETE view
        // type; the await for five lines waits for the route from the server.
        Activity again = Host.launch(new Intent(home, RunDetailActivity.class)
                .putExtra("planProfile", plan).putExtra("planPhase", Utility.getPhase(Host.app(), plan.getMenuCode()))
                .putExtra("runProfile", Utility.getRunForDate(Host.app(), today()))
                .putExtra("runViewType", RunDetailActivity.RunViewType.COMPLETE));
        assertTrue(await(() -> lines(again) == 5));
        // Showing the route leaves the gear the user wears as it was.
        assertEquals(worn, wornGear());
    }

    @Test
    public void savesTodaysPlannedRunAtThePlannedDistance() throws Exception {
        HomeActivity home = SignedInUser.start();
        SignedInUser.createPlanWithARunToday();
        PlanProfile plan = Utility.getPlanByDate(Host.app(), today());
        // No run extra is given, so the saved distance of 2.0 km comes from today's plan day.
        Activity detail = Host.launch(new Intent(home, RunDetailActivity.class)
                .putExtra("planProfile", plan).putExtra("planPhase", Utility.getPhase(Host.app(), plan.getMenuCode()))
                .putExtra("runViewType", RunDetailActivity.RunViewType.INCOMPLETE));
        shadowOf(detail).clickMenuItem(R.id.menuItem_runSave);
        assertTrue(await(() -> detail.isFinishing() && syncedRun() != null));
        assertEquals(2.0f, syncedRun().getRunDistance(), 0.001f);
    }

    @Test
    public void aSignedOutUsersRunIsKeptOnThePhone() throws Exception {
        HomeActivity home = SignedInUser.startSignedOut();
        Activity detail = Host.launch(SignedInUser.runOnTheRunTab(home));

        shadowOf(detail).clickMenuItem(R.id.menuItem_runEdit);
        // Signed out, the edit dialog hides its rest option.
        assertEquals(View.GONE, dialog(detail).getDialog().findViewById(R.id.dialog_log_run_rest).getVisibility());
        dialog(detail).getDialog().findViewById(R.id.dialog_log_run_manually).performClick();
        shadowOf(detail).clickMenuItem(R.id.menuItem_runSave);
        Host.idle();

        assertTrue(detail.isFinishing());
        assertEquals("Your run was saved on this phone.", ShadowToast.getTextOfLatestToast());
        RunProfile kept = RunAsicsHelper.getRunLaps(Host.app()).get(0);
        // The run stays unsynced (sync 0) with its distance and today's date.
        assertEquals(0, kept.getSync());
        assertEquals(0.301f, kept.getRunDistance(), 0.001f);
        assertEquals(today(), kept.getRunTimeStamp());
    }

    @Test
    public void logsFromTheActivityTabUnderTodaysDateARestWithTheReasonPicked() throws Exception {
        HomeActivity home = SignedInUser.start();
        SignedInUser.createPlanWithARunToday();
        home.getSupportActionBar().setSelectedNavigationItem(2);
        await(() -> home.findViewById(R.id.expListView_asicsactivity_recordedactivities) != null);

        // A run logged by hand must have a distance before it can be saved.
        shadowOf(home).clickMenuItem(R.id.menu_log_run);
        dialog(home).getDialog().findViewById(R.id.dialog_log_run_manually).performClick();
        Activity run = Host.launch(shadowOf(Host.app()).getNextStartedActivity());
        shadowOf(run).clickMenuItem(R.id.menuItem_runSave);
        // The second text in the dialog's window is the message asking for distance and time, and
        // the run screen stays open.
        assertEquals("Please fill in both distance and time to save a run.",
                Host.texts(dialog(run).getDialog().getWindow().getDecorView()).get(1));
        assertFalse(run.isFinishing());
        // Logged as a rest instead, it needs none.
        dialog(run).dismiss();
        // Switching the same screen to a rest through the edit dialog lets it save without a
        // distance.
        shadowOf(run).clickMenuItem(R.id.menuItem_runEdit);
        dialog(run).getDialog().findViewById(R.id.dialog_log_run_rest).performClick();
        shadowOf(run).clickMenuItem(R.id.menuItem_runSave);
        assertTrue(await(run::isFinishing));

        shadowOf(home).clickMenuItem(R.id.menu_log_run);
        dialog(home).getDialog().findViewById(R.id.dialog_log_run_rest).performClick();
        // Started as a rest while today's plan has a run, the screen shows the planned "Jog" with
        // "--" in place of values.
        Activity rest = Host.launch(shadowOf(Host.app()).getNextStartedActivity());
        // Today's plan has a run; a rest is logged on the rest form all the same.
        List<String> texts = Host.texts(rest.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Jog", "--")));
        shadowOf(rest).clickMenuItem(R.id.menuItem_runEdit);
        dialog(rest).getDialog().findViewById(R.id.dialog_log_run_rest).performClick();
        Host.idle();
        ((Spinner) rest.findViewById(R.id.run_info_spinner_log_rest)).setSelection(1);
        Host.idle();
        shadowOf(rest).clickMenuItem(R.id.menuItem_runSave);

        // requireNonNullElse treats a null list as empty while the await polls. The rest is the
        // second saved run, after the rest logged above.
        assertTrue(await(() -> rest.isFinishing()
                && Objects.requireNonNullElse(RunAsicsHelper.getRunLaps(Host.app()), List.of()).size() == 2));
        RunProfile saved = RunAsicsHelper.getRunLaps(Host.app()).get(1);
        assertEquals(1, saved.getIsRest().intValue());
        assertEquals("Injured", saved.getRestReason());
        assertEquals(today(), saved.getRunTimeStamp());
        assertTrue(await(() -> Host.texts(home.getWindow().getDecorView()).contains("Rest")));
    }
}
