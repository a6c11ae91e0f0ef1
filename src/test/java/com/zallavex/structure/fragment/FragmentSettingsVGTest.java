/*
 * Drives the voice guidance settings of a signed-up user by clicking its switches, the frequency
 * dialog and the sample button, and checks each click against the shared worker's guidance flags.
 * The same settings are then checked on the worker's own speech engine during a made-up run. Last,
 * it checks that turning off the last category turns the guidance off, both in the worker and on
 * the settings list. The click helper performs a click and then calls Host.idle, so each assertion
 * reads the state that follows the click.
 */
package com.zallavex.structure.fragment;

import static com.zallavex.structure.Session.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.widget.Switch;
import android.widget.TextView;

import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.R;
import com.zallavex.structure.activities.ActivityMain;
import com.zallavex.structure.model.MARun;
import com.zallavex.structure.model.SharedWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Locale;

/** The voice guidance settings and their sample. */
@RunWith(AppTestRunner.class)
public class FragmentSettingsVGTest {

    static void click(ActivityMain main, int id) {
        main.findViewById(id).performClick();
        Host.idle();
    }

    @Test
    public void switchesAndFrequencySetTheGuidanceAndTheSampleSpeaksIt() throws Exception {
        ActivityMain main = signUp();
        // Drawer item 4 must lead to the settings list, since the next click looks for its voice
        // guidance button there.
        main.onNavigationDrawerItemSelected(4);
        Host.idle();
        click(main, R.id.settings_voice_guidance_button);
        SharedWorker worker = worker();

        // One click on the main switch must turn on all three categories along with voice guidance
        // itself.
        click(main, R.id.vg_voice_guidance_button);
        assertTrue(worker.isVoiceGuidanceOn && worker.isTimeAndDistanceGuidanceOn && worker.isCurrentSplitGuidanceOn && worker.isPaceGuidanceOn);
        click(main, R.id.vg_frequency_button);
        // Item 1 of the frequency list must mean 2 km: afterwards both the worker's frequency and
        // the label read 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.idle();
        assertEquals(2, worker.guidanceFrequency);
        assertEquals("2" + main.getString(R.string.km), ((TextView) main.findViewById(R.id.vg_frequecy_label)).getText().toString());
        // Split and pace go off, which leaves time and distance as the only category, while voice
        // guidance stays on.
        click(main, R.id.vg_split_button);
        click(main, R.id.vg_pace_button);
        assertTrue(worker.isVoiceGuidanceOn && worker.isTimeAndDistanceGuidanceOn);
        assertFalse(worker.isCurrentSplitGuidanceOn || worker.isPaceGuidanceOn);

        FragmentSettingsVG settings = (FragmentSettingsVG) main.getSupportFragmentManager().findFragmentByTag("SETTINGS_VG_FRAGMENT_TAG");
        click(main, R.id.vg_sample_button);
        // The sample uses the fragment's own engine and speaks only the time and distance item at
        // the chosen 2 km, with a fixed 9 minutes 10 seconds rather than any run's time.
        assertEquals(Arrays.asList("Distance 2 kilometres after 9 minutes 10 seconds."), shadowOf(settings.tts).getSpokenTextList());

        // The run's guidance follows the settings: every 2 km, time and distance only.
        TextToSpeech guidance = ReflectionHelpers.getField(worker, "tts");
        // US English is made available before the worker's init listener is fired by hand with
        // SUCCESS, so the engine counts as ready to speak.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        shadowOf(guidance).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        worker.currentRun = new MARun();
        worker.currentRun.timeInSeconds = 600;
        // Two calls must give just one sentence under the 2 km setting, and its time comes from
        // the run's 600 s, read as 10 minutes 0 seconds.
        worker.paceGuidanceNotificationReceived(1500);
        worker.paceGuidanceNotificationReceived(2100);
        assertEquals(Arrays.asList("Distance 2 kilometres after 10 minutes 0 seconds."), shadowOf(guidance).getSpokenTextList());

        // The last category off turns the guidance off, and the settings screen says so.
        click(main, R.id.vg_time_distance_button);
        assertFalse(worker.isVoiceGuidanceOn);
        assertFalse(((Switch) main.findViewById(R.id.vg_voice_guidance_button)).isChecked());
        // Going back must show the settings list with its voice guidance label now reading Off.
        main.onBackPressed();
        Host.idle();
        assertEquals(main.getString(R.string.Off), ((TextView) main.findViewById(R.id.settings_voice_guidance_label)).getText().toString());
    }
}
