/*
 * Stand-in for HoloEverywhere's NumberPickerWhite (not served): the platform's number picker
 * with white numbers, for dark backgrounds; its value listener is told of the picker as a
 * NumberPickerWhite.
 */
package org.holoeverywhere.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class NumberPickerWhite extends android.widget.NumberPicker {

    public interface OnValueChangeListener extends android.widget.NumberPicker.OnValueChangeListener {
        void onValueChange(NumberPickerWhite picker, int oldVal, int newVal);

        @Override
        default void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
            onValueChange((NumberPickerWhite) picker, oldVal, newVal);
        }
    }

    public NumberPickerWhite(Context context) {
        this(context, null);
    }

    public NumberPickerWhite(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        super.setOnValueChangedListener(listener);
    }
}
