/*
 * Builds the launch intro: a two-page ViewPager and a sign-up button that calls back into the host
 * ActivityIntro. The adapter serves page 0 as a plain inflated view and every other position as a
 * child fragment. Fragment changes are batched in one transaction that finishUpdate commits and
 * runs at once, so the fragment's view already exists when the pager matches views to pages.
 */
package com.zallavex.structure.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.telvedex.myasics.R;
import com.zallavex.structure.activities.ActivityIntro;

/*******************************************************************************************
 *
 * Class FragmentIntroBase
 *
 * The intro that ActivityIntro shows at launch: a pager with the welcome page and the
 * factoid page (FragmentIntro2), and a button that hands off to sign-up / sign-in.
 *
 ******************************************************************************************/
public final class FragmentIntroBase extends Fragment
{
	private static final int PAGE_WELCOME = 0;
	/**
	 * With a count of 2, positions 0 and 1 exist. Any position other than PAGE_WELCOME gets the
	 * fragment page.
	 */
	private static final int PAGE_COUNT = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_intro_base, container, false);

		ViewPager pager = (ViewPager) view.findViewById(R.id.intro_base_pager);
		// The adapter keeps this inflater to build the welcome page whenever the pager asks for
		// it.
		pager.setAdapter(new IntroPagerAdapter(inflater));

		((Button) view.findViewById(R.id.intro_base_signup_button)).setOnClickListener(new View.OnClickListener() {
			// The host must be ActivityIntro; otherwise the cast in this handler fails when the
			// button is tapped.
			@Override
			public void onClick(View v) {
				((ActivityIntro) getActivity()).jumpToSignup();
			}
		});

		return view;
	}

	/**
	 * The welcome page is a plain view; the factoid page is FragmentIntro2, added to the pager
	 * through this fragment's child fragment manager (the pages are framework fragments, like
	 * this one). The fragment is found again by its tag when the pager asks for it a second
	 * time, and only detached, not removed, when it scrolls away.
	 */
	private class IntroPagerAdapter extends PagerAdapter
	{
		private final LayoutInflater inflater;
		/**
		 * Open only while the pager is adding or removing pages. instantiateItem or destroyItem
		 * starts it lazily and finishUpdate clears it, so several changes go out in one commit.
		 */
		private FragmentTransaction currentTransaction = null;

		IntroPagerAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			if (position == PAGE_WELCOME) {
				View page = inflater.inflate(R.layout.fragment_intro_base_welcome, container, false);
				container.addView(page);
				return page;
			}

			if (currentTransaction == null) {
				currentTransaction = getChildFragmentManager().beginTransaction();
			}
			// The tag depends only on the position, so a fragment detached earlier is found and
			// attached again instead of a second one being added.
			String tag = "FRAGMENT_TAG_INTRO_PAGE_" + position;
			Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
			if (fragment != null) {
				currentTransaction.attach(fragment);
			} else {
				fragment = new FragmentIntro2();
				// Added into the pager itself through container.getId(); its view appears only
				// once finishUpdate has committed the transaction.
				currentTransaction.add(container.getId(), fragment, tag);
			}
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Fragment pages are detached, so the manager keeps them and their state. The welcome
			// view is simply removed and inflated again later.
			if (object instanceof Fragment) {
				if (currentTransaction == null) {
					currentTransaction = getChildFragmentManager().beginTransaction();
				}
				currentTransaction.detach((Fragment) object);
			} else {
				container.removeView((View) object);
			}
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			if (currentTransaction != null) {
				// commitAllowingStateLoss lets the pager commit even after the activity has saved
				// its state; a change made then may be missing after a restore.
				currentTransaction.commitAllowingStateLoss();
				currentTransaction = null;
				// Running the transaction now gives a newly added fragment its view before the
				// pager calls isViewFromObject.
				getChildFragmentManager().executePendingTransactions();
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			if (object instanceof Fragment) {
				// A fragment page matches the view it created. Until its transaction has run, that
				// view is null and nothing matches.
				return ((Fragment) object).getView() == view;
			}
			return view == object;
		}
	}
}
