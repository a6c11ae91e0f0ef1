/*
 * Hosts the app's main screen: a sliding side menu and one content container that shows the Run,
 * Plan, Activity or Settings fragment. The nav buttons, the drawer, dialogs and broadcast
 * receivers all route through the set…ActionBar methods, which swap the fragment and update the
 * header bar. Those methods record the shown fragment in visibleFragment, which the back key and
 * the menu-closed listener read later. Run, plan and account data live in the application-wide
 * SharedWorker. Screens that failed to load are retried through its netWorkErrorFlag map when the
 * user returns or switches screens.
 */
package com.zallavex.structure.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.telvedex.myasics.gcm.RegistrationIntentService;
import com.zallavex.library.DateUtility;
import com.zallavex.library.LoadingSpinnerManager;
import com.zallavex.structure.fragment.FragmentMyAsicsActivity;
import com.zallavex.structure.fragment.FragmentNavigationDrawer;
import com.zallavex.structure.fragment.FragmentPlan;
import com.zallavex.structure.fragment.FragmentRun;
import com.zallavex.structure.fragment.FragmentSettings;
import com.zallavex.structure.fragment.FragmentSettingsVG;
import com.zallavex.structure.model.MACourse;
import com.zallavex.structure.model.MADay;
import com.zallavex.structure.model.MAPlan;
import com.zallavex.structure.model.MARun;
import com.zallavex.structure.model.SharedWorker;
import com.zallavex.structure.utility.Constants;
import com.zallavex.structure.utility.DeliveryBox;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.dalrolio.android.webimageview.ImageLoader;

import java.util.Date;

/**
 * Serves as the run fragment's listener and as the callback target of the navigation drawer, so
 * both fragments drive screen changes through this activity.
 */
