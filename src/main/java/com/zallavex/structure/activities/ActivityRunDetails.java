/*
 * Shows the day held in sharedWorker.currentDayForRun as either a rest day or a run with target
 * pace and time. It offers logging or running depending on how that day's date compares with
 * today. configureGUIValues runs once from onCreate and sets every view's visibility and text. The
 * logging actions open ActivityLogARun, handing over a prefilled run through DeliveryBox under a
 * generated key, or ActivityLogARest. "Run now" only finishes with RESULT_OK, and the caller
 * decides what follows.
 */
package com.zallavex.structure.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.library.DateUtility;
import com.zallavex.structure.model.MADay;
import com.zallavex.structure.model.MAMenu;
import com.zallavex.structure.model.MAPlan;
import com.zallavex.structure.model.MARun;
import com.zallavex.structure.model.SharedWorker;
import com.zallavex.structure.utility.Constants;
import com.zallavex.structure.utility.DeliveryBox;

import java.util.ArrayList;
import java.util.Date;

public class ActivityRunDetails extends FragmentActivity {

	private SharedWorker sharedWorker;
	private MAPlan plan;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The action bar feature has to be requested before setContentView; it is then hidden so
		// the layout supplies its own navigation.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
        setContentView(R.layout.activity_run_details);
        
        if (this.sharedWorker == null) {
        	if (this.sharedWorker == null)
        		this.sharedWorker = ((MAApplication)getApplicationContext()).sharedWorker;
        }
        
