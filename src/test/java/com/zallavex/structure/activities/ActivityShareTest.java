/*
 * Covers the share screen that posts a plan's picture to Facebook: which picture it chooses, and
 * how posting depends on the current Facebook AccessToken. Tests call
 * AccessToken.setCurrentAccessToken themselves to act as a signed-in user, and a hook clears the
 * token around every test. The screen is reached either from the prompt after a new plan or
 * through item 2 of the Plan screen's menu. The picture is identified by the drawable resource its
 * bitmap was created from.
 */
package com.zallavex.structure.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.structure.PlanFlow;
import com.zallavex.structure.Session;
import com.zallavex.structure.model.MAPlan;
import com.zallavex.structure.model.SharedWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The new plan's picture posted to Facebook. */
@RunWith(AppTestRunner.class)
public class ActivityShareTest {

    /**
     * Runs both before and after each test, so every test starts and ends with no current Facebook
     * token.
     */
    @Before
    @After
    public void signOutOfFacebook() {
        AccessToken.setCurrentAccessToken(null);
    }

    static int picture(Activity share) {
        // Robolectric's bitmap shadow records the resource id a bitmap came from, so pictures are
        // compared by drawable id. If the view has no drawable, getBitmap is called on null.
        return shadowOf(((BitmapDrawable) ((ImageView) share.findViewById(R.id.share_image)).getDrawable()).getBitmap()).getCreatedFromResId();
    }

    @Test
    public void newPlanIsPostedWithItsPicture() throws Exception {
        ActivityMain main = Session.signUp();
        PlanFlow.newPlan(main);
        PlanFlow.wait(3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the post-creation prompt opens the share screen, unlike the
        // negative button used in the other tests.
        Host.idle();
        Activity share = Session.next();

        // A half marathon in km for a woman.
        assertEquals(R.drawable.mya_fbshare2_21km, picture(share));
        // A token that already has publish_actions lets the post go out without another login.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "app", "1001", Arrays.asList("publish_actions")));
        ((EditText) share.findViewById(R.id.share_edittext)).setText("My new plan");
        share.findViewById(R.id.post_to_facebook_button).performClick();
        // A successful post finishes the screen, and the toast confirms it.
        PlanFlow.await(() -> share.isFinishing());
        assertEquals(share.getString(R.string.Plan_successfully_shared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pictureByCourseUnitAndGenderAndPostingNeedsAFacebookLogin() throws Exception {
        ActivityMain main = Session.signUp();
        SharedWorker worker = ((MAApplication) main.getApplication()).sharedWorker;
        MAPlan none = worker.plan;
        // Drawer item 2 reloads the Plan screen. Waiting for worker.plan to become a new object
        // ensures the server's answer has arrived before the menu is used.
        PlanFlow.drawer(main, 2);
        PlanFlow.await(() -> worker.plan != none);

        // No plan: the screen, without a picture.
        Activity share = ActivityTerminatePlanOptionsTest.planMenu(main, 2);
        // With no plan, the image view is left without a drawable.
        assertNull(((ImageView) share.findViewById(R.id.share_image)).getDrawable());

        // No gender yet: the plain picture; a man in miles: his.
        worker.plan = new MAPlan();
        // The plan is replaced in memory only. The picture depends on courseCode, the account's
        // gender and distanceUnit as read when the screen opens, so each change needs a fresh
        // screen.
        worker.plan.courseCode = "half";
        share = ActivityTerminatePlanOptionsTest.planMenu(main, 2);
        // With no gender the plain half picture is used. Gender M in miles gives the 1 and 13mi
        // variant, while the first test's woman in km gets the 2 and 21km variant.
        assertEquals(R.drawable.mya_fbshare_21km, picture(share));
        worker.account.gender = "M";
        worker.distanceUnit = SharedWorker.DistanceUnit.kDistanceUnit_Mile;
        share = ActivityTerminatePlanOptionsTest.planMenu(main, 2);
        assertEquals(R.drawable.mya_fbshare1_13mi, picture(share));

        // Not signed in to Facebook: the login is cancelled and the button is back.
        Button post = (Button) share.findViewById(R.id.post_to_facebook_button);
        // With no current token, the login started by the click ends cancelled, so the button
        // returns to its enabled POST TO FACEBOOK state and the screen stays open.
        post.performClick();
        Host.idle();
        assertTrue(post.isEnabled());
        assertEquals(share.getString(R.string.POST_TO_FACEBOOK), post.getText().toString());
        assertFalse(share.isFinishing());

        // Signed in without the publish permission: the publish login gives it, then the post.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "app", "1001", Arrays.asList("email")));
        // A token without publish_actions triggers the publish login, which grants it, and then
        // the post succeeds.
        post.performClick();
        // A separate variable for the lambda, because share was reassigned above and so is not
        // effectively final.
        Activity shown = share;
        PlanFlow.await(() -> shown.isFinishing());
        assertEquals(share.getString(R.string.Plan_successfully_shared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void facebookLoginForTheShareRelinksAConnectedAccountWithItsToken() throws Exception {
        ActivityMain main = Session.signUp();
        SharedWorker worker = ((MAApplication) main.getApplication()).sharedWorker;
        MAPlan none = worker.plan;
        PlanFlow.drawer(main, 2);
        PlanFlow.await(() -> worker.plan != none);
        worker.plan = new MAPlan();
        worker.plan.courseCode = "10km";
        worker.account.isFacebookConnected = true;
        // Records the actions of local broadcasts in arrival order, so heard.get(1) is the second
        // one received.
        List<String> heard = new ArrayList<String>();
        BroadcastReceiver ear = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        };
        // Listens for linking, login success, login error and the existing-account failure, so a
        // wrong outcome appears as a different action at index 1.
        IntentFilter filter = new IntentFilter("kNotification_linkFacebookAccountDidFinish");
        filter.addAction("kNotification_LoginDidFinish");
        filter.addAction("kErrorNotification_Login");
        filter.addAction("kNotification_FBLoginFailedByExistingAccount");
        LocalBroadcastManager.getInstance(main).registerReceiver(ear, filter);

        // Not signed in to Facebook when posting: the user signs in on Facebook's login.
        Activity share = ActivityTerminatePlanOptionsTest.planMenu(main, 2);
        share.findViewById(R.id.post_to_facebook_button).performClick();
        // The nanoTime suffix gives this token a string that differs from the tokens of earlier
        // tests.
        String facebook = "fb-" + System.nanoTime();
        // The token is set after the click, acting as a user who signs in on the login the post
        // started.
        AccessToken.setCurrentAccessToken(new AccessToken(facebook, "app", "1002", Arrays.asList("publish_actions")));
        // Waits both for the screen to finish and for the link broadcast.
        PlanFlow.await(() -> share.isFinishing() && heard.contains("kNotification_linkFacebookAccountDidFinish"));

        // The account is linked with that token: it signs in with it.
        worker.fbSignin(worker.account.email, facebook);
        PlanFlow.await(() -> heard.size() > 1);
        // The link broadcast is taken as the first one heard, so the login result is expected at
        // index 1.
        assertEquals("kNotification_LoginDidFinish", heard.get(1));
    }
}
