/*
 * Tests sign-in by e-mail, reaching the form the way a user does through SignFlow. Tests that need
 * an account first create one on the server with SignFlow.register under a fresh address. The fill
 * helper then types into the LOGIN fragment's fields and clicks its button. A correct password
 * must start ActivityMain with the worker logged in. A wrong one must raise an alert and change
 * nothing, and a short password or a malformed address must be caught on the form.
 */
package com.zallavex.structure.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.structure.activities.ActivityMain;
import com.zallavex.structure.activities.ActivitySign;
import com.zallavex.structure.model.SharedWorker;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Sign-in by e-mail. */
@RunWith(AppTestRunner.class)
public class FragmentSignInTest {
    /**
     * Fragment tag under which the sign-in form's views are looked up.
     */
    private static final String LOGIN = "FRAGMENT_TAG_LOGIN";

    @Test
    public void signInByEmailOpensMainSignedIn() throws Exception {
        String email = SignFlow.newEmail("bob");
        SignFlow.register(email, "secret1", null);
        ActivitySign sign = SignFlow.openSign();
        SignFlow.openSignIn(sign);
        fill(sign, email, "secret1");

        // The answer comes from the server on another thread, so the test polls until the app has
        // queued an activity start, then launches that intent itself.
        SignFlow.waitFor(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        Activity main = Host.launch(shadowOf(Host.app()).getNextStartedActivity());
        assertTrue(main instanceof ActivityMain);
        // Starting main must also close the sign screen.
        assertTrue(sign.isFinishing());
        SharedWorker worker = ((MAApplication) Host.app()).sharedWorker;
        assertEquals(email, worker.account.email);
        assertEquals(SharedWorker.LoginState.kLoginState_Done, worker.loginState);
    }

    @Test
    public void aWrongPasswordIsToldOnTheForm() throws Exception {
        String email = SignFlow.newEmail("carl");
        SignFlow.register(email, "secret1", null);
        ActivitySign sign = SignFlow.openSign();
        SignFlow.openSignIn(sign);
        // wrong12 has six characters, so it passes the form's length check and the refusal can
        // only come from the server.
        fill(sign, email, "wrong12");

        AlertDialog alert = SignFlow.waitForAlert();
        assertEquals(sign.getString(R.string.Please_check_your_details_and_try_again_), SignFlow.message(alert));
        SignFlow.press(alert, DialogInterface.BUTTON_POSITIVE);
        // Once the alert is dismissed the login button must be usable again, so the user can
        // retry.
        assertTrue(SignFlow.view(sign, LOGIN, R.id.login_button).isEnabled());
        // A failed sign-in starts nothing and leaves the worker logged out.
        assertNull(shadowOf(Host.app()).peekNextStartedActivity());
        assertEquals(SharedWorker.LoginState.kLoginState_LoggedOut, ((MAApplication) Host.app()).sharedWorker.loginState);
    }

    @Test
    public void theFormChecksPasswordAndAddressBeforeAsking() throws Exception {
        ActivitySign sign = SignFlow.openSign();
        SignFlow.openSignIn(sign);
        // Five characters trips the six-character rule. The second try has six characters, but its
        // address has no suffix after the domain, so the format warning shows instead.
        fill(sign, "dan@example.com", "12345");
        assertEquals(sign.getString(R.string.Passwords_must_be_six_characters_or_longer_), SignFlow.warning(sign, LOGIN));
        fill(sign, "dan@example", "123456");
        assertEquals(sign.getString(R.string.This_email_address_does_not_appear_to_be_formatted_properly__Please_correct_it_and_try_again_),
                SignFlow.warning(sign, LOGIN));
        // Both warnings are read straight after the click with no wait, and neither warning
        // disables the button.
        assertTrue(SignFlow.view(sign, LOGIN, R.id.login_button).isEnabled());
    }

    /**
     * Fills both fields of the LOGIN fragment and clicks its button, then idles once; callers that
     * need the server's answer wait further through SignFlow.
     */
    private static void fill(Activity sign, String email, String password) {
        ((EditText) SignFlow.view(sign, LOGIN, R.id.login_email_edittext)).setText(email);
        ((EditText) SignFlow.view(sign, LOGIN, R.id.login_password_edittext)).setText(password);
        SignFlow.view(sign, LOGIN, R.id.login_button).performClick();
        Host.idle();
    }
}
