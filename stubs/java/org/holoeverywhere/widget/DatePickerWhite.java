/*
 * Stand-in for HoloEverywhere's DatePickerWhite (not served): the platform's date picker in its
 * spinner form with white numbers, for dark backgrounds; its date listener is told of the
 * picker as a DatePickerWhite. As HoloEverywhere's picker does, updateDate reports the date to
 * the date listener also when the picker already showed it (the platform's picker stays silent
 * then; the plan wizard stores the event date only from this report).
 */
package org.holoeverywhere.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class DatePickerWhite extends android.widget.DatePicker {

    public interface OnDateChangedListener extends android.widget.DatePicker.OnDateChangedListener {
        void onDateChanged(DatePickerWhite view, int year, int monthOfYear, int dayOfMonth);

        @Override
        default void onDateChanged(android.widget.DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            onDateChanged((DatePickerWhite) view, year, monthOfYear, dayOfMonth);
        }
    }

    public DatePickerWhite(Context context) {
        this(context, null);
    }

    public DatePickerWhite(Context context, AttributeSet attrs) {
        super(context, attrs, 0, android.R.style.Widget_DatePicker);
        whiten(this);
    }

    private static void whiten(View view) {
        if (view instanceof android.widget.NumberPicker) {
            ((android.widget.NumberPicker) view).setTextColor(Color.WHITE);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                whiten(group.getChildAt(i));
            }
        }
    }

    private android.widget.DatePicker.OnDateChangedListener mListener;

    @Override
    public void setOnDateChangedListener(android.widget.DatePicker.OnDateChangedListener listener) {
        mListener = listener;
        super.setOnDateChangedListener(listener);
    }

    public void setOnDateChangedListener(OnDateChangedListener listener) {
        setOnDateChangedListener((android.widget.DatePicker.OnDateChangedListener) listener);
    }

    @Override
    public void updateDate(int year, int month, int dayOfMonth) {
        boolean same = getYear() == year && getMonth() == month && getDayOfMonth() == dayOfMonth;
        super.updateDate(year, month, dayOfMonth);
        if (same && mListener != null) {
            mListener.onDateChanged(this, getYear(), getMonth(), getDayOfMonth());
        }
    }
}
