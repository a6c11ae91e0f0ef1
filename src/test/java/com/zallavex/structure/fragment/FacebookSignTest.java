/*
 * Runs the Facebook sign-up and sign-in paths of the sign screen against accounts registered
 * through SignFlow. A test acts out the Facebook login by setting the current AccessToken. It sets
 * the token before the click for a user already signed in, or after the click when the login is
 * pending; with no token, the login ends cancelled. Fragments are reached by tag through SignFlow.
 * Success is judged by openedMain, which launches the next started activity and checks the
 * worker's login state. Every address comes from SignFlow.newEmail, so the accounts made by
 * different tests do not clash.
 */
package com.zallavex.structure.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.structure.activities.ActivityMain;
import com.zallavex.structure.activities.ActivitySign;
import com.zallavex.structure.model.SharedWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

/** Sign-up and sign-in with Facebook (the Facebook stand-in signs in only with a token set here). */
@RunWith(AppTestRunner.class)
public class FacebookSignTest {
    /**
     * Tags of the sign-up step 2 and sign-in fragments. The sign-in tag stays the same when
     * sign-in moves on to its password step.
     */
    private static final String SIGNUP_STEP2 = "FRAGMENT_TAG_SIGNUP_STEP2";
    private static final String LOGIN = "FRAGMENT_TAG_LOGIN";

