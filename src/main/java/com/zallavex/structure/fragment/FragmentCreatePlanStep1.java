/*
 * Collects the runner's first name, last name, birthday and gender as the first step of building a
 * plan. Empty fields in the shared PlanRequestModel are prefilled from sharedWorker.account, the
 * values are mirrored into the model, and the continue button is enabled only while all four are
 * filled. On continue, next() stores the age and names in the model, writes each value that
 * differs from the account back into it, sends only those through updateMy, then asks
 * ActivityCreatePlan to open the next page. sharedWorker and planRequestModel are fetched by
 * whichever of onAttach or onCreateView runs first, and every view method depends on fragmentView
 * being inflated.
 */
package com.zallavex.structure.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.zallavex.structure.utility.GtmUtils;

import java.text.ParseException;
import java.util.Date;

public class FragmentCreatePlanStep1 extends Fragment {

	private static final String TAG = "FragmentCreatePlanStep1";

	/**
	 * Bundle key under which newInstance stores its string and onCreate reads it back into
	 * mParam1.
	 */
	private static final String ARG_PARAM1 = "param1";

	/**
	 * Model returned by sharedWorker.planRequestModel(); this step writes names, birthday, gender
	 * and age into it.
	 */
	private PlanRequestModel planRequestModel;
	private SharedWorker sharedWorker;
	private Context context;
	
	/**
	 * Root of the inflated layout; every findViewById lookup goes through it, so the view helpers
	 * only work after onCreateView has run.
	 */
	private View fragmentView;

	private String mParam1;

	public FragmentCreatePlanStep1() {
		// Required empty public constructor
	}

	/**
	 * Passing the value through setArguments keeps it available when the framework recreates the
	 * fragment with the empty constructor.
	 */
	public static FragmentCreatePlanStep1 newInstance(String param1) {
		FragmentCreatePlanStep1 fragment = new FragmentCreatePlanStep1();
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
		// Reports a screen-open event named Create Plan through GtmUtils each time onCreate runs.
		GtmUtils.pushOpenScreenEvent(getActivity(), "Create Plan");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_create_plan_step_1, container, false);
		fragmentView = view;

		context = getActivity();
		// onAttach has normally set these already; the null check avoids fetching them twice.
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

