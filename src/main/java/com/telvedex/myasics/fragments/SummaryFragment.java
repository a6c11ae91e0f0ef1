/*
 * Shows the summary of a logged run next to its plan: title, target distance and target pace from
 * the plan, plus the logged time, distance and pace, all read from HomeScreen's shared model.
 * onCreateView resolves homeScreen, finds the views, draws once and registers the model-updated
 * receiver. Each broadcast then redraws the page, and onDestroyView unregisters the receiver
 * through the same homeScreen context. When sharedData is present, each row that updateView fills
 * is hidden with GONE if its data is missing, instead of keeping old text.
 */
package com.telvedex.myasics.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.DismissOverlayView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvedex.myasics.R;
import com.telvedex.myasics.common.Constants;
import com.telvedex.myasics.model.SharedData;
import com.telvedex.myasics.screens.HomeScreen;
import com.telvedex.myasics.utilities.OnSwipeTouchListener;

public class SummaryFragment extends BaseFragment {

    private DismissOverlayView dismissOverlay;

    private HomeScreen homeScreen;

    private View planLayout;

    private TextView planTitleTextView;
    private TextView timeTextView;
    private TextView distanceTextView;
    private TextView targetDistanceTextView;
    private TextView paceTextView;
    private TextView targetPaceTextView;

    public static SummaryFragment newInstance(HomeScreen homeScreen) {
        SummaryFragment fragment = new SummaryFragment();
        fragment.homeScreen = homeScreen;
        return fragment;
    }

    public SummaryFragment() {
        // Required empty public constructor
    }

    public BroadcastReceiver modelUpdatedNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateView();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if (homeScreen == null) {
            // Falls back to the host activity. The cast throws ClassCastException if that activity
            // is not a HomeScreen.
            homeScreen = (HomeScreen) getActivity();
        }
        View view = inflater.inflate(R.layout.fragment_summary, container, false);

        dismissOverlay = (DismissOverlayView) view.findViewById(R.id.dismiss_overlay);
        planLayout = view.findViewById(R.id.summary_plan_layout);
        planTitleTextView = (TextView) view.findViewById(R.id.summary_plan_title);
        timeTextView = (TextView) view.findViewById(R.id.summary_time);
        distanceTextView = (TextView) view.findViewById(R.id.summary_distance);
        targetDistanceTextView = (TextView) view.findViewById(R.id.summary_target_distance);
        paceTextView = (TextView) view.findViewById(R.id.summary_pace);
        targetPaceTextView = (TextView) view.findViewById(R.id.summary_target_pace);

        View summaryInsideScroll = view.findViewById(R.id.summary_inside_scroll);
        summaryInsideScroll.setOnTouchListener(new OnSwipeTouchListener(homeScreen) {
            @Override
            public void onSwipeTop() {
            }

            @Override
            public void onSwipeBottom() {
            }

            @Override
            public void onSwipeRight() {
                // Right swipe is the only gesture that does anything on this page.
                dismissOverlay.show();
            }

            @Override
            public void onSwipeLeft() {

            }
        });

        // Draws before registering, so the summary is filled even if no broadcast arrives.
        updateView();
        LocalBroadcastManager.getInstance(homeScreen).registerReceiver(modelUpdatedNotificationReceiver,
                new IntentFilter(Constants.kNotification_wearDataModelUpdated));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters through homeScreen, the context used to register, so the same app-wide
        // LocalBroadcastManager removes the receiver.
        LocalBroadcastManager.getInstance(homeScreen).unregisterReceiver(modelUpdatedNotificationReceiver);
    }

    /**
     * A rest day hides the plan block and both target rows, but the logged time, distance and pace
     * below are still filled in. If sharedData is null, nothing changes.
     */
    private void updateView() {
        SharedData sharedData = homeScreen.sharedData;

        if (sharedData != null) {
            if (sharedData.isRest) {
                planLayout.setVisibility(View.GONE);
                targetDistanceTextView.setVisibility(View.GONE);
                targetPaceTextView.setVisibility(View.GONE);
            } else {
                planLayout.setVisibility(View.VISIBLE);
                // The title needs all three values together. For example, target "10", unit "km"
                // and title "Easy Run" give "10km Easy Run", with no space between number and
                // unit.
                if (sharedData.planTitle != null &&
                        sharedData.targetDistance != null &&
                        sharedData.distanceUnit != null) {
                    planTitleTextView.setText(sharedData.targetDistance + sharedData.distanceUnit + " "
                            + sharedData.planTitle);
                    planTitleTextView.setVisibility(View.VISIBLE);
                } else {
                    planTitleTextView.setVisibility(View.GONE);
                }

                if (sharedData.targetDistance != null && sharedData.distanceUnit != null) {
                    String targetDistanceString;
                    // The same unit rule as the live run page: only an exact "mi" selects OF_xmi,
                    // and any other unit selects OF_xkm.
                    if (sharedData.distanceUnit.equals("mi")) {
                        targetDistanceString = String.format(getResources().getString(R.string.OF_xmi), sharedData.targetDistance);
                    } else {
                        targetDistanceString = String.format(getResources().getString(R.string.OF_xkm), sharedData.targetDistance);
                    }
                    targetDistanceTextView.setText(targetDistanceString);
                    targetDistanceTextView.setVisibility(View.VISIBLE);
                } else {
                    targetDistanceTextView.setVisibility(View.GONE);
                }

                if (sharedData.targetPace != null && sharedData.paceUnit != null) {
                    targetPaceTextView.setText(sharedData.targetPace + " " + sharedData.paceUnit);
                    targetPaceTextView.setVisibility(View.VISIBLE);
                } else {
                    targetPaceTextView.setVisibility(View.GONE);
                }
            }

            // The logged time needs only its string.
            if (sharedData.loggedTimeString != null) {
                timeTextView.setText(sharedData.loggedTimeString);
                timeTextView.setVisibility(View.VISIBLE);
            } else {
                timeTextView.setVisibility(View.GONE);
            }

            // Logged distance and pace also need distanceUnit or paceUnit, and are joined with a
            // space, so "4.20" and "km" give "4.20 km".
            if (sharedData.loggedDistanceString != null && sharedData.distanceUnit != null) {
                distanceTextView.setText(sharedData.loggedDistanceString + " " + sharedData.distanceUnit);
                distanceTextView.setVisibility(View.VISIBLE);
            } else {
                distanceTextView.setVisibility(View.GONE);
            }

            if (sharedData.loggedPaceString != null && sharedData.paceUnit != null) {
                paceTextView.setText(sharedData.loggedPaceString + " " + sharedData.paceUnit);
                paceTextView.setVisibility(View.VISIBLE);
            } else {
                paceTextView.setVisibility(View.GONE);
            }
        }
    }
}
