/*
 * Lets the user pick hours, minutes and seconds on three number pickers, starting from a time
 * string passed in, and returns the choice as text to a DialogListener. newInstance stores the
 * dialog type and the string. onCreateView splits the string on the colon resource to preset the
 * pickers. onClick joins the picker values with the same separator and calls onNumberPicked before
 * dismissing. The listener must be set through setOnDialogClickListener before the submit button
 * is pressed.
 */
package com.telvedex.myasics.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.telvedex.myasics.R;
import com.telvedex.myasics.utils.Utility;

import org.holoeverywhere.widget.NumberPicker;

public class TimePickerDialogFragment extends SherlockDialogFragment implements View.OnClickListener{
	
	public static final String FRAGMENT_DATE_DIALOG = "FRAGMENT_DATE_DIALOG";
	private NumberPicker mHourPicker;
	private NumberPicker mMinutePicker;
	private NumberPicker mSecondPicker;
	
	// UI
	private Button mDialogSubmit;

	//Bundle Keys
	private static final String DIALOG_TYPE = "DIALOG_TYPE";
	private static final String DIALOG_TIME = "DIALOG_TIME";

	// Interface
	protected DialogListener mOnDialogClickListener;
	
	public static TimePickerDialogFragment newInstance(Utility.DIALOG_TYPE dialogType, String time){
		TimePickerDialogFragment fragment = new TimePickerDialogFragment();

		Bundle bundle = new Bundle();
		bundle.putSerializable(DIALOG_TYPE, dialogType);
		bundle.putString(DIALOG_TIME, time);
		
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Holo_Theme_Dialog_Light);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialogfragment_timepicker, container,false);
		
		mHourPicker = (NumberPicker)view.findViewById(R.id.time_picker_hour);
		mMinutePicker = (NumberPicker)view.findViewById(R.id.time_picker_minute);
		mSecondPicker = (NumberPicker)view.findViewById(R.id.time_picker_second);
		
		// The parts are read positionally as hour, minute and second.
		String[] digits = getArguments().getString(DIALOG_TIME).split(getString(R.string.colon));
		mHourPicker.setMaxValue(20);
		mMinutePicker.setMaxValue(59);
		mSecondPicker.setMaxValue(59);
	
		// Malformed time strings leave the pickers at their defaults.
		try{
			// Pickers are set one at a time. For a two-part string such as hour 10 and minute 15,
			// those two are set before digits[2] throws, and the seconds picker keeps its default.
			mHourPicker.setValue(Integer.valueOf(digits[0]));
			mMinutePicker.setValue(Integer.valueOf(digits[1]));
			mSecondPicker.setValue(Integer.valueOf(digits[2]));
		}catch(Exception e){
		}
		
		mDialogSubmit = (Button) view.findViewById(R.id.time_submit);
		mDialogSubmit.setOnClickListener(this);
		
		return view;
	}
	
	
	public void setOnDialogClickListener(DialogListener listener){
		mOnDialogClickListener = listener;
	}

	@Override
	public void onClick(View v) {

		// Each value is padded to two digits, so hour 5, minute 7 and second 9 become "05", "07"
		// and "09" around two separators. This is the same three-part shape that onCreateView
		// splits.
		String number =  
		new StringBuilder(String.format("%02d", mHourPicker.getValue()))
		.append(getString(R.string.colon))
		.append(String.format("%02d", mMinutePicker.getValue()))
		.append(getString(R.string.colon))
		.append(String.format("%02d", mSecondPicker.getValue())).toString();
		
		// The dialog type from the arguments tells the listener which picker request this value
		// answers.
		mOnDialogClickListener.onNumberPicked(number, (Utility.DIALOG_TYPE) getArguments().getSerializable(DIALOG_TYPE));
		dismiss();
	}

}
