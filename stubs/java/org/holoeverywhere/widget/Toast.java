/* Stand-in for HoloEverywhere's Toast (not served): the platform's toast. */
package org.holoeverywhere.widget;

import android.content.Context;

public class Toast extends android.widget.Toast {

    private Toast(Context context) {
        super(context);
    }
}
