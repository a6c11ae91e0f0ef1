/*
 * Runs the sign-up screen, which offers an email-and-password form, a Facebook sign-up path and a
 * birthdate field whose rules are handled by a CoppaContract presenter. onCreateView finds every
 * view and builds the info-panel animators, then calls setAction to wire the listeners, so
 * setAction depends on the view lookups having run first. An email sign-up is checked locally and
 * then sent through sharedWorker.signupStage1. Its outcome arrives as one of three local
 * broadcasts, and each one resets the button and unregisters all three receivers. The presenter is
 * created in onCreate, bound in onStart and unbound in onStop.
 */
package com.zallavex.structure.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zallavex.structure.activities.ActivitySign;
import com.zallavex.structure.activities.ActivityUserIsNotOldEnough;
import com.zallavex.structure.contract.CoppaContract;
import com.zallavex.structure.model.SharedWorker;
import com.zallavex.structure.presenter.CoppaPresenter;
import com.zallavex.structure.utility.GtmUtils;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the presenter's view. It receives date-picker results through onDateSet and its own edit
 * texts' IME actions through onEditorAction.
 */
public class FragmentSignUp extends Fragment implements
        TextView.OnEditorActionListener,
        DatePickerDialog.OnDateSetListener,
        CoppaContract.View {

    /**
     * Bundle keys that newInstance writes and onCreate reads back into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private EditText emailEditText, passwordEditText;
    private ImageButton acceptPromoButton, infoButton;
    private Button signupButton;
    private Button facebookSingupButton;
    /**
     * Shown while an email sign-up is in flight, and hidden again by whichever of the three result
     * receivers fires.
     */
    private ProgressBar signupProgressBar;

    /**
     * Set to the host activity in onCreateView; the three prep methods read resources through it,
     * so they must run after that assignment.
     */
    private Context context;
    /**
     * Taken from the application object once. It supplies the network check used before both
     * sign-up paths and starts stage 1 of email sign-up.
     */
    private SharedWorker sharedWorker;
    /**
     * Flipped by the checkmark button. Its value at submit time goes to signupStage1 or, for
     * Facebook, to showSignupStep2.
     */
    private boolean promoAccepted;

    private View rootView;
    private int screenWidth;
    /**
     * Full display height in pixels; showWarning uses it as the off-screen translationY that the
     * alert slides in from and back out to.
     */
    private int screenHeight;

    private TextView signupAlertText;
    private View signupAlertView;

    /**
     * True from the start of a warning's slide-in until its slide-out ends; while it is set, a new
     * warning only replaces the text.
     */
    private boolean isShowingWarning;
    /**
     * Both animators are built once in onCreateView and animate infoPanel's alpha, so they can be
     * restarted on every open or close.
     */
    private ObjectAnimator fadeInAnimator;
    private ObjectAnimator fadeOutAnimator;

    private View infoPanel;
    private ImageView infoPanelRect;
    private ImageView infoPanelArrow;
    private TextView infoTextView;
    private Boolean infoTextIsBig = false;
    /**
     * Set when either fade starts and cleared when it ends or is cancelled; both click handlers
     * ignore taps while it is true, so a fade-in and a fade-out never overlap.
     */
    private boolean isFadingInOrOutInfoPanel = false;

    private ProgressBar facebookSignupProgressBar;

    private EditText birthdateEditText;

    private String mParam1;
    private String mParam2;

    /**
     * Created in onCreate with this fragment as its view, then bound and unbound around onStart
     * and onStop.
     */
    private CoppaContract.Presenter presenter;

    /**
     * Stores both values in the fragment arguments rather than in fields, so the framework
     * restores them when it recreates the fragment.
     */
    public static FragmentSignUp newInstance(String param1, String param2) {
        FragmentSignUp fragment = new FragmentSignUp();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-instantiates fragments through a public no-argument constructor, so this
     * must stay even though newInstance is the normal entry point.
     */
    public FragmentSignUp() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Reports the screen as opened under the name "Signup" each time onCreate runs, including
        // after the fragment is recreated.
        GtmUtils.pushOpenScreenEvent(getActivity(), "Signup");

        // The presenter is given this view now but is only bound in onStart, once the views from
        // onCreateView exist.
        presenter = new CoppaPresenter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_signup, container, false);
        context = getActivity();

        // Reads the display size in raw pixels; only the height is used later, by showWarning.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        // The lookup is skipped when the field is already set, so a recreated view on the same
        // fragment instance keeps the same worker.
        if (sharedWorker == null) {
            sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;
        }

        rootView = view.findViewById(R.id.signup_layout);
        emailEditText = (EditText) view.findViewById(R.id.signup_email_edittext);
        passwordEditText = (EditText) view.findViewById(R.id.signup_password_edittext);
        signupButton = (Button) view.findViewById(R.id.signup_signup_button);
        signupProgressBar = (ProgressBar) view.findViewById(R.id.signup_progress);

        facebookSingupButton = (Button) view.findViewById(R.id.signup_facebook_signup_button);

        // Hides the keyboard on any touch of the background. Returning false leaves the touch
        // unconsumed, so the background's click listener, which closes the info panel, still
        // fires.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((ActivitySign) getActivity()).hideKeyboard(v);
                return false;
            }
        });

        TextView termsOfUseText = (TextView) view.findViewById(R.id.signup_terms_and_condition_of_use);
        prepTermsOfUseTextView(termsOfUseText);

        TextView alredyOnMyASICS = (TextView) view.findViewById(R.id.already_on_myasics_text);
        prepAlreadyOnTextView(alredyOnMyASICS);

        infoTextView = (TextView) view.findViewById(R.id.info_TextView);
        prepInfoTextVIew(infoTextView);

        birthdateEditText = (EditText) view.findViewById(R.id.date_text_view);
        // Opens a date picker seeded with the presenter's current birthdate and its earliest
        // allowed date. Because the callback is this fragment, the chosen date comes back through
        // onDateSet.
        birthdateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerFragment datePicker = DatePickerFragment.getInstance(presenter.getCurrentDateOfBirth(),
                        presenter.getEarliestPossibleBirthdate());
                datePicker.setCallback(FragmentSignUp.this);
                datePicker.show(getFragmentManager(), "datePicker");
            }
        });

        infoPanel = view.findViewById(R.id.promotion_info_panel);
        infoPanelRect = (ImageView) view.findViewById(R.id.info_panel_rect);
        infoPanelArrow = (ImageView) view.findViewById(R.id.info_panel_arrow);
        infoButton = (ImageButton) view.findViewById(R.id.info_icon);
        acceptPromoButton = (ImageButton) view.findViewById(R.id.signup_newsletter_checkmark);

        // Sign-up starts disabled; only the presenter turns it on, through setSignupButtonEnabled.
        signupButton.setEnabled(false);

        signupAlertView = view.findViewById(R.id.sign_alert_view);
        signupAlertText = (TextView) view.findViewById(R.id.sign_alert_text);

        // Fades the info panel in from 0 to 1 alpha over 200 ms. Its listener only maintains the
        // fading flag, because the panel is made visible by the info-button handler before the
        // animation starts.
        fadeInAnimator = ObjectAnimator.ofFloat(infoPanel, View.ALPHA, 0.0f, 1.0f);
        fadeInAnimator.setDuration(200);
        fadeInAnimator.setInterpolator(new DecelerateInterpolator());
        fadeInAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isFadingInOrOutInfoPanel = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d("Foo", "fadeInAnimation ended");
                isFadingInOrOutInfoPanel = false;
                infoPanel.clearAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                Log.d("Foo", "fadeInAnimation canceled");
                isFadingInOrOutInfoPanel = false;
                infoPanel.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // Fades the panel out over 200 ms. On end or cancel it sets the panel INVISIBLE, so a
        // panel at zero alpha is also hidden from layout drawing until the info button shows it
        // again.
        fadeOutAnimator = ObjectAnimator.ofFloat(infoPanel, View.ALPHA, 1.0f, 0.0f);
        fadeOutAnimator.setDuration(200L);
        fadeOutAnimator.setInterpolator(new DecelerateInterpolator());
        fadeOutAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isFadingInOrOutInfoPanel = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d("Foo", "fadeOutAnimation ended");
                infoPanel.setVisibility(View.INVISIBLE);
                isFadingInOrOutInfoPanel = false;
                infoPanel.clearAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                Log.d("Foo", "fadeOutAnimation cancelled");
                infoPanel.setVisibility(View.INVISIBLE);
                isFadingInOrOutInfoPanel = false;
                infoPanel.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // Must come after every findViewById above, since setAction dereferences the buttons, edit
        // texts and info views directly.
        setAction();
        return view;
    }

    /**
     * Turns two phrases inside the localized terms sentence into links: the terms phrase opens
     * TermsLink and the "here" phrase opens PrivacyLink in a browser. Each span covers
     * indexOf(phrase) up to indexOf plus the phrase length. For example, a phrase found at index
     * 40 with length 20 gives a span from 40 to 60. Only the first occurrence of each phrase is
     * linked.
     */
    private void prepTermsOfUseTextView(TextView view) {

        String wholeText = context.getResources().getString(R.string.By_signing_up_for_an_ASICS_ID_you_are_agreeing_to_the_terms_and_conditions);
        String termsOfUseText = context.getResources().getString(R.string.terms_and_conditions);
        int start = wholeText.indexOf(termsOfUseText);
        int end = start + termsOfUseText.length();

        SpannableStringBuilder spanTxt = new SpannableStringBuilder(wholeText);

        // indexOf returns -1 when a translation does not contain the phrase; in that case the
        // sentence is shown as plain text instead of getting an out-of-range span.
        if (start > -1) {

            spanTxt.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    String termsUrl = getActivity().getResources().getString(R.string.TermsLink);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl));
                    startActivity(browserIntent);
                }

                // Overriding without calling super drops the underline and also skips the default
                // link colour, which is why a ForegroundColorSpan is added over the same range.
                public void updateDrawState(TextPaint tp) {
                    tp.setUnderlineText(false);
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spanTxt.setSpan(new ForegroundColorSpan(Color.parseColor("#0DABF3")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanTxt.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        String privacyPolicyText = context.getResources().getString(R.string.here);
        // Reuses start and end for the second phrase; the first phrase's spans were already
        // applied, so overwriting them is harmless.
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

                public void updateDrawState(TextPaint tp) {
                    tp.setUnderlineText(false);
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spanTxt.setSpan(new ForegroundColorSpan(Color.parseColor("#0DABF3")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanTxt.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // ClickableSpan only receives taps when the TextView uses a LinkMovementMethod.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(spanTxt, TextView.BufferType.SPANNABLE);
        view.setHighlightColor(Color.TRANSPARENT); // to prevent background color when tapped

    }

    /**
     * Links the log-in phrase in the "already registered" sentence to the activity's sign-in
     * screen, with no email prefilled. Unlike the other two prep methods, it applies the spans
     * without checking whether the phrase was found.
     */
    private void prepAlreadyOnTextView(TextView view) {

        String wholeText = context.getResources().getString(R.string.Already_on_MY_ASICSx_LOG_IN);
        String clickableText = context.getResources().getString(R.string.LOG_IN);
        int start = wholeText.indexOf(clickableText);
        int end = start + clickableText.length();

        SpannableStringBuilder spanTxt = new SpannableStringBuilder(wholeText);

        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ((ActivitySign) getActivity()).showSignIn(null);
            }

            public void updateDrawState(TextPaint tp) {
                tp.setUnderlineText(false);
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spanTxt.setSpan(new ForegroundColorSpan(Color.parseColor("#0DABF3")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanTxt.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(spanTxt, TextView.BufferType.SPANNABLE);
        view.setHighlightColor(Color.TRANSPARENT); // to prevent background color when tapped
    }

    /**
     * Hides the home icon in the host's action bar each time the screen starts, then binds the
     * presenter; onStop undoes the binding.
     */
    @Override
    public void onStart() {
        super.onStart();
        final Activity activity = getActivity();
        activity.getActionBar().setDisplayShowHomeEnabled(false);

        presenter.bindView(this);
    }

    /**
     * Same span technique as the terms text, but only the privacy-policy phrase in the newsletter
     * info text is linked, to PrivacyLink.
     */
    private void prepInfoTextVIew(TextView view) {
        String wholeText = context.getResources().getString(R.string.We_will_email_you_occasionally_with_the_);
        String termsOfUseText = context.getResources().getString(R.string.privacy_policy);
        int start = wholeText.indexOf(termsOfUseText);
        int end = start + termsOfUseText.length();

        SpannableStringBuilder spanTxt = new SpannableStringBuilder(wholeText);

        if (start > -1) {

            spanTxt.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    String termsUrl = getActivity().getResources().getString(R.string.PrivacyLink);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl));
                    startActivity(browserIntent);
                }

                public void updateDrawState(TextPaint tp) {
                    tp.setUnderlineText(false);
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spanTxt.setSpan(new ForegroundColorSpan(Color.parseColor("#0DABF3")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanTxt.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(spanTxt, TextView.BufferType.SPANNABLE);
        view.setHighlightColor(Color.TRANSPARENT); // to prevent background color when tapped
    }

    /**
     * Wires every click and editor listener. It is public, but it reads views assigned in
     * onCreateView, so calling it earlier would hit null fields.
     */
    public void setAction() {

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sign-up button does not start sign-up itself; the presenter handles the
                // click, and the email flow lives in the contract method startEmailSignup.
                presenter.onSignupClicked();
            }
        });

        facebookSingupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFacebookSignup();
            }
        });

        // Both fields route IME actions to onEditorAction, which tells them apart by checking
        // which one has focus.
        emailEditText.setOnEditorActionListener(this);
        passwordEditText.setOnEditorActionListener(this);

        acceptPromoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the flag and mirrors it in the button's selected state, so the checkmark
                // always matches the value that will be submitted.
                promoAccepted = !promoAccepted;
                acceptPromoButton.setSelected(promoAccepted);
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sizes and positions the info panel relative to the info button, then fades it
                // in. All positions are measured in window coordinates and converted to offsets
                // inside the content view.
                ViewGroup.LayoutParams lp = infoPanel.getLayoutParams();

                View rootLayout = infoButton.getRootView().findViewById(android.R.id.content);
                int[] viewLocation = new int[2];
                infoButton.getLocationInWindow(viewLocation);
                int[] rootLocation = new int[2];
                rootLayout.getLocationInWindow(rootLocation);
                int buttonLocationX = viewLocation[0] - rootLocation[0];

                int topPadding = ((ViewGroup.MarginLayoutParams) lp).topMargin;
                // Button top relative to the content area, minus the panel's top margin. For
                // example, a button at y 900, content at y 75 and a top margin of 40 give 785.
                int buttonYRelativeToDrawableArea = viewLocation[1] - rootLocation[1] - topPadding;
                // Distance from the button's left edge to the content's right edge. For example,
                // content at x 0 and 1080 wide with the button at x 980 gives 100.
                int buttonXRelativeToDrawableArea = rootLocation[0] + rootLayout.getWidth() - viewLocation[0];

                // panel reaches down to the info button plus a fraction of its height
                lp.height = buttonYRelativeToDrawableArea + (int) (infoButton.getHeight() * 0.15);
                // Continuing the example, a button 80 px tall gives 785 + 12 = 797 px of panel
                // height.
                infoPanel.setLayoutParams(lp);

                ViewGroup.MarginLayoutParams marginP = (ViewGroup.MarginLayoutParams) infoTextView.getLayoutParams();
                // Raises the text's bottom margin to the arrow height plus 14 dp, so the text sits
                // above the arrow instead of under it.
                marginP.setMargins(marginP.leftMargin,
                        marginP.topMargin,
                        marginP.rightMargin,
                        infoPanelArrow.getHeight() + (int) (14 * getResources().getDisplayMetrics().density));

                // Estimates the text height as lines times line height, then adds 28 dp of
                // padding. For example, 3 lines of 50 px at density 2 give 150 + 56 = 206 px.
                int height_in_pixels = infoTextView.getLineCount() * infoTextView.getLineHeight();
                int infoPRectHeight = height_in_pixels + (int) (28 * getResources().getDisplayMetrics().density);

                float density = getResources().getDisplayMetrics().density;
                int leftMargin = marginP.leftMargin;

                // the panel does not fit above the button
                if (infoPanelArrow.getHeight() + infoPRectHeight > buttonYRelativeToDrawableArea + 10) {

                    ViewGroup.MarginLayoutParams infoPanelMargin = (ViewGroup.MarginLayoutParams) infoPanel.getLayoutParams();
                    int infoPanelLeftMargin = infoPanelMargin.leftMargin;
                    int infoPanelRightMargin = infoPanelMargin.rightMargin;

                    if (infoPanelLeftMargin - 200 > infoPanelRightMargin) {
                        infoPanelLeftMargin = infoPanelLeftMargin - 200;
                    } else if (infoPanelLeftMargin - 150 > infoPanelRightMargin) {
                        infoPanelLeftMargin = infoPanelLeftMargin - 150;
                    } else if (infoPanelLeftMargin - 100 > infoPanelRightMargin) {
                        infoPanelLeftMargin = infoPanelLeftMargin - 100;
                    } else if (infoPanelLeftMargin - 50 > infoPanelRightMargin) {
                        infoPanelLeftMargin = infoPanelLeftMargin - 50;
                    } else if (infoPanelLeftMargin - 30 > infoPanelRightMargin) {
                        infoPanelLeftMargin = infoPanelLeftMargin - 30;
                    }
                    infoPanelLeftMargin = infoPanelRightMargin;

                    // Applies the panel's left margin, which at this point equals its right
                    // margin, and keeps the other three margins unchanged.
                    infoPanelMargin.setMargins(infoPanelLeftMargin, infoPanelMargin.topMargin, infoPanelMargin.rightMargin, infoPanelMargin.bottomMargin);

                    // resize the rect once the text view has been laid out again
                    ViewTreeObserver viewTreeObserver = infoTextView.getViewTreeObserver();
                    if (viewTreeObserver.isAlive()) {
                        // The margin change can rewrap the text, so the line count read above may
                        // be stale. The same height formula is run again with the count from the
                        // next layout pass, and the rectangle is stacked above the arrow.
                        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                int height_in_pixels = infoTextView.getLineCount() * infoTextView.getLineHeight();
                                int infoPRectHeight = height_in_pixels + (int) (28 * getResources().getDisplayMetrics().density);
                                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT, infoPRectHeight);
                                param.addRule(RelativeLayout.ABOVE, R.id.info_panel_arrow);
                                infoPanelRect.setLayoutParams(param);
                                infoPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });
                    }
                } else {

                    // The panel fits, so the current line count is trusted and the rectangle is
                    // sized at once with the same formula.
                    height_in_pixels = infoTextView.getLineCount() * infoTextView.getLineHeight();
                    infoPRectHeight = height_in_pixels + (int) (28 * getResources().getDisplayMetrics().density);
                    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, infoPRectHeight);
                    // Keeps the rectangle stacked directly above the arrow image inside the
                    // panel's RelativeLayout.
                    param.addRule(RelativeLayout.ABOVE, R.id.info_panel_arrow);
                    infoPanelRect.setLayoutParams(param);

                }

                // place the arrow over the info button
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) infoPanelArrow.getLayoutParams();
                // A right margin of the button-to-edge distance minus the button width lines the
                // arrow's right edge up with the button's right edge. For example, 100 - 60 gives
                // a margin of 40.
                marginParams.setMargins(marginParams.leftMargin,
                        marginParams.topMargin,
                        buttonXRelativeToDrawableArea - infoButton.getWidth(),
                        marginParams.bottomMargin);

                // The info button's selected state records whether the panel is open. The panel is
                // only made visible and faded in when it is closed and no fade is running, so
                // repeated taps are ignored.
                if (!isFadingInOrOutInfoPanel && !infoButton.isSelected()) {
                    infoButton.setSelected(true);
                    infoPanel.setVisibility(View.VISIBLE);
                    fadeInAnimator.start();
                }
            }
        });

        // A tap on the background closes an open panel, under the same guard as the open path, by
        // clearing the selected state and fading out.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isFadingInOrOutInfoPanel && infoButton.isSelected()) {
                    infoButton.setSelected(false);
                    fadeOutAnimator.start();
                }
            }
        });
    }

    @Override
    public void startEmailSignup() {

        if (sharedWorker.getCurrentNetworkStatus()) {

            final String email = emailEditText.getText().toString();
            final String password = passwordEditText.getText().toString();
            // Passwords of exactly 6 characters pass; anything shorter is rejected before the
            // email is checked.
            if (password == null || password.length() < 6) {
                showWarning(getResources().getString(R.string.Passwords_must_be_six_characters_or_longer_));
            } else {

                if (!SharedWorker.NSStringIsValidEmail(email)) {
                    showWarning(getResources().getString(R.string.This_email_address_does_not_appear_to_be_formatted_properly__Please_correct_it_and_try_again_));
                } else { // valid inputs

                    // Puts the button into its busy state. The progress bar, label and enabled
                    // flag are all restored by whichever result receiver fires.
                    signupProgressBar.setVisibility(View.VISIBLE);
                    signupButton.setText(R.string.SIGNING_UP);
                    signupButton.setEnabled(false);

                    // These three receivers are registered on every valid submit and removed
                    // inside their own callbacks or in onDestroy. The button is disabled until one
                    // of them fires, which stops a second registration in the meantime.
                    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(signupStage2DidFinishNotificationReceived, new IntentFilter("kNotification_signupStage2DidFinish"));
                    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(signupStage1ErrorNotificationReceived, new IntentFilter("kErrorNotification_signupStage1"));
                    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(signupStage2ErrorNotificationReceived, new IntentFilter("kErrorNotification_signupStage2"));

                    // Stage 1 is started only after the receivers are registered, so a quickly
                    // delivered result broadcast is not missed.
                    sharedWorker.signupStage1(email, password, promoAccepted);

                    // Both attribution events are logged right after submission, before the server
                    // result is known.
                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("af_registration_method", "email_complete_registration");
                    AppsFlyerLib.trackEvent(getActivity().getApplicationContext(), "af_complete_registration", eventValue);

                    AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
                    Bundle parameters = new Bundle();
                    parameters.putString("fb_registration_method", "Email");
                    logger.logEvent("fb_mobile_complete_registration", parameters);

                }
            }
        } else {
            showWarning(getResources().getString(R.string.No_network));
        }
    }

    /**
     * Logs out of any existing Facebook session first, so every attempt runs a fresh login that
     * asks for the email permission. The callback is registered on the host activity's
     * callbackManager. On success, a Graph "me" request fetches the profile, and its completion
     * hands the email, the access token and the promo flag to the activity's second sign-up step.
     * Cancel and error only re-enable the button.
     */
    private void startFacebookSignup() {
        if (sharedWorker.getCurrentNetworkStatus()) {

            List<String> permissionNeeds = Arrays.asList("email");
            LoginManager.getInstance().logOut();
            LoginManager.getInstance().logInWithReadPermissions(getActivity(), permissionNeeds);
            LoginManager.getInstance().registerCallback(((ActivitySign) getActivity()).callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(final LoginResult loginResults) {
                            GraphRequest request = GraphRequest.newMeRequest(
                                    loginResults.getAccessToken(),
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(JSONObject jsonObject, GraphResponse response) {

                                            Log.v("LoginActivity", response.toString());

                                            // Without the email permission there is no address:
                                            // null, so that step 2 asks for it.
                                            String mail = jsonObject != null ? jsonObject.optString("email", null) : null;
                                            String tokenString = loginResults.getAccessToken().getToken();

                                            facebookSingupButton.setEnabled(true);
                                            ((ActivitySign) getActivity()).showSignupStep2(mail, tokenString, promoAccepted);
                                        }
                                    });
                            Bundle parameters = new Bundle();
                            // Several profile fields are requested, but the completion handler
                            // only reads email.
                            parameters.putString("fields", "id,name,email,gender,birthday");
                            request.setParameters(parameters);
                            request.executeAsync();
                        }

                        @Override
                        public void onCancel() {
                            Log.e("dd", "facebook login canceled");
                            facebookSingupButton.setEnabled(true);
                        }

                        @Override
                        public void onError(FacebookException e) {
                            Log.e("dd", "facebook login failed error");
                            facebookSingupButton.setEnabled(true);
                        }
                    });
        } else {
            showWarning(getResources().getString(R.string.No_network));
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (passwordEditText.hasFocus()) {
                ((ActivitySign) getActivity()).hideKeyboard(passwordEditText);
            }
        } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (emailEditText.hasFocus()) {
                emailEditText.clearFocus();
                passwordEditText.requestFocus();
            } else if (passwordEditText.hasFocus()) {
                passwordEditText.clearFocus();
            }
        }
        return true;
    }

    /**
     * Fires when the whole email sign-up has finished. It restores the button, unregisters all
     * three receivers and asks the activity to close the sign-up flow.
     */
    private BroadcastReceiver signupStage2DidFinishNotificationReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            signupProgressBar.setVisibility(View.GONE);
            signupButton.setText(R.string.SIGN_UP);
            signupButton.setEnabled(true);

            removeSignupRelatedObserver();
            ((ActivitySign) getActivity()).closeSignupFlow();
        }
    };

    /**
     * Stage-1 failure: it restores the button, unregisters the receivers and shows a generic
     * failure dialog whose only button dismisses it.
     */
    private BroadcastReceiver signupStage1ErrorNotificationReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            signupProgressBar.setVisibility(View.GONE);
            signupButton.setText(R.string.SIGN_UP);
            signupButton.setEnabled(true);

            removeSignupRelatedObserver();

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle(R.string.Signup_Failed);
            alertBuilder.setMessage(R.string.Please_check_your_details_and_try_again_);
            alertBuilder.setPositiveButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            alertBuilder.create().show();
        }
    };

    /**
     * Stage-2 failure: it chooses a dialog from the "type" extra. A duplicate email offers sign-in
     * with that email prefilled, an account already linked to Facebook offers sign-in with no
     * email, and any other type gets the generic failure dialog.
     */
    private BroadcastReceiver signupStage2ErrorNotificationReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            signupProgressBar.setVisibility(View.GONE);
            signupButton.setText(R.string.SIGN_UP);
            signupButton.setEnabled(true);

            removeSignupRelatedObserver();

            String type = intent.getStringExtra("type");
            String message = intent.getStringExtra("message");
            final String email = intent.getStringExtra("email");

            if (type.equals("kFBSingupErrorType_SameEmailAlreadyExists")) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setMessage(R.string.This_email_is_already_registered_with_MY_ASICS_);
                alertBuilder.setPositiveButton(R.string.Login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ActivitySign) getActivity()).showSignIn(email);
                    }
                });

                alertBuilder.setNegativeButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                alertBuilder.create().show();
            } else if (type.equals("kFBSingupErrorType_FBAccountInUse")) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setMessage(R.string.Your_Facebook_account_is_already_connected_to_MY_ASICS_using_a_different_email_address__Please_log_i);
                alertBuilder.setPositiveButton(R.string.Login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ActivitySign) getActivity()).showSignIn(null);
                    }
                });

                alertBuilder.setNegativeButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                alertBuilder.create().show();
            } else {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setTitle(R.string.Signup_Failed);
                alertBuilder.setMessage(R.string.Please_check_your_details_and_try_again_);
                alertBuilder.setPositiveButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                alertBuilder.create().show();
            }
        }
    };

    /**
     * Removes all three receivers together, since any one result ends the attempt.
     * LocalBroadcastManager does nothing for a receiver that is not registered, so onDestroy can
     * call this even when no sign-up ran.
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
    public void onDestroy() {
        // Unregisters before super.onDestroy, so a sign-up still running when the fragment dies
        // cannot call back into it.
        removeSignupRelatedObserver();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Mirrors bindView in onStart, so the presenter only talks to this view while the fragment
        // is started.
        presenter.unbindView();
    }

    /**
     * Slides the alert up from screenHeight to 0 over 500 ms, holds it for 2000 ms, and slides it
     * back down over 500 ms, about 3 s in all. A call during that time only swaps the text, and
     * the running timeline is not restarted.
     */
    private void showWarning(String message) {
        if (isShowingWarning) {
            signupAlertText.setText(message);
        } else {
            isShowingWarning = true;
            signupAlertText.setText(message);

            signupAlertView.setVisibility(View.VISIBLE);

            int kDuration = 500;

            ObjectAnimator slideIn = ObjectAnimator.ofFloat(signupAlertView, "translationY", screenHeight, 0);
            slideIn.setDuration(kDuration);
            slideIn.setInterpolator(new DecelerateInterpolator());

            ObjectAnimator slideOut = ObjectAnimator.ofFloat(signupAlertView, "translationY", 0, screenHeight);
            slideOut.setDuration(kDuration);
            slideOut.setStartDelay(2000);
            slideOut.setInterpolator(new AccelerateInterpolator());

            AnimatorSet slideInAndOut = new AnimatorSet();
            // before() makes the slide-out begin only after the slide-in ends; its 2000 ms start
            // delay then counts from that point.
            slideInAndOut.play(slideIn).before(slideOut);
            slideInAndOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Hides the alert and clears the flag only at the end, so the next warning
                    // starts a new slide.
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

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Passes the picked date on unchanged; DatePicker months are zero-based, so January
        // arrives as 0.
        presenter.onDateSet(year, monthOfYear, dayOfMonth);
    }

    @Override
    public void setSignupButtonEnabled(boolean enabled) {
        // Called by the presenter; this is the only way the sign-up button becomes enabled before
        // a submit.
        signupButton.setEnabled(enabled);
    }

    @Override
    public void setDateString(String dateString) {
        // Shows the date string the presenter built, presumably with getLocalDateFormat.
        birthdateEditText.setText(dateString);
    }

    @Override
    public DateFormat getLocalDateFormat() {
        // Gives the medium date format for the user's locale and system settings.
        return android.text.format.DateFormat.getMediumDateFormat(getActivity());
    }

    @Override
    public void preventSignup() {
        // Opens the under-age screen and finishes the host activity, so the back button cannot
        // return to sign-up.
        startActivity(ActivityUserIsNotOldEnough.getStartIntent(getActivity()));
        getActivity().finish();
    }
}
