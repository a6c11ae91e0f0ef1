/*
 * Runs the screen for logging a rest day, where the user picks a date and a reason and sees the
 * training planned for that date. onCreate reads the stored preferences and builds a result
 * receiver on the main looper, and onCreateView wires the views and the custom action bar.
 * Pressing Done calls uploadRest. A logged-in, online user is sent through LoggingRunService, and
 * every other case goes to addRestToDB. onReceiveResult handles the replies from the services.
 * After a successful upload it starts an activity fetch, and after a failure it falls back to
 * local storage. mCheckedId and the text of mRunDate are shared state, read by both the upload and
 * the local-save paths.
 */
package com.telvedex.myasics.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.telvedex.data.objects.LapsProfile;
import com.telvedex.data.objects.PlanProfile;
import com.telvedex.data.objects.RunProfile;
import com.telvedex.myasics.R;
import com.telvedex.myasics.helper.LapsAsicsHelper;
import com.telvedex.myasics.helper.PlanHelper;
import com.telvedex.myasics.helper.RunAsicsHelper;
import com.telvedex.myasics.service.AsicsService;
import com.telvedex.myasics.service.LoggingRunService;
import com.telvedex.myasics.utils.DefaultResultReceiver;
import com.telvedex.myasics.utils.Utility;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Locale;

/**
 * The LogARestFragment is used for logging why the user was unable to train.  It
 * consists of a screen to set a reason, a date, and to show the planned training
 * for that date (when applicable).
 */
