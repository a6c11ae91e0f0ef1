/*
 * Loads a feedback web page into a WebView, or closes the host activity when no address is stored.
 * onAttach reads the app's shared preferences, and onCreateView relies on them to choose the
 * address from the login flag, so attaching must come before view creation, as the fragment
 * lifecycle provides.
 */
package com.telvedex.myasics.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obvavik.utils.ApplicoLogger;
import com.telvedex.myasics.R;
import com.telvedex.myasics.utils.DefaultResultReceiver;

public class FeedbackFragment extends BaseFragment implements DefaultResultReceiver.Callbacks {

	private static final String LOG_TAG = FeedbackFragment.class.getSimpleName();

	// Activity's shared preferences
	private SharedPreferences mPrefs;
	
	// Root view
	private View root;

	// Result receiver
	@SuppressWarnings("unused")
	private DefaultResultReceiver mResultReceiver;

	//Handler to perform functions on the UI thread
	private Handler mHandler = new Handler();


	private WebView mFeedbackWebView;
	
	/**
	 * Set in onCreateView from preferences; empty when neither key holds a value.
	 */
	private String mURL;

	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);		

		// Get the shared preferences
		mPrefs = getSherlockActivity().getSharedPreferences("com.telvedex.myasics", Context.MODE_PRIVATE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the analytics and log tag for this fragment
		this.mAnalyticsTag = LOG_TAG;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		root = inflater.inflate(R.layout.fragment_signup_webview, null);
		
		mFeedbackWebView = (WebView) root.findViewById(R.id.signup_webview);
				
		boolean bLoggedIn = mPrefs.getBoolean("PREFS_IS_LOGGED_IN", false);

		// Logged-in users get the PREFS_FEEDBACK_URL value and others the PREFS_FEEDBACK_ENDPOINT
		// value; a missing key yields the empty-string default.
		if(bLoggedIn)
			mURL = mPrefs.getString("PREFS_FEEDBACK_URL", "");
		else
			mURL = mPrefs.getString("PREFS_FEEDBACK_ENDPOINT", "");
		
		
		// An empty address finishes the activity instead of loading anything, though the inflated
		// root view is still returned.
		if( mURL.length() > 0 )
		{
			ApplicoLogger.d("URL", mURL );
			mFeedbackWebView.loadUrl(mURL);
		}
		else
			getSherlockActivity().finish();

		return root;
	}
	


	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
	}

}
