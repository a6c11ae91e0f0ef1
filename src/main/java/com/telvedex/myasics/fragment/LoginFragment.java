/*
 * Drives the sign-in screen. It validates the email and password fields, then runs a chain of
 * AsicsService requests. Each request is an intent carrying a request code and the shared
 * mResultReceiver, and onReceiveResult is the single entry point that decides the next step. The
 * order is base links (code 0, only when none are stored), access token (1), user (2), then gear
 * (5). While the chain runs, the form is disabled and a non-cancelable progress dialog is shown
 * until the failure or success helper ends it. The password field also has a touchable right-hand
 * icon that opens the reset-password dialog.
 */
package com.telvedex.myasics.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.obvavik.utils.ApplicoLogger;
import com.obvavik.utils.TextValidation;
import com.telvedex.myasics.R;
import com.telvedex.myasics.activity.phone.SignUpActivity;
import com.telvedex.myasics.dialog.DialogListener;
import com.telvedex.myasics.helper.GearHelper;
import com.telvedex.myasics.service.AsicsService;
import com.telvedex.myasics.utils.DefaultResultReceiver;
import com.telvedex.myasics.utils.UiUtil;
import com.telvedex.myasics.utils.Utility;
import com.telvedex.myasics.view.StyleableAutoCompleteTextView;
import com.telvedex.myasics.view.StyleableButton;
import com.telvedex.myasics.view.StyleableEditText;
import com.telvedex.myasics.view.StyleableTextView;

/**
 * One object receives button clicks, email suggestion picks, service replies, dialog button events
 * and raw touches on the password field, so all of them share the fields below.
 */
public class LoginFragment extends BaseFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, DefaultResultReceiver.Callbacks, DialogListener, View.OnTouchListener {

    private static final String LOG_TAG = LoginFragment.class.getSimpleName();

    /**
     * ********************************************* UI Variables *******************************************
     */
    private StyleableTextView mPromptText;
    /**
     * Created in onAttach with the host activity and made non-cancelable, so only
     * updateUiOnLoginFailed and updateUiOnLoginSuccess close it.
     */
    private ProgressDialog mLoginProgressDialog;

    private String mDialogLoggingInString;

    // Widget Buttons
    private StyleableButton mSignUpButton;
    private StyleableButton mLoginButton;

    // Data Bound Text Fields
    private StyleableEditText mPasswordField;
    private StyleableAutoCompleteTextView mEmailField;

    /**
     * ********************************************* Non UI Variables *******************************************
     */
    private SharedPreferences mPrefs;
    private Context mContext;
    private View mRootView;

    /**
     * The two images of the password field's right-hand icon; onTouch swaps between them and uses
     * their intrinsic width to locate the icon's hit area.
     */
    private Drawable mForgotPasswordDrawableNormal;
    private Drawable mForgotPasswordDrawablePressed;

    /**
     * ********************************************* Services *******************************************
     */
    private DefaultResultReceiver mResultReceiver;

