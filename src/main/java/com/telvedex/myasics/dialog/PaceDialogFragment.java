/*
 * Shows a read-only dialog with one or two pace readouts for a plan profile that is passed in as a
 * serialized argument. newInstance packs the profile into the arguments. onAttach keeps the
 * activity's base context, and onCreate reads the profile and resolves the label strings and the
 * slowest/fastest bound strings through that context. onCreateView then fills the title, the pace
 * texts and the disabled seek bars from the profile's comma-separated pace list. The dismiss
 * button closes the dialog through onClick.
 */
package com.telvedex.myasics.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.telvedex.data.objects.PreviewPlanProfile;
import com.telvedex.myasics.R;
import com.telvedex.myasics.utils.Constants;
import com.telvedex.myasics.utils.Utility;
import com.telvedex.myasics.view.StyleableButton;
import com.telvedex.myasics.view.StyleableTextView;

public class PaceDialogFragment extends SherlockDialogFragment implements View.OnClickListener {

    private static final String LOG_TAG = PaceDialogFragment.class.getSimpleName();

    /**
     * Argument key under which newInstance stores the profile and onCreate reads it back.
     */
    public static final String BUNDLE_KEY_PLAN_PROFILE = "BUNDLE_KEY_PLAN_PROFILE";

    /**
     * Set in onAttach and read in onCreate and onCreateView; the framework calls onAttach before
     * onCreate, so it is already non-null in both.
     */
    private Context mContext;

    private View mRootView;

    private PreviewPlanProfile mPlanProfile;

    /**
     * Pretty strings for Constants.PACE_SLOWEST, shown as each bar's minimum label, and
     * Constants.PACE_FASTEST, shown as its maximum label; both are built once in onCreate and
     * shared by the two pace rows.
     */
    private String mMaximumPaceString;
    private String mMinimumPaceString;
    private String mPaceString;
    /**
     * Row labels used when two rows are shown; mPaceString is the label for a lone pace.
     */
    private String mPace1String;
    private String mPace2String;

    // Layout widgets
    private LinearLayout mPace1Container;
    private StyleableTextView mPace1Label;
    private StyleableTextView mPace1Text;
    private StyleableTextView mMinimumPace1Text;
    private StyleableTextView mMaximumPace1Text;
    private SeekBar mPace1Seekbar;

    private LinearLayout mPace2Container;
    private StyleableTextView mPace2Label;
    private StyleableTextView mPace2Text;
    private StyleableTextView mMinimumPace2Text;
    private StyleableTextView mMaximumPace2Text;
    private SeekBar mPace2Seekbar;

    private StyleableTextView mTitleText;
    private StyleableButton mDismissButton;

    public PaceDialogFragment() {
    }

    /**
     * Use this method to instantiate this dialog.
     *
     * @param planProfile
     *            The plan profile from which to get the pace value(s).
     */
    public static PaceDialogFragment newInstance(PreviewPlanProfile planProfile) {
        PaceDialogFragment paceDialogFragment = new PaceDialogFragment();

        Bundle bundle = new Bundle();
        // Stored as Serializable so the profile travels in the arguments bundle, which the
        // framework keeps when it re-creates the fragment.
        bundle.putSerializable(BUNDLE_KEY_PLAN_PROFILE, planProfile);

        paceDialogFragment.setArguments(bundle);
        return paceDialogFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mContext = activity.getBaseContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.Holo_Theme_Dialog_Light);

        // Without this key mPlanProfile stays null, and onCreateView then leaves the layout's
        // default title and texts in place.
        if (getArguments().containsKey(PaceDialogFragment.BUNDLE_KEY_PLAN_PROFILE)) {
            mPlanProfile = (PreviewPlanProfile) getArguments().getSerializable(PaceDialogFragment.BUNDLE_KEY_PLAN_PROFILE);
        }

        // Retrieve some strings
        mPaceString = mContext.getString(R.string.txt_paceDialog_pace_label);
        mPace1String = mContext.getString(R.string.txt_paceDialog_pace1_label);
        mPace2String = mContext.getString(R.string.txt_paceDialog_pace2_label);

        mMinimumPaceString = Utility.convertPaceToPrettyString(mContext, Constants.PACE_SLOWEST);
        mMaximumPaceString = Utility.convertPaceToPrettyString(mContext, Constants.PACE_FASTEST);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment adds the returned view to its window
        // itself.
        mRootView = inflater.inflate(R.layout.dialogfragment_pace, container, false);

