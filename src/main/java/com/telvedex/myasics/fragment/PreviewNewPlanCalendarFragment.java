/*
 * Drives a screen that previews a new training plan before it is saved. Each change to runs per
 * week, pace or run day shift is committed to shared preferences and followed by a preview request
 * to AsicsService. The answer arrives in onReceiveResult through a result receiver and is tagged
 * with a request code: 9 for the preview, 11 for creating the plan, 2 for reloading the user.
 * Saving sends 11 and then 2, and finishes the hosting activity only after both succeed. Users who
 * are not logged in are sent to LoginActivity first, and users who already have a plan must
 * confirm an overwrite.
 */
package com.telvedex.myasics.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.obvavik.utils.ApplicoLogger;
import com.telvedex.data.objects.PlanCourse;
import com.telvedex.myasics.R;
import com.telvedex.myasics.activity.phone.BaseActivity;
import com.telvedex.myasics.activity.phone.LoginActivity;
import com.telvedex.myasics.adapter.PreviewNewPlanExpandableListAdapter;
import com.telvedex.myasics.adapter.PreviewNewPlanMonthGridAdapter;
import com.telvedex.myasics.helper.PreviewPlanHelper;
import com.telvedex.myasics.service.AsicsService;
import com.telvedex.myasics.utils.DefaultResultReceiver;
import com.telvedex.myasics.utils.Utility;
import com.telvedex.myasics.view.StyleableButton;
import com.telvedex.myasics.view.StyleableTextView;

import org.holoeverywhere.widget.Toast;

/**
 * Shows a preview of a new training plan, lets the user adjust runs per week, pace and
 * run day offset, and saves the plan through the AsicsService.
 */
