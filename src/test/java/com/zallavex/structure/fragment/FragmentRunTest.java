/*
 * Drives the app's Run screen under Robolectric through whole runs. Simulated GPS fixes move a
 * static latitude and longitude, and they advance both the run's start time and the shadow clock.
 * Helpers tap views, the notification icon and dialog buttons, then let the main looper catch up.
 * Before each test the text-to-speech shadow reports success and the GPS provider is enabled, and
 * after each test any logging or paused run is dismissed. Assertions read the shared worker's
 * track state and current run, the shown distance, time and pace, the spoken list, started intents
 * and the notification shadow.
 */
package com.zallavex.structure.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.R;
import com.zallavex.structure.Session;
import com.zallavex.structure.activities.ActivityLogARun;
import com.zallavex.structure.activities.ActivityMain;
import com.zallavex.structure.activities.ActivityMainTest;
import com.zallavex.structure.model.MARun;
import com.zallavex.structure.model.SharedWorker;
import com.zallavex.structure.model.SharedWorker.TrackState;
import com.zallavex.structure.utility.Constants;
import com.zallavex.structure.utility.DeliveryBox;
import com.zallavex.structure.utility.LocationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** A run with GPS on the Run screen, its voice guidance and its notification. */
@RunWith(AppTestRunner.class)
public class FragmentRunTest {

    /**
     * Metres in one degree of latitude, and of longitude at the equator; fix divides by it to turn
     * metre offsets into degrees, e.g. 100 m north adds 100 / 111320, about 0.000898 degrees.
     */
    private static final double METRES_PER_DEGREE = 111320.0;

    /**
     * Position of the last simulated fix; static so the public static fix can move it, and reset
     * by deviceReady so every test starts from the same point.
     */
    private static double lat;
    private static double lng;
    private TextToSpeech tts;

    @Before
    public void setUp() {
        tts = deviceReady();
    }

    /** The voice guidance engine ready with US English, and the GPS on, as on the phone. */
    public static TextToSpeech deviceReady() {
        lat = 52.5;
        lng = 13.4;
        // Takes the most recently created engine and calls its init listener with SUCCESS; US
        // English is registered first so a language check made on init finds it available.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return tts;
    }

    private static LocationManager locationManager() {
        return (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
    }

    private static SharedWorker worker() {
        return Session.worker();
    }

    private static String text(ActivityMain main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Advances the main looper's clock by whole seconds, running any delayed messages that fall
     * due in that span.
     */
    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * A GPS fix this far north and east of the last one, after some seconds. The run's clock is
     * the wall clock since the start, so the start is moved back by as much and the service's
     * timer is let to tick once.
     */
    public static void fix(double metresNorth, double metresEast, int seconds, float accuracy) throws Exception {
        // Only while logging does the run's clock move; in other states just the position and
        // shadow clock change.
        LocationService service = worker().locationService;
        if (worker().getTrackState() == TrackState.kTrackState_Logging) {
            service.startTime = new Date(service.startTime.getTime() - seconds * 1000L);
            // Whole seconds since the shifted start, by integer division, less the paused seconds;
            // e.g. a run started by two 25 s strides and never paused gives 50.
            final double runTime = (new Date().getTime() - service.startTime.getTime()) / 1000 - service.timeOfPause;
            // Polls until the service's timer, ticking on its own thread, has written at least
            // that time into the run, so the run's time is current when the fix arrives.
            assertTrue(Session.waitFor(() -> worker().currentRun.timeInSeconds >= runTime));
        }
        // The shadow clock moves too, so this fix's stamps lie the same number of seconds after
        // the previous fix's.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        lat += metresNorth / METRES_PER_DEGREE;
        // Longitude degrees shrink with the cosine of the new latitude; near 52.5 degrees north
        // that is about 0.609, so one degree east is about 67,770 m.
        lng += metresEast / (METRES_PER_DEGREE * Math.cos(Math.toRadians(lat)));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // Both stamps come from the advanced shadow clock, so the fix is spaced from the last by
        // the given seconds.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        Host.idle();
    }

    /** A stride of 100 m north in 25 s (4:10 min/km). */
    private void stride() throws Exception {
        // Accuracy 5 m, unlike the 250 m fix that untrustedFixesAddNoDistance shows is ignored.
        fix(100, 0, 25, 5);
    }

    /** Taps a button where the screen shows it, as a finger does; it must show whole. */
    private static void tap(ActivityMain main, int id) {
        View button = main.findViewById(id);
        Rect shown = new Rect();
        // getGlobalVisibleRect is false when none of the button shows, and a narrower visible
        // width means it is clipped, e.g. still sliding in.
        assertTrue(button.getGlobalVisibleRect(shown));
        assertEquals(button.getWidth(), shown.width());
        // Touches go through the decor view, so they reach whatever view lies under that point,
        // unlike performClick, which calls the button directly.
        View window = main.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and place make a click on the view under the centre.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, shown.centerX(), shown.centerY(), 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, shown.centerX(), shown.centerY(), 0));
        Host.idle();
    }

