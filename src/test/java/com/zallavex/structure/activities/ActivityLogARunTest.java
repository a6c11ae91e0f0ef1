/*
 * Drives ActivityLogARun through its pickers, tabs, gear list and dialogs, and checks what reaches
 * the server and worker()'s run lists. Robolectric records the screens that the log screen starts
 * but does not run them. So each recorded intent goes through delivered(), is launched, and its
 * result is handed back with receiveResult, which makes gear cross screens in parcel form. Runs
 * are logged from the Activity menu, the drawer, a finished GPS run and a plan day, then edited
 * and deleted. Signed out, runs are kept in runArrayLocal and on disk.
 */
package com.zallavex.structure.activities;

import static com.zallavex.structure.Session.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.R;
import com.zallavex.structure.model.MADay;
import com.zallavex.structure.model.MALocation;
import com.zallavex.structure.model.MARun;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.util.Date;

/** Logging a run by hand, after a GPS run or for a plan day, with its gear; editing and deleting it. */
@RunWith(AppTestRunner.class)
public class ActivityLogARunTest {

    /**
     * The intent as Android hands it from screen to screen: written to a parcel and read back. The
     * gear screens pass their gear lists this way (an ArrayList of Parcelable MAGear, which the
     * parcel writes item by item).
     */
    static Intent delivered(Intent intent) {
        // The parcel is written and read in one pass and then returned to the pool, so the copy
        // shares no objects with the intent passed in.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound before the copy is read.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Bundle extras are unparceled on first access; the app's class loader lets that step find
        // MAGear and the other app classes.
        copy.setExtrasClassLoader(Host.app().getClassLoader());
        return copy;
    }

