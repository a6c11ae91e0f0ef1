/*
 * Runs the second sign-up screen for a Facebook-based account: it collects a password, and also an
 * email when none was passed in, then hands them to the shared worker to register. Arguments are
 * read in onCreate; onCreateView builds the views, links the terms text and wires the button and
 * keyboard actions through setAction. startEmailSignup validates the input, shows a busy state,
 * registers three local broadcast receivers and calls fbSignupStage1. Whichever success or error
 * broadcast arrives first unregisters all three, restores the button, and either closes the flow
 * or shows a dialog. Input problems are shown as a banner that slides in and out, guarded by
 * isShowingWarning.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.zallavex.structure.activities.ActivitySign;
import com.zallavex.structure.model.SharedWorker;
import com.zallavex.structure.utility.GtmUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the editor-action listener for both the email and password fields, so one onEditorAction
 * handles the keyboard buttons of each.
 */
public class FragmentSignUpStep2 extends Fragment implements TextView.OnEditorActionListener {
    // The fragment initialization parameter
    private static final String ARG_MAIL = "mail";
    /**
     * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
     * constants.
     */
    private static final String ARG_FB_ACCESS_TOKEN = "fbAccessToken";
    private static final String ARG_PROMO_ACCEPTED = "promoAccepted";

    // Params from activity
    public String mail;
    /**
     * Null means the email is unknown and the email field is shown; startEmailSignup then
     * overwrites it with the typed address before each request.
     */
    public String fbAccessToken;
    /**
     * Passed unchanged to fbSignupStage1 together with the email, password and access token.
     */
    private boolean promoAccepted;

    // Shared worker
    private SharedWorker sharedWorker;

    // Context
    private Context context;

    // View
    private View rootView;
    private EditText emailEditText;
    private EditText passwordEditText;
    private Button signupButton;
    private TextView signupAlertText;
    private View signupAlertView;
    private ProgressBar signupProgressBar;

    /**
     * Measured once in onCreateView; screenHeight is the distance in pixels the warning banner
     * travels when it slides in from below and back out.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * True from the start of the banner animation until its end callback, so a second warning
     * during that time only swaps the text.
     */
    private boolean isShowingWarning;


    public FragmentSignUpStep2() {
        // Required empty public constructor
    }

