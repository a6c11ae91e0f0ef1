/*
 * Runs the sign-up and sign-in screens by swapping fragments in R.id.container, with card-flip or
 * slide animations. Each show method sets the action bar title, commits a transaction and then
 * queues a menu refresh. The name given to each back stack entry decides what Back does: only an
 * entry named "FRAGMENT_TAG_SIGNUP_STEP2" is popped, and every other case finishes the activity.
 * The title is saved across recreation, Facebook results go through callbackManager, and
 * closeSignupFlow saves the shared worker and hands off to ActivityMain.
 */
package com.zallavex.structure.activities;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.facebook.CallbackManager;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.zallavex.structure.fragment.FragmentForgotPassword;
import com.zallavex.structure.fragment.FragmentSignIn;
import com.zallavex.structure.fragment.FragmentSignInStep2;
import com.zallavex.structure.fragment.FragmentSignUp;
import com.zallavex.structure.fragment.FragmentSignUpStep2;
import com.zallavex.structure.utility.Constants;
import com.zallavex.structure.view.SlidingFrameLayout;

public class ActivitySign extends Activity implements
			   FragmentManager.OnBackStackChangedListener {
	public static final String TAG = "ActivitySign";
	/**
	 * Activity results are sent to this object, so it has to exist before onActivityResult can
	 * run; onCreate sets it up first.
	 */
	public CallbackManager callbackManager;
	ProgressDialog progressDialog;
	/**
	 * Built when the activity is constructed on the main thread, so posted runnables run on the
	 * main looper.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign);

		callbackManager = CallbackManager.Factory.create();

		// Only a fresh start adds the first fragment. On recreation the fragment manager restores
		// its own fragments, and adding sign-up again would stack a second copy.
		if (savedInstanceState == null) {
			showSignup(false);
		} else {
			// The fragments come back by themselves, the title does not.
			getActionBar().setTitle(savedInstanceState.getCharSequence("title"));
		}

		getFragmentManager().addOnBackStackChangedListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved title is the one that onCreate restores when savedInstanceState is non-null.
		outState.putCharSequence("title", getActionBar().getTitle());
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * With the flip, the current fragment is replaced and the entry is unnamed, so Back finishes
	 * the activity. Without it, sign-up is added under the name "FRAGMENT_TAG_SIGNUP", which Back
	 * also treats as a reason to finish.
	 */
	public void showSignup(boolean withFlipAnimation) {
		ActionBar bar = getActionBar();
		bar.setTitle(getResources().getString(R.string.Sign_up));
		bar.show();
		if (withFlipAnimation) {
			getFragmentManager().beginTransaction()
					.setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out,
							R.animator.card_flip_left_in, R.animator.card_flip_left_out)
					.replace(R.id.container, new FragmentSignUp(), "FRAGMENT_TAG_SIGNUP").addToBackStack(null).commit();
		} else {
			getFragmentManager().beginTransaction()
					.setCustomAnimations(R.animator.fragment_slide_in_from_right, R.animator.fragment_slide_out_to_right,
							R.animator.fragment_slide_in_from_right, R.animator.fragment_slide_out_to_right)
					.add(R.id.container, new FragmentSignUp(), "FRAGMENT_TAG_SIGNUP").addToBackStack("FRAGMENT_TAG_SIGNUP").commit();
		}
		// Posting runs the menu refresh on a later pass of the main loop instead of inside this
		// call, after the commit has been queued.
		mHandler.post(new Runnable() {
			public void run() {
				invalidateOptionsMenu();
			}
		});


	}

	/**
	 * Step 2 is added on top of the sign-up fragment instead of replacing it. The entry is named
	 * "FRAGMENT_TAG_SIGNUP_STEP2", so Back pops it rather than closing the screen.
	 */
	public void showSignupStep2(String mail, String tokenString, boolean promoAccepted) {
		ActionBar bar = getActionBar();
		bar.setTitle(getResources().getString(R.string.Sign_up));
		bar.show();

		FragmentSignUpStep2 signupStep2 = FragmentSignUpStep2.newInstance(mail, tokenString, promoAccepted);

		getFragmentManager().beginTransaction()
				.setCustomAnimations(R.animator.fragment_slide_in_from_right, R.animator.fragment_slide_out_to_right,
						R.animator.fragment_slide_in_from_right, R.animator.fragment_slide_out_to_right)
				.add(R.id.container, signupStep2, "FRAGMENT_TAG_SIGNUP_STEP2").addToBackStack("FRAGMENT_TAG_SIGNUP_STEP2").commit();
		mHandler.post(new Runnable() {
			public void run() {
				invalidateOptionsMenu();
			}
		});
	}

	/**
	 * Replaces whatever is in the container with a reverse card flip and an unnamed back stack
	 * entry, so Back from sign-in finishes the activity. The email is passed on to the new
	 * fragment.
	 */
	public void showSignIn(String emailFailedInSignup) {
		ActionBar bar = getActionBar();
		bar.setTitle(getResources().getString(R.string.Login));
		bar.show();

		FragmentSignIn signInFragment = FragmentSignIn.newInstance(emailFailedInSignup);

		getFragmentManager().beginTransaction()
				.setCustomAnimations(R.animator.card_flip_left_in, R.animator.card_flip_left_out,
						R.animator.card_flip_right_in, R.animator.card_flip_right_out)
				.replace(R.id.container, signInFragment, "FRAGMENT_TAG_LOGIN").addToBackStack(null).commit();

		mHandler.post(new Runnable() {
			public void run() {
				invalidateOptionsMenu();
			}
		});
	}

	/**
	 * Uses the same tag as sign-in and an unnamed entry, so Back from here also finishes the
	 * activity.
	 */
	public void showSignInStep2(String mail) {
		ActionBar bar = getActionBar();
		bar.setTitle(getResources().getString(R.string.Login));
		bar.show();

		FragmentSignInStep2 signInStep2 = FragmentSignInStep2.newInstance(mail);

		getFragmentManager().beginTransaction()
				.setCustomAnimations(R.animator.fragment_slide_in_from_right, R.animator.fragment_slide_out_to_right,
						R.animator.fragment_slide_in_from_right, R.animator.fragment_slide_out_to_right)
				.replace(R.id.container, signInStep2, "FRAGMENT_TAG_LOGIN").addToBackStack(null).commit();

		mHandler.post(new Runnable() {
			public void run() {
				invalidateOptionsMenu();
			}
		});
	}

	/**
	 * popBackStack is asynchronous, so the pop and the following replace run in order as pending
	 * operations. Example: the stack [SIGNUP, SIGNUP_STEP2] loses step 2, and sign-in then
	 * replaces what is left.
	 */
	public void jumpToSigninFromSignupStep2(String email) {
		FragmentManager fm = getFragmentManager();
		fm.popBackStack();

		// now push the signin fragment
		showSignIn(email);
	}

	/**
	 * Added over the current fragment with an unnamed entry. The home button reaches this fragment
	 * through its tag.
	 */
	public void pushForgotPasswordFragment() {
		ActionBar bar = getActionBar();
		bar.setTitle(getResources().getString(R.string.Forgot_Password));
		bar.show();
		getFragmentManager().beginTransaction().setCustomAnimations(R.animator.fragment_slide_in_from_right, R.animator.fragment_slide_out_to_right,
				R.animator.fragment_slide_in_from_right, R.animator.fragment_slide_out_to_right).add(R.id.container, new FragmentForgotPassword(), "FRAGMENT_TAG_FORGOT_PASSWORD").addToBackStack(null).commit();

		mHandler.post(new Runnable() {
			public void run() {
				invalidateOptionsMenu();
			}
		});
	}

	@Override
	public void onBackStackChanged() {
		// Runs on pushes and pops alike, so the menu also updates after Back or a programmatic
		// pop.
		invalidateOptionsMenu();
	}

	/**
	 * Looks only at the top entry's name. Example: with [SIGNUP, SIGNUP_STEP2], Back pops step 2
	 * and slides the sign-up layout in from the left. With [SIGNUP] alone, or an unnamed top
	 * entry, the activity finishes.
	 */
	public void onBackPressed() {
		FragmentManager fm = getFragmentManager();
		
		if (fm.getBackStackEntryCount() == 0) {
			finish();
		} else {
			FragmentManager.BackStackEntry backEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount()-1);
			String str = backEntry.getName();
			if (str == null) {
				finish();
			} else if (str.equals("FRAGMENT_TAG_SIGNUP_STEP2")) {
				fm.popBackStack();

				AnimatorSet a = (AnimatorSet) AnimatorInflater.loadAnimator(ActivitySign.this, R.animator.fragment_slide_in_from_left);
				FrameLayout signupBase = (FrameLayout)findViewById(R.id.signup_layout);
				a.setTarget(signupBase);
				a.start();
			} else {
				finish();
			}
		}
	}

	/**
	 * Pops the top entry and slides the intro base layout back in from the left. The animation
	 * targets a view found in the current layout.
	 */
	public void goBackToIntro() {
		FragmentManager fm = getFragmentManager();
		fm.popBackStack();

		AnimatorSet a = (AnimatorSet) AnimatorInflater.loadAnimator(ActivitySign.this, R.animator.fragment_slide_in_from_left);
		SlidingFrameLayout introBase = (SlidingFrameLayout)findViewById(R.id.intro_base_layout);
		a.setTarget(introBase);
		a.start();
	}

	/**
	 * Same as goBackToIntro, but the slide-in targets the login layout.
	 */
	public void goBackToSignIn() {
		FragmentManager fm = getFragmentManager();
		fm.popBackStack();

		AnimatorSet a = (AnimatorSet) AnimatorInflater.loadAnimator(ActivitySign.this, R.animator.fragment_slide_in_from_left);
		SlidingFrameLayout loginBase = (SlidingFrameLayout)findViewById(R.id.login_layout);
		a.setTarget(loginBase);
		a.start();
	}

	public void loginWithFacebook(View view, String progMsg) {

	}

	/**
	 * Results from the Facebook login activity are passed to callbackManager, which sends them to
	 * the callbacks registered on it.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Facebook callback
		Log.d("MyApp", "onActivityResult in SignInActivity is called");
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Any view attached to this window gives the token. HIDE_NOT_ALWAYS leaves the keyboard open
	 * if the user opened it explicitly.
	 */
	public void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * The home button acts only while the forgot-password fragment is visible, and then asks it to
	 * cancel. It returns true either way, so the event stops here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				FragmentForgotPassword f = (FragmentForgotPassword)getFragmentManager().findFragmentByTag("FRAGMENT_TAG_FORGOT_PASSWORD");
				if (f != null && f.isVisible()) {
					f.cancelButtonPressed();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Reports the registration and writes the shared worker to disk before opening ActivityMain
	 * with a trigger extra that marks this activity as the source. finish() keeps Back from
	 * returning to sign-up.
	 */
	public void closeSignupFlow() {
		FiksuTrackingManager.uploadRegistration(getApplicationContext(),
				FiksuTrackingManager.RegistrationEvent.EVENT1);
		MAApplication application = (MAApplication)getApplicationContext();
		application.sharedWorker.writeToDisk();

		Intent intent = new Intent(this, ActivityMain.class);
		intent.putExtra("trigger", Constants.ActivityMainTrigger.kActivityMain_FromSignActivity);
		startActivity(intent);
		finish();
	}
}
