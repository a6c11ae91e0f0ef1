/*
 * Checks that the app's launcher intent opens ActivityIntro, and that tapping its sign-up button
 * starts ActivitySign, whose sign-up layout is visible, and finishes the intro.
 */
package com.zallavex.structure.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.R;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The launcher's intro hands off to sign-up. */
@RunWith(AppTestRunner.class)
public class ActivityIntroTest {

    @Test
    public void introHandsOffToSignUp() throws Exception {
        // The intent is the package manager's launch entry for this package, so the check also
        // covers which activity is the launcher.
        Activity intro = Host.launch(Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName()));
        assertTrue(intro instanceof ActivityIntro);

        intro.findViewById(R.id.intro_base_signup_button).performClick();
        // Robolectric only records the intent that the click started, so the test launches that
        // intent itself to get the sign-up screen.
        Activity sign = Host.launch(shadowOf(Host.app()).getNextStartedActivity());

        assertTrue(sign instanceof ActivitySign);
        assertTrue(intro.isFinishing());
        assertTrue(sign.findViewById(R.id.signup_layout).isShown());
    }
}