        // Extract the widgets
        mTitleText = (StyleableTextView) mRootView.findViewById(R.id.txt_paceDialog_title);
        mPace1Container = (LinearLayout) mRootView.findViewById(R.id.container_paceDialog_pace1);
        mPace2Container = (LinearLayout) mRootView.findViewById(R.id.container_paceDialog_pace2);
        mPace1Seekbar = (SeekBar) mPace1Container.findViewById(R.id.seekbar_paceDialog_pace1);
        mPace2Seekbar = (SeekBar) mPace2Container.findViewById(R.id.seekbar_paceDialog_pace2);
        mPace1Label = (StyleableTextView) mPace1Container.findViewById(R.id.txt_paceDialog_pace1_label);
        mPace2Label = (StyleableTextView) mPace2Container.findViewById(R.id.txt_paceDialog_pace2_label);
        mPace1Text = (StyleableTextView) mPace1Container.findViewById(R.id.txt_paceDialog_pace1_value);
        mPace2Text = (StyleableTextView) mPace2Container.findViewById(R.id.txt_paceDialog_pace2_value);
        mMinimumPace1Text = (StyleableTextView) mPace1Container.findViewById(R.id.txt_paceDialog_pace1_minLabel);
        mMinimumPace2Text = (StyleableTextView) mPace2Container.findViewById(R.id.txt_paceDialog_pace2_minLabel);
        mMaximumPace1Text = (StyleableTextView) mPace1Container.findViewById(R.id.txt_paceDialog_pace1_maxLabel);
        mMaximumPace2Text = (StyleableTextView) mPace2Container.findViewById(R.id.txt_paceDialog_pace2_maxLabel);
        mDismissButton = (StyleableButton) mRootView.findViewById(R.id.btn_paceDialog_dismiss);

        // Both bars use a 0 to 100 scale, and setProgress clamps any value outside it to the
        // nearer end, so each convertPaceToPercentage result is drawn against this range.
        mPace1Seekbar.setMax(100);
        mPace2Seekbar.setMax(100);

        mMinimumPace1Text.setText(mMinimumPaceString);
        mMinimumPace2Text.setText(mMinimumPaceString);

        mMaximumPace1Text.setText(mMaximumPaceString);
        mMaximumPace2Text.setText(mMaximumPaceString);

        mDismissButton.setOnClickListener(this);

        // A null profile or a distance of exactly 0.0 skips all filling, leaving both rows visible
        // with their layout defaults.
        if (mPlanProfile != null && mPlanProfile.getDistance() != 0.0) {
            // The title is the distance in the user's preferred units followed directly by the
            // trimmed message name of the phase looked up from the menu code; no separator is
            // added here.
            mTitleText.setText(Utility.convertMetersToPreferredUnitsPrettyString(mContext, mPlanProfile.getDistance()) + Utility.getPreviewPhase(mContext, mPlanProfile.getMenuCode()).getMessageName().trim());

            // Every part must parse with Double.valueOf or a NumberFormatException is thrown, and
            // a null pace string throws NullPointerException; the part count picks the layout, and
            // counts other than 1, 2 or 4 (such as 3) leave the texts and bars unset.
            String[] paces = mPlanProfile.getPaces().split(",");

            // A single pace takes the generic label and the second row is hidden entirely.
            if (paces.length == 1) {

                mPace1Label.setText(mPaceString);
                mPace1Text.setText(Utility.convertPaceToPrettyString(mContext, Double.valueOf(paces[0])));
                mPace1Seekbar.setProgress(Utility.convertPaceToPercentage(Double.valueOf(paces[0])));

                mPace2Container.setVisibility(View.GONE);

            } else if (paces.length == 2) {

                // Two paces each fill their own row unchanged.
                mPace1Label.setText(mPace1String);

                mPace2Label.setText(mPace2String);

                mPace1Text.setText(Utility.convertPaceToPrettyString(mContext, Double.valueOf(paces[0])));
                mPace1Seekbar.setProgress(Utility.convertPaceToPercentage(Double.valueOf(paces[0])));

                mPace2Text.setText(Utility.convertPaceToPrettyString(mContext, Double.valueOf(paces[1])));
                mPace2Seekbar.setProgress(Utility.convertPaceToPercentage(Double.valueOf(paces[1])));

            } else if (paces.length == 4) {

                mPace1Label.setText(mPace1String);

                mPace2Label.setText(mPace2String);

                // Four values form two ranges and each row shows its midpoint, e.g.
                // "300,320,280,300" gives (300+320)/2 = 310 for row 1 and (280+300)/2 = 290 for
                // row 2.
                double pace1Average = ((Double.valueOf(paces[0]) + Double.valueOf(paces[1])) / 2);
                double pace2Average = ((Double.valueOf(paces[2]) + Double.valueOf(paces[3])) / 2);

                mPace1Text.setText(Utility.convertPaceToPrettyString(mContext, pace1Average));
                mPace1Seekbar.setProgress(Utility.convertPaceToPercentage(pace1Average));

                mPace2Text.setText(Utility.convertPaceToPrettyString(mContext, pace2Average));
                mPace2Seekbar.setProgress(Utility.convertPaceToPercentage(pace2Average));

            }

        }

        // Disabled on every path, so the bars only display the value and cannot be dragged.
        mPace1Seekbar.setEnabled(false);
        mPace2Seekbar.setEnabled(false);

        return mRootView;
    }

    @Override
    public void onClick(View clickedView) {

        // Only the dismiss button registers this listener; any other id falls through and is
        // ignored.
        switch (clickedView.getId()) {

            case R.id.btn_paceDialog_dismiss:
                dismiss();
                break;
            default:
                break;
        }

    }

}
