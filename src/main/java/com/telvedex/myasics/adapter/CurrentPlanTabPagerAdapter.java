/*
 * Supplies the pages of the current-plan tab strip: position 0 is a list fragment and position 1 a
 * calendar fragment. Each fragment is created on first request and then kept in a field, so later
 * calls return the same instance. Page count and titles both come from the currentPlan_tabList
 * string array.
 */
package com.telvedex.myasics.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obvavik.utils.ApplicoLogger;
import com.telvedex.myasics.R;
import com.telvedex.myasics.fragment.BaseFragment;
import com.telvedex.myasics.fragment.CurrentPlanViewCalendarFragment;
import com.telvedex.myasics.fragment.CurrentPlanViewListFragment;

public class CurrentPlanTabPagerAdapter extends FragmentStatePagerAdapter {

    //region ---  MEMBERS ---

    private static final String LOG_TAG = CurrentPlanTabPagerAdapter.class.getSimpleName();
    private Context mContext;
    private String[] mPageTitles;
    private CurrentPlanViewListFragment mCurrentPlanListFragment;
    private CurrentPlanViewCalendarFragment mCurrentPlanCalendarFragmentTest;
    private CurrentPlanViewCalendarFragment mCurrentPlanCalendarFragment;
    //endregion


    //region ---  CONSTRUCTOR ---
    public CurrentPlanTabPagerAdapter(Context context, FragmentManager fmgr) {
        super(fmgr);
        this.mContext = context;
        // Titles are loaded once, and their order must match the switch in getItem.
        this.mPageTitles = mContext.getResources().getStringArray(R.array.currentPlan_tabList);
    }

    //endregion

    //region ---  OVERRIDE METHODS ---

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment;
        switch (position) {
            case 0:
                if (mCurrentPlanListFragment == null) {
                    mCurrentPlanListFragment = new CurrentPlanViewListFragment();
                }
                fragment = mCurrentPlanListFragment;
                break;
            case 1:
                if (mCurrentPlanCalendarFragment == null) {
                    mCurrentPlanCalendarFragment = new CurrentPlanViewCalendarFragment();
                }
                fragment = mCurrentPlanCalendarFragment;
                break;
            default:
                // Positions other than 0 and 1 are logged and get null, so the title array must
                // not hold more than two entries.
                ApplicoLogger.wtf(LOG_TAG, "getItem() requested for position " + position + " which wasn't planned for");
                fragment = null;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // The count follows the title array, which keeps it in step with getPageTitle.
        return mPageTitles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mPageTitles[position];
    }

    //endregion
}
