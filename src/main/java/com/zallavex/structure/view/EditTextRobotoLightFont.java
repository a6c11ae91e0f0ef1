/*
 * EditText counterpart of the light-font views: each constructor builds the editable field through
 * super, then gives it and FONT_NAME to UIUtils.setFont.
 */
package com.zallavex.structure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.zallavex.library.UIUtils;

public class EditTextRobotoLightFont extends EditText {


    /**
     * One constant keeps the three constructors in step; only this string chooses the file.
     */
    private static final String FONT_NAME = "Roboto-Light.ttf";

    public EditTextRobotoLightFont(Context context) {
        super(context);
        UIUtils.setFont(this, FONT_NAME);
    }

    public EditTextRobotoLightFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        UIUtils.setFont(this, FONT_NAME);
    }

    public EditTextRobotoLightFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        UIUtils.setFont(this, FONT_NAME);
    }
}
