/*
 * Collects a reason for cancelling a plan from a RadioGroup of fixed reasons plus a separate
 * "other" radio button with a free-text field. The check, focus and click listeners keep these two
 * kinds of choice mutually exclusive. Picking either kind enables the cancel-plan button, and
 * pressing it sends a reason code and text to the registered DialogListener and dismisses the
 * dialog. The listeners trigger each other: clearing the group fires its -1 callback, and moving
 * focus off the text field unchecks "other". Because of this, the order of the setChecked and
 * clearCheck calls decides whether the cancel button stays enabled.
 */
package com.telvedex.myasics.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.obvavik.utils.ApplicoLogger;
import com.telvedex.myasics.R;
import com.telvedex.myasics.utils.Utility;
import com.telvedex.myasics.view.StyleableEditText;

public class PlanCancellationReasonDialogFragment extends SherlockDialogFragment implements RadioGroup.OnCheckedChangeListener, View.OnClickListener,
        View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener {

    private static final String LOG_TAG = PlanCancellationReasonDialogFragment.class.getSimpleName();

    /**
     * Argument key for the dialog type handed to newInstance.
     */
    private static final String EXTRA_DIALOG_TYPE = "DIALOG_TYPE";

    private View mRootView;
    private RadioGroup mRadioGroup;
    private LinearLayout mOtherReasonContainer;
    private StyleableEditText mOtherReasonEditText;

    private Button mDismissDialogButton;
    private Button mCancelPlanButton;
    private RadioButton mOtherReasonRadioButton;

    private Utility.DIALOG_TYPE mDialogType;

    /**
     * Obtained in onCreate from the hosting activity; it shows the keyboard when "other" is chosen
     * and hides it when a fixed reason is picked.
     */
    private InputMethodManager mInputMethodManager;

    /**
     * Must be set with setOnDialogClickListener before cancel-plan is pressed, because onClick
     * calls it without a null check.
     */
    protected DialogListener mOnDialogClickListener;

    public PlanCancellationReasonDialogFragment() {
    }

    /**
     * Use this method to instantiate this dialog.
     * 
     * @param dialogType
     *            The type of this dialog.
     */
    public static PlanCancellationReasonDialogFragment newInstance(Utility.DIALOG_TYPE dialogType) {
        PlanCancellationReasonDialogFragment PlanCancellationReasonDialogFragment = new PlanCancellationReasonDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_DIALOG_TYPE, dialogType);

        PlanCancellationReasonDialogFragment.setArguments(bundle);
        return PlanCancellationReasonDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.Holo_Theme_Dialog_Light);

        // Read back under the same key newInstance used, as the enum it was stored as.
        mDialogType = (Utility.DIALOG_TYPE) getArguments().getSerializable(EXTRA_DIALOG_TYPE);

        mInputMethodManager = (InputMethodManager) getSherlockActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.dialogfragment_plan_cancellation_reason, container, false);

        mRadioGroup = (RadioGroup) mRootView.findViewById(R.id.rg_planCancellationReasonDialogFragment_cancellationReasons);
        mOtherReasonContainer = (LinearLayout) mRootView.findViewById(R.id.container_planCancellationReasonDialogFragment_other);
        mOtherReasonRadioButton = (RadioButton) mOtherReasonContainer.findViewById(R.id.rb_planCancellationReasonDialogFragment_other);

        mDismissDialogButton = (Button) mRootView.findViewById(R.id.btn_planCancellationReasonDialogFragment_dismissDialog);
        mCancelPlanButton = (Button) mRootView.findViewById(R.id.btn_planCancellationReasonDialogFragment_cancelPlan);

        mOtherReasonEditText = (StyleableEditText) mOtherReasonContainer.findViewById(R.id.edttxt_planCancellationReasonDialogFragment_other);

        // The group listener covers only the fixed reasons; the "other" button sits in its own
        // container outside the group, so it needs the separate CompoundButton listener registered
        // below.
        mRadioGroup.setOnCheckedChangeListener(this);

        mDismissDialogButton.setOnClickListener(this);
        mCancelPlanButton.setOnClickListener(this);

        mOtherReasonRadioButton.setOnCheckedChangeListener(this);
        mOtherReasonEditText.setOnFocusChangeListener(this);

        return mRootView;
    }

    public void setOnDialogClickListener(DialogListener listener) {
        mOnDialogClickListener = listener;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        ApplicoLogger.d(LOG_TAG, "onCheckedChanged()");

        // A real id means a fixed reason was picked. Clearing the text field's focus, if it had
        // it, lets onFocusChange uncheck "other", and the keyboard is hidden.
        if (checkedId != -1) {
            mCancelPlanButton.setEnabled(true);

            mOtherReasonEditText.clearFocus();

            mInputMethodManager.hideSoftInputFromWindow(mOtherReasonEditText.getWindowToken(), 0);

        } else {
            // A -1 comes from clearCheck in the "other" handlers, which check "other" before
            // clearing. This test therefore keeps the button enabled for them and disables it only
            // when nothing at all is selected.
            if (!mOtherReasonRadioButton.isChecked()) {
                mCancelPlanButton.setEnabled(false);
            }
        }

    }

    @Override
    public void onClick(View clickedView) {

        switch (clickedView.getId()) {

            case R.id.btn_planCancellationReasonDialogFragment_dismissDialog:
                dismiss();
                break;
            case R.id.btn_planCancellationReasonDialogFragment_cancelPlan:
                // "other" sends whatever was typed, which may be empty; a fixed reason sends a
                // fixed code together with the button's own label.
                if (mOtherReasonRadioButton.isChecked()) {

                    mOnDialogClickListener.onPlanCancellationReasonPicked("other", mOtherReasonEditText.getText().toString());

                    dismiss();

                } else {

                    // This path needs a checked fixed reason, since the group reports -1 when none
                    // is checked and findViewById returns null for that id.
                    RadioButton checkedRadioButton = (RadioButton) mRadioGroup.findViewById(mRadioGroup.getCheckedRadioButtonId());

                    // Each fixed reason maps to one code; an id matching none of them sends
                    // nothing and leaves the dialog open.
                    switch (checkedRadioButton.getId()) {

                        case R.id.rb_planCancellationReasonDialogFragment_notChallengingEnough:
                            mOnDialogClickListener.onPlanCancellationReasonPicked("too_easy", checkedRadioButton.getText().toString());
                            dismiss();
                            break;
                        case R.id.rb_planCancellationReasonDialogFragment_takesTooLong:
                            mOnDialogClickListener.onPlanCancellationReasonPicked("too_busy", checkedRadioButton.getText().toString());
                            dismiss();
                            break;
                        case R.id.rb_planCancellationReasonDialogFragment_bodyNotReady:
                            mOnDialogClickListener.onPlanCancellationReasonPicked("too_hard", checkedRadioButton.getText().toString());
                            dismiss();
                            break;
                        case R.id.rb_planCancellationReasonDialogFragment_goalChanged:
                            mOnDialogClickListener.onPlanCancellationReasonPicked("changed_goal", checkedRadioButton.getText().toString());
                            dismiss();
                            break;
                        default:
                            break;
                    }

                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onFocusChange(View viewHavingFocus, boolean hasFocus) {

        switch (viewHavingFocus.getId()) {

            case R.id.edttxt_planCancellationReasonDialogFragment_other:
                if (hasFocus) {
                    // Order matters: "other" is checked before clearCheck, so the group's -1
                    // callback sees it checked and keeps the button enabled. Checking it here also
                    // runs the CompoundButton handler below when it was not already checked.
                    mOtherReasonRadioButton.setChecked(true);
                    mRadioGroup.clearCheck();

                    mCancelPlanButton.setEnabled(true);
                } else {
                    // Focus leaving the field, for example after a fixed reason is picked, drops
                    // "other"; the button is disabled only if no fixed reason is checked either.
                    mOtherReasonRadioButton.setChecked(false);

                    if (mRadioGroup.getCheckedRadioButtonId() == -1) {
                        mCancelPlanButton.setEnabled(false);
                    }

                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

        switch (compoundButton.getId()) {

            case R.id.rb_planCancellationReasonDialogFragment_other:
                // Only make changes if isChecked is true,
                // since all the other radio buttons will be set to checked=false
                if (isChecked) {

                    // Unchecks every fixed reason so only one choice stands; the resulting -1
                    // callback leaves the button enabled because "other" is already checked.
                    mRadioGroup.clearCheck();

                    mCancelPlanButton.setEnabled(true);

                    // Moving focus here runs onFocusChange, which sets "other" checked again;
                    // setChecked notifies listeners only on a change, so this does not loop back
                    // here.
                    mOtherReasonEditText.requestFocus();
                    mInputMethodManager.showSoftInput(mOtherReasonEditText, 1);
                }
                break;
            default:
                break;
        }
    }

}