    static AlertDialog dialog() {
        Host.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Sets each NumberPicker in ids to the value at the same index, then presses OK and idles.
     * With no values, the pickers keep their starting numbers. The values must not outnumber the
     * ids.
     */
    static void pick(AlertDialog dialog, int[] ids, int... values) {
        for (int i = 0; i < values.length; i++) {
            ((NumberPicker) dialog.findViewById(ids[i])).setValue(values[i]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /**
     * DISTANCE is whole units and then two decimal digits: 5,0,0 shows "5.00" and 3,2,0 is saved
     * as 3200 m. TIME is hours, minutes and seconds: 0,25,0 is 1500 s.
     */
    static final int[] DISTANCE = {R.id.picker_integer, R.id.picker_fraction_1, R.id.picker_fraction_2};
    static final int[] TIME = {R.id.picker_hour, R.id.picker_minute, R.id.picker_second};

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The click is sent to the parent of the view with that id, not to the view itself.
     */
    static void tab(Activity activity, int id) {
        ((View) activity.findViewById(id).getParent()).performClick();
        Host.idle();
    }

    @Test
    public void logsARunWithNewGearFromTheLogMenu() throws Exception {
        ActivityMain main = signUp();
        main.onNavigationDrawerItemSelected(3);
        Host.idle();
        main.findViewById(R.id.log_a_run_button).performClick();
        // Item 1 of the log menu leads to the run screen; the rest tests use item 2.
        shadowOf(dialog()).clickOnItem(1);
        ActivityLogARun log = (ActivityLogARun) next();

        log.findViewById(R.id.distance_container).performClick();
        pick(dialog(), DISTANCE, 5, 0, 0);
        log.findViewById(R.id.time_container).performClick();
        pick(dialog(), TIME, 0, 25, 0);
        assertEquals("5.00", text(log, R.id.distance_value));
        // Pace is time over distance: 1500 s over 5 km is 300 s per km, which shows as 5:00.
        assertEquals("5:00", text(log, R.id.pace_value));

        tab(log, R.id.tab_gear);
        log.findViewById(R.id.add_gear_button).performClick();
        Host.idle();
        // The click only records the intent. Launching it through delivered() means the add-gear
        // screen reads its extras from a parcel.
        Intent addIntent = shadowOf(Host.app()).getNextStartedActivity();
        Activity add = Host.launch(delivered(addIntent));
        ((EditText) add.findViewById(R.id.add_gear_name_edittext)).setText("Road Runner 5");
        add.findViewById(R.id.add_gear_add_button).performClick();
        assertTrue(waitFor(add::isFinishing));
        // The result intent is parceled too, so the log screen receives gear rebuilt from a parcel
        // rather than the add screen's own objects.
        shadowOf(log).receiveResult(addIntent, shadowOf(add).getResultCode(), delivered(shadowOf(add).getResultIntent()));
        Host.idle();
        ListView list = (ListView) log.findViewById(R.id.listview_main);
        // Row 1 is the one whose checkbox makes the new gear the run's gear, as the server check
        // below shows.
        list.getChildAt(1).findViewById(R.id.checkbox).performClick();
        log.findViewById(R.id.button_save_run).performClick();

        assertTrue(waitFor(() -> worker().runArrayOnline.size() == 1));
        JSONObject run = server("GET", "/my/runs", null).getJSONArray("runs").getJSONObject(0);
        // The server holds metres and seconds, 5000 and 1500 here; the half-unit deltas allow for
        // rounding.
        assertEquals(5000, run.getDouble("distance_in_meters"), 0.5);
        assertEquals(1500, run.getDouble("time_in_seconds"), 0.5);
        assertEquals("Road Runner 5", run.getJSONArray("gear").getJSONObject(0).getString("name"));
        // The catalog's product of that name came with the new gear, and went with the run.
        JSONObject product = run.getJSONArray("gear").getJSONObject(0).getJSONObject("product");
        assertEquals("Road Runner 5", product.getString("name"));
        assertTrue(product.getJSONObject("image_urls").getString("icon").endsWith("/icon.png"));
        assertTrue(log.isFinishing());
    }

    @Test
    public void deletesGearThroughEditMyGear() throws Exception {
        ActivityMain main = signUp();
        // Two gear items are seeded on the server. The gear tab then lists four rows, and the wait
        // holds until both items have loaded.
        server("POST", "/my/gear", "{\"gear\":{\"name\":\"Tempo Racer\"}}");
        server("POST", "/my/gear", "{\"gear\":{\"name\":\"Old trainers\"}}");
        // Drawer position 7 starts ActivityLogARun directly.
        main.onNavigationDrawerItemSelected(7);
        ActivityLogARun log = (ActivityLogARun) next();
        tab(log, R.id.tab_gear);
        ListView list = (ListView) log.findViewById(R.id.listview_main);
        assertTrue(waitFor(() -> list.getCount() == 4));

        // Row 2 is picked before row 0's settings button opens gear editing, so the pick has to
        // survive the round trip.
        list.getChildAt(2).findViewById(R.id.checkbox).performClick();
        list.getChildAt(0).findViewById(R.id.settings).performClick();
        Host.idle();
        Intent editIntent = shadowOf(Host.app()).getNextStartedActivity();
        Activity edit = Host.launch(delivered(editIntent));
        ListView editList = (ListView) edit.findViewById(R.id.listview);
        editList.getChildAt(0).findViewById(R.id.button_delete).performClick();
        // Back ends the edit screen. Its result is fed to the log screen the same way as the add
        // screen's result above.
        edit.onBackPressed();
        assertTrue(waitFor(edit::isFinishing));
        shadowOf(log).receiveResult(editIntent, shadowOf(edit).getResultCode(), delivered(shadowOf(edit).getResultIntent()));
        Host.idle();

        JSONArray gear = server("GET", "/my/gear", null).getJSONArray("gear");
        // Deleting the first row in the edit list removed "Tempo Racer", so only "Old trainers" is
        // left on the server.
        assertEquals(1, gear.length());
        assertEquals("Old trainers", gear.getJSONObject(0).getString("name"));
        // Four rows minus the deleted gear leaves three, which moves the earlier pick from index 2
        // to index 1.
        assertEquals(3, list.getCount());
        assertTrue(Host.texts(list).contains("Old trainers"));
        assertFalse(Host.texts(list).contains("Tempo Racer"));

        // The gear picked before the gear screen comes back picked, and can be unpicked.
        CheckBox picked = list.getChildAt(1).findViewById(R.id.checkbox);
        assertTrue(picked.isChecked());
        picked.performClick();
        Host.idle();
        assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.checkbox)).isChecked());
        // Unticking must clear selectedGearArray as well as the checkbox.
        assertTrue(log.selectedGearArray.isEmpty());
    }

    @Test
    public void editsAndDeletesAnOnlineRunOpenedFromMyActivity() throws Exception {
        ActivityMain main = signUp();
        // Seeds a run of 1130 m in 400 s; the log screen shows it as "1.13".
        server("POST", "/my/runs", "{\"run\":{\"date\":\"" + LocalDate.now() + "T07:30:00+0000\",\"distance_in_meters\":1130,"
                + "\"time_in_seconds\":400,\"pace_in_seconds_per_km\":354,\"is_rest\":false}}");
        worker().getRun();
        assertTrue(waitFor(() -> worker().runArrayOnline.size() == 1));
        main.onNavigationDrawerItemSelected(3);
        Host.idle();
        ListView runs = (ListView) main.findViewById(R.id.activity_listview);
        runs.getChildAt(0).findViewById(R.id.container).performClick();
        ActivityLogARun log = (ActivityLogARun) next();
        assertEquals("1.13", text(log, R.id.distance_value));

        // The pickers start on the distance shown: OK without a change keeps it.
        log.findViewById(R.id.distance_container).performClick();
        // With no values, pick just presses OK, so the pickers must open on 1.13 or the distance
        // would change.
        pick(dialog(), DISTANCE);
        assertEquals("1.13", text(log, R.id.distance_value));
        log.findViewById(R.id.time_container).performClick();
        // 0:06:00 is 360 s, the value awaited on the server. The distance must still be 1130 m,
        // within 1.
        pick(dialog(), TIME, 0, 6, 0);
        log.findViewById(R.id.button_save_run).performClick();
        assertTrue(waitFor(() -> {
            try {
                return server("GET", "/my/runs", null).getJSONArray("runs").getJSONObject(0).getDouble("time_in_seconds") == 360;
            } catch (Exception e) {
                return false;
            }
        }));
        assertEquals(1130, server("GET", "/my/runs", null).getJSONArray("runs").getJSONObject(0).getDouble("distance_in_meters"), 1);

        runs.getChildAt(0).findViewById(R.id.container).performClick();
        ActivityLogARun again = (ActivityLogARun) next();
        again.findViewById(R.id.framelayout_delete_activity).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(again::isFinishing));
        assertEquals(0, server("GET", "/my/runs", null).getJSONArray("runs").length());
        assertEquals(0, worker().runArrayOnline.size());
    }

