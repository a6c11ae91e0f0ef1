/*
 * Distance picker with four wheels: onCreate reads the starting distance string from the
 * arguments, onCreateView presets a whole-number wheel that goes up to 100 and three single-digit
 * decimal wheels from it, and submit joins the wheels into text with three decimals, passes it
 * with the dialog type to the DialogListener, then dismisses.
 */
package com.telvedex.myasics.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.telvedex.myasics.R;
import com.telvedex.myasics.utils.Utility;

import org.holoeverywhere.widget.NumberPicker;

public class DistancePickerDialogFragment extends SherlockDialogFragment implements View.OnClickListener {
	public static final String FRAGMENT_DISTANCE_DIALOG = "FRAGMENT_DISTANCE_DIALOG";

	private static final String DIALOG_TYPE = "DIALOG_TYPE";
	private static final String DIALOG_DISTANCE = "DIALOG_DISTANCE";

	private NumberPicker firstNumber;
	private NumberPicker firstDecimal;
	private NumberPicker secondDecimal;
	private NumberPicker thirdDecimal;
	private Button mDialogSubmit;
	private TextView mDialogTitle;
	private String digits;
	private float mDistance;

	protected DialogListener mOnDialogClickListener;

	public static DistancePickerDialogFragment newInstance(Utility.DIALOG_TYPE type,
			String distance) {
		DistancePickerDialogFragment distancePickerDialog = new DistancePickerDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable(DIALOG_TYPE, type);
		args.putString(DIALOG_DISTANCE, distance);

		distancePickerDialog.setArguments(args);

		return distancePickerDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Holo_Theme_Dialog_Light);
		
		digits = getArguments().getString(DIALOG_DISTANCE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		view = inflater.inflate(R.layout.dialogfragment_distancepicker,
				container, false);
		firstNumber = (NumberPicker) view
				.findViewById(R.id.distance_picker_first_number);
		firstDecimal = (NumberPicker) view
				.findViewById(R.id.distance_picker_first_decimal);
		secondDecimal = (NumberPicker) view
				.findViewById(R.id.distance_picker_second_decimal);
		thirdDecimal = (NumberPicker) view
				.findViewById(R.id.distance_picker_third_decimal);

		firstNumber.setMaxValue(100);
		firstDecimal.setMaxValue(9);
		secondDecimal.setMaxValue(9);
		thirdDecimal.setMaxValue(9);
		
		// Preset the pickers from the last three digits of the distance string
		try {
			// The whole part comes from the parsed float and each decimal wheel from one of the
			// last three characters, so 12.345 gives 12, 3, 4 and 5; the string is expected to end
			// in exactly three decimal digits.
			mDistance = Float.valueOf(digits);
			firstNumber.setValue((int)mDistance);
			// Any exception stops the presetting where it occurs and leaves the remaining wheels
			// at their defaults: a null string fails at parsing, and 5.5 sets 5 and 5, then fails
			// on the dot, leaving the last two wheels untouched.
			firstDecimal.setValue(Integer.valueOf(String.valueOf(digits.charAt(digits.length()-3))));
			secondDecimal.setValue(Integer.valueOf(String.valueOf(digits.charAt(digits.length()-2))));
			thirdDecimal.setValue(Integer.valueOf(String.valueOf(digits.charAt(digits.length()-1))));
		} catch(Exception e){
			
		}

		mDialogSubmit = (Button) view
				.findViewById(R.id.distance_picker_submit);
		mDialogSubmit.setOnClickListener(this);
		return view;
	}

	/**
	 * Set the on number picked click interface listener.
	 * 
	 * @param l
	 */
	public void setOnDialogClickListener(DialogListener l) {
		mOnDialogClickListener = l;
	}

	@Override
	public void onClick(View v) {
	    // Each decimal wheel holds one digit, so wheels 7, 0, 5, 0 give 7.050, and the text always
	    // carries three decimals.
	    String number = String.valueOf(firstNumber.getValue()) 
	    		+ "." 
	    		+ String.valueOf(firstDecimal.getValue()) 
	    		+ String.valueOf(secondDecimal.getValue()) 
	    		+ String.valueOf(thirdDecimal.getValue());
		// The listener must have been set before submit is pressed.
		mOnDialogClickListener.onNumberPicked(number, (Utility.DIALOG_TYPE) getArguments().getSerializable(DIALOG_TYPE));
		this.dismiss();
	}
}
