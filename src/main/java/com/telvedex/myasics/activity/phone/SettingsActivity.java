/*
 * Shows the settings layout with an up arrow in the action bar. Pressing the arrow returns to the
 * parent screen through NavUtils, and any other menu item goes to the base class handler.
 */
package com.telvedex.myasics.activity.phone;

import android.os.Bundle;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.telvedex.myasics.R;

public class SettingsActivity extends BaseActivity {
	
	/** Instance of the action bar */
	private ActionBar mActionBar; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigns mActionBar, so this must run before anything else in the class reads the field.
		configureActionBar();
		setContentView(R.layout.activity_settings);
		
		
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
		// Stays true for the up arrow, so that event counts as handled.
		boolean returnValue = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Needs a parent activity declared for this one, as NavUtils requires.
			NavUtils.navigateUpFromSameTask(this);
			break;
		default:
			returnValue =super.onOptionsItemSelected(item);
		}
		return returnValue;
	}
}
