/*
 * Keeps one process-wide dialog reference: showSpinner replaces it, and closeSpinner dismisses it
 * and forgets it. Both methods touch a Dialog, so callers run them on the main thread;
 * ActivityAddGear posts its close through a Handler for this reason.
 */
package com.zallavex.library;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * One modal spinner for the whole app. It blocks the screen while a request runs; the screen
 * closes it when the request's result arrives.
 */
public class LoadingSpinnerManager {

    private static LoadingSpinnerManager sharedInstance;

    private ProgressDialog spinner;

    private LoadingSpinnerManager() {
    }

    public static synchronized LoadingSpinnerManager sharedInstance() {
        // Lazy creation under the class lock, so concurrent first calls get one instance.
        if (sharedInstance == null) {
            sharedInstance = new LoadingSpinnerManager();
        }
        return sharedInstance;
    }

    /**
     * Shows the spinner over activity. A spinner still open from before is closed first, so at
     * most one is ever shown. The user cannot dismiss it.
     */
    public void showSpinner(Activity activity) {
        closeSpinner();

        spinner = new ProgressDialog(activity);
        spinner.setIndeterminate(true);
        spinner.setCancelable(false);
        spinner.setCanceledOnTouchOutside(false);
        spinner.show();
    }

    /** Closes the spinner if one is shown. */
    public void closeSpinner() {
        if (spinner != null) {
            if (spinner.isShowing()) {
                spinner.dismiss();
            }
            // Cleared even when it is not showing, so a second close does nothing.
            spinner = null;
        }
    }
}
