package com.telvedex.myasics.activity.phone;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.telvedex.data.objects.LapsProfile;
import com.telvedex.data.objects.PlanMessageProfile;
import com.telvedex.data.objects.PlanProfile;
import com.telvedex.data.objects.RunProfile;
import com.telvedex.myasics.R;
import com.telvedex.myasics.domain.GPSMarker;
import com.telvedex.myasics.fragment.BaseFragment;
import com.telvedex.myasics.fragment.NewGearFragment;
import com.telvedex.myasics.fragment.RouteFragment;
import com.telvedex.myasics.fragment.RunInfoFragment;
import com.telvedex.myasics.view.MapScrollableViewPager;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

/**
 * Activity class representing the details of a run.
 * 
 */
public class RunDetailActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener {

	//@formatter:off
	/** <b>String</b><br>-Key in extras used to retrieve a PlanProfile. */
	final static public String PLAN_PROFILE ="planProfile";
	/** <b>String</b><br>-Key in extras used to retrieve a PlanMessageProfile. */
	final static public String PLAN_PHASE = "planPhase";
	/** <b>String</b><br>-Key in extras used to retrieve a RunProfile. */
	final static public String RUN_PROFILE ="runProfile";
	/** <b>String</b><br>-Key in extras used to retrieve a RunViewType. */
	final static public String RUN_VIEW_TYPE ="runViewType";
	//@formatter:on

	/** <b>Enum</b><br>-Enumeration of the possible run view types. */
	public enum RunViewType {
		/**
		 * COMPLETE_RUN is the only type for which waypoints and laps are read from the intent.
		 */
		INCOMPLETE, COMPLETE, COMPLETE_RUN, FUTURE
	}

	public enum RunSaveType {
		RUN, REST
	}

	/** TabPageIndicator to display strips. */
	private TabPageIndicator mTabPageIndicator;

	/** The ViewPager .*/
	private MapScrollableViewPager mViewPager;

	/** Adaptor to display the pager views. */
	private RunDetailsTabsAdapter mTabsAdapter;

	/** Array of String of the page names. */
	private String[] mPageTitles;

	/**
	 * Public state that the pager fragments read; it is filled from the intent in onCreate before
	 * the adapter is created.
	 */
	public PlanProfile mPlanProfile;
	public PlanMessageProfile mPlanPhase;
	public RunProfile mRunProfile;
	public RunViewType mRunViewType;
	public ArrayList<GPSMarker> mMarkers = new ArrayList<GPSMarker>();
	public ArrayList<LapsProfile> mLaps = new ArrayList<LapsProfile>();
	public String mDistanceType;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_run_detail);

		/** Get the content from the starting intent. */
		mPlanProfile = (PlanProfile) getIntent().getSerializableExtra(
				PLAN_PROFILE);
		mPlanPhase = (PlanMessageProfile) getIntent().getSerializableExtra(
				PLAN_PHASE);
		mRunProfile = (RunProfile) getIntent().getSerializableExtra(
				RUN_PROFILE);
		mRunViewType = (RunViewType) getIntent().getSerializableExtra(
				RUN_VIEW_TYPE);

		// Distance units default to "km" when the preference has never been set.
		mDistanceType = getSharedPreferences("com.telvedex.myasics", 0)
				.getString("PREFS_DISTANCE_UNITS", "km");

		// RUN_VIEW_TYPE is required: if the extra is missing, mRunViewType is null and this call
		// throws.
		if (mRunViewType.equals(RunViewType.COMPLETE_RUN)) {
			// Markers
			mMarkers = (ArrayList<GPSMarker>) GPSMarker.unmarshallList(getIntent()
					.getParcelableArrayExtra("waypoints"));
			// For other view types mMarkers and mLaps stay as the empty lists from their
			// declarations, never null.
			mLaps = (ArrayList<LapsProfile>) LapsProfile.unmarshallList(getIntent()
					.getParcelableArrayExtra("laps"));
		}

		/** Assign components in the view to attributes. */
		mViewPager = (MapScrollableViewPager) findViewById(R.id.run_detail_pager);
		mTabPageIndicator = (TabPageIndicator) findViewById(R.id.run_detail_tabs);
		mPageTitles = getResources().getStringArray(R.array.runDetail_tabList);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mTabsAdapter = new RunDetailsTabsAdapter(this, mPageTitles);
		// A limit of 2 keeps all three tabs alive, so the map page is not torn down when the user
		// swipes to the first tab.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setAdapter(mTabsAdapter);
		mTabPageIndicator.setViewPager(mViewPager);
		mTabPageIndicator.setOnPageChangeListener(this);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		super.onOptionsItemSelected(item);
		// Unlike the other screens, items other than home return false without using the base
		// class result.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return false;
	}

	/**
	 * Class that represents a tab adapter
	 * 
	 */
	public static class RunDetailsTabsAdapter extends FragmentStatePagerAdapter {

		/** Array of String of the pages names. */
		private String[] mPageTitles;

		/** Context of the activity */
		private Context context;

		/**
		 * Constructor. Maintains the page titles to appear on the tabs, and a
		 * reference to the {@code context} that the Tabs exist in.
		 * 
		 * @param activity
		 */
		public RunDetailsTabsAdapter(SherlockFragmentActivity activity,
				String[] pageTitles) {
			// The application context is kept rather than the activity, so the adapter does not
			// hold on to the activity.
			super(activity.getSupportFragmentManager());
			mPageTitles = pageTitles;
			context = activity.getApplicationContext();
		}

		/**
		 * Method to get the number of pages that must be displayed by this
		 * adapter. The last (route) page is left out when Google Play
		 * services are not available.
		 * 
		 * @return the number of pages to be displayed
		 */
		@Override
		public int getCount() {
			// Any status other than 0 (success) drops the last title. For example, three titles
			// give three pages with Play services available and two without, so position 2 (the
			// route) is never requested.
			return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != 0 ? mPageTitles.length - 1
					: mPageTitles.length;
		}

		/**
		 * Method that returns the Fragment for the corresponding position in
		 * the view pager.
		 * 
		 * @param position
		 *            - position to return the fragment for
		 * 
		 * @return the fragment corresponding to the position
		 */
		@Override
		public SherlockFragment getItem(int position) {
			// Positions outside 0 to 2 return null.
			BaseFragment fragment = null;
			switch (position) {
			case 0:
				fragment = RunInfoFragment.newInstance();
				break;
			case 1:
				fragment = NewGearFragment.newInstance();
				break;
			case 2:
				fragment = RouteFragment.newInstance();
				break;
			}

			return fragment;
		}

		/**
		 * Method that is called to get the title for a particular position.
		 * 
		 * @param position
		 *            - position of the fragment
		 * 
		 * @return title corresponding to the position
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			// Titles come straight from the array, so their order must match the fragment order in
			// getItem.
			return mPageTitles[position];
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {

	}
}