    /**
     * Stores the three values in the arguments bundle rather than in fields, so they survive the
     * fragment being recreated from its arguments.
     */
    public static FragmentSignUpStep2 newInstance(String mail, String fbAccessToken, boolean promoAccepted) {
        FragmentSignUpStep2 fragment = new FragmentSignUpStep2();
        Bundle args = new Bundle();
        args.putString(ARG_MAIL, mail);
        args.putString(ARG_FB_ACCESS_TOKEN, fbAccessToken);
        args.putBoolean(ARG_PROMO_ACCEPTED, promoAccepted);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only when the fragment was built with the bare constructor; the
        // fields then keep their defaults (null email and token, promo false), and the email field
        // will be shown.
        if (getArguments() != null) {
            mail = getArguments().getString(ARG_MAIL);
            fbAccessToken = getArguments().getString(ARG_FB_ACCESS_TOKEN);
            promoAccepted = getArguments().getBoolean(ARG_PROMO_ACCEPTED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_signup_step2, container, false);

        // Kept for resource lookups in prepTermsOfUseTextView; it is the hosting activity, so it
        // is valid only while attached.
        context = getActivity();

        // Get width and height of screen
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        // Init worker
        if (sharedWorker == null) {
            // Taken from the application object once and reused if the view is created again.
            sharedWorker = ((MAApplication)context.getApplicationContext()).sharedWorker;
        }

        // Init view
        rootView                            = view.findViewById(R.id.signup_step2_layout);
        emailEditText                       = (EditText)view.findViewById(R.id.signup_step2_email_edittext);
        passwordEditText                    = (EditText)view.findViewById(R.id.signup_step2_password_edittext);
        signupButton                        = (Button)view.findViewById(R.id.signup_step2_signup_button);
        // The view may be rebuilt after a finished or abandoned attempt, so the button starts
        // enabled each time.
        signupButton.setEnabled(true);
        // Returning false lets the touch continue to child views after the keyboard is hidden.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((ActivitySign)getActivity()).hideKeyboard(v);
                return false;
            }
        });

        TextView termsOfUseText           = (TextView)view.findViewById(R.id.signup_step2_terms_of_use_text);
        prepTermsOfUseTextView(termsOfUseText);

        // Alert
        signupAlertView                = view.findViewById(R.id.sign_alert_view);
        signupAlertText                = (TextView)view.findViewById(R.id.sign_alert_text);

        signupProgressBar                   = (ProgressBar)view.findViewById(R.id.signup_step2_signup_progress);

        // custom action
        setAction();

        // With a known email only the password is asked for, and the email format check in
        // startEmailSignup is skipped because it depends on this visibility.
        if (mail != null) {
            // email already known, only ask for password
            emailEditText.setVisibility(View.GONE);
            GtmUtils.pushOpenScreenEvent(getActivity(), "Signup Step2 Facebook (asking Password)");
        } else {
            emailEditText.setVisibility(View.VISIBLE);
            GtmUtils.pushOpenScreenEvent(getActivity(), "Signup Step2 Facebook (asking Email and Password)");
        }
        return view;
    }

    /**
     * Finds the terms phrase and the privacy phrase inside the full sentence and turns each into a
     * bold, colored, non-underlined link that opens its URL in a browser.
     */
    private void prepTermsOfUseTextView(TextView view) {
        // create string with terms of use
        String wholeText = context.getResources().getString(R.string.By_signing_up_for_an_ASICS_ID_you_are_agreeing_to_the_terms_and_conditions);
        String termsOfUseText = context.getResources().getString(R.string.terms_and_conditions);
        // indexOf returns -1 when the localized sentence does not contain the phrase; the guard
        // below then leaves that part as plain text.
        int start = wholeText.indexOf(termsOfUseText);
        int end = start + termsOfUseText.length();

        SpannableStringBuilder spanTxt = new SpannableStringBuilder(wholeText);
        if (start > -1) {
            spanTxt.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    String termsUrl = getActivity().getResources().getString(R.string.TermsLink);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl));
                    startActivity(browserIntent);
                }

                @Override
                public void updateDrawState(TextPaint tp) {
                    tp.setUnderlineText(false); // avoid underline
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanTxt.setSpan(new ForegroundColorSpan(Color.parseColor("#0DABF3")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanTxt.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // privacy policy link
        String privacyPolicyText = context.getResources().getString(R.string.here);
        // start and end are reused for the second phrase; if both phrases overlap in the sentence
        // their spans simply stack.
        start = wholeText.indexOf(privacyPolicyText);
        end = start + privacyPolicyText.length();
        if (start > -1) {
            spanTxt.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    String termsUrl = getActivity().getResources().getString(R.string.PrivacyLink);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl));
                    startActivity(browserIntent);
                }

                @Override
                public void updateDrawState(TextPaint tp) {
                    tp.setUnderlineText(false); // avoid underline
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanTxt.setSpan(new ForegroundColorSpan(Color.parseColor("#0DABF3")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanTxt.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Without LinkMovementMethod the ClickableSpan onClick handlers would never receive taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(spanTxt, TextView.BufferType.SPANNABLE);
        // Removes the default highlight drawn behind a link while it is pressed.
        view.setHighlightColor(Color.TRANSPARENT);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The button and the keyboard Done or Next actions are the only entry points; Done on the
     * password field hides the keyboard but does not submit.
     */
    public void setAction() {
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEmailSignup();
            }
        });

        emailEditText.setOnEditorActionListener(this);
        passwordEditText.setOnEditorActionListener(this);
    }

    /**
     * Steps run in a fixed order: network check, password length, email format, busy UI, receiver
     * registration, the worker call, then analytics. Any failed check shows a banner and returns
     * before anything is registered.
     */
    public void startEmailSignup() {
        String warningText = "";
        // 0. Check network status
        if (!sharedWorker.getCurrentNetworkStatus()) {
            showWarning(getResources().getString(R.string.No_network));
            return;
        }
        // 1. Check eligibility
        // get email and password
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        // check password string
        if (password==null || password.length()<6) {
            // Only length is checked; for example "abc12" has 5 characters and is rejected, while
            // "abc123" with 6 passes.
            showWarning(getResources().getString(R.string.Passwords_must_be_six_characters_or_longer_));
            return;
        }

        // check email string
        if (emailEditText.getVisibility() == View.VISIBLE && !SharedWorker.NSStringIsValidEmail(email)) {
            showWarning(getResources().getString(R.string.This_email_address_does_not_appear_to_be_formatted_properly__Please_correct_it_and_try_again_));
            return;
        }

        // 2. Show verifying
        warningText = getResources().getString(R.string.VERIFYING);
        // change status button UI
        if (emailEditText.getVisibility() == View.VISIBLE) {
            // While the email field is shown, each attempt takes the address currently typed in it.
            mail = email;
        }
        // The busy state persists until one of the receivers resets it; the disabled button keeps
        // a second request from being sent while the first is pending.
        signupProgressBar.setVisibility(View.VISIBLE);
        signupButton.setText(R.string.VERIFYING);
        signupButton.setEnabled(false);
        // 3. Register local notification receiver
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(signupStage2DidFinishNotificationReceived,
                new IntentFilter("kNotification_signupStage2DidFinish"));
        // Receivers are registered before fbSignupStage1 is called, so any result broadcast sent
        // during or after that call finds them.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(signupStage1ErrorNotificationReceived,
                new IntentFilter("kErrorNotification_signupStage1"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(signupStage2ErrorNotificationReceived,
                new IntentFilter("kErrorNotification_signupStage2"));

        // 4. Call shared worker to register
        sharedWorker.fbSignupStage1(mail, password, fbAccessToken, promoAccepted);

        // 5. Appsflyer and Facebook analytics
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // Registration events for both analytics services are logged when the request is sent,
        // before any success or error broadcast has arrived.
        eventValue.put("af_registration_method", "fb_mobile_complete_registration");
        AppsFlyerLib.trackEvent(getActivity().getApplicationContext(), "af_complete_registration", eventValue);

        AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
        Bundle parameters = new Bundle();
        parameters.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, "Facebook");
        logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, parameters);
    }

    /**
     * actionId 6 and 5 are the values of EditorInfo.IME_ACTION_DONE and IME_ACTION_NEXT.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId==6) {
            // hit done
            if (passwordEditText.hasFocus()) {
                // hide keyboard
                ((ActivitySign)getActivity()).hideKeyboard(passwordEditText);
            }
        } else if (actionId ==5) {
            // hit next
            if (emailEditText.hasFocus()) {
                emailEditText.clearFocus();
                passwordEditText.requestFocus();
            } else if (passwordEditText.hasFocus()) {
                passwordEditText.clearFocus();
            }
        }
        // Returning true marks the action as handled for every actionId, so the framework takes no
        // default action of its own.
        return true;
    }

    // Receivers
    // signup stage2 finished
    private BroadcastReceiver signupStage2DidFinishNotificationReceived = new BroadcastReceiver() {
        // Success path: all three receivers are removed first so that no later error broadcast for
        // this attempt is handled, then the activity ends the sign-up flow.
        @Override
        public void onReceive(Context context, Intent myIntent) {
            // remove observer get call back
            removeSignupRelatedObserver();
            // change status button UI
            signupProgressBar.setVisibility(View.GONE);
            signupButton.setText(R.string.CONTINUE);
            signupButton.setEnabled(true);
            // signup finished, close signup flow
            ((ActivitySign)getActivity()).closeSignupFlow();
        }
    };
    // signup stage1 error
    private BroadcastReceiver signupStage1ErrorNotificationReceived = new BroadcastReceiver() {
        // Stage-1 failure carries no details; it always shows the generic failure dialog after
        // restoring the button for a retry.
        @Override
        public void onReceive(Context context, Intent myIntent) {
            // remove observer get call back
            removeSignupRelatedObserver();
            // change status button UI
            signupProgressBar.setVisibility(View.GONE);
            signupButton.setText(R.string.CONTINUE);
            signupButton.setEnabled(true);
            // show alert
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle(R.string.Signup_Failed);
            alertBuilder.setMessage(R.string.Please_check_your_details_and_try_again_);
            alertBuilder.setPositiveButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alert = alertBuilder.create();
            alert.show();
        }
    };
    // signup stage2 handled error
    private BroadcastReceiver signupStage2ErrorNotificationReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent myIntent) {
            // remove observer get call back
            removeSignupRelatedObserver();
            // change status button UI
            signupProgressBar.setVisibility(View.GONE);
            signupButton.setText(R.string.CONTINUE);
            signupButton.setEnabled(true);
            // All three extras may be absent; email is only used by the Log in buttons, which pass
            // it to the sign-in screen as-is.
            String type = myIntent.getStringExtra("type");
            String message = myIntent.getStringExtra("message");
            final String email = myIntent.getStringExtra("email");
            // A null or unrecognized type falls through to the generic failure dialog, which
            // offers only Dismiss.
            if (type != null && type.equals("kFBSingupErrorType_SameEmailAlreadyExists")) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setMessage(R.string.This_email_is_already_registered_with_MY_ASICS_);
                alertBuilder.setPositiveButton(R.string.Log_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ActivitySign)getActivity()).jumpToSigninFromSignupStep2(email);
                    }
                });
                alertBuilder.setNegativeButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alert = alertBuilder.create();
                alert.show();
            } else if (type != null && type.equals("kFBSingupErrorType_FBAccountInUse")) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setMessage(R.string.Your_Facebook_account_is_already_connected_to_MY_ASICS_using_a_different_email_address__Please_log_i);
                alertBuilder.setPositiveButton(R.string.Log_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ActivitySign)getActivity()).jumpToSigninFromSignupStep2(email);
                    }
                });
                alertBuilder.setNegativeButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alert = alertBuilder.create();
                alert.show();
            } else {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setTitle(R.string.Signup_Failed);
                alertBuilder.setMessage(R.string.Please_check_your_details_and_try_again_);
                alertBuilder.setNegativeButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alert = alertBuilder.create();
                alert.show();
            }
        }
    };

    /**
     * Called by each receiver and by onDetach, so the first result broadcast ends the attempt and
     * later ones are ignored; unregistering a receiver that is not registered has no effect.
     */
    private void removeSignupRelatedObserver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(signupStage2DidFinishNotificationReceived);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(signupStage1ErrorNotificationReceived);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(signupStage2ErrorNotificationReceived);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Unregistering here keeps a late broadcast from reaching the receivers after detach, when
        // getActivity() would return null.
        removeSignupRelatedObserver();
        super.onDetach();
    }

    // Pops this fragment from the back stack
    public void backKeyDown() {
        // Returns to the previous step by popping the back stack of the fragment manager.
        getFragmentManager().popBackStack();
    }

    /**
     * Shows a message banner that slides up from screenHeight pixels below to its place in 500 ms,
     * stays 2000 ms, then slides back down in 500 ms, about 3000 ms in all.
     */
    private void showWarning(String message) {
        // A warning already showing just gets new text; its animation and timing are not
        // restarted, so the new text leaves with the old banner.
        if (isShowingWarning) {
            signupAlertText.setText(message);
        } else {
            isShowingWarning = true;
            signupAlertText.setText(message);
            signupAlertView.setVisibility(View.VISIBLE);

            // animation
            int kDuration = 500;
            ObjectAnimator slideIn = ObjectAnimator.ofFloat(signupAlertView, "translationY", screenHeight, 0f);
            slideIn.setDuration(kDuration);
            slideIn.setInterpolator(new DecelerateInterpolator());

            ObjectAnimator slideOut = ObjectAnimator.ofFloat(signupAlertView, "translationY", 0f, screenHeight);
            slideOut.setDuration(kDuration);
            slideOut.setStartDelay(2000);
            slideOut.setInterpolator(new AccelerateInterpolator());

            AnimatorSet slideInAndOut = new AnimatorSet();
            // play(slideIn).before(slideOut) runs them in sequence; slideOut's 2000 ms start delay
            // counts from the end of slideIn.
            slideInAndOut.play(slideIn).before(slideOut);
            slideInAndOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Hidden and unflagged only when the whole set ends, so the next warning
                    // starts a fresh animation.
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
