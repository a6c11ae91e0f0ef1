/*
 * Runs the phone app and the watch screens in one Robolectric process, and checks what the open
 * watch screen shows as the user signs up, gets a plan, runs twice and logs out. The watch is
 * opened through CheckLoginScreen, and its visible texts are gathered by screen. Alerts are read
 * back from the notification manager by id through alert. Runs advance by repeated
 * FragmentRunTest.fix steps until the worker's current run covers a set distance. Checks then read
 * the watch's text, its pace indicator image, or the titles and texts of notifications 211 and
 * 212.
 */
package com.zallavex.structure.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.R;
import com.telvedex.myasics.screens.CheckLoginScreen;
import com.zallavex.structure.Session;
import com.zallavex.structure.activities.ActivityMain;
import com.zallavex.structure.activities.ActivityMainTest;
import com.zallavex.structure.fragment.FragmentRunTest;
import com.zallavex.structure.model.MADay;
import com.zallavex.structure.model.SharedWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;

/** The phone's WearService feeds the watch (HomeScreen, NotificationUpdateService) in the same process. */
@RunWith(AppTestRunner.class)
public class WearServiceTest {

    private static List<String> screen(Activity watch) {
        return Host.texts(watch.getWindow().getDecorView());
    }

    /**
     * Robolectric's shadow keeps posted notifications by id; when none is posted under the id, the
     * caller's read of extras fails.
     */
    private static Notification alert(int id) {
        return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void watchFollowsTheRunnersSignInPlanRunAndAlerts() throws Exception {
        FragmentRunTest.deviceReady();
        Activity watch = Host.launch(new Intent(Host.app(), CheckLoginScreen.class));
        // Before anyone signs in, the watch shows its log-in prompt.
        assertTrue(screen(watch).contains("Please log in on your phone to see your plan here."));

        ActivityMain main = Session.signUp(1985, 4, 12);
        // Signing up on the phone must change the open watch screen without launching it again.
        assertTrue(screen(watch).toString(), screen(watch).contains("Get your plan"));

        ActivityMainTest.nameAndPlan();
        Host.idle();
        SharedWorker worker = Session.worker();
        MADay today = worker.currentDayForRun;
        String target = worker.getKmOneDigitWithoutUnitWithoutFloatingPoint(today.distanceInMeters);
        assertTrue(screen(watch).toString(), screen(watch).contains("TODAY: " + worker.plan.menus.get(today.menuCode).name));
        // The watch shows today's target as the same unitless string followed by km.
        assertTrue(screen(watch).toString(), screen(watch).contains(target + "km"));
        // The plan's coming runs go to the watch as reminders.
        assertTrue(shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size() > 0);

        // A run on today's target pace (inside a range, 8 s/km off its fast end).
        main.findViewById(R.id.start_button).performClick();
        Host.idle();
        // With one planned pace the run goes 2 s/km faster than it; with a range it goes 8 s/km
        // slower than the first value. So paces 360 and 390 give 368, and a single 360 gives 358.
        double pace = today.paces.size() == 1 ? today.paces.get(0) - 2 : today.paces.get(0) + 8;
        while (worker.currentRun.distanceInMeters < 1100) {
            // At 368 s/km, 20000 / pace is about 54.3, the metres that 20 s at that pace would
            // cover.
            FragmentRunTest.fix(20000 / pace, 0, 20, 5);
        }
        // Real time is allowed to pass here, not just the looper's, before the screen is read.
        Thread.sleep(1100);
        Host.idle();
        // The run's metres are rounded, then 5 is added, then the result is printed as kilometres
        // with two decimals: 1103.4 m gives 1108 and "1.10".
        int metres = (int) (0.5 + worker.currentRun.distanceInMeters) + 5;
        assertTrue(screen(watch).toString(), screen(watch).contains(String.format(Locale.US, "%d.%02d", metres / 1000, metres % 1000 / 10)));
        assertTrue(screen(watch).toString(), screen(watch).contains("OF " + target + " KM"));
        ImageView indicator = (ImageView) watch.findViewById(R.id.run_distance_page_pace_indicator);
        // The indicator must have been made from the on-pace drawable, which is checked through
        // the resource id that the shadow bitmap records.
        assertEquals(R.drawable.pace_indicator_onpace, shadowOf(((BitmapDrawable) indicator.getDrawable()).getBitmap()).getCreatedFromResId());
        assertEquals("On Target Pace", alert(211).extras.getString(Notification.EXTRA_TITLE));

        // Running 200 m past the day's distance makes sure the goal is passed.
        while (worker.currentRun.distanceInMeters < today.distanceInMeters + 200) {
            FragmentRunTest.fix(100, 0, 25, 5);
        }
        assertEquals("Goal Complete", alert(212).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(target + "km target reached", alert(212).extras.getString(Notification.EXTRA_TEXT));

        main.findViewById(R.id.stop_button).performClick();
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(screen(watch).toString(), screen(watch).contains("TODAY: " + worker.plan.menus.get(today.menuCode).name));

        // A second run in the same session sends its pace items as the first did.
        ((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(211);
        main.findViewById(R.id.start_button).performClick();
        Host.idle();
        while (worker.currentRun.distanceInMeters < 1100) {
            FragmentRunTest.fix(20000 / pace, 0, 20, 5);
        }
        Thread.sleep(1100);
        Host.idle();
        assertEquals("On Target Pace", alert(211).extras.getString(Notification.EXTRA_TITLE));
        worker.dismissLogging();

        // Logging out on the phone must bring the watch back to its log-in prompt.
        worker.logout();
        Host.idle();
        assertTrue(screen(watch).contains("Please log in on your phone to see your plan here."));
    }
}