public class PreviewNewPlanCalendarFragment extends BaseFragment implements
	PreviewNewPlanExpandableListAdapter.Callback, DefaultResultReceiver.Callbacks,
	AdapterView.OnItemSelectedListener, View.OnClickListener,
	ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

	/******************************************************************************
	 * Class Fields
	 ******************************************************************************/

	public static final String LOG_TAG = PreviewNewPlanCalendarFragment.class.getSimpleName();


	/******************************************************************************
	 * Instance Fields
	 ******************************************************************************/

	private boolean mManualUpdateComplete = false;
	/**
	 * Application context of the attached activity, used for preferences, adapters, strings and
	 * the service intent in getUser.
	 */
	private Context mContext;
	private BaseActivity mParentActivity;
	private PreviewNewPlanExpandableListAdapter mPlanExpListAdapter;
	/**
	 * Holder of the last day cell clicked in the list, read from the view tag in onChildClick.
	 */
	private PreviewNewPlanMonthGridAdapter.ViewHolder mDayViewHolder;
	private SharedPreferences mPrefs;
	/**
	 * Shared editor, reassigned from mPrefs.edit() before each write; every write path commits
	 * right away.
	 */
	private SharedPreferences.Editor mEditor;
	private DefaultResultReceiver mResultReceiver;
	private ProgressDialog mSavingPlanProgressDialog;
	private String[] mRunsPerWeekStringArray;
	private String[] mPaceStringArray;
	private View mRootView;

	// Header UI
	private ViewGroup mHeaderView;
	private Spinner mRunsSpinner;
	private ArrayAdapter<String> mRunsSpinnerArrayAdapter;
	private StyleableButton mRaceDateButton;
	private Spinner mPaceSpinner;
	private ArrayAdapter<String> mPaceSpinnerArrayAdapter;
	private StyleableTextView mPredictionText;
	private ImageButton mShiftBackwardButton;
	private ImageButton mShiftForwardButton;

	// Main UI

	private ProgressBar mProgressBar;
	private StyleableTextView mStatusText;
	private ExpandableListView mPlanExpListView;

	// Footer UI
	private StyleableButton mPreviousButton;
	private StyleableButton mSaveButton;

	/**
	 * Run day offset in days, kept between -3 and 3 by the shift buttons and mirrored to
	 * PREFS_PREVIEW_PLAN_SLIDE; it starts at 0 each time the fragment is created.
	 */
	private int mShiftDays = 0;
	/**
	 * Group that onGroupClick last expanded or toggled; -1 until the first preview arrives, when
	 * group 0 is expanded and this becomes 0.
	 */
	private int mLastExpandedGroupPosition = -1;


	/******************************************************************************
	 * Lifecycle Methods
	 ******************************************************************************/

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The host must be a BaseActivity; any other activity makes this cast throw
		// ClassCastException.
		mParentActivity = (BaseActivity) activity;
		mContext = mParentActivity.getApplicationContext();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAnalyticsTag = LOG_TAG;

		// The receiver is built with a handler on the main looper, and registering this fragment
		// routes service results to onReceiveResult.
		mResultReceiver = new DefaultResultReceiver(new Handler(mContext.getMainLooper()));
		mResultReceiver.setReceiver(this);
		mPrefs = mContext.getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);

		// 5 km courses get the shorter runs-per-week list and every other course code gets the
		// longer one; the comparison ignores case.
		if (mPrefs.getString("PREFS_PREVIEW_PLAN_COURSE_CODE", null).equalsIgnoreCase(
				PlanCourse.COURSE_CODES._5KM.toString())) {
			mRunsPerWeekStringArray = getResources().getStringArray(
					R.array.previewPlan_runsPerWeek_23);
		} else {
			mRunsPerWeekStringArray = getResources().getStringArray(
					R.array.previewPlan_runsPerWeek_234);
		}
		mPaceStringArray = getResources().getStringArray(R.array.previewPlan_paces_entries);

		// The saving dialog cannot be cancelled by back or by an outside touch, so it stays up
		// from performCreatePlan until a create or user result dismisses it.
		mSavingPlanProgressDialog = new ProgressDialog(getSherlockActivity());
		mSavingPlanProgressDialog.setMessage(mContext.getString(R.string.savingPlan));
		mSavingPlanProgressDialog.setIndeterminate(true);
		mSavingPlanProgressDialog.setCancelable(false);
		mSavingPlanProgressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_preview_new_plan, container, false);

		mPlanExpListView = (ExpandableListView) mRootView
				.findViewById(R.id.expListView_previewPlanActivity);
		mStatusText = (StyleableTextView) mRootView
				.findViewById(R.id.txt_previewPlanFragment_loadStatus);
		mProgressBar = (ProgressBar) mRootView
				.findViewById(R.id.progressBar_previewPlanFragment_loading);

		// The header is inflated against the list for its layout params but is not attached;
		// addHeaderView attaches it, and its false flag makes the header unselectable.
		mHeaderView = (ViewGroup) inflater.inflate(R.layout.header_explist_plan_edit,
				mPlanExpListView, false);
		mRunsSpinner = (Spinner) mHeaderView.findViewById(R.id.spinner_planEditHeader_runsPerWeek);
		mRaceDateButton = (StyleableButton) mHeaderView
				.findViewById(R.id.btn_planEditHeader_eventDate);
		mRaceDateButton.setOnClickListener(this);
		mPaceSpinner = (Spinner) mHeaderView.findViewById(R.id.spinner_planEditHeader_pace);
		mPredictionText = (StyleableTextView) mHeaderView
				.findViewById(R.id.txt_planEditHeader_prediction);
		mShiftBackwardButton = (ImageButton) mHeaderView
				.findViewById(R.id.btn_planEditHeader_shiftRunDayBackward);
		mShiftBackwardButton.setOnClickListener(this);
		mShiftForwardButton = (ImageButton) mHeaderView
				.findViewById(R.id.btn_planEditHeader_shiftRunDayForward);
		mShiftForwardButton.setOnClickListener(this);
		// The header is added here, before the list gets its adapter in onReceiveResult, because
		// older ExpandableListView versions reject headers added after setAdapter.
		mPlanExpListView.addHeaderView(mHeaderView, null, false);

		mPreviousButton = (StyleableButton) mRootView.findViewById(R.id.prev_button);
		mPreviousButton.setOnClickListener(this);
		mSaveButton = (StyleableButton) mRootView.findViewById(R.id.save_button);
		mSaveButton.setOnClickListener(this);

		mRunsSpinnerArrayAdapter = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_spinner_dropdown_item, mRunsPerWeekStringArray);
		mRunsSpinner.setAdapter(mRunsSpinnerArrayAdapter);
		// Both spinners start on their second entry; the onItemSelected calls this causes only
		// regenerate the preview once mManualUpdateComplete has been set.
		mRunsSpinner.setSelection(1);
		mRunsSpinner.setOnItemSelectedListener(this);
		mPaceSpinnerArrayAdapter = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_spinner_dropdown_item, mPaceStringArray);
		mPaceSpinner.setAdapter(mPaceSpinnerArrayAdapter);
		mPaceSpinner.setOnItemSelectedListener(this);
		mPaceSpinner.setSelection(1);

		// Requests the first preview with whatever settings are already stored, before any spinner
		// selection is written.
		updatePreviewPlan();

		return mRootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A result that comes after the screen is gone is dropped.
		mResultReceiver.setReceiver(null);
	}


	/******************************************************************************
	 * Class Methods
	 ******************************************************************************/

	/**
	 * Trigger the process to update the preview plan.
	 */
	private void updatePreviewPlan() {
		// Hides the list and disables Save until a successful result with code 9 shows them again;
		// an error result leaves them this way.
		mPlanExpListView.setVisibility(View.GONE);
		mStatusText.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		mSaveButton.setEnabled(false);

		Intent intent = new Intent(getSherlockActivity(), AsicsService.class);
		intent.setAction("com.telvedex.myasics.ACTION_GET_PREVIEW_NEW_PLAN");
		// Request code 9 comes back as resultCode in onReceiveResult and selects the preview
		// branch.
		intent.putExtra("EXTRA_REQUEST_CODE", 9);
		intent.putExtra("EXTRA_RESULT_RECEIVER", mResultReceiver);
		getSherlockActivity().startService(intent);
	}

	/**
	 * Perform a request to the AsicsService to obtain the user profile.
	 */
	private void getUser() {
		// Second step of saving, sent only after the create request (code 11) succeeds; its own
		// success (code 2) closes the screen.
		Intent intent = new Intent(mContext, AsicsService.class);
		intent.setAction("com.telvedex.myasics.ACTION_GET_USER");
		intent.putExtra("EXTRA_REQUEST_CODE", 2);
		intent.putExtra("EXTRA_RESULT_RECEIVER", mResultReceiver);
		getSherlockActivity().startService(intent);
	}


	/******************************************************************************
	 * OnClick/ItemSelected Events
	 ******************************************************************************/

	@Override
	public void onClick(View view) {
		// Example: from 0, three backward clicks give -1, -2 and -3, and the third disables the
		// backward button while forward stays enabled; a forward click then gives -2 and enables
		// both.
		if ((view == mShiftBackwardButton) || (view == mShiftForwardButton)) {
			// run days can be shifted at most three days in either direction
			if (view == mShiftBackwardButton) {
				--mShiftDays;
			} else if (view == mShiftForwardButton) {
				++mShiftDays;
			}
			mShiftBackwardButton.setEnabled(mShiftDays != -3);
			mShiftForwardButton.setEnabled(mShiftDays != 3);

			// The new offset is committed before updatePreviewPlan sends the preview request.
			mEditor = mPrefs.edit();
			mEditor.putInt("PREFS_PREVIEW_PLAN_SLIDE", mShiftDays);
			mEditor.commit();

			// regenerate preview with user selection
			updatePreviewPlan();
		} else if (view == mPreviousButton) {
			// Previous closes the hosting activity without saving anything.
			mParentActivity.finish();
		} else if (view == mSaveButton) {
			// Three outcomes: a logged-in user with a plan gets an overwrite confirmation, a
			// logged-in user without one saves at once, and anyone else is sent to login.
			if (mPrefs.getBoolean("PREFS_IS_LOGGED_IN", false)) {
				if (mPrefs.getBoolean("PREFS_HAS_PLAN", false)) {
					showTwoButtonAlertDialog("Warning",
							"You already have a plan! Saving a new plan will overwrite your existing My ASICS training plan. This action cannot be undone.",
							"Keep my current plan", "Save my new plan",
							Utility.DIALOG_TYPE.OVERWRITE_EXISTING_PLAN_CONFIRM);
				} else {
					performCreatePlan();
				}
			} else {
				Intent loginIntent = new Intent(mContext, LoginActivity.class);
				loginIntent.putExtra("INTENT_EXTRA_BOOLEAN_UI_SHOW_PROMPT", true);
				// Login is started with request code 10 and a flag asking it to show its prompt.
				startActivityForResult(loginIntent, 10);
			}
		}
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
			final long id) {
		// Both spinners share this listener and are told apart by the parent view.
		mEditor = mPrefs.edit();
		if (parent == mRunsSpinner) {
			mEditor.putString("PREFS_PREVIEW_PLAN_DAYS", parent.getItemAtPosition(
					position).toString());
			// Choosing any runs value other than "3" sets mManualUpdateComplete, which is never
			// cleared, so from then on every selection in either spinner regenerates the preview.
			if (!parent.getItemAtPosition(position).toString().equalsIgnoreCase("3")) {
				mManualUpdateComplete = true;
			}
		} else if (parent == mPaceSpinner) {
			// The pace spinner shows previewPlan_paces_entries but stores the value at the same
			// index in previewPlan_paces_values, so both arrays must keep the same length and
			// order.
			mEditor.putString(
					"PREFS_PREVIEW_PLAN_TRAINING_INTENSITY",
					getResources().getStringArray(R.array.previewPlan_paces_values)[position]);
			// Position 1 is the pace spinner's default, so selecting it does not set the flag by
			// itself.
			if (position != 1) {
				mManualUpdateComplete = true;
			}
		}
		mEditor.commit();

		// Until the flag is set, choices are only stored; they take effect with the next preview
		// request.
		if (mManualUpdateComplete) {
			updatePreviewPlan();
		}
	}

	@Override
	public void onNothingSelected(final AdapterView<?> arg0) {
	}


	/******************************************************************************
	 * Event Handling Methods
	 ******************************************************************************/

	@Override
	public void onReceiveResult(final int resultCode, final Bundle resultData) {
		// 1 = success, 2 = IO exception, 3 = other exception
		int errorResponse = resultData.getInt("EXTRA_ERROR_RESPONSE");
		if (errorResponse == 1) {

			// Result code 9 builds the list from PreviewPlanHelper.getPhases, then opens the first
			// group and records it so that onGroupClick can collapse it later.
			if (resultCode == 9) {
				ApplicoLogger.d(LOG_TAG, "onReceiveResult(): GET PREVIEW PLAN SUCCESS");

				mPlanExpListAdapter = new PreviewNewPlanExpandableListAdapter(mContext,
						PreviewPlanHelper.getPhases(mContext), this);
				mPlanExpListView.setAdapter(mPlanExpListAdapter);
				mPlanExpListView.setOnGroupClickListener(this);
				mPlanExpListView.setOnChildClickListener(this);
				mPlanExpListView.expandGroup(0);
				mLastExpandedGroupPosition = 0;

				mStatusText.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.GONE);
				mPlanExpListView.setVisibility(View.VISIBLE);
				mSaveButton.setEnabled(true);
				// The predicted time is stored as a string of seconds and is shown through
				// Utility.convertSecondsToHHMMSS, or as the short not-available text when it is
				// missing.
				String storedPredictionTime = mPrefs.getString(
						"PREFS_PREVIEW_PLAN_PREDICTED_TIME_IN_SECONDS", null);
				String predictionValue;
				if (storedPredictionTime != null) {
					predictionValue = Utility.convertSecondsToHHMMSS(getSherlockActivity(),
							storedPredictionTime);
				} else {
					predictionValue = mContext
							.getString(R.string.generic_notAvailableShort);
				}
				mPredictionText
						.setText(mContext.getString(R.string.ourPrediction, predictionValue));
			} else if (resultCode == 11) {
				ApplicoLogger.d(LOG_TAG, "onReceiveResult(): POST CREATE PLAN SUCCESS");

				mEditor = mPrefs.edit();
				mEditor.putBoolean("PREFS_HAS_PLAN", true);
				mEditor.commit();
				getUser();

			} else if (resultCode == 2) {
				// Last step of saving: the host activity ends with result code 20.
				ApplicoLogger.d(LOG_TAG, "onReceiveResult(): GET USER DATA SUCCESS");

				mSavingPlanProgressDialog.dismiss();
				getSherlockActivity().setResult(20);
				ApplicoLogger.d("FINISHING", "PreviewNewPlanActivity");
				getSherlockActivity().finish();

			}
		} else if (errorResponse == 2) {
			// IO errors and other exceptions are handled the same way. A failed preview leaves the
			// error text in the status area with the list hidden. A failed save step closes the
			// dialog and shows a toast, leaving the screen open.
			if (resultCode == 9) {
				ApplicoLogger.d(LOG_TAG, "onReceiveResult(): GET PREVIEW PLAN IO EXCEPTION");

				mStatusText.setText(getResources().getString(R.string.error_exception));
				mProgressBar.setVisibility(View.INVISIBLE);
			} else if (resultCode == 11) {
				ApplicoLogger.d(LOG_TAG, "onReceiveResult(): POST CREATE PLAN IO EXCEPTION");

				mSavingPlanProgressDialog.dismiss();
				Toast.makeText(mContext, R.string.error_create_plan_failed, Toast.LENGTH_LONG)
						.show();
			} else if (resultCode == 2) {
				ApplicoLogger.d(LOG_TAG, "onReceiveResult(): GET USER IO EXCEPTION");

				mSavingPlanProgressDialog.dismiss();
				Toast.makeText(mContext, R.string.error_create_plan_failed, Toast.LENGTH_LONG)
						.show();
			}
		} else if (errorResponse == 3) {
			resultData.getString("EXTRA_ERROR_MESSAGE");
			if (resultCode == 9) {
				ApplicoLogger.d(LOG_TAG, "onReceiveResult(): GET PREVIEW PLAN EXCEPTION");

				mStatusText.setText(getResources().getString(R.string.error_exception));
				mProgressBar.setVisibility(View.INVISIBLE);
			} else if (resultCode == 11) {
				ApplicoLogger.d(LOG_TAG, "onReceiveResult(): POST CREATE PLAN EXCEPTION");

				mSavingPlanProgressDialog.dismiss();
				Toast.makeText(mContext, R.string.error_create_plan_failed, Toast.LENGTH_LONG)
						.show();
			} else if (resultCode == 2) {
				ApplicoLogger.d(LOG_TAG, "onReceiveResult(): GET USER EXCEPTION");

				mSavingPlanProgressDialog.dismiss();
				Toast.makeText(mContext, R.string.error_create_plan_failed, Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View view, final int groupPosition,
			final long id) {
		// Accordion behaviour: clicking an open group closes it, and clicking a closed one first
		// closes the group last expanded. Returning true stops the list's default toggle from
		// undoing this. Example: with group 0 open, clicking group 2 collapses 0 and expands 2,
		// and mLastExpandedGroupPosition becomes 2.
		if (parent.isGroupExpanded(groupPosition)) {
			parent.collapseGroup(groupPosition);
		} else {
			if (mLastExpandedGroupPosition != groupPosition) {
				parent.collapseGroup(mLastExpandedGroupPosition);
			}
			parent.expandGroup(groupPosition);
		}
		parent.setSelectedGroup(groupPosition);
		mLastExpandedGroupPosition = groupPosition;
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
			int childPosition, long id) {
		boolean canExpand = false;
		try {
			// A null tag leaves the click unconsumed. Any exception, such as a tag of another
			// type, is logged and also returns false.
			mDayViewHolder = (PreviewNewPlanMonthGridAdapter.ViewHolder) view.getTag();
			if (mDayViewHolder != null) {
				ApplicoLogger.d(LOG_TAG, "Plan Day Date = " + mDayViewHolder.planDay.year + "/"
						+ (mDayViewHolder.planDay.month + 1) + "/"
						+ mDayViewHolder.planDay.dayOfMonth);
				ApplicoLogger.d(LOG_TAG, "Plan Profile Date = " + mDayViewHolder.planProfile.getDate());
				showPaceDialog(mDayViewHolder.planProfile);
				canExpand = true;
			}
		} catch (Exception e) {
			ApplicoLogger.e(LOG_TAG, e.getMessage());
		}
		return canExpand;
	}

	// DIALOG

	@Override
	public void onDialogButtonClicked(final int whichButton, Utility.DIALOG_TYPE dialogType) {
		switch (dialogType) {

			case OVERWRITE_EXISTING_PLAN_CONFIRM:
				switch (whichButton) {
					// Only the positive button starts the save; any other button does nothing
					// here.
					case DialogInterface.BUTTON_POSITIVE:
						performCreatePlan();
						break;
				}
				break;

			default:
				break;
		}
		// The base class is called for every dialog type after the local handling.
		super.onDialogButtonClicked(whichButton, dialogType);
	}

	@Override
	public void onDayClicked(PreviewNewPlanMonthGridAdapter.ViewHolder holder) {
		// Days with zero distance open no dialog.
		if (holder.planProfile.getDistance() != 0) {
			showPaceDialog(holder.planProfile);
		}
	}


	/******************************************************************************
	 * Utility Methods
	 ******************************************************************************/

	/**
	 * Make a request to create the plan and show the progress dialog.
	 */
	private void performCreatePlan() {
		// The dialog is shown before the request and stays up while the create request (code 11)
		// and the user request (code 2) run in turn.
		mSavingPlanProgressDialog.show();
		Intent intent = new Intent(getSherlockActivity(), AsicsService.class);
		intent.setAction("com.telvedex.myasics.ACTION_POST_CREATE_PLAN");
		intent.putExtra("EXTRA_REQUEST_CODE", 11);
		intent.putExtra("EXTRA_RESULT_RECEIVER", mResultReceiver);
		getSherlockActivity().startService(intent);
	}
}
