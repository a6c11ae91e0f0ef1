/*
 * Stand-in for ActionBarSherlock's SherlockFragmentActivity (not served): a support-v4
 * FragmentActivity whose action bar is the library's ActionBar over the platform's, and whose
 * platform options menu item selections reach the library-typed onOptionsItemSelected.
 */
package com.actionbarsherlock.app;

import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.internal.MenuItemWrapper;
import com.actionbarsherlock.view.MenuItem;

public class SherlockFragmentActivity extends FragmentActivity {

    private ActionBar mActionBar;

    /** Made on first use, so a window feature can still be requested in onCreate before it. */
    public ActionBar getSupportActionBar() {
        if (mActionBar == null) {
            mActionBar = new ActionBar(this);
        }
        return mActionBar;
    }

    @Override
    public final boolean onOptionsItemSelected(android.view.MenuItem item) {
        return onOptionsItemSelected(new MenuItemWrapper(item));
    }

    /**
     * Only selection is forwarded; the library also has Menu-typed onCreateOptionsMenu and
     * onPrepareOptionsMenu on the activity.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
