/*
 * Robolectric tests that drive the settings screen, reached from the home screen, and check what
 * each button changes. Every test goes through settingsFromHome, which starts the app at the
 * splash screen, switches navigation and opens Settings from the menu. The tests then click
 * buttons and inspect the next started activity, shared preferences, the gear content provider and
 * the web view's last loaded URL. Signed-in tests build and sign in an OlderAccount before
 * settingsFromHome, while the signed-out test creates no account. The rate and share test
 * registers fake apps in Robolectric's package manager, so intent resolution runs both with and
 * without a matching activity.
 */
package com.telvedex.myasics.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.TextView;

import com.telvedex.data.resolver.GearColumns;
import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.R;
import com.telvedex.myasics.activity.phone.FeedbackActivity;
import com.telvedex.myasics.activity.phone.GearActivity;
import com.telvedex.myasics.activity.phone.HomeActivity;
import com.telvedex.myasics.activity.phone.LoginActivity;
import com.telvedex.myasics.activity.phone.SettingsActivity;
import com.telvedex.myasics.activity.phone.SplashActivity;
import com.telvedex.myasics.helper.PlanHelper;
import com.telvedex.myasics.utils.PropertiesUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Settings (log out, rate, share, feedback) and the feedback page in the app's web view. */
@RunWith(AppTestRunner.class)
public class SettingsFragmentTest {

    /** Starts the app, picks Plan in the home screen's navigation and opens Settings from its menu. */
    private static Activity settingsFromHome() throws Exception {
        // The cast holds only if the activity Host.launch returns is the home screen; any other
        // activity ends the test with a ClassCastException.
        HomeActivity home = (HomeActivity) Host.launch(new Intent(Host.app(), SplashActivity.class));
        home.getSupportActionBar().setSelectedNavigationItem(1);
        // Lets the work queued by the navigation change run before the menu click.
        Host.idle();
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        // Robolectric's clickMenuItem only records the activity the app asks to start, so the
        // recorded intent is launched here to run the settings screen's lifecycle.
        Activity settings = Host.launch(shadowOf(Host.app()).getNextStartedActivity());
        assertTrue(settings instanceof SettingsActivity);
        return settings;
    }

