/*
 * Stand-in for HoloEverywhere's DatePickerWhite (not served): the platform's date picker in its
 * spinner form with white numbers, for dark backgrounds; its date listener is told of the
 * picker as a DatePickerWhite.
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

    public void setOnDateChangedListener(OnDateChangedListener listener) {
        super.setOnDateChangedListener(listener);
    }
}
