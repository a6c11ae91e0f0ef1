/*
 * Runs the sign-in screen, offering email/password login and Facebook login, and reports results
 * through dialogs or a sliding warning banner. Button taps and the keyboard's Done action lead to
 * startEmailLogin or startFacebookLogin. These validate input, lock the matching button, register
 * local broadcast receivers and then call SharedWorker, which reports back by broadcasting named
 * intents. Each receiver unlocks the buttons and unregisters its group of receivers before acting.
 * When Facebook sign-in fails because the emails don't match, needToLinkFacebookAfterEmailLogin is
 * set, so the next successful email login also links the Facebook token before the flow closes.
 */
package com.zallavex.structure.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.flurry.android.FlurryAgent;
import com.zallavex.structure.activities.ActivitySign;
import com.zallavex.structure.model.SharedWorker;
import com.zallavex.structure.utility.GtmUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass. Use the
 * {@link FragmentSignIn#newInstance} factory method to create an instance of this fragment.
 */
public class FragmentSignIn extends Fragment implements TextView.OnEditorActionListener {

    /**
     * Bundle key for the email to prefill. newInstance writes it only for a non-null email, and
     * onCreate reads it back.
     */
    private static final String ARG_EMAIL_FAILED_IN_SIGNUP = "emailFailedInSignup";
    private static final String TAG = "FragmentSignIn";
    /**
     * Stays null unless newInstance got a non-null email. onCreateView copies it into the email
     * field.
     */
    private String emailFailedInSignup;

    private View signupAlertView;
    private TextView signupAlertText;

    private Context context;
    private SharedWorker sharedWorker;

    private View rootView;
    private TextView forgotText;
    private EditText emailEditText;
    private EditText passwordEditText;
    private Button loginButton;
    private ProgressBar loginProgressBar;
    private Button facebookButton;
    private ProgressBar facebookLoginProgressBar;

    boolean canRetry = true;
    /**
     * Set by the email-inconsistency receiver and read by loginDidFinishNotificationReceived. When
     * true, a successful login links the Facebook account instead of closing the sign-in flow.
     */
    boolean needToLinkFacebookAfterEmailLogin = false;

    /**
     * True from the start of a banner animation until it ends. It lets showWarning swap the text
     * instead of starting a second animation over the first.
     */
    private boolean isShowingWarning;

    private int screenWidth;
    /**
     * Used by showWarning as the off-screen translationY, so the banner starts and ends one full
     * screen height below its laid-out place.
     */
    private int screenHeight;

    public FragmentSignIn() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param emailFailedInSignup    email to prefill, or null.
     * @return A new instance of fragment FragmentSignIn.
     */
    public static FragmentSignIn newInstance(String emailFailedInSignup) {
        // Arguments are attached only for a non-null email. Otherwise getArguments() returns null
        // and onCreate leaves emailFailedInSignup null.
        FragmentSignIn fragment = new FragmentSignIn();
        if (emailFailedInSignup != null){
            Bundle args = new Bundle();
            args.putString(ARG_EMAIL_FAILED_IN_SIGNUP, emailFailedInSignup);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            emailFailedInSignup = getArguments().getString(ARG_EMAIL_FAILED_IN_SIGNUP);
        }
        // Pushes the screen-open event once per fragment creation, not on every view rebuild.
        GtmUtils.pushOpenScreenEvent(getActivity(), "Signin");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_signin, container, false);
        // The hosting activity serves as context. prepNewToTextView and the display query below
        // both need it set before they run.
        context = getActivity();

        // define screen width and height
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // For a 1080x1920 display, heightPixels is 1920, so the banner later animates translationY
        // from 1920 to 0 and back.
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        // Fetched from the application object only when not already held, so a fragment whose view
        // is rebuilt keeps the same worker.
        if (sharedWorker == null){
            sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;
        }

        rootView = view.findViewById(R.id.login_layout);
        forgotText = (TextView) view.findViewById(R.id.forgot_text);

        emailEditText = (EditText) view.findViewById(R.id.login_email_edittext);
        passwordEditText = (EditText) view.findViewById(R.id.login_password_edittext);

        // Prefills the email that was passed in through newInstance.
        if (emailFailedInSignup != null){
            emailEditText.setText(emailFailedInSignup);
        }

        loginButton = (Button) view.findViewById(R.id.login_button);
        loginProgressBar = (ProgressBar) view.findViewById(R.id.login_progress);

        facebookButton = (Button) view.findViewById(R.id.facebook_login_button);
        facebookLoginProgressBar = (ProgressBar) view.findViewById(R.id.facebook_login_progress);

        // Any touch on the root layout hides the soft keyboard. Returning false leaves the touch
        // unconsumed, so other handlers still receive it.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((ActivitySign)getActivity()).hideKeyboard(v);
                return false;
            }
        });

        TextView newToMyASICS = (TextView) view.findViewById(R.id.new_to_myasics_text);
        prepNewToTextView(newToMyASICS);

        signupAlertView = view.findViewById(R.id.sign_alert_view);
        signupAlertText = (TextView) view.findViewById(R.id.sign_alert_text);
        // Runs last because it attaches listeners to views that are looked up above; called
        // earlier, it would dereference null fields.
        setAction();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getActivity();
        ActionBar ab = activity.getActionBar();
        // Hides the action bar's home icon each time the fragment becomes visible.
        ab.setDisplayShowHomeEnabled(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Unregisters both receiver groups before detaching. The receivers call getActivity(),
        // which has no activity once the fragment is detached.
        removeLoginRelatedReceiver();
        removeLinkFacebookAccountRelatedObservers();
        super.onDetach();
    }

    private void prepNewToTextView(TextView txtView){
        String wholeText = context.getResources().getString(R.string.New_to_MY_ASICSx_SIGN_UP);
        String clickableText = context.getResources().getString(R.string.SIGN_UP);
        // The SIGN_UP text must appear inside the whole string, or start is -1 and setSpan rejects
        // the range. For example, with a whole text of "New here? SIGN UP", start is 10 and end is
        // 17, so the three spans below cover exactly those 7 characters.
        int start = wholeText.indexOf(clickableText);
        int end = start + clickableText.length();
        SpannableStringBuilder spanTxt = new SpannableStringBuilder(wholeText);

        // Tapping the highlighted range asks the activity to show the signup screen.
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ((ActivitySign)getActivity()).showSignup(true);
            }

            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                ds.setUnderlineText(false); // set to false to remove underline
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The colour and bold spans cover the same range as the clickable span, so the link looks
        // different from the rest of the text.
        spanTxt.setSpan(new ForegroundColorSpan(Color.parseColor("#0DABF3")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTxt.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // LinkMovementMethod is what sends taps to the ClickableSpan. A highlight colour of 0 is
        // fully transparent, so no box flashes on tap.
        txtView.setMovementMethod(LinkMovementMethod.getInstance());
        txtView.setText( spanTxt, TextView.BufferType.SPANNABLE);
        txtView.setHighlightColor(0);
    }

    public void setAction(){
        forgotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotButtonAction();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEmailLogin();
            }
        });

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Network status is checked before any UI change. The button is then disabled and
                // shows the verifying text, so repeated taps can't start a second login. The
                // Facebook cancel and error callbacks or the login receivers restore it.
                if (sharedWorker.getCurrentNetworkStatus()){
                    facebookLoginProgressBar.setVisibility(View.VISIBLE);
                    facebookButton.setText(R.string.VERIFYING);
                    facebookButton.setEnabled(false);
                    startFacebookLogin();
                }
                else {
                    showWarning(getResources().getString(R.string.No_network));
                }
            }
        });
        // Both fields route IME actions to this fragment's onEditorAction.
        emailEditText.setOnEditorActionListener(this);
        passwordEditText.setOnEditorActionListener(this);
    }

    /**
     * Checks run in this order: network, password length, email format. The first failure shows
     * its banner and returns, so only one message appears. For example, a password "abc" (length
     * 3) shows the length warning even if the email is also malformed.
     */
    public void startEmailLogin(){
        // check network
        if (!sharedWorker.getCurrentNetworkStatus()){
            showWarning(getResources().getString(R.string.No_network));
            return;
        }
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        if (password == null || password.length() < 6) {
            showWarning(getResources().getString(R.string.Passwords_must_be_six_characters_or_longer_));
            return;
        }

        if (! SharedWorker.NSStringIsValidEmail(email)) {
            showWarning(getResources().getString(R.string.This_email_address_does_not_appear_to_be_formatted_properly__Please_correct_it_and_try_again_));
            return;
        }

        // The button is locked and the three receivers are registered before login is called, so a
        // result broadcast while the request runs is not missed. Any of the three receivers
        // unlocks the button.
        loginProgressBar.setVisibility(View.VISIBLE);
        loginButton.setText(R.string.VERIFYING);
        loginButton.setEnabled(false);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginDidFinishNotificationReceived, new IntentFilter("kNotification_LoginDidFinish"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginErrorNotificationReceived, new IntentFilter("kErrorNotification_Login"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(getOAuthErrorNotificationReceived, new IntentFilter("kErrorNotification_GetOAuthToken"));

        sharedWorker.login(email, password);
    }

    private void startFacebookLogin(){
        // Only the email read permission is requested from Facebook.
        List<String> permissionNeeds = Arrays.asList("email");
        LoginManager.getInstance().logInWithReadPermissions(getActivity(), permissionNeeds);
        // Facebook login results reach this callback through the callbackManager held by
        // ActivitySign.
        LoginManager.getInstance().registerCallback(((ActivitySign)getActivity()).callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResults) {
                Log.v(TAG, "Facebook login successfully done.");

                // After Facebook login succeeds, a Graph "me" request fetches the profile. Only
                // the email from it and the access token are passed to fbSignin.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResults.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject json, GraphResponse response) {
                                Log.v(TAG, response.toString());
                                // A null json gives an empty email. optString also returns an
                                // empty string when the email field is absent, so fbSignin never
                                // gets null here.
                                String email = json != null ? json.optString("email") : "";
                                String fbAccessToken = loginResults.getAccessToken().getToken();
                                //start fb login
                                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginDidFinishNotificationReceived, new IntentFilter("kNotification_LoginDidFinish"));
                                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(fbLoginFailedByExistingAccountNotificationReceived, new IntentFilter("kNotification_FBLoginFailedByExistingAccount"));
                                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(fbLoginFailedByLackOfLoginPermissionNotificationReceived, new IntentFilter("kNotification_FBLoginFailedByLackOfLoginPermission"));
                                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(fbLoginFailedByLackOfLoginPermissionAndEmailInconsistency, new IntentFilter("kNotification_FBLoginFailedByLackOfLoginPermissionAndEmailInconsistency"));
                                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginErrorNotificationReceived, new IntentFilter("kErrorNotification_Login"));
                                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(getOAuthErrorNotificationReceived, new IntentFilter("kErrorNotification_GetOAuthToken"));
                                sharedWorker.fbSignin(email, fbAccessToken);
                            }
                        });
                Bundle parameters = new Bundle();
                // Asks the Graph API for these profile fields, of which only email is read here.
                parameters.putString("fields", "id,name,email,gender,birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.e("dd", "facebook login canceled");
                // A cancelled Facebook login restores the Facebook button so the user can try
                // again.
                facebookLoginProgressBar.setVisibility(View.GONE);
                facebookButton.setText(R.string.LOGIN_WITH_FACEBOOK);
                facebookButton.setEnabled(true);
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e("dd", "facebook login failed error");
                // A Facebook SDK error restores the button in the same way as a cancel.
                facebookLoginProgressBar.setVisibility(View.GONE);
                facebookButton.setText(R.string.LOGIN_WITH_FACEBOOK);
                facebookButton.setEnabled(true);
            }
        });
    }

    @Override
    public boolean onEditorAction(TextView txtView, int actionId, KeyEvent keyEvent) {
        // Done while the password field has focus hides the keyboard and submits. Next while the
        // email field has focus moves focus to the password field. Returning true consumes every
        // action ID, including ones not handled here.
        if(actionId == EditorInfo.IME_ACTION_DONE){
            if(passwordEditText.hasFocus()) {
                ((ActivitySign) getActivity()).hideKeyboard(passwordEditText);
                startEmailLogin();
            }
        }
        else if (actionId == EditorInfo.IME_ACTION_NEXT){
            if (emailEditText.hasFocus()){
                emailEditText.clearFocus();
                passwordEditText.requestFocus();
            }
        }


        return true;
    }

    /**
     * Asks the activity to show the forgot-password screen.
     */
    public void forgotButtonAction(){
        ((ActivitySign)getActivity()).pushForgotPasswordFragment();
    }

    /**
     * On successful login, both buttons are reset and the login receivers are unregistered. If
     * linking is pending, the login button is locked again while the link request runs. Otherwise
     * the activity closes the signup flow.
     */
    private BroadcastReceiver loginDidFinishNotificationReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "loginDidFinishNotificationReceived");
            facebookLoginProgressBar.setVisibility(View.GONE);
            facebookButton.setText(R.string.LOGIN_WITH_FACEBOOK);
            facebookButton.setEnabled(true);
            loginProgressBar.setVisibility(View.GONE);
            loginButton.setText(R.string.LOGIN);
            loginButton.setEnabled(true);

            removeLoginRelatedReceiver();
            if (needToLinkFacebookAfterEmailLogin){
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                // The Facebook token comes from the SDK's current AccessToken, which the earlier
                // Facebook login attempt left in place.
                if (accessToken != null){
                    String fbAccessToken = accessToken.getToken();
                    if (fbAccessToken != null)
                        linkFacebookAccount(fbAccessToken);
                }
                // Stays in the verifying state until one of the link receivers resets the button.
                loginProgressBar.setVisibility(View.VISIBLE);
                loginButton.setText(R.string.VERIFYING);
                loginButton.setEnabled(false);
            }
            else
                ((ActivitySign) getActivity()).closeSignupFlow();
        }
    };

    /**
     * On a login error, all login receivers are unregistered first, both buttons are reset, a
     * failure dialog is shown and an analytics event is logged. The dialog's button only dismisses
     * it.
     */
    private BroadcastReceiver loginErrorNotificationReceived = new BroadcastReceiver() {

        // Uses AlertDialog.Builder.
        @Override
        public void onReceive(Context context, Intent intent) {
            removeLoginRelatedReceiver();

            facebookLoginProgressBar.setVisibility(View.GONE);
            facebookButton.setText(R.string.LOGIN_WITH_FACEBOOK);
            facebookButton.setEnabled(true);
            loginProgressBar.setVisibility(View.GONE);
            loginButton.setText(R.string.LOGIN);
            loginButton.setEnabled(true);

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle(R.string.Login_Failed);
            alertBuilder.setMessage(R.string.Please_check_your_details_and_try_again_);
            alertBuilder.setPositiveButton(
                    R.string.Dismiss,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }
            );
            AlertDialog alert = alertBuilder.create();
            alert.show();
            FlurryAgent.logEvent("Failed in Logging in");
        }
    };

    /**
     * On an OAuth token error, the handling matches the login-error receiver except that the
     * dialog button is labelled OK.
     */
    private BroadcastReceiver getOAuthErrorNotificationReceived = new BroadcastReceiver() {

        // Uses AlertDialog.Builder.
        @Override
        public void onReceive(Context context, Intent intent) {
            removeLoginRelatedReceiver();
            facebookLoginProgressBar.setVisibility(View.GONE);
            facebookButton.setText(R.string.LOGIN_WITH_FACEBOOK);
            facebookButton.setEnabled(true);
            loginProgressBar.setVisibility(View.GONE);
            loginButton.setText(R.string.LOGIN);
            loginButton.setEnabled(true);
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle(R.string.Login_Failed);
            alertBuilder.setMessage(R.string.Please_check_your_details_and_try_again_);
            alertBuilder.setPositiveButton(
                    R.string.OK,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }
            );
            AlertDialog alert = alertBuilder.create();
            alert.show();
            FlurryAgent.logEvent("Failed in Logging in");
        }
    };

    /**
     * When the Facebook account matches an existing account, a "mail" extra sends the user to the
     * activity's second sign-in step for that email. Without the extra, only a generic failure
     * dialog is shown.
     */
    private BroadcastReceiver fbLoginFailedByExistingAccountNotificationReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            removeLoginRelatedReceiver();
            facebookLoginProgressBar.setVisibility(View.GONE);
            facebookButton.setText(R.string.LOGIN_WITH_FACEBOOK);
            facebookButton.setEnabled(true);
            String mail = intent.getStringExtra("mail");
            if (mail == null){
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setTitle(R.string.Login_Failed);
                alertBuilder.setMessage(R.string.Please_check_your_details_and_try_again_);
                alertBuilder.setPositiveButton(
                        R.string.OK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }
                );
                AlertDialog alert = alertBuilder.create();
                alert.show();
            }
            else
                ((ActivitySign) getActivity()).showSignInStep2(mail);
        }
    };

    /**
     * Missing login permission is handled the same way as an existing account: go to step two with
     * the "mail" extra, or show a generic dialog if it is absent.
     */
    private BroadcastReceiver fbLoginFailedByLackOfLoginPermissionNotificationReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            removeLoginRelatedReceiver();
            facebookLoginProgressBar.setVisibility(View.GONE);
            facebookButton.setText(R.string.LOGIN_WITH_FACEBOOK);
            facebookButton.setEnabled(true);
            String mail = intent.getStringExtra("mail");
            if (mail == null){
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setTitle(R.string.Login_Failed);
                alertBuilder.setMessage(R.string.Please_check_your_details_and_try_again_);
                alertBuilder.setPositiveButton(
                        R.string.OK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }
                );
                AlertDialog alert = alertBuilder.create();
                alert.show();
            }
            else
                ((ActivitySign) getActivity()).showSignInStep2(mail);
        }
    };

    /**
     * When the email is inconsistent, the dialog tells the user to log in with email. The flag set
     * at the end makes the next successful email login link the Facebook token.
     */
    private BroadcastReceiver fbLoginFailedByLackOfLoginPermissionAndEmailInconsistency = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            removeLoginRelatedReceiver();
            facebookLoginProgressBar.setVisibility(View.GONE);
            facebookButton.setText(R.string.LOGIN_WITH_FACEBOOK);
            facebookButton.setEnabled(true);
            // show warning, let user retry login via email address
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle(R.string.Login_Failed);
            alertBuilder.setMessage(R.string.Your_Facebook_account_is_already_connected_to_MY_ASICS__Please_log_in_to_your_existing_MY_ASICS_acco);
            alertBuilder.setPositiveButton(
                    R.string.OK,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }
            );
            AlertDialog alert = alertBuilder.create();
            alert.show();

            needToLinkFacebookAfterEmailLogin = true;
        }
    };

    /**
     * When linking succeeds, the login button is unlocked, both link receivers are unregistered
     * and the activity closes the signup flow.
     */
    private BroadcastReceiver linkFacebookAccountDidFinishNotificationReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loginProgressBar.setVisibility(View.GONE);
            loginButton.setText(R.string.LOGIN);
            loginButton.setEnabled(true);

            removeLinkFacebookAccountRelatedObservers();
            ((ActivitySign) getActivity()).closeSignupFlow();
        }
    };

    /**
     * When linking fails, the login button is unlocked, the link receivers are unregistered and a
     * failure dialog is shown. The signup flow stays open.
     */
    private BroadcastReceiver linkFacebookAccountDidFailNotificationReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loginProgressBar.setVisibility(View.GONE);
            loginButton.setText(R.string.LOGIN);
            loginButton.setEnabled(true);

            removeLinkFacebookAccountRelatedObservers();

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle(R.string.Link_Facebook_Account_Failed);
            alertBuilder.setMessage(R.string.Please_check_your_details_and_try_again_);
            alertBuilder.setPositiveButton(
                    R.string.OK,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }
            );
            AlertDialog alert = alertBuilder.create();
            alert.show();
        }
    };

    /**
     * Both link receivers are registered before the request. The request is sent only when the
     * worker holds an account with a non-null serviceLink. Otherwise nothing is sent, and the
     * receivers stay registered until onDetach removes them.
     */
    private void linkFacebookAccount(String fbAccessToken){
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(linkFacebookAccountDidFinishNotificationReceived, new IntentFilter("kNotification_linkFacebookAccountDidFinish"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(linkFacebookAccountDidFailNotificationReceived, new IntentFilter("kErrorNotification_linkFacebookAccount"));
        if ((sharedWorker.account != null) && (sharedWorker.account.serviceLink != null))
            sharedWorker.linkFacebookAccount(fbAccessToken);
    }

    /**
     * Unregisters all six login receivers whichever path registered them. The email path registers
     * three and the Facebook path six.
     */
    private void removeLoginRelatedReceiver(){
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginDidFinishNotificationReceived);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginErrorNotificationReceived);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(getOAuthErrorNotificationReceived);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(fbLoginFailedByExistingAccountNotificationReceived);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(fbLoginFailedByLackOfLoginPermissionNotificationReceived);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(fbLoginFailedByLackOfLoginPermissionAndEmailInconsistency);
    }

    /**
     * Unregisters the two receivers added by linkFacebookAccount.
     */
    private void removeLinkFacebookAccountRelatedObservers(){
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(linkFacebookAccountDidFinishNotificationReceived);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(linkFacebookAccountDidFailNotificationReceived);
    }

    private void showWarning(String msg){
        // While a banner is animating, only its text changes. The running animation keeps its
        // timing and is not restarted.
        if (isShowingWarning){
            signupAlertText.setText(msg);
            return;
        }
        isShowingWarning = true;
        signupAlertText.setText(msg);
        signupAlertView.setVisibility(View.VISIBLE);

        // Timing: slide in over 500 ms, stay for 2000 ms, slide out over 500 ms, about 3000 ms in
        // total. The out animation's start delay counts from when the in animation ends, because
        // the set plays them one after the other.
        int kDuration = 500;
        // The banner starts screenHeight pixels below its layout position and decelerates into
        // place at 0.
        ObjectAnimator slideIn = ObjectAnimator.ofFloat(signupAlertView,
                "translationY" , screenHeight, 0);
        slideIn.setDuration(kDuration);
        slideIn.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator slideOut = ObjectAnimator.ofFloat(signupAlertView,
                "translationY" , 0, screenHeight);
        slideOut.setDuration(kDuration);
        slideOut.setStartDelay(2000);
        slideOut.setInterpolator(new AccelerateInterpolator());

        AnimatorSet  slideInAndOut = new AnimatorSet();
        slideInAndOut.play(slideIn).before(slideOut);
        slideInAndOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hides the banner and clears the flag only after the slide-out ends, so the next
                // showWarning call starts a fresh animation.
                signupAlertView.setVisibility(View.INVISIBLE);
                isShowingWarning = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        slideInAndOut.start();
    }
}
