/*
 * Wizard page that records how long the user now takes for a chosen distance as hour, minute and
 * second values in the page data, creates its picker fragment by page key, and reports one
 * zero-padded h:m:s review row.
 */
package com.telvedex.myasics.wizard.model;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.telvedex.myasics.R;
import com.telvedex.myasics.wizard.ui.CurrentEventDurationPickerFragment;

import java.util.ArrayList;

public class CurrentEventDurationPickerPage extends Page {
	/**
	 * The stored key strings lack the CURRENT_ prefix of the constant names; any reader must use
	 * these constants, not the names.
	 */
	public static final String CURRENT_EVENT_DURATION_DATA_KEY_HOUR = "DURATION_DATA_KEY_HOUR";
	public static final String CURRENT_EVENT_DURATION_DATA_KEY_MINUTE = "DURATION_DATA_KEY_MINUTE";
	public static final String CURRENT_EVENT_DURATION_DATA_KEY_SECOND = "DURATION_DATA_KEY_SECOND";
	
	private Context mContext;
	
	public CurrentEventDurationPickerPage(ModelCallbacks callbacks, String title, Context context) {
		super(callbacks, title, context);
		mContext = context;
	}

	@Override
	public Fragment createFragment() {
		return CurrentEventDurationPickerFragment.create(getKey());
	}

	@Override
	public void getReviewItems(ArrayList<ReviewItem> dest) {
		// %02d pads each part to at least two digits, e.g. 1, 5 and 9 give "01:05:09".
		String hour = String.format("%02d", mData.getInt(CURRENT_EVENT_DURATION_DATA_KEY_HOUR));
		String minute = String.format("%02d", mData.getInt(CURRENT_EVENT_DURATION_DATA_KEY_MINUTE));
		String second = String.format("%02d", mData.getInt(CURRENT_EVENT_DURATION_DATA_KEY_SECOND));
		
		dest.add(new ReviewItem(mContext.getString(R.string.txt_wizardPager_summary_howLongDoesItTakeNowToRun), hour + ":" + minute + ":" + second, getKey(), 2));
	}

	@Override
	public boolean isCompleted() {
		// Complete once any part is non-zero, so a duration of 0:00:00 keeps the page incomplete.
		return (getData().getInt(CURRENT_EVENT_DURATION_DATA_KEY_HOUR) != 0 || getData().getInt(CURRENT_EVENT_DURATION_DATA_KEY_MINUTE) != 0 ||
				getData().getInt(CURRENT_EVENT_DURATION_DATA_KEY_SECOND) != 0);
	}

}
