/*
 * Ends a plan from the Plan screen's menu and checks what remains afterwards. The menu helper is
 * shared with the share tests: it opens the nav_right list dialog and clicks an item by position,
 * so reordering that menu changes which screen every caller gets. Terminating requires a chosen
 * reason. After it succeeds, the plan's runs are null and the Plan screen shows its note instead
 * of the list.
 */
package com.zallavex.structure.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.structure.PlanFlow;
import com.zallavex.structure.Session;
import com.zallavex.structure.model.MAPlan;
import com.zallavex.structure.model.SharedWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** The plan ended from the Plan screen's menu with a reason. */
@RunWith(AppTestRunner.class)
public class ActivityTerminatePlanOptionsTest {

    /** The Plan screen's menu, item 0 new plan, 1 terminate, 2 share. */
    static Activity planMenu(ActivityMain main, int item) throws Exception {
        // nav_right opens the menu as an AlertDialog list. Idling lets it appear before it is read
        // as the latest dialog.
        main.findViewById(R.id.nav_right).performClick();
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        Host.idle();
        // Returns whichever screen the clicked item started.
        return Session.next();
    }

    @Test
    public void terminatedPlanIsGone() throws Exception {
        ActivityMain main = Session.signUp();
        SharedWorker worker = ((MAApplication) main.getApplication()).sharedWorker;
        PlanFlow.newPlan(main);
        PlanFlow.wait(3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Declining the share prompt keeps main on the Plan screen so the menu can be used.
        Host.idle();

        Activity terminate = planMenu(main, 1);
        assertTrue(terminate instanceof ActivityTerminatePlanOptions);
        // Here the reason is picked by id, while the other test picks it by position in the group.
        terminate.findViewById(R.id.radiobutton_option_2).performClick();
        terminate.findViewById(R.id.terminate_button).performClick();
        // Termination is asynchronous, so the test waits for the screen to finish instead of
        // idling once.
        PlanFlow.await(() -> terminate.isFinishing());
        assertNull(worker.plan.plannedRuns);
        View note = main.findViewById(R.id.framelayout_note);
        assertEquals(View.VISIBLE, note.getVisibility());

        // Shown again, the Plan screen reads from the server that there is no plan.
        MAPlan ended = worker.plan;
        // The await depends on the reload putting a new object into worker.plan.
        PlanFlow.drawer(main, 2);
        PlanFlow.await(() -> worker.plan != ended);
        assertNull(worker.plan.plannedRuns);
        assertEquals(View.VISIBLE, main.findViewById(R.id.framelayout_note).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.amazinglistview_main).getVisibility());
    }

    @Test
    public void aReasonIsNeededAndAFailureKeepsTheScreen() throws Exception {
        ActivityMain main = Session.signUp();
        PlanFlow.drawer(main, 2);

        // Without a plan on the server: the button waits for a reason, then the refusal leaves
        // the screen open.
        Activity terminate = planMenu(main, 1);
        // With no reason chosen, the terminate button is disabled.
        assertFalse(terminate.findViewById(R.id.terminate_button).isEnabled());
        RadioGroup reasons = (RadioGroup) terminate.findViewById(R.id.radiogroup_reason);
        ((RadioButton) reasons.getChildAt(4)).performClick();
        assertTrue(terminate.findViewById(R.id.terminate_button).isEnabled());
        terminate.findViewById(R.id.terminate_button).performClick();
        // The latest dialog after the click is taken as the progress spinner. Once it closes, the
        // refusal to end a plan that does not exist has been handled, and the screen must still be
        // open.
        Dialog spinner = ShadowDialog.getLatestDialog();
        PlanFlow.await(() -> !spinner.isShowing());
        assertFalse(terminate.isFinishing());
    }
}
