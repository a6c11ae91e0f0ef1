package com.telvedex.myasics.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.obvavik.utils.ApplicoLogger;
import com.obvavik.utils.TextValidation;
import com.telvedex.data.objects.User;
import com.telvedex.myasics.R;
import com.telvedex.myasics.dialog.DialogListener;
import com.telvedex.myasics.service.AsicsService;
import com.telvedex.myasics.utils.DefaultResultReceiver;
import com.telvedex.myasics.utils.UiUtil;
import com.telvedex.myasics.utils.Utility;
import com.telvedex.myasics.view.StyleableAutoCompleteTextView;
import com.telvedex.myasics.view.StyleableButton;
import com.telvedex.myasics.view.StyleableCheckBoxView;
import com.telvedex.myasics.view.StyleableEditText;
import com.telvedex.myasics.view.StyleableTextView;

public class SignUpFragment extends BaseFragment implements AdapterView.OnItemClickListener, DefaultResultReceiver.Callbacks, View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener, DialogListener {
    // - - - - - - - - - - LOG TAG - - - - - - - - - -
    public static final String LOG_TAG = SignUpFragment.class.getSimpleName();
    
    // - - - - - - - - - - CLASS OBJECTS - - - - - - - - - -
    private View mRootView;
    private StyleableButton mSignUpButton;
    private StyleableCheckBoxView mTermsOfServiceCheckbox;
    private StyleableAutoCompleteTextView mEmailField;
    private StyleableEditText mPasswordField;
    private StyleableTextView mTermsOfServiceText;
    private User mUser;
    private SharedPreferences mPrefs;
    private DefaultResultReceiver mResultReceiver;
    private Intent mSignUpIntent;
    
    // - - - - - - - - - - VARIABLES - - - - - - - - - -
    private String mDialogSigningUpString;
    private String mTermsOfServiceHtmlText;
    private ProgressDialog mSignUpProgressDialog;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // - - - - - - - - - - INITIALIZING OBJECTS - - - - - - - - - -
        // Creating the result receiver that gets the service's responses on the main thread
        mResultReceiver = new DefaultResultReceiver(new Handler(activity.getMainLooper()));
        mResultReceiver.setReceiver(this);
        
        // Loading progress dialog
        mDialogSigningUpString = getSherlockActivity().getString(R.string.progress_loading_signingUp);
        // The dialog cannot be cancelled by touch or back press, so only onReceiveResult() can
        // dismiss it. Every reply path that ends the flow must call dismiss().
        mSignUpProgressDialog = new ProgressDialog(activity);
        mSignUpProgressDialog.setMessage(mDialogSigningUpString);
        mSignUpProgressDialog.setCanceledOnTouchOutside(false);
        mSignUpProgressDialog.setCancelable(false);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAnalyticsTag = LOG_TAG;
        
        // The Terms Of Service, unlike other text, is unique in that it could contain one or more HTML clickable link. Therefore
        // we need the variable below to contain the unformatted string resource text.
        // We will convert it to a usable/valid HTML within onCreateView() to make the links clickable
        mTermsOfServiceHtmlText = getString(R.string.chkbox_signUpFragment_termsOfService);
        
