/*
 * Shows the live run page: elapsed time, distance, a faster / on-pace / slower indicator and the
 * target distance, all read from HomeScreen's shared model. Unlike the other pages, it extends the
 * platform Fragment directly and does not fall back to the host activity. It also registers its
 * model-updated receiver, with getActivity() as context, before making the first draw. The three
 * indicator bitmaps are decoded once per view creation and swapped into the ImageView on each
 * update. A right swipe on the inset layout shows the dismiss overlay.
 */
package com.telvedex.myasics.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.view.BoxInsetLayout;
import android.support.wearable.view.DismissOverlayView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvedex.myasics.R;
import com.telvedex.myasics.common.Constants;
import com.telvedex.myasics.model.SharedData;
import com.telvedex.myasics.screens.HomeScreen;
import com.telvedex.myasics.utilities.OnSwipeTouchListener;

public class RunRecordPage1Fragment extends Fragment {

    /**
     * Package-private and set only by newInstance. It stays null when the system recreates the
     * fragment through its implicit no-argument constructor, and updateView then leaves every view
     * as inflated.
     */
    HomeScreen homeScreen;

    private DismissOverlayView dismissOverlay;
    private BoxInsetLayout boxInsetLayout;
    private RelativeLayout relativeLayout;

    private TextView timeTextView;
    private TextView distanceTextView;
    private TextView targetDistanceTextView;
    private ImageView paceIndicator;

    private Bitmap paceSlowerBitmap;
    private Bitmap paceFasterBitmap;
    private Bitmap paceOnPaceBitmap;

    public static RunRecordPage1Fragment newInstance(HomeScreen homeScreen) {
        RunRecordPage1Fragment fragment = new RunRecordPage1Fragment();
        fragment.homeScreen = homeScreen;
        return fragment;
    }

    public BroadcastReceiver modelUpdatedNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateView();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.run_record_page_1, container, false);

        dismissOverlay = (DismissOverlayView) rootView.findViewById(R.id.dismiss_overlay);
        boxInsetLayout = (BoxInsetLayout) rootView.findViewById(R.id.run_distance_page_box_inset_layout);
        timeTextView = (TextView) rootView.findViewById(R.id.run_distance_page_time);
        distanceTextView = (TextView) rootView.findViewById(R.id.run_distance_page_distance);
        targetDistanceTextView = (TextView) rootView.findViewById(R.id.run_distance_page_target_distance);
        paceIndicator = (ImageView) rootView.findViewById(R.id.run_distance_page_pace_indicator);

        // Decoded on every onCreateView, so each recreated view gets its own copies of the three
        // bitmaps.
        paceSlowerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pace_indicator_slower);
        paceFasterBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pace_indicator_faster);
        paceOnPaceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pace_indicator_onpace);

        // Right swipe is the only gesture that does anything; it asks the user to confirm
        // dismissal.
        boxInsetLayout.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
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

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(modelUpdatedNotificationReceiver,
                new IntentFilter(Constants.kNotification_wearDataModelUpdated));

        updateView();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // getActivity() is still available in onDestroyView, so this resolves the same app-wide
        // LocalBroadcastManager the receiver was registered with.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(modelUpdatedNotificationReceiver);
    }

    private void updateView() {
        // RunRecordScreen hosts this page without a HomeScreen, so it has no phone data to show.
        SharedData sharedData = homeScreen != null ? homeScreen.sharedData : null;

        if (sharedData != null) {
            // Time and distance are only overwritten: a null value keeps the previous text.
            if (sharedData.currentTimeString != null) {
                timeTextView.setText(sharedData.currentTimeString);
            }

            if (sharedData.currentDistanceString != null) {
                distanceTextView.setText(sharedData.currentDistanceString);
            }

            // The indicator needs a target and a distance other than zero. Only the exact string
            // "0.00" counts as zero, so "0.0" would still show the indicator. When hidden,
            // INVISIBLE is used so the indicator keeps its layout space.
            if (sharedData.targetDistance != null && sharedData.currentDistanceString != null &&
                    !sharedData.currentDistanceString.equals("0.00")) {
                // The phone sends the difference in signed seconds: below 0 is faster, 0 on pace,
                // above 0 slower.
                if (sharedData.paceDiffFlag < 0) {
                    paceIndicator.setImageBitmap(paceFasterBitmap);
                } else if (sharedData.paceDiffFlag == 0) {
                    paceIndicator.setImageBitmap(paceOnPaceBitmap);
                } else {
                    paceIndicator.setImageBitmap(paceSlowerBitmap);
                }
                paceIndicator.setVisibility(View.VISIBLE);
            } else {
                paceIndicator.setVisibility(View.INVISIBLE);
            }

            // With no target, only the unit is shown. With both a target and a unit, OF_xmi is
            // formatted with targetDistance when the unit equals "mi" exactly, and OF_xkm is used
            // for any other unit, such as "km" or "MI". With no unit, the text is left unchanged.
            if (sharedData.targetDistance == null && sharedData.distanceUnit != null) {
                targetDistanceTextView.setText(sharedData.distanceUnit);
            } else if (sharedData.targetDistance != null && sharedData.distanceUnit != null) {
                String targetDistanceString;
                if (sharedData.distanceUnit.equals("mi")) {
                    targetDistanceString = String.format(getResources().getString(R.string.OF_xmi), sharedData.targetDistance);
                } else {
                    targetDistanceString = String.format(getResources().getString(R.string.OF_xkm), sharedData.targetDistance);
                }
                targetDistanceTextView.setText(targetDistanceString);
            }
        }
    }
}