public class LogARestFragment extends BaseFragment 
		implements View.OnClickListener, DefaultResultReceiver.Callbacks, 
		View.OnKeyListener {

	// TAG used for log messages.
	private static final String LOG_TAG = LogARestFragment.class.getSimpleName();
	
	// Views.
	private Button mRunDate;
	private Button mRunRestButton;
	private TextView mPlanMessage;
	private TextView mPlanPace;
	private TextView mPlannedLabel;
	private TextView mRestReasonHeader;	// Header for rest reason/why training has been missed.
	private TextView mDateHeader;
	private LinearLayout mPlannedLayout;
 	
	/**
	 * Link of the plan found for the selected date in setPlanText; it stays empty when no plan is
	 * found.
	 */
	private String mPlanLink = "";
	/**
	 * Plan summary: the phase name plus distance divided by 1000, the outside-training label, or
	 * empty for a rest entry.
	 */
	private String mPlanText = "";
 	
 	private Typeface condensedItalic;
 	private Typeface condensed;
 	private Typeface stdBold;
 	private Typeface roman;

	private SharedPreferences mPrefs;
	
	/**
	 * True when the stored units string contains "k", so "km" gives true and "mi" gives false; it
	 * picks the units for distance and pace in setPlanText.
	 */
	private Boolean isDistKM = true;
	/**
	 * Cached once in onCreate; it decides whether the plan section is shown and whether picking a
	 * date refreshes it, while uploadRest reads the preference again.
	 */
	private Boolean isLoggedIn = true;
	
	/**
	 * Sent inside each service intent so that service results reach onReceiveResult on the main
	 * thread.
	 */
	private DefaultResultReceiver resultReceiver;
	 
	// Selected rest reason.
	private int mCheckedId;
	
	/**
	 * Created in onCreateView, shown in uploadRest and before the activity fetch, and dismissed in
	 * onReceiveResult or addRestToDB.
	 */
	private ProgressDialog mProgressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);	
		mAnalyticsTag = LOG_TAG;
		setHasOptionsMenu(true);
		mPrefs = getSherlockActivity().getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);
		String tempKmMiles = mPrefs.getString("PREFS_DISTANCE_UNITS", "km");
		isDistKM = tempKmMiles.contains("k");
		isLoggedIn = mPrefs.getBoolean("PREFS_IS_LOGGED_IN", false);
		
		// need a resultReceiver to receive callback of work once Service complete
		resultReceiver = new DefaultResultReceiver(new Handler(getSherlockActivity().getMainLooper()));
		// Registers this fragment as the Callbacks target, so results passed to the receiver
		// arrive in onReceiveResult.
		resultReceiver.setReceiver(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_log_a_rest, null);
		
		condensedItalic = Typeface.createFromAsset(getSherlockActivity().getAssets(), String.valueOf(getString(R.string.fonts_condensedItalic)));
		condensed = Typeface.createFromAsset(getSherlockActivity().getAssets(), String.valueOf(getString(R.string.fonts_condensedHelvetica)));
		stdBold = Typeface.createFromAsset(getSherlockActivity().getAssets(), String.valueOf(getString(R.string.fonts_condensedstdBold)));
		roman = Typeface.createFromAsset(getSherlockActivity().getAssets(), String.valueOf(getString(R.string.fonts_Roman_TStd)));
		
		mPlannedLayout = (LinearLayout) root.findViewById(R.id.log_rest_plan_layout);
		mPlanMessage = (TextView) root.findViewById(R.id.log_rest_plan_text);
		mPlanPace = (TextView) root.findViewById(R.id.log_rest_plan_km);
		mDateHeader = (TextView) root.findViewById(R.id.log_rest_plan_date_header);
		mRestReasonHeader = (TextView) root.findViewById(R.id.log_rest_plan_reason_header);
		mPlannedLabel = (TextView) root.findViewById(R.id.log_rest_plan_planned);
		mRunDate = (Button) root.findViewById(R.id.log_rest_date);
		mRunRestButton = (Button) root.findViewById(R.id.log_rest_reason);
				
		mPlanPace.setTypeface(roman);
		mPlanMessage.setTypeface(condensedItalic);
		mDateHeader.setTypeface(stdBold);
		mRestReasonHeader.setTypeface(stdBold);
		
		// For users not logged in, do not show this layout/message
		if (!isLoggedIn) {
			mPlannedLayout.setVisibility(View.GONE);
		} else {
			String planMessage = mPrefs.getString("PREFS_CURRENT_PLAN_MESSAGE_NAME", "");
			String planPace = mPrefs.getString("PREFS_CURRENT_PLAN_PACE", "");
			// String.replaceAll treats the not-available text as a regular expression and removes
			// each match from the stored message.
			if (planMessage.length() > 0) {
				mPlanMessage.setText(planMessage
						.replaceAll(getString(R.string.generic_notAvailableShort), ""));
			}
			// The pace is hidden only when it equals the not-available text exactly.
			if (! planPace.equals(getString(R.string.generic_notAvailableShort))) {
				mPlanPace.setText(planPace);
				
			} else {
				mPlanPace.setText("");
			}
			
			// Until a date is picked, the label describes today's plan.
			mPlanText = Utility.getDateForPlanLabel(getSherlockActivity().getApplicationContext());
			mPlannedLabel.setText(getString(R.string.log_run_planned) + 
					" " + mPlanText);
		}
		
		// Sets up the buttons with required info.
		mRunDate.setText(Utility.getTodaysDate(getSherlockActivity().getApplicationContext()));
		mRunDate.setTypeface(stdBold);
		mRunDate.setTextColor(getResources().getColor(R.color.light_blue_text));
		// The default reason is rest, so pressing Done without opening the reason dialog still
		// sends a valid reason id to Utility.getRestReason.
		mCheckedId = R.id.dialog_log_rest_reason_rest;
		mRunRestButton.setTypeface(stdBold);
		mRunRestButton.setTextColor(getResources().getColor(R.color.light_blue_text));
		
		// Sets OnClickListeners for the buttons.
		mRunDate.setOnClickListener(this);
		mRunRestButton.setOnClickListener(this);
		
		
		// Set up custom action bar
		View customActionBarView = inflater.inflate(R.layout.actionbar_custom_view_discard, null);
		
		// Both action bar buttons send their clicks to onClick, which tells them apart by view id.
		customActionBarView.findViewById(R.id.actionbar_discard).setOnClickListener(this);
		customActionBarView.findViewById(R.id.actionbar_done).setOnClickListener(this);
		
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		// The mask covers home, title and custom, and only custom is set, so the home icon and
		// title are hidden.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, 
					ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(customActionBarView, 
				new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		
		mProgressDialog = new ProgressDialog(getSherlockActivity());
		
		// The root must be focusable and focused to receive key events, otherwise onKey never sees
		// Back.
		root.setOnKeyListener(this);
		root.setFocusableInTouchMode(true);
		root.requestFocus();
		
		return root;
	}
	
	private void uploadRest() {
		mProgressDialog.setMessage(getSherlockActivity().getString(R.string.progress_start));
		mProgressDialog.show();
		
		// The local variable shadows the field, so a login change since onCreate is still seen
		// here.
		boolean isLoggedIn = mPrefs.getBoolean("PREFS_IS_LOGGED_IN", false);
		boolean isConnected = Utility.isInternetConnected(getSherlockActivity());
		
		if (isLoggedIn && isConnected) {
			// if user is logged in and online, log the rest through the service
			
			// 1. build intent and fire up service
			String date = Utility.getRunDate(getSherlockActivity(), mRunDate.getText().toString());
			String reason = Utility.getRestReason(getSherlockActivity(), mCheckedId);
			
			Intent intent = new Intent(getSherlockActivity(), LoggingRunService.class);
			intent.setAction("ACTION_LOGGING_REST");
			intent.putExtra("date", date);
			intent.putExtra("rest_reason", reason);
			
			// onReceiveResult compares resultCode with 201 to decide whether to start the activity
			// fetch after this upload.
			intent.putExtra("EXTRA_REQUEST_CODE", 201);
			intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
			
			getSherlockActivity().startService(intent);
			
		} else {
			
			// A logged-out user who is online gets no toast and is saved locally without a
			// message.
			if (!isConnected) {
				Toast.makeText(getSherlockActivity(), R.string.error_uploading_log_rest, Toast.LENGTH_LONG).show();
			}
			
			// if user not logged in or no internet connection, just add to database
			addRestToDB();
		}
	}
	
	private void addRestToDB() {
		String date = Utility.getRunDate(getSherlockActivity(), mRunDate.getText().toString());
		String reason = Utility.getRestReason(getSherlockActivity(), mCheckedId);
		
		// Create a new RunProfile to assist with database insertion of run.
		RunProfile model = new RunProfile();
		// BigInteger(130, random) is a value from 0 to 2^130-1, so base 32 gives at most 26 digits
		// (130/5) as a random local link.
		model.setRunLink(new BigInteger(130, new SecureRandom()).toString(32));
		model.setRouteMapLink("");
		model.setRestReason(reason);
		model.setRunTimeStamp(date);
		// The value 1 marks the row as a rest rather than a run; the run fields below are empty or
		// zero.
		model.setIsRest(1);
		
		// These are empty b/c we don't have them as a result of not hitting the web service.
		model.setLastRunString("");
		model.setPlanLink("");
		model.setRunDistance(0.0f);
		model.setRunPace(0.0f);
		model.setRunTotalTime("");
		// Add run to local database and grab ID for Laps entry.
		String runId = RunAsicsHelper.insertRun(getSherlockActivity(), model);
		// insertRun returns the new row id as a string, and Long.parseLong throws
		// NumberFormatException if that string is not numeric.
		long id = Long.parseLong(runId);
		model.set_id(Long.toString(id));
		
		// Laps insertion for local database.  Laps for rest are all 0.
		// NOTE: "fake" is a placeholder for lap time and lap number.
		LapsProfile lModel = new LapsProfile();
		// The lap's id is the run's row id, which ties this single zero lap to the rest entry.
		lModel.setLapID(id);
		lModel.setLapsTimeStamp(model.getRunTimeStamp());
		lModel.setLapsDistance(0.0f);
		lModel.setLapsTotalTime("fake");
		lModel.setLapsPace(0.0f);
		lModel.setLapNumber("fake");
		// The lap is stored with a sync flag of 0.
		lModel.setSync(0);
		
		LapsAsicsHelper.insertLaps(getSherlockActivity(), lModel);
			
		if(mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		
		// Closes the screen after every local save, whether it came from the offline path or from
		// a service-failure fallback.
		getSherlockActivity().finish();
		
	}
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// Any result ends the current wait; the dialog is shown again only if a follow-up fetch
		// starts.
		if(mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		
		// Activity fetch finished after the rest was logged.
		if (resultCode == 3) {
			Toast.makeText(getSherlockActivity(), R.string.log_rest_success, Toast.LENGTH_LONG).show();
			getSherlockActivity().finish();
		}
		
		
		if (resultData != null) {
			// Bundle.getInt returns 0 when the key is absent, which matches no case, so only the
			// check above can act.
			int serviceErrorResponse = resultData.getInt("SERVICE_ERROR_RESPONSE");
			
			switch (serviceErrorResponse) {
			case 1:
				// Error response 1 for the upload request (201) chains an AsicsService activity
				// fetch that reports back with code 3.
				if (resultCode == 201) {
					Intent intent = new Intent(getSherlockActivity(), AsicsService.class);
					intent.setAction("com.telvedex.myasics.ACTION_GET_ACTIVITY");
					// Specify what to do after Service executes
					intent.putExtra("EXTRA_REQUEST_CODE", 3);
					intent.putExtra("EXTRA_RESULT_RECEIVER", resultReceiver);
					mProgressDialog.show();
					getSherlockActivity().startService(intent);
				} 
				break;
				
			// logging the rest failed, keep it locally
			case 2:
				// Error responses 2 and 3 both keep the rest locally; addRestToDB then finishes
				// the activity.
				Toast.makeText(getSherlockActivity(), R.string.log_rest_failed, Toast.LENGTH_LONG).show();
				addRestToDB();
				break;
				
			case 3:
				Toast.makeText(getSherlockActivity(), R.string.log_rest_failed, Toast.LENGTH_LONG).show();
				addRestToDB();
				break;					
			}
		}
	}
	
	@Override
	public void onDialogButtonClicked(int whichButton, Utility.DIALOG_TYPE dialogType) {
		// RUN_DISTANCE_SHORT is reused as the discard confirmation; its positive button closes the
		// screen without saving.
		if (dialogType.equals(Utility.DIALOG_TYPE.RUN_DISTANCE_SHORT) && whichButton == DialogInterface.BUTTON_POSITIVE) {
			// Finish activity, since user no longer needs to log a run.
			getSherlockActivity().finish();
		}
	}
	
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// Asks for confirmation before discarding when Back is released.
	     if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)
	    		 && !event.isCanceled()) {
	    	 
	    	showTwoButtonAlertDialog(R.string.log_run_you_sure_header, 
	    			R.string.log_run_you_sure_message, 
					android.R.string.cancel,
	    	 		R.string.log_run_discard_lower, 
	    	 		Utility.DIALOG_TYPE.RUN_DISTANCE_SHORT);
	    	
	        return true;
	     }
	     return false;
	}

	@Override
	public void onClick(View v) {
		Locale currentLocale;
		Calendar c;
		DateFormat formatter;
		
		switch (v.getId()) {
		case R.id.actionbar_discard:
			showTwoButtonAlertDialog(R.string.log_run_you_sure_header, 
	    			R.string.log_run_you_sure_message, 
					R.string.cancel,
	    	 		R.string.log_run_discard_lower, 
	    	 		Utility.DIALOG_TYPE.RUN_DISTANCE_SHORT);
			break;
		case R.id.actionbar_done:
			uploadRest();
			break;
		case R.id.log_rest_date:
			// The button text is parsed with the locale's SHORT date format. On ParseException the
			// calendar keeps the current time, so the picker opens on today.
			currentLocale = this.getSherlockActivity().getResources().getConfiguration().locale;
	        c = Calendar.getInstance(currentLocale);
	        formatter = DateFormat.getDateInstance(DateFormat.SHORT, currentLocale);
	        
	        try {
				c.setTime(formatter.parse(
						mRunDate.getText().toString()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
	        
	        // Calendar.MONTH is zero-based and is passed to the picker unchanged.
	        showDatePickerDialog(Utility.DIALOG_TYPE.DATE_PICKED, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.YEAR));
			break;
		case R.id.log_rest_reason:		
			// Passes the current reason so the dialog can preselect it.
			showLogRestDialog(mCheckedId);
			break;
		}
	}
	
	// Callback from the rest reason dialog.
	@Override
	public void onLogRestRadioClicked(Utility.DIALOG_LOG_REST_TYPE restType) {
		switch (restType) {
		case REST:
			mRunRestButton.setText(R.string.log_rest_reason_rest);
			// The radio id, which Utility.getRestReason and the dialog's preselection read.
			mCheckedId = R.id.dialog_log_rest_reason_rest;
			break;
		case INJURED:
			mRunRestButton.setText(R.string.log_rest_reason_injured);
			mCheckedId = R.id.dialog_log_rest_reason_injured;
			break;
		case BUSY:
			mRunRestButton.setText(R.string.log_rest_reason_busy);
			mCheckedId = R.id.dialog_log_rest_reason_busy;
			break;
		case WEATHER:
			mRunRestButton.setText(R.string.log_rest_reason_weather);
			mCheckedId = R.id.dialog_log_rest_reason_weather;
			break;
		case BAD:
			mRunRestButton.setText(R.string.log_rest_reason_feel_bad);
			mCheckedId = R.id.dialog_log_rest_reason_feel_bad;
			break;
		}
	}
	
	/**
	 * Used to allow for callback from DatePickerFragment to update date selected.
	 */
	@Override
	public void onNumberPicked(String dateStamp, Utility.DIALOG_TYPE dType) {
		// Only DATE_PICKED results are handled; other dialog types are ignored.
		if (dType.equals(Utility.DIALOG_TYPE.DATE_PICKED)) {
			mRunDate.setText(dateStamp);
			if (isLoggedIn) {
				// Sets the plan title and layout for the date stamped on the "calendar" button.
				setPlanText();
			}
			mRunDate.setTypeface(stdBold);
			// After a pick the date turns asics_blue, where it started as light_blue_text.
			mRunDate.setTextColor(getResources().getColor(R.color.asics_blue));
		}
	}
	
	/**
	 * Shows the planned workout for the selected date.
	 */
	private void setPlanText() {
		String date = mRunDate.getText().toString();
		// The plan is looked up using the displayed date string, the same text later sent when
		// uploading.
		PlanProfile plan = PlanHelper.getPlanByDate(getSherlockActivity().getApplicationContext(), date);
		if (plan != null) {
			// A menu code of "r", in any case, is shown with only the phase name, with no distance
			// or pace.
			if (! plan.getMenuCode().equalsIgnoreCase("r")) {
				mPlanText = Utility.getPhase(getSherlockActivity(), plan.getMenuCode()).getMessageName()
						+ " " + (plan.getDistance()/1000);
				mPlanMessage.setText(	Utility.getPhase(getSherlockActivity(), plan.getMenuCode()).getMessageName() 
										+ " " + Utility.getPlanDistance(Double.valueOf(plan.getDistance()), isDistKM, getSherlockActivity())
										);		
				StringBuffer displayPace = new StringBuffer();
				
				// The paces are joined with "-" and given a unit suffix, so {"5:00","5:30"} in km
				// becomes "5:00-5:30/km". The second argument selects miles.
				String[] paces = Utility.parsePlanPaces(plan.getPaces(), !isDistKM);
				for (int i=0; i<paces.length; i++) {
					if (i != 0) {
						displayPace.append("-" + paces[i]);
					} else {
						displayPace.append(paces[i]);
					}
				}
				if (isDistKM) {
					// The unit suffix is lower-cased with the user's locale rather than the
					// default one.
					displayPace.append("/" + getString(R.string.km_text).toLowerCase(Utility.getUserLocale(getSherlockActivity())));
				} else {
					displayPace.append("/" + getString(R.string.mi_text).toLowerCase(Utility.getUserLocale(getSherlockActivity())));
				}
				mPlanPace.setText(displayPace);
			} else {
				mPlanText = "";
				mPlanMessage.setText(Utility.getPhase(getSherlockActivity(), plan.getMenuCode()).getMessageName());
				mPlanPace.setText("");
			}
			mPlanLink = plan.getLink();
		} else {
			// No plan for the date means the date is outside the training plan.
			mPlanText = getString(R.string.log_run_outside_training);
			mPlanMessage.setText(getString(R.string.log_run_outside_training));	
			mPlanPace.setText("");
		}
		
		// Update the planned label for the selected date.
		mPlannedLabel.setText(getString(R.string.log_run_planned) + 
				" " + Utility.getDateForPlanLabel(getSherlockActivity(), date));
	}

}
