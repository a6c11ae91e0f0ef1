/*
 * Drives the login, sign-up and reset-password screens under Robolectric against accounts made on
 * the server through OlderAccounts. Each test types into fields, clicks buttons and idles the main
 * looper. It then waits with Host.await until the screen's dialog shows and checks that dialog's
 * texts and the login state the app writes to shared preferences. Screens are chained by launching
 * the next intent queued on the application's shadow. A result from one activity to another is
 * passed on by hand, because Robolectric does not deliver it.
 */
package com.telvedex.myasics.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvedex.data.objects.GearProfile;
import com.telvedex.data.resolver.GearColumns;
import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.OlderAccounts;
import com.telvedex.myasics.R;
import com.telvedex.myasics.activity.phone.LoginActivity;
import com.telvedex.myasics.activity.phone.SignUpActivity;
import com.telvedex.myasics.activity.phone.SplashActivity;
import com.telvedex.myasics.helper.GearHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.List;

/** Log in, sign up and reset the password (LoginFragment, SignUpFragment, ResetPasswordDialogFragment). */
@RunWith(AppTestRunner.class)
public class LoginFragmentTest {

    /**
     * Mode 0 is Context.MODE_PRIVATE; this is the preferences file whose login keys the tests
     * read.
     */
    private static SharedPreferences prefs() {
        return Host.app().getSharedPreferences("com.telvedex.myasics", 0);
    }

    /** The activity the screen started last, as Android shows it. */
    private static FragmentActivity next() throws Exception {
        // Each call takes the oldest intent still queued on the application's shadow, so two calls
        // in a row open two different screens.
        return (FragmentActivity) Host.launch(shadowOf(Host.app()).getNextStartedActivity());
    }

    private static DialogFragment dialog(FragmentActivity activity) {
        // Every dialog these screens show is looked up under "DIALOG_TAG"; null when no fragment
        // holds that tag.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG");
    }

    /** The texts of the dialog the screen shows, or null while it shows none. */
    private static List<String> dialogTexts(FragmentActivity activity) {
        DialogFragment dialog = dialog(activity);
        // Null covers three cases: no fragment under the tag, a fragment whose dialog is not made
        // yet, and a dialog already dismissed. That lets Host.await poll on it and lets assertNull
        // check that a dialog has closed.
        return dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing() ? null
                : Host.texts(dialog.getDialog().getWindow().getDecorView());
    }

    /**
     * Sets the field's whole text in one step rather than by key events; the main looper is not
     * idled here, as the click that follows does that.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        // performClick runs the listener at once; Host.idle then lets whatever it posted to the
        // main looper run before the test looks at the screen.
        activity.findViewById(id).performClick();
        Host.idle();
    }

    private static void clickInDialog(FragmentActivity activity, int id) {
        dialog(activity).getDialog().findViewById(id).performClick();
        Host.idle();
    }

    /** The activity returns to the front, as when the screen it started finishes. */
    private static void backTo(Activity activity) {
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // Pause and then resume is the order Android follows when a screen covering this one goes
        // away, and Host.idle runs what resuming posted.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        Host.idle();
    }

    private static void signUp(FragmentActivity signUp, String email, String password) {
        // Fills both fields and ticks the terms box before clicking, so the click sends a complete
        // form.
        type(signUp, R.id.edttxt_signupFragment_email, email);
        type(signUp, R.id.edttxt_signupFragment_password, password);
        ((CheckBox) signUp.findViewById(R.id.chkbox_signupFragment_termsOfService)).setChecked(true);
        click(signUp, R.id.btn_signupFragment_signup);
    }

