/*
 * Shows and edits settings held in the shared SharedWorker object that the application holds: the
 * login email, voice guidance on/off, distance unit and the reminder notification (enabled, time,
 * day). It also opens help, policy and store pages. onCreate registers three local broadcast
 * receivers that live until onDestroy. onCreateView binds the views, wires the click listeners and
 * creates the one-shot receiver for upload results. Each reminder edit writes into
 * sharedWorker.notificationSetting and then calls uploadCurrentNotificationSetting, which waits
 * for a finish broadcast behind a progress dialog. The ask-help button polls account confirmation
 * when the email is not yet confirmed, using temporary receivers that remove themselves when
 * either result arrives.
 */
package com.zallavex.structure.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.structure.activities.ActivityIntro;
import com.zallavex.structure.activities.ActivityMain;
import com.zallavex.structure.model.SharedWorker;
import com.zallavex.structure.utility.GtmUtils;
import com.zallavex.structure.view.CustomTimePickerDialog;

/**
 * View fields are null until onCreateView runs, and receivers registered in onCreate reach them
 * through configureValues and configureNotificationSettingValues.
 */
public class FragmentSettings extends Fragment {

    /**
     * Bundle key under which newInstance stores the one string argument that onCreate reads back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String TAG = "SettingsFragment";

    private String mParam1;

    private TextView distanceUnitTitleText;
    private TextView distanceUnitValueText;
    private TextView logoutText;
    private TextView getHelpText;
    private TextView voiceGuidanceText;
    private TextView voiceGuidanceOnText;
    private TextView termsAndConditionsText;
    private TextView privacyPolicyText;
    private TextView cookiePolicyText;
    private TextView rateNowText;
    private TextView askHelpText;
    private TextView rateMyAsicsText;
    private TextView reminderTimeText;
    private TextView reminderDateText;
    private TextView reminderTimeValueText;
    private TextView reminderDateValueText;
    private Switch reminderSwitch;
    private boolean alreadyAdjusted = false;

    /**
     * The account-confirmation poll receivers check whether this spinner is visible to decide
     * which button and spinner pair to restore.
     */
    private ProgressBar sendFeedbackProgressBar;
    private ProgressBar askHelpProgressBar;

    /**
     * Kept in a field so configureNotificationSettingValues can detach it and reattach it around
     * calls to setChecked made by code.
     */
    CompoundButton.OnCheckedChangeListener reminderSwitchListener;

    private SharedWorker sharedWorker;
    /**
     * Set to the host activity in onAttach. The upload receiver, the progress dialog and both
     * pickers use it.
     */
    private Context context;
    private View fragmentView;
    /**
     * While this dialog exists and is showing, an upload is pending, and
     * uploadCurrentNotificationSetting ignores new requests until the result broadcast dismisses
     * it.
     */
    ProgressDialog progressDialog;

