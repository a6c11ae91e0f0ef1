/*
 * Stand-in for HoloEverywhere's AlertDialog (not served): a light dialog with a message and
 * negative and positive buttons, laid out in code; a button calls its listener with the
 * dialog and BUTTON_NEGATIVE or BUTTON_POSITIVE, then dismisses the dialog.
 */
package org.holoeverywhere.app;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertDialog extends Dialog {

    public static class Builder {
        private final Context mContext;
        private CharSequence mMessage;
        private CharSequence mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private DialogInterface.OnClickListener mNegativeListener;
        private boolean mCancelable = true;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(mContext, this);
            dialog.setCancelable(mCancelable);
            return dialog;
        }
    }

    private final Builder mParams;

    private AlertDialog(Context context, Builder params) {
        // The theme is fixed to the light device-default alert style, unlike the library, which
        // takes the dialog theme from the context's theme attributes.
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        mParams = params;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                context.getResources().getDisplayMetrics());

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding / 3);

        if (mParams.mMessage != null) {
            TextView message = new TextView(context);
            message.setTextAppearance(android.R.style.TextAppearance_Material_Subhead);
            message.setText(mParams.mMessage);
            root.addView(message);
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        addButton(buttons, mParams.mNegativeText, mParams.mNegativeListener, BUTTON_NEGATIVE);
        addButton(buttons, mParams.mPositiveText, mParams.mPositiveListener, BUTTON_POSITIVE);
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    private void addButton(LinearLayout bar, CharSequence text,
            final DialogInterface.OnClickListener listener, final int which) {
        if (text == null) {
            return;
        }
        Button button = new Button(getContext(), null, android.R.attr.buttonBarButtonStyle);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(AlertDialog.this, which);
                }
                dismiss();
            }
        });
        bar.addView(button);
    }
}
