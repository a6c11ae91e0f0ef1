/*
 * Tests for the gear screen. These cover searching the catalog, adding catalog products and custom
 * gear, picking gear for the next run, promoted products, and deleting by swipe, both signed in
 * and signed out. start() launches the app and waits until the gear content provider holds the
 * expected catalog. logIn and OlderAccounts sign a user in, and serverGear reads the user's gear
 * back from the server. The helpers find rows by their visible name, drive the search action view,
 * and send raw touch events. Each check then lets main-looper time pass so list updates and
 * animations settle before the text is read.
 */
package com.telvedex.myasics.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.telvedex.data.objects.GearProfile;
import com.telvedex.data.resolver.GearColumns;
import com.telvedex.myasics.AppTestRunner;
import com.telvedex.myasics.Host;
import com.telvedex.myasics.OlderAccounts;
import com.telvedex.myasics.R;
import com.telvedex.myasics.activity.phone.GearActivity;
import com.telvedex.myasics.activity.phone.LoginActivity;
import com.telvedex.myasics.activity.phone.SplashActivity;
import com.telvedex.myasics.utils.PropertiesUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The gear screen (search, promoted and custom gear, selection, swipe to delete). */
@RunWith(AppTestRunner.class)
public class GearFragmentTest {

    /** The app's start, until its launch fetches have stored the product catalog. */
    static void start() throws Exception {
        // The test continues only once exactly 9 products sit in the gear provider. Searches
        // before that could miss catalog items.
        Host.launch(new Intent(Host.app(), SplashActivity.class));
        assertTrue(Host.await(() -> storedProducts() == 9));
    }

    private static int storedProducts() {
        // The provider authority is read from the app's properties, so the query reaches the app's
        // own provider. Try-with-resources closes the cursor.
        try (android.database.Cursor rows = Host.app().getContentResolver().query(
                GearColumns.getCONTENT_URI(PropertiesUtil.getProperty(Host.app(), "app.authority")), null, null, null, null)) {
            return rows.getCount();
        }
    }

    /** Logs in on the login screen as the user does. */
    static void logIn(String email) throws Exception {
        // Uses the password every test account here is created with. The login screen is finished
        // once the login flag is set, so it does not stay over later screens.
        Activity login = Host.launch(new Intent(Host.app(), LoginActivity.class));
        ((TextView) login.findViewById(R.id.edttxt_loginFragment_email)).setText(email);
        ((TextView) login.findViewById(R.id.edttxt_loginFragment_password)).setText("secret1");
        login.findViewById(R.id.btn_loginFragment_login).performClick();
        assertTrue(Host.await(() -> Host.app().getSharedPreferences("com.telvedex.myasics", 0).getBoolean("PREFS_IS_LOGGED_IN", false)));
        login.finish();
    }

    static String token() {
        // The empty default means that, signed out, requests go without a token.
        return Host.app().getSharedPreferences("com.telvedex.myasics", 0).getString("PREFS_ACCESS_TOKEN", "");
    }

