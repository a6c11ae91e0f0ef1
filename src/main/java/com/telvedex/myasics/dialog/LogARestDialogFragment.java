/*
 * Reason picker for logging a rest: newInstance stores the dialog type and the radio button id to
 * preselect, onCreateView checks that button, and choosing any option reports the matching rest
 * reason to the DialogListener and closes the dialog.
 */
package com.telvedex.myasics.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.telvedex.myasics.R;
import com.telvedex.myasics.utils.Utility;

public class LogARestDialogFragment extends SherlockDialogFragment implements
		RadioGroup.OnCheckedChangeListener {
	private static final String DIALOG_TYPE = "DIALOG_TYPE";
	private static final String CHECKED_ID = "CHECKED_ID";
	private Utility.DIALOG_TYPE mDialogType;
	private RadioGroup mRadioGroup;

	protected DialogListener mOnDialogClickListener;

	public static LogARestDialogFragment newInstance(Utility.DIALOG_TYPE type,
			int checkedId) {
		LogARestDialogFragment logARestFragment = new LogARestDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable(DIALOG_TYPE, type);
		// checkedId is handed to RadioGroup.check, so it should be one of the reason button ids in
		// this dialog's layout.
		args.putInt(CHECKED_ID, checkedId);
		logARestFragment.setArguments(args);

		return logARestFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Holo_Theme_Dialog_Light);
		mDialogType = (Utility.DIALOG_TYPE) getArguments().getSerializable(DIALOG_TYPE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		view = inflater.inflate(R.layout.dialogfragment_log_a_rest, container,
				false);
		mRadioGroup = (RadioGroup) view
				.findViewById(R.id.dialog_log_rest_radio_group);
		// The preselection runs before the change listener is attached, so it fires no callback
		// and does not dismiss the dialog.
		mRadioGroup.check(getArguments().getInt(CHECKED_ID));
		mRadioGroup.setOnCheckedChangeListener(this);
		return view;
	}

	/**
	 * Set the on dialog click interface listener.
	 * 
	 * @param l
	 *            interface to return the dialog type
	 */
	public void setOnDialogClickListener(DialogListener l) {
		mOnDialogClickListener = l;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only the five reason ids map to a callback; any other id reports nothing, but the dialog
		// still dismisses. A listener must be set through setOnDialogClickListener before the user
		// picks.
		switch (checkedId) {
		case R.id.dialog_log_rest_reason_rest:
			mOnDialogClickListener
					.onLogRestRadioClicked(Utility.DIALOG_LOG_REST_TYPE.REST);
			break;
		case R.id.dialog_log_rest_reason_injured:
			mOnDialogClickListener
					.onLogRestRadioClicked(Utility.DIALOG_LOG_REST_TYPE.INJURED);
			break;
		case R.id.dialog_log_rest_reason_busy:
			mOnDialogClickListener
					.onLogRestRadioClicked(Utility.DIALOG_LOG_REST_TYPE.BUSY);
			break;
		case R.id.dialog_log_rest_reason_weather:
			mOnDialogClickListener
					.onLogRestRadioClicked(Utility.DIALOG_LOG_REST_TYPE.WEATHER);
			break;
		case R.id.dialog_log_rest_reason_feel_bad:
			mOnDialogClickListener
					.onLogRestRadioClicked(Utility.DIALOG_LOG_REST_TYPE.BAD);
			break;
		}
		// Dismissing on every change makes a single tap both choose and close.
		this.dismiss();
	}
}
