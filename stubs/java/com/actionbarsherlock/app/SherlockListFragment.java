/* Stand-in for ActionBarSherlock's SherlockListFragment (not served): a support-v4 ListFragment that knows its activity as the library's activity. */
package com.actionbarsherlock.app;

import android.support.v4.app.ListFragment;

public class SherlockListFragment extends ListFragment {

    /**
     * Casts on every call, where the library checks the activity in onAttach and throws
     * IllegalStateException.
     */
    public SherlockFragmentActivity getSherlockActivity() {
        return (SherlockFragmentActivity) getActivity();
    }
}
