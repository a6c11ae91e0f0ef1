/*
 * Drives a Robolectric test the way the platform and the user would. launch follows a chain of
 * started activities. startServices and service create the app's services once per application and
 * keep them in the services map. await, settle and awaitBackground wait on the main looper and on
 * the app's other threads, which working finds by scanning every thread's stack. newApplication
 * runs before the map is used, because it clears the services and broadcast manager left by an
 * earlier test.
 */
package com.telvedex.myasics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What Android and Play services do around the app under Robolectric: start activities and
 * follow the ones they start, create the services that intents resolve to, bind the app's
 * wearable listener service, and put data items as the phone does.
 */
public final class Host {
    /** The services Android has created, by class, for the application of the running test. */
    private static final Map<String, Service> services = new HashMap<String, Service>();
    /**
     * The application the services map belongs to. When app() returns a different one, a new test
     * has begun, and newApplication starts over.
     */
    private static Application servicesApplication;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a thread other than this one runs the app's code, as its server calls and intent services do. */
    private static boolean working() {
        // Any frame of a com.telvedex or com.zallavex class on a thread other than the caller's
        // counts, wherever it sits in the stack. A thread deep inside library code on the app's
        // behalf therefore still counts as working.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                String name = frame.getClassName();
                if (thread.getKey() != Thread.currentThread()
                        && (name.startsWith("com.telvedex.") || name.startsWith("com.zallavex."))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lets the app's work on other threads end (for at most twenty seconds), as it does before
     * Android ends the process; Robolectric drops what they leave on the main looper.
     */
    public static void awaitBackground() throws InterruptedException {
        awaitBackground(System.currentTimeMillis() + 20000);
    }

    /** Quiet three looks in a row, since an intent service's thread is between two intents for a moment. */
    private static void awaitBackground(long end) throws InterruptedException {
        // The sleep runs after every look, so three quiet looks take about 60 ms. For example,
        // busy, quiet, quiet, quiet counts 0, 1, 2, 3 and stops. The deadline ends the wait even
        // while work goes on, and raises no error.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            quiet = working() ? 0 : quiet + 1;
        }
    }

    /** As a user waits for a screen to finish loading: the app's background work ends and reaches the screen. */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Running the looper can hand results to the screen that start more background work.
        // Waiting and idling therefore repeat under one shared 20 s deadline.
        do {
            awaitBackground(end);
            idle();
        } while (working() && System.currentTimeMillis() < end);
    }

    /** Starts the activity of the intent, then each activity it starts in turn, as Android shows them. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        // The application, the listener binding and any services already asked for are in place
        // before the first activity is built.
        newApplication();
        bindListenerServices();
        startServices();
        Activity activity = null;
        // At most ten hops, so two activities that start each other cannot loop forever. Returns
        // the last activity built, or null if the first intent is null or resolves to nothing.
        for (int i = 0; i < 10 && intent != null; i++) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                // An implicit intent takes the activity the package manager resolves. If nothing
                // resolves, the chain ends.
                ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
                if (info == null) {
                    break;
                }
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            // setup() creates, starts and resumes the activity and makes it visible, so the screen
            // is laid out before its texts are read.
            activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            startServices();
            // Only the next started activity is taken. Any others it started stay queued for later
            // calls.
            intent = shadowOf(app()).getNextStartedActivity();
            if (intent == null) {
                // A screen that moves on by itself, such as a splash, does so within seconds.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                startServices();
                intent = shadowOf(app()).getNextStartedActivity();
            }
        }
        return activity;
    }

    /**
     * Lets the app work as on a device until the condition holds (or ten seconds pass): starts the
     * services it asks for and runs its main looper while their worker threads talk to the server.
     */
    public static boolean await(BooleanSupplier condition) throws Exception {
        // startServices also idles the main looper. Each 20 ms round therefore creates requested
        // services, runs posted work, then tests the condition. Returns false after ten seconds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            startServices();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** The service an intent resolves to, created on first use, as Android starts it. */
    public static Service service(Intent intent) throws ClassNotFoundException {
        // The intent is expected to resolve. The service is then keyed by its class name, so every
        // intent for the same service gets one shared instance.
        ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
        String name = info.serviceInfo.name;
        // Resetting the map for a new application before the lookup keeps a service from an
        // earlier test from being handed out.
        newApplication();
        Service service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
            services.put(name, service);
        }
        return service;
    }

    /**
     * Each test has an application of its own, but static fields outside Android's own classes
     * outlive it: the support library's LocalBroadcastManager would keep the receivers of earlier
     * tests' screens and hand them this test's broadcasts. It is made anew for the new application.
     */
    private static void newApplication() {
        if (servicesApplication == app()) {
            return;
        }
        services.clear();
        servicesApplication = app();
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Setting the private static instance to null makes the next getInstance build a
            // manager for this application.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates and starts each service the app has asked to start since the last call, as Android does. */
    public static void startServices() throws ClassNotFoundException {
        // Drains the queue of started-service intents. An intent that resolves to no service of
        // the app is dropped.
        for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
            if (app().getPackageManager().resolveService(started, 0) != null) {
                // Every start gets flags 0 and start id 1.
                service(started).onStartCommand(started, 0, 1);
            }
        }
        idle();
    }

    /** Play services bind the app's listener service for the Data Layer's changes. */
    public static void bindListenerServices() throws ClassNotFoundException {
        Intent bind = new Intent(WearableListenerService.BIND_LISTENER_INTENT_ACTION).setPackage(app().getPackageName());
        for (ResolveInfo info : app().getPackageManager().queryIntentServices(bind, 0)) {
            ComponentName component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
            Intent service = new Intent(bind).setComponent(component);
            // Registers the binder, so a later bindService with this exact intent is handed it.
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(service, component,
                    service(service).onBind(service));
        }
    }

    /** A "/wear" data item to fill as the phone's WearService does. */
    public static PutDataMapRequest wearItem() {
        return PutDataMapRequest.create("/wear");
    }

    /** Puts the item from the phone's side of the Data Layer. */
    public static void put(PutDataMapRequest request) {
        // A client of its own, built and connected here, puts the item. idle then lets the main
        // looper deliver the change.
        GoogleApiClient phone = new GoogleApiClient.Builder(app()).addApi(Wearable.API).build();
        phone.connect();
        Wearable.DataApi.putDataItem(phone, request.asPutDataRequest());
        idle();
    }

    /** The texts on screen, top to bottom. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        // A hidden or gone view contributes nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Buttons and edit fields are TextViews too, so their labels and contents are listed.
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth-first in index order, so a parent's own text comes before
            // its children's.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
