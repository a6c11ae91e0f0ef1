/*
 * Shows a confirmation summary of a plan request taken from the application's shared worker, then
 * requests a plan preview while animating a progress bar. Views are filled from the request model
 * once the layout is inflated, and a delayed task then sets progress to 30 and calls the worker.
 * Two local broadcast receivers, registered in onCreate and removed in onDestroy, finish the bar
 * at 100 after a further delay and re-enable the activity's left navigation button, which the
 * summary step disabled; only the success receiver moves on to the preview page. All delayed tasks
 * share one Handler that is cleared on detach.
 */
package com.zallavex.structure.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.library.DateUtility;
import com.zallavex.structure.activities.ActivityCreatePlan;
import com.zallavex.structure.model.PlanRequestModel;
import com.zallavex.structure.model.SharedWorker;

public class FragmentCreatePlanFinalProcess extends Fragment {

    private static final String TAG = "FragmentCreatePlanStep1";
    private static final String ARG_PARAM1 = "param1";
    private String mParam1;
    /**
     * Obtained from the application object in onAttach or onCreateView; whichever runs first fills
     * both this and planRequestModel, and the null check stops the second from fetching again.
     */
    private SharedWorker sharedWorker;
    private PlanRequestModel planRequestModel;
    private Context context;
    private View fragmentView;
    /**
     * Created when the fragment is constructed, so it posts to that thread's looper; it holds
     * every delayed progress step and is emptied in onDetach.
     */
    private Handler handler = new Handler();

    /**
     * The string goes into the arguments bundle and is read back into mParam1 in onCreate.
     */
    public static FragmentCreatePlanFinalProcess newInstance(String param1) {
        FragmentCreatePlanFinalProcess fragment = new FragmentCreatePlanFinalProcess();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);

