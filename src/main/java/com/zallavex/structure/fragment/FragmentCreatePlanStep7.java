/*
 * Collects a target race time as hour, minute and second fields for one step of plan creation,
 * prefilling them from the shared plan request model and writing them back when the user
 * continues. The model comes from the application's shared worker, fetched by onAttach or
 * onCreateView, whichever finds it unset first. Text watchers on the three fields move focus
 * forward, warn when minutes or seconds exceed 59, and re-evaluate whether the continue button is
 * enabled. Continue first validates, then copies the parsed values into the model, then asks the
 * hosting plan activity to open the next page, in that order.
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

public class FragmentCreatePlanStep7 extends Fragment {
    private static final String TAG = "FragmentCreatePlanStep1";

    private static final String ARG_PARAM1 = "param1";

    private Context context;
    private SharedWorker sharedWorker;
    /**
     * Plan request object returned by the shared worker; this step reads its initial times from it
     * and saveValues writes into it, so the values live on that shared object rather than in this
     * fragment.
     */
    private PlanRequestModel planRequestModel;

    private String mParam1;
    private View fragmentView;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment FragmentCreatePlanStep7.
     */
    public static FragmentCreatePlanStep7 newInstance(String param1) {
        FragmentCreatePlanStep7 fragment = new FragmentCreatePlanStep7();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);

        fragment.setArguments(args);
        return fragment;
    }

    public FragmentCreatePlanStep7() {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_create_plan_step_7, container, false);
        fragmentView = view;

        context = getActivity();

        // The null check keeps onAttach's lookup, which runs earlier in the lifecycle, from being
        // repeated; worker and model are fetched together, so they are either both set or both
        // unset.
        if (sharedWorker == null) {
            sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;

            planRequestModel = sharedWorker.planRequestModel();
        }

        initializeGUIElements();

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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The context is taken from the attaching activity here so the application object can
            // be reached before any view exists.
            context = activity;

            if (sharedWorker == null) {
                sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;

                planRequestModel = sharedWorker.planRequestModel();
            }

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement RunFragmentInteractionListener");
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
        super.onDestroy();

    }

    /**
     * The fields are prefilled before any watcher is attached, so setting these texts triggers no
     * focus jumps, alerts or button updates.
     */
    private void initializeGUIElements() {

        ((TextView) fragmentView.findViewById(R.id.note)).setText(String.format(getActivity().getResources().getString(R.string.How_fast_can_you_run_a_xxx), planRequestModel.abilityStringFromAbilityType(planRequestModel.abilityType)));

        // A value of -1 in the model marks a part that has not been entered yet and is shown as an
        // empty field; for example hour -1, minute 45 and second -1 display as empty, 45 and
        // empty.
        if (planRequestModel.raceAbilityTimeHour != -1){
            ((TextView) fragmentView.findViewById(R.id.target_time_hour)).setText("" + planRequestModel.raceAbilityTimeHour);
        } else {
            ((TextView) fragmentView.findViewById(R.id.target_time_hour)).setText("");
        }

        if (planRequestModel.raceAbilityTimeMinute != -1){
            ((TextView) fragmentView.findViewById(R.id.target_time_minute)).setText("" + planRequestModel.raceAbilityTimeMinute);
        } else {
            ((TextView) fragmentView.findViewById(R.id.target_time_minute)).setText("");
        }

        if (planRequestModel.raceAbilityTimeSecond != -1){
            ((TextView) fragmentView.findViewById(R.id.target_time_second)).setText("" + planRequestModel.raceAbilityTimeSecond);
        } else {
            ((TextView) fragmentView.findViewById(R.id.target_time_second)).setText("");
        }

        ((TextView) fragmentView.findViewById(R.id.target_time_hour)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Hours take a single digit: as soon as the field holds one character, focus jumps
                // to minutes, so typing 1 and then 45 fills hour 1 and minute 45.
                if (((TextView) fragmentView.findViewById(R.id.target_time_hour)).getText().toString().length() == 1) {
                    ((TextView) fragmentView.findViewById(R.id.target_time_minute)).requestFocus();
                }

                checkContinueAvailable();
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        ((TextView) fragmentView.findViewById(R.id.target_time_minute)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Only a complete two-digit minute is range-checked; a single digit such as 7 is
                // left alone until a second digit is typed.
                if (((TextView) fragmentView.findViewById(R.id.target_time_minute)).getText().toString().length() == 2){

                    // For example 75 opens the alert; its OK handler clears the field and
                    // refocuses it, and the cleared text runs this watcher again with length 0.
                    if (Integer.parseInt(((TextView) fragmentView.findViewById(R.id.target_time_minute)).getText().toString()) > 59){
                        UIUtils.showAlertWithOkButton(getActivity(), getActivity().getResources().getString(R.string.Please_keep_minutes_and_seconds_under_60), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                ((TextView) fragmentView.findViewById(R.id.target_time_minute)).setText("");
                                ((TextView) fragmentView.findViewById(R.id.target_time_minute)).requestFocus();
                            }
                        });

                        // The button state is refreshed before returning, so the out-of-range
                        // value disables continue while the alert is open.
                        checkContinueAvailable();

                        // Returning skips the focus move to seconds, so the cursor stays on the
                        // minute field that needs correcting.
                        return;

                    } else {
                        ((TextView) fragmentView.findViewById(R.id.target_time_second)).requestFocus();
                    }
                }

                checkContinueAvailable();
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        ((TextView) fragmentView.findViewById(R.id.target_time_second)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Same two-digit range check as for minutes, but there is no focus move because
                // seconds is the last field.
                if (((TextView) fragmentView.findViewById(R.id.target_time_second)).getText().toString().length() == 2){
                    if (Integer.parseInt(((TextView) fragmentView.findViewById(R.id.target_time_second)).getText().toString()) > 59){
                        UIUtils.showAlertWithOkButton(getActivity(), getActivity().getResources().getString(R.string.Please_keep_minutes_and_seconds_under_60), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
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
            public void afterTextChanged(Editable editable) {}
        });

        // Sets the initial enabled state from the prefilled values, since no watcher has fired
        // yet.
        checkContinueAvailable();

        ((Button) fragmentView.findViewById(R.id.continue_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are saved only after validation passes, which ensures saveValues can
                // parse the minute field.
                if (checkValidation()) {
                    saveValues();

                    next();
                }
            }
        });
    }

    /**
     * Enables continue only when minutes parse to 0 through 59 and seconds are under 60. An empty
     * or non-numeric minute leaves min at -1 and disables the button, while an empty second counts
     * as 0, and hours are not considered at all. Example: minute 45 and empty second give min 45
     * and sec 0, so the button is enabled; an empty minute gives -1, so it is disabled.
     */
    private void checkContinueAvailable() {
        int min = -1;
        try {
            min = Integer.parseInt(((TextView) fragmentView.findViewById(R.id.target_time_minute)).getText().toString());
        } catch (NumberFormatException e) {}

        int sec = 0;
        try {
            sec = Integer.parseInt(((TextView) fragmentView.findViewById(R.id.target_time_second)).getText().toString());
        } catch (NumberFormatException e) {}

        if (min > -1 && min < 60 && sec < 60) {
            ((Button) fragmentView.findViewById(R.id.continue_button)).setEnabled(true);
        } else {
            ((Button) fragmentView.findViewById(R.id.continue_button)).setEnabled(false);
        }
    }

    /**
     * An empty or unparsable hour is stored as 0 and an empty second as 0, while the minute is
     * parsed directly and must already be non-empty and numeric, as checkValidation ensures
     * beforehand. Example: hour empty, minute 30, second empty stores 0, 30, 0.
     */
    public void saveValues() {
        int h = 0;
        try {
            h = Integer.parseInt(((TextView) fragmentView.findViewById(R.id.target_time_hour)).getText().toString());
        } catch (NumberFormatException e) {}

        planRequestModel.raceAbilityTimeHour = h;

        planRequestModel.raceAbilityTimeMinute = Integer.parseInt(((TextView) fragmentView.findViewById(R.id.target_time_minute)).getText().toString());

        if (((TextView) fragmentView.findViewById(R.id.target_time_second)).getText().toString().equals("")) {
            planRequestModel.raceAbilityTimeSecond = 0;
        } else {
            planRequestModel.raceAbilityTimeSecond = Integer.parseInt(((TextView) fragmentView.findViewById(R.id.target_time_second)).getText().toString());
        }
    }

    /**
     * Casts the host to ActivityCreatePlan, so this fragment must be hosted by that activity.
     */
    private void next() {
        ((ActivityCreatePlan) getActivity()).openNextPage();
    }

    /**
     * Returns false without any alert when a required field is empty, and with an alert when
     * minutes or seconds fall outside 0 through 59 or fail to parse.
     */
    private boolean checkValidation() {
        String hour = ((TextView) fragmentView.findViewById(R.id.target_time_minute)).getText().toString();
        String minute = ((TextView) fragmentView.findViewById(R.id.target_time_minute)).getText().toString();
        String second = ((TextView) fragmentView.findViewById(R.id.target_time_second)).getText().toString();

        if (hour.equals("")){
            return false;
        }

        if (minute.equals("")){
            return false;
        }

        // Any parse failure, such as a value too large for an int, lands in the catch below and
        // shows the same alert.
        try {
            int min = Integer.parseInt(minute);
            if (min < 0 || min >= 60) {
                UIUtils.showAlertWithOkButton(getActivity(), getActivity().getResources().getString(R.string.Please_keep_minutes_and_seconds_under_60), null, null);
                return false;
            }

            // Empty seconds are allowed and count as 0, matching saveValues; for example minute 5
            // with empty seconds passes as 5:00.
            if (second.equals("")){
                second = "0";
            }

            int sec = Integer.parseInt(second);
            if (sec < 0 || sec >= 60) {
                UIUtils.showAlertWithOkButton(getActivity(), getActivity().getResources().getString(R.string.Please_keep_minutes_and_seconds_under_60), null, null);
                return false;
            }
        } catch (Throwable e){
            UIUtils.showAlertWithOkButton(getActivity(), getActivity().getResources().getString(R.string.Please_keep_minutes_and_seconds_under_60), null, null);

            return false;
        }

        return true;
    }
}
