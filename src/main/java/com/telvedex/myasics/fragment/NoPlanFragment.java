/*
 * Shows the screen used when there is no plan, offering a login button, a create-plan button and a
 * Settings menu entry. onCreate loads the app's private shared preferences. onCreateView inflates
 * the layout and routes both buttons to this fragment's click handler. onResume reads the
 * logged-in flag from those preferences to hide or show the login button, and clicks and menu
 * picks start other activities through the hosting Sherlock activity.
 */
package com.telvedex.myasics.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obvavik.utils.ApplicoLogger;
import com.telvedex.myasics.R;
import com.telvedex.myasics.activity.phone.CreatePlanActivity;
import com.telvedex.myasics.activity.phone.LoginActivity;
import com.telvedex.myasics.activity.phone.SettingsActivity;
import com.telvedex.myasics.view.StyleableButton;

public class NoPlanFragment extends BaseFragment implements View.OnClickListener {

    public static final String LOG_TAG = NoPlanFragment.class.getSimpleName();

    private View mRootView;
    private SharedPreferences mPrefs;
    private StyleableButton mLoginButton;
    private StyleableButton mCreatePlanButton;

    /**
     * Builds the fragment with an empty argument bundle; the code here never reads any arguments.
     */
    public static NoPlanFragment newInstance() {
        NoPlanFragment mNoPlanFragment = new NoPlanFragment();

        Bundle args = new Bundle();
        mNoPlanFragment.setArguments(args);
        return mNoPlanFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAnalyticsTag = LOG_TAG;
        // Without this, onCreateOptionsMenu is never called and the Settings item does not appear.
        setHasOptionsMenu(true);

        // Loaded here because onResume reads mPrefs, and onCreate always runs before onResume.
        mPrefs = getSherlockActivity().getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mRootView = inflater.inflate(R.layout.fragment_noplan, container, false);

        mLoginButton = (StyleableButton) mRootView.findViewById(R.id.btn_noPlanFragment_login);
        mLoginButton.setOnClickListener(this);

        mCreatePlanButton = (StyleableButton) mRootView.findViewById(R.id.btn_noPlanFragment_createPlan);
        mCreatePlanButton.setOnClickListener(this);

        return mRootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so only this fragment's menu
        // resource is shown.
        menu.clear();
        inflater.inflate(R.menu.fragment_no_plan, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        boolean blHandled;

        switch(item.getItemId()) {
        case R.id.menu_settings:
            Intent settingsIntent = new Intent(getSherlockActivity(), SettingsActivity.class);
            startActivity(settingsIntent);
            blHandled = true;
            break;
        default:
            // Items other than Settings return whatever the superclass reports for them.
            blHandled = super.onOptionsItemSelected(item);
            break;
        }

        return blHandled;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume rather than once in onCreateView, so coming back from the login
        // screen updates the button. If the key is missing, the default false keeps the button
        // visible.
        if (mPrefs.getBoolean("PREFS_IS_LOGGED_IN", false)) {
            mLoginButton.setVisibility(View.GONE);
        } else {
            mLoginButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View clickedView) {
        switch (clickedView.getId()) {
        case R.id.btn_noPlanFragment_login:
            Intent iLoginScreen = new Intent(getSherlockActivity(), LoginActivity.class);
            // Started from the activity with request code 10, so the result goes to the activity's
            // onActivityResult, not this fragment's.
            getSherlockActivity().startActivityForResult(iLoginScreen, 10);
            break;
        case R.id.btn_noPlanFragment_createPlan:
            Intent iCreatePlanScreen = new Intent(getSherlockActivity(), CreatePlanActivity.class);
            getSherlockActivity().startActivity(iCreatePlanScreen);
            break;
        default:
            // Only the two buttons register this listener, so this logs a click from any other
            // view id.
            ApplicoLogger.e(LOG_TAG, "onClick(): DEFAULT case");
            break;
        }
    }
}