        return fragment;
    }

    public FragmentCreatePlanFinalProcess() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
        }

        // Registered here and unregistered in onDestroy, so the receivers stay active for the
        // whole fragment lifetime rather than only while the view exists; each action string must
        // match the one broadcast for a preview result.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(previewPlanSucceedReceiver, new IntentFilter("kNotification_getPlanPreviewDidFinish"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(previewPlanFailedReceiver, new IntentFilter("kErrorNotification_getPlanPreview"));

    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(previewPlanSucceedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(previewPlanFailedReceiver);

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in fragmentView because the summary code, the delayed tasks
        // and both receivers look up their views through it.
        View view = inflater.inflate(R.layout.fragment_create_plan_final_process, container, false);
        fragmentView = view;
        context = getActivity();

        if (sharedWorker == null) {
            sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;
            planRequestModel = sharedWorker.planRequestModel();
        }

        // The summary is filled before the preview starts; both steps read planRequestModel and
        // fragmentView, which are set above.
        initializeGUIElements();
        handlePreviewPlan();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * This normally runs before onCreateView, so this is where sharedWorker is usually set; a
     * ClassCastException from the application cast is rethrown with the activity's name in the
     * message.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            context = activity;

            if (sharedWorker == null) {
                sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;
                planRequestModel = sharedWorker.planRequestModel();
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
        // Dropping queued runnables here keeps the delayed progress and navigation steps from
        // calling getActivity() after detach; passing null removes every callback and message.
        handler.removeCallbacksAndMessages(null);
        super.onDetach();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    // custom methods
    // MARK: ======================================================= UI Related
    private void initializeGUIElements() {
        ((ActivityCreatePlan) getActivity()).disableNavigationLeftButton();
        ((TextView) fragmentView.findViewById(R.id.confirm_run)).setText(planRequestModel.raceStringFromRaceType(planRequestModel.raceType));

        // A -1 in any part means no target time; otherwise the parts are formatted with two-digit
        // minutes and seconds, so 3, 5, 7 becomes 3:05:07.
        if (planRequestModel.raceTargetTimeHour != -1 && planRequestModel.raceTargetTimeMinute != -1 && planRequestModel.raceTargetTimeSecond != -1) {
            ((TextView) fragmentView.findViewById(R.id.confirm_target_goal_title)).setVisibility(View.VISIBLE);
            ((TextView) fragmentView.findViewById(R.id.confirm_target_goal)).setVisibility(View.VISIBLE);

            ((TextView) fragmentView.findViewById(R.id.confirm_target_goal)).setText(String.format("%d:%02d:%02d", planRequestModel.raceTargetTimeHour, planRequestModel.raceTargetTimeMinute, planRequestModel.raceTargetTimeSecond));
        } else {
            ((TextView) fragmentView.findViewById(R.id.confirm_target_goal_title)).setVisibility(View.INVISIBLE);
            ((TextView) fragmentView.findViewById(R.id.confirm_target_goal)).setVisibility(View.INVISIBLE);
        }

        // Only a race plan shows ability and race date; for other reasons the two whole rows are
        // set GONE so they take no space, unlike the INVISIBLE target rows above.
        if (planRequestModel.trainingReason == PlanRequestModel.TrainingReason.kTrainingReason_ForRace) {
            ((TextView) fragmentView.findViewById(R.id.confirm_currently_run)).setVisibility(View.VISIBLE);
            ((TextView) fragmentView.findViewById(R.id.confirm_race_date)).setVisibility(View.VISIBLE);

            // With all three ability parts set, the text becomes the ability string, the localized
            // word for "in" and the time, so 0, 25, 0 ends in "in 0:25:00"; otherwise only the
            // ability string is shown.
            if (planRequestModel.raceAbilityTimeHour != -1 && planRequestModel.raceAbilityTimeMinute != -1 && planRequestModel.raceAbilityTimeSecond != -1) {
                ((TextView) fragmentView.findViewById(R.id.confirm_currently_run)).setText(planRequestModel.abilityStringFromAbilityType(planRequestModel.abilityType) + " " + getActivity().getResources().getString(R.string.in) + " " + String.format("%d:%02d:%02d", planRequestModel.raceAbilityTimeHour, planRequestModel.raceAbilityTimeMinute, planRequestModel.raceAbilityTimeSecond));
            } else {
                ((TextView) fragmentView.findViewById(R.id.confirm_currently_run)).setText(planRequestModel.abilityStringFromAbilityType(planRequestModel.abilityType));
            }

            ((TextView) fragmentView.findViewById(R.id.confirm_race_date)).setText(DateUtility.localizedStringFromDate(planRequestModel.raceDate));
        } else {
            ((LinearLayout) fragmentView.findViewById(R.id.confirm_race_date_line)).setVisibility(View.GONE);
            ((LinearLayout) fragmentView.findViewById(R.id.confirm_currently_run_line)).setVisibility(View.GONE);
        }
    }

    // MARK: ======================================================= Handling Button & Swipe Events
    private void next() {
        ((ActivityCreatePlan) getActivity()).openNextPage();
    }


    // MARK: ======================================================= Get Preview Plan
    private void handlePreviewPlan() {
        ((ProgressBar) fragmentView.findViewById(R.id.progressBar)).setProgress(10);

        // After 900 ms the bar moves from 10 to 30 and the request is sent; the delay means the
        // call can run after the view is gone; pending callbacks are removed only on detach.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ProgressBar) fragmentView.findViewById(R.id.progressBar)).setProgress(30);
                // Progress stays at 30 until one of the two receivers below fires.
                sharedWorker.getPlanPreview();
            }
        }, 900);
    }

    /**
     * On a success broadcast the bar jumps to 80, and 500 ms later to 100, after which the left
     * button is re-enabled and the activity shows the preview page.
     */
    private BroadcastReceiver previewPlanSucceedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((ProgressBar) fragmentView.findViewById(R.id.progressBar)).setProgress(80);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((ProgressBar) fragmentView.findViewById(R.id.progressBar)).setProgress(100);
                    ((ActivityCreatePlan) getActivity()).enableNavigationLeftButton();
                    ((ActivityCreatePlan) getActivity()).openPreviewPlanPage();
                }
            }, 500);
        }
    };

    /**
     * Follows the success path up to 100 and the re-enabled left button, but opens no other page.
     */
    private BroadcastReceiver previewPlanFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((ProgressBar) fragmentView.findViewById(R.id.progressBar)).setProgress(80);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((ProgressBar) fragmentView.findViewById(R.id.progressBar)).setProgress(100);
                    ((ActivityCreatePlan) getActivity()).enableNavigationLeftButton();
                }
            }, 500);
        }
    };
}
