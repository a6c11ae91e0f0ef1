/*
 * Shows the current plan as tabbed pages once a background service has fetched it, and lets the
 * user delete the plan. Creating the view calls refreshPlan, which hides the pager, shows a
 * loading status and, one second later, asks AsicsService for the plan with request code 4. Every
 * request carries the same result receiver, so all outcomes arrive in onReceiveResult, which
 * branches on request code and error response. Deletion runs as a chain: the menu opens a reason
 * dialog, the picked reason sends a cancel request (10), success clears the has-plan preference
 * and requests the user (2), and that success refreshes the host activity.
 */
package com.telvedex.myasics.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obvavik.utils.ApplicoLogger;
import com.telvedex.myasics.R;
import com.telvedex.myasics.activity.phone.HomeActivity;
import com.telvedex.myasics.activity.phone.SettingsActivity;
import com.telvedex.myasics.adapter.CurrentPlanTabPagerAdapter;
import com.telvedex.myasics.dialog.PlanCancellationReasonDialogFragment;
import com.telvedex.myasics.service.AsicsService;
import com.telvedex.myasics.utils.DefaultResultReceiver;
import com.telvedex.myasics.utils.Utility;
import com.telvedex.myasics.view.StyleableTextView;
import com.viewpagerindicator.TabPageIndicator;

public class CurrentPlanTabFragment extends BaseFragment implements ViewPager.OnPageChangeListener, DefaultResultReceiver.Callbacks {

	public static final String LOG_TAG = CurrentPlanTabFragment.class.getSimpleName();
	private static final String PLAN_CANCEL_DIALOG_TAG = "PLAN_CANCEL_DIALOG_TAG";
	
	private HomeActivity mParentActivity;
	private Context mContext;
	/**
	 * Created in onCreate and put into every service intent; its results are routed to
	 * onReceiveResult.
	 */
	private DefaultResultReceiver mResultReceiver;
	private View mRootView;
	private ViewPager mViewPager;
	private CurrentPlanTabPagerAdapter mPlanTabPagerAdapter;
	private TabPageIndicator mTabPageIndicator;
	private StyleableTextView mStatusText;
	private ProgressBar mProgressBar;
	private Handler mHandler = new Handler();
	private FragmentManager mFragmentManager;
	private FragmentTransaction mFragmentTransaction;
	private SharedPreferences mPrefs;
	private ProgressDialog mSavingPlanProgressDialog;
	private SharedPreferences.Editor mEditor;
	/**
	 * Saved in onPause and restored when a plan load succeeds, so the tab survives the view being
	 * rebuilt; starts at the first tab.
	 */
	private int mLastSelectedPage = 0;
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Throws ClassCastException if the host is not a HomeActivity.
		mParentActivity = (HomeActivity) activity;
		mContext = mParentActivity.getApplicationContext();
		mFragmentManager = mParentActivity.getSupportFragmentManager();
		mPrefs = mContext.getSharedPreferences("com.telvedex.myasics",Activity.MODE_PRIVATE);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mAnalyticsTag = LOG_TAG;
		// Bound to the main looper so results are delivered on the UI thread, where
		// onReceiveResult changes views.
		mResultReceiver = new DefaultResultReceiver(new Handler(mContext.getMainLooper()));
		mResultReceiver.setReceiver(this);
		setHasOptionsMenu(true);
		// One dialog is built here and reused; it cannot be cancelled by the user, so only the
		// result handlers dismiss it.
		mSavingPlanProgressDialog = new ProgressDialog(getSherlockActivity());
		mSavingPlanProgressDialog.setMessage(mContext.getString(R.string.savingPlan));
		mSavingPlanProgressDialog.setIndeterminate(true);
		mSavingPlanProgressDialog.setCancelable(false);
		mSavingPlanProgressDialog.setCanceledOnTouchOutside(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		mRootView = inflater.inflate(R.layout.fragment_plan_tabs, container, false);
		mStatusText = (StyleableTextView) mRootView.findViewById(R.id.txt_currentPlanTabsFragment_loadStatus);
		mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar_currentPlanTabsFragment_loading);
		mViewPager = (ViewPager) mRootView.findViewById(R.id.viewPager_planFragment_tabs);
		mTabPageIndicator = (TabPageIndicator) mRootView.findViewById(R.id.viewPagerIndicator_planFragment_tabs);
		
		// Runs on every view creation, so each rebuilt view fetches the plan again.
		refreshPlan();

