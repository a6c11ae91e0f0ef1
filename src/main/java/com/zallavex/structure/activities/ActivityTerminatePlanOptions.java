/*
 * Screen where the user picks a reason for ending their plan. The Terminate button stays disabled
 * until a radio option is checked. onTerminate turns the checked id into a reason string, shows a
 * spinner and asks the shared worker to end the plan. The result comes back as a local broadcast:
 * success closes the screen, and failure only closes the spinner. Receivers are registered in
 * onCreate and unregistered in onDestroy.
 */
package com.zallavex.structure.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.library.LoadingSpinnerManager;
import com.zallavex.structure.model.SharedWorker;
import com.zallavex.structure.utility.GtmUtils;

public class ActivityTerminatePlanOptions extends Activity {
	public static final String TAG = "ActivityTerminatePlanOptions";

	private SharedWorker sharedWorker;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature has to come before setContentView, or the window rejects it.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		setContentView(R.layout.activity_terminate_plan_options);

		// Registered before any request can be sent, so no result broadcast is missed.
		registerReceivers();

		MAApplication applicaiton = (MAApplication)getApplicationContext();
		if (sharedWorker == null && sharedWorker == null) {
			sharedWorker = applicaiton.sharedWorker;
		}

		Button btnTerminate = (Button) findViewById(R.id.terminate_button);
		// Starts disabled. The listener below enables it on the first checked change, and it stays
		// enabled from then on.
		btnTerminate.setEnabled(false);
		RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radiogroup_reason);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Button btn = (Button)findViewById(R.id.terminate_button);
				btn.setEnabled(true);
			}
		});

		// Records an analytics event for opening this screen.
		GtmUtils.pushOpenScreenEvent(this, "Terminate Plan");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceivers();
	}

	// NOTIFICATION BROADCAST RECEIVER
	private void registerReceivers() {
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverPlanTerminated, new IntentFilter("kNotification_PlanTerminated"));
		LocalBroadcastManager.getInstance(this).registerReceiver(receiverPlanTerminateFailed, new IntentFilter("kErrorNotification_terminatePlan"));
	}

	private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverPlanTerminated);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverPlanTerminateFailed);
	}

	/**
	 * Success: closes the spinner and leaves with the same slide animation as onBack.
	 */
	private BroadcastReceiver receiverPlanTerminated = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LoadingSpinnerManager.sharedInstance().closeSpinner();
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	};

	/**
	 * Failure: only the spinner closes. The screen stays open and the user can try again.
	 */
	private BroadcastReceiver receiverPlanTerminateFailed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LoadingSpinnerManager.sharedInstance().closeSpinner();
		}
	};

	// UI ACTIONS
	public void onBack(View v) {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	public void onTerminate(View v) {
		RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radiogroup_reason);

		// -1 means no option is checked, so nothing is sent.
		if(radioGroup.getCheckedRadioButtonId() != -1){

			processTerminatePlan();
		}
	}

	private void processTerminatePlan() {
		RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radiogroup_reason);
		int mSelectedItem = radioGroup.getCheckedRadioButtonId();
		// Example: radiobutton_option_3 gives "too_hard". Any checked id outside the four options
		// gives "other".
		String reason = "";
		if (mSelectedItem == R.id.radiobutton_option_1) {
			reason = "too_easy";
		}
		else if (mSelectedItem == R.id.radiobutton_option_2) {
			reason = "too_busy";
		}
		else if (mSelectedItem == R.id.radiobutton_option_3) {
			reason = "too_hard";
		}
		else if (mSelectedItem == R.id.radiobutton_option_4) {
			reason = "changed_goal";
		}
		else {
			reason = "other";
		}

		// The spinner is closed only by one of the two broadcast receivers, so it stays up until
		// the worker reports back.
		LoadingSpinnerManager.sharedInstance().showSpinner(this);
		sharedWorker.terminatePlan(reason, "");
	}
}
