/*
 * Shows today's planned run (title, target distance and target pace) and the next two planned
 * runs, read from HomeScreen's shared model. The content sits inside a WatchViewStub. So the text
 * views are looked up, the first draw is made and the update receiver is registered only once the
 * stub has inflated its layout; until then every view field is null. After that, each
 * model-updated broadcast redraws the page, and onDestroyView unregisters the receiver. A right
 * swipe shows the dismiss overlay.
 */
package com.telvedex.myasics.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.DismissOverlayView;
import android.support.wearable.view.WatchViewStub;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvedex.myasics.R;
import com.telvedex.myasics.common.Constants;
import com.telvedex.myasics.model.SharedData;
import com.telvedex.myasics.screens.HomeScreen;
import com.telvedex.myasics.utilities.OnSwipeTouchListener;

public class PlanHomeFragment extends BaseFragment {

    private DismissOverlayView dismissOverlay;

    private HomeScreen homeScreen;

    private View planLayout;

    private TextView planTitleTextView;
    private TextView planDistanceTextView;
    private TextView planPaceTextView;
    private TextView nextPlanDateTextView;
    private TextView nextPlanTitleTextView;
    private TextView nextNextPlanDateTextView;
    private TextView nextNextPlanTitleTextView;

    private BaseFragment.OnFragmentInteractionListener mListener;

    public static PlanHomeFragment newInstance(HomeScreen homeScreen) {
        PlanHomeFragment fragment = new PlanHomeFragment();
        fragment.homeScreen = homeScreen;
        return fragment;
    }

    public PlanHomeFragment() {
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
        View view = inflater.inflate(R.layout.fragment_plan_home, container, false);

        dismissOverlay = (DismissOverlayView) view.findViewById(R.id.dismiss_overlay);

        final WatchViewStub stub = (WatchViewStub) view.findViewById(R.id.watch_view_stub);
        // Runs once the stub has inflated its round or square layout, which can be after
        // onCreateView has returned. Any lookup of the inner views has to wait until this
        // callback.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub watchViewStub) {
                planLayout = stub.findViewById(R.id.plan_page_plan_layout);
                planTitleTextView = (TextView) stub.findViewById(R.id.plan_page_plan_title);
                planDistanceTextView = (TextView) stub.findViewById(R.id.plan_page_distance);
                planPaceTextView = (TextView) stub.findViewById(R.id.plan_page_pace);
                nextPlanDateTextView = (TextView) stub.findViewById(R.id.plan_page_next_plan_date);
                nextPlanTitleTextView = (TextView) stub.findViewById(R.id.plan_page_next_plan_title);
                nextNextPlanDateTextView = (TextView) stub.findViewById(R.id.plan_page_next_next_plan_date);
                nextNextPlanTitleTextView = (TextView) stub.findViewById(R.id.plan_page_next_next_plan_title);
                View planHomeInsideScroll = stub.findViewById(R.id.plan_home_inside_scroll);
                planHomeInsideScroll.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
                    @Override
                    public void onSwipeTop() {
                    }

                    @Override
                    public void onSwipeBottom() {
                    }

                    @Override
                    public void onSwipeRight() {
                        dismissOverlay.show();
                    }

                    @Override
                    public void onSwipeLeft() {

                    }
                });

                // The first draw happens here and not in onCreateView because updateView
                // dereferences the view fields, which are assigned only just above.
                updateView();
                // Registering inside the callback means no broadcast can reach updateView while
                // the view fields are still null.
                LocalBroadcastManager.getInstance(homeScreen).registerReceiver(modelUpdatedNotificationReceiver,
                        new IntentFilter(Constants.kNotification_wearDataModelUpdated));
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(homeScreen).unregisterReceiver(modelUpdatedNotificationReceiver);
    }

    /**
     * On a rest day the whole today block is hidden, but the upcoming rows are still updated.
     * Outside rest days, each today row is shown only when its value (and unit, where needed) is
     * present, and hidden with GONE otherwise. Distance is joined without a space, so "5" and "km"
     * give "5km". Pace is joined with a space, so "6:00" and "min/km" give "6:00 min/km".
     */
    private void updateView() {
        SharedData sharedData = homeScreen.sharedData;

        if (sharedData != null) {
            if (sharedData.isRest) {
                planLayout.setVisibility(View.GONE);
            } else {
                planLayout.setVisibility(View.VISIBLE);
                if (sharedData.planTitle != null) {
                    // The title is the TODAYx_ resource text followed directly by planTitle.
                    planTitleTextView.setText(homeScreen.getResources().getString(R.string.TODAYx_)
                            + sharedData.planTitle);
                    planTitleTextView.setVisibility(View.VISIBLE);
                } else {
                    planTitleTextView.setVisibility(View.GONE);
                }

                if (sharedData.targetDistance != null && sharedData.distanceUnit != null) {
                    planDistanceTextView.setText(sharedData.targetDistance + sharedData.distanceUnit);
                    planDistanceTextView.setVisibility(View.VISIBLE);
                } else {
                    planDistanceTextView.setVisibility(View.GONE);
                }

                if (sharedData.targetPace != null && sharedData.paceUnit != null) {
                    planPaceTextView.setText(sharedData.targetPace + " " + sharedData.paceUnit);
                    planPaceTextView.setVisibility(View.VISIBLE);
                } else {
                    planPaceTextView.setVisibility(View.GONE);
                }
            }

            // The upcoming rows are only ever overwritten, never hidden or cleared: a null value
            // leaves the text from the previous update in place.
            if (sharedData.nextPlanDate != null) {
                nextPlanDateTextView.setText(sharedData.nextPlanDate);
            }
            if (sharedData.nextPlanTitle != null) {
                nextPlanTitleTextView.setText(sharedData.nextPlanTitle);
            }
            if (sharedData.nextNextPlanDate != null) {
                nextNextPlanDateTextView.setText(sharedData.nextNextPlanDate);
            }
            if (sharedData.nextNextPlanTitle != null) {
                nextNextPlanTitleTextView.setText(sharedData.nextNextPlanTitle);
            }
        }
    }

    @Override
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener reference so a detached fragment does not keep it.
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