    @Test
    public void logsAFinishedGpsRunWithItsRoute() throws Exception {
        ActivityMain main = signUp();
        // A finished GPS run of 2000 m in 600 s (300 s per km) with three fixes. The last fix's
        // longitude, 13.415, is what the route checks look for.
        MARun run = new MARun();
        run.date = new Date();
        run.distanceInMeters = 2000;
        run.timeInSeconds = 600;
        run.paceInSecondsPerKm = 300;
        for (double[] fix : new double[][] {{52.5200, 13.4000}, {52.5290, 13.4000}, {52.5290, 13.4150}}) {
            MALocation location = new MALocation();
            location.location = new Location("gps");
            location.location.setLatitude(fix[0]);
            location.location.setLongitude(fix[1]);
            run.locationList.add(location);
        }
        // With noiseToSignalRatio at 0.5, the log screen opens with a dialog, which is accepted
        // before the distance is read.
        worker().noiseToSignalRatio = 0.5;
        main.openLogRunPageFromRun(run);
        ActivityLogARun log = (ActivityLogARun) next();
        assertTrue(dialog().isShowing());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("2.00", text(log, R.id.distance_value));
        assertTrue(log.findViewById(R.id.button_save_run).isShown());

        tab(log, R.id.tab_route);
        MapView map = (MapView) log.findViewById(R.id.route_map);
        // The map's string form is searched for the last fix's longitude, which shows the route
        // was drawn. The visible region must also contain that fix.
        assertTrue(waitFor(() -> map.getMap().toString().contains("13.415")));
        assertTrue(map.getMap().getProjection().getVisibleRegion().latLngBounds.contains(new com.google.android.gms.maps.model.LatLng(52.529, 13.415)));

        tab(log, R.id.tab_info);
        log.findViewById(R.id.button_save_run).performClick();
        assertTrue(waitFor(() -> worker().runArrayOnline.size() == 1));
        assertEquals(Activity.RESULT_OK, shadowOf(log).getResultCode());
        JSONObject saved = server("GET", "/my/runs", null).getJSONArray("runs").getJSONObject(0);
        // The route is fetched on its own through route_map_link and must hold all three fixes.
        assertEquals(3, server("GET", saved.getString("route_map_link"), null).getJSONObject("route").getJSONArray("locations").length());

        // Read back from the server, the run's route comes with its own call and is drawn again.
        worker().getRun();
        // The identity check shows that the list now holds a run read back from the server, with
        // its three fixes, not the posted MARun object.
        assertTrue(waitFor(() -> worker().runArrayOnline.get(0) != run && worker().runArrayOnline.get(0).locationList.size() == 3));
        main.onNavigationDrawerItemSelected(3);
        Host.idle();
        ((ListView) main.findViewById(R.id.activity_listview)).getChildAt(0).findViewById(R.id.container).performClick();
        ActivityLogARun edit = (ActivityLogARun) next();
        tab(edit, R.id.tab_route);
        MapView editMap = (MapView) edit.findViewById(R.id.route_map);
        assertTrue(waitFor(() -> editMap.getMap().toString().contains("13.415")));
    }

