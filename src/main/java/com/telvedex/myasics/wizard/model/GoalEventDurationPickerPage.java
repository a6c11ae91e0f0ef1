/*
 * Wizard page for the goal finishing time of the event. Its review step also stores the goal as
 * total seconds in the app's private SharedPreferences, or removes that entry when the time is
 * marked unknown. A known time gives one zero-padded h:m:s review row. The page counts as complete
 * once any part is non-zero or the unknown flag is set.
 */
package com.telvedex.myasics.wizard.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.telvedex.myasics.R;
import com.telvedex.myasics.wizard.ui.GoalEventDurationPickerFragment;

import java.util.ArrayList;

public class GoalEventDurationPickerPage extends Page {
	public static final String GOAL_EVENT_DURATION_DATA_KEY_HOUR = "GOAL_EVENT_DURATION_DATA_KEY_HOUR";
	public static final String GOAL_EVENT_DURATION_DATA_KEY_MINUTE = "GOAL_EVENT_DURATION_DATA_KEY_MINUTE";
	public static final String GOAL_EVENT_DURATION_DATA_KEY_SECOND = "GOAL_EVENT_DURATION_DATA_KEY_SECOND";
	public static final String GOAL_EVENT_DURATION_DATA_KEY_IS_DURATION_UNKNOWN = "GOAL_EVENT_DURATION_DATA_KEY_IS_DURATION_UNKNOWN";
	
	private Context mContext;
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mEditor;
	private boolean mIsDurationUnknown;
	
	public GoalEventDurationPickerPage(ModelCallbacks callbacks, String title, Context context) {
		super(callbacks, title, context);
		mContext = context;
		mPrefs = mContext.getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);
	}

	@Override
	public Fragment createFragment() {
		return GoalEventDurationPickerFragment.create(getKey());
	}

	@Override
	public void getReviewItems(ArrayList<ReviewItem> dest) {
		
		// Flag defaults to false when the fragment never set it.
		mIsDurationUnknown = mData.getBoolean(GOAL_EVENT_DURATION_DATA_KEY_IS_DURATION_UNKNOWN, false);
		
		// TODO: Item for this?
		
		if (mIsDurationUnknown) {
			mEditor = mPrefs.edit();
			// Clears any total kept from an earlier visit, so readers of the preference see no
			// goal time.
			mEditor.remove("PREFS_PREVIEW_PLAN_CURRENT_TIME");
			mEditor.commit();
			dest.contains(new ReviewItem(mContext.getString(R.string.txt_wizardPager_summary_whatsYourGoalForThisEvent), null, getKey()));
		}
		else {
			mEditor = mPrefs.edit();
			// Stored as a decimal string of total seconds, e.g. 1 h 30 min 15 s gives 3600 + 1800
			// + 15 = 5415.
			mEditor.putString("PREFS_PREVIEW_PLAN_CURRENT_TIME",
					String.valueOf( (mData.getInt(GOAL_EVENT_DURATION_DATA_KEY_HOUR) * 60 * 60) +
									(mData.getInt(GOAL_EVENT_DURATION_DATA_KEY_MINUTE) * 60) +
									mData.getInt(GOAL_EVENT_DURATION_DATA_KEY_SECOND)));
			mEditor.commit();
			
			// Review text uses two-digit padding per part, e.g. "01:30:15".
			String hour = String.format("%02d", mData.getInt(GOAL_EVENT_DURATION_DATA_KEY_HOUR));
			String minute = String.format("%02d", mData.getInt(GOAL_EVENT_DURATION_DATA_KEY_MINUTE));
			String second = String.format("%02d", mData.getInt(GOAL_EVENT_DURATION_DATA_KEY_SECOND));
			
			dest.add(new ReviewItem(mContext.getString(R.string.txt_wizardPager_summary_whatsYourGoalForThisEvent), hour + ":" + minute + ":" + second, getKey(), 7));
		}
	}

	@Override
	public boolean isCompleted() {
		// Either a non-zero time or the unknown flag completes the page; 0:00:00 without the flag
		// does not.
		return (getData().getInt(GOAL_EVENT_DURATION_DATA_KEY_HOUR) != 0 || getData().getInt(GOAL_EVENT_DURATION_DATA_KEY_MINUTE) != 0 ||
				getData().getInt(GOAL_EVENT_DURATION_DATA_KEY_SECOND) != 0 || 
				getData().getBoolean(GOAL_EVENT_DURATION_DATA_KEY_IS_DURATION_UNKNOWN, false));
	}
}