    @Before
    public void signedOutOfFacebook() {
        // Clears any token left by an earlier test, so every test starts signed out of Facebook.
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void facebookSignUpOpensMainWithTheAccountConnected() throws Exception {
        String email = SignFlow.newEmail("fay");
        ActivitySign sign = SignFlow.openSign();
        sign.findViewById(R.id.signup_facebook_signup_button).performClick();
        // The token is set after the click as the result of the pending login. It carries the
        // address and the email permission, so step 2 hides the address field.
        AccessToken.setCurrentAccessToken(token(email, "email"));
        Host.idle();

        assertEquals(View.GONE, SignFlow.view(sign, SIGNUP_STEP2, R.id.signup_step2_email_edittext).getVisibility());
        ((EditText) SignFlow.view(sign, SIGNUP_STEP2, R.id.signup_step2_password_edittext)).setText("secret1");
        SignFlow.view(sign, SIGNUP_STEP2, R.id.signup_step2_signup_button).performClick();

        SharedWorker worker = openedMain(sign);
        assertEquals(email, worker.account.email);
        assertTrue(worker.account.isFacebookConnected);
    }

    @Test
    public void facebookSignInOfAnAccountWithThatAddressAsksItsPasswordAndLinksIt() throws Exception {
        String email = SignFlow.newEmail("gus");
        // Registered with no Facebook token, so the account is known only by its email and
        // password.
        SignFlow.register(email, "secret1", null);
        AccessToken.setCurrentAccessToken(token(email, "email"));
        ActivitySign sign = SignFlow.openSign();
        SignFlow.openSignIn(sign);
        SignFlow.view(sign, LOGIN, R.id.facebook_login_button).performClick();

        // The Facebook address matches an account that is not linked, so sign-in moves to the
        // password step under the same tag. Entering the password links the account.
        SignFlow.waitFor(() -> sign.getFragmentManager().findFragmentByTag(LOGIN) instanceof FragmentSignInStep2);
        ((EditText) SignFlow.view(sign, LOGIN, R.id.signin_step2_password_edittext)).setText("secret1");
        SignFlow.view(sign, LOGIN, R.id.signin_step2_login_button).performClick();

        SharedWorker worker = openedMain(sign);
        assertEquals(email, worker.account.email);
        assertTrue(worker.account.isFacebookConnected);
    }

    @Test
    public void facebookSignInOfAConnectedAccountOpensMain() throws Exception {
        String email = SignFlow.newEmail("hal");
        AccessToken token = token(email, "email");
        // This account is registered with the token's string, so a Facebook sign-in with that
        // token goes straight to main with no password step.
        SignFlow.register(email, "secret1", token.getToken());
        AccessToken.setCurrentAccessToken(token);
        ActivitySign sign = SignFlow.openSign();
        SignFlow.openSignIn(sign);
        SignFlow.view(sign, LOGIN, R.id.facebook_login_button).performClick();

        assertEquals(email, openedMain(sign).account.email);
    }

    @Test
    public void withoutAFacebookLoginBothButtonsComeBack() throws Exception {
        ActivitySign sign = SignFlow.openSign();
        // No token is set in this test, so both Facebook logins end cancelled.
        sign.findViewById(R.id.signup_facebook_signup_button).performClick();
        Host.idle();
        // Sign-up does not move on to step 2, and the button can be used again.
        assertNull(sign.getFragmentManager().findFragmentByTag(SIGNUP_STEP2));
        assertTrue(sign.findViewById(R.id.signup_facebook_signup_button).isEnabled());

        SignFlow.openSignIn(sign);
        Button facebook = SignFlow.view(sign, LOGIN, R.id.facebook_login_button);
        facebook.performClick();
        Host.idle();
        assertEquals(sign.getString(R.string.LOGIN_WITH_FACEBOOK), facebook.getText().toString());
        assertTrue(facebook.isEnabled());
        assertEquals(View.GONE, SignFlow.view(sign, LOGIN, R.id.facebook_login_progress).getVisibility());
        assertTrue(sign.getFragmentManager().findFragmentByTag(LOGIN) instanceof FragmentSignIn);
        // No activity was started, so the user stays on the sign screen.
        assertNull(shadowOf(Host.app()).peekNextStartedActivity());
    }

    @Test
    public void facebookSignUpWithoutTheAddressAsksForIt() throws Exception {
        String taken = SignFlow.newEmail("ivy");
        SignFlow.register(taken, "secret1", null);
        String email = SignFlow.newEmail("ida");
        ActivitySign sign = SignFlow.openSign();
        sign.findViewById(R.id.signup_facebook_signup_button).performClick();
        // The token grants no permissions, and step 2 then shows the address field, unlike the
        // sign-ups that grant email.
        AccessToken.setCurrentAccessToken(token(email));
        Host.idle();

        EditText address = SignFlow.view(sign, SIGNUP_STEP2, R.id.signup_step2_email_edittext);
        assertEquals(View.VISIBLE, address.getVisibility());
        // An address that is taken is refused; the corrected one is used on the next try.
        address.setText(taken);
        ((EditText) SignFlow.view(sign, SIGNUP_STEP2, R.id.signup_step2_password_edittext)).setText("secret1");
        SignFlow.view(sign, SIGNUP_STEP2, R.id.signup_step2_signup_button).performClick();
        // The negative button dismisses the refusal and leaves step 2 open with its fields kept,
        // so only the address has to change.
        SignFlow.press(SignFlow.waitForAlert(), DialogInterface.BUTTON_NEGATIVE);
        address.setText(email);
        SignFlow.view(sign, SIGNUP_STEP2, R.id.signup_step2_signup_button).performClick();

        assertEquals(email, openedMain(sign).account.email);
    }

    @Test
    public void facebookSignUpWithAnAddressTakenLeadsToSignInWithIt() throws Exception {
        String email = SignFlow.newEmail("jon");
        SignFlow.register(email, "secret1", null);
        ActivitySign sign = SignFlow.openSign();
        sign.findViewById(R.id.signup_facebook_signup_button).performClick();
        AccessToken.setCurrentAccessToken(token(email, "email"));
        Host.idle();
        ((EditText) SignFlow.view(sign, SIGNUP_STEP2, R.id.signup_step2_password_edittext)).setText("other12");
        // The password differs from the registered one. The alert's positive button leads to the
        // sign-in form with the address filled in and step 2 removed.
        SignFlow.view(sign, SIGNUP_STEP2, R.id.signup_step2_signup_button).performClick();

        AlertDialog alert = SignFlow.waitForAlert();
        assertEquals(sign.getString(R.string.This_email_is_already_registered_with_MY_ASICS_), SignFlow.message(alert));
        SignFlow.press(alert, DialogInterface.BUTTON_POSITIVE);
        assertEquals(email, ((EditText) SignFlow.view(sign, LOGIN, R.id.login_email_edittext)).getText().toString());
        assertNull(sign.getFragmentManager().findFragmentByTag(SIGNUP_STEP2));
    }

    @Test
    public void aFacebookAccountConnectedUnderAnotherAddressIsLinkedAfterSigningInByEmail() throws Exception {
        String connected = SignFlow.newEmail("kim");
        // The token's address differs from the one the account is registered under, so the
        // Facebook address matches no account while the token itself belongs to one.
        AccessToken token = token(SignFlow.newEmail("kim.new"), "email");
        SignFlow.register(connected, "secret1", token.getToken());
        AccessToken.setCurrentAccessToken(token);
        ActivitySign sign = SignFlow.openSign();
        SignFlow.openSignIn(sign);
        SignFlow.view(sign, LOGIN, R.id.facebook_login_button).performClick();

        AlertDialog alert = SignFlow.waitForAlert();
        assertEquals(sign.getString(R.string.Your_Facebook_account_is_already_connected_to_MY_ASICS__Please_log_in_to_your_existing_MY_ASICS_acco),
                SignFlow.message(alert));
        // The positive button goes to the email sign-in form. Signing in there ends with the
        // account marked as connected.
        SignFlow.press(alert, DialogInterface.BUTTON_POSITIVE);
        ((EditText) SignFlow.view(sign, LOGIN, R.id.login_email_edittext)).setText(connected);
        ((EditText) SignFlow.view(sign, LOGIN, R.id.login_password_edittext)).setText("secret1");
        SignFlow.view(sign, LOGIN, R.id.login_button).performClick();

        SharedWorker worker = openedMain(sign);
        assertEquals(connected, worker.account.email);
        assertTrue(worker.account.isFacebookConnected);
    }

    @Test
    public void aFacebookSignInWithoutTheAddressForNoKnownAccountFails() throws Exception {
        // No email permission and no account linked to this token, so sign-in fails with a
        // check-your-details alert and stays on the first sign-in fragment.
        AccessToken.setCurrentAccessToken(token(SignFlow.newEmail("lou")));
        ActivitySign sign = SignFlow.openSign();
        SignFlow.openSignIn(sign);
        Button facebook = SignFlow.view(sign, LOGIN, R.id.facebook_login_button);
        facebook.performClick();

        AlertDialog alert = SignFlow.waitForAlert();
        assertEquals(sign.getString(R.string.Please_check_your_details_and_try_again_), SignFlow.message(alert));
        assertTrue(facebook.isEnabled());
        assertTrue(sign.getFragmentManager().findFragmentByTag(LOGIN) instanceof FragmentSignIn);
        assertNull(shadowOf(Host.app()).peekNextStartedActivity());
    }

    static AccessToken token(String email, String... permissions) {
        // The nanoTime suffixes make each token and user id distinct. setUserEmail gives every
        // token an address, while the permissions list comes from the caller and is empty when
        // none are passed.
        AccessToken token = new AccessToken("fb-" + System.nanoTime(), "app", "user-" + System.nanoTime(), Arrays.asList(permissions));
        token.setUserEmail(email);
        return token;
    }

    static SharedWorker openedMain(Activity sign) throws Exception {
        // Waits until an activity has been started on the application, then launches it. That
        // activity must be ActivityMain, and the sign screen must be finishing.
        SignFlow.waitFor(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        Activity main = Host.launch(shadowOf(Host.app()).getNextStartedActivity());
        assertTrue(main instanceof ActivityMain);
        assertTrue(sign.isFinishing());
        SharedWorker worker = ((MAApplication) Host.app()).sharedWorker;
        // kLoginState_Done shows that sign-in completed in the shared worker, not only that main
        // was started.
        assertEquals(SharedWorker.LoginState.kLoginState_Done, worker.loginState);
        return worker;
    }
}
