package com.telvedex.myasics.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.obvavik.utils.ApplicoLogger;
import com.obvavik.utils.TextValidation;
import com.telvedex.myasics.R;
import com.telvedex.myasics.service.AsicsService;
import com.telvedex.myasics.utils.DefaultResultReceiver;
import com.telvedex.myasics.utils.UiUtil;
import com.telvedex.myasics.view.StyleableAutoCompleteTextView;
import com.telvedex.myasics.view.StyleableButton;
import com.telvedex.myasics.view.StyleableTextView;

/**
 * Reset password Fragment
 */
public class ResetPasswordDialogFragment
extends SherlockDialogFragment
implements DefaultResultReceiver.Callbacks, View.OnClickListener {

	// Member Constants
	private static final String BUNDLE_KEY_EMAIL_ADDRESS = "BUNDLE_KEY_EMAIL_ADDRESS";
	public static final String LOG_TAG = ResetPasswordDialogFragment.class.getSimpleName();

	// UI elements.
	private StyleableAutoCompleteTextView mEmailField;
	private StyleableButton mResetPasswordButton;
	private ProgressBar mResettingPasswordProgressBar;
	private StyleableTextView mResetPasswordResult;

	// Member Variables
	private View mRootView;
	private String mEmailAddress;
	private DefaultResultReceiver mResultReceiver;
	/**
	 * These two flags choose what the single button does. Attempted but not success means retry;
	 * both set means dismiss; neither set means validate and submit.
	 */
	private boolean mIsResetPasswordSuccess = false;
	private boolean mIsResetPasswordAttempted = false;

	/**
	 * Create a new instance of the ResetPasswordDialogFragment.
	 * 
	 * @param emailAddress String email
	 * @return ResetPasswordDialogFragment for displaying reset password form
	 */
	public static ResetPasswordDialogFragment newInstance(String emailAddress) {
		ResetPasswordDialogFragment mResetPasswordDialogFragment = new ResetPasswordDialogFragment();

		Bundle mArgumentsBundle = new Bundle();
		mArgumentsBundle.putString(BUNDLE_KEY_EMAIL_ADDRESS, emailAddress);
		mResetPasswordDialogFragment.setArguments(mArgumentsBundle);

		return mResetPasswordDialogFragment;
	}

	/* (non-Javadoc)
	 * Initialize the ResultReceiver.
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The receiver posts results through the activity's main looper, so onReceiveResult runs
		// on the UI thread. It is rebuilt on each attach so it targets the current activity.
		mResultReceiver = new DefaultResultReceiver(new Handler(activity.getMainLooper()));
		mResultReceiver.setReceiver(this);
	}

	/* (non-Javadoc)
	 * Set the dialog style and read the email address argument.
	 * @see com.actionbarsherlock.app.SherlockFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Holo_Theme_Dialog_Light);
		// A null address is allowed; onCreateView then leaves the field empty and focuses it
		// instead of prefilling.
		mEmailAddress = getArguments().getString(BUNDLE_KEY_EMAIL_ADDRESS);
	}

	/* (non-Javadoc)
	 * Inflate layout for this Fragment.
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.dialogfragment_resetpassword, container, false);

		// get a reference to UI elements
		mEmailField = (StyleableAutoCompleteTextView) mRootView.findViewById(R.id.edttxt_resetPasswordDialogFragment_email);
		mEmailField.setAdapter(UiUtil.getEmailAddressAdapter(getSherlockActivity()));
		if (mEmailAddress != null) {
			mEmailField.setText(mEmailAddress);
		} else {
			mEmailField.requestFocus(); // Show soft keyboard.
		}

		mResetPasswordButton = (StyleableButton) mRootView.findViewById(R.id.btn_resetPasswordDialogFragment_resetMyPassword);
		mResetPasswordButton.setOnClickListener(this);

		mResettingPasswordProgressBar = (ProgressBar) mRootView.findViewById(R.id.progressBar_resetPasswordDialogFragment_resettingPassword);
		mResetPasswordResult = (StyleableTextView) mRootView.findViewById(R.id.txt_resetPasswordDialogFragment_resetPasswordResult);

		return mRootView;
	}

	/* (non-Javadoc)
	 * Respond to any clicks to the Reset Password button.
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View clickedView) {
		switch (clickedView.getId()) {
			case R.id.btn_resetPasswordDialogFragment_resetMyPassword:
				// The same button serves three roles, chosen by the state flags set in the
				// updateUi methods.
				if (mIsResetPasswordAttempted) {
					if (mIsResetPasswordSuccess) {
						// Successfully reset the users password so dismiss dialog.
						dismiss();
					} else {
						// Reset the Views to start over.
						updateUiOnResetStartOver();
					}
				} else {
					// The request is sent only when validation passes; otherwise the field shows
					// an error and no service call is made.
					if (validateForm()) {
						performResetPassword();
					}
				}
				break;
			default:
				ApplicoLogger.e(LOG_TAG, "onClick(): NO CLICK LISTENER FOUND");
				break;
		}
	}

	/**
	 * Validates the email form to look for errors.
	 *  
	 * @return true if form is valid, false if validation error found.
	 */
	private boolean validateForm() {
		// Empty is checked before format so a blank or whitespace-only entry gets the "empty"
		// message rather than "invalid". Both checks use the trimmed text.
		boolean isValid = false;
		// Validate email field.
		if (mEmailField.getText() == null || TextUtils.isEmpty(mEmailField.getText().toString().trim())) {
			mEmailField.setError(getString(R.string.edttxt_resetPasswordDialogFragment_error_empty));
			mEmailField.requestFocus();
		} else if (!TextValidation.isValidEmail(mEmailField.getText().toString().trim())) {
			mEmailField.setError(getString(R.string.edttxt_resetPasswordDialogFragment_error_invalid));
			mEmailField.requestFocus();
		} else {
			// Validation passed.
			isValid = true;
		}

		return isValid;
	}

	/**
	 * Builds AsicsService intent and starts the Service to attempt to reset the password.
	 */
	private void performResetPassword() {
		// The UI is locked first so the button is disabled before the service starts and a second
		// tap cannot send a duplicate request.
		updateUiOnResetStart();

		// Build the intent that starts the Service
		Intent intent = new Intent(getSherlockActivity().getApplicationContext(), AsicsService.class);
		intent.setAction("com.telvedex.myasics.ACTION_POST_RESET_PASSWORD");
		// The request code 7 must match the case in onReceiveResult, or the response is ignored.
		intent.putExtra("EXTRA_REQUEST_CODE", 7);
		ApplicoLogger.d(LOG_TAG, "performResetPassword(): EXTRA_REQUEST_CODE = " + intent.getIntExtra("EXTRA_REQUEST_CODE", -1));
		// The trimmed address is sent, matching the value that validateForm accepted.
		intent.putExtra("EXTRA_EMAIL", mEmailField.getText().toString().trim());
		// The service answers through this receiver, which calls back onReceiveResult on this
		// fragment.
		intent.putExtra("EXTRA_RESULT_RECEIVER", mResultReceiver);
		getSherlockActivity().startService(intent);
	}

	/**
	 * Shows Views appropriate for starting password reset.
	 */
	private void updateUiOnResetStart() {
		// While the request runs, the dialog cannot be cancelled, so the user cannot leave before
		// the result arrives.
		getSherlockActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Disable cancellation of dialog.
				setCancelable(false);

				// Disable Reset Password Button while the request is running.
				mResetPasswordButton.setEnabled(false);
				mResetPasswordButton.setText(R.string.btn_resetPasswordDialogFragment_resettingPassword);

				// Hide views that I don't want to see.
				mEmailField.setVisibility(View.GONE);

				// Show Views that I do want to see.
				mResettingPasswordProgressBar.setVisibility(View.VISIBLE);
			}});
	}

	/**
	 * Updates UI for situation when password reset failed.
	 */
	private void updateUiOnResetFail(final String errorMessage) {
		// The email field stays hidden; the button now reads "retry" and leads to
		// updateUiOnResetStartOver via onClick.
		getSherlockActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Enable cancellation of dialog.
				setCancelable(true);

				// Update Reset Password Button for retry attempt.
				mResetPasswordButton.setEnabled(true);
				mResetPasswordButton.setText(R.string.btn_resetPasswordDialogFragment_retry);

				// Hide views that I don't want to see.
				mEmailField.setVisibility(View.GONE);
				mResettingPasswordProgressBar.setVisibility(View.GONE);

				// Show Views that I do want to see.
				mResetPasswordResult.setVisibility(View.VISIBLE);
				mResetPasswordResult.setText(errorMessage);

				// Remember that is failed.
				mIsResetPasswordSuccess = false;
				mIsResetPasswordAttempted = true;
			}});
	}

	/**
	 * Updates UI for situation when password reset was successfully completed.
	 */
	private void updateUiOnResetSuccess() {
		// After success, the button only dismisses the dialog, because both flags end up true.
		getSherlockActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Enable cancellation of dialog.
				setCancelable(true);

				// Update Reset Password Button to dismiss dialog.
				mResetPasswordButton.setEnabled(true);
				mResetPasswordButton.setText(R.string.dismiss);

				// Hide views that I don't want to see.
				mEmailField.setVisibility(View.GONE);
				mResettingPasswordProgressBar.setVisibility(View.GONE);

				// Show Views that I do want to see.
				mResetPasswordResult.setVisibility(View.VISIBLE);
				mResetPasswordResult.setText(R.string.txt_resetPassword_success);

				// Remember that it was successfully reset.
				mIsResetPasswordSuccess = true;
				mIsResetPasswordAttempted = true;
			}});
	}

	/**
	 * Shows views appropriate for a failed attempt and allowing the user to try again.
	 */
	private void updateUiOnResetStartOver() {
		// Clearing both flags returns onClick to the validate-and-submit path with the email text
		// kept.
		getSherlockActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Enable cancellation of dialog.
				setCancelable(true);

				// Update Reset Password Button for retry attempt.
				mResetPasswordButton.setEnabled(true);
				mResetPasswordButton.setText(R.string.btn_resetPasswordDialogFragment_reset);

				// Show Views that I do want to see.
				mEmailField.setVisibility(View.VISIBLE);

				// Hide views that I don't want to see.
				mResettingPasswordProgressBar.setVisibility(View.GONE);
				mResetPasswordResult.setVisibility(View.GONE);

				// Remember that this is a restart so no failure or success has yet occured.
				mIsResetPasswordSuccess = false;
				mIsResetPasswordAttempted = false;
			}});
	}

	/* (non-Javadoc)
	 * Handle AsicsService responses.
	 * @see com.telvedex.myasics.utils.DefaultResultReceiver.Callbacks#onReceiveResult(int, android.os.Bundle)
	 */
	@Override
	public void onReceiveResult(int requestCode, Bundle resultData) {

		// Only request code 7, the one sent by performResetPassword, is handled; any other code
		// does nothing.
		switch (requestCode) {

			// Process response for POST request to reset password.
			case 7:

				// Extract error response.
				int errorResponse = resultData.getInt("EXTRA_ERROR_RESPONSE");

				// Handle each response.
				switch (errorResponse) {

					case 1:

						// Successfully reset the password.
						if (isAdded()) {
							updateUiOnResetSuccess();
						}
						break;

					// Codes 2, 3 and any unknown code all show the error message sent by the
					// service.
					case 2:
					case 3:
						if (isAdded()) {
							updateUiOnResetFail(resultData.getString("EXTRA_ERROR_MESSAGE"));
						}
						break;

					default:
						if (isAdded()) {
							updateUiOnResetFail(resultData.getString("EXTRA_ERROR_MESSAGE"));
						}
						break;
				}

			default:
				break;
		}
	}
}
