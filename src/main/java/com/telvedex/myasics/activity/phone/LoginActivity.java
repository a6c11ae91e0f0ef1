package com.telvedex.myasics.activity.phone;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.obvavik.utils.ApplicoLogger;
import com.telvedex.myasics.R;

/**
 * Activity class that displays a login screen
 * 
 */
public class LoginActivity extends BaseActivity {

	final public static int ACTIVITY_RESULT_CODE_LOGIN_SUCCESS = 20;
	
	/**
	 * Response code used when calling for result. Result will return to
	 * onActivityResult like below. Calling activity / fragment will now have to finish the
	 * activity if the result returned is ACTIVITY_RESULT_CODE_LOGIN_SUCCESS to show the progress finished.
	 * 
	 * requestCode, resultCode, data
	 * 10 = Wherever this activity was called from
	 * 0 = Canceled back button or move back everything to disconnectedUI
	 * 20 = Login successful, finish the login activity here for main application to
	 *  continue what it was doing
	 *  
	 */
	final public static int ACTIVITY_REQUEST_CODE_FINISH_ON_COMPLETION = 10;
	
	/**
	 * Boolean string used for the intent extra to display a prompt that tells the user they need to logon to complete an action.
	 */
	public final static String INTENT_EXTRA_BOOLEAN_UI_SHOW_PROMPT = "INTENT_EXTRA_BOOLEAN_UI_SHOW_PROMPT";

	/** Logger tag for this class */
	private static final String LOG_TAG = LoginActivity.class.getSimpleName();

	/** Instance of the action bar */
	private ActionBar mActionBar;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The action bar is fetched and configured before the content view is set, so
		// getSupportActionBar() must not depend on the layout here.
		super.onCreate(savedInstanceState);
		mActionBar = getSupportActionBar();
		configureActionBar();
		setContentView(R.layout.activity_login);
	}

	/**
	 * Enables the home-as-up button in the action bar.
	 */
	private void configureActionBar() {
		mActionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		super.onOptionsItemSelected(item);
		// The home case reports the item as handled; every other item falls back to the base class
		// result.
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
	
	/**
	 * Passes a successful login result on to the caller and finishes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for request code 10 are acted on; anything else is logged and ignored.
		switch (requestCode) {
		case ACTIVITY_REQUEST_CODE_FINISH_ON_COMPLETION: // Code is 10
			switch (resultCode) {
			    case RESULT_CANCELED: // Code is 0
			    	// A cancelled child leaves this screen open so the user can try again.
			    	return;
				case ACTIVITY_RESULT_CODE_LOGIN_SUCCESS: // Code is 20
					// The success code is passed up unchanged so the caller can finish in turn, as
					// the comment on ACTIVITY_REQUEST_CODE_FINISH_ON_COMPLETION describes.
					setResult(ACTIVITY_RESULT_CODE_LOGIN_SUCCESS);
					finish();
					break;
				default:
					ApplicoLogger.e(LOG_TAG, "onActivityResult(): Default case reached within FINISH_ON_COMPLETION");
					break;
			}
			
			break;
		default:
			ApplicoLogger.e(LOG_TAG, "onActivityResult(): Default case reached");
			break;
		}
	}

}
