/*
 * Tests the e-mail sign-up form of ActivitySign as the launcher's intro leads to it. The cases are
 * a full sign-up ending in ActivityMain, the under-thirteen age gate on the birth date, an address
 * the server already holds, and the terms and privacy links. Every test that submits the form
 * first picks a birth date through pickBirthDate, which opens the form's date picker fragment,
 * sets the date on its dialog and confirms it. Outcomes that depend on the server are awaited
 * through SignFlow. Form checks and the age gate are asserted straight after the click, as they
 * answer without one.
 */
package com.zallavex.structure.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.app.AlertDialog;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.structure.activities.ActivityMain;
import com.zallavex.structure.activities.ActivitySign;
import com.zallavex.structure.activities.ActivityUserIsNotOldEnough;
import com.zallavex.structure.model.SharedWorker;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Calendar;

/** Sign-up by e-mail with the birth-date age gate. */
@RunWith(AppTestRunner.class)
public class FragmentSignUpTest {

    @Test
    public void signUpByEmailOpensMainSignedIn() throws Exception {
        ActivitySign sign = SignFlow.openSign();
        // The screen the intro leads to must not contain a btn_signupFragment_signup view; the
        // form's own signup_signup_button is used instead.
        assertNull(sign.findViewById(R.id.btn_signupFragment_signup));
        String email = SignFlow.newEmail("ann");
        ((EditText) sign.findViewById(R.id.signup_email_edittext)).setText(email);
        ((EditText) sign.findViewById(R.id.signup_password_edittext)).setText("secret1");
        // Months are zero-based, as in DatePicker.updateDate, so 1990, 2, 5 is 5 March 1990.
        pickBirthDate(sign, 1990, 2, 5);
        sign.findViewById(R.id.signup_signup_button).performClick();

        // Success is known only once the app queues the start of another activity, which follows
        // the server's answer.
        SignFlow.waitFor(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        Activity main = Host.launch(shadowOf(Host.app()).getNextStartedActivity());
        assertTrue(main instanceof ActivityMain);
        SharedWorker worker = ((MAApplication) Host.app()).sharedWorker;
        assertEquals(email, worker.account.email);
        assertEquals(SharedWorker.LoginState.kLoginState_Done, worker.loginState);
    }

    @Test
    public void theAgeGateStopsAUserUnderThirteenAndKeepsThemOut() throws Exception {
        ActivitySign sign = SignFlow.openSign();
        // Until a birth date is chosen, the form cannot be sent.
        assertFalse(sign.findViewById(R.id.signup_signup_button).isEnabled());

        // Thirteen today passes the gate: the form's own checks run next.
        Calendar thirteen = Calendar.getInstance();
        // Exactly thirteen years before today, by the device clock.
        thirteen.add(Calendar.YEAR, -13);
        pickBirthDate(sign, thirteen.get(Calendar.YEAR), thirteen.get(Calendar.MONTH), thirteen.get(Calendar.DAY_OF_MONTH));
        sign.findViewById(R.id.signup_signup_button).performClick();
        // No password was typed, so the length warning appears; this shows that the age gate let
        // the form go on to its own checks.
        assertEquals(sign.getString(R.string.Passwords_must_be_six_characters_or_longer_),
                SignFlow.warning(sign, "FRAGMENT_TAG_SIGNUP"));
        // Neither main nor the not-old-enough screen was started.
        assertNull(shadowOf(Host.app()).peekNextStartedActivity());

        // Thirteen tomorrow does not.
        thirteen.add(Calendar.DAY_OF_MONTH, 1);
        pickBirthDate(sign, thirteen.get(Calendar.YEAR), thirteen.get(Calendar.MONTH), thirteen.get(Calendar.DAY_OF_MONTH));
        sign.findViewById(R.id.signup_signup_button).performClick();
        // The gate starts ActivityUserIsNotOldEnough right away, without a server wait, and closes
        // the sign screen.
        Activity notOldEnough = Host.launch(shadowOf(Host.app()).getNextStartedActivity());
        assertTrue(notOldEnough instanceof ActivityUserIsNotOldEnough);
        assertTrue(sign.isFinishing());
        assertTrue(Host.texts(notOldEnough.getWindow().getDecorView()).contains(sign.getString(R.string.age_gate_message)));

        // Coming back through the launcher leads there again.
        assertTrue(SignFlow.throughIntro() instanceof ActivityUserIsNotOldEnough);
    }

    @Test
    public void anAddressAlreadyTakenLeadsToSignInWithIt() throws Exception {
        String email = SignFlow.newEmail("taken");
        // The address is registered beforehand with a different password, so the refusal can only
        // be caused by the address.
        SignFlow.register(email, "secret1", null);
        ActivitySign sign = SignFlow.openSign();
        ((EditText) sign.findViewById(R.id.signup_email_edittext)).setText(email);
        ((EditText) sign.findViewById(R.id.signup_password_edittext)).setText("other12");
        pickBirthDate(sign, 1990, 2, 5);
        sign.findViewById(R.id.signup_signup_button).performClick();

        AlertDialog alert = SignFlow.waitForAlert();
        assertEquals(sign.getString(R.string.This_email_is_already_registered_with_MY_ASICS_), SignFlow.message(alert));
        // Confirming the alert must open sign-in with the same address already filled in, and
        // start no activity.
        SignFlow.press(alert, DialogInterface.BUTTON_POSITIVE);
        assertEquals(email, ((EditText) sign.findViewById(R.id.login_email_edittext)).getText().toString());
        assertNull(shadowOf(Host.app()).peekNextStartedActivity());
    }

    @Test
    public void termsAndPrivacyLinksOpenTheirPages() throws Exception {
        ActivitySign sign = SignFlow.openSign();
        TextView terms = (TextView) sign.findViewById(R.id.signup_terms_and_condition_of_use);
        // The text must hold exactly two clickable spans: the first opens the terms page and the
        // second the privacy page.
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(terms);
        // Each click must start an activity whose data is the URI parsed from the matching string
        // resource.
        assertEquals(Uri.parse(sign.getString(R.string.TermsLink)), shadowOf(Host.app()).getNextStartedActivity().getData());
        links[1].onClick(terms);
        assertEquals(Uri.parse(sign.getString(R.string.PrivacyLink)), shadowOf(Host.app()).getNextStartedActivity().getData());
    }

    static void pickBirthDate(Activity sign, int year, int month, int day) {
        sign.findViewById(R.id.date_text_view).performClick();
        Host.idle();
        // The picker is found through the activity's platform fragment manager under the tag
        // datePicker.
        DatePickerFragment picker = (DatePickerFragment) sign.getFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        // Sets the date on the dialog's picker and presses its positive button, just as a user's
        // choice would, then idles so the form can take the date.
        dialog.getDatePicker().updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }
}
