/*
 * Shows seven option buttons for the runner's ability level and records the tapped one as the
 * AbilityType in the PlanRequestModel shared through the application's SharedWorker. A type
 * already in the model is highlighted when the view is built. Button position i in optionIds
 * matches position i+1 in the ability-type table, because slot 0 holds the Nil type;
 * abilityTypeFromIndex and indexForAbilityType convert between the two. A tap highlights the
 * option, stores its type and moves straight on through ActivityCreatePlan.
 */
package com.zallavex.structure.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.structure.activities.ActivityCreatePlan;
import com.zallavex.structure.model.PlanRequestModel;
import com.zallavex.structure.model.SharedWorker;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * Use the {@link com.zallavex.structure.fragment.FragmentCreatePlanStep6#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class FragmentCreatePlanStep6 extends Fragment {

    private static final String TAG = "FragmentCreatePlanStep1";

    private static final String ARG_PARAM1 = "param1";

    private String mParam1;

    private Context context;

    private View fragmentView;

    private SharedWorker sharedWorker;
    private PlanRequestModel planRequestModel;

    /**
     * Order matters: an index into this array, plus one, is the ability-type table index, and the
     * same index picks the background from the two arrays below.
     */
    private int[] optionIds = new int[]{
            R.id.full_marathon,
            R.id.half_marathon,
            R.id.ten_k,
            R.id.five_k,
            R.id.over_thirty_minutes,
            R.id.over_twenty_minutes,
            R.id.less_than_twenty_minutes,
    };

    /**
     * Parallel to optionIds: the first entry is open at the bottom, the last is open at the top
     * and the rest are open at both ends.
     */
    private int[] normalBackgrounds = new int[]{
            R.drawable.bg_rectangle_gray_border_transparent_open_bottom,
            R.drawable.bg_rectangle_gray_border_transparent_open_top_bottom,
            R.drawable.bg_rectangle_gray_border_transparent_open_top_bottom,
            R.drawable.bg_rectangle_gray_border_transparent_open_top_bottom,
            R.drawable.bg_rectangle_gray_border_transparent_open_top_bottom,
            R.drawable.bg_rectangle_gray_border_transparent_open_top_bottom,
            R.drawable.bg_rectangle_gray_border_transparent_open_top,
    };
    /**
     * Same shapes as normalBackgrounds, applied only to the one selected button.
     */
    private int[] selectedBackgrounds = new int[]{
            R.drawable.bg_rectangle_black_border_gray_open_bottom,
            R.drawable.bg_rectangle_black_border_gray_open_top_bottom,
            R.drawable.bg_rectangle_black_border_gray_open_top_bottom,
            R.drawable.bg_rectangle_black_border_gray_open_top_bottom,
            R.drawable.bg_rectangle_black_border_gray_open_top_bottom,
            R.drawable.bg_rectangle_black_border_gray_open_top_bottom,
            R.drawable.bg_rectangle_black_border_gray_open_top,
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment FragmentCreatePlanStep6.
     */
    public static FragmentCreatePlanStep6 newInstance(String param1) {
        FragmentCreatePlanStep6 fragment = new FragmentCreatePlanStep6();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }
    public FragmentCreatePlanStep6() {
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
        fragmentView = inflater.inflate(R.layout.fragment_create_plan_step_6, container, false);

        context = getActivity();

        // The null check keeps a model already fetched in onAttach, so planRequestModel is set
        // before initializeGUIElements reads it.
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
        try {

            context = activity;

            // A failed cast of the application context to MAApplication is rethrown as a
            // ClassCastException naming the activity.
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
        // Nil means nothing has been chosen yet and is skipped, because selectOption would compute
        // position -1 for it.
        if(planRequestModel.abilityType != PlanRequestModel.AbilityType.kAbilityType_Nil){
            selectOption(planRequestModel.abilityType);
        }

        for(int i = 0; i < optionIds.length; i++){
            // Copied into a final local so each listener keeps its own position; tapping ten_k (i
            // = 2) gives table index 3, which is kAbilityType_10km.
            final int index = i;
            ((Button) fragmentView.findViewById(optionIds[i])).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectOption(abilityTypeFromIndex(index + 1));
                    planRequestModel.abilityType = abilityTypeFromIndex(index + 1);
                    // There is no confirm button: the tap itself stores the choice and advances
                    // the flow.
                    next();
                }
            });
        }
    }

    /**
     * Resets every button to its normal background, then marks the chosen one. The option must be
     * non-Nil, since indexForAbilityType gives 0 for Nil and 0 - 1 is not a valid position.
     */
    private void selectOption(PlanRequestModel.AbilityType option){
        int i;

        for(i = 0; i < optionIds.length; i++){
            ((Button) fragmentView.findViewById(optionIds[i])).setBackgroundResource(normalBackgrounds[i]);
        }

        ((Button) fragmentView.findViewById(optionIds[indexForAbilityType(option) - 1])).setBackgroundResource(selectedBackgrounds[indexForAbilityType(option) - 1]);
    }

    /**
     * Builds the table on each call; idx must be 0 to 7, where 0 is Nil and 1 to 7 match the
     * buttons in optionIds order.
     */
    private PlanRequestModel.AbilityType abilityTypeFromIndex(int idx){
        PlanRequestModel.AbilityType[] abilityTypes = new PlanRequestModel.AbilityType[] {
                PlanRequestModel.AbilityType.kAbilityType_Nil,
                PlanRequestModel.AbilityType.kAbilityType_Marathon,
                PlanRequestModel.AbilityType.kAbilityType_Half,
                PlanRequestModel.AbilityType.kAbilityType_10km,
                PlanRequestModel.AbilityType.kAbilityType_5km,
                PlanRequestModel.AbilityType.kAbilityType_60minutes,
                PlanRequestModel.AbilityType.kAbilityType_30minutes,
                PlanRequestModel.AbilityType.kAbilityType_20minutes,
        };
        return abilityTypes[idx];
    }

    private int indexForAbilityType(PlanRequestModel.AbilityType abilityType){
        PlanRequestModel.AbilityType[] abilityTypes = new PlanRequestModel.AbilityType[] {
                PlanRequestModel.AbilityType.kAbilityType_Nil,
                PlanRequestModel.AbilityType.kAbilityType_Marathon,
                PlanRequestModel.AbilityType.kAbilityType_Half,
                PlanRequestModel.AbilityType.kAbilityType_10km,
                PlanRequestModel.AbilityType.kAbilityType_5km,
                PlanRequestModel.AbilityType.kAbilityType_60minutes,
                PlanRequestModel.AbilityType.kAbilityType_30minutes,
                PlanRequestModel.AbilityType.kAbilityType_20minutes,
        };

        // Linear search over the same table; a type not in it returns 0, the same result as Nil.
        for(int i = 0; i < abilityTypes.length; i++){
            if(abilityType == abilityTypes[i]){
                return i;
            }
        }
        return 0;
    }

    /**
     * Hands control to the hosting activity, which must be an ActivityCreatePlan for the cast to
     * succeed.
     */
    private void next(){
        ((ActivityCreatePlan) getActivity()).openNextPage();
    }

}
