/*
 * Collects an optional race target time as hour, minute and second fields and writes it into the
 * PlanRequestModel held by the application's SharedWorker. The model is fetched on attach or view
 * creation, and its current values prefill the fields. Text watchers move focus between the
 * fields, reject two-digit minutes or seconds above 59 and keep the button label in step with the
 * input. On a click, that label decides the outcome: a valid time is checked, saved and followed
 * by the next page. Otherwise all three model values become -1 and the flow still moves on through
 * ActivityCreatePlan.
 */
package com.zallavex.structure.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.library.UIUtils;
import com.zallavex.structure.activities.ActivityCreatePlan;
import com.zallavex.structure.model.PlanRequestModel;
import com.zallavex.structure.model.SharedWorker;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * Use the {@link com.zallavex.structure.fragment.FragmentCreatePlanStep5#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class FragmentCreatePlanStep5 extends Fragment {

    private static final String TAG = "FragmentCreatePlanStep1";

    /**
     * Bundle key under which newInstance stores the argument and onCreate reads it back into
     * mParam1.
     */
    private static final String ARG_PARAM1 = "param1";

    private String mParam1;

    private Context context;

    private View fragmentView;

    /**
     * Taken from the application object once per instance, and planRequestModel is read from it at
     * the same moment, so both fields are set together; this page then edits the model's fields in
     * place.
     */
    private SharedWorker sharedWorker;
    private PlanRequestModel planRequestModel;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment FragmentCreatePlanStep5.
     */
    public static FragmentCreatePlanStep5 newInstance(String param1) {
        // Arguments go through setArguments rather than a constructor parameter, because the
        // framework recreates fragments with the empty constructor and restores only the arguments
        // bundle.
        FragmentCreatePlanStep5 fragment = new FragmentCreatePlanStep5();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }
    public FragmentCreatePlanStep5() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.fragment_create_plan_step_5, container, false);

        context = getActivity();

        // The null check keeps a model already fetched in onAttach; either path leaves both fields
        // set before initializeGUIElements reads planRequestModel.
        if(sharedWorker == null){
            sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;
            planRequestModel = sharedWorker.planRequestModel();
        }

        initializeGUIElements();

        return fragmentView;
    }


    /* default methods */
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A failed cast of the application context to MAApplication is rethrown as a
        // ClassCastException whose message names the activity.
        try {

            context = activity;

            if(sharedWorker == null){
                sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;
                planRequestModel = sharedWorker.planRequestModel();
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement RunFragmentInteractionListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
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
        super.onDestroy();
    }

    // custom methods

    private void initializeGUIElements(){

        // -1 marks an unset value in the model and is shown as an empty field; any other value is
        // shown as its decimal text, so hour 3 becomes "3".
        if(planRequestModel.raceTargetTimeHour != -1){
            ((TextView) fragmentView.findViewById(R.id.target_time_hour)).setText("" + planRequestModel.raceTargetTimeHour);
        } else {
            ((TextView) fragmentView.findViewById(R.id.target_time_hour)).setText("");
        }
        if(planRequestModel.raceTargetTimeMinute != -1){
            ((TextView) fragmentView.findViewById(R.id.target_time_minute)).setText("" + planRequestModel.raceTargetTimeMinute);
        } else {
            ((TextView) fragmentView.findViewById(R.id.target_time_minute)).setText("");
        }
        if(planRequestModel.raceTargetTimeSecond != -1){
            ((TextView) fragmentView.findViewById(R.id.target_time_second)).setText("" + planRequestModel.raceTargetTimeSecond);
        } else {
            ((TextView) fragmentView.findViewById(R.id.target_time_second)).setText("");
        }

        ((TextView) fragmentView.findViewById(R.id.target_time_hour)).addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // One character fills the hour, so focus jumps to minutes after the first digit;
                // deleting back to one digit triggers the jump as well.
                if(((TextView) fragmentView.findViewById(R.id.target_time_hour)).getText().toString().length() == 1){
                    ((TextView) fragmentView.findViewById(R.id.target_time_minute)).requestFocus();
                }
                checkContinueAvailable();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        ((TextView) fragmentView.findViewById(R.id.target_time_minute)).addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a complete two-character minute is checked: "75" shows the alert, whose OK
                // button clears the field and refocuses it, while "45" sends focus on to seconds.
                // Shorter input such as "7" is left in place.
                if(((TextView) fragmentView.findViewById(R.id.target_time_minute)).getText().toString().length() == 2){
                    if(Integer.parseInt(((TextView) fragmentView.findViewById(R.id.target_time_minute)).getText().toString()) > 59){
                        UIUtils.showAlertWithOkButton(getActivity(), getActivity().getResources().getString(R.string.Please_keep_minutes_and_seconds_under_60), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((TextView) fragmentView.findViewById(R.id.target_time_minute)).setText("");
                                ((TextView) fragmentView.findViewById(R.id.target_time_minute)).requestFocus();
                            }
                        });
                        // The label is refreshed before the early return, so an out-of-range
                        // minute such as "75" still switches the button to I_DONT_KNOW.
                        checkContinueAvailable();
                        return;
                    } else {
                        ((TextView) fragmentView.findViewById(R.id.target_time_second)).requestFocus();
                    }
                }
                checkContinueAvailable();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        ((TextView) fragmentView.findViewById(R.id.target_time_second)).addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Seconds get the same two-digit range check and alert as minutes, but no field
                // follows, so every branch ends by refreshing the button label.
                if(((TextView) fragmentView.findViewById(R.id.target_time_second)).getText().toString().length() == 2){
                    if(Integer.parseInt(((TextView) fragmentView.findViewById(R.id.target_time_second)).getText().toString()) > 59){
                        UIUtils.showAlertWithOkButton(getActivity(), getActivity().getResources().getString(R.string.Please_keep_minutes_and_seconds_under_60), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((TextView) fragmentView.findViewById(R.id.target_time_second)).setText("");
                                ((TextView) fragmentView.findViewById(R.id.target_time_second)).requestFocus();
                            }
                        });
                        checkContinueAvailable();
                    } else {
                        checkContinueAvailable();
                    }
                } else {
                    checkContinueAvailable();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Sets the starting label from the prefilled values, since the watchers were added after
        // those setText calls and only react to later edits.
        checkContinueAvailable();

        ((Button) fragmentView.findViewById(R.id.continue_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label last set by checkContinueAvailable selects the action: CONTINUE means
                // minute and second were in range at the last edit, and any other label means the
                // user skips the target time.
                if(((Button) fragmentView.findViewById(R.id.continue_button)).getText().equals(getResources().getString(R.string.CONTINUE))){
                    if(checkValidation()){
                        // checkValidation runs first because saveValues does no range checks of
                        // its own, and a false result leaves the model and the page unchanged.
                        saveValues();
                        next();
                    }
                } else {
                    // Skipping marks all three parts unset with -1 rather than leaving earlier
                    // saved values in the model.
                    planRequestModel.raceTargetTimeHour = -1;
                    planRequestModel.raceTargetTimeMinute = -1;
                    planRequestModel.raceTargetTimeSecond = -1;
                    next();
                }
            }
        });
    }

    /**
     * Decides the button label from minute and second alone; hour is not read. An unparsable
     * minute stays -1 and fails, while an unparsable second stays 0 and passes. So minute "5" with
     * empty seconds gives CONTINUE, and empty minutes give I_DONT_KNOW.
     */
    private void checkContinueAvailable(){
        boolean flag;
        int raceTargetTimeMinute = -1;

        try {
            raceTargetTimeMinute = Integer.parseInt(((TextView) fragmentView.findViewById(R.id.target_time_minute)).getText().toString());
        } catch(NumberFormatException nfe) {

        }

        int raceTargetTimeSecond = 0;
        try {
            raceTargetTimeSecond = Integer.parseInt(((TextView) fragmentView.findViewById(R.id.target_time_second)).getText().toString());
        } catch(NumberFormatException nfe) {

        }

        if(raceTargetTimeMinute > -1 && raceTargetTimeMinute < 60 && raceTargetTimeSecond < 60){
            flag = true;
        } else {
            flag = false;
        }

        if(flag){
            ((Button) fragmentView.findViewById(R.id.continue_button)).setText(getResources().getString(R.string.CONTINUE));
        } else {
            ((Button) fragmentView.findViewById(R.id.continue_button)).setText(getResources().getString(R.string.I_DONT_KNOW));
        }
    }

    /**
     * Writes the fields into the model. An empty or unparsable hour becomes 0 and empty seconds
     * become 0, so hour "", minute "30", second "" is stored as 0, 30, 0. If the minute or a
     * non-empty second fails to parse, all three are reset to -1.
     */
    public void saveValues(){
        int raceTargetTimeHour = 0;
        try {
            raceTargetTimeHour = Integer.parseInt(((TextView) fragmentView.findViewById(R.id.target_time_hour)).getText().toString());
        } catch(NumberFormatException nfe) {
            // raceTargetTimeHour is not an Integer
        }

        try {
            planRequestModel.raceTargetTimeHour = raceTargetTimeHour;
            planRequestModel.raceTargetTimeMinute = Integer.parseInt(((TextView) fragmentView.findViewById(R.id.target_time_minute)).getText().toString());
            if(((TextView) fragmentView.findViewById(R.id.target_time_second)).getText().toString().equals("")){
                planRequestModel.raceTargetTimeSecond = 0;
            } else {
                planRequestModel.raceTargetTimeSecond = Integer.parseInt(((TextView) fragmentView.findViewById(R.id.target_time_second)).getText().toString());
            }
        } catch(NumberFormatException nfe) {
            planRequestModel.raceTargetTimeHour = -1;
            planRequestModel.raceTargetTimeMinute = -1;
            planRequestModel.raceTargetTimeSecond = -1;
        }
    }

    /**
     * Hands control to the hosting activity, which must be an ActivityCreatePlan for the cast to
     * succeed.
     */
    private void next(){
        ((ActivityCreatePlan) getActivity()).openNextPage();
    }


    /**
     * Returns true only when hour is filled in, minute parses to 0..59 and second, treated as 0
     * when empty, parses to 0..59; it shows an alert for the failures it reports.
     */
    private boolean checkValidation(){
        // Each string is read from its own field.
        String hourString = ((TextView) fragmentView.findViewById(R.id.target_time_hour)).getText().toString();
        String minuteString = ((TextView) fragmentView.findViewById(R.id.target_time_minute)).getText().toString();
        String secondString = ((TextView) fragmentView.findViewById(R.id.target_time_second)).getText().toString();

        int minuteValue = -1;
        int secondValue = -1;

        // Hour is required and gets its own alert. For minutes, only an unparsable value shows an
        // alert; the empty and out-of-range cases return false silently.
        if(hourString.equals("")){
            UIUtils.showAlertWithOkButton(getActivity(), "Please enter hour value.", null, null);
            return false;
        } else {
            if(minuteString.equals("")){
                return false;
            } else {
                try{
                    minuteValue = Integer.parseInt(minuteString);
                    if(minuteValue < 0 || minuteValue >= 60){
                        return false;
                    }
                } catch (Throwable t){
                    UIUtils.showAlertWithOkButton(getActivity(), getActivity().getResources().getString(R.string.Please_keep_minutes_and_seconds_under_60), null, null);
                    return false;
                }
            }

            // Empty seconds count as zero, matching saveValues, so a time of 1:30 with no seconds
            // passes.
            if(secondString.equals("")){
                secondString = "0";
            }
            try{
                secondValue = Integer.parseInt(secondString);
                if(secondValue < 0 || secondValue >= 60){
                    UIUtils.showAlertWithOkButton(getActivity(), getActivity().getResources().getString(R.string.Please_keep_minutes_and_seconds_under_60), null, null);
                    return false;
                }
            } catch (Throwable t){
                UIUtils.showAlertWithOkButton(getActivity(), getActivity().getResources().getString(R.string.Please_keep_minutes_and_seconds_under_60), null, null);
                return false;
            }
        }

        return true;
    }



}
