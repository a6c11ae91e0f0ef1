/*
 * Second step of building a plan, in which the runner picks a training reason. When the view is
 * created the reason already stored in the shared PlanRequestModel is highlighted, and tapping
 * either button stores the new reason, highlights it and immediately asks ActivityCreatePlan to
 * open the next page, so this step has no continue button. Both highlight helpers first reset the
 * two buttons to their unselected backgrounds, so at most one ever shows as selected. As in the
 * first step, sharedWorker and planRequestModel are fetched by whichever of onAttach or
 * onCreateView runs first.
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

public class FragmentCreatePlanStep2 extends Fragment {

	private static final String TAG = "FragmentCreatePlanStep1";

	private static final String ARG_PARAM1 = "param1";

	/**
	 * Shared model: this step reads trainingReason from it on entry and writes trainingReason to
	 * it when a button is tapped.
	 */
	private PlanRequestModel planRequestModel;
	private SharedWorker sharedWorker;
	private Context context;
	
	/**
	 * Root of the inflated layout, used for every button lookup; it is valid only after
	 * onCreateView.
	 */
	private View fragmentView;

	private String mParam1;

	public FragmentCreatePlanStep2() {
		// Required empty public constructor
	}

	public static FragmentCreatePlanStep2 newInstance(String param1) {
		FragmentCreatePlanStep2 fragment = new FragmentCreatePlanStep2();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		fragment.setArguments(args);
		return fragment;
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
		View view = inflater.inflate(R.layout.fragment_create_plan_step_2, container, false);
		fragmentView = view;

		context = getActivity();
		// Skipped when onAttach already fetched the worker and model.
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
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// A ClassCastException from the MAApplication cast below is rethrown with the activity's
		// description in its message.
		try
		{
			context = activity;

			if (sharedWorker == null) {
				sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;
				planRequestModel = sharedWorker.planRequestModel();
			}
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement RunFragmentInteractionListener");
		}
	}

	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void initializeGUIElements()
	{
		// Because a switch on an enum throws NullPointerException for a null value, trainingReason
		// must already be set in the model when this view is created.
		selectOption(planRequestModel.trainingReason);

		((Button)fragmentView.findViewById(R.id.for_race)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectOptionAndGoNext(PlanRequestModel.TrainingReason.kTrainingReason_ForRace);
			}
		});
		((Button)fragmentView.findViewById(R.id.improve_my_skills)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectOptionAndGoNext(PlanRequestModel.TrainingReason.kTrainingReason_ImproveMySkills);
			}
		});
	}

	/**
	 * Stores tr before highlighting, so the model holds the choice even for a value that matches
	 * neither case; only the two listed reasons highlight a button and advance the flow.
	 */
	private void selectOptionAndGoNext(PlanRequestModel.TrainingReason tr) {
		((Button)fragmentView.findViewById(R.id.for_race)).setBackgroundResource(R.drawable.bg_rectangle_gray_border_transparent_open_bottom);
		((Button)fragmentView.findViewById(R.id.improve_my_skills)).setBackgroundResource(R.drawable.bg_rectangle_gray_border_transparent_open_top);

		planRequestModel.trainingReason = tr;
		switch (tr) {
			case kTrainingReason_ForRace:
				((Button)fragmentView.findViewById(R.id.for_race)).setBackgroundResource(R.drawable.bg_rectangle_black_border_gray_open_bottom);
				next();
				break;
			case kTrainingReason_ImproveMySkills:
				((Button)fragmentView.findViewById(R.id.improve_my_skills)).setBackgroundResource(R.drawable.bg_rectangle_black_border_gray_open_top);
				next();
				break;
			default:
				break;
		}
	}

	/**
	 * Same highlighting as selectOptionAndGoNext but with no model write and no page change, so it
	 * can restore a stored choice when the view is rebuilt.
	 */
	private void selectOption(PlanRequestModel.TrainingReason tr) {
		((Button)fragmentView.findViewById(R.id.for_race)).setBackgroundResource(R.drawable.bg_rectangle_gray_border_transparent_open_bottom);
		((Button)fragmentView.findViewById(R.id.improve_my_skills)).setBackgroundResource(R.drawable.bg_rectangle_gray_border_transparent_open_top);

		switch (tr) {
			case kTrainingReason_ForRace:
				((Button)fragmentView.findViewById(R.id.for_race)).setBackgroundResource(R.drawable.bg_rectangle_black_border_gray_open_bottom);
				break;
			case kTrainingReason_ImproveMySkills:
				((Button)fragmentView.findViewById(R.id.improve_my_skills)).setBackgroundResource(R.drawable.bg_rectangle_black_border_gray_open_top);
				break;
			default:
				break;
		}
	}
	
	/**
	 * The host activity must be an ActivityCreatePlan; any other host makes this cast throw
	 * ClassCastException.
	 */
	private void next() {
		((ActivityCreatePlan)getActivity()).openNextPage();
	}
}
