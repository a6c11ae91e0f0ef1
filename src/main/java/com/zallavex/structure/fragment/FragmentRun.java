/*
 * Drives the run-tracking screen: a plan panel and a chronometer panel that trade places when a
 * run starts or stops, a map with the runner's marker and path, a GPS signal gauge, debug
 * readouts, and an animated voice-guidance toggle. Run state lives in the application-wide
 * SharedWorker. Buttons call its startLogging, pauseLogging, resumeLogging, stopLogging and
 * dismissLogging, and receivers registered on the LocalBroadcastManager bring timer ticks,
 * location fixes, login completion and pause or resume commands back into the views. The map is
 * driven by hand: lifecycle callbacks forward to the MapView, each fix re-centres the camera
 * unless a user gesture is blocking it, and the path grows as one polyline. A separate
 * RenderingThread draws the voice-guidance icon on a TextureView at about 60 frames per second.
 */
package com.zallavex.structure.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.structure.activities.ActivityMain;
import com.zallavex.structure.model.MADay;
import com.zallavex.structure.model.MALocation;
import com.zallavex.structure.model.SharedWorker;
import com.zallavex.structure.utility.Constants;
import com.zallavex.structure.utility.GtmUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lifecycle order matters here: onAttach sets context and sharedWorker, which onCreateView reads.
 * onCreateView registers five local receivers, which onDestroyView must unregister. The MapView
 * needs onCreate, onResume, onPause, onSaveInstanceState, onLowMemory and onDestroy forwarded from
 * the matching fragment callbacks.
 */
public class FragmentRun extends Fragment {

    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";

    private static final String TAG = "RunFragment";

    /**
     * Path width in pixels on a screen BASE_SCREEN_WIDTH pixels wide; setUpMap scales it to the
     * real map width.
     */
    private static final int BASE_POLYLINE_WIDTH = 30;
    private static final int BASE_SCREEN_WIDTH = 1440;
    /**
     * Duration in milliseconds of the panel and button slide animations, and the delay before the
     * start button reappears after a stop.
     */
    static final int kDuration = 200;
    private RunFragmentInteractionListener runFragmentInteractionListener;
    /**
     * Shared run state from the application object, set in onAttach or as a fallback in
     * onCreateView. Almost every method dereferences it, so it must be set before the view is
     * built.
     */
    private SharedWorker sharedWorker;
    private Context context;
    private String mParam1;
    // UI
    private ImageButton startButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Bitmap pauseButtonBitmap;
    private Bitmap resumeButtonBitmap;

    private ViewGroup chronoLayout;
    private LinearLayout planLayout;
    private View planTargetPaceAndTimeLayout;
    private View planDetailAndNextScheduleLayout;
    private LinearLayout planDetailLayout;
    private TextView planTitleTextView;
    private TextView planDescriptionTextView;
    private TextView planTargetPaceTextView;
    private TextView planTargetTimeTextView;
    private ImageButton planInfoButton;
    private TextView planNextTitleTextView;
    private View planNextLayout;
    private TextView distanceTitleTextView;
    private TextView distanceTextView;
    private TextView timeTextView;
    private TextView paceTextView;
    private TextView distanceTargetTextView;
    private TextView timeTargetTextView;
    private TextView paceTargetTextView;
    private int screenWidth;
    private int screenHeight;
    private RelativeLayout mapLayout;
    private View gpsIndicatorPanel;
    private ImageView gpsIndicator0;
    private ImageView gpsIndicator1;
    private ImageView gpsIndicator2;
    private ImageView gpsIndicator3;
    private ImageView gpsIndicator4;
    // debug info
    private TextView accuracyTextView;
    private TextView sigCountTextView;
    private TextView noiseCountTextView;
    private TextView logCountTextView;
    private TextView nsRatioTextView;
    private TextView latestNsRatioTextView;
    private TextView ruleTextView;
    private TextView logTimeTextView;
    private TextView systemTimeInSecTextView;
    private TextView startTimeInSecTextView;
    private TextView totalPausedTimeInSecTextView;
    private TextView predDeltaTextView;

    private BitmapDescriptor blueMarkerImageDescriptor;
    private BitmapDescriptor greenMarkerImageDescriptor;
    private MapView mapView;
    private Circle markerOuter;
    private Marker markerCore;
    private PolylineOptions polylineOptions;
    /**
     * Segments added by addPolyline, one Polyline per step; it is created in setUpMap, so it stays
     * null when the map was not ready then.
     */
    private ArrayList<Polyline> polylines;
    /**
     * Starts at the base width and is replaced once the map has been laid out; addPolyline2 uses
     * it for the running path.
     */
    private int polylineWidth = BASE_POLYLINE_WIDTH;
    /**
     * The single polyline that addPolyline2 grows point by point during a run; null until the
     * first two fixes arrive.
     */
    private Polyline runningPathPolyline;
    /**
     * False until the first fix has moved the camera to zoom 17.5; later fixes only move the
     * centre and keep the user's zoom level.
     */
    boolean didInitialZoom;
    /**
     * True while this class's own camera animation is running, so onCameraChange can tell those
     * moves from user gestures.
     */
    boolean isZooming;
    /**
     * True for 10 seconds after a user moves the map, and zoomMapTo skips re-centring meanwhile.
     * It is cleared by the timer or by the callback of a finished or cancelled re-centre
     * animation.
     */
    boolean isBlockingAutoZoom;
    /**
     * Holds the pending 10 second unblock timer, so a new gesture can cancel it and restart the
     * countdown.
     */
    Timer zoomBlockingTimer;
    private Handler handlerOnUIThread;
    // broadcast receiver for timer update notification
    public BroadcastReceiver timerUpdateReceiver;
    /**
     * Each of the five receivers is created and registered in onCreateView and unregistered in
     * onDestroyView; adding a receiver means adding it in both places.
     */
    public BroadcastReceiver locationUpdateReceiver;
    public BroadcastReceiver loginDidFinishReceiver;
    public BroadcastReceiver notificationPauseActionReceiver;
    public BroadcastReceiver notificationResumeActionReceiver;

    /**
     * The pause button slides this far left and the stop button this far right from under the
     * start button, converted to pixels with Constants.dpToPx.
     */
    private static final int START_BUTTON_TRANSITION_X = 65; //dp
    TextureView mTextureView;
    /**
     * Null when no thread is drawing; startThread and stopThread keep at most one alive and are
     * synchronized on the fragment.
     */
    RenderingThread renderThread;

    View voiceBalloon;
    TextView voiceBalloonText;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment RunFragment.
     */
    public static FragmentRun newInstance(String param1) {
        // The parameter travels in the arguments bundle, which the framework keeps when it
        // recreates the fragment; onCreate copies it back into mParam1.
        FragmentRun fragment = new FragmentRun();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentRun() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built with the plain constructor instead of
        // newInstance, so mParam1 then stays null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the whole screen in one pass: finds views and sets placeholder texts, registers
        // receivers, wires buttons, sets up the map and the voice-guidance surface, then fills
        // plan data and the gauge from current state.
        View view = inflater.inflate(R.layout.fragment_run, container, false);

        chronoLayout = (ViewGroup) view.findViewById(R.id.chrono_layout);
        distanceTitleTextView = (TextView) view
                .findViewById(R.id.run_distance_title_value);
        distanceTextView = (TextView) view.findViewById(R.id.run_distance_value);
        timeTextView = (TextView) view.findViewById(R.id.run_time_value);
        paceTextView = (TextView) view.findViewById(R.id.run_pace_value);
        distanceTargetTextView = (TextView) view
                .findViewById(R.id.run_distance_target_value);
        timeTargetTextView = (TextView) view.findViewById(R.id.run_time_target_value);
        paceTargetTextView = (TextView) view.findViewById(R.id.run_pace_target_value);

        distanceTextView.setText("0.00");
        timeTextView.setText("0:00");
        paceTextView.setText("-:--");
        // Normally set already by onAttach; this fallback reads the same field from the
        // application object.
        if (sharedWorker == null) {
            sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;
        }
        // Picks the plan day for today so updatePlanInfo and updatePlanInfoOnChronometer at the
        // end of this method read the right currentDayForRun.
        sharedWorker.refreshCurrentDayForRun(new Date());

        // The title shows the unit, for example "DISTANCE(MI)" or "DISTANCE(KM)" depending on the
        // localized strings, and the target placeholder reads "-mi" or "-km" until plan data fills
        // it.
        if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
            distanceTitleTextView.setText(getResources().getString(R.string.DISTANCE)
                    + "(" + getResources().getString(R.string.MI) + ")");
            distanceTargetTextView.setText("-mi");

        } else {
            distanceTitleTextView.setText(getResources().getString(R.string.DISTANCE)
                    + "(" + getResources().getString(R.string.KM) + ")");
            distanceTargetTextView.setText("-km");
        }
        timeTargetTextView.setText("--:--");
        paceTargetTextView.setText("--:-- - --:--");

        // // plan layout
        planLayout = (LinearLayout) view.findViewById(R.id.run_plan_layout);
        planTitleTextView = (TextView) view.findViewById(R.id.run_plan_title_text);
        planDescriptionTextView = (TextView) view
                .findViewById(R.id.run_plan_description);
        planTargetPaceTextView = (TextView) view
                .findViewById(R.id.run_plan_target_pace_value);
        planTargetTimeTextView = (TextView) view
                .findViewById(R.id.run_plan_target_time_value);
        planInfoButton = (ImageButton) view.findViewById(R.id.run_plan_info_button);

        planTitleTextView.setText("Rest day");
        planTargetPaceAndTimeLayout = view
                .findViewById(R.id.run_plan_target_pace_and_time_layout);

        planDetailLayout = (LinearLayout) view
                .findViewById(R.id.run_plan_detail_layout);
        planDetailAndNextScheduleLayout = view
                .findViewById(R.id.run_plan_detail_and_next_schedule_layout);
        planNextTitleTextView = (TextView) view
                .findViewById(R.id.run_next_plan_content_text);

        planNextLayout = view.findViewById(R.id.run_next_plan_info_layout);

