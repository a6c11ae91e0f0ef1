package com.telvedex.myasics.activity.phone;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.telvedex.myasics.R;
import com.telvedex.myasics.fragment.FeedbackFragment;

/**
 * Activity that hosts a FeedbackFragment in an empty container layout.
 */
public class FeedbackActivity extends BaseActivity {

	private SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Create view
		super.onCreate(savedInstanceState);

		// requestFeature has to be called before setContentView, otherwise the platform throws an
		// exception.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		ActionBar actionBar = getSupportActionBar();
    	actionBar.setDisplayUseLogoEnabled(true);
    	actionBar.setDisplayShowTitleEnabled(false);
    	actionBar.setDisplayShowHomeEnabled(true);

		preferences = getSharedPreferences("com.telvedex.myasics", 0);

		setContentView(R.layout.activity_empty);

		// Check whether we're recreating a previously destroyed instance
		if (savedInstanceState == null) {
			// Create a new Fragment to be placed in the activity layout
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			// Create the feedback fragment and add it to the activity
			// using a fragment transaction.
			FeedbackFragment fragment = new FeedbackFragment();

			fragmentTransaction.add(R.id.fragment_container, fragment);
			fragmentTransaction.commit();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