    /** Taps the pause / resume icon of the run's notification. */
    private static void tapNotificationIcon() {
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Inflates the notification's custom content view into a throwaway frame and clicks its
        // icon, firing the click action the remote view set on it.
        shadowOf(manager).getNotification(R.drawable.ic_stat_run).contentView
                .apply(Host.app(), new FrameLayout(Host.app())).findViewById(R.id.notif_icon).performClick();
        Host.idle();
        // The extra second lets delayed work queued by the tap run before the caller checks the
        // state.
        wait(1);
    }

    /**
     * Gathers live threads named with the Timer- prefix that java.util.Timer gives its threads by
     * default.
     */
    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    /** The service's timer thread outlives the test; a run left going is ended. */
    @After
    public void endRun() {
        // A calibrating worker has no run to end.
        if (worker().getTrackState() == TrackState.kTrackState_Logging || worker().getTrackState() == TrackState.kTrackState_Pause) {
            worker().dismissLogging();
        }
    }

    private static ActivityMain signedOutRunScreen() throws Exception {
        // Opens the main activity with no sign-up step first.
        return (ActivityMain) Host.launch(new Intent(Host.app(), ActivityMain.class));
    }

    @Test
    public void planRunIsTrackedSpokenPausedFromTheNotificationAndHandedToTheLog() throws Exception {
        // Signs up with a birth date, then names and plans through the main activity test's
        // helper, so the current day has a planned run with a distance goal.
        ActivityMain main = Session.signUp(1985, 4, 12);
        ActivityMainTest.nameAndPlan();
        SharedWorker worker = worker();
        main.findViewById(R.id.nav_left_button).performClick();
        Host.idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        wait(1);
        // Back on the Run screen from the Plan screen, as after making a plan: today's run shows.
        ListView drawer = (ListView) main.findViewById(R.id.username_textview).getParent().getParent();
        drawer.performItemClick(null, 2, 2);
        Host.idle();
        drawer.performItemClick(null, 1, 1);
        Host.idle();
        assertEquals(worker.getRunTitle(worker.currentDayForRun, true), text(main, R.id.run_plan_title_text));

        // Before the first fix the worker is calibrating; one 5 m fix enables the fourth GPS
        // strength indicator.
        assertSame(TrackState.kTrackState_Calibrating, worker.getTrackState());
        fix(0, 0, 1, 5);
        assertTrue(main.findViewById(R.id.run_gps_indicator_4).isEnabled());

        // Timer threads alive before the start; after the stop every timer thread must be one of
        // these.
        Set<Thread> timers = timerThreads();
        main.findViewById(R.id.start_button).performClick();
        Host.idle();
        assertSame(TrackState.kTrackState_Logging, worker.getTrackState());
        stride();
        stride();
        // After two 100 m strides the display reads 0.10 km, one stride's worth.
        assertEquals("0.10", text(main, R.id.run_distance_value));
        // Taps rather than performClick, so the pause button must be fully on screen; the second
        // tap resumes.
        tap(main, R.id.pause_button);
        assertSame(TrackState.kTrackState_Pause, worker.getTrackState());
        tap(main, R.id.pause_button);
        assertSame(TrackState.kTrackState_Logging, worker.getTrackState());

        // Paused from the notification, the run counts no metres, nor the first fix after resuming.
        tapNotificationIcon();
        assertSame(TrackState.kTrackState_Pause, worker.getTrackState());
        fix(300, 0, 60, 5);
        tapNotificationIcon();
        assertSame(TrackState.kTrackState_Logging, worker.getTrackState());
        stride();
        // The 100 m is what was counted before the pause; the 300 m while paused and the stride
        // after resuming add nothing.
        assertEquals(100, worker.currentRun.distanceInMeters, 1);
        // One receiver takes the icon's taps, however often the notification was made again.
        assertEquals(1, shadowOf(Host.app()).getReceiversForIntent(new Intent("RemoteViewIconClickedBroadcast")).size());

        // Strides continue until the run is 300 m past the plan day's goal, so the goal has been
        // reached and announced.
        double goal = worker.currentDayForRun.distanceInMeters;
        while (worker.currentRun.distanceInMeters < goal + 300) {
            stride();
        }
        // A real sleep lets work on other threads, such as the run's timer, catch up before the
        // screen is read.
        Thread.sleep(300);
        Host.idle();
        MARun run = worker.currentRun;
        // Rounds to the nearest 10 m: round to whole metres, add 5, cut to hundredths of a km;
        // e.g. 4812.6 m gives 4818, shown as 4.81.
        int metres = (int) (0.5 + run.distanceInMeters) + 5;
        assertEquals(String.format(Locale.US, "%d.%02d", metres / 1000, metres % 1000 / 10), text(main, R.id.run_distance_value));
        String[] time = text(main, R.id.run_time_value).split(":");
        // The shown minutes:seconds must match the run's seconds within one.
        assertEquals(run.timeInSeconds, Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]), 1);
        // Pace in whole seconds per km must lie between 250 and 259, near the strides' 250 s per
        // km, and shows as m:ss, e.g. 252 as 4:12.
        int pace = (int) (0.5 + run.paceInSecondsPerKm);
        assertTrue(pace >= 250 && pace < 260);
        assertEquals(String.format(Locale.US, "%d:%02d", pace / 60, pace % 60), text(main, R.id.run_pace_value));

        List<String> spoken = shadowOf(tts).getSpokenTextList();
        // The spoken list goes into each failure message; entry 0 is the first kilometre
        // announcement, entry 3 a split of 4 minutes and 10 to 19 seconds, and the last the goal
        // in km to two places, e.g. 5000 m as 5.00.
        assertTrue(spoken.toString(), spoken.get(0).startsWith("Distance 1 kilometre after "));
        assertTrue(spoken.toString(), spoken.get(3).matches("Split time 4 minutes 1\\d seconds per kilometer\\."));
        assertTrue(spoken.toString(), spoken.contains("your pace is above target."));
        assertEquals(String.format(Locale.US, "Congratulations. You have reached your target of %.2f kilometres.", goal / 1000),
                spoken.get(spoken.size() - 1));

        tap(main, R.id.stop_button);
        assertEquals("Please confirm that you'd like to end your run.", shadowOf(dialog()).getMessage());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Confirming the end starts the log activity with the run trigger and a key under which
        // the delivery box holds this very run object.
        Intent log = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(ActivityLogARun.class.getName(), log.getComponent().getClassName());
        assertEquals(Constants.LogARunTrigger.kLogARun_FromRun, log.getSerializableExtra("trigger"));
        assertSame(run, DeliveryBox.getInstance().get(log.getStringExtra("run")));
        // Pace is seconds times 1000 over metres; e.g. 1250 s over 5000 m is 250 s per km.
        assertEquals(run.timeInSeconds * 1000 / run.distanceInMeters, run.paceInSecondsPerKm, 0.001);
        assertSame(TrackState.kTrackState_Calibrating, worker.getTrackState());
        // The run's clock stops with it.
        assertTrue(Session.waitFor(() -> timers.containsAll(timerThreads())));
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification with the run icon remains after the stop.
        assertNull(shadowOf(notifications).getNotification(R.drawable.ic_stat_run));
    }

    @Test
    public void untrustedFixesAddNoDistance() throws Exception {
        signedOutRunScreen().findViewById(R.id.start_button).performClick();
        Host.idle();
        MARun run = worker().currentRun;
        // Twenty fixes 4 m apart count 76 m, nineteen gaps of 4 m, so the first fix after start
        // adds nothing.
        for (int i = 0; i < 20; i++) {
            fix(4, 0, 1, 5);
        }
        assertEquals(76, run.distanceInMeters, 0.5);

        fix(4, 0, 1, 250);      // too inaccurate
        fix(1, 0, 1, 5);        // under 2 m from the last logged fix
        assertEquals(76, run.distanceInMeters, 0.5);

        // A jump of 500 m: the Kalman filter rejects it until its estimate has come near.
        fix(0, 500, 1, 5);
        fix(3, 0, 1, 5);
        fix(3, 0, 1, 5);
        assertEquals(76, run.distanceInMeters, 0.5);
        fix(3, 0, 1, 5);
        // Once the jump is accepted the run is about 576 m: the earlier 76 m plus the 500 m jump,
        // within 5 m.
        assertEquals(76 + 500, run.distanceInMeters, 5);

        // Voice guidance is off until the user turns it on.
        assertTrue(shadowOf(tts).getSpokenTextList().isEmpty());
    }

    @Test
    public void shortRunIsKeptGoingOnCancelAndDiscardedOnFinishAnyway() throws Exception {
        ActivityMain main = signedOutRunScreen();
        main.findViewById(R.id.start_button).performClick();
        Host.idle();
        stride();
        // After the 100 m stride and a 60 m fix in 20 s the run is short enough to bring up the
        // short-run message.
        fix(60, 0, 20, 5);

        main.findViewById(R.id.stop_button).performClick();
        Host.idle();
        assertEquals("Short runs under 100m will not be saved.", shadowOf(dialog()).getMessage());
        // The negative button keeps the run logging.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertSame(TrackState.kTrackState_Logging, worker().getTrackState());

        main.findViewById(R.id.stop_button).performClick();
        Host.idle();
        // The positive button ends and discards the run: no current run, no local runs and no log
        // activity started.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertSame(TrackState.kTrackState_Calibrating, worker().getTrackState());
        assertNull(worker().currentRun);
        assertTrue(worker().runArrayLocal.isEmpty());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        wait(1);
        assertTrue(main.findViewById(R.id.start_button).isShown());
        // After a second of looper time the start button shows, and the pause button is hidden or
        // back at zero horizontal translation.
        assertFalse(main.findViewById(R.id.pause_button).isShown() && main.findViewById(R.id.pause_button).getTranslationX() != 0);
    }
}
