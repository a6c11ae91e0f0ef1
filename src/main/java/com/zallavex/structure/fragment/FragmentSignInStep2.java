/*
 * Runs the password step of an email sign-in: the email comes in as a fragment argument and is
 * shown in bold inside a formatted title, and the entered password is checked against network
 * state and length before SharedWorker.login is called. Results come back as local broadcasts:
 * three login receivers are registered just before the call, and each of their handlers
 * unregisters all three. A successful login continues to linking the current Facebook token
 * through a second pair of receivers; a successful link closes the signup flow on the host
 * ActivitySign. Failures restore the login button and show a dialog, input problems appear in a
 * sliding warning banner, and onDetach unregisters every receiver.
 */
package com.zallavex.structure.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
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
import com.flurry.android.FlurryAgent;
import com.zallavex.structure.activities.ActivitySign;
import com.zallavex.structure.model.SharedWorker;
import com.zallavex.structure.utility.GtmUtils;

public class FragmentSignInStep2 extends Fragment
    implements
        TextView.OnEditorActionListener
{
    // the fragment initialization parameters
    private static final String ARG_PARAM_MAIL = "ARG_PARAM_MAIL";

    /**
     * Read from the arguments in onCreate and used both in the title and as the login name; it
     * must be non-null by the time the view is built.
     */
    public String mail;

    private View rootView;
    private View signupAlertView;
    private TextView signupAlertText;
    private TextView emailTitle;
    private TextView emailText;
    private TextView forgotText;
    private TextView loginDifferentAccountText;
    private EditText passwordEditText;
    private Button loginButton;
    private ProgressBar loginProgressBar;

    /**
     * Full display height in pixels, used as the off-screen start and end offset of the warning
     * banner.
     */
    private int screenWidth;
    private int screenHeight;

    private Context context;
    private SharedWorker sharedWorker;

    /**
     * True while the banner animation runs, so showWarning can tell whether to start a new
     * animation or only swap the text.
     */
    private boolean isShowingWarning;

    /**
     * The address is stored in the argument Bundle, which the framework restores when it recreates
     * the fragment, so onCreate can read it again.
     */
    public static FragmentSignInStep2 newInstance(String str) {
        FragmentSignInStep2 fragment = new FragmentSignInStep2();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_MAIL, str);
        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mail = getArguments().getString(ARG_PARAM_MAIL);
        }

        // Called on every onCreate, including when the framework recreates the fragment.
        GtmUtils.pushOpenScreenEvent(getActivity(), "Signin Step2");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_signin_step2, container, false);

        context = this.getActivity();
        // These are the default display's metrics, not the fragment's own bounds.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        // Taken once from MAApplication and then kept; its login and link calls are what produce
        // the broadcasts handled below.
        if (sharedWorker == null) {
            sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;
        }

        rootView = view.findViewById(R.id.signin_step2_layout);
        emailTitle = (TextView) view.findViewById(R.id.signin_step2_matching_email_title);
        emailText = (TextView) view.findViewById(R.id.signin_step2_matching_email_text);
        // The address is set here, but the view is then made invisible, so the address is readable
        // only in the title while this view still takes up layout space.
        emailText.setText(mail);
        prepareMacthingEmailTitle(mail);
        emailText.setVisibility(View.INVISIBLE);
        forgotText = (TextView) view.findViewById(R.id.signin_step2_forgot_text);
        loginDifferentAccountText = (TextView) view.findViewById(R.id.signin_step2_different_account_text);
        passwordEditText = (EditText) view.findViewById(R.id.signin_step2_password_edittext);
        loginButton = (Button) view.findViewById(R.id.signin_step2_login_button);
        loginProgressBar = (ProgressBar) view.findViewById(R.id.signin_step2_login_progress);


        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((ActivitySign) getActivity()).hideKeyboard(v);
                // Returning false lets the touch go on to child views after the keyboard is
                // hidden.
                return false;
            }
        });


        // Looked up before setAction so that showWarning can use the banner as soon as any
        // listener fires.
        signupAlertView = view.findViewById(R.id.sign_alert_view);
        signupAlertText = (TextView) view.findViewById(R.id.sign_alert_text);

        setAction();
        return view;
    }

    private void prepareMacthingEmailTitle(String mail) {
        // header text
        String str1 = context.getResources().getString(R.string.A_matching_MY_ASICS_account_already_exists_with_the_email_address_xx);
        String allText = String.format(str1, mail);

        String clickableText = mail;
        int start = allText.indexOf(clickableText);
        int end = start + clickableText.length();

        SpannableStringBuilder spanTxt = new SpannableStringBuilder(allText);
        spanTxt.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        emailTitle.setText(spanTxt, TextView.BufferType.SPANNABLE);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Unregistering a receiver that is not registered has no effect in LocalBroadcastManager, so
     * both helpers can run whether or not a login or link is still pending.
     */
    @Override
    public void onDetach() {
        removeLoginRelatedReceiver();
        removeLinkFacebookAccountRelatedObservers();
        super.onDetach();
    }

    public void setAction() {
        forgotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotButtonAction();
            }
        });

        loginDifferentAccountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginDifferentAccountTextAction();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEmailLogin();
            }
        });

        // IME actions from the password field are handled by this fragment's onEditorAction.
        passwordEditText.setOnEditorActionListener(this);
    }


    public void startEmailLogin() {
        // Network state is checked first, so with no network the length rule is never evaluated.
        if (sharedWorker.getCurrentNetworkStatus() == true) {
            String pass = passwordEditText.getText().toString();
            // toString never returns null, so only the length test decides: abcde shows the length
            // warning and abcdef proceeds.
            if (pass != null && pass.length() >= 6) {

                // The button stays disabled while the login is verified, so a tap cannot start a
                // second login; the result handlers turn it back on.
                loginProgressBar.setVisibility(View.VISIBLE);
                loginButton.setText(R.string.VERIFYING);
                loginButton.setEnabled(false);

                // The receivers are registered before login is called so no result broadcast is
                // missed; each filter's action string must match what the sender broadcasts.
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginDidFinishNotificationReceived, new IntentFilter("kNotification_LoginDidFinish"));
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginErrorNotificationReceived,   new IntentFilter("kErrorNotification_Login"));
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(getOAuthErrorNotificationReceived, new IntentFilter("kErrorNotification_GetOAuthToken"));

                // No result is returned here; it arrives later through one of the three receivers
                // registered above.
                sharedWorker.login(mail, pass);
            } else {
                showWarning(getResources().getString(R.string.Passwords_must_be_six_characters_or_longer_));
            }
        } else {
            showWarning(getResources().getString(R.string.No_network));
        }
    }


    @Override
    public boolean onEditorAction(TextView txtView, int actionId, KeyEvent keyEvent) {
        // Only the Done action with the password field focused starts a login, but every action is
        // consumed because the method always returns true.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if(passwordEditText.hasFocus()){
                ((ActivitySign) getActivity()).hideKeyboard(passwordEditText);
                startEmailLogin();
            }
        }
        return true;
    }

    /**
     * Asks the host ActivitySign to push the forgot-password screen; the cast fails if the host is
     * a different activity.
     */
    public void forgotButtonAction() {
        ((ActivitySign) getActivity()).pushForgotPasswordFragment();
    }

    public void loginDifferentAccountTextAction() {
        // Pops the top back-stack entry, which returns to the fragment that lies below this one on
        // the back stack.
        getFragmentManager().popBackStack();
    }


    /**
     * The link receivers are registered even when no link call follows; in that case they stay
     * registered until onDetach and the progress state is never reset here.
     */
    private void linkFacebookAccount(String fbAccessToken) {
        // Observers for link facebook account result
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(linkFacebookAccountDidFinishNotificationReceived, new IntentFilter("kNotification_linkFacebookAccountDidFinish"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(linkFacebookAccountDidFailNotificationReceived,   new IntentFilter("kErrorNotification_linkFacebookAccount"));

        // Linking needs both an account and its serviceLink; if either is null the call is
        // skipped.
        if (sharedWorker.account == null || sharedWorker.account.serviceLink == null) {
        } else {
            sharedWorker.linkFacebookAccount(fbAccessToken);
        }
    }



    /**
     * Called from each login result handler and from onDetach, so once one outcome arrives the
     * other two are no longer received.
     */
    private void removeLoginRelatedReceiver() {
        // Observers for login result
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginDidFinishNotificationReceived);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginErrorNotificationReceived);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(getOAuthErrorNotificationReceived);
    }

    private void removeLinkFacebookAccountRelatedObservers() {
        // Observers for link facebook account result
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(linkFacebookAccountDidFinishNotificationReceived);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(linkFacebookAccountDidFailNotificationReceived);
    };

    private BroadcastReceiver loginDidFinishNotificationReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first means a later duplicate broadcast is ignored; linking is
            // attempted only when the Facebook SDK holds a current access token whose token string
            // is non-null.
            removeLoginRelatedReceiver();
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                String token = accessToken.getToken();
                if (token != null) {
                    linkFacebookAccount(token);
                }
            }
        }
    };

    /**
     * Restores the idle button, shows a failure dialog and logs a named FlurryAgent event; the
     * OAuth error handler below differs only in the dialog button label.
     */
    private BroadcastReceiver loginErrorNotificationReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            removeLoginRelatedReceiver();
            loginProgressBar.setVisibility(View.GONE);
            loginButton.setText(R.string.LOGIN);
            loginButton.setEnabled(true);

            // The dialog button only closes the dialog; the user retries by tapping login again.
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle(R.string.Login_Failed);
            alertBuilder.setMessage(R.string.Please_check_your_details_and_try_again_);
            alertBuilder.setPositiveButton(R.string.Dismiss,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            AlertDialog alert = alertBuilder.create();
            alert.show();

            FlurryAgent.logEvent("Failed in Logging in");
        }
    };

    private BroadcastReceiver getOAuthErrorNotificationReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            removeLoginRelatedReceiver();
            loginProgressBar.setVisibility(View.GONE);
            loginButton.setText(R.string.LOGIN);
            loginButton.setEnabled(true);

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle(R.string.Login_Failed);
            alertBuilder.setMessage(R.string.Please_check_your_details_and_try_again_);
            alertBuilder.setPositiveButton(R.string.OK,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            AlertDialog alert = alertBuilder.create();
            alert.show();

            FlurryAgent.logEvent("Failed in Logging in");
        }
    };


    private BroadcastReceiver linkFacebookAccountDidFinishNotificationReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The UI is reset, both link receivers are dropped, and the host ActivitySign then
            // closes the signup flow.
            loginProgressBar.setVisibility(View.GONE);
            loginButton.setText(R.string.LOGIN);
            loginButton.setEnabled(true);
            removeLinkFacebookAccountRelatedObservers();
            ((ActivitySign) getActivity()).closeSignupFlow();
        }
    };

    private BroadcastReceiver linkFacebookAccountDidFailNotificationReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loginProgressBar.setVisibility(View.GONE);
            loginButton.setText(R.string.LOGIN);
            loginButton.setEnabled(true);

            // The link handlers unregister only the link pair, because the login receivers were
            // already removed when the login succeeded.
            removeLinkFacebookAccountRelatedObservers();

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle(R.string.Link_Facebook_Account_Failed);
            alertBuilder.setMessage(R.string.Please_check_your_details_and_try_again_);
            alertBuilder.setPositiveButton(R.string.OK,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            AlertDialog alert = alertBuilder.create();
            alert.show();
        }
    };


    /**
     * If a banner animation is already running, only the text is replaced; otherwise the banner is
     * marked busy, made visible, and run through a slide-in followed by a delayed slide-out.
     */
    private void showWarning(String str) {
        if (isShowingWarning) {
            signupAlertText.setText(str);
        } else {

            isShowingWarning = true;
            signupAlertText.setText(str);
            signupAlertView.setVisibility(View.VISIBLE);
            int kDuration = 500;

            // The banner starts one screen height below its resting place (for example 1920 px on
            // a display 1920 pixels tall) and decelerates into place over 500 ms.
            ObjectAnimator slideIn = ObjectAnimator.ofFloat(signupAlertView, "translationY", screenHeight, 0);
            slideIn.setDuration(kDuration);
            slideIn.setInterpolator(new DecelerateInterpolator());

            ObjectAnimator slideOut = ObjectAnimator.ofFloat(signupAlertView, "translationY", 0, screenHeight);
            slideOut.setDuration(kDuration);
            // Because of play().before(), the 2000 ms delay counts from the end of slideIn, so the
            // banner rests for two seconds and the whole sequence takes about 3000 ms.
            slideOut.setStartDelay(2000);
            slideOut.setInterpolator(new AccelerateInterpolator());

            AnimatorSet slideInAndOut = new AnimatorSet();
            slideInAndOut.play(slideIn).before(slideOut);

            slideInAndOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The banner is hidden and the flag cleared only after both animations finish;
                    // until then a new warning only replaces the text.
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
}