		return mRootView;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Without an adapter the plan never loaded and getCurrentItem would report 0, so the
		// previously saved page is kept instead.
		if (mViewPager.getAdapter()!=null)
			mLastSelectedPage = mViewPager.getCurrentItem();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_plan, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		// True means the two handled items are consumed; other items defer to the superclass.
		boolean retValue = true;
		Intent settingsIntent;
		switch (item.getItemId())
		{
			case R.id.menu_deletePlan:
				showCancellationReasonDialog();
				break;
			case R.id.menu_settings:
				settingsIntent = new Intent(getSherlockActivity(),SettingsActivity.class);
				startActivity(settingsIntent);
				break;
			default:
				retValue = super.onOptionsItemSelected(item);
		}

		return retValue;
	}

	/**
	 * The fragment is registered as the indicator's page listener on load, but it reacts to no
	 * page events.
	 */
	@Override
	public void onPageScrollStateChanged(int page)
	{
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
	}
	
	private void showCancellationReasonDialog() {
		removePreviousDialog();
		
		// With no fragment manager the failure is only logged and no dialog appears.
		if (mFragmentManager != null) {
			mFragmentTransaction = mFragmentManager.beginTransaction();
			
			PlanCancellationReasonDialogFragment newFragment = PlanCancellationReasonDialogFragment.newInstance(Utility.DIALOG_TYPE.PLAN_CANCELLATION_REASON);
			newFragment.show(mFragmentTransaction,PLAN_CANCEL_DIALOG_TAG);
			// Registers this fragment to receive the dialog's clicks.
			newFragment.setOnDialogClickListener(this);
		} else {
			ApplicoLogger.e(LOG_TAG,"showLogRunDialog(): Fragment Manager is NULL");
		}
	}
	
	/**
	 * Shows the loading state and defers the plan request; the pager stays hidden until a
	 * successful result makes it visible.
	 */
	private void refreshPlan() 
	{
		mTabPageIndicator.setVisibility(View.GONE);
		mViewPager.setVisibility(View.GONE);
		
		mStatusText.setText(getResources().getString(R.string.updatingPlan));
		mStatusText.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		// The request is sent one second later by fragmentTransactionWait on mHandler.
		mHandler.postDelayed(fragmentTransactionWait, 1000);
	}
	
	/**
	 * Request code 2; only sent after a successful cancel, and its result finishes the deletion
	 * chain.
	 */
	private void getUser() 
	{
		Intent intent = new Intent(mContext, AsicsService.class);
		intent.setAction("com.telvedex.myasics.ACTION_GET_USER");
		intent.putExtra("EXTRA_REQUEST_CODE",2);
		intent.putExtra("EXTRA_RESULT_RECEIVER",mResultReceiver);
		mContext.startService(intent);
	}
	
	/**
	 * Sends the get-plan request with code 4, matched in onReceiveResult.
	 */
	final Runnable fragmentTransactionWait = new Runnable() 
	{
		@Override
		public void run()
		{		
			Intent intent = new Intent(mContext, AsicsService.class);
			intent.setAction("com.telvedex.myasics.ACTION_GET_PLAN");
			intent.putExtra("EXTRA_REQUEST_CODE",4);
			intent.putExtra("EXTRA_RESULT_RECEIVER",mResultReceiver);
			mContext.startService(intent);
		}	
	};
	
	// Request codes: 2 = get user, 4 = get plan, 10 = cancel plan.
	// Error responses: 1 = success, 2 = IO exception, 3 = other exception.
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData)
	{
		// Plan results that arrive while the fragment is not visible are dropped, since they only
		// update the view. Cancel and get-user results are always handled.
		if (isVisible() || resultCode != 4)
		{
			// getInt returns 0 when the extra is absent, and 0 matches no branch, so such a result
			// is ignored.
			int errorResponse = resultData.getInt("EXTRA_ERROR_RESPONSE");
			if (errorResponse == 1) 
			{				
				if (resultCode == 4) 
				{
					ApplicoLogger.d(LOG_TAG, "onReceiveResult(): GET  PLAN SUCCESS");
					// A new adapter is built on each success, and the child fragment manager is
					// used because the tab pages are nested in this fragment.
					mPlanTabPagerAdapter = new CurrentPlanTabPagerAdapter(mContext, getChildFragmentManager());
					mViewPager.setAdapter(mPlanTabPagerAdapter);
					mTabPageIndicator.setViewPager(mViewPager);
					mTabPageIndicator.setOnPageChangeListener(this);
					
					mStatusText.setVisibility(View.GONE);
					mProgressBar.setVisibility(View.GONE);
					// Restores the saved tab before the pager is shown; for example, leaving on
					// the third tab saves 2 and reopens on it.
					mTabPageIndicator.setCurrentItem(mLastSelectedPage);
					mTabPageIndicator.setVisibility(View.VISIBLE);
					mViewPager.setVisibility(View.VISIBLE);
				} 
				else if (resultCode == 10) 
				{
					// commit writes synchronously, so the no-plan flag is stored before the user
					// request goes out.
					mEditor = mPrefs.edit();
					mEditor.putBoolean("PREFS_HAS_PLAN", false);
					mEditor.commit();
					
					// The progress dialog stays up until this user request returns.
					getUser();
				}
				else if (resultCode == 2) 
				{
					ApplicoLogger.d(LOG_TAG, "onReceiveResult(): GET USER DATA SUCCESS");
					// Ends the deletion chain started by onPlanCancellationReasonPicked.
					mSavingPlanProgressDialog.dismiss();
					// Calls the host's onResume directly so that it rebuilds its state for a user
					// with no plan, while the host is still this fragment's.
					if (isAdded())
						mParentActivity.onResume();
				}
			} 
			else if (errorResponse == 2)
			{
				if (resultCode == 4) 
				{
					ApplicoLogger.d(LOG_TAG, "onReceiveResult(): GET  PLAN IO EXCEPTION");			
					// Clears the stored last-downloaded plan link and leaves the error message in
					// place of the pager; nothing retries the request.
					SharedPreferences sp = mContext.getSharedPreferences("com.telvedex.myasics",Activity.MODE_PRIVATE);
					sp.edit().remove("PREFS_USER_LAST_DOWNLOADED_PLAN_LINK").commit();
					mStatusText.setText(getResources().getString(R.string.error_exception));
					mProgressBar.setVisibility(View.INVISIBLE);
				}
				else if (resultCode == 10) 
				{
					// The has-plan flag is untouched here, so the plan is still treated as
					// existing.
					mSavingPlanProgressDialog.dismiss();
					Toast.makeText(mContext, R.string.error_delete_plan_failed, Toast.LENGTH_LONG).show();
				}
				else if (resultCode == 2)
				{
					ApplicoLogger.d(LOG_TAG, "onReceiveResult(): GET USER IO EXCEPTION");
					mSavingPlanProgressDialog.dismiss();
					// Shown when the user request following a successful cancel fails; the
					// has-plan flag is already false.
					Toast.makeText(mContext, R.string.error_create_plan_failed, Toast.LENGTH_LONG).show();
				}	
			}
			else if (errorResponse == 3)
			{
				resultData.getString("EXTRA_ERROR_MESSAGE");
				// Same handling as the IO-exception branch above, per request code.
				if (resultCode == 4) 
				{
					ApplicoLogger.d(LOG_TAG, "onReceiveResult(): GET  PLAN EXCEPTION");
					SharedPreferences sp = mContext.getSharedPreferences("com.telvedex.myasics",Activity.MODE_PRIVATE);
					sp.edit().remove("PREFS_USER_LAST_DOWNLOADED_PLAN_LINK").commit();
					mStatusText.setText(getResources().getString(R.string.error_exception));
					mProgressBar.setVisibility(View.INVISIBLE);
				}
				else if (resultCode == 10) 
				{
					mSavingPlanProgressDialog.dismiss();
					Toast.makeText(mContext, R.string.error_delete_plan_failed, Toast.LENGTH_LONG).show();
				}
				else if (resultCode == 2)
				{
					ApplicoLogger.d(LOG_TAG, "onReceiveResult(): GET USER EXCEPTION");
					mSavingPlanProgressDialog.dismiss();
					Toast.makeText(mContext, R.string.error_create_plan_failed, Toast.LENGTH_LONG).show();
				}	
			}
		}
	}
	
	@Override
	public void onPlanCancellationReasonPicked(String reasonJsonValue, String reasonPrettyString) {
		// Replaces the dialog's saving text; the message is not reset afterwards, so later
		// showings keep it.
		mSavingPlanProgressDialog.setMessage(mContext.getString(R.string.deletingPlan));
		mSavingPlanProgressDialog.show();
		
		Intent intent = new Intent(getSherlockActivity(),AsicsService.class);
		intent.setAction("com.telvedex.myasics.ACTION_CANCEL_PLAN");
		intent.putExtra("EXTRA_REQUEST_CODE",10);
		intent.putExtra("EXTRA_RESULT_RECEIVER",mResultReceiver);
		// Both the machine value and the display text of the reason are sent to the service.
		intent.putExtra("EXTRA_PLAN_CANCELLATION_REASON_JSON",reasonJsonValue);
		intent.putExtra("EXTRA_PLAN_CANCELLATION_REASON_TEXT",reasonPrettyString);
		getSherlockActivity().startService(intent);
	}

}