    /** The names of the user's gear on the server. */
    static List<String> serverGear() {
        List<String> names = new ArrayList<String>();
        try {
            // Checked exceptions are rethrown unchecked, so this can be called inside the await
            // conditions without handling. Names keep the server's order, which the list-equality
            // checks rely on.
            JSONArray gear = new JSONObject(OlderAccounts.call("GET", "my/gear", token(), null)).getJSONArray("gear");
            for (int i = 0; i < gear.length(); i++) {
                names.add(gear.getJSONObject(i).getString("name"));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    private static void layOut() {
        // Lets 100 ms of main-looper time pass so posted layout and filter work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static MenuItem search(Activity gear) {
        // The search item comes from the options menu as the shadow recorded it. Expanding it
        // opens the search field before any query is typed.
        MenuItem search = shadowOf(gear).getOptionsMenu().findItem(R.id.menuItem_search);
        search.expandActionView();
        Host.idle();
        return search;
    }

    /** Types the text into the search field; the search results. */
    private static ListView type(Activity gear, MenuItem search, String text) {
        ((SearchView) search.getActionView()).setQuery(text, false);
        layOut();
        return gear.findViewById(R.id.gear_search_listview);
    }

    /** Waits until the view shows all the texts. */
    private static boolean shows(View view, String... texts) throws Exception {
        // Each poll lets 100 ms pass before reading texts, so results filtered in the background
        // can appear between checks.
        return Host.await(() -> {
            layOut();
            return Host.texts(view).containsAll(List.of(texts));
        });
    }

    /** The gear row (its touch surface) whose name reads so, or null. */
    static View row(View view, String name) {
        // The match is the name text view, and its parent is returned because the row's touch
        // handling and selection mark live there. Only visible names count, and the first match in
        // depth-first order wins.
        if (view.getId() == R.id.gear_name && view.isShown() && name.equals(((TextView) view).getText().toString())) {
            return (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean checked(Activity gear, String name) {
        // Fails with a null pointer error if no visible row has that name.
        return row(gear.findViewById(R.id.gear_listview), name).findViewById(R.id.gear_selected).getVisibility() == View.VISIBLE;
    }

    /** A finger on the row: a swipe across most of it, or a tap. */
    private static void touch(View layer, boolean swipe) {
        long t = SystemClock.uptimeMillis();
        // A swipe ends at 80% of the row's width, passing its midpoint on the way. A 500 px row
        // moves 10→200→400. A tap lifts at x=10, where it went down.
        float to = swipe ? layer.getWidth() * 0.8f : 10;
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        if (swipe) {
            layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to / 2, 10, 0));
            layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, to, 10, 0));
        }
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, to, 10, 0));
        // One second passes after the gesture so the swipe or tap animation and its effects
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static List<String> list(Activity gear) {
        return Host.texts(gear.findViewById(R.id.gear_listview));
    }

    @Test
    public void gearFromSearchAndCustomGearReachTheServerAndASwipeDeletesIt() throws Exception {
        OlderAccounts.signUp("gear-owner@example.com", "secret1");
        start();
        logIn("gear-owner@example.com");
        Activity gear = Host.launch(new Intent(Host.app(), GearActivity.class));
        // Signed in with no own gear, the list shows the empty hint, the "New gear" entry and a
        // promoted product.
        assertTrue(list(gear).toString(), list(gear).containsAll(List.of("You have no gear yet. Search to add some.", "New gear", "Road Runner 5")));

        MenuItem search = search(gear);
        ListView results = type(gear, search, "Long");
        assertTrue(shows(results, "Long Haul 9"));
        // Clicks the result at position 1, with 1 also passed as the id. The server must then hold
        // exactly this one item.
        results.performItemClick(results.getChildAt(1), 1, 1);
        assertTrue(Host.await(() -> serverGear().equals(List.of("Long Haul 9"))));

        search(gear);
        results = type(gear, search, "Spikes");
        assertTrue(shows(results, "No gear found", "Spikes"));
        // The last result row adds the typed text as custom gear, even when the catalog finds
        // nothing.
        results.getChildAt(results.getChildCount() - 1).performClick();
        assertTrue(Host.await(() -> serverGear().equals(List.of("Long Haul 9", "Spikes"))));
        assertTrue(Host.await(() -> row(gear.getWindow().getDecorView(), "Spikes") != null));
        layOut();
        // Both newly added items start out picked for the next run.
        assertTrue(checked(gear, "Long Haul 9"));
        assertTrue(checked(gear, "Spikes"));

        View spikes = row(gear.findViewById(R.id.gear_listview), "Spikes");
        touch(spikes, true);
        // The swipe hides the row's surface, uncovering the delete button in the parent behind it.
        assertEquals(View.INVISIBLE, spikes.getVisibility());
        ((View) spikes.getParent()).findViewById(R.id.gear_delete).performClick();
        assertTrue(Host.await(() -> serverGear().equals(List.of("Long Haul 9"))));
        layOut();
        assertFalse(list(gear).contains("Spikes"));

        // Gear of a catalog product, deleted, leaves the product to be found again with its details
        View longHaul = row(gear.findViewById(R.id.gear_listview), "Long Haul 9");
        touch(longHaul, true);
        ((View) longHaul.getParent()).findViewById(R.id.gear_delete).performClick();
        assertTrue(Host.await(() -> serverGear().isEmpty()));
        results = type(gear, search(gear), "Long");
        assertTrue(shows(results, "Long Haul 9"));
        // After deleting the catalog gear, the catalog search must again show "Long Haul 9" twice,
        // and the items at positions 1 and 2 keep their catalog details: the small image URL and a
        // one-letter gender.
        assertEquals(Host.texts(results).toString(), 2, Collections.frequency(Host.texts(results), "Long Haul 9"));
        for (int i = 1; i <= 2; i++) {
            GearProfile found = (GearProfile) results.getItemAtPosition(i);
            assertTrue(found.getImageSmallUrl(), found.getImageSmallUrl().endsWith("/small.png") && found.getGearGender().length() == 1);
        }
    }

    @Test
    public void signedOutGearIsKeptOnTheDevice() throws Exception {
        start();
        Activity gear = Host.launch(new Intent(Host.app(), GearActivity.class));
        // On the first open while signed out, a dialog warns that gear stays on the device. After
        // dismissing it, reopening the screen shows no dialog.
        DialogFragment warning = dialog(gear);
        assertTrue(Host.texts(warning.getDialog().getWindow().getDecorView()).contains("Log in to keep your gear in your account."));
        warning.dismiss();
        gear.finish();
        gear = Host.launch(new Intent(Host.app(), GearActivity.class));
        assertNull(dialog(gear));

        MenuItem search = search(gear);
        ListView results = type(gear, search, "Ol");
        // With "Ol" typed, the results list stays gone, while the full "Old shoes" brings it up.
        assertEquals(View.GONE, results.getVisibility());
        results = type(gear, search, "Old shoes");
        assertTrue(shows(results, "Old shoes"));
        results.getChildAt(results.getChildCount() - 1).performClick();
        Activity screen = gear;
        // The lambda needs an effectively final copy of the screen variable, which was reassigned
        // above.
        assertTrue(Host.await(() -> row(screen.findViewById(R.id.gear_listview), "Old shoes") != null));
        layOut();
        assertTrue(checked(gear, "Old shoes"));

        View promoted = row(gear.findViewById(R.id.gear_listview), "Tempo Racer");
        assertNotNull(list(gear).toString(), promoted);
        promoted.performClick();
        // Tapping a promoted product hides its promoted row. The product must then appear among
        // the gear, before "New gear", and picked.
        assertEquals(View.GONE, promoted.getVisibility());
        // ... and the product is now among the gear for the next run, above the new gear
        assertTrue(Host.await(() -> list(screen).indexOf("Tempo Racer") >= 0 && list(screen).indexOf("Tempo Racer") < list(screen).indexOf("New gear")));
        assertTrue(checked(gear, "Tempo Racer"));

        // A tap on the own gear takes it off the next run, and the list says so
        touch(row(gear.findViewById(R.id.gear_listview), "Old shoes"), false);
        assertTrue(Host.await(() -> !checked(screen, "Old shoes")));
    }

    @Test
    public void searchFindsTheCatalogsUnisexGearAndNamesTheGenderOfTheRest() throws Exception {
        start();
        Activity gear = Host.launch(new Intent(Host.app(), GearActivity.class));
        assertTrue(list(gear).toString(), list(gear).contains("Tempo Racer"));
        MenuItem search = search(gear);
        assertTrue(shows(type(gear, search, "Cap"), "Running Cap"));
        // A query matching gender variants lists each with (M) or (W), while the single unisex cap
        // shows its bare name.
        assertTrue(shows(type(gear, search, "Long Haul"), "Long Haul 9 (M)", "Long Haul 9 (W)"));
    }

    /**
     * Unlike SignedInUser.dialog, this looks for no tag and does not idle first. It returns the
     * first dialog fragment whose dialog is showing, or null.
     */
    static DialogFragment dialog(Activity activity) {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                return (DialogFragment) fragment;
            }
        }
        return null;
    }
}
