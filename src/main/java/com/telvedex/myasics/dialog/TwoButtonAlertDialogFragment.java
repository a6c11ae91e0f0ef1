/*
 * Shows a styled alert with a title, a message, and positive and negative buttons, and reports
 * which one was pressed to a registered DialogListener. newInstance packs the texts and a
 * Utility.DIALOG_TYPE into the arguments bundle. onCreateView fills the shared alert layout from
 * them and routes both buttons to the same onClick. Because the dialog cannot be cancelled by the
 * back key or an outside touch, one of the two buttons is the only way to close it. Each button
 * calls the listener once with its button constant and the stored dialog type, so the listener
 * must be set before either is clicked.
 */
package com.telvedex.myasics.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.telvedex.myasics.R;
import com.telvedex.myasics.utils.Utility;

/**
 * AlertDialog with a positive and a negative button.
 */
public class TwoButtonAlertDialogFragment extends SherlockDialogFragment implements View.OnClickListener {
	// Bundle keys.
	private static final String DIALOG_TITLE = "DIALOG_TITLE";
	private static final String DIALOG_MESSAGE = "DIALOG_MESSAGE";
	/**
	 * Kept as a Serializable in the arguments, so it is passed back unchanged whichever button is
	 * pressed.
	 */
	private static final String DIALOG_REQUEST_ID = "DIALOG_REQUEST_ID";
	private static final String DIALOG_POSITIVE_BUTTON_TEXT = "DIALOG_POSITIVE_BUTTON_TEXT";
	private static final String DIALOG_NEGATIVE_BUTTON_TEXT = "DIALOG_NEGATIVE_BUTTON_TEXT";
	
	// Member Variables
	private TextView mTitleTextView;
	private TextView mMessageTextView;
	private Button mNegativeButton;
	private Button mPositiveButton;
	private View mTitleSeparator;
	protected DialogListener mOnDialogClickListener;

	/**
	 * Create a new instance of TwoButtonAlertDialogFragment.
	 * 
	 */
	public static TwoButtonAlertDialogFragment newInstance(String title, String message, String positiveButtonText, String negativeButtonText, Utility.DIALOG_TYPE dialogType ) {
		TwoButtonAlertDialogFragment frag = new TwoButtonAlertDialogFragment();
		Bundle args = new Bundle();
		args.putString(DIALOG_TITLE, title);
		args.putString(DIALOG_MESSAGE, message);
		args.putString(DIALOG_POSITIVE_BUTTON_TEXT, positiveButtonText);
		args.putString(DIALOG_NEGATIVE_BUTTON_TEXT, negativeButtonText);
		args.putSerializable(DIALOG_REQUEST_ID, dialogType);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Set the dialog style.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Holo_Theme_Dialog_Light);
	}

	/**
	 * Retrieve the layout and load the UI elements.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Get the layout
		View view = inflater.inflate(R.layout.alertdialogfragment, container, false);

		// Get a reference to Title
		mTitleTextView = (TextView) view.findViewById(R.id.alert_dialog_title);
		mTitleSeparator = view.findViewById(R.id.alert_dialog_title_hairline);
		mTitleTextView.setText(getArguments().getString(DIALOG_TITLE));
		// An empty title hides the title and its hairline; this includes a null one, which
		// TextView shows as empty text. Any other text keeps both visible.
		if (mTitleTextView.getText() != null && mTitleTextView.getText().length() < 1) {
			mTitleTextView.setVisibility(View.GONE);
			mTitleSeparator.setVisibility(View.GONE);
		} else {
			mTitleTextView.setVisibility(View.VISIBLE);
			mTitleSeparator.setVisibility(View.VISIBLE);

		}

		// Get a reference to Message
		mMessageTextView = (TextView) view.findViewById(R.id.alert_dialog_message);
		mMessageTextView.setText(getArguments().getString(DIALOG_MESSAGE));

		// Get a reference to Negative Button and set button text.
		mNegativeButton = (Button) view.findViewById(R.id.alert_dialog_negative_button);
		// Here the negative button and the separator between the buttons stay visible, since
		// neither is hidden.
		mNegativeButton.setText(getArguments().getString(DIALOG_NEGATIVE_BUTTON_TEXT));
		
		// Get a reference to Positive Button and set button text.
		mPositiveButton = (Button) view.findViewById(R.id.alert_dialog_positive_button);
		mPositiveButton.setText(getArguments().getString(DIALOG_POSITIVE_BUTTON_TEXT));
		mPositiveButton.setOnClickListener(this);
		// Both buttons share one handler, and onClick tells them apart by comparing the clicked
		// view.
		mNegativeButton.setOnClickListener(this);

		// Cancelling by back key or outside touch is switched off, so closing always goes through
		// onClick and the listener always hears which button ended the dialog.
		setCancelable(false);
		
		return view;
	}
	
	public void setOnDialogClickListener(DialogListener listener){
		mOnDialogClickListener = listener;
	}

	@Override
	public void onClick(View v) {
		// Any view other than the positive button is treated as the negative one, which holds
		// because only these two buttons use this listener. dismiss() is called first, then the
		// listener.
		if(v.equals(mPositiveButton)){
			dismiss();
			mOnDialogClickListener.onDialogButtonClicked(Dialog.BUTTON_POSITIVE,(Utility.DIALOG_TYPE) getArguments().get(DIALOG_REQUEST_ID));
		} else{
			dismiss();
			mOnDialogClickListener.onDialogButtonClicked(Dialog.BUTTON_NEGATIVE,(Utility.DIALOG_TYPE) getArguments().get(DIALOG_REQUEST_ID));
		}
		
	}
}
