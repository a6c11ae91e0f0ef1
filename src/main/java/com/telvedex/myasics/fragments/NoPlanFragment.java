/*
 * Shows a watch page that tells the user either to log in or to get a plan, chosen from
 * HomeScreen's shared model. onCreateView resolves homeScreen, inflates the layout, draws once and
 * registers for the model-updated broadcast so that each later update redraws the page.
 * onDestroyView unregisters the receiver through the same homeScreen context. A right swipe on the
 * scroll content shows the dismiss overlay, and the other swipe directions do nothing.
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

public class NoPlanFragment extends BaseFragment {

    private DismissOverlayView dismissOverlay;
    private HomeScreen homeScreen;
    private TextView noPlanTitleTextView;
    private TextView noPlanDescriptionTextView;

    /**
     * homeScreen is set here, not by the empty constructor, so a fragment recreated by the
     * system takes it from its host activity in onCreateView.
     */
    public static NoPlanFragment newInstance(HomeScreen homeScreen) {
        NoPlanFragment fragment = new NoPlanFragment();
        fragment.homeScreen = homeScreen;
        return fragment;
    }

    public NoPlanFragment() {
        // Required empty public constructor
    }

    /**
     * Redraws whenever the shared model broadcast arrives, until HomeScreen takes the page away.
     */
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
            // Falls back to the host activity. The cast throws ClassCastException if the fragment
            // is attached to any other activity type.
            homeScreen = (HomeScreen) getActivity();
        }
        View view = inflater.inflate(R.layout.fragment_no_plan, container, false);

        dismissOverlay = (DismissOverlayView) view.findViewById(R.id.dismiss_overlay);
        noPlanTitleTextView = (TextView) view.findViewById(R.id.no_plan_title);
        noPlanDescriptionTextView = (TextView) view.findViewById(R.id.no_plan_description);

        View noPlanInsideScroll = view.findViewById(R.id.no_plan_inside_scroll);
        noPlanInsideScroll.setOnTouchListener(new OnSwipeTouchListener(homeScreen) {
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

        // Draws before registering, so the page already has text even if no broadcast ever
        // arrives.
        updateView();
        LocalBroadcastManager.getInstance(homeScreen).registerReceiver(modelUpdatedNotificationReceiver,
                new IntentFilter(Constants.kNotification_wearDataModelUpdated));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // homeScreen was set during onCreateView, so this resolves the same app-wide
        // LocalBroadcastManager that the receiver was registered with.
        LocalBroadcastManager.getInstance(homeScreen).unregisterReceiver(modelUpdatedNotificationReceiver);
    }

    /**
     * Login is checked first: a logged-out user sees the log-in text whether or not a plan exists.
     * If the user is logged in and has a plan, or if sharedData is null, neither text view is
     * touched and both keep what they showed before.
     */
    private void updateView() {
        SharedData sharedData = homeScreen.sharedData;

        if (sharedData != null) {
            if (!sharedData.isLoggedin) {
                noPlanTitleTextView.setText(homeScreen.getResources().getString(R.string.Log_in));
                noPlanDescriptionTextView.setText(homeScreen.getResources().getString(R.string.Please_log_in_to));
            } else if (!sharedData.hasPlan) {
                noPlanTitleTextView.setText(homeScreen.getResources().getString(R.string.Get_your_plan));
                noPlanDescriptionTextView.setText(homeScreen.getResources().getString(R.string.Work_towards_your_training_));
            }
        }
    }
}
