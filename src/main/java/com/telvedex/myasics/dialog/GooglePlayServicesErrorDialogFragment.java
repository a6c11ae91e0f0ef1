package com.telvedex.myasics.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Dialog that encapsulates the GooglePlayServicesUtil error dialogs.
 */
public class GooglePlayServicesErrorDialogFragment extends SherlockDialogFragment {
	
	// The status code we are trying to represent
	static final String ARG_STATUS = "status";

	/**
	 * The status travels in the arguments so it is still there when the fragment is recreated.
	 */
	public static GooglePlayServicesErrorDialogFragment newInstance(int status) {
		Bundle args = new Bundle();
		args.putInt(ARG_STATUS, status);
		
		GooglePlayServicesErrorDialogFragment result = new GooglePlayServicesErrorDialogFragment();
		result.setArguments(args);
		
		return result;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get the error code and retrieve the appropriate dialog
		int statusCode = getArguments().getInt(ARG_STATUS);
		// Request code 0 is what the activity receives if the user starts the resolution offered
		// by this dialog.
		return GooglePlayServicesUtil.getErrorDialog(statusCode, getSherlockActivity(), 0);
	}
}
