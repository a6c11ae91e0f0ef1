/*
 * Shows a preview of an edited version of the user's current training plan and lets the user save
 * it or delete the plan. The header spinners and the run-day shift buttons write their choices
 * into the "com.telvedex.myasics" shared preferences and then start AsicsService with request code
 * 12. Each service call hands over mResultReceiver, so every result returns through
 * onReceiveResult, routed by request code: 12 preview, 13 save, 10 delete, 2 user reload. A
 * successful save or delete is followed by a user reload, and only when that reload succeeds does
 * the host activity get result 20 and finish. onAttach must run before onCreate, which needs
 * mContext, and onCreate before onCreateView, which sends the first request through the receiver.
 */
package com.telvedex.myasics.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obvavik.utils.ApplicoLogger;
import com.telvedex.data.objects.PlanCourse;
import com.telvedex.myasics.R;
import com.telvedex.myasics.activity.phone.BaseActivity;
import com.telvedex.myasics.adapter.PreviewNewPlanExpandableListAdapter;
import com.telvedex.myasics.adapter.PreviewNewPlanMonthGridAdapter;
import com.telvedex.myasics.dialog.DialogListener;
import com.telvedex.myasics.dialog.PlanCancellationReasonDialogFragment;
import com.telvedex.myasics.helper.PreviewPlanHelper;
import com.telvedex.myasics.service.AsicsService;
import com.telvedex.myasics.utils.DefaultResultReceiver;
import com.telvedex.myasics.utils.Utility;
import com.telvedex.myasics.view.StyleableButton;
import com.telvedex.myasics.view.StyleableTextView;

import org.holoeverywhere.widget.Toast;

import java.util.Arrays;

public class CurrentPlanEditCalendarFragment extends BaseFragment implements PreviewNewPlanExpandableListAdapter.Callback, DefaultResultReceiver.Callbacks, AdapterView.OnItemSelectedListener, View.OnClickListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, DialogListener
{

	/**
	 * Tag under which the cancellation-reason dialog is added to the fragment manager.
	 */
	private static final String PLAN_CANCEL_DIALOG_TAG = "PLAN_CANCEL_DIALOG_TAG";
	/**
	 * Set in onAttach; the host activity must be a BaseActivity or the cast there throws.
	 */
	private BaseActivity mParentActivity;
	private PreviewNewPlanExpandableListAdapter mPlanExpListAdapter;
	/**
	 * Taken from the host in onAttach; showCancellationReasonDialog checks it for null before use.
	 */
	private FragmentManager mFragmentManager;
	private FragmentTransaction mFragmentTransaction;
	public static final String LOG_TAG = CurrentPlanEditCalendarFragment.class.getSimpleName();

	private ExpandableListView mPlanExpListView;
	private View mRootView;
	private ArrayAdapter<String> mRunsSpinnerArrayAdapter;
	private ArrayAdapter<String> mPaceSpinnerArrayAdapter;
	private Spinner mRunsSpinner;
	private Spinner mPaceSpinner;
	private StyleableButton mRaceDateButton;
	private StyleableTextView mPredictionText;
	private ImageButton mShiftBackwardButton;
	private ImageButton mShiftForwardButton;
	private StyleableButton mSaveButton;
	private String[] mPaceStringArray;
	private String[] mRunsPerWeekStringArray;
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mEditor;
	private Context mContext;
	private DefaultResultReceiver mResultReceiver;
	private StyleableTextView mStatusText;
	private ProgressBar mProgressBar;
	private ProgressDialog mSavingPlanProgressDialog;
	private ViewGroup mHeaderView;
	/**
	 * Starts false so the selection callbacks from the initial spinner setup don't send a second
	 * preview request on top of the one onCreateView already sends.
	 */
	private boolean mManualUpdateComplete = false;
	/**
	 * Holds the tag of the most recently clicked child row, taken in onChildClick.
	 */
	private PreviewNewPlanMonthGridAdapter.ViewHolder mDayViewHolder;
	/**
	 * Run-day offset in days. It is kept within -3 to 3 because onClick disables a shift button
	 * once the offset reaches that side's limit.
	 */
	private int mShiftDays = 0;
	/**
	 * Index of the group treated as open, or -1 before any preview has loaded. onGroupClick uses
	 * it to collapse the previous group so only one stays expanded.
	 */
	private int mLastExpandedGroupPosition = -1;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mParentActivity = (BaseActivity) activity;
		// The application context outlives the activity; it backs the preferences, the spinner
		// adapters and the result handler's looper.
		mContext = mParentActivity.getApplicationContext();
		mFragmentManager = mParentActivity.getSupportFragmentManager();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Needed for the delete-plan menu item to appear.
		setHasOptionsMenu(true);
		mAnalyticsTag = LOG_TAG;

