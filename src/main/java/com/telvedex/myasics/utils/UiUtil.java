/*
 * Static helpers that apply an asset font named in a view's XML attributes, and build an e-mail
 * suggestion adapter from the device's accounts.
 */
package com.telvedex.myasics.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Patterns;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * View helpers shared by the phone screens.
 */
public class UiUtil {

	/**
	 * Reads the font file name from the styleable's attribute at the given index and sets that
	 * font from the app's assets, for example "fonts/Roboto-Light.ttf". A view whose layout sets
	 * no font keeps its typeface.
	 */
	public static void setCustomFont(TextView textView, Context context, AttributeSet attrs, int[] styleable, int index) {
		// The TypedArray is recycled right after the string is read; it must not be used after
		// recycle.
		TypedArray a = context.obtainStyledAttributes(attrs, styleable);
		// getString returns null when the layout does not set the attribute, which is the case the
		// null check below handles.
		String fontName = a.getString(index);
		a.recycle();

		if (fontName != null) {
			textView.setTypeface(Typeface.createFromAsset(context.getAssets(), fontName));
		}
	}

	/**
	 * Suggestions for an e-mail field: the e-mail addresses of the accounts on the device, each
	 * once.
	 */
	public static ArrayAdapter<String> getEmailAddressAdapter(Context context) {
		ArrayList<String> addresses = new ArrayList<String>();
		for (Account account : AccountManager.get(context).getAccounts()) {
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches() && !addresses.contains(account.name)) {
				addresses.add(account.name);
			}
		}
		// The list order follows the accounts' order as returned.
		return new ArrayAdapter<String>(context, android.R.layout.simple_dropdown_item_1line, addresses);
	}
}
