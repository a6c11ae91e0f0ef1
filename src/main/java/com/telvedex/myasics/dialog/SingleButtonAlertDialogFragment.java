/*
 * Shows a styled alert with a title, a message and a single positive button, and reports the press
 * to a registered DialogListener. newInstance packs the title, message, button text and a
 * Utility.DIALOG_TYPE into the arguments bundle. onCreateView reads these back to fill the shared
 * alert layout, hiding its negative button and button separator so only one button remains. On
 * click, the stored dialog type goes to the listener with Dialog.BUTTON_POSITIVE, then the dialog
 * closes. setOnDialogClickListener must be called before the button can be pressed, because
 * onClick calls the listener without a check.
 */
package com.telvedex.myasics.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.telvedex.myasics.R;
import com.telvedex.myasics.utils.Utility;

/**
 * AlertDialog with one button used to notify the user of either success or error.
 */
public class SingleButtonAlertDialogFragment extends SherlockDialogFragment implements View.OnClickListener {
	// Bundle keys.
	private static final String DIALOG_TITLE = "DIALOG_TITLE";
	private static final String DIALOG_MESSAGE = "DIALOG_MESSAGE";
	/**
	 * The dialog type is stored as a Serializable so the same value comes back in onClick, letting
	 * one listener tell apart the dialogs it opened.
	 */
	private static final String DIALOG_REQUEST_ID = "DIALOG_REQUEST_ID";
	private static final String DIALOG_POSITIVE_BUTTON_TEXT = "DIALOG_POSITIVE_BUTTON_TEXT";
	
	// Member Variables
	private TextView mTitleTextView;
	private TextView mMessageTextView;
	private Button mNegativeButton;
	private Button mPositiveButton;
	private ImageView mButtonSeparator;
	private View mTitleSeparator;
	/**
	 * Set only through setOnDialogClickListener; onClick reads it directly.
	 */
	protected DialogListener mOnDialogClickListener;

	/**
	 * Create a new instance of SingleButtonAlertDialogFragment.
	 * 
	 */
	public static SingleButtonAlertDialogFragment newInstance(String title, String message, String positiveButtonText, Utility.DIALOG_TYPE dialogType) {
		SingleButtonAlertDialogFragment frag = new SingleButtonAlertDialogFragment();
		Bundle args = new Bundle();
		args.putString(DIALOG_TITLE, title);
		args.putString(DIALOG_MESSAGE, message);
		args.putString(DIALOG_POSITIVE_BUTTON_TEXT, positiveButtonText);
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
		// TextView turns a null title into empty text, so a null or empty title hides both the
		// title and its hairline. Any non-empty title shows them.
		if (mTitleTextView.getText() != null && mTitleTextView.length() < 1) {
			mTitleTextView.setVisibility(View.GONE);
			mTitleSeparator.setVisibility(View.GONE);
		} else {
			mTitleTextView.setVisibility(View.VISIBLE);
			mTitleSeparator.setVisibility(View.VISIBLE);
		}

		// Get a reference to Message
		mMessageTextView = (TextView) view.findViewById(R.id.alert_dialog_message);
		mMessageTextView.setText(getArguments().getString(DIALOG_MESSAGE));

		// Get a reference to Negative Button
		mNegativeButton = (Button) view.findViewById(R.id.alert_dialog_negative_button);
		// The layout also carries a negative button and a separator between buttons; hiding both
		// leaves the positive button standing alone.
		mNegativeButton.setVisibility(View.GONE);

		mButtonSeparator = (ImageView) view.findViewById(R.id.alert_dialog_button_separator);
		mButtonSeparator.setVisibility(View.GONE);

		// Get a reference to Positive Button and set button text.
		mPositiveButton = (Button) view.findViewById(R.id.alert_dialog_positive_button);
		mPositiveButton.setText(getArguments().getString(DIALOG_POSITIVE_BUTTON_TEXT));
		// The positive button is the only view wired to this fragment's onClick.
		mPositiveButton.setOnClickListener(this);

		return view;
	}
	
	public void setOnDialogClickListener(DialogListener listener){
		mOnDialogClickListener = listener;
	}

	@Override
	public void onClick(View v) {
		
		// The listener runs before dismiss(), receiving BUTTON_POSITIVE and the dialog type read
		// back from the arguments.
		mOnDialogClickListener.onDialogButtonClicked(Dialog.BUTTON_POSITIVE,(Utility.DIALOG_TYPE) getArguments().get(DIALOG_REQUEST_ID));
		dismiss();
		
	}
}
