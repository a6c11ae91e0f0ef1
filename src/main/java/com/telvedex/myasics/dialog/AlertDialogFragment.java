/*
 * Shows a two-button message dialog whose texts and single click listener come through the
 * constructor and stay in fields until onCreateDialog builds the dialog.
 */
package com.telvedex.myasics.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.Dialog;

@SuppressLint("ValidFragment")
public class AlertDialogFragment extends SherlockDialogFragment {
	public static final String DIALOG_TAG = AlertDialogFragment.class.getSimpleName();
	private DialogInterface.OnClickListener mOnClickListener;
	private Context mContext;
	private String text_cancel;
	private String text_message;
	private String text_positiveButton;

	public AlertDialogFragment(Context context, String dialogMessage, String positiveButtonMessage,
			String negativeButtonMessage, DialogInterface.OnClickListener _clickListener) {
		mContext = context;
		text_cancel = negativeButtonMessage;
		text_message = dialogMessage;
		text_positiveButton = positiveButtonMessage;
		mOnClickListener = _clickListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
		// Both buttons share one listener, so it must tell them apart by the which argument, the
		// positive or negative button constant; setCancelable(false) marks the built dialog as not
		// cancelable.
		builder.setMessage(text_message).setPositiveButton(text_positiveButton, mOnClickListener)
				.setNegativeButton(text_cancel, mOnClickListener).setCancelable(false);
		// Create the AlertDialog object and return it
		return builder.create();
	}
}