        // // debug
        accuracyTextView = (TextView) view.findViewById(R.id.accuracy);
        sigCountTextView = (TextView) view.findViewById(R.id.sigcount);
        noiseCountTextView = (TextView) view.findViewById(R.id.noisecount);
        logCountTextView = (TextView) view.findViewById(R.id.logcount);
        nsRatioTextView = (TextView) view.findViewById(R.id.nsratio);
        latestNsRatioTextView = (TextView) view.findViewById(R.id.latest_nsratio);
        ruleTextView = (TextView) view.findViewById(R.id.rule);
        logTimeTextView = (TextView) view.findViewById(R.id.logtime);
        systemTimeInSecTextView = (TextView) view.findViewById(R.id.system_time);
        startTimeInSecTextView = (TextView) view.findViewById(R.id.start_time);
        totalPausedTimeInSecTextView = (TextView) view
                .findViewById(R.id.paused_duration);

        predDeltaTextView = (TextView) view.findViewById(R.id.pred_delta);

        // timer update

        timerUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Elapsed seconds are rounded half up before splitting. For 3725.4 s the value
                // rounds to 3725, giving hour 1, remainder 125, minute 2 and second 5, which shows
                // "1:02:05" at size 26.
                double totalTimeOfRun = intent.getDoubleExtra("totalTimeOfRun", 0d);
                int totalTimeOfRunInt = (int) (0.5 + totalTimeOfRun);

