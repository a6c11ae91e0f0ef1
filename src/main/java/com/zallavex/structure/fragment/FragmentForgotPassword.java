/*
 * Runs a forgot-password screen where the user enters an email and starts a reset request through
 * the shared worker, then reacts to completion or error broadcasts. A reset is started from the
 * send button or the keyboard's done action: it checks the network and the email format, shows
 * progress, locks the inputs and registers local broadcast receivers, all before calling the
 * worker. Stage 2 success and either stage's error unregister the receivers and unlock the inputs;
 * success shows a confirmation whose dismiss leaves the screen through the back stack. Input
 * problems appear as a banner that slides up from below the screen and back out again.
 */
package com.zallavex.structure.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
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
import com.zallavex.structure.activities.ActivitySign;
import com.zallavex.structure.model.SharedWorker;
import com.zallavex.structure.utility.GtmUtils;

/**
 * Implements the editor action listener so the email field's done key can start a reset.
 */
public class FragmentForgotPassword extends Fragment implements TextView.OnEditorActionListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private Context context;

    private View rootView;
    private TextView cancelText;
    private Button sendInstructionsButton;
    private EditText emailEditText;
    private TextView signupAlertText;
    private View signupAlertView;
    private ProgressBar signupProgressBar;

    private SharedWorker sharedWorker;

    /**
     * screenHeight is the distance the warning banner travels in showWarning.
     */
    private int screenWidth, screenHeight;
    /**
     * True while the banner animation is running; a new warning then only replaces the text
     * instead of starting a second animation.
     */
    private boolean isShowingWarning;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentForgotPassword.
     */
    public static FragmentForgotPassword newInstance(String param1, String param2) {
        FragmentForgotPassword fragment = new FragmentForgotPassword();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentForgotPassword() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Pushes a screen-open analytics event each time the fragment is created.
        GtmUtils.pushOpenScreenEvent(getActivity(), "Forgot password");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        context = getActivity();

        // The display height is read here so showWarning can move the banner by a full screen
        // height.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        if (sharedWorker == null){
            sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;
        }

        rootView = view.findViewById(R.id.forgot_password_layout);
        cancelText = (TextView) view.findViewById(R.id.forgot_password_cancel_text);
        emailEditText = (EditText) view.findViewById(R.id.forgot_password_email_edittext);
        sendInstructionsButton = (Button) view.findViewById(R.id.forgot_password_send_button);

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ((ActivitySign) getActivity()).hideKeyboard(view);
                // Returning false leaves the touch unconsumed, so the root's normal touch handling
                // still runs after the keyboard is hidden.
                return false;
            }
        });

        signupAlertView = view.findViewById(R.id.sign_alert_view);
        signupAlertText = (TextView) view.findViewById(R.id.sign_alert_text);

        signupProgressBar = (ProgressBar) view.findViewById(R.id.forgot_password_send_progress);

        // Listeners are attached only after the views above are looked up, because setAction uses
        // those fields.
        setAction();

        return view;
    }

    public void setAction() {
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelButtonPressed();
            }
        });

        sendInstructionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doReset();
            }
        });

        emailEditText.setOnEditorActionListener(this);
    }

    public void doReset() {
        if (sharedWorker.getCurrentNetworkStatus()) {
            String email = emailEditText.getText().toString();
            // An invalid email shows the banner and returns before any input is locked or receiver
            // registered, so nothing needs undoing.
            if (SharedWorker.NSStringIsValidEmail(email) == false) {
                showWarning(getResources().getString(R.string.This_email_address_does_not_appear_to_be_formatted_properly__Please_correct_it_and_try_again_));
                return;
            }

            String sendingString = getResources().getString(R.string.VERIFYING);
            signupProgressBar.setVisibility(View.VISIBLE);
            // The inputs stay disabled until the stage 2 finish receiver or either error receiver
            // re-enables them; stage 1 finishing alone does not.
            emailEditText.setEnabled(false);
            cancelText.setEnabled(false);
            sendInstructionsButton.setEnabled(false);

            // Receivers are registered before the request starts so that a broadcast sent during
            // or right after resetStage1 is not missed.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resetStage1DidFinishNotificationReceived, new IntentFilter("kNotification_resetStage1DidFinish"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resetStage2DidFinishNotificationReceived, new IntentFilter("kNotification_resetStage2DidFinish"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resetStage1ErrorNotificationReceived, new IntentFilter("kErrorNotification_resetStage1"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resetStage2ErrorNotificationReceived, new IntentFilter("kErrorNotification_resetStage2"));

            sharedWorker.resetStage1(email);
        } else {
            showWarning(getResources().getString(R.string.No_network));
        }
    }

    @Override
    public boolean onEditorAction(TextView txtView, int actionId, KeyEvent keyEvent) {
        // Only the done action, and only while the email field has focus, hides the keyboard and
        // starts a reset.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (emailEditText.hasFocus()) {
                ((ActivitySign) getActivity()).hideKeyboard(emailEditText);

                doReset();
            }
        }

        // Returns true for every action, so the editor treats all of them as handled.
        return true;
    }

    /**
     * Restores the action bar title to the login text and shows it before popping this screen off
     * the back stack.
     */
    public void cancelButtonPressed() {
        Activity activity = getActivity();
        ActionBar actionBar = activity.getActionBar();
        actionBar.setTitle(getResources().getString(R.string.Login));
        actionBar.show();

        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack();
    }

    @Override
    public void onDestroy() {
        // Unregisters here so receivers left by an unfinished reset do not outlive the fragment;
        // LocalBroadcastManager ignores receivers that are not registered.
        removeNotificationReceiver();
        super.onDestroy();
    }

    private void removeNotificationReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resetStage1DidFinishNotificationReceived);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resetStage2DidFinishNotificationReceived);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resetStage1ErrorNotificationReceived);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resetStage2ErrorNotificationReceived);
    }

    /**
     * The dismiss button only closes the dialog, leaving the user on this screen to try again.
     */
    private void showFailureAlert() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setMessage(R.string.Failed_in_sending_reset_password_request__Please_check_email_address_being_correct_);
        alertBuilder.setPositiveButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertBuilder.create().show();
    }

    /**
     * Stage 1 finishing needs no reaction; the inputs stay locked until stage 2 finishes or either
     * stage reports an error.
     */
    private BroadcastReceiver resetStage1DidFinishNotificationReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private BroadcastReceiver resetStage2DidFinishNotificationReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All four receivers are removed first, so no further broadcast reaches this fragment,
            // then progress is hidden and the inputs unlocked.
            removeNotificationReceiver();
            signupProgressBar.setVisibility(View.GONE);
            sendInstructionsButton.setEnabled(true);
            cancelText.setEnabled(true);
            emailEditText.setEnabled(true);

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setMessage(R.string.If_this_address_was_registered_with_MY_ASICSx_you_will_receive_an_email_with_instructions_about_how_);
            alertBuilder.setPositiveButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Dismissing the confirmation leaves the screen the same way the cancel link
                    // does.
                    cancelButtonPressed();
                }
            });
            alertBuilder.create().show();
        }
    };

    private BroadcastReceiver resetStage1ErrorNotificationReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same teardown as stage 2 success, but ends with the failure alert, so the user stays
            // on the screen.
            removeNotificationReceiver();
            signupProgressBar.setVisibility(View.GONE);
            sendInstructionsButton.setEnabled(true);
            cancelText.setEnabled(true);
            emailEditText.setEnabled(true);

            showFailureAlert();
        }
    };

    private BroadcastReceiver resetStage2ErrorNotificationReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Identical to the stage 1 error path, so either stage failing looks the same to the
            // user.
            removeNotificationReceiver();
            signupProgressBar.setVisibility(View.GONE);
            sendInstructionsButton.setEnabled(true);
            cancelText.setEnabled(true);
            emailEditText.setEnabled(true);

            showFailureAlert();
        }
    };

    /**
     * If the banner is already animating, only its text changes and its current slide-out timing
     * is kept.
     */
    private void showWarning(String warningString) {
        if (isShowingWarning) {
            signupAlertText.setText(warningString);
        } else {
            isShowingWarning = true;
            signupAlertText.setText(warningString);
            signupAlertView.setVisibility(View.VISIBLE);

            int kDuration = 500;
            // The slide-in runs for 500 ms, from one screen height below the banner's laid-out
            // position up to 0. The slide-out then waits 2000 ms and takes 500 ms back down, so
            // the banner is fully visible for about two seconds.
            ObjectAnimator slideIn = ObjectAnimator.ofFloat(signupAlertView, "translationY", screenHeight, 0);
            slideIn.setDuration(kDuration);
            slideIn.setInterpolator(new DecelerateInterpolator());
            ObjectAnimator slideOut = ObjectAnimator.ofFloat(signupAlertView, "translationY", 0, screenHeight);
            slideOut.setDuration(kDuration);
            slideOut.setStartDelay(2000);
            slideOut.setInterpolator(new AccelerateInterpolator());

            AnimatorSet slideInAndOut = new AnimatorSet();
            // before() makes the slide-out start only after the slide-in ends, and its start delay
            // is counted from that point.
            slideInAndOut.play(slideIn).before(slideOut);
            slideInAndOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // When the whole set ends, the banner is hidden and the flag cleared, so the
                    // next warning animates again.
                    signupAlertView.setVisibility(View.INVISIBLE);
                    isShowingWarning = false;
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            slideInAndOut.start();
        }
    }
}
