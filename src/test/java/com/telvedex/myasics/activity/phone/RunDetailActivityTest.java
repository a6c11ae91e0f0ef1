package com.telvedex.myasics.activity.phone;

import static com.telvedex.myasics.activity.phone.SignedInUser.dialog;
import static com.telvedex.myasics.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.google.android.gms.maps.MapView;
import com.telvedex.data.objects.LapsProfile;
import com.telvedex.data.objects.PlanProfile;
import com.telvedex.data.objects.RunProfile;
import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.R;
import com.telvedex.myasics.domain.GPSMarker;
import com.telvedex.myasics.helper.RunAsicsHelper;
import com.telvedex.myasics.utils.Utility;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** O4: a run's detail screen (info, gear, route), its edit dialog and its save. */
@RunWith(AppTestRunner.class)
public class RunDetailActivityTest {

    private static String today() {
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date());
    }

    private static GPSMarker marker(int number, double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return new GPSMarker(number, location, 700f, 240000L * number);
    }

    /** The screen as RunFragment opens it when a GPS run of 5 km in 30 minutes with one lap stops. */
    private static Intent afterAGpsRun(Activity from) {
        RunProfile run = new RunProfile();
        run.setIsRest(0);
        run.setRunDistance(5.0f);
        run.setRunTotalTime("00:30:00");
        run.setRunTimeStamp(today());
        run.setRunPace(6.0f);
        run.setLastRunString("");
        run.setSync(0);
        run.setLocalTimeStamp(String.valueOf(System.currentTimeMillis()));
        LapsProfile lap = new LapsProfile();
        lap.setLapsTimeStamp(today());
        lap.setLapsDistance(1.0f);
        lap.setLapsTotalTime("00:06:00");
        lap.setLapsPace(6.0f);
        lap.setLapNumber("1");
        lap.setSync(0);
        run.addLap(lap);
        List<GPSMarker> markers = new ArrayList<GPSMarker>();
        markers.add(marker(1, 52.3702, 4.8952));
        markers.add(marker(2, 52.3711, 4.8963));
        markers.add(marker(3, 52.3725, 4.8981));
        Intent intent = new Intent(from, RunDetailActivity.class)
                .putExtra("runViewType", RunDetailActivity.RunViewType.COMPLETE_RUN)
                .putExtra("waypoints", GPSMarker.marshallList(markers))
                .putExtra("laps", LapsProfile.marshallList(run.getLaps()));
        PlanProfile plan = Utility.getPlanByDate(Host.app(), today());
        if (plan != null) {
            run.setPlanLink(plan.getLink());
            intent.putExtra("planProfile", plan).putExtra("planPhase", Utility.getPhase(Host.app(), plan.getMenuCode()));
        } else {
            run.setPlanLink("");
        }
        return intent.putExtra("runProfile", run);
    }

    private static int lines(Activity detail) {
        String map = ((MapView) detail.findViewById(R.id.route_map)).getMap().toString();
        return map.split("Polyline\\{").length - 1;
    }

    private static RunProfile syncedRun() {
        List<RunProfile> runs = RunAsicsHelper.getRunLaps(Host.app());
        for (RunProfile run : runs == null ? new ArrayList<RunProfile>() : runs) {
            if (run.getSync() == 1) {
                return run;
            }
        }
        return null;
    }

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
        home.getSupportActionBar().setSelectedNavigationItem(2);
        await(() -> home.findViewById(R.id.expListView_asicsactivity_recordedactivities) != null);

        Activity detail = Host.launch(afterAGpsRun(home));
        List<String> texts = Host.texts(detail.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Jog", "5.000 km", "00:30:00", "6:00 min / km", "Lap 1", "Trail shoes")));
        assertTrue(((CheckBox) detail.findViewById(R.id.chkbox_gearListItem_selectGear)).isChecked());
        assertEquals(2, lines(detail));

        shadowOf(detail).clickMenuItem(R.id.menuItem_runEdit);
        dialog(detail).getDialog().findViewById(R.id.dialog_log_run_manually).performClick();
        pick(detail, R.id.run_info_actual_distance, R.id.distance_picker_first_number, 6, R.id.distance_picker_submit);
        assertTrue(Host.texts(detail.getWindow().getDecorView()).containsAll(List.of("6.000 km", "5:00 min / km")));
        shadowOf(detail).clickMenuItem(R.id.menuItem_runSave);
        assertTrue(await(() -> detail.isFinishing() && syncedRun() != null));
        assertEquals("Your run was saved.", ShadowToast.getTextOfLatestToast());

        RunProfile saved = syncedRun();
        assertEquals(6.0f, saved.getRunDistance(), 0.001f);
        assertEquals(5.0f, saved.getRunPace(), 0.001f);
        assertEquals("00:30:00", saved.getRunTotalTime());
        assertTrue(saved.getPlanLink(), saved.getPlanLink().startsWith("my/plan/"));
        assertTrue(saved.getGearLinks(), new JSONArray(saved.getGearLinks()).getString(0).startsWith("/my/gear/"));
        assertTrue(await(() -> Host.texts(home.getWindow().getDecorView()).contains("6.00km")));

        // The plan screen opens the day's run from the phone's runs; its route comes from the server.
        PlanProfile plan = Utility.getPlanByDate(Host.app(), today());
        Activity again = Host.launch(new Intent(home, RunDetailActivity.class)
                .putExtra("planProfile", plan).putExtra("planPhase", Utility.getPhase(Host.app(), plan.getMenuCode()))
                .putExtra("runProfile", Utility.getRunForDate(Host.app(), today()))
                .putExtra("runViewType", RunDetailActivity.RunViewType.COMPLETE));
        assertTrue(await(() -> lines(again) == 2));
    }

    @Test
    public void aSignedOutUsersRunIsKeptOnThePhone() throws Exception {
        HomeActivity home = SignedInUser.startSignedOut();
        Activity detail = Host.launch(afterAGpsRun(home));

        shadowOf(detail).clickMenuItem(R.id.menuItem_runEdit);
        assertEquals(View.GONE, dialog(detail).getDialog().findViewById(R.id.dialog_log_run_rest).getVisibility());
        dialog(detail).getDialog().findViewById(R.id.dialog_log_run_manually).performClick();
        shadowOf(detail).clickMenuItem(R.id.menuItem_runSave);
        Host.idle();

        assertTrue(detail.isFinishing());
        assertEquals("Your run was saved on this phone.", ShadowToast.getTextOfLatestToast());
        RunProfile kept = RunAsicsHelper.getRunLaps(Host.app()).get(0);
        assertEquals(0, kept.getSync());
        assertEquals(5.0f, kept.getRunDistance(), 0.001f);
        assertEquals(today(), kept.getRunTimeStamp());
    }

    @Test
    public void logsFromTheActivityTabUnderTodaysDateARestWithTheReasonPicked() throws Exception {
        HomeActivity home = SignedInUser.start();
        home.getSupportActionBar().setSelectedNavigationItem(2);
        await(() -> home.findViewById(R.id.expListView_asicsactivity_recordedactivities) != null);

        // A run logged by hand must have a distance before it can be saved.
        shadowOf(home).clickMenuItem(R.id.menu_log_run);
        dialog(home).getDialog().findViewById(R.id.dialog_log_run_manually).performClick();
        Activity run = Host.launch(shadowOf(Host.app()).getNextStartedActivity());
        shadowOf(run).clickMenuItem(R.id.menuItem_runSave);
        assertEquals("Please fill in both distance and time to save a run.",
                Host.texts(dialog(run).getDialog().getWindow().getDecorView()).get(1));
        assertFalse(run.isFinishing());

        shadowOf(home).clickMenuItem(R.id.menu_log_run);
        dialog(home).getDialog().findViewById(R.id.dialog_log_run_rest).performClick();
        Activity rest = Host.launch(shadowOf(Host.app()).getNextStartedActivity());
        shadowOf(rest).clickMenuItem(R.id.menuItem_runEdit);
        dialog(rest).getDialog().findViewById(R.id.dialog_log_run_rest).performClick();
        Host.idle();
        ((Spinner) rest.findViewById(R.id.run_info_spinner_log_rest)).setSelection(1);
        Host.idle();
        shadowOf(rest).clickMenuItem(R.id.menuItem_runSave);

        assertTrue(await(() -> rest.isFinishing() && syncedRun() != null));
        RunProfile saved = syncedRun();
        assertEquals(1, saved.getIsRest().intValue());
        assertEquals("Injured", saved.getRestReason());
        assertEquals(today(), saved.getRunTimeStamp());
        assertTrue(await(() -> Host.texts(home.getWindow().getDecorView()).contains("Rest")));
    }
}
