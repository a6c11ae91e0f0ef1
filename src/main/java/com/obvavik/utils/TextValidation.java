package com.obvavik.utils;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks on text typed into form fields.
 */
public class TextValidation
{

    /**
     * True when the text has the form of an e-mail address, such as "name@example.com". Empty
     * text is not valid.
     */
    public static boolean isValidEmail( String email )
    {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