    @Test
    public void logsAPlannedRunFromRunDetailsAgainstThePlan() throws Exception {
        Activity details = todaysRunDetails();
        MADay today = worker().currentDayForRun;
        // Opened from run details for a plan day, the log screen shows the planned distance and
        // pace next to the entered values.
        details.findViewById(R.id.log_manually).performClick();
        ActivityLogARun log = (ActivityLogARun) next();
        assertTrue(log.findViewById(R.id.original_distance).isShown());
        assertTrue(log.findViewById(R.id.original_pace).isShown());

        // A minute faster than the fastest planned time: both diffs say so.
        int fastTime = (int) (java.util.Collections.min(today.paces) * today.distanceInMeters / 1000 + 0.5) - 60;
        log.findViewById(R.id.time_container).performClick();
        pick(dialog(), TIME, fastTime / 3600, fastTime % 3600 / 60, fastTime % 60);
        assertEquals("-1:00", text(log, R.id.time_changed_value));
        assertTrue(text(log, R.id.pace_changed_value).startsWith("-"));
        log.findViewById(R.id.button_save_run).performClick();

        assertTrue(waitFor(() -> worker().runArrayOnline.size() == 1));
        JSONObject run = server("GET", "/my/runs", null).getJSONArray("runs").getJSONObject(0);
        // The saved run carries the plan day's link and menu code.
        assertEquals(today.link, run.getString("planned_run_link"));
        assertEquals(today.menuCode, run.getString("planned_run_menu_code"));
    }

    @Test
    public void signedOutARunIsKeptOnTheDeviceOnlyOnceItIsComplete() throws Exception {
        // No signUp here, so the user is signed out.
        ActivityMain main = (ActivityMain) Host.launch(new Intent(Host.app(), ActivityMain.class));
        main.onNavigationDrawerItemSelected(7);
        ActivityLogARun log = (ActivityLogARun) next();
        log.findViewById(R.id.distance_container).performClick();
        pick(dialog(), DISTANCE, 3, 2, 0);
        // Leaving with a change asks to discard or save; saving without a time is refused.
        log.onBackPressed();
        // The negative button of the leave prompt is the one that tries to save. With no time set,
        // the save is refused with the Incomplete_log dialog and nothing is kept.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(log.getString(R.string.Incomplete_log), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(log.isFinishing());
        assertEquals(0, worker().runArrayLocal.size());

        // Closes the refusal dialog so that a time can be set.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        log.findViewById(R.id.time_container).performClick();
        pick(dialog(), TIME, 0, 16, 0);
        log.findViewById(R.id.button_save_run).performClick();
        Host.idle();
        assertTrue(log.isFinishing());
        assertEquals(1, worker().runArrayLocal.size());
        assertEquals(MARun.SyncState.kSyncState_Local, worker().runArrayLocal.get(0).syncState);
        // 3,2,0 on the pickers is saved as 3200 m, in the local sync state because the user is
        // signed out.
        assertEquals(3200, worker().runArrayLocal.get(0).distanceInMeters, 0.5);
    }

    @Test
    public void signedOutAnEditedRunIsKeptOnTheDevice() throws Exception {
        ActivityMain main = (ActivityMain) Host.launch(new Intent(Host.app(), ActivityMain.class));
        main.onNavigationDrawerItemSelected(7);
        ActivityLogARun log = (ActivityLogARun) next();
        log.findViewById(R.id.distance_container).performClick();
        pick(dialog(), DISTANCE, 3, 2, 0);
        log.findViewById(R.id.time_container).performClick();
        pick(dialog(), TIME, 0, 16, 0);
        log.findViewById(R.id.button_save_run).performClick();
        returnTo(main);

        ((ListView) main.findViewById(R.id.activity_listview)).getChildAt(0).findViewById(R.id.container).performClick();
        ActivityLogARun edit = (ActivityLogARun) next();
        edit.findViewById(R.id.time_container).performClick();
        // 0:20:00 is 1200 s, the value expected once the device copy is read back.
        pick(dialog(), TIME, 0, 20, 0);
        edit.findViewById(R.id.button_save_run).performClick();
        Host.idle();
        assertTrue(edit.isFinishing());

        // The device's copy, as the app reads it on its next start, holds the edit.
        worker().readFromDisk();
        assertEquals(1200, worker().runArrayLocal.get(0).timeInSeconds, 0.5);
    }
}
