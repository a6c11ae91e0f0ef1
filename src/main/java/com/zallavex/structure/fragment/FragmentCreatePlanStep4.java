package com.zallavex.structure.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.library.DateUtility;
import com.zallavex.structure.activities.ActivityCreatePlan;
import com.zallavex.structure.model.PlanRequestModel;
import com.zallavex.structure.model.SharedWorker;

import java.util.Date;

public class FragmentCreatePlanStep4 extends Fragment {
	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	@SuppressWarnings("unused")
	private static final String TAG = "FragmentCreatePlanStep1";

	private String mParam1;

	private Context context;
	private View fragmentView;

	private SharedWorker sharedWorker;
	private PlanRequestModel planRequestModel;

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @return A new instance of fragment FragmentCreatePlanStep4.
	 */
	public static FragmentCreatePlanStep4 newInstance(String param1) {
		FragmentCreatePlanStep4 fragment = new FragmentCreatePlanStep4();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		fragment.setArguments(args);
		return fragment;
	}

	public FragmentCreatePlanStep4() {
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
		View view = inflater.inflate(R.layout.fragment_create_plan_step_4,
				container, false);
		fragmentView = view;

		context = getActivity();
		if (sharedWorker == null) {
			// onAttach normally sets these first, so this branch only runs if it did not;
			// planRequestModel is only refreshed together with sharedWorker.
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

		((TextView) fragmentView.findViewById(R.id.note)).setText(String.format(getResources().getString(R.string.When_is_your_xxx), planRequestModel.raceStringFromRaceType(planRequestModel.raceType)));

		// Reuses the background of a hidden view so that the date TextView looks like an edit box.
		Drawable edittextDrawable = ((TextView) fragmentView
				.findViewById(R.id.hidden_for_birthday_background_copy))
				.getBackground();
		((TextView) fragmentView.findViewById(R.id.marathon_date))
				.setBackground(edittextDrawable);

		// A null raceDate leaves the field empty, and that empty text later drives the button
		// label and stops next from advancing.
		if (this.planRequestModel.raceDate == null) {
			((TextView) fragmentView.findViewById(R.id.marathon_date))
					.setText("");
		} else {
			((TextView) fragmentView.findViewById(R.id.marathon_date))
					.setText(DateUtility
							.localizedStringFromDate(this.planRequestModel.raceDate));
		}

		((TextView) fragmentView.findViewById(R.id.marathon_date))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Date initialDate;
						// Recomputed on every tap from the shared worker, so it reflects the
						// current experience data.
						Date minDate = planRequestModel
								.minimumDateForExperience(sharedWorker);

						// An empty field means no date has been chosen yet, so the picker starts
						// at minDate, or at today if there is none; otherwise it starts at the
						// stored raceDate.
						if ("".equals(((TextView) fragmentView
								.findViewById(R.id.marathon_date)).getText()
								.toString())) {
							if (minDate != null) {
								initialDate = minDate;
							} else {
								initialDate = new Date();
							}
						} else {
							initialDate = planRequestModel.raceDate;
						}

						// The parts come from formatted text; the month is made 0-based because
						// DatePickerDialog expects 0 to 11, so "03" for March becomes 2.
						int year = Integer.parseInt(DateUtility
								.stringFromDate(initialDate, "yyyy"));
						int month = Integer.parseInt(DateUtility
								.stringFromDate(initialDate, "MM")) - 1;
						int day = Integer.parseInt(DateUtility
								.stringFromDate(initialDate, "dd"));

						DatePickerDialog dlg = new DatePickerDialog(
								getActivity(),
								new DatePickerDialog.OnDateSetListener() {
									public void onDateSet(DatePicker view,
											int year, int monthOfYear,
											int dayOfMonth) {
										// denormalize the month
										monthOfYear++;
										

										// With the month back to 1-based, picker month 0 and day 5
										// build year + "-1-5", which the "y-M-d" pattern parses
										// without zero padding.
										Date d = DateUtility.dateFromString(year + "-" + monthOfYear + "-"
												+ dayOfMonth, "y-M-d");


										planRequestModel.raceDate = d;
										((TextView) fragmentView
												.findViewById(R.id.marathon_date))
												.setText(DateUtility.localizedStringFromDate(d));

										// Once the field has text, the button label changes to
										// CONTINUE.
										enableOrDisableContinueButton();

									}
								}, year, month, day);
						dlg.setTitle(getActivity().getResources().getString(
								R.string.Set_date));
						DatePicker x = dlg.getDatePicker();
						DatePicker y = dlg.getDatePicker();
						// The lower bound is only set when a minimum exists; otherwise any date
						// can be picked.
						if (minDate != null) {
							y.setMinDate(minDate.getTime());
						}
						// Blocking descendant focus keeps the picker's child views from taking
						// focus.
						x.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
						dlg.show();
					}
				});

		// Create the listeners for the buttons
		((Button) fragmentView.findViewById(R.id.continue_button))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Branches on the button's localized label rather than on the field, so
						// the label set by enableOrDisableContinueButton acts as the state.
						if (((Button) fragmentView
								.findViewById(R.id.continue_button)).getText()
								.equals(getResources().getString(R.string.CONTINUE))) {
							next();
						} else {
							Date d = FragmentCreatePlanStep4.this.planRequestModel
									.minimumDateForBeginner1(FragmentCreatePlanStep4.this.sharedWorker);
							
							FragmentCreatePlanStep4.this.planRequestModel.raceDate = d;
							((TextView) fragmentView
									.findViewById(R.id.marathon_date))
									.setText(DateUtility.localizedStringFromDate(d));

							next();
						}
					}
				});

		// init the button.
		enableOrDisableContinueButton();
	}

	/**
	 * Never disables the button; it only switches the label between I_DONT_KNOW for an empty field
	 * and CONTINUE otherwise, and the click handler reads that label back.
	 */
	private void enableOrDisableContinueButton() {
		boolean disable = "".equals(((TextView) fragmentView
				.findViewById(R.id.marathon_date)).getText().toString());
		if (disable) {
			((Button) fragmentView.findViewById(R.id.continue_button))
					.setText(getResources().getString(R.string.I_DONT_KNOW));
		} else {
			((Button) fragmentView.findViewById(R.id.continue_button))
					.setText(getResources().getString(R.string.CONTINUE));
		}
	}

	/**
	 * Advances only when the date field is non-empty; the cast requires the host to be an
	 * ActivityCreatePlan.
	 */
	private void next() {

		if (!"".equals(((TextView) fragmentView
				.findViewById(R.id.marathon_date)).getText().toString())) {
			((ActivityCreatePlan)this.getActivity()).openNextPage();
		}
	}

}
