/*
 * Shows the current plan as a header of summary values above an expandable list with one group per
 * plan phase, where tapping a day opens its run details. Summary values are read from shared
 * preferences once in onCreate and written into the header in onCreateView. Group clicks are
 * handled manually so that only one phase is open at a time, and day clicks decide whether the run
 * is shown as complete, incomplete or future.
 */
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
import com.telvedex.data.objects.RunProfile;
import com.telvedex.myasics.R;
import com.telvedex.myasics.activity.phone.BaseActivity;
import com.telvedex.myasics.activity.phone.RunDetailActivity;
import com.telvedex.myasics.adapter.CurrentPlanCalendarExpandableListAdapter;
import com.telvedex.myasics.adapter.CurrentPlanMonthGridAdapter;
import com.telvedex.myasics.helper.PlanHelper;
import com.telvedex.myasics.utils.Utility;
import com.telvedex.myasics.view.StyleableTextView;

public class CurrentPlanViewCalendarFragment extends BaseFragment implements CurrentPlanCalendarExpandableListAdapter.Callback, ExpandableListView.OnGroupClickListener
{
	public static final String LOG_TAG = CurrentPlanViewCalendarFragment.class.getSimpleName();
	/**
	 * Throws ClassCastException if the host is not a BaseActivity.
	 */
	private BaseActivity mParentActivity;
	private Context mContext;
	private View mRootView;
	private ViewGroup mHeaderView;
	private StyleableTextView mEventDate, mTargetTime, mRunsCompleted, mDistanceCompleted;
	private ExpandableListView mPlanExpListView;
	private CurrentPlanCalendarExpandableListAdapter mPlanExpListAdapter;
	private String mEventDateString, mTargetTimeString;
	private int mTotalRuns, mCompletedRuns, mTotalDistance, mCompletedDistance;
	private SharedPreferences mPrefs;
	/**
	 * -1 until the view is built, after which it holds the group most recently clicked or
	 * expanded.
	 */
	private int mLastExpandedGroupPosition = -1;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mParentActivity = (BaseActivity) activity;
		mContext = mParentActivity.getApplicationContext();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mAnalyticsTag = LOG_TAG;
		mPrefs = mContext.getSharedPreferences("com.telvedex.myasics", Activity.MODE_PRIVATE);
		// No stored date leaves the date field at its layout text.
		mEventDateString = mPrefs.getString("PREFS_CURRENT_PLAN_EVENT_DATE",null);
		// Stored as a string of seconds; an absent value falls back to "0".
		mTargetTimeString = mPrefs.getString("PREFS_CURRENT_PLAN_PREDICTED_TIME_IN_SECONDS","0");
		mTotalRuns = mPrefs.getInt("PREFS_CURRENT_PLAN_TOTAL_RUNS",0);
		mTotalDistance = mPrefs.getInt("PREFS_CURRENT_PLAN_TOTAL_DISTANCE",0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mRootView = inflater.inflate(R.layout.fragment_current_plan_calendar, container, false);
		
		mHeaderView = (ViewGroup) inflater.inflate(R.layout.header_explist_current_plan, mPlanExpListView, false);
		
		mEventDate = (StyleableTextView) mHeaderView.findViewById(R.id.txt_currentPlanHeader_eventDate);
		mTargetTime = (StyleableTextView) mHeaderView.findViewById(R.id.txt_currentPlanHeader_targetTime);
		mRunsCompleted = (StyleableTextView) mHeaderView.findViewById(R.id.txt_currentPlanHeader_runsCompleted);
		mDistanceCompleted = (StyleableTextView) mHeaderView.findViewById(R.id.txt_currentPlanHeader_distance);
		
		mPlanExpListView = (ExpandableListView) mRootView.findViewById(R.id.expListView_currentPlanCalendarFragment);
		// The false flag keeps the header from being selected as a list item.
		mPlanExpListView.addHeaderView(mHeaderView,null,false);
		mPlanExpListAdapter = new CurrentPlanCalendarExpandableListAdapter(mContext, PlanHelper.getPhases(mContext),this);
		mPlanExpListView.setAdapter(mPlanExpListAdapter);
		mPlanExpListView.setOnGroupClickListener(this);
		// The first phase starts open and is recorded, so the first click on another group
		// collapses it.
		mPlanExpListView.expandGroup(0);
		mLastExpandedGroupPosition = 0;
		
		if (mEventDateString != null)
			mEventDate.setText(Utility.convertDateFormatToShortMonth(mEventDateString, mContext));
		
		if (mTargetTimeString != null)
			mTargetTime.setText(Utility.convertSecondsToHHMMSS(getSherlockActivity(),mTargetTimeString));
		
		// Zero totals leave the header fields at their layout text.
		if (mTotalRuns > 0) {
			mRunsCompleted.setText(String.valueOf(mTotalRuns));
		}
		
		if (mTotalDistance > 0) {
			mDistanceCompleted.setText(Utility.convertMetersToPreferredUnitsPrettyString(mContext, mTotalDistance));
		}
		
		return mRootView;
	}

	// Keeps at most one phase group expanded at a time
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) 
	{
		// Example: with group 0 open, tapping group 2 collapses 0, expands 2 and records 2;
		// tapping 2 again collapses it, and a later tap on 0 collapses the already closed 2 and
		// expands 0.
		if (parent.isGroupExpanded(groupPosition)) 
		{
			parent.collapseGroup(groupPosition);
		} else 
		{
			if (mLastExpandedGroupPosition != groupPosition )
				parent.collapseGroup(mLastExpandedGroupPosition);
			parent.expandGroup(groupPosition);
		}
		
		// Returning true consumes the click, so the list does not also toggle the group itself.
		parent.setSelectedGroup(groupPosition);
		mLastExpandedGroupPosition = groupPosition;
		return true;
	}

	@Override
	public void onDayClicked(CurrentPlanMonthGridAdapter.ViewHolder holder)
	{
		// Cells with no plan entry or no phase code do nothing.
		if (holder.planProfile != null && holder.planProfile.getPhaseCode() != null) {
			ApplicoLogger.d(LOG_TAG,"onDayClicked");
			PlanMessageProfile phase = Utility.getPhase(mContext,holder.planProfile.getPhaseCode());
			// A run recorded on that date makes the view COMPLETE; otherwise today or a past date
			// gives INCOMPLETE and a later date gives FUTURE.
			RunProfile runProfile = Utility.getRunForDate(mContext,holder.planProfile.getDate());
			
			Intent intent = new Intent(getSherlockActivity(), RunDetailActivity.class);
			intent.putExtra("planProfile", holder.planProfile);
			intent.putExtra("planPhase",phase);
			if (runProfile != null) {
				intent.putExtra("runProfile",runProfile);
				intent.putExtra("runViewType", RunDetailActivity.RunViewType.COMPLETE);
			}
			else if (Utility.isDateCurrentOrPast(holder.planProfile.getDate()))
				intent.putExtra("runViewType", RunDetailActivity.RunViewType.INCOMPLETE);
			else
				intent.putExtra("runViewType", RunDetailActivity.RunViewType.FUTURE);
			
			getSherlockActivity().startActivity(intent);
		}
	}
	
}