    /**
     * Builds the non-view state before onCreateView runs: preferences, the result receiver and the
     * progress dialog.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Set context
        mContext = activity.getApplicationContext();
        // The "com.telvedex.myasics" preferences file holds PREFS_RUNS_LINK and PREFS_IS_LOGGED_IN,
        // which are read and written below.
        mPrefs = getSherlockActivity().getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);

        // Result Receiver for requests
        mResultReceiver = new DefaultResultReceiver(new Handler(activity.getMainLooper()));
        // The receiver's Handler is bound to the main looper, so service replies reach
        // onReceiveResult on the UI thread; registering this fragment is what routes them here.
        mResultReceiver.setReceiver(this);

        // Dialog Initialization
        mLoginProgressDialog = new ProgressDialog(activity);
        // Neither the back key nor an outside touch can close the dialog, so it stays up until a
        // reply leads to one of the update helpers.
        mLoginProgressDialog.setCanceledOnTouchOutside(false);
        mLoginProgressDialog.setCancelable(false);
        mDialogLoggingInString = getSherlockActivity().getString(R.string.progress_loading_loggingIn);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAnalyticsTag = LOG_TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Asks for the keyboard to stay hidden when this window takes focus, until the user taps a
        // field.
        getSherlockActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mRootView = inflater.inflate(R.layout.fragment_login, null);

        // Inflate Drawables
        mForgotPasswordDrawableNormal = getResources().getDrawable(R.drawable.ic_action_help_normal);
        mForgotPasswordDrawablePressed = getResources().getDrawable(R.drawable.ic_action_help_pressed);

        // Initialize Buttons
        mLoginButton = (StyleableButton) mRootView.findViewById(R.id.btn_loginFragment_login);
        mSignUpButton = (StyleableButton) mRootView.findViewById(R.id.btn_loginFragment_signup);

        // Initialize Text Fields
        mEmailField = (StyleableAutoCompleteTextView) mRootView.findViewById(R.id.edttxt_loginFragment_email);
        // Picking a suggested address fires onItemClick, which moves focus to the password field.
        mEmailField.setAdapter(UiUtil.getEmailAddressAdapter(getSherlockActivity()));
        mEmailField.setOnItemClickListener(this);
        mPasswordField = (StyleableEditText) mRootView.findViewById(R.id.edttxt_loginFragment_password);
        // Touches on the password field go to onTouch, which watches for presses on the
        // forgot-password icon.
        mPasswordField.setOnTouchListener(this);

        // Initialize Prompt
        mPromptText = (StyleableTextView) mRootView.findViewById(R.id.txt_loginFragment_accountPrompt);
        // The launching intent decides whether the account prompt shows, and a missing extra reads
        // as false. INVISIBLE rather than GONE keeps the prompt's space in the layout.
        if (getSherlockActivity().getIntent().getBooleanExtra("INTENT_EXTRA_BOOLEAN_UI_SHOW_PROMPT", false) == true) {
            mPromptText.setVisibility(View.VISIBLE);
        } else {
            mPromptText.setVisibility(View.INVISIBLE);
        }

        // Set Listeners
        mLoginButton.setOnClickListener(this);
        mSignUpButton.setOnClickListener(this);

        return mRootView;
    }

    @Override
    public void onClick(View clickedView) {
        // Hide Keyboard
        InputMethodManager mgr = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes the keyboard for both buttons; the password field only supplies the window token.
        mgr.hideSoftInputFromWindow(mPasswordField.getWindowToken(), 0);
        switch (clickedView.getId()) {
            case R.id.btn_loginFragment_login:
                // Nothing is sent to the service unless every check passes, and only the first
                // failing check is reported.
                if (validateLogin()) {
                    performLogin();
                }
                break;
            case R.id.btn_loginFragment_signup:
                performSignUp();
                break;
        }
    }

    /**
     * ********************************************* Validate Login ******************************************************
     */
    private boolean validateLogin() {

        // Checks run in order and stop at the first failure, which sets an error on its field and
        // focuses it. The order is empty email, malformed email, empty password, then a password
        // under 6 characters. All checks use trimmed text, so " abc12 " trims to "abc12", length
        // 5, and fails the last check.
        boolean result = false;

        // Verify Email is not empty
        if (mEmailField.getText() == null || TextUtils.isEmpty(mEmailField.getText().toString().trim())) {
            mEmailField.setError(mContext.getString(R.string.error_login_emptyEmail));
            mEmailField.requestFocus();
        }
        // Verify email is valid
        else if (!TextValidation.isValidEmail(mEmailField.getText().toString().trim())) {
            mEmailField.setError(mContext.getString(R.string.error_login_invalidEmail));
            mEmailField.requestFocus();
        }

        // Validate password is not empty
        else if (mPasswordField.getText() == null || TextUtils.isEmpty(mPasswordField.getText().toString().trim())) {
            mPasswordField.setError(mContext.getString(R.string.error_login_emptyPassword));
            mPasswordField.requestFocus();
        }

        // Validate password length is valid
        else if (mPasswordField.getText().toString().trim().length() < 6) {
            mPasswordField.setError(mContext.getString(R.string.error_login_shortPassword));
            mPasswordField.requestFocus();
        } else {
            result = true;
        }

        return result;
    }