    private static Spinner spinner(View view) {
        if (view instanceof Spinner) {
            return (Spinner) view;
        }
        // Depth-first search that returns the first Spinner met. The instanceof test in the loop
        // condition ends the loop at once for a view that is not a group, and null comes back when
        // the tree holds none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Spinner spinner = spinner(((ViewGroup) view).getChildAt(i));
            if (spinner != null) {
                return spinner;
            }
        }
        return null;
    }

    private static int gearCount(String where) {
        // Queries the gear content provider with a raw selection and no arguments, so the where
        // string must be valid SQL with its values quoted; try-with-resources closes the cursor
        // even if the count throws.
        try (Cursor cursor = Host.app().getContentResolver().query(GearColumns.getCONTENT_URI("com.telvedex.myasics.provider"),
                null, where, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void signUpFromThePlanTabLogsTheNewUserIn() throws Exception {
        FragmentActivity home = (FragmentActivity) Host.launch(new Intent(Host.app(), SplashActivity.class));
        // Index 1 is the spinner's second entry, whose page carries the no-plan login button
        // clicked next.
        spinner(home.getWindow().getDecorView()).setSelection(1);
        Host.idle();
        click(home, R.id.btn_noPlanFragment_login);
        // Login and then sign-up open as new activities; next() launches each from the intent the
        // click queued.
        FragmentActivity login = next();
        click(login, R.id.btn_loginFragment_signup);
        FragmentActivity signUp = next();

        signUp(signUp, "o2-new@example.com", "secret1");

        // The sign-up reaches the server off the main thread, so the test waits for the result
        // dialog rather than checking at once.
        assertTrue(Host.await(() -> dialogTexts(signUp) != null));
        assertEquals("[Signed up, Your account has been created., Dismiss]", dialogTexts(signUp).toString());
        assertTrue(prefs().getBoolean("PREFS_IS_LOGGED_IN", false));
        // The stored token is the new account's on the server.
        assertTrue(OlderAccounts.call("GET", "my", prefs().getString("PREFS_ACCESS_TOKEN", ""), null).contains("o2-new@example.com"));

        // Dismissing the success dialog is what finishes the sign-up screen.
        clickInDialog(signUp, R.id.alert_dialog_positive_button);
        assertTrue(signUp.isFinishing());
        // The sign-up's result code is handed to login with the intent login started for a result,
        // since Robolectric does not deliver it.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, shadowOf(signUp).getResultCode(), null);
        assertTrue(login.isFinishing());
        // Home's login button is checked only after home has been paused and resumed, as it is
        // when the login screen finishes over it.
        backTo(home);
        assertEquals(View.GONE, home.findViewById(R.id.btn_noPlanFragment_login).getVisibility());
    }

    @Test
    public void wrongPasswordAnswersTheServersErrorThenTheRightOneLogsInWithTheAccountsGear() throws Exception {
        // The account and its gear are made on the server first, so the login's own fetch is the
        // only way that gear reaches the device.
        String token = OlderAccounts.signUp("o2-login@example.com", "secret1");
        OlderAccounts.call("POST", "my/gear", token, "{\"gear\":{\"name\":\"My old shoes\"}}");
        // Gear another account left on the device.
        GearProfile stale = new GearProfile();
        // Its links point at a path the new account does not own, and isUserGear 1 marks it as
        // user gear, so the row stands for a previous user's gear that the login has to drop.
        stale.setGearName("Someone else's shoes");
        stale.setGearLink("my/gear/999");
        stale.setProductLink("my/gear/999");
        stale.setIsUserGear(1);
        GearHelper.insertGear(Host.app(), stale);
        FragmentActivity login = (FragmentActivity) Host.launch(new Intent(Host.app(), LoginActivity.class));

        type(login, R.id.edttxt_loginFragment_email, "o2-login@example.com");
        // secret2 differs from the sign-up password secret1, so the server refuses this login.
        type(login, R.id.edttxt_loginFragment_password, "secret2");
        click(login, R.id.btn_loginFragment_login);

        assertTrue(Host.await(() -> dialogTexts(login) != null));
        assertEquals("[Login failed, The email address or password is incorrect., Dismiss]", dialogTexts(login).toString());
        // A refused login stores nothing and enables the button again for another try; dismissing
        // the error leaves the screen open.
        assertFalse(prefs().getBoolean("PREFS_IS_LOGGED_IN", false));
        assertTrue(login.findViewById(R.id.btn_loginFragment_login).isEnabled());
        clickInDialog(login, R.id.alert_dialog_positive_button);
        assertFalse(login.isFinishing());

        type(login, R.id.edttxt_loginFragment_password, "secret1");
        click(login, R.id.btn_loginFragment_login);

        // The gear fetch follows the login asynchronously, so the wait is for the server's gear
        // row to land in the provider; the success dialog is checked only after that.
        assertTrue(Host.await(() -> gearCount("gearName = 'My old shoes' AND isUserGear = 1") == 1));
        assertEquals("[Logged in, You are now logged in., Dismiss]", dialogTexts(login).toString());
        assertTrue(prefs().getBoolean("PREFS_IS_LOGGED_IN", false));
        assertEquals("o2-login@example.com", prefs().getString("PREFS_USER_EMAIL", null));
        // The other account's gear row is gone, matched by its link.
        assertEquals(0, gearCount("gearLink = 'my/gear/999'"));
        clickInDialog(login, R.id.alert_dialog_positive_button);
        // Dismissing the success dialog finishes the login with the success code that a caller
        // such as the first test hands on.
        assertTrue(login.isFinishing());
        assertEquals(LoginActivity.ACTIVITY_RESULT_CODE_LOGIN_SUCCESS, shadowOf(login).getResultCode());
    }

    @Test
    public void takenAddressAnswersTheServersErrorAndTheFormCanBeSentAgain() throws Exception {
        // The address is registered before the screen opens, so the app's sign-up with it fails on
        // the server.
        OlderAccounts.signUp("o2-taken@example.com", "secret1");
        FragmentActivity signUp = (FragmentActivity) Host.launch(new Intent(Host.app(), SignUpActivity.class));

        signUp(signUp, "o2-taken@example.com", "secret9");

        assertTrue(Host.await(() -> dialogTexts(signUp) != null));
        assertEquals("[Sign up failed, This email address is already registered., Dismiss]", dialogTexts(signUp).toString());
        assertFalse(prefs().getBoolean("PREFS_IS_LOGGED_IN", false));
        clickInDialog(signUp, R.id.alert_dialog_positive_button);
        // After dismissing, the form stays open with its button and email field enabled, so it can
        // be corrected and sent again.
        assertFalse(signUp.isFinishing());
        assertTrue(signUp.findViewById(R.id.btn_signupFragment_signup).isEnabled());
        assertTrue(signUp.findViewById(R.id.edttxt_signupFragment_email).isEnabled());
    }

    @Test
    public void aPasswordWithLettersBeyondAsciiSignsInOnAnotherDevice() throws Exception {
        FragmentActivity signUp = (FragmentActivity) Host.launch(new Intent(Host.app(), SignUpActivity.class));

        signUp(signUp, "o2-accents@example.com", "contrase\u00f1a");

        assertTrue(Host.await(() -> dialogTexts(signUp) != null));
        assertEquals("[Signed up, Your account has been created., Dismiss]", dialogTexts(signUp).toString());
        // A password grant sent straight to the server with the same letters, as another device
        // would send it; no assertion follows, so this call is itself the check.
        OlderAccounts.call("POST", "oauth/token", null,
                "{\"grant_type\":\"password\",\"username\":\"o2-accents@example.com\",\"password\":\"contrase\u00f1a\"}");
    }

    @Test
    public void resetFromThePasswordsHelpIconAnswersTheServersErrorThenSendsTheReset() throws Exception {
        // The account exists, but the email typed first is another, unknown address, so the first
        // reset attempt fails.
        OlderAccounts.signUp("o2-reset@example.com", "secret1");
        FragmentActivity login = (FragmentActivity) Host.launch(new Intent(Host.app(), LoginActivity.class));
        type(login, R.id.edttxt_loginFragment_email, "o2-nobody@example.com");

        // The user taps the help icon at the right end of the password field.
        View password = login.findViewById(R.id.edttxt_loginFragment_password);
        long now = SystemClock.uptimeMillis();
        // Down and up share one time and land two pixels from the field's right edge and ten from
        // its top, which is where the icon sits.
        password.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, password.getWidth() - 2, 10, 0));
        password.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, password.getWidth() - 2, 10, 0));
        Host.idle();
        DialogFragment reset = dialog(login);
        // The reset dialog opens with the login form's email already filled in.
        assertEquals("o2-nobody@example.com", ((TextView) reset.getDialog().findViewById(R.id.edttxt_resetPasswordDialogFragment_email)).getText().toString());

        clickInDialog(login, R.id.btn_resetPasswordDialogFragment_resetMyPassword);
        TextView result = (TextView) reset.getDialog().findViewById(R.id.txt_resetPasswordDialogFragment_resetPasswordResult);
        TextView button = (TextView) reset.getDialog().findViewById(R.id.btn_resetPasswordDialogFragment_resetMyPassword);
        // A failed reset shows the server's message in the result view and turns the button into
        // Retry.
        assertTrue(Host.await(() -> result.getVisibility() == View.VISIBLE));
        assertEquals("No account uses this email address.", result.getText().toString());
        assertEquals("Retry", button.getText().toString());

        // Retry brings the form back instead of sending again, so the email field is visible and
        // can be corrected before the next send.
        clickInDialog(login, R.id.btn_resetPasswordDialogFragment_resetMyPassword);
        TextView email = (TextView) reset.getDialog().findViewById(R.id.edttxt_resetPasswordDialogFragment_email);
        assertEquals(View.VISIBLE, email.getVisibility());
        email.setText("o2-reset@example.com");
        clickInDialog(login, R.id.btn_resetPasswordDialogFragment_resetMyPassword);

        // Success is awaited through the button text, which becomes Dismiss; clicking it then
        // closes the dialog, so dialogTexts gives null.
        assertTrue(Host.await(() -> "Dismiss".contentEquals(button.getText())));
        assertEquals("We have sent you an email with instructions to reset your password.", result.getText().toString());
        clickInDialog(login, R.id.btn_resetPasswordDialogFragment_resetMyPassword);
        assertNull(dialogTexts(login));
    }
}
