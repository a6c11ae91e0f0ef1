/*
 * Wraps a DatePickerDialog in a dialog fragment. The initial date and the earliest allowed date
 * travel in the arguments bundle, and the latest selectable date is capped at the current time.
 * The chosen date is forwarded to a listener that is set separately through setCallback.
 */
package com.zallavex.structure.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private static final String INITIAL_YEAR = "_initial_year_";
    private static final String INITIAL_MONTH = "_initial_month_";
    private static final String INITIAL_DAY = "_initial_day_";
    private static final String EARLIEST_BIRTH_DATE = "_earliest_birth_date_";

    private DatePickerDialog.OnDateSetListener callback;

    /**
     * Copies the year, the zero-based Calendar month and the day into the bundle; the month goes
     * in unchanged because DatePickerDialog also counts months from 0.
     */
    public static DatePickerFragment getInstance(@NonNull Calendar initialCal, long earliestPossibleBirthDate) {

        Bundle bundle = new Bundle();
        bundle.putInt(INITIAL_YEAR, initialCal.get(Calendar.YEAR));
        bundle.putInt(INITIAL_MONTH, initialCal.get(Calendar.MONTH));
        bundle.putInt(INITIAL_DAY, initialCal.get(Calendar.DAY_OF_MONTH));
        bundle.putLong(EARLIEST_BIRTH_DATE, earliestPossibleBirthDate);

        DatePickerFragment datePickerFragment = new DatePickerFragment();
        datePickerFragment.setArguments(bundle);

        return datePickerFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle bundle = getArguments();

        int year = bundle.getInt(INITIAL_YEAR);
        int month = bundle.getInt(INITIAL_MONTH);
        int day = bundle.getInt(INITIAL_DAY);
        long earliestPossibleBirthDate = bundle.getLong(EARLIEST_BIRTH_DATE);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
        // Limits choices to the range from earliestPossibleBirthDate up to now, with both bounds
        // as epoch milliseconds.
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        datePickerDialog.getDatePicker().setMinDate(earliestPossibleBirthDate);

        return datePickerDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the listener at destroy stops the fragment from holding a reference to it
        // afterwards.
        callback = null;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The listener is not stored in the bundle, so a fragment shown without setCallback, or
        // one recreated by the system, throws here when a date is picked.
        if (callback == null) {
            throw new IllegalArgumentException("DatePickerFragment missing callback");
        } else {
            callback.onDateSet(view, year, monthOfYear, dayOfMonth);
        }
    }

    public void setCallback(DatePickerDialog.OnDateSetListener callback) {
        this.callback = callback;
    }
}
