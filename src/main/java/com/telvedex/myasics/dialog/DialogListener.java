/*
 * Callbacks the dialog fragments use to hand the user's choice back to their host; each fragment
 * calls only the methods that match its own controls.
 */
package com.telvedex.myasics.dialog;

import com.telvedex.myasics.utils.Utility;

public interface DialogListener {
	public void onNumberPicked(String number, Utility.DIALOG_TYPE type);
	public void onCancel(Utility.DIALOG_TYPE type);
	public void onLogRestRadioClicked(Utility.DIALOG_LOG_REST_TYPE type);
	public void onLogRunRadioClicked(Utility.DIALOG_LOG_RUN_TYPE type);
	public void onPlanCancellationReasonPicked(String reason, String detail);
	public void onDialogButtonClicked(int layoutId, Utility.DIALOG_TYPE type);
}