    /* ********************************************* Perform Login ***************************************************** */
    private void performLogin() {
        // Disables the form and shows the progress dialog before any request is sent.
        updateUiOnLoginStart();
        // An empty or missing PREFS_RUNS_LINK means the base links are not stored, so the chain
        // starts with request code 0 and onReceiveResult calls getToken when it succeeds.
        // Otherwise it goes straight to the token request.
        if (mPrefs.getString("PREFS_RUNS_LINK", "").length() == 0) {
            Intent intent = new Intent(getSherlockActivity(), AsicsService.class);
            intent.setAction("com.telvedex.myasics.ACTION_GET_BASE");
            intent.putExtra("EXTRA_REQUEST_CODE", 0);
            intent.putExtra("EXTRA_RESULT_RECEIVER", mResultReceiver);
            getSherlockActivity().startService(intent);
        } else {
            getToken();
        }
    }

    /* ********************************************* Sign Up ************************************************************* */
    private void performSignUp() {
        // Started on the host activity with request code 10, so the sign-up result goes to the
        // activity's onActivityResult, not this fragment's.
        getSherlockActivity().startActivityForResult(new Intent(getSherlockActivity(), SignUpActivity.class), 10);
    }

    /**
     * Third step of the chain, sent only after a token reply whose EXTRA_CODE is under 300. It
     * carries no credentials, only request code 2 and the receiver.
     */
    private void loginWithAccessCode() {
        Intent intent = new Intent(getSherlockActivity(), AsicsService.class);
        intent.setAction("com.telvedex.myasics.ACTION_GET_USER");
        intent.putExtra("EXTRA_REQUEST_CODE", 2);
        intent.putExtra("EXTRA_RESULT_RECEIVER", mResultReceiver);
        getSherlockActivity().startService(intent);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Replies can arrive after the fragment has detached; with no activity there is no UI to
        // update and no intent to start, so the reply is dropped.
        if (getSherlockActivity() == null) {
            return;
        }
        // Bundle.getInt returns 0 for an absent key, and 0 matches no case below, so such a reply
        // changes nothing.
        int errorResponse = resultData.getInt("EXTRA_ERROR_RESPONSE");
        String error_desc = resultData.getString("EXTRA_ERROR_MESSAGE");

        // EXTRA_ERROR_RESPONSE picks the branch. Values 2 and 3 are handled identically as
        // failures, and 1 means the data is usable. After a 1, resultCode picks the next step, and
        // its cases line up with the request codes this class sends.
        switch (errorResponse) {
            // Error response
            case 3:
                // A server message, when present, is shown as is; otherwise a generic error string
                // is used.
                if (error_desc != null) {
                    showSingleButtonAlertDialog(getString(R.string.account_settings_login_failed_title), error_desc,
                            getString(R.string.dismiss), Utility.DIALOG_TYPE.LOGIN_FAIL);
                } else {
                    showSingleButtonAlertDialog(R.string.account_settings_login_failed_title, R.string.error_exception,
                            R.string.dismiss, Utility.DIALOG_TYPE.LOGIN_FAIL);
                }
                updateUiOnLoginFailed();
                break;
            // Error response
            case 2:
                if (error_desc != null) {
                    showSingleButtonAlertDialog(getString(R.string.account_settings_login_failed_title), error_desc,
                            getString(R.string.dismiss), Utility.DIALOG_TYPE.LOGIN_FAIL);
                } else {
                    showSingleButtonAlertDialog(R.string.account_settings_login_failed_title, R.string.error_exception,
                            R.string.dismiss, Utility.DIALOG_TYPE.LOGIN_FAIL);
                }
                updateUiOnLoginFailed();
                break;
            // Valid Login Data
            case 1:
                switch (resultCode) {
                    case 0:
                        // Base links retrieved, request the access token
                        getToken();
                        break;
                    case 1: {
                        // Retrieve Result Code
                        int resultDataCode = resultData.getInt("EXTRA_CODE", 300);
                        ApplicoLogger.d("RESULT", String.valueOf(resultDataCode));
                        // Verify successful Retrieval
                        if (resultDataCode < 300) {
                            loginWithAccessCode();
                        } else {
                            showSingleButtonAlertDialog(R.string.account_settings_login_failed_title, R.string.error_exception,
                                    R.string.dismiss, Utility.DIALOG_TYPE.LOGIN_FAIL);
                            updateUiOnLoginFailed();
                        }
                        break;
                    }
                    case 2: {
                        // Retrieve Result Code
                        int resultDataCode = resultData.getInt("EXTRA_CODE", 300);
                        ApplicoLogger.d("RESULT", String.valueOf(resultDataCode));
                        // Verify successful Retrieval
                        if (resultDataCode < 300 || resultDataCode == 416) {
                            SharedPreferences.Editor edit = mPrefs.edit();
                            // Update Shared Prefs
                            edit.putBoolean("PREFS_IS_LOGGED_IN", true);
                            edit.commit();

                            // Clears stored gear before requesting the new user's gear with code
                            // 5; the inner switch has no case for 5.
                            GearHelper.resetUserGear(getSherlockActivity());
                            getGear();
                            updateUiOnLoginSuccess();
                        } else {
                            showSingleButtonAlertDialog(R.string.account_settings_login_failed_title, R.string.error_exception,
                                    R.string.dismiss, Utility.DIALOG_TYPE.LOGIN_FAIL);
                            updateUiOnLoginFailed();
                        }
                        break;
                    }
                    // Any other resultCode needs no action here.
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Sends the fields' text as typed, without the trimming used in validation, with grant type
     * "password" and request code 1. The reply's EXTRA_CODE decides whether the user request
     * follows.
     */
    private void getToken() {
        Intent mIntent = new Intent(getSherlockActivity(), AsicsService.class);
        mIntent.setAction("com.telvedex.myasics.ACTION_GET_ACCESS_TOKEN");
        mIntent.putExtra("EXTRA_USERNAME", mEmailField.getText().toString());
        mIntent.putExtra("EXTRA_PASSWORD", mPasswordField.getText().toString());
        mIntent.putExtra("EXTRA_GRANT_TYPE", "password");
        mIntent.putExtra("EXTRA_REQUEST_CODE", 1);
        mIntent.putExtra("EXTRA_RESULT_RECEIVER", mResultReceiver);
        getSherlockActivity().startService(mIntent);
    }

    /**
     * Last request of the chain, started just before the success dialog; no step waits on its
     * reply.
     */
    private void getGear() {
        Intent intent = new Intent(getSherlockActivity(), AsicsService.class);
        intent.setAction("com.telvedex.myasics.ACTION_GET_MY_GEAR");
        intent.putExtra("EXTRA_REQUEST_CODE", 5);
        intent.putExtra("EXTRA_RESULT_RECEIVER", mResultReceiver);
        getSherlockActivity().startService(intent);
    }

    /**
     * Only the positive button of the success dialog ends the screen, returning result code 20 to
     * whatever started the host activity. Failure dialogs leave the form as restored by
     * updateUiOnLoginFailed.
     */
    @Override
    public void onDialogButtonClicked(int whichButton, Utility.DIALOG_TYPE dialogType) {
        // LOGIN COMPLETE HANDLER
        if (dialogType.equals(Utility.DIALOG_TYPE.LOGIN_COMPLETE) && whichButton == DialogInterface.BUTTON_POSITIVE) {
            getSherlockActivity().setResult(20);
            getSherlockActivity().finish();
        }

        // LOGIN FAIL HANDLER
        if (dialogType.equals(Utility.DIALOG_TYPE.LOGIN_FAIL)) {
        }
    }

    @Override
    public void onCancel(Utility.DIALOG_TYPE dialogType) {

    }

    @Override
    public void onNumberPicked(String number, Utility.DIALOG_TYPE dialogType) {

    }

    /**
     * Reverses every change made by updateUiOnLoginStart so the user can edit and retry.
     * runOnUiThread runs the block at once when already on the UI thread and posts it otherwise.
     */
    private void updateUiOnLoginFailed() {
        getSherlockActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoginProgressDialog.dismiss();
                mLoginButton.setEnabled(true);
                mSignUpButton.setEnabled(true);
                mLoginButton.setText(getString(R.string.btn_loginFragment_login));
                mPasswordField.setEnabled(true);
                mEmailField.setEnabled(true);
            }
        });
    }

