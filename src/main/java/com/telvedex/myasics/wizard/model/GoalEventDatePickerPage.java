/*
 * Wizard page for the goal event date. Building its review rows also writes the chosen date to the
 * app's private SharedPreferences, so getReviewItems has a side effect each time it runs. A known
 * date yields one MM/DD/YYYY row; an unknown date yields no row and clears the stored date.
 */
package com.telvedex.myasics.wizard.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.telvedex.myasics.R;
import com.telvedex.myasics.wizard.ui.GoalEventDatePickerFragment;

import java.util.ArrayList;

public class GoalEventDatePickerPage extends Page {
	public static final String GOAL_EVENT_DATE_DATA_KEY_YEAR = "GOAL_EVENT_DATE_DATA_KEY_YEAR";
	public static final String GOAL_EVENT_DATE_DATA_KEY_MONTH = "GOAL_EVENT_DATE_DATA_KEY_MONTH";
	public static final String GOAL_EVENT_DATE_DATA_KEY_DAY_OF_MONTH = "GOAL_EVENT_DATE_DATA_KEY_DAY_OF_MONTH";
	public static final String GOAL_EVENT_DATE_DATA_KEY_IS_DATE_UNKNOWN = "GOAL_EVENT_DATE_DATA_KEY_IS_DATE_UNKNOWN";
	public static final String GOAL_EVENT_DATE_DATA_KEY_IS_DATE_LOADING = "GOAL_EVENT_DATE_DATA_KEY_IS_DATE_LOADING";
	
	private Context mContext;
	/**
	 * Opened once per page with the app's private preference file name.
	 */
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mEditor;
	private boolean mIsDateUnknown;
	private String mDateReviewItemTitle;
	
	public GoalEventDatePickerPage(ModelCallbacks callbacks, String title, Context context) {
		super(callbacks, title, context);
		mContext = context;
		mPrefs = mContext.getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);
	}

	@Override
	public Fragment createFragment() {
		return GoalEventDatePickerFragment.create(getKey());
	}

	@Override
	public void getReviewItems(ArrayList<ReviewItem> dest) {
		// A fresh editor on every call; the write is finished by commit at the end.
		mEditor = mPrefs.edit();
		
		mIsDateUnknown = mData.getBoolean(GOAL_EVENT_DATE_DATA_KEY_IS_DATE_UNKNOWN, false);
		
		// Putting null for a string key in SharedPreferences removes that key.
		if (mIsDateUnknown) {
			// TODO: Item for this?
			mEditor.putString("PREFS_PREVIEW_PLAN_EVENT_DATE", null);
		}
		else {
			// Month is stored zero-based, so one is added; parts are not padded here, so the
			// stored text is year-month-day with one-digit months and days left as one digit.
			mEditor.putString("PREFS_PREVIEW_PLAN_EVENT_DATE",
					String.valueOf(mData.getInt(GOAL_EVENT_DATE_DATA_KEY_YEAR) + "-" +
							(mData.getInt(GOAL_EVENT_DATE_DATA_KEY_MONTH) + 1) + "-" +
							mData.getInt(GOAL_EVENT_DATE_DATA_KEY_DAY_OF_MONTH)));
			
			// Review text is padded month/day followed by the full year.
			String month = String.format("%02d", mData.getInt(GOAL_EVENT_DATE_DATA_KEY_MONTH) + 1);
			String day = String.format("%02d", mData.getInt(GOAL_EVENT_DATE_DATA_KEY_DAY_OF_MONTH));
			dest.add(new ReviewItem(mContext.getString(R.string.txt_wizardPager_summary_whenIsYourEvent), month + "/" + day + "/" + mData.getInt(GOAL_EVENT_DATE_DATA_KEY_YEAR), getKey(), 6));
		}

		// commit writes synchronously on the calling thread.
		mEditor.commit();
	}

	@Override
	public boolean isCompleted() {
		// The loading flag defaults to true, so the page counts as complete only once it is
		// explicitly false, or once the date is marked unknown.
		return !getData().getBoolean(GOAL_EVENT_DATE_DATA_KEY_IS_DATE_LOADING, true) || getData().getBoolean(GOAL_EVENT_DATE_DATA_KEY_IS_DATE_UNKNOWN, false);
	}
}
