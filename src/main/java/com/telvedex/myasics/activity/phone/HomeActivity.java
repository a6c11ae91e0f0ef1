/*
 * Main screen that switches among three content fragments from a list-navigation dropdown in the
 * action bar: a run fragment, a plan area and a user-activity fragment. The plan area shows the
 * current-plan tabs only when the stored login and has-plan flags are both true, and a no-plan
 * fragment otherwise. onResume rereads those flags and, while the plan entry is selected, swaps
 * the fragment to match. At creation it checks Google Play services and shows the error dialog
 * once per unavailable spell, tracked by a stored flag. The location, result-receiver and most
 * dialog callbacks are empty; only the location-not-found dialog's positive button acts.
 */
package com.telvedex.myasics.activity.phone;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.obvavik.utils.ApplicoLogger;
import com.telvedex.myasics.R;
import com.telvedex.myasics.dialog.DialogListener;
import com.telvedex.myasics.dialog.GooglePlayServicesErrorDialogFragment;
import com.telvedex.myasics.fragment.CurrentPlanTabFragment;
import com.telvedex.myasics.fragment.NoPlanFragment;
import com.telvedex.myasics.fragment.RunFragment;
import com.telvedex.myasics.fragment.UserActivityFragment;
import com.telvedex.myasics.location.LocationService;
import com.telvedex.myasics.location.LocationServiceListener;
import com.telvedex.myasics.utils.DefaultResultReceiver;
import com.telvedex.myasics.utils.Utility;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class HomeActivity extends BaseActivity
		implements ActionBar.OnNavigationListener,
		DefaultResultReceiver.Callbacks,
		LocationServiceListener,
		DialogListener {

	/**
	 * Bundle key under which the selected dropdown position survives recreation.
	 */
	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
	/**
	 * Fragment-manager tag for the Play services error dialog.
	 */
	private static final String TAG_ERROR_DIALOG_FRAGMENT = "TAG_ERROR_DIALOG_FRAGMENT";
	private static final String LOG_TAG = HomeActivity.class.getSimpleName();

	// Preferences - to track play services error dialog & login status updates.
	private SharedPreferences mPrefs;

	// Result Receiver
	private DefaultResultReceiver mResultReceiver;

	// Fragments
	private NoPlanFragment mNoPlanFragment;
	/**
	 * A new run fragment is created on each selection of entry 0, so this holds only the latest
	 * one.
	 */
	private RunFragment mRunFragment;
	/**
	 * Created once and reused each time entry 2 is chosen.
	 */
	private UserActivityFragment mAsicsActivityFragment;

	/**
	 * Replaced with a new instance whenever the plan entry is chosen while a plan is available.
	 */
	private CurrentPlanTabFragment mPlanTabFragment;

	// Fragment transactions
	private FragmentTransaction mFragmentTransaction;
	private FragmentManager mFragmentManager;

	// Local Vars
	private boolean isPaused = false;
	/**
	 * Exposed through the chronometer-stop accessor pair below.
	 */
	private boolean stop = false;
	/**
	 * Both flags are cached from preferences in onResume and decide which fragment the plan entry
	 * shows.
	 */
	private boolean mIsUserLoggedIn = false;
	private boolean mIsUserHasPlan = false;

	// Google play services
	private int mPlayServicesStatus;

	/********************************************************************/
	/*				ACTIVITY LIFECYCLE METHODS							*/
	/********************************************************************/

	/********************************************************************/
	/*				- onCreate ():	Called when the activity is starting.							*/
	/********************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Call up to the superclass
		super.onCreate(savedInstanceState);

		// Configuring action bar
		configureActionBar();
		setContentView(R.layout.activity_home);

		// Shared preferences
		mPrefs = getSharedPreferences("com.telvedex.myasics", 0);

		// Result receiver
		mResultReceiver = new DefaultResultReceiver(new Handler(getMainLooper()));
		mResultReceiver.setReceiver(this);

		mFragmentManager = getSupportFragmentManager();

		// Check Google Play services availability
		mPlayServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Any status other than SUCCESS counts as unavailable here, whatever the specific reason
		// code is.
		if (mPlayServicesStatus != ConnectionResult.SUCCESS) {
			// The stored flag limits the dialog to one showing until services become available
			// again, which clears the flag in the else branch.
			if (!(mPrefs.getBoolean("PREFS_PLAY_SERVICES_UNAVAILABLE_ERROR_SHOWN", false)))
			{
				// Show the Play services error dialog only once
				GooglePlayServicesErrorDialogFragment.newInstance(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this))
						.show(getSupportFragmentManager(), TAG_ERROR_DIALOG_FRAGMENT);
				// commit() writes the flag synchronously, so it is stored before this method goes
				// on.
				mPrefs.edit().putBoolean("PREFS_PLAY_SERVICES_UNAVAILABLE_ERROR_SHOWN", true).commit();
			}
		}
		else {
			// Resetting the flag once services work lets the dialog show again if they later
			// become unavailable.
			if (mPrefs.getBoolean("PREFS_PLAY_SERVICES_UNAVAILABLE_ERROR_SHOWN", false)) {
				mPrefs.edit().putBoolean("PREFS_PLAY_SERVICES_UNAVAILABLE_ERROR_SHOWN", false).commit();
			}
		}
	}

	/********************************************************************/
	/*				- onNewIntent(): 	Called when a new intent has been sent to your activity.*/
	/********************************************************************/
	@Override
	public void onNewIntent(Intent newIntent) {
		// Call up to superclass
		super.onNewIntent(newIntent);

		// Set the newIntent as the current intent
		setIntent(newIntent);
	}

	/********************************************************************/
	/*				- onResume():  Called when the activity resumes							*/
	/********************************************************************/
	@Override
	public void onResume() {
		// Call up to the superclass
		super.onResume();
		setIsPaused(false);

		// Reread on every resume so the plan entry reflects the latest stored values rather than
		// those read at creation.
		mIsUserLoggedIn = mPrefs.getBoolean("PREFS_IS_LOGGED_IN", false);
		ApplicoLogger.d(LOG_TAG, "onResume(): user logged in = " + mPrefs.getBoolean("PREFS_IS_LOGGED_IN", false));

		mIsUserHasPlan = mPrefs.getBoolean("PREFS_HAS_PLAN", false);
		ApplicoLogger.d(LOG_TAG, "onResume(): user has plan = " + mPrefs.getBoolean("PREFS_HAS_PLAN", false));

		// Only the plan entry (index 1) is rechecked here, because the run and activity fragments
		// do not depend on these flags.
		if (getSupportActionBar().getSelectedNavigationIndex() == 1) {
			if (mIsUserLoggedIn && mIsUserHasPlan) {
				// Transact plan fragment
				if (mFragmentManager.findFragmentByTag(NoPlanFragment.LOG_TAG) != null) {
					// The no-plan fragment is swapped for the plan tabs only when it is currently
					// attached under its tag; if the plan tabs are already shown, nothing changes.
					mPlanTabFragment = new CurrentPlanTabFragment();
					mFragmentTransaction = mFragmentManager.beginTransaction();
					mFragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
					mFragmentTransaction.replace(R.id.root_activity_home, mPlanTabFragment, CurrentPlanTabFragment.LOG_TAG);
					mFragmentTransaction.commit();
				}
			}
			else {
				// The single cached no-plan instance is reused across resumes and selections.
				if (mNoPlanFragment == null) {
					mNoPlanFragment = new NoPlanFragment();
				}

				mFragmentTransaction = mFragmentManager.beginTransaction();
				mFragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
				mFragmentTransaction.replace(R.id.root_activity_home, mNoPlanFragment, NoPlanFragment.LOG_TAG);
				mFragmentTransaction.commit();
			}
		}
	}

	/********************************************************************/
	/*				- onPause(): Called when the system is about to start resuming another activity.	*/
	/********************************************************************/
	@Override
	public void onPause() {
		// Call up to the superclass
		super.onPause();
		// Keeps getIsPaused in step with the lifecycle.
		setIsPaused(true);
	}

	/********************************************************************************************************/
	/*				- ACTION BAR CONFIGURATION METHODS														*/
	/********************************************************************************************************/
	public void configureActionBar() {
		// Set action bar functionality
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		// Dropdown entries come from the homeActivity_navList array; their order must match cases
		// 0, 1 and 2 in onNavigationItemSelected.
		ArrayAdapter<CharSequence> navList = ArrayAdapter.createFromResource(getSupportActionBar().getThemedContext(), R.array.homeActivity_navList, R.layout.sherlock_spinner_item);
		navList.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setListNavigationCallbacks(navList, this);
	}

	/**
	 * If the key is missing, the dropdown keeps its default position.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restore the previously serialized current dropdown position.
		if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
			getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM));
		}
	}

	/**
	 * Stores the selected dropdown index so onRestoreInstanceState can reselect it after
	 * recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Serialize the current dropdown position.
		outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, getSupportActionBar().getSelectedNavigationIndex());
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// True for positions 0 to 2; for any other position nothing is committed, and false tells
		// the action bar the selection was not handled.
		boolean result = true;

		// One transaction per selection, with the fade animations set before any replace is added.
		mFragmentTransaction = mFragmentManager.beginTransaction();
		mFragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

		switch (itemPosition) {
		case 0:
			// Transact run fragment
			mRunFragment = new RunFragment();
			// A fresh run fragment each time means reselecting the run entry starts from a new
			// instance.
			mFragmentTransaction.replace(R.id.root_activity_home, mRunFragment, RunFragment.LOG_TAG);
			mFragmentTransaction.commit();
			break;

		case 1:
			// Uses the flags cached at the last onResume; for example, logged in but with no plan
			// yields the no-plan fragment.
			if (mIsUserLoggedIn && mIsUserHasPlan) {
				mPlanTabFragment = new CurrentPlanTabFragment();
				mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
				mFragmentTransaction.replace(R.id.root_activity_home, mPlanTabFragment, CurrentPlanTabFragment.LOG_TAG);
			}
			else {
				if (mNoPlanFragment == null) {
					mNoPlanFragment = new NoPlanFragment();
				}

				mFragmentTransaction.replace(R.id.root_activity_home, mNoPlanFragment, NoPlanFragment.LOG_TAG);
			}

			// A single commit covers whichever branch added its replace.
			mFragmentTransaction.commit();

			break;

		case 2:
			// Transact user activity fragment
			if (mAsicsActivityFragment == null) {
				// Created lazily on first selection; later selections put back the same instance.
				mAsicsActivityFragment = new UserActivityFragment();
			}
			mFragmentTransaction.replace(R.id.root_activity_home, mAsicsActivityFragment, UserActivityFragment.LOG_TAG);
			mFragmentTransaction.commit();
			break;

		default:
			result = false;
			break;
		}

		return result;
	}

	// Getters and setters
	public Boolean getIsPaused() {
		// The Boolean accessors box and unbox the primitive field.
		return isPaused;
	}

	public void setIsPaused(Boolean isPaused) {
		// A null argument throws NullPointerException when unboxed into the primitive field.
		this.isPaused = isPaused;
	}

	public Boolean getChronometerStop() {
		return stop;
	}

	public void setChronometerStop(boolean stop) {
		this.stop = stop;
	}

	/**
	 * Location updates are accepted here but ignored.
	 */
	@Override
	public void onDistanceChange(float aNewDistanceInMeters, long aTotalTimeInSeconds, Location location, LocationService.GPS_ACCURACY gpsaccuracy, float aNewAveragePace) {

	}

	@Override
	public void onServiceStatusChange(int anStatusCode, LocationService.GPS_ACCURACY gpsAccuracy) {

	}

	/**
	 * Service results routed to this receiver are ignored.
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {

	}

	@Override
	public void onDialogButtonClicked(int which, Utility.DIALOG_TYPE dialogType) {
		// Only LOCATION_NOT_FOUND is handled; any other dialog type has no effect.
		switch (dialogType) {
		case LOCATION_NOT_FOUND:
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// The positive button opens the system location-source settings so the user can
				// turn location on.
				Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(gpsOptionsIntent);
			}

			break;
		}

	}

	/**
	 * Cancelling any dialog does nothing here; the log-run, log-rest, number-picker and
	 * cancellation-reason callbacks below are empty too.
	 */
	@Override
	public void onCancel(Utility.DIALOG_TYPE dialogType) {

	}

	@Override
	public void onLogRunRadioClicked(Utility.DIALOG_LOG_RUN_TYPE selection) {

	}

	@Override
	public void onLogRestRadioClicked(Utility.DIALOG_LOG_REST_TYPE selection) {

	}

	@Override
	public void onNumberPicked(String data, Utility.DIALOG_TYPE mDialogType) {

	}

	@Override
	public void onPlanCancellationReasonPicked(String reasonJsonValue, String reasonPrettyString) {

	}

}
