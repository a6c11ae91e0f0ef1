/*
 * Drives the forgot-password fragment inside the sign activity through SignFlow helpers. It covers
 * a reset for a registered address, leaving the screen before the server answers, and an address
 * rejected before anything is sent. Each test first registers an account or opens the activity
 * fresh. It then reaches the fragment through openForgotPassword, which passes through the sign-in
 * fragment. That order matters: when the fragment closes, the tests expect the sign-in fragment
 * underneath to be visible again.
 */
package com.zallavex.structure.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.R;
import com.zallavex.structure.activities.ActivitySign;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenuItem;

/** Forgot password, from the sign-in screen and back to it. */
@RunWith(AppTestRunner.class)
public class FragmentForgotPasswordTest {
    /**
     * Fragment-manager tag the sign activity gives the forgot-password fragment; every lookup of
     * its views and every removal check goes through it.
     */
    private static final String FORGOT = "FRAGMENT_TAG_FORGOT_PASSWORD";

    @Test
    public void aResetIsSentAndTheUserIsBackOnSignIn() throws Exception {
        // A fresh address per test keeps registration from colliding with accounts made by earlier
        // tests against the same server.
        String email = SignFlow.newEmail("eve");
        SignFlow.register(email, "secret1", null);
        ActivitySign sign = openForgotPassword();
        ((EditText) SignFlow.view(sign, FORGOT, R.id.forgot_password_email_edittext)).setText(email);
        // The text is set before the click, so the fragment reads the address at the moment the
        // send starts.
        SignFlow.view(sign, FORGOT, R.id.forgot_password_send_button).performClick();

        AlertDialog alert = SignFlow.waitForAlert();
        assertEquals(sign.getString(R.string.If_this_address_was_registered_with_MY_ASICSx_you_will_receive_an_email_with_instructions_about_how_),
                SignFlow.message(alert));
        // Dismissing the alert with its positive button is what closes the fragment; the three
        // assertions below check it was removed by tag, not just hidden.
        SignFlow.press(alert, DialogInterface.BUTTON_POSITIVE);
        assertNull(sign.getFragmentManager().findFragmentByTag(FORGOT));
        assertTrue(sign.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_LOGIN").isVisible());
        assertEquals(sign.getString(R.string.Login), sign.getActionBar().getTitle());
    }

    @Test
    public void leavingBeforeTheAnswerKeepsSignInOpen() throws Exception {
        String email = SignFlow.newEmail("eve");
        SignFlow.register(email, "secret1", null);
        ActivitySign sign = openForgotPassword();
        // A one-element array lets the anonymous receiver set a flag that the test body and the
        // waitFor lambda can still read.
        boolean[] answered = {false};
        // The receiver is registered on the local broadcast manager before the send, so the
        // reset-finished broadcast cannot be missed.
        LocalBroadcastManager.getInstance(sign).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answered[0] = true;
            }
        }, new IntentFilter("kNotification_resetStage2DidFinish"));
        ((EditText) SignFlow.view(sign, FORGOT, R.id.forgot_password_email_edittext)).setText(email);
        SignFlow.view(sign, FORGOT, R.id.forgot_password_send_button).performClick();
        // Pressing home straight after the send leaves the fragment while the request is still in
        // flight.
        sign.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        // Waiting for the broadcast proves the answer arrived after the user left; the checks that
        // follow show it neither reopened the fragment nor hid sign-in.
        SignFlow.waitFor(() -> answered[0]);
        assertNull(sign.getFragmentManager().findFragmentByTag(FORGOT));
        assertTrue(sign.getFragmentManager().findFragmentByTag("FRAGMENT_TAG_LOGIN").isVisible());
    }

    @Test
    public void aMalformedAddressIsToldAndNotSent() throws Exception {
        ActivitySign sign = openForgotPassword();
        ((EditText) SignFlow.view(sign, FORGOT, R.id.forgot_password_email_edittext)).setText("eve@example");
        SignFlow.view(sign, FORGOT, R.id.forgot_password_send_button).performClick();
        Host.idle();
        assertEquals(sign.getString(R.string.This_email_address_does_not_appear_to_be_formatted_properly__Please_correct_it_and_try_again_),
                SignFlow.warning(sign, FORGOT));
        // The send button stays enabled after the warning, so the user can correct the address and
        // try again.
        assertTrue(SignFlow.view(sign, FORGOT, R.id.forgot_password_send_button).isEnabled());
    }

    private static ActivitySign openForgotPassword() throws Exception {
        ActivitySign sign = SignFlow.openSign();
        SignFlow.openSignIn(sign);
        // The forgot link lives in the sign-in fragment, so sign-in must be open before it can be
        // tapped.
        SignFlow.view(sign, "FRAGMENT_TAG_LOGIN", R.id.forgot_text).performClick();
        Host.idle();
        return sign;
    }
}
