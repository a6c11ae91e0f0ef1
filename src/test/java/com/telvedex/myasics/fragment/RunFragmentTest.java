package com.telvedex.myasics.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import com.telvedex.data.objects.LapsProfile;
import com.telvedex.data.objects.RunProfile;
import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.R;
import com.telvedex.myasics.activity.phone.RunDetailActivity;
import com.telvedex.myasics.activity.phone.SignedInUser;
import com.telvedex.myasics.activity.phone.SplashActivity;
import com.telvedex.myasics.domain.GPSMarker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * Recording a GPS run on the Run tab (RunFragment and location.LocationService) up to its run
 * detail. The GPS fixes come through the platform's location manager ten seconds apart; the
 * location service's package is instrumented so that its wall clock is the host's clock, which
 * these ten seconds advance, as a phone's clock would between real fixes.
 */
@RunWith(AppTestRunner.class)
@Config(instrumentedPackages = "com.telvedex.myasics.location")
public class RunFragmentTest {

    private static LocationManager locations() {
        return (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void runTo(double metresEast) {
        SignedInUser.fix(metresEast, 8);
    }

    /** The older app from its start, on a phone whose GPS is on, to the Run tab. */
    private static FragmentActivity start() throws Exception {
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        return (FragmentActivity) Host.launch(new Intent(Host.app(), SplashActivity.class));
    }

    private static String text(FragmentActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** The run's distance and pace as the screen shows them, e.g. "0.25KM6:39MIN/KM". */
    private static String distanceAndPace(FragmentActivity home) {
        return String.join("", Host.texts(home.findViewById(R.id.pace_layout)));
    }

    /**
     * The time the run's chronometer shows, in seconds, read from its base: it ticks on screen only
     * in a shown window, and Robolectric's windows count as hidden.
     */
    private static long chronometer(FragmentActivity home) {
        Chronometer chronometer = (Chronometer) home.findViewById(R.id.chrono);
        return (SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000;
    }

    private static DialogFragment dialog(FragmentActivity home) {
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("DIALOG_TAG");
    }

    private static List<String> dialogTexts(FragmentActivity home) {
        DialogFragment dialog = dialog(home);
        return dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing() ? null
                : Host.texts(dialog.getDialog().getWindow().getDecorView());
    }

    private static void answer(FragmentActivity home, int button) {
        dialog(home).getDialog().findViewById(button).performClick();
        Host.idle();
    }

    /** Taps the action bar's item with this title. */
    private static void menu(FragmentActivity home, String title) {
        for (View view : home.getWindow().getDecorView().getTouchables()) {
            if (view instanceof TextView && title.contentEquals(((TextView) view).getText())) {
                view.performClick();
                Host.idle();
                return;
            }
        }
        throw new AssertionError("No " + title + " in the action bar");
    }

    private static void sense(SensorManager sensors, int type, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(type))
                .setValues(values).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    @Test
    public void runWithALapAPauseAndAFinishOpensItsDetail() throws Exception {
        FragmentActivity home = start();
        runTo(0);
        assertEquals("GPS signal: good", text(home, R.id.myloc_signal_text));

        SignedInUser.tap(home, R.id.myloc_start_button);
        for (int metres = 0; metres <= 250; metres += 25) {
            runTo(metres);
        }
        // 250 m in 100 s since the first fix, at 6:40 min/km.
        assertEquals("0.25KM6:39MIN/KM", distanceAndPace(home));
        assertEquals(110, chronometer(home));
        SignedInUser.tap(home, R.id.run_inner_lap_layout);
        assertEquals("[1, 01:40, 06:39]", Host.texts(home.findViewById(R.id.run_lap_layout)).toString());

        SignedInUser.tap(home, R.id.run_pause_button);
        assertEquals(View.VISIBLE, home.findViewById(R.id.run_resume_button).getVisibility());
        runTo(300);
        runTo(350);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        SignedInUser.tap(home, R.id.run_resume_button);
        for (int metres = 400; metres <= 550; metres += 25) {
            runTo(metres);
        }
        // The way covered while paused counts neither for the distance nor for the time or pace.
        assertEquals("0.40KM6:39MIN/KM", distanceAndPace(home));
        assertEquals(180, chronometer(home));
        // The lap across the pause leaves out the way and the time of the pause, as the run does.
        SignedInUser.tap(home, R.id.run_inner_lap_layout);
        assertEquals("[2, 01:10, 07:46, 1, 01:40, 06:39]", Host.texts(home.findViewById(R.id.run_lap_layout)).toString());

        SignedInUser.tap(home, R.id.run_finish_button);
        assertEquals("[Do you want to finish your run?, Cancel, Finish]", dialogTexts(home).toString());
        answer(home, R.id.alert_dialog_positive_button);

        Intent detail = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(RunDetailActivity.class.getName(), detail.getComponent().getClassName());
        RunProfile run = (RunProfile) detail.getSerializableExtra("runProfile");
        assertEquals(0.401f, run.getRunDistance(), 0.0005f);
        assertEquals("00:03:00", run.getRunTotalTime());
        List<LapsProfile> laps = LapsProfile.unmarshallList(detail.getParcelableArrayExtra("laps"));
        assertEquals(2, laps.size());
        assertEquals(0.25f, laps.get(0).getLapsDistance(), 0.001f);
        assertEquals(0.15f, laps.get(1).getLapsDistance(), 0.001f);
        // Every fix after the first and after the resume, and the pause between them.
        assertEquals(17, GPSMarker.unmarshallList(detail.getParcelableArrayExtra("waypoints")).size());
        List<String> texts = Host.texts(Host.launch(detail).getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("0.401 km") && texts.contains("00:03:00") && texts.contains("7:29 min / km"));
    }

    @Test
    public void aRunFinishedWhilePausedKeepsTheTimeAtThePause() throws Exception {
        FragmentActivity home = start();
        runTo(0);
        SignedInUser.tap(home, R.id.myloc_start_button);
        for (int metres = 0; metres <= 250; metres += 25) {
            runTo(metres);
        }
        SignedInUser.tap(home, R.id.run_pause_button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        SignedInUser.tap(home, R.id.run_finish_button);
        answer(home, R.id.alert_dialog_negative_button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        SignedInUser.tap(home, R.id.run_finish_button);
        answer(home, R.id.alert_dialog_positive_button);

        RunProfile run = (RunProfile) shadowOf(Host.app()).getNextStartedActivity().getSerializableExtra("runProfile");
        assertEquals("00:01:50", run.getRunTotalTime());
    }

    @Test
    public void compassPointsBackToTheStart() throws Exception {
        FragmentActivity home = start();
        SignedInUser.tap(home, R.id.myloc_start_button);
        for (int metres = 0; metres <= 100; metres += 25) {
            runTo(metres);
        }

        menu(home, "Compass");
        assertEquals(View.VISIBLE, home.findViewById(R.id.compass_layout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.pace_layout).getVisibility());
        assertEquals("Distance in a straight line", text(home, R.id.run_desc_text));
        // The phone lies flat, its top to the north; the start is to the west of the runner.
        SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < 5; i++) {
            sense(sensors, Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
            sense(sensors, Sensor.TYPE_MAGNETIC_FIELD, 0, 22, -42);
        }
        Host.idle();
        Object compass = home.findViewById(R.id.compass_needle_silver);
        float heading = ReflectionHelpers.<Float>getField(compass, "mAzimuth");
        float needle = ReflectionHelpers.<Float>getField(compass, "mDirection");
        assertEquals(0, heading, 5);
        assertEquals(-90, heading - needle, 1);

        menu(home, "Stopwatch");
        assertEquals(View.VISIBLE, home.findViewById(R.id.pace_layout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.compass_layout).getVisibility());
    }

    @Test
    public void coarseFixesLapsWithoutDistanceAndShortRunsAreRefused() throws Exception {
        FragmentActivity home = start();
        SignedInUser.tap(home, R.id.myloc_start_button);
        runTo(0);

        SignedInUser.tap(home, R.id.run_inner_lap_layout);
        assertEquals("[A lap cannot be logged yet., OK]", dialogTexts(home).toString());
        answer(home, R.id.alert_dialog_positive_button);
        assertEquals(0, ((android.view.ViewGroup) home.findViewById(R.id.run_lap_layout)).getChildCount());

        // A fix 150 m coarse that puts the runner 500 m away is not counted.
        SignedInUser.fix(500, 150);
        assertEquals("0.00KM0:00MIN/KM", distanceAndPace(home));
        runTo(25);
        runTo(50);
        runTo(75);
        assertTrue(distanceAndPace(home).startsWith("0.07KM"));
        // A fix twenty seconds after the last one, as a runner who slows down gets, is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        runTo(92);
        assertTrue(distanceAndPace(home).startsWith("0.09KM"));

        SignedInUser.tap(home, R.id.run_finish_button);
        assertEquals("[Warning, Runs shorter than 100 m are not saved. Finish anyway?, Cancel, Finish anyway]",
                dialogTexts(home).toString());
        answer(home, R.id.alert_dialog_positive_button);
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        // Back on the map, the run's figures cleared.
        assertEquals(View.VISIBLE, home.findViewById(R.id.mapLayout).getVisibility());
        assertEquals("0.00", text(home, R.id.run_distance_left_text) + "." + text(home, R.id.run_distance_right_text));
    }
}