		// Binding the handler to the main looper makes onReceiveResult run on the UI thread, where
		// it changes views directly.
		mResultReceiver = new DefaultResultReceiver(new Handler(mContext.getMainLooper()));
		mResultReceiver.setReceiver(this);

		mPrefs = mContext.getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);
		// A stored course equal, ignoring case, to the _5KM course code selects the
		// previewPlan_runsPerWeek_23 list. Any other course, including a missing one read as "",
		// selects the previewPlan_runsPerWeek_234 list.
		if (mPrefs.getString("PREFS_USER_PLAN_COURSE", "").equalsIgnoreCase(PlanCourse.COURSE_CODES._5KM.toString()))
		{
			mRunsPerWeekStringArray = getResources().getStringArray(R.array.previewPlan_runsPerWeek_23);
		}
		else
		{
			mRunsPerWeekStringArray = getResources().getStringArray(R.array.previewPlan_runsPerWeek_234);
		}

		mPaceStringArray = getResources().getStringArray(R.array.previewPlan_paces_entries);

		// One dialog serves both saving and deleting. It cannot be cancelled, so the user waits
		// until onReceiveResult dismisses it.
		mSavingPlanProgressDialog = new ProgressDialog(getSherlockActivity());
		mSavingPlanProgressDialog.setMessage(mContext.getString(R.string.savingPlan));
		mSavingPlanProgressDialog.setIndeterminate(true);
		mSavingPlanProgressDialog.setCancelable(false);
		mSavingPlanProgressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		mRootView = inflater.inflate(R.layout.fragment_current_plan_edit, container, false);
		mPlanExpListView = (ExpandableListView) mRootView.findViewById(R.id.expListView_currentPlanEditActivity);
		mStatusText = (StyleableTextView) mRootView.findViewById(R.id.txt_currentPlanEditFragment_loadStatus);
		mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar_currentPlanEditFragment_loading);

		// The list is passed only so the header gets the right layout params; it is attached
		// through addHeaderView below.
		mHeaderView = (ViewGroup) inflater.inflate(R.layout.header_explist_plan_edit, mPlanExpListView, false);
		mRunsSpinner = (Spinner) mHeaderView.findViewById(R.id.spinner_planEditHeader_runsPerWeek);
		mRaceDateButton = (StyleableButton) mHeaderView.findViewById(R.id.btn_planEditHeader_eventDate);
		mRaceDateButton.setOnClickListener(this);

		mPaceSpinner = (Spinner) mHeaderView.findViewById(R.id.spinner_planEditHeader_pace);
		mPredictionText = (StyleableTextView) mHeaderView.findViewById(R.id.txt_planEditHeader_prediction);

		mShiftBackwardButton = (ImageButton) mHeaderView.findViewById(R.id.btn_planEditHeader_shiftRunDayBackward);
		mShiftBackwardButton.setOnClickListener(this);
		mShiftForwardButton = (ImageButton) mHeaderView.findViewById(R.id.btn_planEditHeader_shiftRunDayForward);
		mShiftForwardButton.setOnClickListener(this);

		// The header is not selectable. It is added here, before any adapter is set, because the
		// adapter is set only once a preview result arrives.
		mPlanExpListView.addHeaderView(mHeaderView, null, false);

		mSaveButton = (StyleableButton) mRootView.findViewById(R.id.save_button);
		mSaveButton.setOnClickListener(this);

		mRunsSpinnerArrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, mRunsPerWeekStringArray);
		mRunsSpinner.setAdapter(mRunsSpinnerArrayAdapter);
		// Both spinners start at the current plan's values ("3" and promising, position 1, without
		// a plan), and onItemSelected treats those as the untouched defaults.
		mRunsSpinner.setSelection(mRunsSpinnerArrayAdapter.getPosition(mPrefs.getString("PREFS_CURRENT_PLAN_DAYS", "3")));
		mRunsSpinner.setOnItemSelectedListener(this);

		mPaceSpinnerArrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, mPaceStringArray);
		mPaceSpinner.setAdapter(mPaceSpinnerArrayAdapter);
		mPaceSpinner.setOnItemSelectedListener(this);
		// The pace entries and pace values arrays line up by position, so the index of the stored
		// intensity in the values array is the spinner position to show.
		mPaceSpinner.setSelection(Arrays.asList(getResources().getStringArray(R.array.previewPlan_paces_values)).indexOf(mPrefs.getString("PREFS_CURRENT_PLAN_TRAINING_INTENSITY", "promising")));

		// This copies the current plan's days and intensity into the preview keys that the preview
		// request uses. The spinner selection callbacks that fire later during layout write the
		// same values.
		mEditor = mPrefs.edit();
		mEditor.putString("PREFS_PREVIEW_PLAN_DAYS", mPrefs.getString("PREFS_CURRENT_PLAN_DAYS", ""));
		mEditor.putString("PREFS_PREVIEW_PLAN_TRAINING_INTENSITY", mPrefs.getString("PREFS_CURRENT_PLAN_TRAINING_INTENSITY", ""));
		mEditor.commit();

		// The list stays hidden and Save stays disabled until this first request returns.
		updatePreviewPlan();

		return mRootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// A result that comes after the screen is gone is dropped.
		mResultReceiver.setReceiver(null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_current_plan_edit, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		super.onOptionsItemSelected(item);

		switch (item.getItemId())
		{
		case R.id.menu_deletePlan:
			showCancellationReasonDialog();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Any preview request hides the list and disables Save; only a successful code-12 result shows
	 * them again. That keeps a stale preview from being saved while a new one is loading.
	 */
	private void updatePreviewPlan()
	{
		mPlanExpListView.setVisibility(View.GONE);
		mStatusText.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		mSaveButton.setEnabled(false);

		Intent intent = new Intent(getSherlockActivity(), AsicsService.class);
		intent.setAction("com.telvedex.myasics.ACTION_GET_PREVIEW_EDIT_PLAN");
		// Request code 12 is how onReceiveResult recognizes the preview result.
		intent.putExtra("EXTRA_REQUEST_CODE", 12);
		intent.putExtra("EXTRA_RESULT_RECEIVER", mResultReceiver);
		getSherlockActivity().startService(intent);
	}

	@Override
	public void onClick(View clickedView)
	{
		if (clickedView == mShiftBackwardButton || clickedView == mShiftForwardButton)
		{
			if (clickedView == mShiftBackwardButton)
			{
				mShiftDays--;
			}
			else if (clickedView == mShiftForwardButton)
			{
				mShiftDays++;
			}

			// For example, from an offset of 2 a forward press gives 3 and disables the forward
			// button; a backward press then gives 2 and enables it again.
			mShiftBackwardButton.setEnabled(mShiftDays == -3 ? false : true);
			mShiftForwardButton.setEnabled(mShiftDays == 3 ? false : true);

			mEditor = mPrefs.edit();
			// The offset is committed before the request is sent so the new preview uses it.
			mEditor.putInt("PREFS_PREVIEW_PLAN_SLIDE", mShiftDays);
			mEditor.commit();

			updatePreviewPlan();
		}
		else if (clickedView == mSaveButton)
		{
			performUpdatePlan();
		}
	}

	/**
	 * This fires for both header spinners, including the automatic callbacks for the initial
	 * selection. The preview key is always written, but a new preview is fetched only after some
	 * choice leaves the defaults: the current plan's runs per week and pace. Once mManualUpdateComplete
	 * turns true it never resets, so every later selection refetches, even one back to a default.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		mEditor = mPrefs.edit();

		if (parent == mRunsSpinner)
		{
			mEditor.putString("PREFS_PREVIEW_PLAN_DAYS", parent.getItemAtPosition(position).toString());
			// The chosen item is compared, ignoring case, with the current plan's days, defaulting
			// to "3".
			if (!parent.getItemAtPosition(position).toString().equalsIgnoreCase(mPrefs.getString("PREFS_CURRENT_PLAN_DAYS", "3")))
			{
				mManualUpdateComplete = true;
			}
		}
		else if (parent == mPaceSpinner)
		{
			// The position indexes the values array, not the displayed entries, so the stored
			// intensity is the value behind the visible label.
			mEditor.putString("PREFS_PREVIEW_PLAN_TRAINING_INTENSITY", getResources().getStringArray(R.array.previewPlan_paces_values)[position]);
			if (!getResources().getStringArray(R.array.previewPlan_paces_values)[position].equals(mPrefs.getString("PREFS_CURRENT_PLAN_TRAINING_INTENSITY", "promising")))
			{
				mManualUpdateComplete = true;
			}
		}

		mEditor.commit();

		if (mManualUpdateComplete)
		{
			updatePreviewPlan();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{

	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData)
	{
		// A missing error response reads as 0, which matches no case, so that result is ignored. 1
		// is handled as success; 2 and 3 get the same error handling.
		int errorResponse = resultData.getInt("EXTRA_ERROR_RESPONSE");

		switch (errorResponse)
		{
		case 1:

			if (resultCode == 12)
			{
				// Each successful preview builds a new adapter from the phases, then expands the
				// first group and sets the last-expanded index to match.
				mPlanExpListAdapter = new PreviewNewPlanExpandableListAdapter(mContext, PreviewPlanHelper.getPhases(mContext), this);
				mPlanExpListView.setAdapter(mPlanExpListAdapter);
				mPlanExpListView.setOnGroupClickListener(this);
				mPlanExpListView.setOnChildClickListener(this);
				mPlanExpListView.expandGroup(0);
				mLastExpandedGroupPosition = 0;

				mStatusText.setVisibility(View.GONE);
				mProgressBar.setVisibility(View.GONE);
				mPlanExpListView.setVisibility(View.VISIBLE);
				mSaveButton.setEnabled(true);

				// The prediction shown is the current plan's stored predicted time in seconds,
				// formatted by Utility. When no time is stored, the short "not available" text is
				// shown instead.
				String storedPredictionTime = mPrefs.getString("PREFS_CURRENT_PLAN_PREDICTED_TIME_IN_SECONDS", null);
				String predictionValue;
				if (storedPredictionTime != null)
				{
					predictionValue = Utility.convertSecondsToHHMMSS(getSherlockActivity(), storedPredictionTime);
				}
				else
				{
					predictionValue = mContext.getString(R.string.generic_notAvailableShort);
				}

				mPredictionText.setText(mContext.getString(R.string.ourPrediction, predictionValue));
			}
			else if (resultCode == 13)
			{
				// A successful save records that the user has a plan and reloads the user before
				// the screen closes.
				mEditor = mPrefs.edit();
				mEditor.putBoolean("PREFS_HAS_PLAN", true);
				mEditor.commit();
				mSavingPlanProgressDialog.dismiss();
				getUser();
			}
			else if (resultCode == 10)
			{
				// A successful delete records that the user has no plan, then follows the same
				// reload path as a save.
				mEditor = mPrefs.edit();
				mEditor.putBoolean("PREFS_HAS_PLAN", false);
				mEditor.commit();
				mSavingPlanProgressDialog.dismiss();
				getUser();
			}
			else if (resultCode == 2)
			{
				ApplicoLogger.d(LOG_TAG, "onReceiveResult(): GET USER DATA SUCCESS");
				mSavingPlanProgressDialog.dismiss();
				// Result 20 is returned to the host activity only after the user reload succeeds.
				getSherlockActivity().setResult(20);
				getSherlockActivity().finish();
			}

			break;

		case 2:

			if (resultCode == 12)
			{
				// A failed preview leaves the list hidden and Save disabled. It shows an error in
				// the status text and hides the spinner without removing its space; another
				// preview request can still recover.
				mStatusText.setText(getResources().getString(R.string.error_exception));
				mProgressBar.setVisibility(View.INVISIBLE);
			}
			else if (resultCode == 13)
			{
				// A failed save or delete only dismisses the dialog and shows a toast; the screen
				// stays open so the user can retry.
				mSavingPlanProgressDialog.dismiss();
				Toast.makeText(mContext, R.string.error_create_plan_failed, Toast.LENGTH_LONG).show();
			}
			else if (resultCode == 10)
			{
				mSavingPlanProgressDialog.dismiss();
				Toast.makeText(mContext, R.string.error_delete_plan_failed, Toast.LENGTH_LONG).show();
			}
			else if (resultCode == 2)
			{
				ApplicoLogger.d(LOG_TAG, "onReceiveResult(): GET USER IO EXCEPTION");
				mSavingPlanProgressDialog.dismiss();
				Toast.makeText(mContext, R.string.error_create_plan_failed, Toast.LENGTH_LONG).show();
			}
			break;

		case 3:

			resultData.getString("EXTRA_ERROR_MESSAGE");

			if (resultCode == 12)
			{
				mStatusText.setText(getResources().getString(R.string.error_exception));
				mProgressBar.setVisibility(View.INVISIBLE);
			}
			else if (resultCode == 13)
			{
				mSavingPlanProgressDialog.dismiss();
				Toast.makeText(mContext, R.string.error_create_plan_failed, Toast.LENGTH_LONG).show();
			}
			else if (resultCode == 10)
			{
				mSavingPlanProgressDialog.dismiss();
				Toast.makeText(mContext, R.string.error_delete_plan_failed, Toast.LENGTH_LONG).show();
			}
			else if (resultCode == 2)
			{
				ApplicoLogger.d(LOG_TAG, "onReceiveResult(): GET USER EXCEPTION");
				mSavingPlanProgressDialog.dismiss();
				Toast.makeText(mContext, R.string.error_create_plan_failed, Toast.LENGTH_LONG).show();
			}
			break;

		}
	}

	/**
	 * Returning true consumes the click, so the list's default toggle does not run as well. For
	 * example, with group 0 open, tapping group 2 collapses 0 and expands 2; tapping 2 again
	 * collapses it and leaves the index at 2.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
	{
		if (parent.isGroupExpanded(groupPosition))
		{
			parent.collapseGroup(groupPosition);
		}
		else
		{
			if (mLastExpandedGroupPosition != groupPosition)
			{
				// Collapsing a group that is already collapsed has no effect, so a stale index is
				// harmless here.
				parent.collapseGroup(mLastExpandedGroupPosition);
			}

			parent.expandGroup(groupPosition);
		}

		// Scrolls the list so the tapped group is at the top.
		parent.setSelectedGroup(groupPosition);

		mLastExpandedGroupPosition = groupPosition;

		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		boolean result = false;

		try
		{
			// A tag of another type throws ClassCastException, which is caught and logged, and the
			// method returns false. A null tag also returns false, leaving the click to the list.
			mDayViewHolder = (PreviewNewPlanMonthGridAdapter.ViewHolder) v.getTag();
			if (mDayViewHolder != null)
			{
				showPaceDialog(mDayViewHolder.planProfile);
				result = true;
			}
		}
		catch (Exception e)
		{
			ApplicoLogger.e(LOG_TAG, e.getMessage());
		}

		return result;
	}

	/**
	 * Called by the expandable list adapter when a day cell is tapped; it opens the same dialog as
	 * a child-row click.
	 */
	@Override
	public void onDayClicked(PreviewNewPlanMonthGridAdapter.ViewHolder viewHolder)
	{
		showPaceDialog(viewHolder.planProfile);
	}

	/**
	 * Request code 2 routes the reply to the branches that finish or stay on the screen after a
	 * save or delete.
	 */
	private void getUser()
	{
		Intent intent = new Intent(mContext, AsicsService.class);
		intent.setAction("com.telvedex.myasics.ACTION_GET_USER");
		intent.putExtra("EXTRA_REQUEST_CODE", 2);
		intent.putExtra("EXTRA_RESULT_RECEIVER", mResultReceiver);
		getSherlockActivity().startService(intent);
	}

	private void performUpdatePlan()
	{
		// The blocking dialog is shown before the request, and every code-13 result dismisses it.
		mSavingPlanProgressDialog.show();

		Intent intent = new Intent(getSherlockActivity(), AsicsService.class);
		intent.setAction("com.telvedex.myasics.ACTION_POST_UPDATE_PLAN");
		intent.putExtra("EXTRA_REQUEST_CODE", 13);
		intent.putExtra("EXTRA_RESULT_RECEIVER", mResultReceiver);
		getSherlockActivity().startService(intent);
	}

	private void showCancellationReasonDialog()
	{
		removePreviousDialog();

		if (mFragmentManager != null)
		{
			mFragmentTransaction = mFragmentManager.beginTransaction();
			PlanCancellationReasonDialogFragment newFragment = PlanCancellationReasonDialogFragment.newInstance(Utility.DIALOG_TYPE.PLAN_CANCELLATION_REASON);
			// show() only commits the transaction, so the listener set on the next line is in
			// place before the user can pick a reason.
			newFragment.show(mFragmentTransaction, PLAN_CANCEL_DIALOG_TAG);
			newFragment.setOnDialogClickListener(this);
		}
		else
		{
			ApplicoLogger.e(LOG_TAG, "showLogRunDialog(): Fragment Manager is NULL");
		}
	}

	@Override
	public void onPlanCancellationReasonPicked(String reasonJsonValue, String reasonPrettyString)
	{
		// The shared progress dialog is switched to the deleting message for this request.
		mSavingPlanProgressDialog.setMessage(mContext.getString(R.string.deletingPlan));
		mSavingPlanProgressDialog.show();

		Intent intent = new Intent(getSherlockActivity(), AsicsService.class);
		intent.setAction("com.telvedex.myasics.ACTION_CANCEL_PLAN");
		intent.putExtra("EXTRA_REQUEST_CODE", 10);
		intent.putExtra("EXTRA_RESULT_RECEIVER", mResultReceiver);
		// The cancellation reason is sent both as a JSON value and as display text.
		intent.putExtra("EXTRA_PLAN_CANCELLATION_REASON_JSON", reasonJsonValue);
		intent.putExtra("EXTRA_PLAN_CANCELLATION_REASON_TEXT", reasonPrettyString);
		getSherlockActivity().startService(intent);
	}
}
