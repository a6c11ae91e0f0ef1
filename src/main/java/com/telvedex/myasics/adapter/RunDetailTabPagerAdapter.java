/*
 * Supplies the run-detail tab fragments to a view pager: run info at position 0, gear at 1 and
 * route at 2. Each fragment is created on first request and cached in a field, so later requests
 * for the same position return that same instance. Tab titles and the page count both come from
 * the runDetail_tabList string array, so the array's length decides how many pages the pager asks
 * for.
 */
package com.telvedex.myasics.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.obvavik.utils.ApplicoLogger;
import com.telvedex.myasics.R;
import com.telvedex.myasics.fragment.BaseFragment;
import com.telvedex.myasics.fragment.NewGearFragment;
import com.telvedex.myasics.fragment.RouteFragment;
import com.telvedex.myasics.fragment.RunInfoFragment;

public class RunDetailTabPagerAdapter extends FragmentStatePagerAdapter {
    private static final String LOG_TAG = RunDetailTabPagerAdapter.class.getSimpleName();

    private Context mContext;
    private String[] mPageTitles;

    private RunInfoFragment mRunInfoFragment;
    private NewGearFragment mGearFragment;
    private RouteFragment mRouteFragment;

    public RunDetailTabPagerAdapter(Context contextArg, FragmentManager fm) {
        super(fm);
        mContext = contextArg;
        mPageTitles = mContext.getResources().getStringArray(R.array.runDetail_tabList);
    }

    @Override
    public Fragment getItem(int position) {
        // Positions other than 0, 1 and 2 are logged as unexpected and return null.
        BaseFragment f = null;
        switch (position) {
            case 0:
                if(mRunInfoFragment == null) {
                    mRunInfoFragment = new RunInfoFragment();
                }
                f = mRunInfoFragment;
                break;

            case 1:
                if(mGearFragment == null) {
                    mGearFragment = new NewGearFragment();
                }
                f = mGearFragment;
                break;

            case 2:
                if(mRouteFragment == null) {
                    mRouteFragment = new RouteFragment();
                }
                f = mRouteFragment;
                break;

            default:
                ApplicoLogger.wtf(LOG_TAG, "getItem() requested for position " + position + " which wasn't planned for");
        }

        return f;
    }

    @Override
    public int getCount() {
        // The count is the length of the titles array, so each title matches the page at the same
        // position.
        return mPageTitles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
       return mPageTitles[position];
    }
}