        // Initializing our SharedPreferences files
        mPrefs = getSherlockActivity().getSharedPreferences("com.telvedex.myasics", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is not attached to container here; the fragment manager adds the returned root.
        mRootView = inflater.inflate(R.layout.fragment_signup, container, false);
        
        // - - - - - - - - - - SETTING UP EMAIL - - - - - - - - - -
        mEmailField = (StyleableAutoCompleteTextView) mRootView.findViewById(R.id.edttxt_signupFragment_email);
        mEmailField.setAdapter(UiUtil.getEmailAddressAdapter(getSherlockActivity()));
        mEmailField.setOnItemClickListener(this);
        
        // - - - - - - - - - - SETTING UP PASSWORD FIELD - - - - - - - - - -
        mPasswordField = (StyleableEditText) mRootView.findViewById(R.id.edttxt_signupFragment_password);
        mSignUpButton = (StyleableButton) mRootView.findViewById(R.id.btn_signupFragment_signup);
        mTermsOfServiceCheckbox = (StyleableCheckBoxView) mRootView.findViewById(R.id.chkbox_signupFragment_termsOfService);
        mTermsOfServiceText = (StyleableTextView) mRootView.findViewById(R.id.txt_signupFragment_termsOfService);
        
        // - - - - - - - - - - SETTING UP CLICKABLE HTML TEXTVIEW - - - - - - - - - -
        // As mentioned before, the Terms Of Service TextView contains one or more clickable HTML link. In this case, we
        // will convert the HTML text to a usable one via fromHtml() and also telling the TextView that it is unique by
        // calling setMovementMethod() as well.
        mTermsOfServiceText.setText(Html.fromHtml(mTermsOfServiceHtmlText));
        
        // Permitting listening for focus changes on the TextView which will be used to handle focusing on it when
        // one of the many field fails to validate
        mTermsOfServiceText.setOnFocusChangeListener(this);
        
        // Permitting the checkbox to listen to check change. Upon change, the Terms Of Servie TextView will be focusable/not focusable
        // depending on whether the checkbox is check or not
        mTermsOfServiceCheckbox.setOnCheckedChangeListener(this);
        
        // Telling the TextView that it contains one or more clickable HTML link that should be opened and handled by the Application
        mTermsOfServiceText.setMovementMethod(LinkMovementMethod.getInstance());
        
        // Registering callback to signup button, which will be used to perform the signup process
        mSignUpButton.setOnClickListener(this);
        
        return mRootView;
    }
    