    /**
     * Works for any TextView subclass, such as a Button; the cast fails on other views, and a
     * missing id gives a NullPointerException.
     */
    private static String label(Activity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /**
     * Pressing the log-out button while signed in is expected to show a confirmation
     * DialogFragment under "DIALOG_TAG", and the given button id is then pressed inside it. Idling
     * after each click lets the fragment transaction and the dialog's result finish before the
     * caller asserts. If no fragment carries that tag, confirm is null and the next line throws.
     */
    private static void logOutDialogButton(Activity settings, int button) {
        settings.findViewById(R.id.btn_settingsFragment_login).performClick();
        Host.idle();
        // Relies on SettingsActivity being a support FragmentActivity; the support fragment
        // manager is where the dialog is looked up.
        DialogFragment confirm = (DialogFragment) ((FragmentActivity) settings).getSupportFragmentManager().findFragmentByTag("DIALOG_TAG");
        confirm.getView().findViewById(button).performClick();
        Host.idle();
    }

    /** An installed app that opens the intents of the filter. */
    private static void installApp(String name, IntentFilter filter) {
        // The name keeps each fake app's package and class distinct, so one test can install a
        // browser, a store and a messaging app side by side.
        ComponentName app = new ComponentName("example.other." + name, "example.other." + name + ".Main");
        // The component must be registered before its filter is added; the filter then makes
        // matching intents resolve to it.
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /**
     * Counts rows flagged as the user's own gear. The authority is read from the app's
     * "app.authority" property, so the query reaches the same provider the app writes to. The
     * cursor is closed by try-with-resources, and a null cursor would make getCount throw.
     */
    private static int userGear() {
        try (Cursor gear = Host.app().getContentResolver().query(GearColumns.getCONTENT_URI(PropertiesUtil.getProperty(Host.app(), "app.authority")),
                null, "isUserGear = ?", new String[] {"1"}, null)) {
            return gear.getCount();
        }
    }

    @Test
    public void feedbackShowsInTheWebViewAndLogOutClearsTheUserPlanAndGear() throws Exception {
        OlderAccount account = OlderAccount.withPlan(0).withGear("My old shoes").signIn();
        // One gear row before log out is the baseline for the count of 0 asserted at the end.
        assertEquals(1, userGear());
        Activity settings = settingsFromHome();
        // Waits for the plan phases to load, so that their absence after log out shows they were
        // cleared rather than never loaded.
        assertTrue(OlderAccount.await(() -> PlanHelper.getPhases(Host.app()) != null));

        // Feedback: the user's feedback page, in the app's own web view
        settings.findViewById(R.id.btn_settingsFragment_feedback).performClick();
        Activity feedback = Host.launch(shadowOf(Host.app()).getNextStartedActivity());
        assertTrue(feedback instanceof FeedbackActivity);
        // The expected URL comes from the signed-in user's own data, unlike the signed-out test,
        // which expects the site's general feedback page.
        String page = account.user().getString("feedback_url");
        assertEquals(page, shadowOf((WebView) feedback.findViewById(R.id.signup_webview)).getLastLoadedUrl());

        // Log out: asked first; Cancel keeps the user
        assertEquals("Log out", label(settings, R.id.btn_settingsFragment_login));
        // Cancel first: the label and the logged-in flag must both stay as they were.
        logOutDialogButton(settings, R.id.alert_dialog_negative_button);
        assertEquals("Log out", label(settings, R.id.btn_settingsFragment_login));
        // The false default means a missing key would count as logged out, so this assert needs
        // the key actually stored as true.
        assertTrue(OlderAccount.prefs().getBoolean("PREFS_IS_LOGGED_IN", false));
        // Confirming must clear every piece of sign-in state checked below.
        logOutDialogButton(settings, R.id.alert_dialog_positive_button);

        assertEquals("Log in", label(settings, R.id.btn_settingsFragment_login));
        assertFalse(OlderAccount.prefs().getBoolean("PREFS_IS_LOGGED_IN", false));
        // The null defaults accept either a removed key or a stored null.
        assertNull(OlderAccount.prefs().getString("PREFS_ACCESS_TOKEN", null));
        assertNull(OlderAccount.prefs().getString("PREFS_CURRENT_PLAN_LINK", null));
        assertNull(PlanHelper.getPhases(Host.app()));
        assertEquals(0, userGear());
    }

    @Test
    public void logOutLeavesThePromotedProductTheUserOwnedOnTheGearScreen() throws Exception {
        OlderAccount account = OlderAccount.withPlan(0);
        OlderAccount.send("POST", "my/gear", account.token, new JSONObject().put("gear",
                new JSONObject().put("name", "Tempo Racer").put("product_link", "products/5")));
        account.signIn();
        Activity settings = settingsFromHome();
        assertTrue(OlderAccount.await(() -> userGear() == 1));
        // In the first test, log out leaves no user gear rows, yet the gear screen must still list
        // this product by name.
        logOutDialogButton(settings, R.id.alert_dialog_positive_button);

        Activity gear = Host.launch(new Intent(Host.app(), GearActivity.class));
        assertTrue(Host.texts(gear.findViewById(R.id.gear_listview)).contains("Tempo Racer"));
    }

    @Test
    public void signedOutFeedbackShowsTheSitesPageAndLogInOpensTheLoginScreen() throws Exception {
        // No account is created, so Settings opens signed out.
        Activity settings = settingsFromHome();
        // Waits until the app has stored PREFS_FEEDBACK_ENDPOINT, so the feedback click runs with
        // it present.
        assertTrue(OlderAccount.await(() -> OlderAccount.prefs().contains("PREFS_FEEDBACK_ENDPOINT")));

        settings.findViewById(R.id.btn_settingsFragment_feedback).performClick();
        Activity feedback = Host.launch(shadowOf(Host.app()).getNextStartedActivity());
        // The signed-out page is the API base plus "feedback", not a per-user page.
        assertEquals(OlderAccount.API + "feedback", shadowOf((WebView) feedback.findViewById(R.id.signup_webview)).getLastLoadedUrl());

        assertEquals("Log in", label(settings, R.id.btn_settingsFragment_login));
        settings.findViewById(R.id.btn_settingsFragment_login).performClick();
        // Signed out, the same button starts LoginActivity directly instead of showing the
        // confirmation dialog; the start is only recorded, so the class name is compared.
        assertEquals(LoginActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateOpensTheStoreOrElseItsWebPageAndShareNeedsAnApp() throws Exception {
        Activity settings = settingsFromHome();
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves. With only the browser installed, the store-scheme intent cannot start
        // and the app has to fall back to the https page.
        shadowOf(Host.app()).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        installApp("browser", web);

        // No store app: the store's web page
        settings.findViewById(R.id.btn_settingsFragment_rateApp).performClick();
        // Only the https filter matches here, so the web page of the store listing is what gets
        // started.
        assertEquals("https://play.google.com/store/apps/details?id=com.telvedex.myasics",
                shadowOf(Host.app()).getNextStartedActivity().getDataString());
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        // Once an app handles the market scheme, the same click must start the store intent rather
        // than fall back.
        installApp("store", market);
        settings.findViewById(R.id.btn_settingsFragment_rateApp).performClick();
        assertEquals("market://details?id=com.telvedex.myasics", shadowOf(Host.app()).getNextStartedActivity().getDataString());

        // Share: nothing to share with, then Android's chooser of the apps that take text
        shadowOf(Host.app()).checkActivities(false);
        settings.findViewById(R.id.btn_settingsFragment_shareApp).performClick();
        assertEquals("No app on this phone can do that.", ShadowToast.getTextOfLatestToast());
        IntentFilter text = new IntentFilter(Intent.ACTION_SEND);
        text.addCategory(Intent.CATEGORY_DEFAULT);
        text.addDataType("text/plain");
        installApp("messages", text);
        settings.findViewById(R.id.btn_settingsFragment_shareApp).performClick();
        // After the messaging app is installed, the app starts a chooser, not the share intent
        // itself.
        Intent chooser = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT; the subject and text are read
        // from that inner intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Try Run Coach", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I train with Run Coach. Get it here: https://play.google.com/store/apps/details?id=com.telvedex.myasics",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
