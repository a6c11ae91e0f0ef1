/*
 * Static helpers: a font setter backed by a process-wide Typeface cache, a one-button alert, and
 * keyboard hiding. None of them keeps any state apart from the cache.
 */
package com.zallavex.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Small view helpers shared by the screens.
 */
public class UIUtils {


    /** Folder under assets/ that holds the font files. */
    private static final String FONT_FOLDER = "fonts/";

    // Each font file is loaded once; every view using it shares the Typeface.
    private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

    /** Sets the typeface of textView to the font file fontName in assets/fonts/. */
    public static void setFont(TextView textView, String fontName) {
        Typeface typeface;
        // Lookup and insert share one lock, so two threads asking for a new font load it only
        // once.
        synchronized (typefaces) {
            typeface = typefaces.get(fontName);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(textView.getContext().getAssets(), FONT_FOLDER + fontName);
                // The key is the file name alone, and entries are never removed, so each loaded
                // font stays for the life of the process.
                typefaces.put(fontName, typeface);
            }
        }
        textView.setTypeface(typeface);
    }

    /**
     * Shows message in a dialog with a single OK button. title may be null for no title; listener
     * may be null, in which case OK only closes the dialog.
     */
    public static void showAlertWithOkButton(Context context, String message, String title,
                                             DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        // show() builds and displays the dialog in one call; the dialog is not returned, so
        // callers cannot dismiss it later.
        builder.show();
    }

    /** Hides the soft keyboard shown for the window that view belongs to. */
    public static void hideKeyboardInActivity(Activity activity, View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The token is that of the window the view is attached to; flag 0 asks for no special hide
        // conditions.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