    /**
     * Locks both fields while requests are in flight. This matters because getToken reads the
     * fields only after the base-link reply, so the typed credentials must not change in between.
     */
    private void updateUiOnLoginStart() {
        getSherlockActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoginProgressDialog.setMessage(mDialogLoggingInString);
                mLoginProgressDialog.show();
                mLoginButton.setEnabled(false);
                mSignUpButton.setEnabled(false);
                mLoginButton.setText(getString(R.string.btn_loginFragment_verifying));
                mPasswordField.setEnabled(false);
                mEmailField.setEnabled(false);
            }
        });
    }

    /**
     * Leaves the form disabled; the screen closes only when the success dialog's positive button
     * is pressed.
     */
    private void updateUiOnLoginSuccess() {
        getSherlockActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoginProgressDialog.dismiss();
                showSingleButtonAlertDialog(R.string.account_settings_login_success_title,
                        R.string.account_settings_login_success_message, R.string.dismiss, Utility.DIALOG_TYPE.LOGIN_COMPLETE);
            }
        });
    }

    @Override
    public boolean onTouch(View touchedView, MotionEvent event) {

        // Acts only when the field has a right-hand drawable, which is index 2 of the compound
        // drawables. Returning true consumes the event, so the field does not also react to a
        // touch on the icon. Touches elsewhere return false and reach the field normally.
        boolean result = false;

        // Retrieve password touched
        if (touchedView.getId() == R.id.edttxt_loginFragment_password && mPasswordField.getCompoundDrawables()[2] != null) {
            // Pressed Down
            if ((event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_CANCEL)) {
                // A touch counts as on the icon when x lies past the width minus the right padding
                // minus the icon width. For a 600 px field with 20 px padding and a 48 px icon,
                // any x above 532 hits it.
                if (event.getX() > mPasswordField.getWidth() - mPasswordField.getPaddingRight() - mForgotPasswordDrawableNormal.getIntrinsicWidth()) {
                    getSherlockActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mPasswordField.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                    mForgotPasswordDrawablePressed, null);
                        }
                    });
                    result = true;
                } else {
                    // Sliding off the icon while still pressed returns it to the normal image.
                    getSherlockActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mPasswordField.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                    mForgotPasswordDrawableNormal, null);
                        }
                    });
                }
            }
            // Released
            else if (event.getAction() == MotionEvent.ACTION_UP && event.getX() > mPasswordField.getWidth() - mPasswordField.getPaddingRight() - mForgotPasswordDrawablePressed.getIntrinsicWidth()) {
                // Releasing over the icon opens the reset dialog, prefilled with the trimmed email
                // text, then restores the normal image.
                onClickForgotPassword();
                getSherlockActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPasswordField.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                mForgotPasswordDrawableNormal, null);
                    }
                });
                result = true;
            }
        }
        return result;
    }

    /* ********************************************* On Forgot Password Clicked ********************************************************* */
    private void onClickForgotPassword() {
        showResetPasswordDialog(mEmailField.getText().toString().trim());
    }

    /**
     * Choosing an email suggestion moves focus straight to the password field.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mPasswordField.requestFocus();
    }
}
