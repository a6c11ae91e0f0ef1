/*
 * Drives the log-a-rest screen through its UI and checks where the rest ends up: on the server,
 * read with server("GET", "/my/runs"), and in worker()'s run lists. Signed in, a rest is saved
 * online with its reason code and either a chosen date or a plan-day link. Signed out, it stays in
 * runArrayLocal with the local sync state. The screen is reached from four places: the Activity
 * screen's log menu, a row of its activity list, the drawer, and run details.
 */
package com.zallavex.structure.activities;

import static com.zallavex.structure.Session.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.R;
import com.zallavex.structure.model.MADay;
import com.zallavex.structure.model.MARun;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDate;

/** Logging a rest with its reason, editing and deleting it. */
@RunWith(AppTestRunner.class)
public class ActivityLogARestTest {

    /**
     * Host.idle() runs first so that a dialog opened by the click just made is the latest one
     * returned.
     */
    static AlertDialog dialog() {
        Host.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Assumes the account holds exactly one run, so index 0 is the one being checked.
     */
    static JSONObject onlyRun() throws Exception {
        return server("GET", "/my/runs", null).getJSONArray("runs").getJSONObject(0);
    }

    @Test
    public void logsARestWithItsReasonAndDateFromTheLogMenu() throws Exception {
        ActivityMain main = signUp();
        // Position 3 opens the screen that holds log_a_run_button and activity_listview, which
        // ActivityMainTest's row table names Activity.
        main.onNavigationDrawerItemSelected(3);
        Host.idle();
        main.findViewById(R.id.log_a_run_button).performClick();
        shadowOf(dialog()).clickOnItem(2);
        Activity rest = next();
        assertEquals(rest.getString(R.string.You_dont_have_a_training_plan), text(rest, R.id.textview_plan_content));

        rest.findViewById(R.id.rest_reason_textview).performClick();
        shadowOf(dialog()).clickOnItem(2);
        assertEquals("I was too busy", text(rest, R.id.rest_reason_textview));
        LocalDate yesterday = LocalDate.now().minusDays(1);
        rest.findViewById(R.id.button_change_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // DatePicker months count from zero and LocalDate months from one, hence the minus one: a
        // yesterday in March is passed as 2.
        picker.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        rest.findViewById(R.id.button_action).performClick();

        assertTrue(rest.isFinishing());
        // The screen finishes before the save completes, so the test waits for the online list to
        // hold the rest before it reads the server.
        assertTrue(waitFor(() -> worker().runArrayOnline.size() == 1));
        JSONObject saved = onlyRun();
        assertTrue(saved.getBoolean("is_rest"));
        assertEquals("busy", saved.getString("rest_reason"));
        // The stored date carries a time part, so only its yyyy-MM-dd prefix is compared with
        // yesterday.
        assertTrue(saved.getString("date").startsWith(yesterday.toString()));
    }

    @Test
    public void editsAndDeletesAnOnlineRestOpenedFromMyActivity() throws Exception {
        ActivityMain main = signUp();
        // Seeds one rest straight on the server at 07:30 UTC today with reason "sick". getRun then
        // pulls it into runArrayOnline, so it appears as row 0 of the list.
        server("POST", "/my/runs", "{\"run\":{\"date\":\"" + LocalDate.now() + "T07:30:00+0000\",\"is_rest\":true,\"rest_reason\":\"sick\"}}");
        worker().getRun();
        assertTrue(waitFor(() -> worker().runArrayOnline.size() == 1));
        main.onNavigationDrawerItemSelected(3);
        Host.idle();
        ListView runs = (ListView) main.findViewById(R.id.activity_listview);
        runs.getChildAt(0).findViewById(R.id.container).performClick();
        Activity rest = next();
        assertEquals("I was sick", text(rest, R.id.rest_reason_textview));
        rest.findViewById(R.id.rest_reason_textview).performClick();
        shadowOf(dialog()).clickOnItem(4);
        rest.findViewById(R.id.button_action).performClick();
        // The change is checked on the server. A read that fails while the update is still pending
        // throws, and the lambda turns that into false so it counts as not yet done.
        assertTrue(waitFor(() -> {
            try {
                return "weather".equals(onlyRun().getString("rest_reason"));
            } catch (Exception e) {
                return false;
            }
        }));

        // The same row is opened again to reach the delete control. Confirming it must empty both
        // the server's run list and runArrayOnline.
        runs.getChildAt(0).findViewById(R.id.container).performClick();
        Activity again = next();
        again.findViewById(R.id.framelayout_delete_activity).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(again::isFinishing));
        assertEquals(0, server("GET", "/my/runs", null).getJSONArray("runs").length());
        assertEquals(0, worker().runArrayOnline.size());
    }

    @Test
    public void signedOutARestIsKeptAndDeletedOnTheDevice() throws Exception {
        // No signUp here, so the user is signed out. The wait for restReasonKeyArray makes sure
        // the reasons are loaded, because the rest is saved with its preset reason, "sick", and no
        // reason is picked.
        ActivityMain main = (ActivityMain) Host.launch(new Intent(Host.app(), ActivityMain.class));
        assertTrue(waitFor(() -> worker().restReasonKeyArray.size() > 0));
        // Drawer position 8 starts ActivityLogARest directly, as ActivityMainTest also checks.
        main.onNavigationDrawerItemSelected(8);
        Activity rest = next();
        assertEquals(rest.getString(R.string.You_dont_have_a_training_plan), text(rest, R.id.textview_plan_content));
        rest.findViewById(R.id.button_action).performClick();
        assertEquals(1, worker().runArrayLocal.size());
        assertEquals("sick", worker().runArrayLocal.get(0).restReason);
        assertEquals(MARun.SyncState.kSyncState_Local, worker().runArrayLocal.get(0).syncState);

        // Back on the main screen, row 0 is the rest that was just kept. Deleting it from the edit
        // screen must leave runArrayLocal empty.
        returnTo(main);
        ((ListView) main.findViewById(R.id.activity_listview)).getChildAt(0).findViewById(R.id.container).performClick();
        Activity edit = next();
        edit.findViewById(R.id.framelayout_delete_activity).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(edit.isFinishing());
        assertEquals(0, worker().runArrayLocal.size());
    }

    @Test
    public void aRestFromRunDetailsIsTiedToThePlanDay() throws Exception {
        // worker().currentDayForRun is read as today's plan day. A rest logged from run details
        // hides the date button and must be saved with that day's link as planned_run_link.
        Activity details = todaysRunDetails();
        MADay today = worker().currentDayForRun;
        details.findViewById(R.id.button_log_as_a_rest).performClick();
        Activity rest = next();
        assertFalse(rest.findViewById(R.id.button_change_date).isShown());
        rest.findViewById(R.id.button_action).performClick();

        assertTrue(waitFor(() -> worker().runArrayOnline.size() == 1));
        JSONObject saved = onlyRun();
        assertTrue(saved.getBoolean("is_rest"));
        assertEquals(today.link, saved.getString("planned_run_link"));
    }
}
