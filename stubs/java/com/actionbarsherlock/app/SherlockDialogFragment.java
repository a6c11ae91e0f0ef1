/* Stand-in for ActionBarSherlock's SherlockDialogFragment (not served): a support-v4 DialogFragment that knows its activity as the library's activity. */
package com.actionbarsherlock.app;

import android.support.v4.app.DialogFragment;

public class SherlockDialogFragment extends DialogFragment {

    /**
     * Casts on every call, where the library checks the activity in onAttach and throws
     * IllegalStateException.
     */
    public SherlockFragmentActivity getSherlockActivity() {
        return (SherlockFragmentActivity) getActivity();
    }
}
