package com.telvedex.myasics.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.obvavik.utils.ApplicoLogger;
import com.telvedex.data.objects.PlanMessageProfile;
import com.telvedex.data.objects.PlanProfile;
import com.telvedex.data.objects.RunProfile;
import com.telvedex.myasics.R;
import com.telvedex.myasics.activity.phone.BaseActivity;
import com.telvedex.myasics.activity.phone.RunDetailActivity;
import com.telvedex.myasics.adapter.CurrentPlanAgendaExpandableListAdapter;
import com.telvedex.myasics.helper.PlanHelper;
import com.telvedex.myasics.utils.Utility;
import com.telvedex.myasics.view.StyleableTextView;

/**
 * A class representing the fragment view list of the current plan in the app. Displays the current plan in a List View (ExpListView)
 */
public class CurrentPlanViewListFragment extends BaseFragment implements CurrentPlanAgendaExpandableListAdapter.Callback,
											ExpandableListView.OnGroupClickListener {

	public static final String LOG_TAG = CurrentPlanViewListFragment.class.getSimpleName();

	// Root view
	private View mRootView;

	// Activity reference
	private BaseActivity mParentActivity;
	
	// Application context
	private Context mContext;

	// Activity's shared preferences
	private SharedPreferences mPrefs;

	// Expandable list view for the current plan
	private ExpandableListView mPlanExpListView;

	// Expandable list adapter for the current plan
	private CurrentPlanAgendaExpandableListAdapter mPlanExpListAdapter;

	// Position of the last expanded group
	private int mLastExpandedGroupPosition = -1;

	// Header view of the expandable list view
	private ViewGroup mHeaderView;

	// Header views of the event date, target time, total number of runs, and total distance of the current plan
	private StyleableTextView mEventDate, mTargetTime, mRunsCompleted, mDistanceCompleted;

	// Event date, target time, total number of runs, and total distance of the current plan in string format
	private String mEventDateString, mTargetTimeString;
	private int mTotalRuns, mTotalDistance;
	private int mCompletedRuns, mCompletedDistance;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Keep reference of the activity
		this.mParentActivity = (BaseActivity) activity;
		// The application context is kept so the adapter and preference reads do not hold the
		// activity itself.
		this.mContext = mParentActivity.getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the analytics and log tag for this fragment
		this.mAnalyticsTag = LOG_TAG;

		// Get the shared preferences
		mPrefs = mContext.getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);

		// Get the current plan details
		mEventDateString = mPrefs.getString("PREFS_CURRENT_PLAN_EVENT_DATE", null);
		// Defaults to "0" rather than null, so the null check below only matters if the stored
		// value itself is null.
		mTargetTimeString = mPrefs.getString("PREFS_CURRENT_PLAN_PREDICTED_TIME_IN_SECONDS", "0");
		mTotalRuns = mPrefs.getInt("PREFS_CURRENT_PLAN_TOTAL_RUNS", 0);
		mTotalDistance = mPrefs.getInt("PREFS_CURRENT_PLAN_TOTAL_DISTANCE", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_current_plan_list, container, false);

		// Setup the expandable list view and respective adapter
		mPlanExpListView = (ExpandableListView) mRootView.findViewById(R.id.expListView_currentPlanListFragment);

		// Create, inflate and add the header view to the expandable list view
		mHeaderView = (ViewGroup) inflater.inflate(R.layout.header_explist_current_plan, mPlanExpListView, false);
		// Get handles to the header views
		mEventDate = (StyleableTextView) mHeaderView.findViewById(R.id.txt_currentPlanHeader_eventDate);
		mTargetTime = (StyleableTextView) mHeaderView.findViewById(R.id.txt_currentPlanHeader_targetTime);
		mRunsCompleted = (StyleableTextView) mHeaderView.findViewById(R.id.txt_currentPlanHeader_runsCompleted);
		mDistanceCompleted = (StyleableTextView) mHeaderView.findViewById(R.id.txt_currentPlanHeader_distance);
		// Non-selectable header with no data, added before setAdapter so it is part of the list
		// from the first layout.
		mPlanExpListView.addHeaderView(mHeaderView, null, false);

		mPlanExpListAdapter = new CurrentPlanAgendaExpandableListAdapter(mContext, PlanHelper.getPhases(mContext), this);
		mPlanExpListView.setAdapter(mPlanExpListAdapter);
		mPlanExpListView.setOnGroupClickListener(this);
		// Only the first group starts open, so mLastExpandedGroupPosition must match it here; it
		// stays -1 when the adapter is empty.
		if (!mPlanExpListAdapter.isEmpty()) {
			mPlanExpListView.expandGroup(0);
			mLastExpandedGroupPosition = 0;
		}

		if (mEventDateString != null) mEventDate.setText(Utility.convertDateFormatToShortMonth(mEventDateString, mContext));
		if (mTargetTimeString != null) mTargetTime.setText(Utility.convertSecondsToHHMMSS(getSherlockActivity(), mTargetTimeString));
		// Show the total runs and total distance of the whole plan when they are positive
		if (mTotalRuns > 0) mRunsCompleted.setText(String.valueOf(mTotalRuns));
		if (mTotalDistance > 0)	mDistanceCompleted.setText(Utility.convertMetersToPreferredUnitsPrettyString(mContext, mTotalDistance));
		return mRootView;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// Keeps at most one group open at a time: tapping an open group closes it, tapping a
		// closed one closes the previous one first.
		if (parent.isGroupExpanded(groupPosition)) {
			// Collapse the current group if it is expanded
			parent.collapseGroup(groupPosition);
		} else {
			// Collapse the last expanded group (if it is a different one) and expand the selected group
			if (mLastExpandedGroupPosition != groupPosition) parent.collapseGroup(mLastExpandedGroupPosition);
			parent.expandGroup(groupPosition);
		}
		parent.setSelectedGroup(groupPosition);
		// Recorded even after a collapse, so the next tap on another group collapses an already
		// closed group, which leaves the view as it is.
		mLastExpandedGroupPosition = groupPosition;
		// Returning true tells the list the click is handled, so it does not also toggle the group
		// itself and undo the toggle done above.
		return true;
	}

		@Override
	public void onDayClicked(PlanProfile planProfile) {
		ApplicoLogger.d(LOG_TAG, "onDayClicked");

		// The phase is looked up from the day's menu code and passed along even when the lookup
		// returns null.
		PlanMessageProfile planPhase = Utility.getPhase(mContext, planProfile.getMenuCode());
		RunProfile runProfile = Utility.getRunForDate(mContext, planProfile.getDate());

		Intent i = new Intent(getSherlockActivity(), RunDetailActivity.class);

		i.putExtra("planProfile", planProfile);
		i.putExtra("planPhase", planPhase);
		// A recorded run for the day shows it as complete; otherwise a missed past or current day
		// is incomplete and a later day is future.
		if (runProfile != null) {
			i.putExtra("runProfile", runProfile);
			i.putExtra("runViewType", RunDetailActivity.RunViewType.COMPLETE);
		}
		else if (Utility.isDateCurrentOrPast(planProfile.getDate())) {
			i.putExtra("runViewType", RunDetailActivity.RunViewType.INCOMPLETE);
		}
		else {
			i.putExtra("runViewType", RunDetailActivity.RunViewType.FUTURE );

		}
		getSherlockActivity().startActivity(i);
	}
}
