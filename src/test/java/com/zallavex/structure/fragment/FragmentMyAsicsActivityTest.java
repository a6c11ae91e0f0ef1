/*
 * Checks the activity list in the main activity, reached as drawer item 3, against runs held by
 * the shared worker. Online runs come from the server through worker().getRun() into
 * runArrayOnline, and runs kept on the device are added straight to runArrayLocal. The list shows
 * both together, newest first, and only local rows offer an upload button. An upload moves the run
 * from the local list to the online list and to the server, while a failed one leaves it local.
 * Tapping a row opens ActivityLogARun on that same run object.
 */
package com.zallavex.structure.fragment;

import static com.zallavex.structure.Session.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.R;
import com.zallavex.library.DateUtility;
import com.zallavex.structure.activities.ActivityLogARun;
import com.zallavex.structure.activities.ActivityMain;
import com.zallavex.structure.model.MARun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;
import java.util.Date;

/** My activity lists the local and online runs and rests, uploads a local one and opens one to edit. */
@RunWith(AppTestRunner.class)
public class FragmentMyAsicsActivityTest {

    /**
     * Builds an unsaved run dated daysAgo whole days back from now, using 86400000 ms per day. Its
     * pace is derived as seconds per kilometre, so 5000 m in 1500 s gives 1500 * 1000 / 5000 = 300
     * s/km, which the list shows as 5:00.
     */
    static MARun localRun(int daysAgo, double meters, double seconds) {
        MARun run = new MARun();
        run.date = new Date(System.currentTimeMillis() - daysAgo * 86400000L);
        run.distanceInMeters = meters;
        run.timeInSeconds = seconds;
        run.paceInSecondsPerKm = seconds * 1000 / meters;
        return run;
    }

    /**
     * Reads one label of a list row, so assertions compare the text the user sees.
     */
    static String label(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static ListView list(ActivityMain main) {
        // Selecting drawer item 3 shows the activity fragment, and idling lets its list lay out
        // its rows before it is returned.
        main.onNavigationDrawerItemSelected(3);
        Host.idle();
        return (ListView) main.findViewById(R.id.activity_listview);
    }

    @Test
    public void listsRunsAndRestsNewestFirstAndUploadsALocalRun() throws Exception {
        ActivityMain main = signUp();
        // A run from yesterday and a rest from three days ago are put on the server. Together with
        // today's local run they make three rows in a known order.
        server("POST", "/my/runs", "{\"run\":{\"date\":\"" + LocalDate.now().minusDays(1) + "T07:30:00+0000\",\"distance_in_meters\":10000,"
                + "\"time_in_seconds\":3000,\"pace_in_seconds_per_km\":300,\"is_rest\":false}}");
        server("POST", "/my/runs", "{\"run\":{\"date\":\"" + LocalDate.now().minusDays(3) + "T07:30:00+0000\",\"is_rest\":true,\"rest_reason\":\"sick\"}}");
        worker().getRun();
        // getRun answers asynchronously, so the test waits until both server entries are in
        // runArrayOnline before opening the list.
        assertTrue(waitFor(() -> worker().runArrayOnline.size() == 2));
        // A run logged while the upload could not be made stays on the device.
        worker().runArrayLocal.add(localRun(0, 5000, 1500));

        ListView list = list(main);
        // Three rows appear: today's local run, yesterday's run, then the rest, newest first
        // across both lists.
        assertEquals(3, list.getChildCount());
        assertEquals(DateUtility.localizedStringFromDate(worker().runArrayLocal.get(0).date), label(list.getChildAt(0), R.id.date_label));
        assertEquals("5.0km", label(list.getChildAt(0), R.id.distance_label));
        // 1500 s shows as minutes and seconds, 25:00; the pace of 300 s/km shows as 5:00.
        assertEquals("25:00", label(list.getChildAt(0), R.id.time_label));
        assertEquals("5:00", label(list.getChildAt(0), R.id.pace_label));
        assertEquals("10.0km", label(list.getChildAt(1), R.id.distance_label));
        assertEquals(main.getString(R.string.Rest), label(list.getChildAt(2), R.id.distance_label));
        assertTrue(list.getChildAt(0).findViewById(R.id.cloud_button).isShown());
        // Only the local run has an upload button; a row already on the server hides it.
        assertFalse(list.getChildAt(1).findViewById(R.id.cloud_button).isShown());

        list.getChildAt(0).findViewById(R.id.cloud_button).performClick();
        assertTrue(waitFor(() -> worker().runArrayOnline.size() == 3));
        assertEquals(0, worker().runArrayLocal.size());
        // The server now holds the uploaded run as well as the two posted at the start.
        assertEquals(3, server("GET", "/my/runs", null).getJSONArray("runs").length());
        assertFalse(list.getChildAt(0).findViewById(R.id.cloud_button).isShown());

        list.getChildAt(1).findViewById(R.id.container).performClick();
        ActivityLogARun edit = (ActivityLogARun) next();
        // The row at index 1 is yesterday's run, and the editor receives the very object held at
        // index 0 of the online list, not a copy.
        assertSame(worker().runArrayOnline.get(0), edit.getRun());
        assertEquals(main.getString(R.string.Activity), ((TextView) edit.findViewById(R.id.navigation_header_title)).getText().toString());
    }

    @Test
    public void aFailedUploadIsToldAndTheRunStaysLocal() throws Exception {
        ActivityMain main = signUp();
        worker().runArrayLocal.add(localRun(0, 5000, 1500));
        ListView list = list(main);
        // An expired token is set only after the list is built, so the row still offers the upload
        // and the upload itself is what fails.
        worker().account.authToken = "expired";

        list.getChildAt(0).findViewById(R.id.cloud_button).performClick();
        String couldNotUpload = main.getString(R.string.Could_not_upload_your_run_data__Please_try_again_later_);
        assertTrue(waitFor(() -> couldNotUpload.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        // The run keeps its local sync state, which is also why its upload button is still shown
        // below.
        assertEquals(MARun.SyncState.kSyncState_Local, worker().runArrayLocal.get(0).syncState);
        assertTrue(list.getChildAt(0).findViewById(R.id.cloud_button).isShown());
    }

    @Test
    public void signedOutTheRunsOnTheDeviceHaveNoUpload() throws Exception {
        // Launching the main activity with no sign-up leaves the user signed out.
        ActivityMain main = (ActivityMain) Host.launch(new Intent(Host.app(), ActivityMain.class));
        worker().runArrayLocal.add(localRun(1, 3000, 1000));
        ListView list = list(main);
        assertEquals(1, list.getChildCount());
        // Signed out there is no account to upload to, so even a local run shows no upload button,
        // though its row still opens the editor.
        assertFalse(list.getChildAt(0).findViewById(R.id.cloud_button).isShown());
        list.getChildAt(0).findViewById(R.id.container).performClick();
        assertTrue(next() instanceof ActivityLogARun);
    }
}