        initializeValues();
	}

	@Override
    public void onDestroy() {
    	super.onDestroy();
    }
	
	public void onNavLeft(View view) {
		onBackPressed();
	}
	
	private void closePage() {
		finish();
		this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
    public void onBackPressed() {		
		closePage();
    }

	/**
	 * Rest days get a dialog offering both loggers; run days go straight to the run logger.
	 */
	public void onLogManually(View view) {
		MADay day = this.sharedWorker.currentDayForRun;
		boolean isOpenLogRest = false;
		// A day counts as a rest day when its phase is "none", it has no menu code, or its menu
		// code is "R"; such a day offers both run and rest logging. As in configureGUIValues,
		// a null day counts as a rest day.
		if(day == null || day.phaseCode.equals("none") || day.menuCode == null || day.menuCode.equals("R")) {
			isOpenLogRest = true;
		}
		
		if(isOpenLogRest) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setItems(new String[] {
				getResources().getString(R.string.Log_a_Run),
				getResources().getString(R.string.Log_a_Rest)},
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the index into the items array: 0 is "Log a Run", and any other
					// value opens the rest logger.
					if (which == 0)
						ActivityRunDetails.this.openLogRun();
					else
						ActivityRunDetails.this.openLogRest();
				}
			});
			
			builder.show();
		} else {
			openLogRun();
		}
	}
	
	private void initializeValues() {
		configureGUIValues();
	}
	
	private void openLogRun() {
		MARun run = new MARun();
		MADay day = this.sharedWorker.currentDayForRun;
		// With no day, the run is dated now and keeps MARun's default distance; time and pace are
		// zeroed so the logger starts empty.
		run.date = day != null ? day.date : new Date();
		if (day != null)
			run.distanceInMeters = day.distanceInMeters;
		run.timeInSeconds = 0;
		run.paceInSecondsPerKm = 0;
		
		Intent intent = new Intent(this, ActivityLogARun.class);
		// The key is "run" followed by the current millisecond count, and the receiving activity
		// looks the run up in DeliveryBox through the "run" extra.
		String arrUUID = "run" + new Date().getTime();
        DeliveryBox.getInstance().push(arrUUID, run);
        
        intent.putExtra("run", arrUUID);
        intent.putExtra("trigger", Constants.LogARunTrigger.kLogARun_FromRun);
        
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	private void openLogRest() {
		Intent intent = new Intent(this, ActivityLogARest.class);
		intent.putExtra("trigger", Constants.LogARestTrigger.kLogARest_FromRun);
		startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	private void configureGUIValues() {
		boolean isRest = false;
		MADay day =this.sharedWorker.currentDayForRun;
		// Same rest test as onLogManually, so both the rest layout and the two-choice logging
		// dialog appear for exactly the same days.
		if(day == null || day.phaseCode.equals("none") || day.menuCode == null || day.menuCode.equals("R"))
			isRest = true;
		
		if(isRest) {
			((LinearLayout)findViewById(R.id.linearlayout_for_rest)).setVisibility(View.VISIBLE);
			((LinearLayout)findViewById(R.id.linearlayout_for_run)).setVisibility(View.GONE);
			((Button)findViewById(R.id.button_run_now)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.textview_run_title)).setText(getResources().getString(R.string.Rest));
			
			// The rest description shows only when the day's menu code is found in the plan's
			// menus; otherwise the view is hidden.
			MAMenu menu = null;
			if(day != null && day.menuCode != null)
				if(this.sharedWorker.plan != null && this.sharedWorker.plan.menus != null)
					menu = this.sharedWorker.plan.menus.get(day.menuCode);
			
			if(menu != null) {
				((TextView)findViewById(R.id.textview_description_for_rest)).setText(menu.description);
				((TextView)findViewById(R.id.textview_description_for_rest)).setVisibility(View.VISIBLE);
			} else {
				((TextView)findViewById(R.id.textview_description_for_rest)).setVisibility(View.GONE);
			}
		} else {
			((LinearLayout)findViewById(R.id.linearlayout_for_rest)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.linearlayout_for_run)).setVisibility(View.VISIBLE);
			
			// This branch runs only for a non-null day, since a null day counts as rest. Menu code
			// "F/C" selects the two-line fast/conf layout; every other code uses the one-line
			// rows, and each case hides the other's rows.
			boolean isCombined = false;
			if("F/C".equals(day.menuCode))
				isCombined = true;
			if(isCombined) {
				((LinearLayout)findViewById(R.id.linearlayout_target_pace_oneline)).setVisibility(View.GONE);
				((LinearLayout)findViewById(R.id.linearlayout_target_time_oneline)).setVisibility(View.GONE);
			} else {
				((LinearLayout)findViewById(R.id.linearlayout_target_pace_twoline)).setVisibility(View.GONE);
				((LinearLayout)findViewById(R.id.linearlayout_target_time_twoline)).setVisibility(View.GONE);
			}
			
			String titleString = "";
			String descriptionString = "";
			
			String paceString = "";
			String paceString_fast = "";
			String paceString_conf = "";
			
			String timeString = "";
			String timeString_fast = "";
			String timeString_conf = "";
			
			boolean isPaceInDescription = false;
			
			titleString = this.sharedWorker.getDistanceString(day.distanceInMeters, isCombined, false);
			
			MAMenu menu = null;
			if(this.sharedWorker.plan != null && this.sharedWorker.plan.menus != null)
				menu = this.sharedWorker.plan.menus.get(day.menuCode);

			if(menu != null) {
				titleString += " " + menu.shortName;
			}
			
			// The number of paces picks the format. One pace gives a single pace and a time over
			// the whole distance. Two give a range. Four give a fast range over plan.fastDistance
			// and a conf range over the rest, e.g. 10000 m with fastDistance 3000 gives fast times
			// over 3000 m and conf over 7000 m. Any other count leaves the strings empty.
			ArrayList<Integer> paces = day.paces;
			if(paces != null) {
				int pCount = paces.size();
				if(pCount == 1) {
					double paceInSecondsPerKm = paces.get(0);
					paceString = sharedWorker.getPaceString(paceInSecondsPerKm, true, false);
					timeString = this.sharedWorker.getTargetTimeString(paceInSecondsPerKm, day.distanceInMeters);
				} else if(pCount == 2) {
					double paceInSecondsPerKm1 = paces.get(0);
					double paceInSecondsPerKm2 = paces.get(1);
					paceString = this.sharedWorker.getPaceStringFrom(paceInSecondsPerKm1, paceInSecondsPerKm2, true, false);
					timeString = this.sharedWorker.getTargetTimeString(paceInSecondsPerKm1, paceInSecondsPerKm2, day.distanceInMeters);
				} else if(pCount == 4) {
					isPaceInDescription = true;

					double paceInSecondsPerKm1 = paces.get(0);
					double paceInSecondsPerKm2 = paces.get(1);
					double paceInSecondsPerKm3 = paces.get(2);
					double paceInSecondsPerKm4 = paces.get(3);
					paceString = this.sharedWorker.getPaceStringFrom(paceInSecondsPerKm1, paceInSecondsPerKm2, paceInSecondsPerKm3, paceInSecondsPerKm4, true, false);
					
					paceString_fast = this.sharedWorker.getPaceStringFrom(paceInSecondsPerKm1, paceInSecondsPerKm2, true, false);
					paceString_conf = this.sharedWorker.getPaceStringFrom(paceInSecondsPerKm3, paceInSecondsPerKm4, true, false);
					// With four paces, sharedWorker.plan is read without the null check used for
					// the menu lookup, so a plan must be present.
					timeString_fast = this.sharedWorker.getTargetTimeString(paceInSecondsPerKm1, paceInSecondsPerKm2, this.sharedWorker.plan.fastDistance);
					timeString_conf = this.sharedWorker.getTargetTimeString(paceInSecondsPerKm3, paceInSecondsPerKm4, day.distanceInMeters - this.sharedWorker.plan.fastDistance);
				}
			}
			
			// Only the four-pace case puts the full pace string above the menu description;
			// otherwise the description is the menu text alone, or empty.
			if(isPaceInDescription) {
				if(menu != null) {
					descriptionString = paceString + "\n" + menu.description;
				} else {
					descriptionString = paceString;
				}
			} else {
				if(menu != null) {
					descriptionString = menu.description;
				}
			}
			
			(((TextView)findViewById(R.id.textview_description_for_run))).setVisibility(View.VISIBLE);
			// An empty description hides the view, so no blank line is left under the title.
			if(!"".equals(descriptionString)) {
				((TextView)findViewById(R.id.textview_description_for_run)).setText(descriptionString);
				((TextView)findViewById(R.id.textview_description_for_run)).setVisibility(View.VISIBLE);
			} else {
				((TextView)findViewById(R.id.textview_description_for_run)).setVisibility(View.GONE);
			}
			((TextView)findViewById(R.id.textview_run_title)).setText(titleString);
			
			// Text goes only into the rows left visible by the isCombined choice above.
			if(!isCombined) {
				((TextView)findViewById(R.id.textview_target_pace_1)).setText(paceString);
				((TextView)findViewById(R.id.textview_target_time_1)).setText(timeString);
			} else {
				((TextView)findViewById(R.id.textview_target_pace_fast)).setText(paceString_fast);
				((TextView)findViewById(R.id.textview_target_pace_conf)).setText(paceString_conf);
				
				((TextView)findViewById(R.id.textview_target_time_fast)).setText(timeString_fast);
				((TextView)findViewById(R.id.textview_target_time_conf)).setText(timeString_conf);
			}
		}
		
		// Both today and the day's date are cut to yyyy-MM-dd and pinned to 08:00, so the
		// comparison ignores time of day: a day dated 06:00 today and a now of 14:30 both become
		// today at 08:00 and compare equal.
		Date tDate = new Date();
	    String todayString = DateUtility.stringFromDate(tDate, "yyyy-MM-dd") + " 08:00";

		Date todayComparingDate = DateUtility.dateFromString(todayString, "yyyy-MM-dd HH:mm");
		// With no day, today's date is used, so the dates compare equal and the past and future
		// branches, which read day.date, are never reached with a null day.
		String dayDateString = DateUtility.stringFromDate(day != null ? day.date : tDate, "yyyy-MM-dd") + " 08:00";
		Date dayDateComparingDate = DateUtility.dateFromString(dayDateString, "yyyy-MM-dd HH:mm");
		
		// Past day: only manual logging is offered, and the date is shown in black.
		if(todayComparingDate.getTime() > dayDateComparingDate.getTime()) {
			((FrameLayout)findViewById(R.id.log_manually)).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.button_run_now)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.textview_date)).setText(DateUtility.localizedStringFromDate(day.date));
			((TextView)findViewById(R.id.textview_date)).setTextColor(Color.BLACK);
		} else if(todayComparingDate.getTime() == dayDateComparingDate.getTime()) {
			((FrameLayout)findViewById(R.id.log_manually)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.textview_date)).setText(getResources().getString(R.string.Today));
			((TextView)findViewById(R.id.textview_date)).setTextColor(Color.parseColor("#0DABF3"));
			
			if(isRest) {
				((Button)findViewById(R.id.button_run_now)).setVisibility(View.GONE);
				((Button)findViewById(R.id.button_log_as_a_rest)).setVisibility(View.GONE);
			} else {
				((Button)findViewById(R.id.button_run_now)).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.button_log_as_a_rest)).setVisibility(View.VISIBLE);
			}
		} else {
			((FrameLayout)findViewById(R.id.log_manually)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.textview_date)).setText(DateUtility.localizedStringFromDate(day.date));
			((TextView)findViewById(R.id.textview_date)).setTextColor(Color.BLACK);
			((Button)findViewById(R.id.button_run_now)).setVisibility(View.GONE);
			((Button)findViewById(R.id.button_log_as_a_rest)).setVisibility(View.GONE);
		}
	}
	
	/**
	 * RESULT_OK tells the caller to start the run; this activity itself starts nothing.
	 */
	public void onRunNow(View view) {
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Opens the rest logger directly, even on a run day, without the choice dialog.
	 */
	public void onLogAsRest(View view) {
		openLogRest();
	}
}