	/**
	 * The text watchers are attached before the fields are prefilled, so each setText below also
	 * re-evaluates the continue button.
	 */
	private void initializeGUIElements()
	{
		((TextView)fragmentView.findViewById(R.id.first_name)).addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s)
			{
				enableOrDisableContinueButton();
			}
			public void beforeTextChanged(CharSequence s, int start,	int count, int after) {}
			public void onTextChanged(CharSequence s,	int start, int before, int count) {}
		});
		
		((TextView)fragmentView.findViewById(R.id.last_name)).addTextChangedListener(new TextWatcher() 
		{
			public void afterTextChanged(Editable s)
			{
				enableOrDisableContinueButton();
			}

			public void beforeTextChanged(CharSequence s, int start,	int count, int after) {}
			public void onTextChanged(CharSequence s,	int start, int before, int count) {}
		});
		
		// The birthday view takes its background drawable from another view in the layout so that
		// it matches that view.
		Drawable edittextDrawable = fragmentView.findViewById(R.id.hidden_for_birthday_background_copy).getBackground();
		fragmentView.findViewById(R.id.birthday).setBackground(edittextDrawable);

		// Prefill only when the model is empty, so a name already kept in the model wins over the
		// account value.
		if ((planRequestModel.firstName == null || planRequestModel.firstName.isEmpty()) && sharedWorker.account != null) {
			planRequestModel.firstName = sharedWorker.account.firstName;
		}
		((TextView)fragmentView.findViewById(R.id.first_name)).setText(planRequestModel.firstName);

		if ((planRequestModel.lastName == null || planRequestModel.lastName.isEmpty()) && sharedWorker.account != null) {
			planRequestModel.lastName = sharedWorker.account.lastName;
		}
		((TextView)fragmentView.findViewById(R.id.last_name)).setText(planRequestModel.lastName);

		// A birthDate that the shared formatter cannot parse is only logged and leaves birthDay
		// null, so the field shows empty.
		if (planRequestModel.birthDay == null && sharedWorker.account != null && sharedWorker.account.birthDate != null) {
			try {
				planRequestModel.birthDay = SharedWorker.sharedDateFormatter().parse(sharedWorker.account.birthDate);
			}
			catch (ParseException e) {
				e.printStackTrace();
			}
		}
		if(planRequestModel.birthDay == null) {
			((TextView)fragmentView.findViewById(R.id.birthday)).setText("");
		} else {
			((TextView)fragmentView.findViewById(R.id.birthday)).setText(DateUtility.localizedStringFromDate(planRequestModel.birthDay));
		}

		// Account gender "M" selects Guy and "W" selects Girl; any other value leaves the model's
		// gender and both button backgrounds unchanged.
		if (sharedWorker.account != null && sharedWorker.account.gender != null) {
			if (sharedWorker.account.gender.equals("M")) {
				planRequestModel.gender = PlanRequestModel.Gender.kGender_Guy;
				selectGender(planRequestModel.gender);
			} else if (sharedWorker.account.gender.equals("W")) {
				planRequestModel.gender = PlanRequestModel.Gender.kGender_Girl;
				selectGender(planRequestModel.gender);
			}
		}
		((Button)fragmentView.findViewById(R.id.guy)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectGender(PlanRequestModel.Gender.kGender_Guy);
			}
		});
		((Button)fragmentView.findViewById(R.id.girl)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectGender(PlanRequestModel.Gender.kGender_Girl);
			}
		});

		((Button)fragmentView.findViewById(R.id.continue_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});

		((TextView)fragmentView.findViewById(R.id.birthday)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Date now = null;

				// Start the picker at today when no birthday is set yet
				if ("".equals(((TextView) fragmentView.findViewById(R.id.birthday)).getText().toString())) {
					now = new Date();
				} else {
					now = planRequestModel.birthDay;
				}

				// The picker takes a zero-based month: a birthday in March formats as "03", parses
				// to 3 and is passed as 2.
				int year = Integer.parseInt(DateUtility.stringFromDate(now, "yyyy"));
				int month = Integer.parseInt(DateUtility.stringFromDate(now, "MM")) - 1;
				int date = Integer.parseInt(DateUtility.stringFromDate(now, "dd"));

				DatePickerDialog dlg = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// onDateSet also gives a zero-based month, so 1 is added back: year 1990,
						// month 2, day 15 builds "1990-3-15", which the single-letter "y-M-d"
						// pattern parses.
						Date dob = DateUtility.dateFromString(
								"" + year + "-" + (monthOfYear + 1) + "-" + dayOfMonth,
								"y-M-d");
						planRequestModel.birthDay = dob;
						((TextView) fragmentView.findViewById(R.id.birthday)).setText(DateUtility.localizedStringFromDate(dob));
						enableOrDisableContinueButton();
					}
				}, year, month, date);

				dlg.setTitle(getActivity().getResources().getString(R.string.Set_date_of_birth));
				// Capping the picker at the current time keeps a future birthday from being
				// chosen.
				dlg.getDatePicker().setMaxDate(new Date().getTime());
				// Blocking focus on the picker's child views keeps the soft keyboard from opening
				// over its text fields.
				dlg.getDatePicker().setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
				dlg.show();
			}
		});
		// Sets the button's starting state once all prefilling is done.
		enableOrDisableContinueButton();
	}

	/**
	 * Both buttons are reset to their unselected backgrounds before the chosen one is highlighted;
	 * a value other than Guy or Girl leaves both unselected but is still stored in the model.
	 */
	private void selectGender(PlanRequestModel.Gender gender) {
		((Button)fragmentView.findViewById(R.id.guy)).setBackgroundResource(R.drawable.bg_rectangle_gray_border_transparent_open_right);
		((Button)fragmentView.findViewById(R.id.girl)).setBackgroundResource(R.drawable.bg_rectangle_gray_border_transparent_open_left);

		if (gender == PlanRequestModel.Gender.kGender_Guy) {
			((Button)fragmentView.findViewById(R.id.guy)).setBackgroundResource(R.drawable.bg_rectangle_black_border_gray);
		} else if (gender == PlanRequestModel.Gender.kGender_Girl) {
			((Button)fragmentView.findViewById(R.id.girl)).setBackgroundResource(R.drawable.bg_rectangle_black_border_gray);
		}

		planRequestModel.gender = gender;
		enableOrDisableContinueButton();
	}
	
	/**
	 * The button is enabled only when all three text fields are non-empty and the gender is not
	 * kGender_Nil; a NullPointerException anywhere in these checks, for example from a view that
	 * findViewById does not find, leaves it disabled.
	 */
	private void enableOrDisableContinueButton() {
		boolean enable = true;
		
		try {
			if ("".equals(((TextView) fragmentView.findViewById(R.id.first_name)).getText().toString())) enable = false;
			if ("".equals(((TextView) fragmentView.findViewById(R.id.last_name)).getText().toString())) enable = false;
			if ("".equals(((TextView) fragmentView.findViewById(R.id.birthday)).getText().toString())) enable = false;
			
			if (planRequestModel.gender == PlanRequestModel.Gender.kGender_Nil) enable = false;
		} catch (NullPointerException e) {
			enable = false;
		}
		
		if (enable) {
			((Button)fragmentView.findViewById(R.id.continue_button)).setEnabled(true);
		} else {
			((Button)fragmentView.findViewById(R.id.continue_button)).setEnabled(false);
		}
	}
	
	private void next() {
		// Repeats the field checks even though the button already gates on them, because next()
		// also reads birthDay and gender directly.
		if (!"".equals(((TextView) fragmentView.findViewById(R.id.first_name)).getText().toString())
				&& !"".equals(((TextView) fragmentView.findViewById(R.id.last_name)).getText().toString())
				&& !"".equals(((TextView) fragmentView.findViewById(R.id.birthday)).getText().toString())
				&& planRequestModel.gender != null) {
			// Age is computed from the birthday as whole seconds since the epoch: a getTime() of
			// 631152000000 ms is passed as the string "631152000".
			planRequestModel.age = DateUtility.ageForTimeStampString("" + planRequestModel.birthDay.getTime() / 1000);
			planRequestModel.firstName = ((TextView) fragmentView.findViewById(R.id.first_name)).getText().toString();
			planRequestModel.lastName = ((TextView) fragmentView.findViewById(R.id.last_name)).getText().toString();
			
			// Only changed values are sent to the server; unchanged ones stay null
			String firstname = null;
			String lastname = null;
			String birthday = null;
			String gender = null;
			// Without a loaded account there is nothing to compare against or update.
			if (sharedWorker.account != null) {
			// A null account value always counts as changed, so the new value is both sent and
			// stored in the account.
			if (sharedWorker.account.firstName == null || !planRequestModel.firstName.equals(sharedWorker.account.firstName)) {
				firstname = planRequestModel.firstName;
				sharedWorker.account.firstName = firstname;
			}
			if (sharedWorker.account.lastName == null || !planRequestModel.lastName.equals(sharedWorker.account.lastName)) {
				lastname = planRequestModel.lastName;
				sharedWorker.account.lastName = lastname;
			}
			// Birthdays are compared as strings in the shared date format, so only a change
			// visible in that format counts as a change.
			String newBirthday = SharedWorker.sharedDateFormatter().format(planRequestModel.birthDay);
			if (sharedWorker.account.birthDate == null || !sharedWorker.account.birthDate.equals(newBirthday)) {
				birthday = newBirthday;
				sharedWorker.account.birthDate = newBirthday;
			}
			// Any gender other than Guy, including kGender_Nil, is mapped to "W".
			String newGender;
			if (planRequestModel.gender == PlanRequestModel.Gender.kGender_Guy) {
				newGender = "M";
			} else {
				newGender = "W";
			}
			if (sharedWorker.account.gender == null || !newGender.equals(sharedWorker.account.gender)) {
				gender = newGender;
				sharedWorker.account.gender = newGender;
			}

			// updateMy is called only when at least one value changed; the unchanged ones are
			// passed as null.
			if (firstname != null || lastname != null || birthday != null || gender != null) {
				sharedWorker.updateMy(firstname, lastname, birthday, gender);
			}
			}

			((ActivityCreatePlan)getActivity()).openNextPage();
		}
	}
}
