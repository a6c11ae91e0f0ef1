/*
 * Shows six distance buttons as one step of the plan-creation flow, with a title that depends on
 * whether the shared plan request's training reason is for a race. The fragment reads and writes
 * raceType on the PlanRequestModel it gets from the application's SharedWorker, so later steps see
 * the same choice. Clicking a button highlights it, stores the matching race type and asks the
 * hosting ActivityCreatePlan to open the next page. Button positions map to race types through a
 * 1-based index in which 0 stands for kRaceType_Nil.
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
import android.widget.TextView;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.structure.activities.ActivityCreatePlan;
import com.zallavex.structure.model.PlanRequestModel;
import com.zallavex.structure.model.PlanRequestModel.RaceType;
import com.zallavex.structure.model.PlanRequestModel.TrainingReason;
import com.zallavex.structure.model.SharedWorker;

public class FragmentCreatePlanStep3 extends Fragment {
	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	@SuppressWarnings("unused")
	private static final String TAG = "FragmentCreatePlanStep1";

	private String mParam1;

	private Context context;
	private View fragmentView;

	/**
	 * The three arrays are parallel: position idx in each describes the same button, and that
	 * button's race type is raceTypeFromIndex(idx + 1).
	 */
	private int[] optionIds = { R.id.full_marathon, R.id.half_marathon,
								R.id.ten_k, R.id.five_k, 
								R.id.ten_miles, R.id.five_miles };
	/**
	 * The first drawable is open at the bottom, the last at the top and the middle four at both,
	 * so the six buttons join into one stacked block.
	 */
	private int[] normalBackgrounds = {
			R.drawable.bg_rectangle_gray_border_transparent_open_bottom,
			R.drawable.bg_rectangle_gray_border_transparent_open_top_bottom,
			R.drawable.bg_rectangle_gray_border_transparent_open_top_bottom,
			R.drawable.bg_rectangle_gray_border_transparent_open_top_bottom,
			R.drawable.bg_rectangle_gray_border_transparent_open_top_bottom,
			R.drawable.bg_rectangle_gray_border_transparent_open_top };
	private int[] selectedBackgrounds = {
			R.drawable.bg_rectangle_black_border_gray_open_bottom,
			R.drawable.bg_rectangle_black_border_gray_open_top_bottom,
			R.drawable.bg_rectangle_black_border_gray_open_top_bottom,
			R.drawable.bg_rectangle_black_border_gray_open_top_bottom,
			R.drawable.bg_rectangle_black_border_gray_open_top_bottom,
			R.drawable.bg_rectangle_black_border_gray_open_top };

	private SharedWorker sharedWorker;
	private PlanRequestModel planRequestModel;

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @return A new instance of fragment FragmentCreatePlanStep3.
	 */
	public static FragmentCreatePlanStep3 newInstance(String param1) {
		FragmentCreatePlanStep3 fragment = new FragmentCreatePlanStep3();
		Bundle args = new Bundle();
		// The argument goes into the arguments Bundle so it survives recreation; onCreate reads it
		// back into mParam1.
		args.putString(ARG_PARAM1, param1);
		fragment.setArguments(args);
		return fragment;
	}

	public FragmentCreatePlanStep3() {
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
		View view = inflater.inflate(R.layout.fragment_create_plan_step_3,
				container, false);
		fragmentView = view;

		context = getActivity();
		// onAttach normally sets these first, so this branch only fetches them if it did not;
		// planRequestModel is always refreshed together with sharedWorker.
		if (sharedWorker == null) {
			// The cast requires the application object to be an MAApplication.
			sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;
			this.planRequestModel = this.sharedWorker.planRequestModel();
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
			context = activity;
			if (sharedWorker == null) {
				sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;
				this.planRequestModel = this.sharedWorker.planRequestModel();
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

	private void initializeGUIElements() {
		// Only the for-race reason gets the race wording; every other value, including an unset
		// one, gets the distance-goal wording.
		if (this.planRequestModel.trainingReason == TrainingReason.kTrainingReason_ForRace) {
			((TextView) fragmentView.findViewById(R.id.title)).setText(R.string.What_distance_is_the_racex);
		}
		else {
			((TextView) fragmentView.findViewById(R.id.title)).setText(R.string.How_far_would_you_like_to_be_able_to_runx);
		}

		// if the user previously picked a race, go ahead and display the
		// selection.
		if (this.planRequestModel.raceType != RaceType.kRaceType_Nil) {
			// Restores the highlight when the user comes back to this step; the Nil check matters
			// because selectOption cannot handle kRaceType_Nil.
			selectOption(this.planRequestModel.raceType);
		}

		// let button clicks select an option.
		for (int idx = 0; idx < optionIds.length; idx++) {
			// Shifted by one because slot 0 of the race table is Nil; for example idx 2 (ten_k)
			// gives index 3, which is kRaceType_10km.
			final int index = idx + 1;
			((Button) fragmentView.findViewById(optionIds[idx]))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							selectOption(raceTypeFromIndex(index));
							FragmentCreatePlanStep3.this.planRequestModel.raceType = raceTypeFromIndex(index);
							
							next();
						}
					});
		}
	}

	/**
	 * Resets all six buttons to their normal drawable, then marks position
	 * indexFromRaceType(option) - 1; for example kRaceType_5miles gives 6, so position 5,
	 * five_miles, gets the open-top selected drawable. Nil would give position -1 and throw.
	 */
	private void selectOption(RaceType option) {
		for (int idx = 0; idx < optionIds.length; idx++) {
			((Button) fragmentView.findViewById(optionIds[idx]))
					.setBackgroundResource(normalBackgrounds[idx]);
		}
		((Button) fragmentView
				.findViewById(optionIds[indexFromRaceType(option) - 1]))
				.setBackgroundResource(selectedBackgrounds[indexFromRaceType(option) - 1]);
	}

	/**
	 * index must lie in 0..6, or the array access throws.
	 */
	private RaceType raceTypeFromIndex(int index) {
		RaceType[] raceTypes = {
				RaceType.kRaceType_Nil, 
				RaceType.kRaceType_Marathon,
				RaceType.kRaceType_Half, 
				RaceType.kRaceType_10km,
				RaceType.kRaceType_5km, 
				RaceType.kRaceType_10miles,
				RaceType.kRaceType_5miles 
		};
		return raceTypes[index];
	}

	/**
	 * Inverse of raceTypeFromIndex by linear search; it returns 0 both for Nil and for any type
	 * not in the table.
	 */
	private int indexFromRaceType(RaceType raceType) {
		RaceType[] raceTypes = {
				RaceType.kRaceType_Nil, 
				RaceType.kRaceType_Marathon,
				RaceType.kRaceType_Half, 
				RaceType.kRaceType_10km,
				RaceType.kRaceType_5km, 
				RaceType.kRaceType_10miles,
				RaceType.kRaceType_5miles 
		};
		for (int idx = 0; idx < raceTypes.length; idx++) {
			if (raceType == raceTypes[idx]) {
				return idx;
			}
		}
		return 0;
	}
	
	/**
	 * The cast requires the host activity to be an ActivityCreatePlan.
	 */
	private void next() {
((ActivityCreatePlan)this.getActivity()).openNextPage();
	}

}
