/*
 * Offers three ways to log a run, now, manually or as a rest, as radio buttons; the first change
 * reports the matching choice to the DialogListener and dismisses the dialog, and the rest option
 * is hidden for users who are not logged in.
 */
package com.telvedex.myasics.dialog;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.telvedex.myasics.R;
import com.telvedex.myasics.utils.Utility;

public class LogARunDialogFragment extends SherlockDialogFragment implements
		RadioGroup.OnCheckedChangeListener {
	private static final String DIALOG_TYPE = "DIALOG_TYPE";
	private Utility.DIALOG_TYPE mDialogType;
	private RadioGroup mRadioGroup;
	private RadioButton mLogRest;
	private SharedPreferences mPrefs;

	protected DialogListener mOnDialogClickListener;

	/**
	 * Only the dialog type is stored; it is kept in mDialogType, but the callbacks never receive
	 * it and carry only the run choice.
	 */
	public static LogARunDialogFragment newInstance(Utility.DIALOG_TYPE type) {
		LogARunDialogFragment logARunFragment = new LogARunDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable(DIALOG_TYPE, type);
		logARunFragment.setArguments(args);

		return logARunFragment;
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
		view = inflater.inflate(R.layout.dialogfragment_log_a_run_list,
				container, false);
		mRadioGroup = (RadioGroup) view
				.findViewById(R.id.dialog_log_run_radio_group);
		mRadioGroup.setOnCheckedChangeListener(this);
		mLogRest = (RadioButton) view.findViewById(R.id.dialog_log_run_rest);

		// Don't show optional REST if the user is not logged in
		mPrefs = getSherlockActivity().getApplicationContext()
				.getSharedPreferences("com.telvedex.myasics", 0);
		// This uses the same preference file and login key as the gear search adapter; a missing
		// key counts as logged out.
		if (!mPrefs.getBoolean("PREFS_IS_LOGGED_IN", false)) {
			mLogRest.setVisibility(View.GONE);
		}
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
		// Ids other than the three options report nothing, yet the dialog still dismisses; a
		// listener must be set through setOnDialogClickListener before the user picks.
		switch (checkedId) {
		case R.id.dialog_log_run_now:
			mOnDialogClickListener.onLogRunRadioClicked(Utility.DIALOG_LOG_RUN_TYPE.NOW);
			break;
		case R.id.dialog_log_run_manually:
			mOnDialogClickListener.onLogRunRadioClicked(Utility.DIALOG_LOG_RUN_TYPE.MANUAL);
			break;
		case R.id.dialog_log_run_rest:
			mOnDialogClickListener.onLogRunRadioClicked(Utility.DIALOG_LOG_RUN_TYPE.REST);
			break;
		}
		this.dismiss();
	}
}