    /**
     * Refreshes the displayed login email whenever a login-finished broadcast arrives, for as long
     * as the fragment is created.
     */
    private BroadcastReceiver loginDidFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            configureValues();
        }
    };

    /**
     * Registered by the ask-help click just before the poll starts, and removed on first delivery
     * together with its error counterpart.
     */
    private BroadcastReceiver pollAccountConfirmationDidFinishNotificationReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int messageId;

            // Whichever spinner is visible marks the button that started the wait: that button is
            // shown again and the other button is enabled again.
            if (sendFeedbackProgressBar.getVisibility() == View.VISIBLE) {
                sendFeedbackProgressBar.setVisibility(View.GONE);
                getHelpText.setVisibility(View.VISIBLE);
                askHelpText.setEnabled(true);
                messageId = R.string.Before_sending_feedbackx_please_complete_your_account_activation__Quit_this_appx_check_your_inbox_fo;
            }
            else {
                askHelpProgressBar.setVisibility(View.GONE);
                askHelpText.setVisibility(View.VISIBLE);
                getHelpText.setEnabled(true);
                messageId = R.string.Before_sending_feedbackx_please_complete_your_account_activation__Quit_this_appx_check_your_inbox_fo;
            }

            // Either outcome ends the wait, so both poll receivers are dropped before the result
            // is handled.
            removePollAccountRelatedReceiver();

            // If e-mail has been confirmed
            if (sharedWorker.account.emailConfirmed) {
                openAskForHelp();
            }
            // Display alert otherwise...
            else {
                // The Dismiss handler is empty, so the button only closes the dialog.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                alertBuilder.setMessage(messageId);
                alertBuilder.setPositiveButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertBuilder.create().show();
            }

        }
    };


    /**
     * Error counterpart of the poll receiver: it restores the buttons the same way but shows the
     * activation alert without checking emailConfirmed.
     */
    private BroadcastReceiver pollAccountConfirmationErrorNotificationReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int messageId;

            if (sendFeedbackProgressBar.getVisibility() == View.VISIBLE) {
                sendFeedbackProgressBar.setVisibility(View.GONE);
                getHelpText.setVisibility(View.VISIBLE);
                askHelpText.setEnabled(true);
                messageId = R.string.Before_sending_feedbackx_please_complete_your_account_activation__Quit_this_appx_check_your_inbox_fo;
            }
            else {
                askHelpProgressBar.setVisibility(View.GONE);
                askHelpText.setVisibility(View.VISIBLE);
                getHelpText.setEnabled(true);
                messageId = R.string.Before_sending_feedbackx_please_complete_your_account_activation__Quit_this_appx_check_your_inbox_fo;
            }

            removePollAccountRelatedReceiver();

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setMessage(messageId);
            alertBuilder.setPositiveButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertBuilder.create().show();

        }
    };

    /**
     * Reloads the reminder controls after SharedWorker has fetched the notification settings.
     */
    private BroadcastReceiver getNotificationSettingDidFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A broadcast with no "result" extra counts as success, so only an explicit false
            // skips the refresh.
            boolean result = intent.getBooleanExtra("result", true);

            if (result) {
                configureNotificationSettingValues();
            }

        }
    };

    /**
     * The null checks cover a broadcast that arrives before onCreateView has bound the label.
     */
    private BroadcastReceiver voiceGuidanceUpdateNotificationReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (sharedWorker != null && voiceGuidanceOnText != null) {
                if (sharedWorker.isVoiceGuidanceOn) {
                    voiceGuidanceOnText.setText(getString(R.string.On));
                } else {
                    voiceGuidanceOnText.setText(getString(R.string.Off));
                }
            }

        }
    };

    /**
     * Created in onCreateView and registered only for the length of a single upload; it
     * unregisters itself when it receives a result.
     */
    public BroadcastReceiver updateNotificationSettingDidFinishReceiver;

    /**
     * Builds the fragment with its single string argument stored in the arguments Bundle, which
     * the framework keeps when it recreates the fragment.
     */
    public static FragmentSettings newInstance(String param1) {
        FragmentSettings fragment = new FragmentSettings();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built directly instead of through newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
        }

        // These three receivers outlive the view and are matched by unregister calls in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginDidFinishReceiver, new IntentFilter("kNotification_LoginDidFinish"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(getNotificationSettingDidFinishReceiver, new IntentFilter("kNotification_getNotificationSettingDidFinish"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(voiceGuidanceUpdateNotificationReceived, new IntentFilter("kNotification_vgUpdated"));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // Stored before configureValues runs, because that method finds the email view through
        // fragmentView.
        fragmentView = view;

        // onAttach normally sets sharedWorker already, and this fallback reads the same field from
        // the application object.
        if (sharedWorker == null) {
            sharedWorker = ((MAApplication) getActivity().getApplicationContext()).sharedWorker;
        }

        // Initialize values
        configureValues();

        logoutText = (TextView) view.findViewById(R.id.settings_logout_button);
        voiceGuidanceText = (TextView) view.findViewById(R.id.settings_voice_guidance_button);
        voiceGuidanceOnText = (TextView) view.findViewById(R.id.settings_voice_guidance_label);
        distanceUnitTitleText = (TextView) view.findViewById(R.id.settings_unit_change_button);
        distanceUnitValueText = (TextView) view.findViewById(R.id.settings_unit_value_label);
        reminderSwitch = (Switch) view.findViewById(R.id.settings_reminder_button);
        reminderTimeText = (TextView) view.findViewById(R.id.settings_reminder_time_button);
        reminderTimeValueText = (TextView) view.findViewById(R.id.settings_reminder_time_label);
        reminderDateText = (TextView) view.findViewById(R.id.settings_reminder_date_button);
        reminderDateValueText = (TextView) view.findViewById(R.id.settings_reminder_date_label);
        getHelpText = (TextView) view.findViewById(R.id.settings_get_help_button);
        privacyPolicyText = (TextView) view.findViewById(R.id.settings_privacy_policy);
        cookiePolicyText = (TextView) view.findViewById(R.id.settings_cookie_policy);
        termsAndConditionsText = (TextView) view.findViewById(R.id.settings_terms_and_conditions);
        rateNowText = (TextView) view.findViewById(R.id.settings_rate_now_button);
        askHelpText = (TextView) view.findViewById(R.id.settings_ask_help_button);
        sendFeedbackProgressBar = (ProgressBar) view.findViewById(R.id.settings_feedback_progress);
        askHelpProgressBar = (ProgressBar) view.findViewById(R.id.settings_ask_help_progress);
        rateMyAsicsText = (TextView) view.findViewById(R.id.settings_rate_now_button);

        // Initial voice guidance label. onResume and the voice guidance receiver set the same text
        // again later.
        if (sharedWorker.isVoiceGuidanceOn) {
            voiceGuidanceOnText.setText(getString(R.string.On));
        } else {
            voiceGuidanceOnText.setText(getString(R.string.Off));
        }

        logoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs out through the worker, then starts the intro screen and finishes the host
                // activity so back navigation does not return to this screen.
                sharedWorker.logout();

                Intent intent = new Intent(getActivity(), ActivityIntro.class);
                startActivity(intent);
                getActivity().finish();
            }
        });
        // The title and the value label both ask the host to switch to the voice guidance action
        // bar, and the cast requires the host to be an ActivityMain.
        voiceGuidanceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((ActivityMain) getActivity()).setSettingsVGActionBar();

            }
        });
        voiceGuidanceOnText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((ActivityMain) getActivity()).setSettingsVGActionBar();

            }
        });

        // Any unit other than km is shown as miles.
        if (this.sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Km) {
            this.distanceUnitValueText.setText(getResources().getString(R.string.km));
        } else {
            this.distanceUnitValueText.setText(getResources().getString(R.string.mi));
        }

        // The unit title and its value label both toggle the unit with one tap.
        distanceUnitTitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchUnit();
            }
        });

        distanceUnitValueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchUnit();
            }
        });

        // The saved state is applied before the listener is attached below, so restoring it does
        // not trigger an upload.
        if (sharedWorker.notificationSetting.isEnabled) {
            reminderSwitch.setChecked(true);
        } else {
            reminderSwitch.setChecked(false);
        }

        // Writes the new state into the shared setting, then uploads. If an upload dialog is
        // already showing, the field still changes but no new upload starts.
        reminderSwitchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    sharedWorker.notificationSetting.isEnabled = true;

                } else {
                    sharedWorker.notificationSetting.isEnabled = false;

                }

                uploadCurrentNotificationSetting();

            }
        };
        reminderSwitch.setOnCheckedChangeListener(reminderSwitchListener);

        // The time title and its value both open the same time picker.
        reminderTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showTimePicker();

            }
        });

        reminderTimeValueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showTimePicker();

            }
        });


        // The day title and its value both open the same day picker.
        reminderDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showDatePicker();

            }
        });

        reminderDateValueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showDatePicker();

            }
        });

        // showTimePicker later parses this string as an hour and a minute separated by a colon.
        reminderTimeValueText.setText(sharedWorker.notificationSetting.timeString);

        // isToday true shows "day of my run" and false shows "day before my run", the same mapping
        // the day picker uses.
        if(sharedWorker.notificationSetting.isToday) {
            reminderDateValueText.setText(getString(R.string.Day_of_my_run));
        } else {
            reminderDateValueText.setText(getString(R.string.Day_before_my_run));
        }

        // The help, privacy, cookie and terms entries each open a web page through an ACTION_VIEW
        // intent.
        getHelpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGetHelpLink();
            }
        });

        privacyPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToPrivacyPolicy();
            }
        });

        cookiePolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToCookiePolicy();
            }
        });
        termsAndConditionsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToTermsAndConditions();
            }
        });

        askHelpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A confirmed account goes straight to the help page. Otherwise the confirmation
                // state is polled first and the result decides.
                if (sharedWorker.account.emailConfirmed) {
                    openAskForHelp();
                }else {
                    // Check the account confirmation state first and wait for the result
                    askHelpText.setVisibility(View.INVISIBLE);
                    askHelpProgressBar.setVisibility(View.VISIBLE);
                    // Disabling the other help button stops a second poll from starting while this
                    // one is pending.
                    getHelpText.setEnabled(false);

                    // The receivers are registered before pollAccountConfirmation is called, so a
                    // result broadcast sent during the call is not missed.
                    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pollAccountConfirmationDidFinishNotificationReceived, new IntentFilter("kNotification_pollAccountConfirmationDidFinish"));

                    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pollAccountConfirmationErrorNotificationReceived, new IntentFilter("kErrorNotification_pollAccountConfirmation"));

                    sharedWorker.pollAccountConfirmation();
                }

            }
        });

        rateMyAsicsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The flag is set on the shared worker before leaving for the store.
                sharedWorker.stopRateRequest = true;
                openAppStore();

            }
        });

        updateNotificationSettingDidFinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Unregisters itself first, so each registration made by
                // uploadCurrentNotificationSetting gets exactly one delivery.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(updateNotificationSettingDidFinishReceiver);

                // A missing extra counts as success, so only an explicit false shows the failure
                // alert.
                boolean result = intent.getBooleanExtra("result", true);

                if (!result) {

                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                    alertBuilder.setMessage(R.string.Updating_notification_failed_);
                    alertBuilder.setPositiveButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertBuilder.create().show();
                }

                // Dismissed on both success and failure, and that lets
                // uploadCurrentNotificationSetting accept new requests again.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

            }
        };

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Records a screen-open event named "Settings" on each resume. It also refreshes the voice
        // guidance label, which the voice guidance screen may have changed.
        GtmUtils.pushOpenScreenEvent(getActivity(), "Settings");

        if (sharedWorker.isVoiceGuidanceOn) {
            voiceGuidanceOnText.setText(getString(R.string.On));
        } else {
            voiceGuidanceOnText.setText(getString(R.string.Off));
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Keeps the activity as context and reads sharedWorker from the application. A
        // ClassCastException from the MAApplication cast is rethrown with the host's toString in
        // its message.
        try {
            context = activity;
            if (sharedWorker == null) {
                sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement RunFragmentInteractionListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Matches the three registrations in onCreate. The poll receivers and the upload receiver
        // are unregistered elsewhere when they fire.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginDidFinishReceiver);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(getNotificationSettingDidFinishReceiver);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(voiceGuidanceUpdateNotificationReceived);

        super.onDestroy();

    }

    /**
     * Looks up the user title view through fragmentView each time it runs and shows
     * loginUserMailAddress in it.
     */
    private void configureValues() {

        // The login user's mail address
        TextView loginUserIdView = (TextView) fragmentView.findViewById(R.id.textview_user_title);

        loginUserIdView.setText(sharedWorker.loginUserMailAddress);
    }

    /**
     * Copies sharedWorker.notificationSetting into the switch, the time label and the day label.
     */
    private void configureNotificationSettingValues() {

        // Detach the listener so that updating the switch doesn't trigger an upload
        reminderSwitch.setOnCheckedChangeListener(null);

        if (sharedWorker.notificationSetting.isEnabled) {
            reminderSwitch.setChecked(true);
        } else {
            reminderSwitch.setChecked(false);
        }

        // Reattached after setChecked, so later taps by the user upload again.
        reminderSwitch.setOnCheckedChangeListener(reminderSwitchListener);

        reminderTimeValueText.setText(sharedWorker.notificationSetting.timeString);

        if(sharedWorker.notificationSetting.isToday) {
            reminderDateValueText.setText(getString(R.string.Day_of_my_run));
        } else {
            reminderDateValueText.setText(getString(R.string.Day_before_my_run));
        }
    }

    /**
     * Drops both poll receivers. Each poll receiver calls this when it fires, so whichever result
     * comes first ends the wait.
     */
    private void removePollAccountRelatedReceiver() {

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pollAccountConfirmationDidFinishNotificationReceived);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pollAccountConfirmationErrorNotificationReceived);

    }

    //unit
    protected void switchUnit() {
        // Toggles the unit: for example, km becomes miles, and any other value becomes km. The
        // label changes with it.
        if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Km) {
            sharedWorker.distanceUnit = SharedWorker.DistanceUnit.kDistanceUnit_Mile;
            distanceUnitValueText.setText(getResources().getString(R.string.mi));
        } else {
            sharedWorker.distanceUnit = SharedWorker.DistanceUnit.kDistanceUnit_Km;
            distanceUnitValueText.setText(getResources().getString(R.string.km));
        }


        // The broadcast goes out after the field is changed, so its listeners read the new unit,
        // and updateDistanceUnit is called after that.
        Intent intent = new Intent("kNotification_UnitChanged");
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);

        sharedWorker.updateDistanceUnit();
    }

    /**
     * Opens a fixed support request page, whatever the account or language.
     */
    public void openGetHelpLink() {

        String url = "https://support.example/hc/en-us/requests/new";
        navigateToURL(url);

    }

    /**
     * The privacy, cookie and terms pages use URLs supplied by the shared worker.
     */
    public void navigateToPrivacyPolicy() {

        navigateToURL(this.sharedWorker.privacyPolicyURL());

    }

    public void navigateToCookiePolicy() {

        navigateToURL(this.sharedWorker.cookiePolicyURL());

    }

    public void navigateToTermsAndConditions() {

        navigateToURL(this.sharedWorker.termsAndConditionsURL());

    }

    /**
     * Opens the URL in whichever app handles ACTION_VIEW for it.
     */
    private void navigateToURL(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    /**
     * Picks the page from the first two characters of acceptLanguage. For example, "ja-JP" gives
     * "ja" and the Japanese feedback widget, and "en-US" gives the community page. acceptLanguage
     * must have at least two characters for substring(0, 2).
     */
    public void openAskForHelp(){
        String url = null;
        if ("ja".equals(this.sharedWorker.acceptLanguage.substring(0, 2))) {

            url = "https://feedback.example/clients/widgets/classic_widget?mode=support&locale=ja&contact_us=true";

        }
        else
        {
            url = "https://community.example/app?topic-list[settings][type]=problem";
        }

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);

    }

    /**
     * Tries the market: scheme first, which a store app handles. If no activity handles it,
     * ActivityNotFoundException falls back to the web store page for the same package name.
     */
    public void openAppStore() {

        // Go to app store and review the app
        String appPackageName = getActivity().getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }

    }

    private void uploadCurrentNotificationSetting() {

        // Only one upload runs at a time: a request made while the dialog is showing is dropped,
        // although the caller has already changed the setting.
        if (progressDialog == null || !progressDialog.isShowing()) {

            // Registered before the upload call so the finish broadcast is caught, and the
            // receiver removes itself when it fires.
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this.updateNotificationSettingDidFinishReceiver, new IntentFilter("kNotification_updateNotificationSettingDidFinish"));

            sharedWorker.uploadCurrentNotificationSetting();

            String progMsg = getResources().getString(R.string.Updating___);
            // Not cancelable, so the screen stays blocked until the finish receiver dismisses the
            // dialog.
            progressDialog = ProgressDialog.show(context, null, progMsg, false, false);

        }

    }

    private void showTimePicker() {

        // For example, "8:05" splits into "8" and "05", which gives hour 8 and minute 5.
        String[] hourAndMinute = sharedWorker.notificationSetting.timeString.split(":");
        int hour = Integer.parseInt(hourAndMinute[0]);
        int minute = Integer.parseInt(hourAndMinute[1]);

        CustomTimePickerDialog mTimePicker = new CustomTimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                // The hour is not padded and the minute is padded to two digits: 7 and 5 give
                // "7:05", and 18 and 30 give "18:30".
                String timeString = String.format("%d:%02d", selectedHour, selectedMinute);
                reminderTimeValueText.setText(timeString);

                // The label and the setting change before the upload, so they keep the new time
                // even when the upload is skipped because another one is pending.
                sharedWorker.notificationSetting.timeString = timeString;
                uploadCurrentNotificationSetting();
            }
        }, hour, minute, true);

        mTimePicker.show();

    }

    /**
     * Shows a two-value scroller in a dialog and stores the choice in notificationSetting.isToday
     * before uploading.
     */
    private void showDatePicker() {

        final NumberPicker picker = new NumberPicker(context);
        // Index 0 means the day of the run and index 1 the day before. This matches the displayed
        // strings and the isToday flag.
        picker.setMinValue(0);
        picker.setMaxValue(1);
        picker.setDisplayedValues(new String[] {getString(R.string.Day_of_my_run), getString(R.string.Day_before_my_run)});
        // Blocking descendant focus keeps the picker's text field from taking focus, so values
        // change only by scrolling.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // The picker opens on the current setting: isToday true selects 0, and false selects 1.
        if (sharedWorker.notificationSetting.isToday) {
            picker.setValue(0);
        } else {
            picker.setValue(1);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(picker);
        // Not cancelable and with only an OK button, so the dialog closes only when the user
        // confirms a value.
        alertDialogBuilder.setCancelable(false)
                .setPositiveButton(getActivity().getResources().getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // For example, a value of 1 sets isToday to false and shows "day
                                // before my run".
                                int value = picker.getValue();

                                String text = null;
                                if (value == 0) {
                                    text = getString(R.string.Day_of_my_run);
                                    sharedWorker.notificationSetting.isToday = true;
                                } else {
                                    text = getString(R.string.Day_before_my_run);
                                    sharedWorker.notificationSetting.isToday = false;
                                }

                                reminderDateValueText.setText(text);

                                uploadCurrentNotificationSetting();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

}
