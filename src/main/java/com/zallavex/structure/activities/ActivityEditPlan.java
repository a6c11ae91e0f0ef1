/*
 * Holds the plan choices on screen and applies them to the shared plan request only on UPDATE
 * PLAN. onCreate saves the request as it was, fills the spinners from it and registers for the
 * preview's success and failure broadcasts. updatePlan writes the choices and asks SharedWorker
 * for a preview, and the receivers then close the screen or report the failure. Cancel and back
 * put the saved values back before closing, so nothing done here survives a cancel.
 */
package com.zallavex.structure.activities;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.library.DateUtility;
import com.zallavex.library.LoadingSpinnerManager;
import com.zallavex.library.UIUtils;
import com.zallavex.structure.model.PlanRequestModel;
import com.zallavex.structure.model.SharedWorker;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Date;

/**
 * Opened by ActivityPreviewPlan (request code 10) to change the plan request behind the preview:
 * runs per week, training intensity, the day of the long run, a shift of the run days by up to
 * three days either way and, for a race plan, the race date. UPDATE PLAN writes the choices into
 * the shared plan request and asks for a new preview; when kNotification_getPlanPreviewDidFinish
 * arrives the screen closes with RESULT_PLAN_UPDATED, and the preview shows the new plan.
 * Leaving without an update closes with RESULT_OK, which ActivityPreviewPlan answers by putting
 * back the plan and request it saved before opening this screen.
 */
public class ActivityEditPlan extends FragmentActivity {

	/** The result of an update: ActivityPreviewPlan keeps the new preview plan and request. */
	public static final int RESULT_PLAN_UPDATED = RESULT_FIRST_USER;

	/**
	 * Spinner positions index this array directly: position 1 means 3 runs.
	 */
	private static final int[] RUNS_PER_WEEK = {2, 3, 4};
	private static final int MAX_SHIFT_DAYS = 3;

	private SharedWorker sharedWorker;
	/**
	 * The request object shared with the rest of the app; edits land on it in place.
	 */
	private PlanRequestModel planRequestModel;

	/**
	 * The request as it was when the screen opened, put back when the user leaves without a new
	 * preview.
	 */
	private PlanRequestModel originalPlanRequestModel;

	// The choices on screen; they reach the plan request only on UPDATE PLAN.
	private int shift;
	private Date raceDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The action bar feature has to be requested before setContentView; the layout draws its
		// own navigation.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		setContentView(R.layout.activity_edit_plan);

		// Always null in a new activity; it is taken from the application object.
		if (sharedWorker == null) {
			sharedWorker = ((MAApplication) getApplicationContext()).sharedWorker;
		}
		planRequestModel = sharedWorker.planRequestModel();
		// Built before any edit, so cancelAndClose can put these values back.
		originalPlanRequestModel = new PlanRequestModel(planRequestModel);

