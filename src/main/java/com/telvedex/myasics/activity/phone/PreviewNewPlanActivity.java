package com.telvedex.myasics.activity.phone;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.telvedex.myasics.R;

/**
 * Screen that previews a new plan; its request and result codes share the values 10 and 20 used by
 * the login and sign-up screens.
 */
public class PreviewNewPlanActivity extends BaseActivity {
	
	
	/**
	 * Request code used when starting this activity for a result.
	 */
	final static public int ACTIVITY_REQUEST_CODE_FINISH_ON_COMPLETION = 10;
	
	/** Result code used when the plan has been saved. */
	final static public int ACTIVITY_RESULT_CODE_PLAN_SAVED = 20;
	
	/** Instance of the action bar */
	private ActionBar mActionBar; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		configureActionBar();
		setContentView(R.layout.activity_new_plan_preview);
	}
	
	/**
	 * Enables the home-as-up button in the action bar.
	 */
	private void configureActionBar() {
		// The action bar is assigned here rather than in onCreate, so configureActionBar() must
		// run before mActionBar is used elsewhere.
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		super.onOptionsItemSelected(item);
		// The home button only finishes this screen and sets no result, so a caller waiting for a
		// result receives RESULT_CANCELED.
		boolean returnValue = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			returnValue =super.onOptionsItemSelected(item);
		}
		return returnValue;
	}
}
