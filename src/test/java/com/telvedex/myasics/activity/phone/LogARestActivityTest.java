/*
 * Tests logging a rest day by hand. Each test starts a signed-in user through SignedInUser, opens
 * the rest screen from home, picks a reason in the reason dialog and presses done. Results are
 * read back from RunAsicsHelper's stored laps and from the latest toast. The sync flag tells an
 * uploaded rest (1) from one kept only on the phone (0).
 */
package com.telvedex.myasics.activity.phone;

import static com.telvedex.myasics.activity.phone.SignedInUser.dialog;
import static com.telvedex.myasics.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import com.telvedex.data.objects.RunProfile;
import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.R;
import com.telvedex.myasics.helper.RunAsicsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A rest logged by hand on LogARestActivity (LogARestFragment). */
@RunWith(AppTestRunner.class)
public class LogARestActivityTest {

    /** The screen as the run list's "Log a rest" opens it (BaseFragment.onLogRunRadioClicked). */
    private static Activity open(Activity from) throws Exception {
        return Host.launch(new Intent(from, LogARestActivity.class));
    }

    /**
     * Opens the reason dialog from its field and clicks the radio button with the given id. Then
     * it idles so the chosen reason reaches the screen before the next check.
     */
    private static void reason(Activity rest, int id) {
        rest.findViewById(R.id.log_rest_reason).performClick();
        dialog(rest).getDialog().findViewById(id).performClick();
        Host.idle();
    }

    @Test
    public void logsARestOnAPlanDayWithTheReasonPicked() throws Exception {
        HomeActivity home = SignedInUser.start();
        SignedInUser.createPlanWithARunToday();
        Activity rest = open(home);
        View screen = rest.getWindow().getDecorView();
        List<String> texts = Host.texts(screen);
        // Passing the collected texts as the message shows everything on screen when the expected
        // plan entries are missing.
        assertTrue(texts.toString(), texts.containsAll(List.of("Jog", "07:00-07:30", "Rest day")));

        reason(rest, R.id.dialog_log_rest_reason_injured);
        assertTrue(Host.texts(screen).contains("Injured"));
        // The dialog opens again on the reason picked.
        rest.findViewById(R.id.log_rest_reason).performClick();
        assertTrue(((RadioButton) dialog(rest).getDialog().findViewById(R.id.dialog_log_rest_reason_injured)).isChecked());
        // Closes the reopened dialog so that the done button acts on the screen underneath.
        dialog(rest).dismiss();
        screen.findViewById(R.id.actionbar_done).performClick();

        assertTrue(await(rest::isFinishing));
        assertEquals("Your rest was saved.", ShadowToast.getTextOfLatestToast());
        RunProfile saved = RunAsicsHelper.getRunLaps(Host.app()).get(0);
        // A value of 1 here, against 0 in the offline test, marks the rest as uploaded.
        assertEquals(1, saved.getSync());
        assertEquals(1, saved.getIsRest().intValue());
        assertEquals("Injured", saved.getRestReason());
    }

    @Test
    public void offlineTheRestIsKeptOnThePhone() throws Exception {
        HomeActivity home = SignedInUser.start();
        Activity rest = open(home);
        reason(rest, R.id.dialog_log_rest_reason_busy);
        // Going offline only after the reason is picked means only the upload fails, while the
        // rest itself is still stored.
        SignedInUser.online(false);
        rest.getWindow().getDecorView().findViewById(R.id.actionbar_done).performClick();
        Host.idle();

        assertTrue(rest.isFinishing());
        assertEquals("Your rest could not be uploaded.", ShadowToast.getTextOfLatestToast());
        RunProfile kept = RunAsicsHelper.getRunLaps(Host.app()).get(0);
        assertEquals(0, kept.getSync());
        // Picking the busy button stores the reason as this text, not as the button id.
        assertEquals("Too busy", kept.getRestReason());
    }
}
