/*
 * A plan-creation page that keeps almost no state of its own. It reads the process-wide
 * SharedWorker and its PlanRequestModel, fills its texts from them, and writes the user's choice
 * straight back into that same model. onAttach, or onCreateView if needed, fetches the worker
 * before initializeGUIElements runs, so the model is there when the view is filled. Both buttons
 * go through selectOptionAndGoNext, which updates the model, redraws the two buttons and asks the
 * host activity for the next page. Nothing is sent anywhere from here; later steps send the model
 * to the server.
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
import com.zallavex.library.DateUtility;
import com.zallavex.structure.activities.ActivityCreatePlan;
import com.zallavex.structure.model.PlanRequestModel;
import com.zallavex.structure.model.SharedWorker;

import java.util.Date;

/**
 * Eighth step of plan creation. ActivityCreatePlan shows it when compareDateInDays(raceDate,
 * minimumDateCalculation) is 1 (see openNextPage), read as "the minimum date is the later day":
 * the race comes sooner than the earliest date a full plan of the course allows for the user's
 * ability. It shows both dates and lets the user keep the race date, or train for "someday"
 * instead: the plan then ends on that earliest date, and isSomedaySpecified tells the plan request
 * so. Tapping either option stores it in the shared model and moves to the next page at once.
 */
public class FragmentCreatePlanStep8 extends Fragment {

	private static final String TAG = "FragmentCreatePlanStep8";

	private static final String ARG_PARAM1 = "param1";

	/**
	 * The same PlanRequestModel instance that every plan-creation page edits, so what this page
	 * writes is what the later pages and SharedWorker.planRequestBody read.
	 */
	private PlanRequestModel planRequestModel;
	private SharedWorker sharedWorker;
	private Context context;

	private View fragmentView;

	private String mParam1;

	/**
	 * The earliest race date a full plan allows for the chosen race and ability.
	 */
	private Date minDate;

	public FragmentCreatePlanStep8() {
		// Required empty public constructor
	}

	public static FragmentCreatePlanStep8 newInstance(String param1) {
		FragmentCreatePlanStep8 fragment = new FragmentCreatePlanStep8();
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
		View view = inflater.inflate(R.layout.fragment_create_plan_step_8, container, false);
		fragmentView = view;

		context = getActivity();
		// onAttach has normally filled both fields already, so this lookup runs only if they are
		// still null. The two are always set together because the model is taken from the worker.
		if (sharedWorker == null) {
			sharedWorker = ((MAApplication) context.getApplicationContext()).sharedWorker;
			planRequestModel = sharedWorker.planRequestModel();
		}

		initializeGUIElements();

		return view;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// Kept for the lookup below; onCreateView replaces it with getActivity() again.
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

	private void initializeGUIElements()
	{
		// The same minimum date that ActivityCreatePlan compared the race date with.
		minDate = planRequestModel.minimumDateCalculation(sharedWorker);

		// Both dates go through the same localized formatter, so the note and the two button
		// labels show each date identically.
		String minDateString = DateUtility.localizedStringFromDate(minDate);
		String raceDateString = DateUtility.localizedStringFromDate(planRequestModel.raceDate);

		((TextView)fragmentView.findViewById(R.id.create_plan_step8_note)).setText(String.format(
				getResources().getString(R.string.create_plan_step8_note_xxx_xxx_xxx),
				planRequestModel.raceStringFromRaceType(planRequestModel.raceType), minDateString, raceDateString));

		((Button)fragmentView.findViewById(R.id.create_plan_step8_keep_date)).setText(String.format(
				getResources().getString(R.string.create_plan_step8_keep_xxx), raceDateString));
		((Button)fragmentView.findViewById(R.id.create_plan_step8_someday)).setText(String.format(
				getResources().getString(R.string.create_plan_step8_train_for_xxx), minDateString));

		// Both options start unselected whenever the view is built, so coming back to this page
		// highlights nothing, even though the model still holds the earlier choice.
		showOptionsUnselected();

		((Button)fragmentView.findViewById(R.id.create_plan_step8_keep_date)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keeping the race date sends false: raceDate is left untouched and
				// isSomedaySpecified becomes false.
				selectOptionAndGoNext(false);
			}
		});
		((Button)fragmentView.findViewById(R.id.create_plan_step8_someday)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectOptionAndGoNext(true);
			}
		});
	}

	/**
	 * Highlights the tapped option, stores the choice and advances. Keeping the race date leaves
	 * raceDate as it is; "someday" moves it to the minimum date.
	 */
	private void selectOptionAndGoNext(boolean someday) {
		// Both backgrounds are reset first so that only the tapped option is drawn as selected
		// below.
		showOptionsUnselected();

		// The flag and the date are written together, so the model always matches the option last
		// tapped.
		planRequestModel.isSomedaySpecified = someday;
		if (someday) {
			// The race date becomes minDate, the value computed when this view was built. Example:
			// a race ten days before the minimum date turns into a plan that ends on the minimum
			// date.
			planRequestModel.raceDate = minDate;
			((Button)fragmentView.findViewById(R.id.create_plan_step8_someday)).setBackgroundResource(R.drawable.bg_rectangle_black_border_gray_open_top);
		} else {
			((Button)fragmentView.findViewById(R.id.create_plan_step8_keep_date)).setBackgroundResource(R.drawable.bg_rectangle_black_border_gray_open_bottom);
		}

		// The page changes right after the tap; there is no separate confirm step.
		next();
	}

	/**
	 * The two options drawn as one unselected block, as on the training reason step.
	 */
	private void showOptionsUnselected() {
		((Button)fragmentView.findViewById(R.id.create_plan_step8_keep_date)).setBackgroundResource(R.drawable.bg_rectangle_gray_border_transparent_open_bottom);
		((Button)fragmentView.findViewById(R.id.create_plan_step8_someday)).setBackgroundResource(R.drawable.bg_rectangle_gray_border_transparent_open_top);
	}

	/**
	 * The host activity must be an ActivityCreatePlan, otherwise this cast fails.
	 */
	private void next() {
		((ActivityCreatePlan)getActivity()).openNextPage();
	}
}