public class ActivityMain extends FragmentActivity implements FragmentRun.RunFragmentInteractionListener,
        FragmentNavigationDrawer.NavigationDrawerCallbacks {

    /**
     * Values for the animDirection argument of setPlanActionBar; NONE replaces the fragment with
     * no slide animation.
     */
    public static final int ANIM_DIRECTION_NONE = 0;
    public static final int ANIM_DIRECTION_TO_LEFT = 1;
    public static final int ANIM_DIRECTION_TO_RIGHT = 2;

    private static final int MY_DATA_CHECK_CODE = 1234;


    /**
     * Taken from the application object, so every screen and service that reads it shares the same
     * state; onResume and several handlers fetch it again if it is null.
     */
    private SharedWorker sharedWorker;
    private SlidingMenu slideMenu;
    private FragmentNavigationDrawer navigationDrawerFragment;
    private TextView mInformationTextView;
    /**
     * The fragment most recently put in the content container by this activity; onNavLeft and the
     * menu-closed listener branch on its type.
     */
    private Fragment visibleFragment;
    /**
     * Set by createPlanSucceedReceiver and cleared by onResume after it switches to the Plan
     * screen.
     */
    private boolean shouldShowPlanActionBar = false;
    private boolean planViewShown = false;

    private static final String TAG = "ActivityMain";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Listens for the local "registrationComplete" broadcast and only logs whether the preference
     * "sentTokenToServer" was set.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Guards registerReceiver so the registration receiver is never added twice; onPause resets it
     * after unregistering.
     */
    private boolean isReceiverRegistered;

    //Text to Speech Engine
    private TextToSpeech mTts;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is set, and without it getActionBar()
        // would return no bar to hide; the app draws its own navigation bar from the layout
        // instead.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();
        super.onCreate(savedInstanceState);
        // Must be assigned before addSlideMenu and setRunActionBar, whose listeners and fragments
        // read the shared worker.
        sharedWorker = ((MAApplication) getApplicationContext()).sharedWorker;
        setContentView(R.layout.activity_main);
        // Builds the side menu and attaches the drawer fragment before the first content fragment
        // is placed.
        addSlideMenu();
        // Registers the four course and plan receivers; onDestroy is their matching unregister
        // point.
        registerReceivers();
        setRunActionBar();

        ImageLoader.initialize(this, null);

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences
                        .getBoolean("sentTokenToServer", false);
                if (sentToken) {
                    Log.d(TAG, getString(R.string.gcm_send_message));
                } else {
                    Log.d(TAG, getString(R.string.token_error_message));
                }
            }
        };

        // onResume runs right after onCreate and calls this again; the isReceiverRegistered flag
        // makes the second call a no-op.
        registerReceiver();

        // When Play Services is missing, checkPlayServices either shows a resolution dialog or
        // finishes the activity, and no registration service is started.
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

    }

    @Override
    public void onPause() {

        // Calibration is only stopped when it is in progress, so a run that is logging or paused
        // keeps tracking while the screen is in the background.
        if (sharedWorker.locationService != null
                && sharedWorker.locationService.trackState == SharedWorker.TrackState.kTrackState_Calibrating) {
            sharedWorker.locationService.stopCalibrating(); //stop calibrate
        }

        // Pairs with registerReceiver in onResume; resetting the flag lets the next resume
        // register again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads the one-shot flag set after a plan was created, so returning from plan creation
        // opens the Plan screen without animation.
        if (this.shouldShowPlanActionBar) {
            this.shouldShowPlanActionBar = false;
            setPlanActionBar(ANIM_DIRECTION_NONE);
        }

        if (sharedWorker == null)
            sharedWorker = ((MAApplication) getApplicationContext()).sharedWorker;

        // Mirrors onPause: GPS calibration restarts only when tracking is fully stopped, not
        // during a run.
        if (sharedWorker.locationService != null
                && sharedWorker.locationService.trackState == SharedWorker.TrackState.kTrackState_Stop) {
            sharedWorker.locationService.startCalibrating();    //start calibrate
        }

        // Retries at most one group of failed requests each time the screen returns; see
        // recoverFromNetworkError.
        recoverFromNetworkError();
        registerReceiver();
    }

    @Override
    public void onDestroy() {

        // Unregisters the four receivers added by registerReceivers in onCreate; the registration
        // receiver is handled in onPause instead.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.getCoursesDidFinishReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.getCoursesDidFailedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.createPlanSucceedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.createPlanFailedReceiver);

        // The activity forwards its destruction to the shared worker so it can release what it
        // holds.
        sharedWorker.onDestroy();

        super.onDestroy();

        ImageLoader.unregisterReceivers(this);
    }

    /**
     * Handles results of the two screens started for a result: 16 from openRunDetails and 32 from
     * openLogRunPageFromRun.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results leave the current screen as it is.
        if (resultCode == RESULT_OK) {

            // For example, a day's run details returning RESULT_OK with code 16 switch back to the
            // Run screen one second later; code 32 switches to the Activity screen instead.
            if (requestCode == 16) {
                // The switch is delayed by 1000 ms on the main thread, after the returning
                // activity's transition has had time to finish.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRunActionBar();
                    }
                }, 1000);

            } else if (requestCode == 32) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setActivityActionBar();
                    }
                }, 1000);
            }
        }
    }

    // init slide menu
    private void addSlideMenu() {
        // The menu slides over the whole content with full-screen touch, and its frame layout
        // hosts the drawer fragment added by attachSideMenuStartPage.
        slideMenu = new SlidingMenu(this);

        slideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slideMenu.setSlidingEnabled(true);

        slideMenu.setShadowWidthRes(R.dimen.sliding_menu_shadow_width);
        slideMenu.setShadowDrawable(R.drawable.sliding_menu_shadow);
        slideMenu.setBehindOffsetRes(R.dimen.sliding_menu_offset);
        slideMenu.setFadeDegree(0.35f);
        // Attaching with SLIDING_CONTENT moves only the content area, not the window title, when
        // the menu opens.
        slideMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        slideMenu.setMenu(R.layout.sliding_menu_frame);

        // Refreshing on open keeps the drawer's account name current after sign-in or sign-out
        // elsewhere.
        slideMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                if (navigationDrawerFragment != null)
                    navigationDrawerFragment.refreshAccountName();
            }
        });

        // Refresh the account name while the menu is dragged as well.
        slideMenu.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                if (navigationDrawerFragment != null)
                    navigationDrawerFragment.refreshAccountName();
                return false;
            }
        });

        // set closed listener
        slideMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {

            // Offers voice guidance once when the menu closes over the Run screen. It returns
            // early unless all of these hold: the tooltips alert has not been shown this session,
            // the Run fragment is visible, the language starts with "en" and the preference flag
            // is unset.
            @Override
            public void onClosed() {

                if (sharedWorker.isToolTipsAlertShown)
                    return;

                if (!(visibleFragment instanceof FragmentRun))
                    return;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActivityMain.this);
                boolean didShowAlert = prefs.getBoolean("DID_SHOW_ENABLE_VG_ALERT", false);
                String acceptLanguage = sharedWorker.acceptLanguage;
                boolean isEnglishUser = false;
                // Only the first two characters of the accept-language value are compared, so
                // "en-GB" and "en-US" both count as English.
                if("en".equals(acceptLanguage.substring(0, 2))){
                    isEnglishUser = true;   //English User
                }

                if (didShowAlert || !isEnglishUser)
                    return;

                String msg = ActivityMain.this.getResources().getString(R.string.Would_you_like_to_enable_voice_guidance);

                AlertDialog.Builder dlg = new AlertDialog.Builder(ActivityMain.this);
                dlg.setMessage(msg);
                dlg.setNegativeButton(ActivityMain.this.getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((FragmentRun) visibleFragment).vgAlertAction(false);
                        // Cancel, OK and back-cancel all set isToolTipsAlertShown, so the alert is
                        // not offered again in this process.
                        sharedWorker.isToolTipsAlertShown = true;
                    }
                });
                dlg.setPositiveButton(ActivityMain.this.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        FragmentRun thisVc = (FragmentRun) visibleFragment;
                        // The cast holds because the listener returned early unless
                        // visibleFragment was a FragmentRun when the dialog was built.
                        thisVc.vgAlertAction(true);
                        sharedWorker.isToolTipsAlertShown = true;
                    }
                });
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        sharedWorker.isToolTipsAlertShown = true;
                    }
                });
                dlg.show();

                // The preference is written as soon as the dialog is shown, not when a button is
                // pressed, so dismissing the alert still counts as having shown it; commit()
                // writes it synchronously.
                prefs.edit().putBoolean("DID_SHOW_ENABLE_VG_ALERT", true).commit();

            }
        });

        // The drawer fragment is attached after the menu layout is set, because it goes into the
        // sliding_menu_frame container that setMenu inflates.
        attachSideMenuStartPage();
    }

    /**
     * Ensures the side menu holds exactly one FragmentNavigationDrawer and that
     * navigationDrawerFragment points to it.
     */
    private void attachSideMenuStartPage() {

        FragmentManager fragMan = getSupportFragmentManager();
        // A recreated activity gets its drawer back from the fragment manager.
        navigationDrawerFragment = (FragmentNavigationDrawer) fragMan.findFragmentById(R.id.sliding_menu_frame);
        if (navigationDrawerFragment != null)
            return;
        // Only reached on a fresh start, when no drawer fragment exists yet.
        navigationDrawerFragment = new FragmentNavigationDrawer();
        FragmentTransaction trans = fragMan.beginTransaction();
        trans.add(R.id.sliding_menu_frame, navigationDrawerFragment);

        trans.commit();
    }

    /**
     * Lets fragments turn menu swiping back on after disableSliding, for instance once a screen
     * that must not slide is left.
     */
    public void enableSliding() {
        slideMenu.setSlidingEnabled(true);
    }

    public void disableSliding() {
        slideMenu.setSlidingEnabled(false);
    }

    /**
     * Shared by the nav-left button (view non-null) and the back key (view null). Back from the
     * voice guidance settings pops back to Settings. Back with no active run falls through to the
     * normal back behaviour. Back during a logging or paused run asks for confirmation first. The
     * button either pops the voice guidance page or toggles the menu.
     */
    public void onNavLeft(View view) {
        if (view == null) {
            // True when no location service exists or its state is neither Logging nor Pause; for
            // example a Calibrating or Stop state takes this branch, while a paused run shows the
            // finish dialog.
            if (sharedWorker.locationService == null || !((sharedWorker.locationService.trackState == SharedWorker.TrackState.kTrackState_Logging) ||
                    sharedWorker.locationService.trackState == SharedWorker.TrackState.kTrackState_Pause)) {
                // visibleFragment is restored to the Settings fragment that was under the voice
                // guidance page, since that page was added on top with a back-stack entry.
                if (visibleFragment != null && visibleFragment instanceof FragmentSettingsVG) {
                    this.visibleFragment = ((FragmentSettingsVG) visibleFragment).fragmentSettings;
                    ((ImageView) findViewById(R.id.nav_left_button)).setBackgroundResource(R.drawable.main_nav_left_button);
                    FragmentManager fm = getSupportFragmentManager();
                    // Popping undoes the add transaction from setSettingsVGActionBar and plays its
                    // reverse slide animations.
                    fm.popBackStack();
                    return;
                }
                // super.onBackPressed is called directly because this class's own onBackPressed
                // would loop back into this method.
                super.onBackPressed();
                return;
            }
            // Show alert
            String msg = getResources().getString(R.string.Please_confirm_that_youd_like_to_end_your_run_);

            // Cancel does nothing, so the run keeps going; only Finish ends it.
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setMessage(msg);
            dlg.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dlg.setPositiveButton(getResources().getString(R.string.Finish), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    // The run fragment is looked up by its tag rather than through
                    // visibleFragment, so the run is ended even if another screen is recorded as
                    // visible.
                    FragmentRun fragRun = (FragmentRun) getSupportFragmentManager().findFragmentByTag("RUN_FRAGMENT_TAG");
                    if (fragRun != null) {
                        fragRun.backKeyPressedWhileRunning();
                    }
                }
            });
            dlg.show();
        } else {
            // On the voice guidance page the left button shows a back arrow, so a tap pops to
            // Settings instead of opening the menu.
            if (visibleFragment != null && visibleFragment instanceof FragmentSettingsVG) {
                this.visibleFragment = ((FragmentSettingsVG) visibleFragment).fragmentSettings;
                ((ImageView) findViewById(R.id.nav_left_button)).setBackgroundResource(R.drawable.main_nav_left_button);
                FragmentManager fm = getSupportFragmentManager();
                fm.popBackStack();
            } else
                slideMenu.toggle(true);
        }
    }

    /**
     * The right nav button is only made visible on the Plan screen, so this menu opens only from
     * there.
     */
    public void onNavRight(View v) {
        showPlanMenu();
    }

    /**
     * The back key is routed through onNavLeft so the run-in-progress confirmation and the voice
     * guidance pop also apply to it.
     */
    @Override
    public void onBackPressed() {
        onNavLeft(null);
    }

    //Slide Menu Item Selected
    @Override
    public void onNavigationDrawerItemSelected(int position) {

        //Slide Menu Title(Run) Selected
        if (position == 0) {

            //Slide Menu Start Your Run Selected
        } else if (position == 1) {
            // Positions 1 and 6 both show the Run screen, and that retry is the only work done for
            // position 6.
            setRunActionBar();
            recoverFromNetworkError();

            //Slide Menu Plan Selected
        } else if (position == 2) {
            // The worker is fetched again in case this callback arrives before it was set.
            if (sharedWorker == null) {
                sharedWorker = ((MAApplication) getApplicationContext()).sharedWorker;
            }

            if (sharedWorker != null) {
                // Both branches show the Plan screen; an unloaded plan also triggers a retry of
                // any failed requests.
                if (sharedWorker.planLoaded) {
                    setPlanActionBar(ActivityMain.ANIM_DIRECTION_NONE);
                } else {
                    setPlanActionBar(ActivityMain.ANIM_DIRECTION_NONE);
                    recoverFromNetworkError();
                }
            }

            //Slide Menu Activity Selected
        } else if (position == 3) {
            setActivityActionBar();
            recoverFromNetworkError();

            //Slide Menu Settings Selected
        } else if (position == 4) {
            // Settings is the only destination that does not retry failed network requests.
            setSettingsActionBar();

            //Slide Menu Title(Feedback) Selected
        } else if (position == 5) {

            //Slide Menu Send Feedback Selected
        } else if (position == 6) {
            setRunActionBar();
            recoverFromNetworkError();


            //Slide Menu Log a Run Selected
        } else if (position == 7) {
            // The Activity screen is shown under the manual run logging page, so closing that page
            // returns there.
            setActivityActionBar();
            openLogRunPageFromActivity();


            //Slide Menu Log a Rest Selected
        } else if (position == 8) {
            // The rest page opens only when rest reasons are loaded: both the key list and the
            // dictionary must be non-null and non-empty. Otherwise the drawer just closes.
            if (sharedWorker.restReasonKeyArray != null && sharedWorker.restReasonKeyArray.size() > 0
                    && sharedWorker.restReasonDictionary != null && sharedWorker.restReasonDictionary.size() > 0) {
                setActivityActionBar();
                openLogRest(Constants.LogARestTrigger.kLogARest_FromMenu);
            }


        }
        // Close
        try {
            // Every position ends here, including the header rows 0 and 5, so any tap closes the
            // menu; an error during the toggle is only logged.
            slideMenu.toggle(true);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Retries one tier of failed requests per call, in priority order: the root request first,
     * then the account request, then plan and run together. For example, with flags {"getMy",
     * "getPlan"} only getMy is retried now, and getPlan stays flagged for the next call. Each flag
     * is removed before its request is sent again.
     */
    private void recoverFromNetworkError() {

        if (sharedWorker != null) {
            // The root request is retried before anything else, ahead of the other flagged
            // requests.
            if (sharedWorker.netWorkErrorFlag.containsKey("getMyRoot")) {
                sharedWorker.netWorkErrorFlag.remove("getMyRoot");
                sharedWorker.getMyRoot();

            } else if (sharedWorker.netWorkErrorFlag.containsKey("getMy")) {
                sharedWorker.netWorkErrorFlag.remove("getMy");

                // Without a non-empty auth token the account request cannot be made, so the root
                // request is sent instead.
                if (sharedWorker.account.authToken != null && sharedWorker.account.authToken.length() > 0)
                    sharedWorker.getMy(sharedWorker.account.authToken);
                else
                    sharedWorker.getMyRoot();

            } else if (sharedWorker.netWorkErrorFlag.containsKey("getPlan") || sharedWorker.netWorkErrorFlag.containsKey("getRun")) {

                // Unlike the tiers above, plan and run failures are both retried in the same call
                // when both are flagged.
                if (sharedWorker.netWorkErrorFlag.containsKey("getPlan")) {
                    sharedWorker.netWorkErrorFlag.remove("getPlan");
                    sharedWorker.getPlan();
                }
                if (sharedWorker.netWorkErrorFlag.containsKey("getRun")) {
                    sharedWorker.netWorkErrorFlag.remove("getRun");
                    sharedWorker.getRun();
                }
            }
        }
    }

    /**
     * Public because fragments and delayed handlers also switch back to Run. Each view update is
     * wrapped on its own, so a missing header view does not stop the fragment switch.
     */
    public void setRunActionBar() {
        setNavigationTitle(getResources().getString(R.string.Run));

        try {
            ((ImageView) findViewById(R.id.nav_left_button)).setBackgroundResource(R.drawable.main_nav_left_button);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        try {
            ((FrameLayout) findViewById(R.id.nav_right)).setVisibility(View.GONE);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        try {
            ((FrameLayout) findViewById(R.id.log_a_run_button)).setVisibility(View.GONE);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // Reusing the fragment found by its tag keeps a single Run fragment in the manager; a new
        // one is only created when none exists.
        FragmentRun frag = (FragmentRun) fragmentManager.findFragmentByTag("RUN_FRAGMENT_TAG");

        if (frag == null) {
            frag = FragmentRun.newInstance("foo");
        }

        visibleFragment = frag;
        // commitAllowingStateLoss lets the switch go through even after the activity state was
        // saved, as can happen with the delayed call from onActivityResult; a plain commit would
        // throw in that case.
        fragmentManager.beginTransaction().replace(R.id.content_container, frag, "RUN_FRAGMENT_TAG").commitAllowingStateLoss();
    }

    /**
     * Same pattern as setRunActionBar, but it shows the log-a-run button, which is visible only on
     * this screen.
     */
    private void setActivityActionBar() {
        setNavigationTitle(getResources().getString(R.string.Activity));
        try {
            ((FrameLayout) findViewById(R.id.nav_right)).setVisibility(View.GONE);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        try {
            ((ImageView) findViewById(R.id.nav_left_button)).setBackgroundResource(R.drawable.main_nav_left_button);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        try {
            ((FrameLayout) findViewById(R.id.log_a_run_button)).setVisibility(View.VISIBLE);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentMyAsicsActivity frag = (FragmentMyAsicsActivity) fragmentManager.findFragmentByTag("ACTIVITY_FRAGMENT_TAG");

        if (frag == null) {
            frag = FragmentMyAsicsActivity.newInstance("foo");
        }

        visibleFragment = frag;
        // Also committed allowing state loss, since onActivityResult reaches this through a
        // delayed handler as well.
        fragmentManager.beginTransaction().replace(R.id.content_container, frag, "ACTIVITY_FRAGMENT_TAG").commitAllowingStateLoss();
    }

    /**
     * Uses null checks instead of catching NullPointerException, with the same effect: missing
     * header views are skipped.
     */
    private void setSettingsActionBar() {
        setNavigationTitle(getResources().getString(R.string.Settings));

        View view;
        view = findViewById(R.id.nav_left_button);
        if (view != null)
            view.setBackgroundResource(R.drawable.main_nav_left_button);

        view = findViewById(R.id.nav_right);
        if (view != null)
            view.setVisibility(View.GONE);

        view = findViewById(R.id.log_a_run_button);
        if (view != null)
            view.setVisibility(View.GONE);

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentSettings frag = (FragmentSettings) fragmentManager.findFragmentByTag("SETTINGS_FRAGMENT_TAG");

        if (frag == null)
            frag = FragmentSettings.newInstance("foo");

        visibleFragment = frag;
        // Plain commit throws if the activity state was already saved; here it is only reached
        // from the drawer.
        fragmentManager.beginTransaction().replace(R.id.content_container, frag, "SETTINGS_FRAGMENT_TAG").commit();

    }

    /**
     * Precondition: when no voice guidance fragment exists yet, visibleFragment must be the
     * Settings fragment, since it is cast and stored as the page to return to. Unlike the other
     * screens, the page is added on top of Settings with a back-stack entry instead of replacing
     * it.
     */
    public void setSettingsVGActionBar() {
        setNavigationTitle(getResources().getString(R.string.Settings));

        ((ImageView) findViewById(R.id.nav_left_button)).setBackgroundResource(R.drawable.icon_nav_back);
        ((FrameLayout) findViewById(R.id.nav_right)).setVisibility(View.GONE);
        ((FrameLayout) findViewById(R.id.log_a_run_button)).setVisibility(View.GONE);

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentSettingsVG frag = (FragmentSettingsVG) fragmentManager.findFragmentByTag("SETTINGS_VG_FRAGMENT_TAG");

        // A fragment that already exists keeps the Settings reference it was given when it was
        // created.
        if (frag == null) {
            frag = FragmentSettingsVG.newInstance("foo");
            frag.fragmentSettings = (FragmentSettings) visibleFragment;
        }

        visibleFragment = frag;
        // The last two animations play in reverse when onNavLeft pops this entry, sliding the page
        // back out to the right.
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right)
                .add(R.id.content_container, frag, "SETTINGS_VG_FRAGMENT_TAG")
                .addToBackStack(null)
                .commit();
    }

    /**
     * For example, ANIM_DIRECTION_TO_RIGHT slides the plan in from the left and the old screen out
     * to the right; TO_LEFT does the opposite, and NONE or any other value adds no animation.
     */
    private void setPlanActionBar(int animDirection) {
        // Marks that the Plan screen has been shown at least once.
        planViewShown = true;
        setNavigationTitle(getResources().getString(R.string.Plan));

        try {
            ((ImageView) findViewById(R.id.nav_left_button)).setBackgroundResource(R.drawable.main_nav_left_button);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        try {
            ((FrameLayout) findViewById(R.id.nav_right)).setVisibility(View.VISIBLE);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        try {
            ((FrameLayout) findViewById(R.id.log_a_run_button)).setVisibility(View.GONE);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentPlan frag = (FragmentPlan) fragmentManager.findFragmentByTag("PLAN_FRAGMENT_TAG");

        if (frag == null) {
            frag = FragmentPlan.newInstance("foo");
        }

        visibleFragment = frag;

        FragmentTransaction ft = fragmentManager.beginTransaction();

        if (animDirection == ANIM_DIRECTION_TO_RIGHT) {
            ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        } else if (animDirection == ANIM_DIRECTION_TO_LEFT) {
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        }

        // The tag lets later calls, and a recreated activity, find and reuse this same Plan
        // fragment.
        ft.replace(R.id.content_container, frag, "PLAN_FRAGMENT_TAG");
        ft.commit();

        // The plan is requested again each time the screen is shown, so the fragment gets fresh
        // data through the shared worker.
        sharedWorker.getPlan();
    }

    /**
     * When courses are missing or stale, checkCourses starts a download and returns false, and
     * getCoursesDidFinishReceiver opens plan creation later. Either path clears the saved values
     * of the plan request before the create screen opens.
     */
    public void createPlan() {
        if (checkCourses()) {
            sharedWorker.planRequestModel().clearSavedValues();
            openCreatePlanActivity();
        }
    }

    private void openCreatePlanActivity() {
        Intent intent = new Intent(this, ActivityCreatePlan.class);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * The slide-out animation is attached before hiding, so the bar animates away instead of
     * vanishing at once.
     */
    public void hideNavigationBar() {
        ((FrameLayout) findViewById(R.id.navigation_bar)).setAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_slide_out_top));
        ((FrameLayout) findViewById(R.id.navigation_bar)).setVisibility(View.GONE);
    }

    public void showNavigationBar() {
        ((FrameLayout) findViewById(R.id.navigation_bar)).setAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_top));
        ((FrameLayout) findViewById(R.id.navigation_bar)).setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing when the title is null or the header view is not in the current layout.
     */
    public void setNavigationTitle(String title) {

        TextView textView;
        textView = (TextView) findViewById(R.id.navigation_header_title);

        if (textView != null && title != null)
            ((TextView) findViewById(R.id.navigation_header_title)).setText(title);
    }

    /**
     * Returns true only when courses are loaded and every course was stamped with today's date in
     * yyyy-MM-dd form. For example, one course stamped on an earlier day makes the flag true, so a
     * course download starts and false is returned.
     */
    private boolean checkCourses() {
        boolean getCourseFlag = false;
        // The same pattern as the course stamps is used, so a plain string comparison decides
        // whether the data is from today.
        String dateString = DateUtility.stringFromDate(new Date(), "yyyy-MM-dd");

        if (sharedWorker.coursesDictionary == null || sharedWorker.coursesDictionary.size() == 0) {
            getCourseFlag = true;
        } else {
            for (String key : sharedWorker.coursesDictionary.keySet()) {
                MACourse course = sharedWorker.coursesDictionary.get(key);
                // The loop stops at the first stale course, since one is enough to reload them
                // all.
                if (!(course.todayString.equals(dateString))) {
                    getCourseFlag = true;
                    break;
                }
            }
        }

        // When a download starts, a spinner is shown until one of the two course receivers closes
        // it; with no courses link only a toast is shown and nothing is requested.
        if (getCourseFlag) {
            if (sharedWorker.coursesLink != null) {
                sharedWorker.getCourses();
                LoadingSpinnerManager.sharedInstance().showSpinner(this);

            } else {
                Toast.makeText(this, "Server connection error", Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Uses local broadcasts, so only senders inside this app reach these receivers; the action
     * strings must match what the shared worker sends.
     */
    private void registerReceivers() {

        LocalBroadcastManager.getInstance(this).registerReceiver(getCoursesDidFinishReceiver, new IntentFilter("kNotification_getCoursesDidFinish"));
        LocalBroadcastManager.getInstance(this).registerReceiver(getCoursesDidFailedReceiver, new IntentFilter("kErrorNotification_getCourses"));
        LocalBroadcastManager.getInstance(this).registerReceiver(createPlanSucceedReceiver, new IntentFilter("kNotification_createPlanDidFinish"));
        LocalBroadcastManager.getInstance(this).registerReceiver(createPlanFailedReceiver, new IntentFilter("kErrorNotification_createPlan"));

    }

    /**
     * Item order matters: index 0 creates a plan, 1 terminates it and 2 shares it, matching the
     * order of the titles array.
     */
    public void showPlanMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String[] planMenuTitles = new String[]{getResources().getString(R.string.Start_New_Plan), getResources().getString(R.string.Terminate_Plan), getResources().getString(R.string.Share_Plan)};

        builder.setItems(planMenuTitles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == 0) {
                    createPlan();
                } else if (i == 1) {
                    terminatePlan();
                } else if (i == 2) {
                    showSharePlan();
                }
            }
        });
        builder.show();
    }

    private void terminatePlan() {

        Intent intent = new Intent(this, ActivityTerminatePlanOptions.class);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void showSharePlan() {
        Intent intent = new Intent(this, ActivityShare.class);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Index 0 switches to the Run screen, 1 opens manual run logging, and any other index opens
     * rest logging from the Activity screen.
     */
    public void onLogRun(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String[] logRunTitles = new String[]{getResources().getString(R.string.Run_now),getResources().getString(R.string.Log_a_run_manually), getResources().getString(R.string.Log_a_rest_instead)};

        builder.setItems(logRunTitles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == 0) {
                    setRunActionBar();
                } else if (i == 1) {
                    openLogRunPageFromActivity();
                } else {
                    openLogRest(Constants.LogARestTrigger.kLogARest_FromActivity);
                }
            }
        });
        builder.show();
    }

    /**
     * The current day is refreshed for today before opening, so the rest page works on today's
     * plan day; the trigger extra is only added when one is given.
     */
    private void openLogRest(Constants.LogARestTrigger logARestTrigger) {
        sharedWorker.refreshCurrentDayForRun(new Date());
        Intent intent = new Intent(this, ActivityLogARest.class);
        if (logARestTrigger != null)
            intent.putExtra("trigger", logARestTrigger);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    /**
     * Builds a blank run for manual entry and passes it to the log page through DeliveryBox, with
     * the key in the intent. A key is "run" followed by the current epoch milliseconds.
     */
    private void openLogRunPageFromActivity() {

        if (sharedWorker == null) {
            sharedWorker = ((MAApplication) getApplicationContext()).sharedWorker;
        }
        sharedWorker.refreshCurrentDayForRun(new Date());

        // A run for today's plan day takes that day's date and planned distance; with no current
        // day, the date is now and the distance keeps MARun's default.
        MARun run = new MARun();
        if (sharedWorker.currentDayForRun != null) {
            run.date = sharedWorker.currentDayForRun.date;
            run.distanceInMeters = sharedWorker.currentDayForRun.distanceInMeters;
        } else {
            run.date = new Date();
        }

        // Time and pace start at zero, so the user enters them on the log page.
        run.timeInSeconds = 0;
        run.paceInSecondsPerKm = 0;

        Intent intent = new Intent(this, ActivityLogARun.class);

        String key = "run" + (new Date()).getTime();
        DeliveryBox.getInstance().push(key, run);
        intent.putExtra("run", key);
        intent.putExtra("trigger", Constants.LogARunTrigger.kLogARun_FromActivity);

        this.startActivity(intent);
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * The day is stored on the shared worker before branching, because the opened screens read it
     * from there; a null day clears it and opens nothing.
     */
    public void openRunDetails(final MADay day, final MAPlan plan) {
        sharedWorker.currentDayForRun = day;

        if (day != null) {
            // A day with no run yet opens run details for result 16. An existing rest opens the
            // rest page. An existing run opens the log page with that run passed through
            // DeliveryBox.
            if (day.run == null) {
                Intent intent = new Intent(this, ActivityRunDetails.class);
                this.startActivityForResult(intent, 16);

                this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                if (day.run.isRest) {
                    Intent intent = new Intent(this, ActivityLogARest.class);
                    intent.putExtra("trigger", Constants.LogARestTrigger.kLogARest_FromPlan);

                    this.startActivity(intent);
                    this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    Intent intent = new Intent(this, ActivityLogARun.class);

                    String key = "run" + (new Date()).getTime();
                    DeliveryBox.getInstance().push(key, day.run);
                    intent.putExtra("run", key);
                    intent.putExtra("trigger", Constants.LogARunTrigger.kLogARun_FromPlan);

                    this.startActivity(intent);
                    this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        }
    }

    /**
     * Opens the log page for a run just recorded, and expects result 32 back, which
     * onActivityResult turns into a switch to the Activity screen.
     */
    public void openLogRunPageFromRun(MARun run) {

        Intent intent = new Intent(this, ActivityLogARun.class);

        String key = "run" + (new Date()).getTime();
        DeliveryBox.getInstance().push(key, run);
        intent.putExtra("run", key);
        intent.putExtra("trigger", Constants.LogARunTrigger.kLogARun_FromRun);
        boolean shouldShowBadGPSReceptionAlert = false;

        // Only a ratio strictly above 0.3 asks the log page to show the poor GPS reception alert;
        // for example 0.31 sets it, while exactly 0.3 does not.
        if (sharedWorker.noiseToSignalRatio > 0.3)
            shouldShowBadGPSReceptionAlert = true;

        intent.putExtra("shouldShowBadGPSReceptionAlert", shouldShowBadGPSReceptionAlert);

        this.startActivityForResult(intent, 32);
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Fragment Run Interaction Listener
     *
     * @param someParam
     */
    @Override
    public void onRunFragmentInteraction(String someParam) {

    }

    /**
     * Broadcast Receiver of Courses Did Finished
     */
    private BroadcastReceiver getCoursesDidFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The spinner was opened by checkCourses, and both course receivers close it.
            LoadingSpinnerManager.sharedInstance().closeSpinner();
            // Saved plan request values are cleared here as in createPlan, because this receiver
            // finishes the path that checkCourses deferred.
            sharedWorker.planRequestModel().clearSavedValues();

            openCreatePlanActivity();
        }
    };

    /**
     * Broadcast Receiver of Courses Did Fail
     */
    private BroadcastReceiver getCoursesDidFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On failure the spinner closes and a toast is shown; plan creation does not open, and
            // the user has to start it again from the plan menu.
            LoadingSpinnerManager.sharedInstance().closeSpinner();
            Toast.makeText(ActivityMain.this, "Failed to get courses, Please try again", Toast.LENGTH_LONG).show();

        }
    };

    /**
     * Broadcast Receiver of Plan finished Creation
     */
    private BroadcastReceiver createPlanSucceedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag is read in onResume, so returning from plan creation shows the Plan screen.
            // onResume clears it once the Plan screen is shown, so later resumes keep the chosen screen.
            shouldShowPlanActionBar = true;
        }
    };

    /**
     * Broadcast Receiver of Plan finished Creation failed
     */
    private BroadcastReceiver createPlanFailedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };


    /**
     * Idempotent: it registers the receiver only while the flag is false and then sets the flag,
     * so calls from both onCreate and onResume add it once.
     */
    private void registerReceiver() {
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("registrationComplete"));
            isReceiverRegistered = true;
        }
    }


    /**
     * Returns true only when Play Services reports SUCCESS.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            // A fixable problem shows the library's resolution dialog with request code 9000. An
            // unfixable one closes this activity.
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            // False is also returned while the resolution dialog is showing, so GCM registration
            // is skipped until the next launch.
            return false;
        }
        return true;
    }

}