		// The receivers are registered before the UI exists, so no update can start without them.
		registerReceivers();
		initializeGUIElements();
	}

	@Override
	public void onDestroy() {
		// Both receivers are removed here, so a broadcast that comes after the screen is gone
		// reaches neither.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(previewPlanSucceedReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(previewPlanFailedReceiver);

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		cancelAndClose();
	}

	private void initializeGUIElements() {
		// Runs per week
		ArrayList<String> runsEntries = new ArrayList<String>();
		// Defaults to the last entry, 4 runs, when numOfRuns is none of 2, 3 or 4; for example, 3
		// runs selects position 1.
		int runsSelection = RUNS_PER_WEEK.length - 1;
		for (int i = 0; i < RUNS_PER_WEEK.length; i++) {
			runsEntries.add("" + RUNS_PER_WEEK[i]);
			if (RUNS_PER_WEEK[i] == planRequestModel.numOfRuns) {
				runsSelection = i;
			}
		}
		Spinner runsSpinner = (Spinner) findViewById(R.id.edit_plan_runs_spinner);
		runsSpinner.setAdapter(createSpinnerAdapter(runsEntries));
		runsSpinner.setSelection(runsSelection);

		// Intensity: the entries follow TrainingIntensity without its Nil value.
		ArrayList<String> intensityEntries = new ArrayList<String>();
		for (String entry : getResources().getStringArray(R.array.edit_plan_intensity_entries)) {
			intensityEntries.add(entry);
		}
		Spinner intensitySpinner = (Spinner) findViewById(R.id.edit_plan_intensity_spinner);
		intensitySpinner.setAdapter(createSpinnerAdapter(intensityEntries));
		if (planRequestModel.intensity == null || planRequestModel.intensity == PlanRequestModel.TrainingIntensity.kTrainingIntensity_Nil) {
			// The position is the ordinal minus one because Nil has no entry, and null or Nil
			// selects Promising; for example, an intensity with ordinal 2 sits at position 1, and
			// updatePlan adds the 1 back.
			intensitySpinner.setSelection(PlanRequestModel.TrainingIntensity.kTrainingIntensity_Promising.ordinal() - 1);
		} else {
			intensitySpinner.setSelection(planRequestModel.intensity.ordinal() - 1);
		}

		// Long run day: LongRunDayOfWeek runs from Sunday (0) to Saturday (6), as the localized
		// weekday names do from index 1.
		ArrayList<String> dayEntries = new ArrayList<String>();
		// getWeekdays leaves index 0 empty and puts Sunday at 1, hence the loop from 1 to 7.
		String[] weekdays = new DateFormatSymbols().getWeekdays();
		for (int i = 1; i <= 7; i++) {
			dayEntries.add(weekdays[i]);
		}
		Spinner longRunDaySpinner = (Spinner) findViewById(R.id.edit_plan_long_run_day_spinner);
		longRunDaySpinner.setAdapter(createSpinnerAdapter(dayEntries));
		if (planRequestModel.longRunDayOfWeek == null || planRequestModel.longRunDayOfWeek == PlanRequestModel.LongRunDayOfWeek.kLongRunDayOfWeek_Nil) {
			// Null or Nil falls back to Sunday; otherwise the ordinal is used as the position
			// unchanged.
			longRunDaySpinner.setSelection(PlanRequestModel.LongRunDayOfWeek.kLongRunDayOfWeek_Sunday.ordinal());
		} else {
			longRunDaySpinner.setSelection(planRequestModel.longRunDayOfWeek.ordinal());
		}

		// Shift of the run days
		shift = planRequestModel.shift;
		findViewById(R.id.edit_plan_shift_backward).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shift--;
				showShift();
			}
		});
		findViewById(R.id.edit_plan_shift_forward).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shift++;
				showShift();
			}
		});
		showShift();

		// Race date, only for a race; other plans end on the date the wizard computed.
		raceDate = planRequestModel.raceDate;
		if (planRequestModel.trainingReason == PlanRequestModel.TrainingReason.kTrainingReason_ForRace) {
			findViewById(R.id.edit_plan_race_date_line).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.edit_plan_race_date)).setText(DateUtility.localizedStringFromDate(raceDate));
			findViewById(R.id.edit_plan_race_date).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showRaceDatePicker();
				}
			});
		} else {
			// For other reasons the line is hidden, and raceDate stays as the request had it.
			findViewById(R.id.edit_plan_race_date_line).setVisibility(View.GONE);
		}

		findViewById(R.id.edit_plan_cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelAndClose();
			}
		});

		((Button) findViewById(R.id.edit_plan_update_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updatePlan();
			}
		});
	}

	private ArrayAdapter<String> createSpinnerAdapter(ArrayList<String> entries) {
		// Every spinner here uses the platform's simple item and dropdown layouts.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, entries);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	/**
	 * Shows the shift as a signed number of days and disables the button that would pass the
	 * limit of three days.
	 */
	private void showShift() {
		// Example: 2 shows "+2", -1 shows "-1", and 0 shows "0".
		String shiftString = (shift > 0) ? "+" + shift : "" + shift;
		((TextView) findViewById(R.id.edit_plan_shift_value)).setText(String.format(getResources().getString(R.string.edit_plan_xxx_days), shiftString));
		// At -3 the backward button is disabled, and at 3 the forward one is.
		findViewById(R.id.edit_plan_shift_backward).setEnabled(shift > -MAX_SHIFT_DAYS);
		findViewById(R.id.edit_plan_shift_forward).setEnabled(shift < MAX_SHIFT_DAYS);
	}

	/**
	 * The same picker as the wizard's race date step: it opens on the current race date and
	 * allows nothing before the earliest date for an experienced runner.
	 */
	private void showRaceDatePicker() {
		Date minDate = planRequestModel.minimumDateForExperience(sharedWorker);

		// The fields are read by formatting in the default time zone; for example, a March date
		// gives "03" for MM, hence month 2.
		int year = Integer.parseInt(DateUtility.stringFromDate(raceDate, "yyyy"));
		// DatePickerDialog months are zero-based.
		int month = Integer.parseInt(DateUtility.stringFromDate(raceDate, "MM")) - 1;
		int day = Integer.parseInt(DateUtility.stringFromDate(raceDate, "dd"));

		DatePickerDialog dlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Builds a new Date at midnight of the picked day; for example, month index 0 and
				// day 9 give "year-1-9".
				raceDate = DateUtility.dateFromString(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth, "y-M-d");
				((TextView) findViewById(R.id.edit_plan_race_date)).setText(DateUtility.localizedStringFromDate(raceDate));
			}
		}, year, month, day);
		// With no minimum date, every date is allowed.
		if (minDate != null) {
			dlg.getDatePicker().setMinDate(minDate.getTime());
		}
		// Keeps the picker's fields from taking focus, so no keyboard opens over the dialog.
		dlg.getDatePicker().setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		dlg.show();
	}

	/**
	 * Writes the choices into the shared plan request and asks for a new preview; the receivers
	 * below take the answer.
	 */
	private void updatePlan() {
		// Positions map back the way initializeGUIElements mapped them: runs by index, intensity
		// with 1 added for Nil, and weekday by ordinal.
		planRequestModel.numOfRuns = RUNS_PER_WEEK[((Spinner) findViewById(R.id.edit_plan_runs_spinner)).getSelectedItemPosition()];
		planRequestModel.intensity = PlanRequestModel.TrainingIntensity.values()[((Spinner) findViewById(R.id.edit_plan_intensity_spinner)).getSelectedItemPosition() + 1];
		planRequestModel.longRunDayOfWeek = PlanRequestModel.LongRunDayOfWeek.values()[((Spinner) findViewById(R.id.edit_plan_long_run_day_spinner)).getSelectedItemPosition()];
		planRequestModel.shift = shift;
		// A race date picked here is one the user chose, no longer "someday".
		if (raceDate != planRequestModel.raceDate) {
			planRequestModel.raceDate = raceDate;
			planRequestModel.isSomedaySpecified = false;
		}

		// The spinner stays up until one of the two receivers closes it.
		LoadingSpinnerManager.sharedInstance().showSpinner(this);
		// The answer arrives only as a local broadcast, which the receivers registered in onCreate
		// take.
		sharedWorker.getPlanPreview();
	}

	private void cancelAndClose() {
		// Puts the values saved in onCreate back on the shared request before closing.
		planRequestModel.copyFromPlanRequestModel(originalPlanRequestModel);
		setResult(RESULT_OK);
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	private void registerReceivers() {
		LocalBroadcastManager.getInstance(this).registerReceiver(previewPlanSucceedReceiver, new IntentFilter("kNotification_getPlanPreviewDidFinish"));
		LocalBroadcastManager.getInstance(this).registerReceiver(previewPlanFailedReceiver, new IntentFilter("kErrorNotification_getPlanPreview"));
	}

	private BroadcastReceiver previewPlanSucceedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each receiver closes the spinner that updatePlan showed.
			LoadingSpinnerManager.sharedInstance().closeSpinner();
			ActivityEditPlan.this.setResult(RESULT_PLAN_UPDATED);
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	};

	/**
	 * The screen stays open with the user's choices, so they can try again or cancel.
	 */
	private BroadcastReceiver previewPlanFailedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LoadingSpinnerManager.sharedInstance().closeSpinner();
			UIUtils.showAlertWithOkButton(ActivityEditPlan.this, getResources().getString(R.string.edit_plan_preview_failed), null, null);
		}
	};
}
