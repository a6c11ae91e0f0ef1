/*
 * Checks the activity tab's list against runs and rests written straight into the app's local
 * store with RunAsicsHelper and LapsAsicsHelper. Each group's cloud icon is then tapped, and the
 * test waits for the icon's drawable resource to become cloud_synched. The helpers turn adapter
 * group and child positions into laid-out row views. group() finds rows by their rest flag, so
 * positions are looked up again after each upload instead of being kept. SignedInUser supplies the
 * signed-in start, the network switch, the dialog and the preferences.
 */
package com.telvedex.myasics.fragment;

import static com.telvedex.myasics.activity.phone.SignedInUser.dialog;
import static com.telvedex.myasics.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.telvedex.data.objects.LapsProfile;
import com.telvedex.data.objects.RunProfile;
import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.R;
import com.telvedex.myasics.activity.phone.HomeActivity;
import com.telvedex.myasics.activity.phone.SignedInUser;
import com.telvedex.myasics.helper.LapsAsicsHelper;
import com.telvedex.myasics.helper.RunAsicsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** The activity tab's list of runs, rests and laps, and the upload of what is kept on the phone. */
@RunWith(AppTestRunner.class)
public class UserActivityFragmentTest {

    private static String today() {
        // Uses the slash-separated year/month/day form, with the default time zone.
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date());
    }

    /**
     * runId is the local row id returned by insertRun. Sync 0 marks the lap as not uploaded.
     */
    private static LapsProfile lap(long runId, String number, float km, String time, float pace) {
        LapsProfile lap = new LapsProfile();
        lap.setLapID(runId);
        lap.setLapsTimeStamp(today());
        lap.setLapsDistance(km);
        lap.setLapsTotalTime(time);
        lap.setLapsPace(pace);
        lap.setLapNumber(number);
        lap.setSync(0);
        return lap;
    }

    /** A run or rest kept on the phone, stored as the run detail screen stores it when offline. */
    private static void keep(boolean rest, long localTime) {
        // Every item also gets a lap whose number and time are "fake". A run therefore has two lap
        // records, matching the two children the first test reads.
        RunProfile run = new RunProfile();
        run.setIsRest(rest ? 1 : 0);
        run.setRestReason(rest ? "Too busy" : "");
        run.setRunTimeStamp(today());
        run.setLocalTimeStamp(String.valueOf(localTime));
        run.setRunDistance(rest ? 0 : 5.0f);
        run.setRunTotalTime(rest ? "" : "00:25:00");
        run.setRunPace(rest ? 0 : 5.0f);
        run.setPlanLink("");
        run.setLastRunString("");
        run.setGearLinks("");
        run.setNewGearLinks("");
        run.setRouteMapLink("");
        // The link is unique per localTime, which is why the rest is kept with a time 1000 ms
        // before the run.
        run.setRunLink("local" + localTime);
        // insertRun returns the new row's id as a String.
        long id = Long.parseLong(RunAsicsHelper.insertRun(Host.app(), run));
        if (!rest) {
            LapsAsicsHelper.insertLaps(Host.app(), lap(id, "1", 1.0f, "00:05:00", 5.0f));
        }
        LapsAsicsHelper.insertLaps(Host.app(), lap(id, "fake", 0, "fake", 0));
    }

    private static ExpandableListView list(HomeActivity home) throws Exception {
        home.getSupportActionBar().setSelectedNavigationItem(2);
        // The await result is not checked here, so the returned list may be null if the wait ran
        // out.
        await(() -> home.findViewById(R.id.expListView_asicsactivity_recordedactivities) != null);
        return home.findViewById(R.id.expListView_asicsactivity_recordedactivities);
    }

    private static View row(ExpandableListView list, int group) {
        Host.idle();
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        // getChildAt counts only the rows currently laid out, so the first visible position is
        // subtracted. The result is null if the row is off screen. Host.idle runs first so that
        // the layout reflects adapter changes.
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private static View child(ExpandableListView list, int group, int child) {
        Host.idle();
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private static ImageView cloud(ExpandableListView list, int group) {
        return row(list, group).findViewById(R.id.img_asicsactivity_recordedactivities_parent_sync);
    }

    /** The list position of the rest, or of the run (-1 while it is not in the list). */
    private static int group(ExpandableListView list, boolean rest) {
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            if (((RunProfile) list.getExpandableListAdapter().getGroup(i)).getIsRest() == (rest ? 1 : 0)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean synced(ExpandableListView list, boolean rest) {
        int group = group(list, rest);
        // The icon is identified by the resource id its drawable was created from, read through
        // its shadow.
        return group >= 0 && icon(cloud(list, group)) == R.drawable.cloud_synched;
    }

    private static int icon(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsWhatIsKeptOnThePhoneAndUploadsItFromTheCloudIcon() throws Exception {
        HomeActivity home = SignedInUser.start();
        ExpandableListView list = list(home);
        long now = System.currentTimeMillis();
        keep(false, now);
        keep(true, now - 1000);

        // The list follows the phone's runs as they change.
        assertTrue(await(() -> list.getExpandableListAdapter().getGroupCount() == 2));
        // The assertions rely on the list's order, with the run at 0 and the rest at 1.
        assertTrue(Host.texts(row(list, 0)).containsAll(List.of("5.00km", "00:25:00", "5:00")));
        assertEquals("Rest", Host.texts(row(list, 1)).get(1));
        assertEquals(R.drawable.cloud_upload, icon(cloud(list, 0)));
        list.expandGroup(0);
        assertEquals(List.of("1", "1.00km", "00:05:00", "5:00"), Host.texts(child(list, 0, 0)));
        assertEquals(List.of("No planned run"), Host.texts(child(list, 0, 1)));
        list.collapseGroup(0);

        cloud(list, 0).performClick();
        assertTrue(await(() -> synced(list, false)));
        // The rest's position is looked up again after the run's upload.
        cloud(list, group(list, true)).performClick();
        assertTrue(await(() -> synced(list, true)));

        // What the list now shows came back from the server.
        for (int i = 0; i < 2; i++) {
            // Both rows now carry sync 1.
            assertEquals(1, ((RunProfile) list.getExpandableListAdapter().getGroup(i)).getSync());
        }
        assertEquals("Too busy", ((RunProfile) list.getExpandableListAdapter().getGroup(group(list, true))).getRestReason());
        int run = group(list, false);
        assertTrue(Host.texts(row(list, run)).containsAll(List.of("5.00km", "00:25:00", "5:00")));
        list.expandGroup(run);
        assertEquals(List.of("1", "1.00km", "00:05:00", "5:00"), Host.texts(child(list, run, 0)));
    }

    @Test
    public void leavingTheListBeforeTheUploadAnswersIsQuiet() throws Exception {
        HomeActivity home = SignedInUser.start();
        ExpandableListView list = list(home);
        keep(false, System.currentTimeMillis());
        assertTrue(await(() -> list.getExpandableListAdapter().getGroupCount() == 1));

        // The test switches to tab 0 before the upload answers, then lets services run. It passes
        // if the Run tab shows without a crash.
        cloud(list, 0).performClick();
        home.getSupportActionBar().setSelectedNavigationItem(0);
        Host.idle();
        Host.startServices();
        Host.settle();
        assertTrue(home.findViewById(R.id.myloc_start_button).isShown());
    }

    @Test
    public void anUploadThatCannotBeMadeLeavesTheRunToUpload() throws Exception {
        HomeActivity home = SignedInUser.start();
        ExpandableListView list = list(home);
        keep(false, System.currentTimeMillis());
        assertTrue(await(() -> list.getExpandableListAdapter().getGroupCount() == 1));

        // When offline, the network message is the dialog's second text.
        SignedInUser.online(false);
        cloud(list, 0).performClick();
        assertEquals("No network connection. Please try again when you are online.",
                Host.texts(dialog(home).getDialog().getWindow().getDecorView()).get(1));

        // The server refuses a token it does not know.
        SignedInUser.online(true);
        // An unknown token makes the upload fail with a toast. The row keeps its upload icon and
        // the local laps keep sync 0.
        SignedInUser.prefs().edit().putString("PREFS_ACCESS_TOKEN", "expired").commit();
        cloud(list, 0).performClick();
        assertTrue(await(() -> "Your run could not be uploaded.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(R.drawable.cloud_upload, icon(cloud(list, 0)));
        assertEquals(View.VISIBLE, cloud(list, 0).getVisibility());
        assertEquals(0, RunAsicsHelper.getRunLaps(Host.app()).get(0).getSync());
    }
}
