package com.telvedex.myasics.activity.phone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.view.MenuItem;
import com.telvedex.myasics.R;
import com.telvedex.myasics.wizard.model.AbstractWizardModel;
import com.telvedex.myasics.wizard.model.CreatePlanWizardModel;
import com.telvedex.myasics.wizard.model.ModelCallbacks;
import com.telvedex.myasics.wizard.model.Page;
import com.telvedex.myasics.wizard.model.ReviewItem;
import com.telvedex.myasics.wizard.ui.PageFragmentCallbacks;

import java.util.ArrayList;
import java.util.List;

/**
 * The create-a-plan wizard: the pages of CreatePlanWizardModel, one at a time in a ViewPager,
 * with previous and next buttons. Next stays disabled while the page shown is required and not
 * completed, and the pager does not go past such a page. Next on the last page builds the summary
 * of the answers, which stores them in the preview plan preferences, and opens the plan preview;
 * once the plan is saved there, the wizard closes too.
 */
public class CreatePlanActivity extends BaseActivity implements PageFragmentCallbacks, ModelCallbacks, View.OnClickListener {

	private static final String STATE_MODEL = "model";

	private AbstractWizardModel mWizardModel;
	private List<Page> mCurrentPageSequence;

	private ViewPager mPager;
	private WizardPagerAdapter mPagerAdapter;
	private Button mPreviousButton;
	private Button mNextButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The model is built and its answers restored before super.onCreate, because the page
		// fragments restored there look their pages up (onGetPage) and keep the pages' data.
		mWizardModel = new CreatePlanWizardModel(this);
		if (savedInstanceState != null) {
			mWizardModel.load(savedInstanceState.getBundle(STATE_MODEL));
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_create_plan);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mWizardModel.registerListener(this);

		mPagerAdapter = new WizardPagerAdapter(getSupportFragmentManager());
		mPager = (ViewPager) findViewById(R.id.pager_createPlanActivity);
		mPager.setAdapter(mPagerAdapter);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateBottomBar();
			}
		});

		mPreviousButton = (Button) findViewById(R.id.btn_createPlanActivity_previous);
		mPreviousButton.setOnClickListener(this);
		mNextButton = (Button) findViewById(R.id.btn_createPlanActivity_next);
		mNextButton.setOnClickListener(this);

		onPageTreeChanged();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle(STATE_MODEL, mWizardModel.save());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mWizardModel.unregisterListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A saved plan ends the wizard; backing out of the preview returns to the last page.
		if (requestCode == PreviewNewPlanActivity.ACTIVITY_REQUEST_CODE_FINISH_ON_COMPLETION
				&& resultCode == PreviewNewPlanActivity.ACTIVITY_RESULT_CODE_PLAN_SAVED) {
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		int position = mPager.getCurrentItem();
		if (view == mPreviousButton) {
			mPager.setCurrentItem(position - 1);
		} else if (view == mNextButton) {
			if (position == mCurrentPageSequence.size() - 1) {
				openPlanPreview();
			} else {
				mPager.setCurrentItem(position + 1);
			}
		}
	}

	/**
	 * Each page writes its answers to the preview plan preferences while adding its summary lines;
	 * the preview reads them from there.
	 */
	private void openPlanPreview() {
		ArrayList<ReviewItem> reviewItems = new ArrayList<ReviewItem>();
		for (Page page : mCurrentPageSequence) {
			page.getReviewItems(reviewItems);
		}
		// The preview opens with its runs per week and intensity on their defaults and its run
		// days unshifted, as its header shows; choices kept from an earlier preview would shape the
		// plan unseen.
		getSharedPreferences("com.telvedex.myasics", MODE_PRIVATE).edit().remove("PREFS_PREVIEW_PLAN_DAYS")
				.remove("PREFS_PREVIEW_PLAN_TRAINING_INTENSITY").remove("PREFS_PREVIEW_PLAN_SLIDE").commit();

		startActivityForResult(new Intent(this, PreviewNewPlanActivity.class),
				PreviewNewPlanActivity.ACTIVITY_REQUEST_CODE_FINISH_ON_COMPLETION);
	}

	@Override
	public Page onGetPage(String key) {
		return mWizardModel.findByKey(key);
	}

	/**
	 * A branch choice changed which pages follow.
	 */
	@Override
	public void onPageTreeChanged() {
		mCurrentPageSequence = mWizardModel.getCurrentPageSequence();
		recalculateCutOffPage();
		mPagerAdapter.notifyDataSetChanged();
		updateBottomBar();
	}

	@Override
	public void onPageDataChanged(Page page) {
		if (page.isRequired()) {
			if (recalculateCutOffPage()) {
				mPagerAdapter.notifyDataSetChanged();
			}
			updateBottomBar();
		}
	}

	private void updateBottomBar() {
		int position = mPager.getCurrentItem();
		if (position == mCurrentPageSequence.size() - 1) {
			mNextButton.setText(R.string.btn_createPlanActivity_previewPlan);
		} else {
			mNextButton.setText(R.string.btn_createPlanActivity_next);
		}
		mNextButton.setEnabled(position != mPagerAdapter.getCutOffPage());
		mPreviousButton.setVisibility(position <= 0 ? View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * The cut-off page is the first required page not yet completed; the pager shows pages up to
	 * it. With every required page completed it is one past the last page.
	 * 
	 * @return whether the cut-off page moved
	 */
	private boolean recalculateCutOffPage() {
		int cutOffPage = mCurrentPageSequence.size();
		for (int i = 0; i < mCurrentPageSequence.size(); i++) {
			Page page = mCurrentPageSequence.get(i);
			if (page.isRequired() && !page.isCompleted()) {
				cutOffPage = i;
				break;
			}
		}

		if (mPagerAdapter.getCutOffPage() != cutOffPage) {
			mPagerAdapter.setCutOffPage(cutOffPage);
			return true;
		}

		return false;
	}

	private class WizardPagerAdapter extends FragmentStatePagerAdapter {
		private int mCutOffPage;
		private Fragment mPrimaryItem;

		public WizardPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			return mCurrentPageSequence.get(i).createFragment();
		}

		@Override
		public int getItemPosition(Object object) {
			// The page shown keeps its fragment; the others are made again, since the pages
			// around it may have changed.
			if (object == mPrimaryItem) {
				return PagerAdapter.POSITION_UNCHANGED;
			}
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			mPrimaryItem = (Fragment) object;
		}

		@Override
		public int getCount() {
			if (mCurrentPageSequence == null) {
				return 0;
			}
			return Math.min(mCutOffPage + 1, mCurrentPageSequence.size());
		}

		public void setCutOffPage(int cutOffPage) {
			mCutOffPage = cutOffPage;
		}

		public int getCutOffPage() {
			return mCutOffPage;
		}
	}
}