    public void onClick(View clickedView) {
        switch(clickedView.getId()) {
            case R.id.btn_signupFragment_signup:
                if(validateSignUp())
                    performSignUp();
                break;
            
            // This should not happen
            default:
                ApplicoLogger.e(LOG_TAG, "onClick(): Unhandled view click");
                break;
        }
    }
    
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch(buttonView.getId()) {
            // Making the Terms Of Service field focusable or not, based on the checkbox check/unchecked state
            case R.id.chkbox_signupFragment_termsOfService:
                // Once the terms are accepted, the focus and focusability that validateSignUp()
                // gave the text are removed. Unchecking makes it focusable again so a later
                // validation can focus it.
                if(isChecked) {
                    mTermsOfServiceText.clearFocus();
                    mTermsOfServiceText.setFocusable(false);
                    mTermsOfServiceText.setFocusableInTouchMode(false);
                } else {
                    mTermsOfServiceText.setFocusable(true);
                    mTermsOfServiceText.setFocusableInTouchMode(true);
                }
                break;
                
            // This should not happen
            default:
                ApplicoLogger.e(LOG_TAG, "onCheckedChanged(): Unhandled view checked change");
                break;
        }
    }
    
    public void onFocusChange(View focusChangedView, boolean hasFocus) {
        ApplicoLogger.d(LOG_TAG, "onFocusChange triggered on " + focusChangedView);
        switch(focusChangedView.getId()) {
            case R.id.txt_signupFragment_termsOfService:
                // On losing focus, the terms error is cleared and the text goes back to not
                // focusable. This keeps it out of normal focus navigation until validation flags
                // it again.
                if(!hasFocus) {
                    mTermsOfServiceText.setError(null);
                    mTermsOfServiceText.setFocusable(false);
                    mTermsOfServiceText.setFocusableInTouchMode(false);
                }
                break;
                
            // This should not happen
            default:
                ApplicoLogger.e(LOG_TAG, "onCheckedChanged(): Unhandled view focus change");
                break;
        }
    }
    
    // - - - - - - - - - - IMPLEMENTED METHODS - - - - - - - - - -
    public void onReceiveResult(int resultCode, Bundle resultData) {
        
        // Processing result
        int errorResponse = resultData.getInt("EXTRA_ERROR_RESPONSE");
        String error_desc = resultData.getString("EXTRA_ERROR_MESSAGE");
        
        // Two request codes arrive here in sequence. Code 6 answers the registration started by
        // performSignUp(), and code 1 answers the token request that getToken() sends only after
        // registration succeeds. The progress dialog therefore stays up across both requests and
        // is dismissed only once a final outcome is known.
        switch(resultCode) {
            // Get Access Token request
            case 1:
                
                // Processing error response
                switch(errorResponse) {
                    // Got valid response
                    case 1:
                        // The default of 300 makes a reply without EXTRA_CODE fall into the
                        // failure branch, the same as a server status of 300 or above.
                        int result = resultData.getInt("EXTRA_CODE", 300);
                        ApplicoLogger.d("RESULT", String.valueOf(result));
                        
                        // Any code below 300 counts as success. The logged-in flag is committed
                        // synchronously before the success dialog, so it is already stored by the
                        // time the dialog button finishes the activity.
                        if(result < 300) {
                            
                            // Marking the user as logged in
                            SharedPreferences.Editor edit = mPrefs.edit();
                            edit.putBoolean("PREFS_IS_LOGGED_IN", true);
                            edit.commit();
                            
                            // The user's locale is loaded here, once the user counts as logged in.
                            Utility.getUserLocale(getSherlockActivity().getApplicationContext());
                            
                            // Dismiss progress dialog
                            mSignUpProgressDialog.dismiss();
                            
                            // Informing user that the sign up succeeded
                            showSingleButtonAlertDialog(R.string.dialog_title_signUp_success, 
                                    R.string.dialog_message_signUp_success, 
                                    R.string.dialog_button_dismiss,
                                    Utility.DIALOG_TYPE.SIGNUP_COMPLETE);
                            
                            return;
                        } else {
                            // Dismiss progress dialog
                            mSignUpProgressDialog.dismiss();
                            
                            // Updating UI so that the user can re-try signing up
                            updateUiOnSignUpFailed();
                            
                            // Informing user that something went wrong on the server side. Therefore display exception message
                            showSingleButtonAlertDialog(R.string.dialog_title_signUp_fail, 
                                    R.string.error_exception, 
                                    R.string.dismiss,
                                    Utility.DIALOG_TYPE.LOGIN_FAIL);
                            return;
                        }
                        
                    // Got exception
                    case 2:
                        // Dismiss progress dialog
                        mSignUpProgressDialog.dismiss();
                        
                        // Updating UI so that the user can re-try signing up
                        updateUiOnSignUpFailed();
                        
                        // Informing user that exception occurred
                        showSingleButtonAlertDialog(R.string.dialog_title_signUp_fail, 
                                R.string.error_exception, 
                                R.string.dismiss,
                                Utility.DIALOG_TYPE.LOGIN_FAIL);
                        return;
                        
                    // Got error response
                    case 3:
                        // Dismiss progress dialog
                        mSignUpProgressDialog.dismiss();
                        
                        // Updating UI so that the user can re-try signing up
                        updateUiOnSignUpFailed();
                        
                        // A server error without a message falls back to the generic exception
                        // text, so the dialog never shows an empty message.
                        if(error_desc != null)
                            // Informing user that the request has failed because of an error response from the server. Therefore display the server's error message.
                            showSingleButtonAlertDialog(getString(R.string.dialog_title_signUp_fail), 
                                    error_desc, 
                                    getString(R.string.dismiss), 
                                    Utility.DIALOG_TYPE.LOGIN_FAIL);
                        else
                            // Informing user that something went wrong on the server side. Therefore display exception message
                            showSingleButtonAlertDialog(R.string.dialog_title_signUp_fail, 
                                    R.string.error_exception, 
                                    R.string.dismiss,
                                    Utility.DIALOG_TYPE.LOGIN_FAIL);
                        return;
                }
                // An errorResponse other than 1, 2 or 3 leaves the progress dialog showing and the
                // fields disabled.
                break;
            
            // Register New User request
            case 6:
                
                // Processing error response
                switch(errorResponse) {
                    // Got valid response
                    case 1:
                        // A missing EXTRA_CODE defaults to 300, so a valid response with no status
                        // code is treated as a failure and not as a successful registration.
                        int result = resultData.getInt("EXTRA_CODE", 300);
                        ApplicoLogger.d("RESULT", String.valueOf(result));
                        
                        // Registration succeeded, so the dialog and the disabled fields are left
                        // as they are while the same credentials are used to request an access
                        // token. The user only sees a result after that second reply.
                        if(result < 300) {

                            getToken();
                            return;
                        } else {
                            // Dismiss progress dialog
                            mSignUpProgressDialog.dismiss();
                            
                            // Updating UI so that the user can re-try signing up
                            updateUiOnSignUpFailed();
                            
                            // Informing user that something went wrong on the server side. Therefore display exception message
                            showSingleButtonAlertDialog(R.string.dialog_title_signUp_fail, 
                                    R.string.error_exception, 
                                    R.string.dismiss,
                                    Utility.DIALOG_TYPE.LOGIN_FAIL);
                            return;
                        }
                        
                    // Got exception
                    case 2:
                        // Dismiss progress dialog
                        mSignUpProgressDialog.dismiss();
                        
                        // Updating UI so that the user can re-try signing up
                        updateUiOnSignUpFailed();
                        
                        // Informing user that exception occurred
                        showSingleButtonAlertDialog(R.string.dialog_title_signUp_fail, 
                                R.string.error_exception, 
                                R.string.dismiss,
                                Utility.DIALOG_TYPE.LOGIN_FAIL);
                        return;
                        
                    // Got error response
                    case 3:
                        // Dismiss progress dialog
                        mSignUpProgressDialog.dismiss();
                        
                        // Updating UI so that the user can re-try signing up
                        updateUiOnSignUpFailed();
                        
                        // Same fallback as the token branch: if the server gives no description,
                        // the generic exception text is shown.
                        if(error_desc != null)
                            // Informing user that the request has failed because of an error response from the server. Therefore display the server's error message.
                            showSingleButtonAlertDialog(getString(R.string.dialog_title_signUp_fail), 
                                    error_desc, 
                                    getString(R.string.dismiss), 
                                    Utility.DIALOG_TYPE.LOGIN_FAIL);
                        else
                            // Informing user that something went wrong on the server side. Therefore display exception message
                            showSingleButtonAlertDialog(R.string.dialog_title_signUp_fail, 
                                    R.string.error_exception, 
                                    R.string.dismiss,
                                    Utility.DIALOG_TYPE.LOGIN_FAIL);
                        return;
                }
        } // end switch resultCode
    }
    
    // - - - - - - - - - - PRIVATE METHODS - - - - - - - - - -
    private boolean validateSignUp() {
        boolean isValid = false;
        
        if(mEmailField.getText() == null || TextUtils.isEmpty(mEmailField.getText().toString().trim())) {
            mEmailField.setError(getString(R.string.error_signUpFragment_emptyEmail));
            mEmailField.requestFocus();
        } else if(!TextValidation.isValidEmail(mEmailField.getText().toString().trim())) {
            mEmailField.setError(getString(R.string.error_signUpFragment_invalidEmail));
            mEmailField.requestFocus();
        } else if(mPasswordField.getText() == null || TextUtils.isEmpty(mPasswordField.getText().toString().trim())) {
            mPasswordField.setError(getString(R.string.error_signUpFragment_emptyPassword));
            mPasswordField.requestFocus();
        } else if (mPasswordField.getText().toString().trim().length() < 6) {
            mPasswordField.setError(getString(R.string.error_signUpFragment_passwordTooSmall));
            mPasswordField.requestFocus();
        } else if(!mTermsOfServiceCheckbox.isChecked()) {

            // The terms text is normally not focusable. It is made focusable here only so that
            // requestFocus() can move to it and show the error. onFocusChange() makes it
            // unfocusable again once it loses focus.
            mTermsOfServiceText.setFocusable(true);
            mTermsOfServiceText.setFocusableInTouchMode(true);
            mTermsOfServiceText.setError(getString(R.string.error_signUpFragment_mustAcceptTerms));
            mTermsOfServiceText.requestFocus();
        } else
            isValid = true;
            
        return isValid;
    }
    
    /**
     * This must only run after validateSignUp() returns true, since it reads both fields without
     * checks. The UI is locked first so a second tap cannot start a duplicate registration while
     * this one is in flight.
     */
    private void performSignUp() {
        
        // Update UI so that user cannot create two Request for new user at the same time
        updateUiOnSignUpStart();
        
        // Once everything's validated, the next step would be getting the values from each fields, package them in a User object and
        // send them to AsicsService to perform the sign up
        mUser = new User();
        // Email and password are trimmed here, matching the trimmed values that validateSignUp()
        // checked.
        mUser.setEmailAddress(mEmailField.getText().toString().trim());
        mUser.setPassword(mPasswordField.getText().toString().trim());
        mUser.setOriginCode(null);
        mUser.setReceivePromotionalEmail(false);
        mUser.setEmailAddressConfirmed(true);
        mUser.setAcceptTermsAndConditions(true);
        
        mSignUpIntent = new Intent(getSherlockActivity(), AsicsService.class);
        mSignUpIntent.setAction("com.telvedex.myasics.ACTION_POST_REGISTER_NEW_USER");
        mSignUpIntent.putExtra("EXTRA_USER_OBJECT", mUser);
        // Request code 6 is the value onReceiveResult() matches to route the registration reply.
        // Changing it here means changing it there too.
        mSignUpIntent.putExtra("EXTRA_REQUEST_CODE", 6);
        // The receiver set in onAttach() delivers the service's reply on the main thread, so
        // onReceiveResult() may touch views directly.
        mSignUpIntent.putExtra("EXTRA_RESULT_RECEIVER", mResultReceiver);
        getSherlockActivity().startService(mSignUpIntent);
    }
    
    private void updateUiOnSignUpFailed() {
        // The controls are re-enabled only when isInLayout() is true. Otherwise the button and
        // fields stay disabled after a failure.
        if(isInLayout()) {
            getSherlockActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Enabling sign up button so that the user can re-try signing up
                    mSignUpButton.setEnabled(true);
                    
                    // Re-enabling the Email and Password fields so that they
                    // can be edited by the user once more
                    mPasswordField.setEnabled(true);
                    mEmailField.setEnabled(true);
                }
            });
        }
    }
    
    private void updateUiOnSignUpStart() {
        // This is posted to the UI thread and shows the progress dialog, which cannot be
        // cancelled, along with disabling the inputs. Together these block a second submission
        // until a reply re-enables them or the activity finishes.
        getSherlockActivity().runOnUiThread(new Runnable() {
            public void run() {
                mSignUpProgressDialog.show();
                
                // Disabling sign up button so that the user cannot retry signing up
                mSignUpButton.setEnabled(false);
                
                // Disable the Email and Password fields so that they
                // cannot be editted while request is in progress
                mPasswordField.setEnabled(false);
                mEmailField.setEnabled(false);
            }
        });
    }
    
    public void onDialogButtonClicked(int whichButton, Utility.DIALOG_TYPE dialogType) {
        // dialogType must not be null, because equals() is called on it.
        if(dialogType.equals(Utility.DIALOG_TYPE.SIGNUP_COMPLETE)) {
            // Finishing this activity with the sign-up result code
            getSherlockActivity().setResult(20);
            // Result code 20 is set before finish() so the calling activity receives it as the
            // sign-up outcome. Only the SIGNUP_COMPLETE dialog closes the screen; the failure
            // dialogs just dismiss and leave the form usable for a retry.
            getSherlockActivity().finish();
        }
    }
    
    private void getToken() {
        // Once the new user is registered, requesting an access token with the entered credentials
        Intent mIntent = new Intent(getSherlockActivity(), AsicsService.class);
        mIntent.setAction("com.telvedex.myasics.ACTION_GET_ACCESS_TOKEN");
        // These extras read the fields again, so they depend on the fields staying disabled and
        // unchanged since performSignUp().
        mIntent.putExtra("EXTRA_USERNAME", mEmailField.getText().toString().trim());
        mIntent.putExtra("EXTRA_PASSWORD", mPasswordField.getText().toString().trim());
        mIntent.putExtra("EXTRA_GRANT_TYPE", "password");
        // Request code 1 routes this reply to the token branch of onReceiveResult().
        mIntent.putExtra("EXTRA_REQUEST_CODE", 1);
        mIntent.putExtra("EXTRA_RESULT_RECEIVER", mResultReceiver);
        getSherlockActivity().startService(mIntent);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Choosing an email suggestion moves focus straight to the password field.
        mPasswordField.requestFocus();
    }

    
}
