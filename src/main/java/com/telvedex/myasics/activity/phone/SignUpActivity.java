package com.telvedex.myasics.activity.phone;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.telvedex.myasics.R;

/**
 * Activity class that displays a sign-up screen
 * 
 */
public class SignUpActivity extends BaseActivity {

	/** Response code used when sign-up is successful. */
	final public static int ACTIVITY_RESULT_CODE_SIGNUP_SUCCESS = 20;

	/** Request code used when calling for result. */
	final public static int ACTIVITY_REQUEST_CODE_FINISH_ON_COMPLETION = 10;

	/** Logger tag for this class */
	private static final String LOG_TAG = LoginActivity.class.getSimpleName();

	/** Instance of the action bar */
	private ActionBar mActionBar;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Unlike LoginActivity, there is no onActivityResult here, so no success result is ever
		// passed back from this class.
		super.onCreate(savedInstanceState);

		configureActionBar();
		setContentView(R.layout.activity_signup);
	}

	/**
	 * Enables the home-as-up button in the action bar.
	 */
	private void configureActionBar() {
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
		boolean returnValue = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// RESULT_CANCELED is set explicitly so a caller using request code 10 treats the up
			// button the same as back.
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}
}
