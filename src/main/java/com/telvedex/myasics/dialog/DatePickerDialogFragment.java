/*
 * Date selection dialog: newInstance stores the dialog type and a starting day, month and year in
 * the arguments, onCreateView sets up a picker limited to now or earlier, and the submit button
 * reformats the picked date in the locale's short style and hands it with the dialog type to the
 * DialogListener before dismissing. The listener must be set through setOnDialogClickListener
 * before submit is pressed.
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

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.holoeverywhere.widget.DatePicker;

public class DatePickerDialogFragment extends SherlockDialogFragment implements View.OnClickListener {
	public static final String FRAGMENT_DATE_DIALOG = "FRAGMENT_DATE_DIALOG";

	private static final String DIALOG_TYPE = "DIALOG_TYPE";
	private static final String DIALOG_DAY = "DIALOG_DAY";
	private static final String DIALOG_MONTH = "DIALOG_MONTH";
	private static final String DIALOG_YEAR = "DIALOG_YEAR";
	private static final String DIALOG_TITLE = "DIALOG_TITLE";

	private DatePicker mDialogPicker;
	private Button mDialogSubmit;
	private TextView mDialogTitle;

	protected DialogListener mOnDialogClickListener;

	/**
	 * month goes straight to DatePicker.init, so it is zero-based like Calendar months.
	 */
	public static DatePickerDialogFragment newInstance(Utility.DIALOG_TYPE type, int month, int day, int year) {
		DatePickerDialogFragment datePickerDialog = new DatePickerDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable(DIALOG_TYPE, type);
		args.putInt(DIALOG_DAY, day);
		args.putInt(DIALOG_MONTH, month);
		args.putInt(DIALOG_YEAR, year);
		
		datePickerDialog.setArguments(args);

		return datePickerDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Holo_Theme_Dialog_Light);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		view = inflater.inflate(R.layout.dialogfragment_datepicker, container, false);
		mDialogPicker = (DatePicker) view.findViewById(R.id.date_picker);
		mDialogPicker.setCalendarViewShown(false);
		mDialogPicker.setMaxDate(System.currentTimeMillis());
		// With a null listener, date changes fire nothing; the value is read only on submit.
		mDialogPicker.init(getArguments().getInt(DIALOG_YEAR), getArguments().getInt(DIALOG_MONTH),
				getArguments().getInt(DIALOG_DAY), null);
		mDialogSubmit = (Button) view.findViewById(R.id.date_submit);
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
	    // getMonth is zero-based, so one is added to give the calendar month the yyyy/MM/dd parser
	    // expects; month index 0 becomes 1.
	    String date = String.valueOf(mDialogPicker.getYear()) 
	    		+ "/" 
	    		+ String.valueOf(mDialogPicker.getMonth() + 1) 
	    		+ "/" 
	    		+ String.valueOf(mDialogPicker.getDayOfMonth());
	    try {
			Locale locale = getSherlockActivity().getResources().getConfiguration().locale;
			StringBuffer buffer = new StringBuffer();
			Calendar cal = Calendar.getInstance(locale);
			SimpleDateFormat df1 = new SimpleDateFormat("yyyy/MM/dd", locale);
	        cal.setTime(df1.parse(date));
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
			// The FieldPosition records where the year sits in the formatted text, so the next
			// line can swap a shortened year, such as the two digits some locales use, for the
			// full year from the calendar.
			FieldPosition yearPosition = new FieldPosition(DateFormat.YEAR_FIELD);
			StringBuffer format = dateFormat.format(cal.getTime(), buffer, yearPosition);
			format.replace(yearPosition.getBeginIndex(), yearPosition.getEndIndex(), String.valueOf(cal.get(Calendar.YEAR)));
			mOnDialogClickListener.onNumberPicked(format.toString(), (Utility.DIALOG_TYPE) getArguments().getSerializable(DIALOG_TYPE));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		this.dismiss();
	}
}
