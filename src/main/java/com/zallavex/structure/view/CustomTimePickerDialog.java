/*
 * Shows a spinner-style time picker whose minute wheel holds step indexes instead of minutes. The
 * constructor divides the starting minute, show() relabels the wheel, and onClick turns the chosen
 * index back into minutes for the caller's listener. show() must run before any button is pressed,
 * because it is what finds the TimePicker that onClick reads.
 */
package com.zallavex.structure.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.NumberPicker;
import android.widget.TimePicker;

/**
 * A time picker dialog whose minute wheel moves in steps of TIME_PICKER_INTERVAL minutes (00, 05,
 * 10 ... 55). It uses the Holo spinner wheels, because the clock face of later themes has no
 * minute wheel to step. The listener receives real minutes, always a multiple of the interval; a
 * starting minute between two steps is shown as the step below it.
 */
public class CustomTimePickerDialog extends TimePickerDialog {

	private final static int TIME_PICKER_INTERVAL = 5;

	private final OnTimeSetListener timeSetListener;
	private TimePicker timePicker;

	/**
	 * The base dialog gets a null listener, so the only callback is the one onClick makes with
	 * converted minutes. For example, minute 37 becomes index 7, which is shown as "35".
	 */
	public CustomTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
		// The wheel holds the step index, not the minute, so the minute is divided here and
		// multiplied back when the time is set.
		super(context, TimePickerDialog.THEME_HOLO_LIGHT, null, hourOfDay, minute / TIME_PICKER_INTERVAL, is24HourView);
		timeSetListener = listener;
	}

	/**
	 * The wheels exist only once the dialog has been created, so the minute wheel is changed
	 * right after it is shown.
	 */
	@Override
	public void show() {
		super.show();

		// The wheels are looked up by their ids in the platform's android package, because the
		// dialog's layout is the system's own.
		timePicker = (TimePicker) findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
		NumberPicker minuteSpinner = (NumberPicker) timePicker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));

		// 60 / 5 gives 12 labels, "00" to "55", so the wheel runs from index 0 to 11.
		String[] displayedValues = new String[60 / TIME_PICKER_INTERVAL];
		for (int i = 0; i < displayedValues.length; i++) {
			displayedValues[i] = String.format("%02d", i * TIME_PICKER_INTERVAL);
		}
		// The displayed values must be cleared before the range shrinks, and set after it.
		minuteSpinner.setDisplayedValues(null);
		minuteSpinner.setMinValue(0);
		minuteSpinner.setMaxValue(displayedValues.length - 1);
		minuteSpinner.setDisplayedValues(displayedValues);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive and negative buttons act. Any other value of which matches no case and
		// does nothing.
		switch (which) {
			case BUTTON_POSITIVE:
				if (timeSetListener != null) {
					// Clearing focus ends any edit in a wheel's text field, so the value read next
					// is the one shown.
					timePicker.clearFocus();
					timeSetListener.onTimeSet(timePicker, timePicker.getCurrentHour(),
							timePicker.getCurrentMinute() * TIME_PICKER_INTERVAL);
				}
				break;
			case BUTTON_NEGATIVE:
				cancel();
				break;
		}
	}
}
