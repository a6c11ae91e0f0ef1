/*
 * Stand-in for ActionBarSherlock's ActionBar (not served): the activity's action bar. Calls go to
 * the platform's action bar of the activity where its theme has one; an activity without one
 * (a NoActionBar theme) keeps the same state here, and its list navigation still reports the
 * selected item to the listener, after the current message as the platform's spinner does.
 */
package com.actionbarsherlock.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.SpinnerAdapter;

public class ActionBar {

    public static final int NAVIGATION_MODE_LIST = android.app.ActionBar.NAVIGATION_MODE_LIST;

    public static final int DISPLAY_SHOW_HOME = android.app.ActionBar.DISPLAY_SHOW_HOME;
    public static final int DISPLAY_SHOW_TITLE = android.app.ActionBar.DISPLAY_SHOW_TITLE;
    public static final int DISPLAY_SHOW_CUSTOM = android.app.ActionBar.DISPLAY_SHOW_CUSTOM;

    public interface OnNavigationListener {
        boolean onNavigationItemSelected(int itemPosition, long itemId);
    }

    public static class LayoutParams extends android.app.ActionBar.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    private final Activity mActivity;
    /** The platform's action bar of the activity, or null when its theme has none. */
    private final android.app.ActionBar mPlatformBar;

    // State kept when there is no platform action bar.
    private int mDisplayOptions = DISPLAY_SHOW_HOME | DISPLAY_SHOW_TITLE;
    private int mNavigationMode = android.app.ActionBar.NAVIGATION_MODE_STANDARD;
    private SpinnerAdapter mAdapter;
    private OnNavigationListener mListener;
    private int mSelected = -1;
    private int mReported = -1;
    private View mCustomView;
    private boolean mShowing = true;

    ActionBar(Activity activity) {
        mActivity = activity;
        mPlatformBar = activity.getActionBar();
    }

    public Context getThemedContext() {
        return mPlatformBar != null ? mPlatformBar.getThemedContext() : mActivity;
    }

    public void show() {
        if (mPlatformBar != null) {
            mPlatformBar.show();
        } else {
            // Without a platform bar nothing is drawn, so show only sets a flag that nothing
            // reads; the library's bar would appear on screen.
            mShowing = true;
        }
    }

    public void setTitle(CharSequence title) {
        if (mPlatformBar != null) {
            mPlatformBar.setTitle(title);
        } else {
            mActivity.setTitle(title);
        }
    }

    public void setDisplayOptions(int options, int mask) {
        if (mPlatformBar != null) {
            mPlatformBar.setDisplayOptions(options, mask);
        } else {
            // Without a platform bar the options are only stored, and no home or title changes on
            // screen as they would in the library's bar.
            mDisplayOptions = (mDisplayOptions & ~mask) | (options & mask);
        }
    }

    private void setDisplayOption(int option, boolean enabled) {
        setDisplayOptions(enabled ? option : 0, option);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        setDisplayOption(android.app.ActionBar.DISPLAY_HOME_AS_UP, showHomeAsUp);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        setDisplayOption(DISPLAY_SHOW_TITLE, showTitle);
    }

    public void setDisplayShowHomeEnabled(boolean showHome) {
        setDisplayOption(DISPLAY_SHOW_HOME, showHome);
    }

    public void setDisplayUseLogoEnabled(boolean useLogo) {
        setDisplayOption(android.app.ActionBar.DISPLAY_USE_LOGO, useLogo);
    }

    public void setCustomView(View view, LayoutParams layoutParams) {
        if (mPlatformBar != null) {
            mPlatformBar.setCustomView(view, layoutParams);
        } else {
            // Without a platform bar the view is kept but never added to any layout, so unlike the
            // library's bar it never appears.
            view.setLayoutParams(layoutParams);
            mCustomView = view;
        }
    }

    public void setNavigationMode(int mode) {
        if (mPlatformBar != null) {
            mPlatformBar.setNavigationMode(mode);
        } else {
            mNavigationMode = mode;
            reportSelectionLater();
        }
    }

    public void setListNavigationCallbacks(SpinnerAdapter adapter, final OnNavigationListener callback) {
        if (mPlatformBar != null) {
            mPlatformBar.setListNavigationCallbacks(adapter, callback == null ? null
                    : new android.app.ActionBar.OnNavigationListener() {
                        @Override
                        public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                            return callback.onNavigationItemSelected(itemPosition, itemId);
                        }
                    });
        } else {
            // A new adapter starts at its first item, which the new listener has not been told of.
            mAdapter = adapter;
            mListener = callback;
            mSelected = adapter != null && adapter.getCount() > 0 ? 0 : -1;
            mReported = -1;
            reportSelectionLater();
        }
    }

    public void setSelectedNavigationItem(int position) {
        if (mPlatformBar != null) {
            mPlatformBar.setSelectedNavigationItem(position);
        } else {
            if (mNavigationMode != NAVIGATION_MODE_LIST) {
                throw new IllegalStateException(
                        "setSelectedNavigationItem not valid for current navigation mode");
            }
            mSelected = position;
            reportSelectionLater();
        }
    }

    public int getSelectedNavigationIndex() {
        if (mPlatformBar != null) {
            return mPlatformBar.getSelectedNavigationIndex();
        }
        return mNavigationMode == NAVIGATION_MODE_LIST ? mSelected : -1;
    }

    /** Without a platform bar: tells the listener of a selection it has not heard of yet. */
    private void reportSelectionLater() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mNavigationMode != NAVIGATION_MODE_LIST || mListener == null || mAdapter == null
                        || mSelected < 0 || mSelected >= mAdapter.getCount() || mSelected == mReported
                        || mActivity.isFinishing() || mActivity.isDestroyed()) {
                    return;
                }
                mReported = mSelected;
                mListener.onNavigationItemSelected(mSelected, mAdapter.getItemId(mSelected));
            }
        });
    }
}
