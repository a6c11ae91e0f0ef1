package com.telvedex.myasics.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvavik.utils.ApplicoLogger;
import com.telvedex.myasics.R;
import com.telvedex.myasics.activity.phone.LoginActivity;
import com.telvedex.myasics.dialog.DialogListener;
import com.telvedex.myasics.helper.GearHelper;
import com.telvedex.myasics.helper.PlanHelper;
import com.telvedex.myasics.service.AsicsService;
import com.telvedex.myasics.utils.Constants;
import com.telvedex.myasics.utils.DefaultResultReceiver;
import com.telvedex.myasics.utils.Utility;
import com.telvedex.myasics.view.StyleableButton;

import org.holoeverywhere.widget.Toast;

/**
 * View settings for the user.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener, DefaultResultReceiver.Callbacks,
        DialogListener {

    /**
     * Log tag to be used for logging.
     */
    public static final String LOG_TAG = SettingsFragment.class.getSimpleName();

    /**
     * Name of this application
     */
    public static String APP_NAME;

    /**
     * Package name of this application
     */
    public static String PACKAGE_NAME;

    /**
     * Logout login button.
     */
    private StyleableButton mLoginButton;

    /**
     * Rate app button.
     */
    private StyleableButton mRateButton;

    /**
     * Share share app.
     */
    private StyleableButton mShareButton;

    /**
     * Feedback button.
     */
    private StyleableButton mFeedbackButton;

    /**
     * Shared preferences.
     */
    private SharedPreferences mPrefs;

    /**
     * Root view associated with this fragment.
     */
    private View mRootView;

    /**
     * Feedback URL to use based on if the user is logged in or not.
     */
    private String mFeedbackUrl;

    private DefaultResultReceiver mResultReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAnalyticsTag = LOG_TAG;

        mPrefs = getSherlockActivity().getSharedPreferences("com.telvedex.myasics", Activity.MODE_PRIVATE);

        // The Handler on the main looper makes service results arrive on the UI thread.
        mResultReceiver = new DefaultResultReceiver(new Handler(getSherlockActivity().getMainLooper()));
        mResultReceiver.setReceiver(this);

        // These static fields are filled on each onCreate and later read by the rate and share
        // actions to build store links and share text.
        PACKAGE_NAME = getSherlockActivity().getApplicationContext().getPackageName();
        APP_NAME = getSherlockActivity().getString(R.string.app_name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the layout is not attached to container here; the framework
        // adds the returned view itself.
        mRootView = inflater.inflate(R.layout.fragment_settings, container, false);

        mLoginButton = (StyleableButton) mRootView.findViewById(R.id.btn_settingsFragment_login);
        mLoginButton.setOnClickListener(this);

        mRateButton = (StyleableButton) mRootView.findViewById(R.id.btn_settingsFragment_rateApp);
        mRateButton.setOnClickListener(this);

        mShareButton = (StyleableButton) mRootView.findViewById(R.id.btn_settingsFragment_shareApp);
        mShareButton.setOnClickListener(this);

        mFeedbackButton = (StyleableButton) mRootView.findViewById(R.id.btn_settingsFragment_feedback);
        mFeedbackButton.setOnClickListener(this);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The button label is refreshed on every resume, so it matches the login state after
        // returning from LoginActivity.
        if (mPrefs.getBoolean("PREFS_IS_LOGGED_IN", false)) {
            mLoginButton.setText(getString(R.string.btn_settingsFragment_logout));
        } else {
            mLoginButton.setText(getString(R.string.btn_settingsFragment_login));
        }
    }

    @Override
    public void onClick(View clickedView) {
        switch (clickedView.getId()) {
            case R.id.btn_settingsFragment_login:
                // Logging out asks for confirmation first; the logout itself runs only from
                // onDialogButtonClicked with the positive button.
                if (mPrefs.getBoolean("PREFS_IS_LOGGED_IN", false)) {
                    showTwoButtonAlertDialog(R.string.dialog_title_logout_areYouSure,
                            R.string.dialog_message_logout_areYouSure, R.string.cancel,
                            R.string.dialog_button_logout, Utility.DIALOG_TYPE.LOGOUT_CONFIRM);
                } else {
                    performLogin();
                }
                break;

            case R.id.btn_settingsFragment_rateApp:
                performRateApp();
                break;

            case R.id.btn_settingsFragment_shareApp:
                performShareApp();
                break;

            case R.id.btn_settingsFragment_feedback:
                performFeedback();
                break;

            default:
                ApplicoLogger.w(LOG_TAG, "No onClick() handler found for " + clickedView.toString());
                break;
        }
    }

    /**
     * Start an intent to bring up the play store for rating this app. If play store is not available bring up the
     * web browser with the web URL for rating this app.
     */
    private void performRateApp() {
        try {
            // If the store link cannot be opened, ActivityNotFoundException is thrown and the
            // website link is tried instead; a failure there is not caught.
            getSherlockActivity().startActivity(
                    new Intent("android.intent.action.VIEW", Uri.parse(Constants.URL_PRODUCTLINK_ANDROID_APPEND_START
                            + SettingsFragment.PACKAGE_NAME)));
        } catch (ActivityNotFoundException anfe) {
            getSherlockActivity().startActivity(
                    new Intent("android.intent.action.VIEW", Uri.parse(Constants.URL_PRODUCTLINK_WEBSITE_APPEND_START
                            + SettingsFragment.PACKAGE_NAME)));
        }
    }

    /**
     * Start an intent to allow user to share this app via apps installed on their phone.
     */
    private void performShareApp() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(this.getString(R.string.shareText_subject),
                SettingsFragment.APP_NAME));
        shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(this.getString(R.string.shareText_body),
                SettingsFragment.APP_NAME, Constants.URL_PRODUCTLINK_WEBSITE_APPEND_START
                        + SettingsFragment.PACKAGE_NAME));
        // The chooser is shown only when at least one app can handle the share intent; otherwise a
        // toast reports it.
        if (shareIntent.resolveActivity(getSherlockActivity().getPackageManager()) != null) {
            getSherlockActivity().startActivity(
                    Intent.createChooser(shareIntent, String.format(this.getString(R.string.shareText_chooserTitle),
                            SettingsFragment.APP_NAME)));
        } else {
            Toast.makeText(getSherlockActivity(), R.string.generic_appNotAvailable, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Start an intent to provide feedback. If there is an application that can handle this intent it shall be
     * started and feedback can be provided. If there is no application available that can handle this intent
     * display an error to the user.
     */
    private void performFeedback() {
        Intent feedbackIntent = new Intent("android.intent.action.VIEW");
        // A logged-in user gets the saved PREFS_FEEDBACK_URL and a guest gets
        // PREFS_FEEDBACK_ENDPOINT; both use the same default when the key is absent.
        if (mPrefs.getBoolean("PREFS_IS_LOGGED_IN", false)) {
            mFeedbackUrl = mPrefs.getString("PREFS_FEEDBACK_URL", "http://feedback.runapp.example/feedback.mobi");
        } else {
            mFeedbackUrl = mPrefs.getString("PREFS_FEEDBACK_ENDPOINT", "http://feedback.runapp.example/feedback.mobi");
        }
        feedbackIntent.setData(Uri.parse(mFeedbackUrl));
        // Checking for a handler first avoids ActivityNotFoundException when no app can open the
        // URL.
        if (feedbackIntent.resolveActivity(getSherlockActivity().getPackageManager()) != null) {
            getSherlockActivity().startActivity(feedbackIntent);
        } else {
            Toast.makeText(getSherlockActivity(), R.string.generic_appNotAvailable, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Start the login activity for the user so they can login.
     */
    private void performLogin() {
        getSherlockActivity().startActivity(new Intent(getSherlockActivity(), LoginActivity.class));
    }

    /**
     * Clear all user preferences to essentially log the user out of the app.
     */
    private void performLogout() {
        // Saved preferences and unsynced runs are cleared before plans and gear, so the login flag
        // is already reset when the service starts.
        Utility.clearUserPreferences(getSherlockActivity());
        Utility.clearUnsyncedRuns(getSherlockActivity());

        // Clear the user's plan and messages
        PlanHelper.deletePlan(getSherlockActivity().getApplicationContext());
        PlanHelper.deletePlanMessages(getSherlockActivity().getApplicationContext());

        // Clear the user's gear
        GearHelper.removeUserGear(getSherlockActivity());

        // Initiate service to get the user back to a base account if not already there.
        Intent intent = new Intent(getSherlockActivity(), AsicsService.class);
        intent.setAction("com.telvedex.myasics.ACTION_GET_BASE");
        // The receiver is passed so the service can report back; onReceiveResult currently ignores
        // the result.
        intent.putExtra("EXTRA_RESULT_RECEIVER", mResultReceiver);
        getSherlockActivity().startService(intent);

        // The label is set here because onResume does not run again after the dialog closes.
        mLoginButton.setText(getString(R.string.btn_settingsFragment_login));
    }

    @Override
    public void onDialogButtonClicked(int whichButton, Utility.DIALOG_TYPE dialogType) {
        switch (dialogType) {
            // Only LOGOUT_CONFIRM dialogs are handled; a negative press does nothing, and any
            // other button or dialog type is only logged.
            case LOGOUT_CONFIRM:
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        performLogout();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    default:
                        ApplicoLogger.e(LOG_TAG, "onDialogButtonClicked(): Default case reached within"
                                + " logout confirm case");
                }
                break;
            default:
                ApplicoLogger.e(LOG_TAG, "onDialogButtonClicked(): Default case reached");
        }
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {

    }
}
