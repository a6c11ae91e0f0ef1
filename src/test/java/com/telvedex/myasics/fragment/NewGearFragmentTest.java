/*
 * Checks that gear ticked on a run detail's gear tab goes with the saved run. The account and its
 * two gear items are made on the server, and the app is signed in through GearFragmentTest's
 * helpers. A completed run's detail is then opened straight from an intent. After saving, the test
 * reads the server's runs and gear to compare links, then follows the list's last row to the gear
 * screen.
 */
package com.telvedex.myasics.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.telvedex.data.objects.LapsProfile;
import com.telvedex.data.objects.RunProfile;
import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.OlderAccounts;
import com.telvedex.myasics.R;
import com.telvedex.myasics.activity.phone.GearActivity;
import com.telvedex.myasics.activity.phone.RunDetailActivity;
import com.telvedex.myasics.domain.GPSMarker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The gear of a run, chosen on the run detail's gear tab. */
@RunWith(AppTestRunner.class)
public class NewGearFragmentTest {

    /** The run detail of a run just recorded, as the run screen opens it when the run ends. */
    private static Activity runDetail() throws Exception {
        // A 5 km run of 30 minutes at pace 6.0, dated today as yyyy/MM/dd. Its plan link and
        // last-run string are empty rather than null.
        RunProfile run = new RunProfile();
        run.setIsRest(0);
        run.setRunDistance(5.0f);
        run.setRunTotalTime("00:30:00");
        run.setRunPace(6.0f);
        run.setRunTimeStamp(new SimpleDateFormat("yyyy/MM/dd").format(new Date()));
        run.setPlanLink("");
        run.setLastRunString("");
        // Empty waypoints and the run's own laps go as marshalled extras, with COMPLETE_RUN as the
        // view type.
        return Host.launch(new Intent(Host.app(), RunDetailActivity.class)
                .putExtra("runProfile", run)
                .putExtra("runViewType", RunDetailActivity.RunViewType.COMPLETE_RUN)
                .putExtra("waypoints", GPSMarker.marshallList(new ArrayList<GPSMarker>()))
                .putExtra("laps", LapsProfile.marshallList(run.getLaps())));
    }

    private static CheckBox box(ListView gear, String name) {
        // Only rows the list has laid out are its children, so a name out of view is not found; a
        // miss fails with the texts that are present.
        for (int i = 0; i < gear.getChildCount(); i++) {
            if (Host.texts(gear.getChildAt(i)).contains(name)) {
                return gear.getChildAt(i).findViewById(R.id.chkbox_gearListItem_selectGear);
            }
        }
        throw new AssertionError(name + " is not among " + Host.texts(gear));
    }

    @Test
    public void gearTickedOnTheGearTabIsTheGearOfTheSavedRun() throws Exception {
        // Two gear items on the server, one of them with a product link, so the list shows both
        // kinds.
        String token = OlderAccounts.signUp("run-gear@example.com", "secret1");
        OlderAccounts.call("POST", "my/gear", token, "{\"gear\":{\"name\":\"Spikes\"}}");
        OlderAccounts.call("POST", "my/gear", token, "{\"gear\":{\"name\":\"Running Cap\",\"product_link\":\"/products/8\"}}");
        GearFragmentTest.start();
        GearFragmentTest.logIn("run-gear@example.com");

        Activity detail = runDetail();
        ViewPager pager = detail.findViewById(R.id.run_detail_pager);
        // Page 1 of the pager is the gear tab; its list fills in later, hence the wait for both
        // names.
        pager.setCurrentItem(1);
        ListView gear = detail.findViewById(R.id.list_gear);
        assertTrue(Host.await(() -> Host.texts(gear).containsAll(List.of("Running Cap", "Spikes"))));
        Host.settle();
        // Spikes starts unticked, so the single click ticks it.
        assertFalse(box(gear, "Spikes").isChecked());
        box(gear, "Spikes").performClick();

        pager.setCurrentItem(0);
        Host.idle();
        // Saving reaches the server asynchronously, so the test polls the account's runs until
        // exactly one exists.
        shadowOf(detail).clickMenuItem(R.id.menuItem_runSave);
        assertTrue(Host.await(() -> runs(token).length() == 1));
        // The saved run carries exactly one gear link, the server link of Spikes, so the unticked
        // Running Cap is left out.
        JSONArray links = runs(token).getJSONObject(0).getJSONArray("gear_links");
        assertEquals(1, links.length());
        assertEquals(gearLink(token, "Spikes"), links.getString(0));

        pager.setCurrentItem(1);
        // Only the next started intent is checked; the gear screen itself is not launched.
        Host.idle();
        gear.getChildAt(gear.getChildCount() - 1).performClick(); // "Manage gear"
        assertEquals(GearActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    private static JSONArray runs(String token) {
        // Checked request and JSON exceptions are wrapped in an unchecked one, which is how the
        // call can sit inside the Host.await condition.
        try {
            return new JSONObject(OlderAccounts.call("GET", "my/runs", token, null)).getJSONArray("runs");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String gearLink(String token, String name) throws Exception {
        // Returns the link of the first gear item with exactly this name; an AssertionError
        // carrying the name comes when none matches.
        JSONArray gear = new JSONObject(OlderAccounts.call("GET", "my/gear", token, null)).getJSONArray("gear");
        for (int i = 0; i < gear.length(); i++) {
            if (gear.getJSONObject(i).getString("name").equals(name)) {
                return gear.getJSONObject(i).getString("link");
            }
        }
        throw new AssertionError(name);
    }
}