                int hour = totalTimeOfRunInt / 3600;
                totalTimeOfRunInt %= 3600;
                int minute = totalTimeOfRunInt / 60;
                int second = totalTimeOfRunInt % 60;
                // Under an hour the minutes have no padding and the text is larger: 65.6 s rounds
                // to 66 and shows "1:06" at size 36.
                if (hour == 0) {
                    String min = String.format("%d", minute);
                    String sec = String.format("%02d", second);
                    FragmentRun.this.timeTextView.setText(min + ":" + sec);
                    FragmentRun.this.timeTextView.setTextSize(36);
                } else {
                    String hr = String.format("%d", hour);
                    String min = String.format("%02d", minute);
                    String sec = String.format("%02d", second);
                    FragmentRun.this.timeTextView
                            .setText(hr + ":" + min + ":" + sec);
                    FragmentRun.this.timeTextView.setTextSize(26);
                }

            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                timerUpdateReceiver, new IntentFilter("kNotification_TimerUpdated"));

        locationUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each fix carries the location, a signal strength from 0 to 5 for the gauge,
                // whether a run is being logged, and a quality level that decides whether pace is
                // shown.
                Location newLocation = (Location) intent.getParcelableExtra("location");
                int signalStrength = intent.getIntExtra("signalStrength", 0);
                boolean isLogging = intent.getBooleanExtra("isLogging", false);
                int quality = intent.getIntExtra("quality", 0);

                // Distance and pace come from sharedWorker.currentRun rather than from the intent,
                // and the path only grows while logging, so a paused or idle run leaves them
                // unchanged.
                if (isLogging) {
                    if (FragmentRun.this.sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
                        FragmentRun.this
                                .updateDistanceInMile(FragmentRun.this.sharedWorker.currentRun.distanceInMeters);
                        FragmentRun.this
                                .updatePaceInMile(
                                        FragmentRun.this.sharedWorker.currentRun.paceInSecondsPerKm,
                                        quality);
                    } else {
                        FragmentRun.this
                                .updateDistanceInKm(FragmentRun.this.sharedWorker.currentRun.distanceInMeters);
                        FragmentRun.this
                                .updatePaceInKm(
                                        FragmentRun.this.sharedWorker.currentRun.paceInSecondsPerKm,
                                        quality);
                    }
                    FragmentRun.this.addPolyline2(newLocation);
                }

                // Re-centring, debug text and the gauge update on every fix, whether or not a run
                // is being logged, so the map follows the user before the start button is pressed.
                FragmentRun.this.zoomMapTo(newLocation);
                FragmentRun.this.updateDebugInfo(intent);
                FragmentRun.this.updateGPSGauge(signalStrength);
            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                locationUpdateReceiver, new IntentFilter("kNotification_LocationUpdated"));

        loginDidFinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FragmentRun.this.updatePlanInfo();
                FragmentRun.this.updatePlanInfoOnChronometer();
            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                loginDidFinishReceiver, new IntentFilter("kNotification_LoginDidFinish"));

        // //////////////////////////////
        // /////////// buttons //////////
        // //////////////////////////////
        startButton = (ImageButton) view.findViewById(R.id.start_button);
        pauseButton = (ImageButton) view.findViewById(R.id.pause_button);
        stopButton = (ImageButton) view.findViewById(R.id.stop_button);
        pauseButtonBitmap = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.run_pause_button);
        resumeButtonBitmap = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.run_start_button);

        voiceBalloon = view.findViewById(R.id.vg_baloon);
        voiceBalloonText = (TextView) view.findViewById(R.id.vg_balloon_text);

        // The panel's height is only known after layout, so this one-shot listener removes itself
        // on the first pass and then places the chronometer above its own top edge.
        ViewTreeObserver vto = chronoLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                FragmentRun.this.chronoLayout.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);

                FragmentRun.this.chronoLayout.getMeasuredWidth();
                int height = FragmentRun.this.chronoLayout.getMeasuredHeight();

                // Moving the panel up by its height hides it off-screen before it becomes visible;
                // the start button later animates translationY from minus that height to 0.
                FragmentRun.this.chronoLayout.setY(-height);
                FragmentRun.this.chronoLayout.setVisibility(View.VISIBLE);
            }
        });

        // 1. start button action
        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sliding between pages is disabled and the navigation bar hidden for the whole
                // run; stopButtonAction restores both.
                ActivityMain act = ((ActivityMain) getActivity());
                act.hideNavigationBar();
                ((ActivityMain) getActivity()).disableSliding();

                // hide start button
                FragmentRun.this.startButton.setVisibility(View.INVISIBLE);

                // show stop/pause button
                FragmentRun.this.pauseButton.setVisibility(View.INVISIBLE);
                FragmentRun.this.stopButton.setVisibility(View.INVISIBLE);
                // Pause and stop stay invisible for 800 ms and then slide out via
                // startButtonAnimation, which also makes them visible.
                android.os.Handler handler = new android.os.Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        startButtonAnimation();
                    }
                }, 800);

                // The plan panel moves up by its full height, measured now, so it leaves the
                // screen before the chronometer comes down.
                ObjectAnimator slideOutPanel = ObjectAnimator.ofFloat(
                        FragmentRun.this.planLayout, "translationY", 0, -FragmentRun.this.planLayout.getHeight());
                slideOutPanel.setDuration(kDuration);
                slideOutPanel.setInterpolator(new AccelerateInterpolator());

                ObjectAnimator slideInPanel = ObjectAnimator.ofFloat(
                        FragmentRun.this.chronoLayout, "translationY", -FragmentRun.this.chronoLayout
                                .getHeight(), 0);
                slideInPanel.setDuration(kDuration);
                slideInPanel.setInterpolator(new DecelerateInterpolator());

                // before() chains the two slides so the chronometer only starts coming down after
                // the plan panel has finished leaving, 2 × kDuration in total.
                AnimatorSet slideOutAndInPanel = new AnimatorSet();
                slideOutAndInPanel.play(slideOutPanel).before(slideInPanel);
                slideOutAndInPanel.play(slideInPanel);
                slideOutAndInPanel.start();

                // reset the chronometer UI
                FragmentRun.this.distanceTextView.setText("0.00");
                FragmentRun.this.timeTextView.setText("0:00");
                FragmentRun.this.paceTextView.setText("-:--");

                // start logging
                FragmentRun.this.sharedWorker.startLogging();

                // The green icon marks an active run; it is only swapped when a fix has already
                // created the marker and setUpMap has built the descriptors.
                if (FragmentRun.this.markerCore != null
                        && FragmentRun.this.greenMarkerImageDescriptor != null) {
                    FragmentRun.this.markerCore
                            .setIcon(FragmentRun.this.greenMarkerImageDescriptor);
                }
                // Removes the previous run's path from the map before new fixes arrive.
                FragmentRun.this.clearPolyline();

            }
        });

        // 2. pause button action
        pauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // One button toggles both ways, keyed on the location service's track state; only
                // the pause direction sends a screen event to GtmUtils.
                if (FragmentRun.this.sharedWorker.locationService.trackState == SharedWorker.TrackState.kTrackState_Pause) {
                    FragmentRun.this.resumeButtonAction();
                } else {
                    FragmentRun.this.pauseButtonAction();
                    GtmUtils.pushOpenScreenEvent(context, "Run - Pause");
                }

            }
        });

        // 3. stop button action
        stopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder dlg;

                // The run is paused before the dialog appears so time does not keep counting while
                // the user decides.
                if (FragmentRun.this.sharedWorker.locationService.trackState != SharedWorker.TrackState.kTrackState_Pause) {
                    FragmentRun.this.pauseButtonAction();
                }

                // Runs of 100 m or less take the short-run path. With 100.5 m the normal confirm
                // dialog appears, and with exactly 100 m the warning appears instead. The warning
                // text names yards or metres to match the display unit.
                if (FragmentRun.this.sharedWorker.currentRun.distanceInMeters > 100d) {
                    String alertMessage = getActivity().getResources().getString(R.string.Please_confirm_that_youd_like_to_end_your_run_);
                    dlg = new AlertDialog.Builder(FragmentRun.this.getActivity());
                    dlg.setMessage(alertMessage);
                    dlg.setNegativeButton(getResources().getString(
                            R.string.Cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel resumes the run that was paused just before the dialog
                            // opened.
                            FragmentRun.this.resumeButtonAction();
                        }
                    });
                    dlg.setPositiveButton(getResources().getString(R.string.Finish),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // false means save: stopButtonAction stops logging and opens
                                    // the log page for the run.
                                    FragmentRun.this.stopButtonAction(false);
                                }
                            });
                    dlg.show();
                } else {
                    Resources res = getActivity().getResources();
                    String alertMessage;
                    if (FragmentRun.this.sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
                        alertMessage = res.getString(R.string.Short_runs_under_100yd_will_not_be_saved_);
                    } else {
                        alertMessage = res.getString(R.string.Short_runs_under_100m_will_not_be_saved_);
                    }
                    dlg = new AlertDialog.Builder(FragmentRun.this.getActivity());
                    dlg.setMessage(alertMessage);
                    dlg.setNegativeButton(getResources().getString(
                            R.string.Cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FragmentRun.this.resumeButtonAction();
                        }
                    });
                    dlg.setPositiveButton(getResources().getString(
                            R.string.Finish_Anyway), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // true means discard: stopButtonAction calls dismissLogging and does
                            // not open the log page.
                            FragmentRun.this.stopButtonAction(true);
                        }
                    });
                    dlg.show();
                }
            }
        });

        // plan info button action
        planInfoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button's selected state records whether the detail is shown. On hide it is
                // cleared only when the 100 ms slide ends, so a tap during the slide still counts
                // as shown.
                if (FragmentRun.this.planInfoButton.isSelected()) {
                    // hide plan detail
                    FragmentRun.this.planDetailAndNextScheduleLayout
                            .animate()
                            .translationY(
                                    -FragmentRun.this.planDetailLayout
                                            .getHeight())
                            .setDuration(100)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    FragmentRun.this.planInfoButton
                                            .setSelected(false);
                                }
                            });
                } else {
                    // show plan detail
                    FragmentRun.this.planInfoButton.setSelected(true);
                    // Selected is set before the slide starts so a second tap during it takes the
                    // hide path.
                    FragmentRun.this.planDetailAndNextScheduleLayout.animate()
                            .translationY(0).setDuration(100)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                }
                            });
                    FragmentRun.this.planDetailLayout.setVisibility(View.VISIBLE);

                }

            }
        });

        // // map view

        mapView = (MapView) view.findViewById(R.id.map);
        // MapView needs the fragment's lifecycle forwarded by hand, starting with onCreate and the
        // saved state.
        mapView.onCreate(savedInstanceState);

        // When the map is not ready yet, setUpMap is skipped. The marker descriptors and the
        // polylines list then stay null, and the start button and stopButtonAction check for the
        // null descriptors.
        if (mapView.getMap() != null) {
            setUpMap();
        }

        // Resets the zoom state so the first fix after a view rebuild zooms in again.
        zoomBlockingTimer = null;
        didInitialZoom = false;

        // gps signal gauge
        gpsIndicatorPanel = view.findViewById(R.id.run_gps_indicator);
        gpsIndicator0 = (ImageView) view
                .findViewById(R.id.run_gps_indicator_0);
        gpsIndicator1 = (ImageView) view
                .findViewById(R.id.run_gps_indicator_1);
        gpsIndicator2 = (ImageView) view
                .findViewById(R.id.run_gps_indicator_2);
        gpsIndicator3 = (ImageView) view
                .findViewById(R.id.run_gps_indicator_3);
        gpsIndicator4 = (ImageView) view
                .findViewById(R.id.run_gps_indicator_4);

        // All five bars start off; the end of this method lights them from the current signal
        // strength when a location service exists.
        gpsIndicator0.setEnabled(false);
        gpsIndicator1.setEnabled(false);
        gpsIndicator2.setEnabled(false);
        gpsIndicator3.setEnabled(false);
        gpsIndicator4.setEnabled(false);

        // Both plan views are filled now and again when a login broadcast arrives, because the
        // plan may only be known after login.
        updatePlanInfo();
        updatePlanInfoOnChronometer();

        mTextureView = (TextureView) view.findViewById(R.id.vg_switch);

        // A non-opaque TextureView lets the round icon drawn by RenderingThread show the layout
        // behind its corners.
        mTextureView.setOpaque(false);
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }


            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // stopThread only asks the loop to end. The 1000 ms sleep blocks the calling
                // thread so the loop can exit before the surface goes away.
                if (renderThread != null) {
                    stopThread();
                    // give the render thread time to end
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                // Returning true tells TextureView to release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // Drawing can only begin once the surface exists, so the thread starts here and
                // the icon then animates to match the saved voice-guidance flag.
                startThread();

                if (sharedWorker.isVoiceGuidanceOn) {
                    vgTurnOnAnimation();
                } else {
                    vgTurnOffAnimation();
                }
            }
        });

        mTextureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vgIconAction();
            }
        });

        // Shows a tooltip at once when SharedWorker's isToolTipsAlertShown flag is set;
        // showToolTips itself limits each message to a single showing.
        if (sharedWorker.isToolTipsAlertShown) {
            showToolTips();
        }

        // Lets pause and resume commands from outside this screen, such as a notification's remote
        // view, use the same paths as the on-screen button.
        notificationPauseActionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pauseButtonAction();
            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                notificationPauseActionReceiver, new IntentFilter("kNotification_PauseActionFromRemoteView"));

        notificationResumeActionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                resumeButtonAction();
            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                notificationResumeActionReceiver, new IntentFilter("kNotification_ResumeActionFromRemoteView"));

        // init gps gauge
        if (sharedWorker.locationService != null) {
            // Seeds the gauge from the last known strength so the bars are right before the next
            // location broadcast.
            updateGPSGauge(sharedWorker.locationService.signalStrength);
        }

        return view;
    }

    // PrivacyPolicy
    private boolean privacyPolicyUpdateHasBeenShown() {
        // The flag lives in the "MyASICSPreferences" file under "PrivacyPolicyUpdateShown" and
        // reads false until setPrivacyPolicyUpdateHasBeenShown stores true.
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyASICSPreferences", Context.MODE_PRIVATE);
        sharedPreferences.edit();
        boolean updateHasBeenShown = sharedPreferences.getBoolean("PrivacyPolicyUpdateShown", false);
        return updateHasBeenShown;
    }

    private void setPrivacyPolicyUpdateHasBeenShown() {
        // commit() writes synchronously, so the flag is on disk before the method returns.
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyASICSPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("PrivacyPolicyUpdateShown", true);
        editor.commit();
    }

    // // animation for start button

    private void startButtonAnimation() {

        // Both buttons start stacked under the start button, shown with the pause icon, then slide
        // apart together.
        FragmentRun.this.pauseButton.setVisibility(View.VISIBLE);
        FragmentRun.this.stopButton.setVisibility(View.VISIBLE);

        FragmentRun.this.pauseButton.setImageBitmap(pauseButtonBitmap);
        // The pause button slides left by START_BUTTON_TRANSITION_X dp.
        ObjectAnimator slideOutPause = ObjectAnimator.ofFloat(
                FragmentRun.this.pauseButton, "translationX", 0, Constants.dpToPx(-START_BUTTON_TRANSITION_X));
        slideOutPause.setDuration(kDuration);
        slideOutPause.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator slideOutStop = ObjectAnimator.ofFloat(
                FragmentRun.this.stopButton, "translationX", 0, Constants.dpToPx(START_BUTTON_TRANSITION_X));
        slideOutStop.setDuration(kDuration);
        slideOutStop.setInterpolator(new DecelerateInterpolator());

        // with() runs both slides at the same time; the second play() adds nothing new to the set.
        AnimatorSet slideInSet = new AnimatorSet();
        slideInSet.play(slideOutPause).with(slideOutStop);
        slideInSet.play(slideOutStop);
        slideInSet.start();
    }

    // // Backkey pressed while runnning
    public void backKeyPressedWhileRunning() {
        // Over 100 m the run ends and is saved at once, paused or not. At 100 m or less the
        // short-run warning is shown with the same two choices as the stop button.
        if (sharedWorker.currentRun.distanceInMeters > 100d) {
            if (FragmentRun.this.sharedWorker.locationService.trackState == SharedWorker.TrackState.kTrackState_Pause) {
                FragmentRun.this.stopButtonAction(false);
            } else {
                FragmentRun.this.stopButtonAction(false);
            }
        } else {
            // Unlike the stop button, this path never pauses the run, and Cancel leaves it
            // running.
            Resources res = getActivity().getResources();
            String alertMessage;
            if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
                alertMessage = res.getString(R.string.Short_runs_under_100yd_will_not_be_saved_);
            } else {
                alertMessage = res.getString(R.string.Short_runs_under_100m_will_not_be_saved_);
            }
            AlertDialog.Builder dlg = new AlertDialog.Builder(FragmentRun.this.getActivity());
            dlg.setMessage(alertMessage);
            dlg.setNegativeButton(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // undo, do nothing;

                }
            });
            // Either track state leads to stopButtonAction(true), which discards the run.
            dlg.setPositiveButton(getResources().getString(R.string.Finish_Anyway), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (sharedWorker.locationService.trackState == SharedWorker.TrackState.kTrackState_Pause) {
                        FragmentRun.this.stopButtonAction(true);
                    } else {
                        FragmentRun.this.stopButtonAction(true);
                    }
                }
            });
            dlg.show();
        }
    }

    private void pauseButtonAction() {
        // Guarded so a repeated pause, for example from a notification, neither re-pauses logging
        // nor swaps the icon again.
        if (sharedWorker.locationService.trackState != SharedWorker.TrackState.kTrackState_Pause) {
            // pause run mode
            FragmentRun.this.pauseButton.setImageBitmap(resumeButtonBitmap);
            FragmentRun.this.sharedWorker.pauseLogging();
        }
    }

    private void resumeButtonAction() {
        // Only acts from the paused state, so a resume broadcast while the run is going changes
        // nothing.
        if (sharedWorker.locationService.trackState == SharedWorker.TrackState.kTrackState_Pause) {
            // resume run mode
            FragmentRun.this.pauseButton.setImageBitmap(pauseButtonBitmap);
            FragmentRun.this.sharedWorker.resumeLogging();
        }
    }

    /**
     * Reverses the start transition: pause and stop slide back under the start button, the
     * chronometer slides up, the plan panel slides down, and the start button reappears after
     * kDuration. It then saves or discards the run depending on finishAnyway.
     */
    private void stopButtonAction(boolean finishAnyway) {

        // take user to log view

        ActivityMain mainActivity = ((ActivityMain) getActivity());
        // The activity is cast to ActivityMain, so this fragment only works inside that activity.
        mainActivity.showNavigationBar();

        mainActivity.enableSliding();

        // Pause and stop start from their spread-out offsets and return to 0, under the start
        // button.
        ObjectAnimator slideInPause = ObjectAnimator.ofFloat(
                FragmentRun.this.pauseButton, "translationX", Constants.dpToPx(-START_BUTTON_TRANSITION_X),
                0);
        slideInPause.setDuration(kDuration);
        slideInPause.setInterpolator(new AccelerateInterpolator());

        ObjectAnimator slideInStop = ObjectAnimator.ofFloat(
                FragmentRun.this.stopButton, "translationX", Constants.dpToPx(START_BUTTON_TRANSITION_X),
                0);
        slideInStop.setDuration(kDuration);
        slideInStop.setInterpolator(new AccelerateInterpolator());

        AnimatorSet slideInSet = new AnimatorSet();
        slideInSet.play(slideInPause).with(slideInStop);
        slideInSet.play(slideInStop);
        slideInSet.start();

        // Chronometer out, then plan panel in, chained with before() like the start transition but
        // in the other direction.
        ObjectAnimator slideOutPanel = ObjectAnimator.ofFloat(
                FragmentRun.this.chronoLayout, "translationY", 0, -FragmentRun.this.chronoLayout
                        .getHeight());
        slideOutPanel.setDuration(kDuration);
        slideOutPanel.setInterpolator(new AccelerateInterpolator());

        ObjectAnimator slideInPanel = ObjectAnimator.ofFloat(
                FragmentRun.this.planLayout, "translationY",
                -FragmentRun.this.planLayout.getHeight(), 0);
        slideInPanel.setDuration(kDuration);
        slideInPanel.setInterpolator(new DecelerateInterpolator());

        AnimatorSet slideOutAndInPanel = new AnimatorSet();
        slideOutAndInPanel.play(slideOutPanel).before(slideInPanel);
        slideOutAndInPanel.play(slideInPanel);
        slideOutAndInPanel.start();

        // The start button reappears only after the buttons have slid back for kDuration ms, so it
        // does not show on top of them mid-slide.
        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // show back start button
                FragmentRun.this.startButton.setVisibility(View.VISIBLE);
            }
        }, kDuration);

        // switch the position marker back to the idle icon
        if (FragmentRun.this.markerCore != null
                && FragmentRun.this.blueMarkerImageDescriptor != null) {
            FragmentRun.this.markerCore.setIcon(FragmentRun.this.blueMarkerImageDescriptor);
        }

        // Discarding uses dismissLogging and stays on this screen. Saving reports a "Tracking a
        // run" event to AppsFlyer, stops logging and hands currentRun to the log page.
        if (finishAnyway) {
            sharedWorker.dismissLogging();
        } else {
            AppsFlyerLib.trackEvent(getActivity().getApplicationContext(), "Tracking a run", null);
            FragmentRun.this.sharedWorker.stopLogging(false);
            mainActivity.openLogRunPageFromRun(sharedWorker.currentRun);
        }
    }

    /**
     * Fills the plan panel from currentDayForRun: title and description, target pace and time
     * unless it is a rest day, and the next day's title when there is a real one.
     */
    private void updatePlanInfo() {
        String planTitle = FragmentRun.this.sharedWorker.getRunTitle(
                FragmentRun.this.sharedWorker.currentDayForRun, true);
        String planDescription = FragmentRun.this.sharedWorker
                .getPlanDescriptionForToday();
        FragmentRun.this.planTitleTextView.setText(planTitle);
        FragmentRun.this.planDescriptionTextView.setText(planDescription);

        // With no description there is nothing to expand, so the info button is hidden.
        if (planDescription == null) {
            FragmentRun.this.planInfoButton.setVisibility(View.INVISIBLE);
        } else {
            FragmentRun.this.planInfoButton.setVisibility(View.VISIBLE);
        }

        MADay maDay = sharedWorker.currentDayForRun;

        boolean isRest = false;
        // A day counts as rest when it is missing, has no phase or the phase "none", or has no
        // menu or the menu "R"; the same rule is repeated in updatePlanInfoOnChronometer.
        if (maDay == null || maDay.phaseCode == null
                || maDay.phaseCode.equals("none") || maDay.menuCode == null
                || maDay.menuCode.equals("R")) {
            isRest = true;
        }

        if (isRest) {
            FragmentRun.this.planTargetPaceAndTimeLayout.setVisibility(View.GONE);
        } else {
            FragmentRun.this.planTargetPaceAndTimeLayout.setVisibility(View.VISIBLE);

            boolean isFartlek = false;

            if ("F/C".equals(maDay.menuCode)) {
                isFartlek = true;
            }

            // The number of paces sets the format: 1 gives one pace, 2 give a range, and 4 give
            // two ranges of which only the first is shown. Any other count, or null, leaves the
            // previous texts.
            ArrayList<Integer> paces = maDay.paces;

            if (paces != null) {
                // The stored pace is whole seconds per km, and the target time covers the day's
                // full distance at that pace.
                if (paces.size() == 1) {
                    double paceInSecondPerKm = (double) paces.get(0).intValue();
                    String paceString = FragmentRun.this.sharedWorker
                            .getPaceString(paceInSecondPerKm, true,
                                    false);
                    String timeString = FragmentRun.this.sharedWorker
                            .getTargetTimeString(paceInSecondPerKm,
                                    maDay.distanceInMeters);

                    FragmentRun.this.planTargetPaceTextView.setText(paceString);
                    FragmentRun.this.planTargetTimeTextView.setText(timeString);
                } else if (paces.size() == 2) {
                    // Two paces are the ends of a range; the time string is built from the same
                    // pair over the full distance.
                    double paceInSecondPerKm0 = (double) paces.get(0).intValue();
                    double paceInSecondPerKm1 = (double) paces.get(1).intValue();
                    String paceString = FragmentRun.this.sharedWorker
                            .getPaceStringFrom(paceInSecondPerKm0,
                                    paceInSecondPerKm1,
                                    true,
                                    false);
                    String timeString = FragmentRun.this.sharedWorker
                            .getTargetTimeString(paceInSecondPerKm0,
                                    paceInSecondPerKm1,
                                    maDay.distanceInMeters);

                    FragmentRun.this.planTargetPaceTextView.setText(paceString);
                    FragmentRun.this.planTargetTimeTextView.setText(timeString);
                } else if (paces.size() == 4) {
                    double paceInSecondPerKm0 = (double) paces.get(0).intValue();
                    double paceInSecondPerKm1 = (double) paces.get(1).intValue();
                    double paceInSecondPerKm2 = (double) paces.get(2).intValue();
                    double paceInSecondPerKm3 = (double) paces.get(3).intValue();
                    FragmentRun.this.sharedWorker.getPaceStringFrom(
                            paceInSecondPerKm0, paceInSecondPerKm1,
                            paceInSecondPerKm2, paceInSecondPerKm3, true,
                            false);
                    String paceString = FragmentRun.this.sharedWorker
                            .getPaceStringFrom(paceInSecondPerKm0,
                                    paceInSecondPerKm1,
                                    true,
                                    false);
                    FragmentRun.this.sharedWorker
                            .getPaceStringFrom(paceInSecondPerKm2,
                                    paceInSecondPerKm3, true,
                                    false);
                    // With four paces the target time covers only plan.fastDistance at the first
                    // pair of paces, not the whole day's distance.
                    String timeString = FragmentRun.this.sharedWorker
                            .getTargetTimeString(paceInSecondPerKm0,
                                    paceInSecondPerKm1,
                                    FragmentRun.this.sharedWorker.plan.fastDistance);

                    FragmentRun.this.sharedWorker
                            .getTargetTimeString(
                                    paceInSecondPerKm2,
                                    paceInSecondPerKm3,
                                    maDay.distanceInMeters
                                            - FragmentRun.this.sharedWorker.plan.fastDistance);

                    FragmentRun.this.planTargetPaceTextView.setText(paceString);
                    FragmentRun.this.planTargetTimeTextView.setText(timeString);
                }
            }

        }

        // Without a current day there is no date to step from, so the next-day row is hidden.
        MADay nextDay = null;
        if (maDay != null) {
            nextDay = sharedWorker.getNextMADayFrom(maDay.date);
        }

        String nextDayPlanTitle = null;

        if (nextDay != null) {
            nextDayPlanTitle = sharedWorker.getRunTitle(nextDay, true);

            // getActivity() is null when the fragment is detached, and nextDayPlanTitle may be
            // null; the catch turns either case into a hidden row.
            try {
                String youDontHaveATrainingPlan = getActivity().getResources()
                        .getString(R.string.You_dont_have_a_training_plan);
                String outsideYourTrainingPlan = getActivity().getResources()
                        .getString(R.string.Outside_your_training_plan);

                if (nextDayPlanTitle.equals(youDontHaveATrainingPlan)
                        || nextDayPlanTitle.equals(outsideYourTrainingPlan)) {
                    nextDayPlanTitle = null;
                }
            } catch (NullPointerException e) {
                nextDayPlanTitle = null;
            }
        }

        // The row is shown only for a real next session; the no-plan and outside-plan placeholder
        // titles were turned into null above.
        if (nextDayPlanTitle != null) {
            FragmentRun.this.planNextTitleTextView.setText(nextDayPlanTitle);
            FragmentRun.this.planNextLayout.setVisibility(View.VISIBLE);
        } else {
            FragmentRun.this.planNextLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Fills the target line of the chronometer panel with distance, pace and time, using the same
     * rest-day rule and pace-count cases as updatePlanInfo; on rest days all three targets are
     * hidden.
     */
    private void updatePlanInfoOnChronometer() {

        MADay maDay = sharedWorker.currentDayForRun;

        boolean isRest = false;
        if (maDay == null || maDay.phaseCode == null
                || maDay.phaseCode.equals("none") || maDay.menuCode == null
                || maDay.menuCode.equals("R")) {
            isRest = true;
        }

        if (isRest) {
            FragmentRun.this.distanceTargetTextView.setVisibility(View.GONE);
            FragmentRun.this.timeTargetTextView.setVisibility(View.GONE);
            FragmentRun.this.paceTargetTextView.setVisibility(View.GONE);
        } else {
            FragmentRun.this.distanceTargetTextView.setVisibility(View.VISIBLE);
            FragmentRun.this.timeTargetTextView.setVisibility(View.VISIBLE);
            FragmentRun.this.paceTargetTextView.setVisibility(View.VISIBLE);

            boolean isFartlek = false;

            if ("F/C".equals(maDay.menuCode)) {
                isFartlek = true;
            }

            ArrayList<Integer> paces = maDay.paces;

            String targetDistanceString;

            // target distance
            if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {
                // The target distance has one decimal in the user's unit and is built from the
                // day's distance in metres.
                targetDistanceString = FragmentRun.this.sharedWorker
                        .getMileOneDigit(maDay.distanceInMeters, false);
            } else {
                targetDistanceString = FragmentRun.this.sharedWorker
                        .getKmOneDigit(maDay.distanceInMeters, false);
            }
            distanceTargetTextView.setText(targetDistanceString);

            // pace and target time
            if (paces != null) {
                // Same cases as updatePlanInfo: 1 pace, 2 paces as a range, or 4 paces of which
                // the first pair is shown. Other counts keep the placeholder texts set in
                // onCreateView.
                if (paces.size() == 1) {
                    double paceInSecondPerKm = (double) paces.get(0).intValue();
                    String paceString = FragmentRun.this.sharedWorker
                            .getPaceString(paceInSecondPerKm, true,
                                    false);
                    String timeString = FragmentRun.this.sharedWorker
                            .getTargetTimeString(paceInSecondPerKm,
                                    maDay.distanceInMeters);

                    paceTargetTextView.setText(paceString);
                    timeTargetTextView.setText(timeString);
                } else if (paces.size() == 2) {
                    double paceInSecondPerKm0 = (double) paces.get(0).intValue();
                    double paceInSecondPerKm1 = (double) paces.get(1).intValue();
                    String paceString = FragmentRun.this.sharedWorker
                            .getPaceStringFrom(paceInSecondPerKm0,
                                    paceInSecondPerKm1,
                                    true,
                                    false);
                    String timeString = FragmentRun.this.sharedWorker
                            .getTargetTimeString(paceInSecondPerKm0,
                                    paceInSecondPerKm1,
                                    maDay.distanceInMeters);

                    paceTargetTextView.setText(paceString);
                    timeTargetTextView.setText(timeString);
                } else if (paces.size() == 4) {
                    double paceInSecondPerKm0 = (double) paces.get(0).intValue();
                    double paceInSecondPerKm1 = (double) paces.get(1).intValue();
                    double paceInSecondPerKm2 = (double) paces.get(2).intValue();
                    double paceInSecondPerKm3 = (double) paces.get(3).intValue();
                    FragmentRun.this.sharedWorker.getPaceStringFrom(
                            paceInSecondPerKm0, paceInSecondPerKm1,
                            paceInSecondPerKm2, paceInSecondPerKm3, true,
                            false);
                    String paceString = FragmentRun.this.sharedWorker
                            .getPaceStringFrom(paceInSecondPerKm0,
                                    paceInSecondPerKm1,
                                    true,
                                    false);
                    FragmentRun.this.sharedWorker
                            .getPaceStringFrom(paceInSecondPerKm2,
                                    paceInSecondPerKm3, true,
                                    false);
                    // As in the plan panel, the four-pace target time only covers
                    // plan.fastDistance.
                    String timeString = FragmentRun.this.sharedWorker
                            .getTargetTimeString(paceInSecondPerKm0,
                                    paceInSecondPerKm1,
                                    FragmentRun.this.sharedWorker.plan.fastDistance);

                    FragmentRun.this.sharedWorker
                            .getTargetTimeString(
                                    paceInSecondPerKm2,
                                    paceInSecondPerKm3,
                                    maDay.distanceInMeters
                                            - FragmentRun.this.sharedWorker.plan.fastDistance);

                    paceTargetTextView.setText(paceString);
                    timeTargetTextView.setText(timeString);
                }
            }

        }
    }

    /**
     * Formats a distance in metres with one decimal in the user's unit through SharedWorker, the
     * same way as the chronometer's target distance.
     */
    private String composePlanDistanceString(double distanceInMeters) {
        String ret = null;
        if (sharedWorker.distanceUnit == SharedWorker.DistanceUnit.kDistanceUnit_Mile) {

            ret = FragmentRun.this.sharedWorker
                    .getMileOneDigit(distanceInMeters, false);
        } else {
            ret = FragmentRun.this.sharedWorker
                    .getKmOneDigit(distanceInMeters, false);
        }
        return ret;
    }

    // // life cycle

    @Override
    public void onPause() {
        // Forwarded so the MapView pauses with the fragment.
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        // Reports a screen view each time the fragment resumes.
        GtmUtils.pushOpenScreenEvent(context, "Run - Map");

        // show the privacy policy update notice once
        if (!privacyPolicyUpdateHasBeenShown()) {
            // Shown on the first resume since the flag was stored. The flag is written right after
            // show(), so the notice does not come back even if the dialog is dismissed without a
            // choice.
            String alertMessage = getActivity().getResources().getString(R.string.privacy_policy_updated);
            AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
            dlg.setMessage(alertMessage);
            dlg.setNegativeButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // undo, do nothing;
                }
            });
            dlg.setPositiveButton(getResources().getString(R.string.View), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // View opens the URL from SharedWorker in an outside app; OK only closes the
                    // dialog.
                    navigateToURL(sharedWorker.privacyPolicyURL());
                }
            });
            dlg.show();
            //PrivacyPolicy Updated
            setPrivacyPolicyUpdateHasBeenShown();
        }
    }

    //PrivacyPolicy Updated
    private void navigateToURL(String url) {
        // Fires an ACTION_VIEW intent, so whichever installed app handles the URL opens it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    @Override
    public void onAttach(Activity activity) {
        // context and sharedWorker are set first, because onCreateView reads both before the
        // activity check would matter.
        super.onAttach(activity);
        try {
            context = activity;
            if (sharedWorker == null) {
                sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;
            }

            // The cast enforces the RunFragmentInteractionListener contract; a ClassCastException
            // here is rethrown with a message naming the activity.
            runFragmentInteractionListener = (RunFragmentInteractionListener) activity;

            // determine screen width and height
            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            // Screen size in pixels is recorded from the default display's metrics.
            DisplayMetrics displaymetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displaymetrics);
            screenWidth = displaymetrics.widthPixels;
            screenHeight = displaymetrics.heightPixels;

        } catch (ClassCastException e) {
            // The message names the activity so the failed cast is easy to trace.
            throw new ClassCastException(activity.toString()
                    + " must implement RunFragmentInteractionListener");
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The MapView keeps its own state in the same bundle it receives in onCreate.
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener reference is dropped so the fragment does not keep the old activity alive
        // after detach.
        runFragmentInteractionListener = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the five registerReceiver calls in onCreateView; without these, receivers would
        // keep calling into views that no longer exist.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.unregisterReceiver(timerUpdateReceiver);
        lbm.unregisterReceiver(locationUpdateReceiver);
        lbm.unregisterReceiver(loginDidFinishReceiver);
        lbm.unregisterReceiver(notificationPauseActionReceiver);
        lbm.unregisterReceiver(notificationResumeActionReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receivers are unregistered in onDestroyView.
        if (mapView != null) {
            // MapView's final lifecycle call; the receivers are already gone by this point.
            mapView.onDestroy();
        }
    }

    private void setUpMap() {
        // Runs only once the MapView has a GoogleMap. It builds both marker icons, sets UI
        // options, separates user gestures from auto-centring, and sizes the path width from the
        // map's laid-out width.
        MapsInitializer.initialize(getActivity());

        blueMarkerImageDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.map_my_position_marker_core_blue);
        greenMarkerImageDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.map_my_position_marker_core_green);

        // Holds the segments built by addPolyline.
        polylines = new ArrayList<Polyline>();

        GoogleMap map = mapView.getMap();
        map.getUiSettings().setZoomControlsEnabled(false);
        // The map's own location layer is off because zoomMapTo draws a custom circle and marker
        // from the broadcast fixes.
        map.setMyLocationEnabled(false);
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            @Override
            public void onCameraChange(CameraPosition position) {
                // Camera moves started by zoomMapTo set isZooming, so only other moves, such as
                // user gestures, start the 10 second block. Each new gesture cancels the pending
                // timer and starts a fresh one.
                if (!isZooming) {
                    // update block zoom timer for 10 sec
                    Log.d(TAG, "onCameraChange after user zoom");

                    isBlockingAutoZoom = true;

                    if (zoomBlockingTimer != null) {
                        zoomBlockingTimer.cancel();
                    }
                    // Timer runs its task on a background thread; posting through a Handler made
                    // here on the UI thread keeps the flag changes on that thread.
                    handlerOnUIThread = new Handler();
                    TimerTask blockingSchedule = new TimerTask() {
                        @Override
                        public void run() {
                            handlerOnUIThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    zoomBlockingTimer = null;
                                    isBlockingAutoZoom = false;
                                }

                            });
                        }
                    };

                    // A new Timer is made for each gesture because a cancelled Timer cannot
                    // schedule again.
                    zoomBlockingTimer = new Timer();
                    zoomBlockingTimer.schedule(blockingSchedule, 10000);

                    Log.d(TAG, "start blocking auto zoom");

                }
            }
        });

        ViewTreeObserver viewTreeObserver = mapView.getViewTreeObserver();
        // The width is scaled from a 1440 pixel reference and floored at 20. A 1080 pixel map
        // gives 1080 × 30 / 1440 = 22 in integer arithmetic, and a 720 pixel map gives 15, which
        // is raised to 20.
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            FragmentRun.this.mapView
                                    .getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(
                                            this);
                            int width = FragmentRun.this.mapView.getWidth();
                            FragmentRun.this.polylineWidth = width * BASE_POLYLINE_WIDTH
                                    / BASE_SCREEN_WIDTH;
                            if (FragmentRun.this.polylineWidth < 20) {
                                FragmentRun.this.polylineWidth = 20;
                            }
                        }
                    });
        }
    }

    private void updateDistanceInMile(double distanceInMeters) {
        // Divides by metres per mile and rounds to hundredths. 5000 m is about 3.10686 mi; 310.686
        // + 0.5 truncates to 311, shown as "3.11".
        double distMile = distanceInMeters / 1609.343994140625;
        int distMileNormInt = (int) (100.0 * distMile + 0.5);

        distanceTextView.setText(String.format("%d.%02d",
                distMileNormInt / 100, distMileNormInt % 100));
    }

    private void updateDistanceInKm(double distanceInMeters) {
        // Works in whole metres: round, then add 5 so dropping the last digit rounds to hundredths
        // of a km. 1234.4 m becomes 1234, then 1239, giving km 1 and remainder 239, which is 23
        // after /10, so "1.23".
        int distInMInt = (int) (0.5 + distanceInMeters);
        distInMInt += 5;
        int distKm = distInMInt / 1000; // rounded, resolution = 0.01km
        int dist100M = distInMInt % 1000;
        dist100M /= 10;
        distanceTextView.setText(String.format("%d.%02d", distKm, dist100M));

    }

    private void updateGPSGauge(int strength) {

        // A strength from 1 to 5 lights that many bars from indicator 0 upward. Any other value,
        // including 0 and negatives, turns all five off.
        if (strength == 5) {
            gpsIndicator0.setEnabled(true);
            gpsIndicator1.setEnabled(true);
            gpsIndicator2.setEnabled(true);
            gpsIndicator3.setEnabled(true);
            gpsIndicator4.setEnabled(true);
        } else if (strength == 4) {
            gpsIndicator0.setEnabled(true);
            gpsIndicator1.setEnabled(true);
            gpsIndicator2.setEnabled(true);
            gpsIndicator3.setEnabled(true);
            gpsIndicator4.setEnabled(false);
        } else if (strength == 3) {
            gpsIndicator0.setEnabled(true);
            gpsIndicator1.setEnabled(true);
            gpsIndicator2.setEnabled(true);
            gpsIndicator3.setEnabled(false);
            gpsIndicator4.setEnabled(false);
        } else if (strength == 2) {
            gpsIndicator0.setEnabled(true);
            gpsIndicator1.setEnabled(true);
            gpsIndicator2.setEnabled(false);
            gpsIndicator3.setEnabled(false);
            gpsIndicator4.setEnabled(false);
        } else if (strength == 1) {
            gpsIndicator0.setEnabled(true);
            gpsIndicator1.setEnabled(false);
            gpsIndicator2.setEnabled(false);
            gpsIndicator3.setEnabled(false);
            gpsIndicator4.setEnabled(false);
        } else {
            gpsIndicator0.setEnabled(false);
            gpsIndicator1.setEnabled(false);
            gpsIndicator2.setEnabled(false);
            gpsIndicator3.setEnabled(false);
            gpsIndicator4.setEnabled(false);
        }
    }

    private void updateDebugInfo(Intent intent) {
        // Every extra falls back to 0 when missing, so a broadcast without debug data shows zeros
        // instead of failing.
        double currentHorizontalAccuracy = intent.getDoubleExtra("currentHorizontalAccuracy", 0);
        int signalCount = intent.getIntExtra("signalCount", 0);
        int lowSignalCount = intent.getIntExtra("lowSignalCount", 0);
        int logCount = intent.getIntExtra("logCount", 0);
        double noiseToSignalRatio = intent.getDoubleExtra("noiseToSignalRatio", 0);
        double latestNoiseToSignalRatio = intent.getDoubleExtra("latestNoiseToSignalRatio", 0);
        intent.getStringExtra("providerName");
        long logTime = intent.getLongExtra("logTime", 0);
        // The key must match the sender's spelling exactly, "systemimeInSec" as written, or the
        // value reads as 0.
        long systemimeInSec = intent.getLongExtra("systemimeInSec", 0);
        long startTimeInSec = intent.getLongExtra("startTimeInSec", 0);
        long totalPausedTimeInSec = intent.getLongExtra("totalPausedTimeInSec", 0);

        float predDelta = intent.getFloatExtra("predDelta", 0);

        accuracyTextView.setText(String
                .format("accrcy:%.1fm", currentHorizontalAccuracy));
        sigCountTextView.setText(String.format("sigCnt:%d", signalCount));
        noiseCountTextView.setText(String.format("noiseCnt:%d", lowSignalCount));
        logCountTextView.setText(String.format("logCnt:%d", logCount));
        nsRatioTextView.setText(String.format("nsRatio:%.2f", noiseToSignalRatio));
        latestNsRatioTextView.setText(String.format("nsRatio#:%.2f",
                latestNoiseToSignalRatio));
        systemTimeInSecTextView.setText("sysTime:" + systemimeInSec);
        startTimeInSecTextView.setText("startTime:" + startTimeInSec);
        totalPausedTimeInSecTextView.setText("paused for:"
                + totalPausedTimeInSec);
        logTimeTextView.setText("logTime:" + logTime);
        predDeltaTextView.setText(String.format("PredDelta:%.2f", predDelta));
    }

    private void updatePaceInMile(double paceInSecondsPerKm, int quality) {

        // Converts to seconds per mile and rounds half up. 300 s/km × 1.609344 = 482.8, which
        // becomes 483 and shows "8:03".
        int paceInSecondsPerMile = (int) (1.609344 * paceInSecondsPerKm + 0.5);

        int paceMin = paceInSecondsPerMile / 60;
        int paceSec = paceInSecondsPerMile % 60;
        String paceString;
        // A quality below 2 shows "-:--", so an unreliable pace is never displayed.
        if (quality < 2) {
            paceString = "-:--";
        } else {
            paceString = String.format("%d:%02d", paceMin, paceSec);
        }
        paceTextView.setText(paceString);

    }

    private void updatePaceInKm(double paceInSecondsPerKm, int quality) {
        // Rounds half up to whole seconds: 305.6 s/km becomes 306, which is 5 min and 6 s, shown
        // "5:06".
        int paceInSecondsPerKmInt = (int) (0.5 + paceInSecondsPerKm);
        int paceMin = paceInSecondsPerKmInt / 60;
        int paceSec = paceInSecondsPerKmInt % 60;
        String paceString;

        if (quality < 2) {
            paceString = "-:--";
        } else {
            paceString = String.format("%d:%02d", paceMin, paceSec);
        }
        paceTextView.setText(paceString);
    }

    // /// map operation //////
    // zoom map, anchor the location in the center
    private void zoomMapTo(Location location) {
        // Called for every fix. Zooms in once, re-centres with animation unless a user gesture is
        // blocking it, and creates or moves the accuracy circle and the position marker. Nothing
        // happens while the map is unavailable.
        GoogleMap map = mapView.getMap();
        if (map == null) {
            return;
        }
        LatLng latLng = new LatLng(location.getLatitude(), location
                .getLongitude());

        // initial zoom
        if (!didInitialZoom) {
            // The first fix jumps straight to zoom 17.5; later calls only change the centre, so a
            // zoom level the user picked is kept.
            try {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.5f));
                didInitialZoom = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // change center
        if (!isBlockingAutoZoom) {
            // isZooming keeps onCameraChange from treating this animation as a gesture. Both
            // finishing and cancelling clear it and also clear any block that began meanwhile.
            isZooming = true;
            try {
                map.animateCamera(CameraUpdateFactory.newLatLng(latLng),
                        new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                FragmentRun.this.isZooming = false;
                                FragmentRun.this.isBlockingAutoZoom = false;
                            }

                            @Override
                            public void onCancel() {
                                FragmentRun.this.isZooming = false;
                                FragmentRun.this.isBlockingAutoZoom = false;
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The circle's radius comes from the accuracy of the fix that created it; later fixes only
        // move its centre.
        if (markerOuter == null) {
            markerOuter = map.addCircle(new CircleOptions()
                    .center(latLng)
                    .fillColor(Color.argb(0x7e, 0xff, 0xff, 0xff))
                    .strokeColor(Color.argb(0x7e, 0xff, 0xff, 0xff))
                    .strokeWidth(0).radius(location.getAccuracy()));
        } else {
            markerOuter.setCenter(latLng);
        }

        // Until setUpMap has run, the descriptor is null, and the core marker starts with the blue
        // idle icon; the start and stop actions swap it to green and back.
        if (markerCore == null) {
            markerCore = map.addMarker(new MarkerOptions().position(latLng)
                    .flat(true).anchor(0.5f, 0.5f)
                    .icon(blueMarkerImageDescriptor));
        } else {
            markerCore.setPosition(latLng);
        }

    }

    private void updateMapPolylines() {

        // Clears every overlay on the map, including the circle and marker, then draws the current
        // run's stored locations as separate 5 pixel segments.
        mapView.getMap().clear();

        ArrayList<MALocation> locationList = sharedWorker.currentRun.locationList;

        List<LatLng> polyMarks = new ArrayList<LatLng>();
        for (int i = 0; i < locationList.size(); i++) {
            MALocation maLocation = locationList.get(i);
            Location location = maLocation.location;
            // Points with latitude or longitude exactly 0 are skipped and never become segment
            // ends.
            if (location.getLatitude() != 0 && location.getLongitude() != 0) {
                LatLng p = new LatLng(location.getLatitude(),
                        location.getLongitude());
                polyMarks.add(p);
            }
        }

        // Each pass draws one segment from point i to point i + 1, starting at index 1, so a list
        // of fewer than three kept points draws nothing.
        for (int i = 1; i < polyMarks.size() - 1; i++) {

            LatLng src = polyMarks.get(i);
            LatLng dest = polyMarks.get(i + 1);
            if (src.latitude != 0 && src.longitude != 0 && src.latitude != 0 && src.longitude != 0) {
                Polyline line = mapView
                        .getMap()
                        .addPolyline(
                                new PolylineOptions()
                                        .add(new LatLng(src.latitude,
                                                        src.longitude),
                                                new LatLng(dest.latitude,
                                                        dest.longitude))
                                        .width(5).color(Color.parseColor("#FF12295C"))
                                        .geodesic(true));

            } else {

                Log.d(TAG, "src.latitude inside if " + src.latitude);
                Log.d(TAG, "src.longitude inside if" + src.longitude);

            }
        }
    }

    private void addPolyline(Location location) {
        // Fixes with a zero latitude or longitude are ignored. Each accepted fix becomes one 30
        // pixel segment joined to the previous segment's end point.
        if (location.getLatitude() != 0 && location.getLongitude() != 0) {

            LatLng dest = new LatLng(location.getLatitude(),
                    location.getLongitude());
            LatLng src;
            // The first segment has the same start and end point; every later one starts at point
            // index 1 of the last segment, which is its end.
            if (polylines.size() == 0) {
                src = dest;
            } else {
                Polyline latestPolyline = polylines.get(polylines.size() - 1);
                src = latestPolyline.getPoints().get(1);
            }

            Polyline polyline = mapView
                    .getMap()
                    .addPolyline(
                            new PolylineOptions()
                                    .add(new LatLng(src.latitude,
                                                    src.longitude),
                                            new LatLng(dest.latitude,
                                                    dest.longitude))
                                    .width(30).color(Color.parseColor("#FF12295C"))
                                    .geodesic(true));

            polylines.add(polyline);
        }
    }

    private void addPolyline2(Location location) {
        // Grows runningPathPolyline from currentRun.locationList. At two stored locations it draws
        // the first segment to the new fix, and beyond that it appends the new fix. Fewer than two
        // stored locations draw nothing.
        if (mapView.getMap() == null) {
            return;
        }
        ArrayList<MALocation> locationList = sharedWorker.currentRun.locationList;
        // Two stored locations: the path runs from the first stored location to the fix just
        // received.
        if (locationList.size() == 2) {
            // draw
            MALocation srcMaLocation = locationList.get(0);
            Location srcLocation = srcMaLocation.location;
            LatLng src = null, dest = null;

            // draw poly line according to last 2 locations
            src = new LatLng(srcLocation.getLatitude(),
                    srcLocation.getLongitude());
            dest = new LatLng(location.getLatitude(), location.getLongitude());

            runningPathPolyline = mapView
                    .getMap()
                    .addPolyline(
                            new PolylineOptions()
                                    .add(new LatLng(src.latitude,
                                                    src.longitude),
                                            new LatLng(dest.latitude,
                                                    dest.longitude))
                                    .width(polylineWidth).color(Color.parseColor("#FF12295C"))
                                    .geodesic(true));

        } else if (locationList.size() > 2) {
            // With more than two stored locations and no path yet, as after a view rebuild
            // mid-run, the path is rebuilt from every stored location before the new fix is added.
            if (runningPathPolyline == null) {
                MALocation srcMaLocation = locationList.get(0);
                MALocation destMaLocation = locationList.get(1);
                Location srcLocation = srcMaLocation.location;
                Location destLocation = destMaLocation.location;

                LatLng src = null, dest = null;
                // draw poly line according to the first 2 points

                src = new LatLng(srcLocation.getLatitude(),
                        srcLocation.getLongitude());
                dest = new LatLng(destLocation.getLatitude(),
                        destLocation.getLongitude());

                runningPathPolyline = mapView
                        .getMap()
                        .addPolyline(
                                new PolylineOptions()
                                        .add(new LatLng(src.latitude,
                                                        src.longitude),
                                                new LatLng(dest.latitude,
                                                        dest.longitude))
                                        .width(polylineWidth).color(Color.parseColor("#FF12295C"))
                                        .geodesic(true));

                // append all the points in between
                List<LatLng> points = runningPathPolyline.getPoints();
                // getPoints() hands back a list that is changed and then passed to setPoints, so
                // each point is added in one pass.
                for (int i = 2; i < locationList.size(); i++) {
                    Location newDestLocation = locationList.get(i).location;
                    LatLng newDest = new LatLng(newDestLocation.getLatitude(),
                            newDestLocation.getLongitude());
                    points.add(newDest);
                }
                runningPathPolyline.setPoints(points);

            }

            // append new point
            LatLng dest = new LatLng(location.getLatitude(),
                    location.getLongitude());
            // Adding a point means reading the current points, adding to them and writing the
            // whole list back through setPoints.
            List<LatLng> points = runningPathPolyline.getPoints();
            points.add(dest);
            runningPathPolyline.setPoints(points);
        }

    }

    private void clearPolyline() {
        // Takes the path off the map when one was drawn.
        if (runningPathPolyline != null) {
            runningPathPolyline.remove();
        }

    }

    // // VG animation
    public synchronized void startThread() {
        // Creates and starts a thread only when none is running, so repeated surface callbacks
        // cannot start two.
        if (renderThread == null) {
            renderThread = new RenderingThread(mTextureView, getActivity());
            renderThread.start();
        }
    }

    public synchronized void stopThread() {
        // The field is cleared before interrupt so startThread can create a new thread at once;
        // the old one exits when its loop next checks the running flag or its interrupt status.
        if (renderThread != null) {
            renderThread.setRunning(false);
            Thread moribund = renderThread;
            renderThread = null;
            moribund.interrupt();
        }
    }

    /**
     * Toggles voice guidance only when its state differs from the requested one. Otherwise nothing
     * changes and the matching tooltip is offered after 200 ms.
     */
    public void vgAlertAction(boolean enableVG) {
        if (enableVG) {
            if (!sharedWorker.isVoiceGuidanceOn) {
                vgIconAction();
            } else {
                android.os.Handler handler = new android.os.Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showToolTips();
                    }
                }, 200);

            }
        } else {
            if (sharedWorker.isVoiceGuidanceOn) {
                vgIconAction();
            } else {
                android.os.Handler handler = new android.os.Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showToolTips();
                    }
                }, 200);

            }
        }
    }

    public void vgIconAction() {
        // Flips the shared flag, animates the icon to match, and offers the tooltip for the new
        // state, after 200 ms for off and 250 ms for on.
        if (sharedWorker.isVoiceGuidanceOn) {
            sharedWorker.isVoiceGuidanceOn = false;
            vgTurnOffAnimation();

            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showToolTips();
                }
            }, 200);
        } else {
            sharedWorker.isVoiceGuidanceOn = true;
            vgTurnOnAnimation();

            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showToolTips();
                }
            }, 250);

        }
    }

    public void vgTurnOnAnimation() {
        // Animates only when a thread is running; with no thread or a stopped one, the request is
        // logged and dropped, and the icon keeps its last frame.
        if (renderThread != null && renderThread.mRunning) {
            renderThread.blink(true);
        } else if (renderThread == null) {
            Log.d("RunFragment", "renderThread is null");
        } else if (!renderThread.mRunning) {
            Log.d("RunFragment", "renderThread is not running");
        }
    }

    public void vgTurnOffAnimation() {
        if (renderThread != null && renderThread.mRunning) {
            renderThread.blink(false);
        } else if (renderThread == null) {
            Log.d("RunFragment", "renderThread is null");
        } else if (!renderThread.mRunning) {
            Log.d("RunFragment", "renderThread is not running");
        }
    }

    public void showToolTips() {
        // Each message appears at most once, because its flag in sharedWorker is set before the
        // popup starts.
        if (sharedWorker.isVoiceGuidanceOn) {
            if (!sharedWorker.isToolTipsForOnShown) {
                sharedWorker.isToolTipsForOnShown = true;
                voiceBalloonText.setText(getString(R.string.Voice_guidance_is_on_Tap_to_turn_off));
                startToolTipsPopup();
            }

        } else {
            if (!sharedWorker.isToolTipsForOffShown) {
                sharedWorker.isToolTipsForOffShown = true;
                voiceBalloonText.setText(getString(R.string.Voice_guidance_is_off_Tap_to_turn_on));
                startToolTipsPopup();
            }
        }
    }

    public void startToolTipsPopup() {
        // The balloon appears at once. After 4000 ms a 200 ms alpha animation runs, and when it
        // ends the balloon is hidden and its alpha reset to 1 so the next popup starts fully
        // visible.
        voiceBalloon.setVisibility(View.VISIBLE);

        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(
                        voiceBalloon, View.ALPHA, 0f, 0);
                alphaAnimation.setDuration(200);
                alphaAnimation.setInterpolator(new DecelerateInterpolator());
                alphaAnimation.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Alpha is restored here because the next popup only sets visibility.
                        voiceBalloon.setVisibility(View.INVISIBLE);
                        voiceBalloon.setAlpha(1);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                });
                alphaAnimation.start();
            }
        }, 4000);
    }

    /**
     * Draws the voice-guidance icon, a ringed circle with six vertical bars, on its own thread.
     * Bar heights follow a value t from 0 (shrunk) to 1 (full), either eased over time during a
     * blink or fixed with green or grey colours when at rest.
     */
    private static class RenderingThread extends Thread {

        private static final int FPS = 60;
        /**
         * Target frame time; 17 ms gives about 60 frames per second.
         */
        private static final int DESIRED_PERIOD_BETWEEN_FRAMES_MS = 17;

        /**
         * Starts true so the loop runs from the first frame; setRunning(false) ends it on the next
         * check.
         */
        private volatile boolean mRunning = true;

        private final TextureView mSurface;

        private final Context context;

        /**
         * Set by blink and read by updateBlinkRatio to measure elapsed uptime since the blink
         * began.
         */
        private long startInMillis;
        double blinkRatio;
        boolean isBlinking = false;
        boolean isOpening = false;

        /**
         * Args of this constructor are copied in member variables.
         *
         * @param surface - Surface which we want to use for drawing.
         */
        public RenderingThread(TextureView surface, Context c) {
            mSurface = surface;
            context = c;
        }

        /**
         * Sizes and positions in design units for a 35 unit wide icon; run() scales them to pixels
         * before drawing.
         */
        float barShrunkHeight = 2.8f;
        float barAMaxHeight = 10f;
        float barBMaxHeight = 15.3f;
        float barCMaxHeight = 11f;
        float barDMaxHeight = 7.65f;
        float barEMaxHeight = 15f;
        float barFMaxHeight = 7.65f;

        float barWidth = 1.7f;
        float circleStrokeWidth = 2f;

        float barAX = 10f;
        float barBX = 13.175f;
        float barCX = 16.6f;
        float barDX = 20.0f;
        float barEX = 23.5f;
        float barFX = 16.8f;


        @Override
        public void run() {

            // One unit is a 35th of the surface width. A 70 pixel wide surface gives ratio 2, so
            // bar A reaches 20 px and the shrunk height is 5.6 px.
            float canvasWidth = mSurface.getWidth();
            float canvasHeight = mSurface.getHeight();
            float ratio = canvasWidth / 35.0f;
            barShrunkHeight = ratio * 2.8f;
            barAMaxHeight = ratio * 10f;
            barBMaxHeight = ratio * 15.3f;
            barCMaxHeight = ratio * 11f;
            barDMaxHeight = ratio * 7.65f;
            barEMaxHeight = ratio * 15f;
            barFMaxHeight = ratio * 7.65f;
            barWidth = ratio * 1.7f;
            circleStrokeWidth = ratio * 2f;

            // shift the bars slightly to the left
            float pad = -2.8f;
            // pad is a fixed pixel offset added after scaling, so it moves the bars by the same
            // amount on any surface size.
            barAX = pad + ratio * 10f;
            barBX = pad + ratio * 13.175f;
            barCX = pad + ratio * 16.6f;
            barDX = pad + ratio * 20.0f;
            barEX = pad + ratio * 23.5f;
            barFX = pad + ratio * 26.8f;


            // Bars and ring start green. The resting branches in the loop switch both to green
            // when on or grey when off, and the white background disc never changes.
            Paint fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setAntiAlias(true);
            fillPaint.setColor(Color.rgb(68, 210, 128));

            Paint circleBgPaint = new Paint();
            circleBgPaint.setStyle(Paint.Style.FILL);
            circleBgPaint.setAntiAlias(true);
            circleBgPaint.setColor(Color.rgb(255, 255, 255));

            Paint circlePaint = new Paint();
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setAntiAlias(true);
            circlePaint.setColor(Color.rgb(68, 210, 128));
            circlePaint.setStrokeWidth(circleStrokeWidth);

            if (mSurface != null) {
                Path path = new Path();

                // Runs until setRunning(false) or an interrupt; Thread.interrupted() also clears
                // the flag it reads.
                while (getRunning() && !Thread.interrupted()) {
                    final long startMs = SystemClock.currentThreadTimeMillis();
                    // lockCanvas(null) locks the whole surface, so each frame redraws everything.
                    Canvas canvas = mSurface.lockCanvas(null);
                    try {
                        double t = 0;
                        // During a blink the colours are not changed, so a blink keeps the colour
                        // of the last resting state until it ends.
                        if (isBlinking) {
                            double duration = (isOpening ? 200.0 : 150.0);
                            updateBlinkRatio(duration);
                            t = blinkRatio;
                        } else {
                            // At rest, on draws full-height green bars and off draws shrunk grey
                            // bars.
                            if (isOpening) {
                                t = 1.0;
                                fillPaint.setColor(Color.rgb(68, 210, 128));
                                circlePaint.setColor(Color.rgb(68, 210, 128));
                            } else {
                                t = 0.0;
                                fillPaint.setColor(Color.rgb(137, 143, 163));
                                circlePaint.setColor(Color.rgb(137, 143, 163));
                            }
                        }

                        // Each bar interpolates between the shared shrunk height and its own
                        // maximum. With t = 0.5, shrunk 2.8 and max 10, bar A is 2.8 + 7.2 × 0.5 =
                        // 6.4.
                        float hA = (float) (barShrunkHeight + (barAMaxHeight - barShrunkHeight) * t);
                        float hB = (float) (barShrunkHeight + (barBMaxHeight - barShrunkHeight) * t);
                        float hC = (float) (barShrunkHeight + (barCMaxHeight - barShrunkHeight) * t);
                        float hD = (float) (barShrunkHeight + (barDMaxHeight - barShrunkHeight) * t);
                        float hE = (float) (barShrunkHeight + (barEMaxHeight - barShrunkHeight) * t);
                        float hF = (float) (barShrunkHeight + (barFMaxHeight - barShrunkHeight) * t);

                        // Subtracting the height and halving centres each bar vertically.
                        float yA = (canvasHeight - hA) / 2;
                        float yB = (canvasHeight - hB) / 2;
                        float yC = (canvasHeight - hC) / 2;
                        float yD = (canvasHeight - hD) / 2;
                        float yE = (canvasHeight - hE) / 2;
                        float yF = (canvasHeight - hF) / 2;
                        // clear canvas
                        path.reset();

                        // Pulling the radius in by half the stroke keeps the ring inside the
                        // surface edges.
                        float radius = (float) (canvasWidth / 2.0 - circleStrokeWidth / 2.0);
                        canvas.drawCircle((float) (canvasWidth / 2.0), (float) (canvasWidth / 2.0), radius, circleBgPaint);
                        canvas.drawCircle((float) (canvasWidth / 2.0), (float) (canvasWidth / 2.0), radius,
                                circlePaint);

                        // The rectangles are given bottom first and top last, with top equal to y
                        // plus height.
                        canvas.drawRect(barAX, yA + hA, barAX + barWidth, yA, fillPaint);
                        canvas.drawRect(barBX, yB + hB, barBX + barWidth, yB, fillPaint);
                        canvas.drawRect(barCX, yC + hC, barCX + barWidth, yC, fillPaint);
                        canvas.drawRect(barDX, yD + hD, barDX + barWidth, yD, fillPaint);
                        canvas.drawRect(barEX, yE + hE, barEX + barWidth, yE, fillPaint);
                        canvas.drawRect(barFX, yF + hF, barFX + barWidth, yF, fillPaint);

                    } finally {
                        // The canvas is always posted back in finally, even when drawing throws,
                        // so the surface stays usable.
                        mSurface.unlockCanvasAndPost(canvas);
                    }


                    // Elapsed time comes from thread CPU time. With 5 ms spent, the thread sleeps
                    // 17 - 5 = 12 ms, and a frame over 17 ms sleeps 0.
                    final long gameMs = SystemClock.currentThreadTimeMillis()
                            - startMs;

                    final long periodMs = DESIRED_PERIOD_BETWEEN_FRAMES_MS
                            - gameMs;
                    try {
                        // An interrupt during sleep is swallowed here; the loop exits at the next
                        // check of the running flag or the interrupt status.
                        Thread.sleep(Math.max(periodMs, 0));
                    } catch (InterruptedException e) {
                    }
                }
            }

        }


        /**
         * Decodes a drawable resource downsampled toward the given width and height, which are
         * rounded to whole pixels with a scale factor of 1.
         */
        public Bitmap loadScaledBitmap(float barAWidth, float barAHeight, int bmpResources, Context ctx) {
            float scaleFactor = 1.0f;
            int refWidth = Math.round(barAWidth * scaleFactor);
            int refHeight = Math.round(barAHeight * scaleFactor);
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this decode only fills outWidth and outHeight and
            // returns no bitmap.
            BitmapFactory.decodeResource(ctx.getResources(), bmpResources, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, refWidth, refHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeResource(ctx.getResources(), bmpResources, options);
        }

        public Bitmap loadBitmap(float barAWidth, float barAHeight, int bmpResources, Context ctx) {
            // Decodes the resource at full size with the context given to the constructor.
            return BitmapFactory.decodeResource(this.context.getResources(), bmpResources);
        }

        /**
         * Returns 1 when the image already fits, otherwise a divisor based on the shorter side.
         * For a 400 × 200 image asked to fit 100 × 50, width is greater, so the height ratio 200 /
         * 50 = 4 is used.
         */
        public static int calculateInSampleSize(
                BitmapFactory.Options options, int reqWidth, int reqHeight) {
            // Raw height and width of image
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            if (height > reqHeight || width > reqWidth) {

                // Calculate ratios of height and width to requested height and width
                if (width > height) {
                    inSampleSize = Math.round((float) height / (float) reqHeight);
                } else {
                    inSampleSize = Math.round((float) width / (float) reqWidth);
                }

            }
            return inSampleSize;
        }

        /**
         * @param isRunning - Should we continue running the thread?
         */
        public synchronized void setRunning(boolean isRunning) {
            // Synchronized with getRunning, and the field is volatile, so the render loop sees the
            // change from the UI thread.
            mRunning = isRunning;
        }

        public synchronized boolean getRunning() {
            return mRunning;
        }

        /**
         * A new blink is ignored while one is running, so quick taps cannot restart it; the last
         * state requested during a blink is not queued.
         */
        public void blink(boolean isOpening) {
            if (!isBlinking) {
                blinkRatio = 0.0;
                isBlinking = true;
                this.isOpening = isOpening;
                startInMillis = SystemClock.uptimeMillis();
            }
        }

        /**
         * Turns the elapsed time into blinkRatio and ends the blink when it reaches its limit.
         * Opening takes 200 ms and closing 150 ms, as passed in by run().
         */
        public void updateBlinkRatio(double durationInMillis) {
            long currentInMillis = SystemClock.uptimeMillis();
            long delta = currentInMillis - startInMillis;
            double b;
            double c;
            double t;
            double d;

            if (isOpening) {
// quadratic_in (or easeIn) advanced function
                b = 0.0;
                c = 1.0;
                // Opening eases in quadratically: at 100 ms of 200 the ratio is (100/200)² = 0.25,
                // and at 200 ms or later it is clamped to 1 and the blink ends.
                t = (double) delta;
                d = durationInMillis;
                t /= d;
                blinkRatio = c * t * t + b;
                if (blinkRatio >= 1.0) {
                    blinkRatio = 1.0;
                    isBlinking = false;
                }
            } else {
                // linear
                b = 1.0; // start
                c = -1.0; // delta
                t = (double) delta;//current
                d = durationInMillis;//total
                // Closing falls linearly from 1: at 75 ms of 150 the ratio is 1 - 75/150 = 0.5,
                // and from 150 ms it is clamped to 0 and the blink ends.
                blinkRatio = (c * t) / d + b;
                if (blinkRatio <= 0.0) {
                    blinkRatio = 0.0;
                    isBlinking = false;
                }

            }

        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface RunFragmentInteractionListener {
        /**
         * The host activity receives a string from the fragment through this method; onAttach
         * fails when the activity does not implement it.
         */
        public void onRunFragmentInteraction(String str);
    }

}
