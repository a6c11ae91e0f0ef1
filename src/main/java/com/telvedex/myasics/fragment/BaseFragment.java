/*
 * Supplies a base fragment that keeps one dialog on screen at a time and records screen views with
 * Localytics. onAttach caches the host activity and its support FragmentManager, and every show
 * method needs that manager; without it, the show methods only log an error. Each show method
 * first removes any fragment tagged DIALOG_TAG, then adds the new dialog under the same tag, so a
 * second call replaces the first dialog rather than stacking it. Most dialogs get this fragment as
 * their listener, so their results arrive in the callback methods at the bottom, which are empty
 * here except onLogRunRadioClicked.
 */
package com.telvedex.myasics.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.obvavik.utils.ApplicoLogger;
import com.telvedex.data.objects.PreviewPlanProfile;
import com.telvedex.myasics.activity.phone.HomeActivity;
import com.telvedex.myasics.activity.phone.LogARestActivity;
import com.telvedex.myasics.activity.phone.LogARunActivity;
import com.telvedex.myasics.dialog.DatePickerDialogFragment;
import com.telvedex.myasics.dialog.DialogListener;
import com.telvedex.myasics.dialog.DistancePickerDialogFragment;
import com.telvedex.myasics.dialog.LogARestDialogFragment;
import com.telvedex.myasics.dialog.LogARunDialogFragment;
import com.telvedex.myasics.dialog.PaceDialogFragment;
import com.telvedex.myasics.dialog.ResetPasswordDialogFragment;
import com.telvedex.myasics.dialog.SingleButtonAlertDialogFragment;
import com.telvedex.myasics.dialog.TimePickerDialogFragment;
import com.telvedex.myasics.dialog.TwoButtonAlertDialogFragment;
import com.telvedex.myasics.utils.Utility.DIALOG_LOG_REST_TYPE;
import com.telvedex.myasics.utils.Utility.DIALOG_LOG_RUN_TYPE;
import com.telvedex.myasics.utils.Utility.DIALOG_TYPE;
import com.localytics.android.LocalyticsSession;

public class BaseFragment extends SherlockFragment implements DialogListener {
	/**
	 * Set only in onAttach from the host activity; it stays null if the host is not a
	 * SherlockFragmentActivity, which turns every show method into a logged no-op.
	 */
	private                 FragmentManager             mFragmentManager;
	/**
	 * Each method overwrites this with a fresh transaction, since a transaction can be committed
	 * only once.
	 */
	private                 FragmentTransaction         mFragmentTransaction;

	protected               SherlockFragmentActivity    mParentActivity;

	/**
	 * Screen name sent to Localytics; while it is null, onResume and onPause neither open, close
	 * nor upload the session.
	 */
	protected               String                      mAnalyticsTag       = null;
	private                 LocalyticsSession           mLocalyticsSession;

    private final static    String                      LOG_TAG             = BaseFragment.class.getSimpleName();
    /**
     * One tag shared by all dialogs, which is how removePreviousDialog finds whichever dialog is
     * currently shown.
     */
    private static final    String                      DIALOG_TAG          = "DIALOG_TAG";

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A failed cast is logged rather than thrown, leaving mParentActivity null, so the branch
        // below logs again and the fragment manager stays unset.
        try {
            mParentActivity = (SherlockFragmentActivity) activity;
        } catch (ClassCastException e) {
            ApplicoLogger.e(LOG_TAG, "Parent activity must extend SherlockFragmentActivity");
        }

        if (mParentActivity != null) {
        	mFragmentManager = mParentActivity.getSupportFragmentManager();
        } else {
        	ApplicoLogger.e(LOG_TAG, "Parent activity is NULL");
        }
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // onAttach runs before onCreate in the fragment lifecycle, so mParentActivity is already
        // the host here, or null if the cast failed.
        super.onCreate(savedInstanceState);
        
        // Localytics analytics
        mLocalyticsSession = new LocalyticsSession(mParentActivity, "YOUR_LOCALYTICS_APP_KEY"); 
    }
    
    public void onResume() {
    	super.onResume();
    	// open and tagScreen run only with a tag set, and onPause checks the same field, so opens
    	// and closes stay paired as long as the tag is not changed between resume and pause.
    	if (mAnalyticsTag != null) {
    		ApplicoLogger.d(LOG_TAG, "Localytics Tag = " + mAnalyticsTag);
    		mLocalyticsSession.open();
    		mLocalyticsSession.tagScreen(mAnalyticsTag);
    	} else {
    		ApplicoLogger.w(LOG_TAG, "Localytics Tag is NULL");
    	}
    }
    
    public void onPause() {
    	super.onPause();
    	if (mAnalyticsTag != null) {
    		ApplicoLogger.d(LOG_TAG, "Uploading analytics");
    		// Mirrors onResume: only a tagged screen closes and uploads the session it opened.
    		mLocalyticsSession.close();
    		mLocalyticsSession.upload();
    	}
    }
	
	public void removePreviousDialog() {
		if (mFragmentManager != null) {
    		// The removal is committed in its own transaction even when nothing was found;
    		// transactions apply in commit order, so the dialog added by the caller next is added
    		// only after this one is removed.
    		mFragmentTransaction = mFragmentManager.beginTransaction();

    		Fragment previousDialog = mFragmentManager.findFragmentByTag(DIALOG_TAG);
    		if (previousDialog != null) { 
    			ApplicoLogger.d(LOG_TAG, "removePreviousDialog(): Previous dialog fragment found, removing");
    			mFragmentTransaction.remove(previousDialog);
    		} else {
    			ApplicoLogger.d(LOG_TAG, "removePreviousDialog(): No previous dialog fragment found");
    		}
    		mFragmentTransaction.commit();
    	} else {
    		ApplicoLogger.e(LOG_TAG, "removePreviousDialog(): Fragment Manager is NULL");
    	}
	}
	
    /**
     * The parameters take the negative label before the positive one, while newInstance receives
     * the positive label first.
     */
    public void showTwoButtonAlertDialog(String title, String message, String negativeButtonLabel, String positiveButtonLabel, final DIALOG_TYPE dialogType) {
    	removePreviousDialog();
    	
    	if (mFragmentManager!= null) {
    		mFragmentTransaction = mFragmentManager.beginTransaction();

    		TwoButtonAlertDialogFragment twoButtonAlertDialogFragment = TwoButtonAlertDialogFragment.newInstance(title, message, positiveButtonLabel, negativeButtonLabel, dialogType);
            // show adds the dialog under DIALOG_TAG and commits the transaction; the listener is
            // then set on the same instance, so button clicks report to onDialogButtonClicked in
            // this fragment.
            twoButtonAlertDialogFragment.show(mFragmentTransaction, DIALOG_TAG);
            twoButtonAlertDialogFragment.setOnDialogClickListener(this);
    	} else {
    		ApplicoLogger.e(LOG_TAG, "showTwoButtonAlertDialog(): Fragment Manager is NULL");
    	}
    }

    /**
     * Resource-id variant: each id is resolved with getString before the same flow as the String
     * overload, so an unknown id throws Resources.NotFoundException instead of being logged.
     */
    public void showTwoButtonAlertDialog(int titleResId, int messageResId, int negativeButtonResId, int positiveButtonResId, final DIALOG_TYPE dialogType) {
    	removePreviousDialog();
    	
    	if (mFragmentManager!= null) {
    		mFragmentTransaction = mFragmentManager.beginTransaction();

    		TwoButtonAlertDialogFragment twoButtonAlertDialogFragment = TwoButtonAlertDialogFragment.newInstance(getString(titleResId), getString(messageResId), getString(positiveButtonResId), getString(negativeButtonResId), dialogType);
            twoButtonAlertDialogFragment.show(mFragmentTransaction, DIALOG_TAG);
            twoButtonAlertDialogFragment.setOnDialogClickListener(this);
    	} else {
    		ApplicoLogger.e(LOG_TAG, "showTwoButtonAlertDialog(): Fragment Manager is NULL");
    	}
    }

    public void showSingleButtonAlertDialog(String title, String message, String buttonLabel, final DIALOG_TYPE dialogType) {
    	removePreviousDialog();
    	
    	if (mFragmentManager!= null) {
    		mFragmentTransaction = mFragmentManager.beginTransaction();

    		SingleButtonAlertDialogFragment twoButtonAlertDialogFragment = SingleButtonAlertDialogFragment.newInstance(title, message, buttonLabel, dialogType);
            twoButtonAlertDialogFragment.show(mFragmentTransaction, DIALOG_TAG);
            twoButtonAlertDialogFragment.setOnDialogClickListener(this);
    	} else {
    		ApplicoLogger.e(LOG_TAG, "showSingleButtonAlertDialog(): Fragment Manager is NULL");
    	}
    }

    /**
     * Same flow as the String version, with each resource id resolved through getString first.
     */
    public void showSingleButtonAlertDialog(int titleResId, int messageResId, int buttonResId, final DIALOG_TYPE dialogType) {
    	removePreviousDialog();
    	
    	if (mFragmentManager!= null) {
    		mFragmentTransaction = mFragmentManager.beginTransaction();

    		SingleButtonAlertDialogFragment twoButtonAlertDialogFragment = SingleButtonAlertDialogFragment.newInstance(getString(titleResId), getString(messageResId), getString(buttonResId), dialogType);
            twoButtonAlertDialogFragment.show(mFragmentTransaction, DIALOG_TAG);
            twoButtonAlertDialogFragment.setOnDialogClickListener(this);
    	} else {
    		ApplicoLogger.e(LOG_TAG, "showSingleButtonAlertDialog(): Fragment Manager is NULL");
    	}
    }

	public void showLogRunDialog() {
		removePreviousDialog();
    	
    	if (mFragmentManager!= null) {
    		mFragmentTransaction = mFragmentManager.beginTransaction();

    		// The dialog type is fixed to LOG_A_RUN, and the user's choice comes back through
    		// onLogRunRadioClicked.
    		LogARunDialogFragment logARunDialogFragment = LogARunDialogFragment.newInstance(DIALOG_TYPE.LOG_A_RUN);
        	logARunDialogFragment.show(mFragmentTransaction, DIALOG_TAG);
        	logARunDialogFragment.setOnDialogClickListener(this);
    	} else {
    		ApplicoLogger.e(LOG_TAG, "showLogRunDialog(): Fragment Manager is NULL");
    	}
	}
	
	public void showLogRestDialog(int defaultSelection) {
		removePreviousDialog();
    	
    	if (mFragmentManager!= null) {
    		mFragmentTransaction = mFragmentManager.beginTransaction();

    		// defaultSelection is handed to the dialog as is; no range check happens here.
    		LogARestDialogFragment logARestDialogFragment = LogARestDialogFragment.newInstance(DIALOG_TYPE.LOG_REST_REASON, defaultSelection);
        	logARestDialogFragment.show(mFragmentTransaction, DIALOG_TAG);
        	logARestDialogFragment.setOnDialogClickListener(this);
    	} else {
    		ApplicoLogger.e(LOG_TAG, "showLogRestDialog(): Fragment Manager is NULL");
    	}
	}
	
	public void showDatePickerDialog(final DIALOG_TYPE dialogType, int defaultMonth, int defaultDay, int defaultYear) {
		removePreviousDialog();
    	
    	if (mFragmentManager!= null) {
    		mFragmentTransaction = mFragmentManager.beginTransaction();

    		// Month, day and year are passed on in that order with no validation.
    		DatePickerDialogFragment datePickerDialogFragment = DatePickerDialogFragment.newInstance(dialogType, defaultMonth, defaultDay, defaultYear);
    		datePickerDialogFragment.show(mFragmentTransaction, DIALOG_TAG);
    		datePickerDialogFragment.setOnDialogClickListener(this);
    	} else {
    		ApplicoLogger.e(LOG_TAG, "showDatePickerDialog(): Fragment Manager is NULL");
    	}
	}
	
	public void showDistancePickerDialog(final DIALOG_TYPE dialogType, String defaultValue) {
		removePreviousDialog();
    	
    	if (mFragmentManager!= null) {
    		mFragmentTransaction = mFragmentManager.beginTransaction();

    		DistancePickerDialogFragment distancePickerDialogFragment = DistancePickerDialogFragment.newInstance(dialogType, defaultValue);
    		distancePickerDialogFragment.show(mFragmentTransaction, DIALOG_TAG);
    		distancePickerDialogFragment.setOnDialogClickListener(this);
    	} else {
    		ApplicoLogger.e(LOG_TAG, "showDistancePickerDialog(): Fragment Manager is NULL");
    	}
	}
	
	public void showTimePickerDialog(final DIALOG_TYPE dialogType, String defaultValue) {
		removePreviousDialog();
    	
    	if (mFragmentManager!= null) {
    		mFragmentTransaction = mFragmentManager.beginTransaction();

    		TimePickerDialogFragment timePickerDialogFragment = TimePickerDialogFragment.newInstance(dialogType, defaultValue);
    		timePickerDialogFragment.show(mFragmentTransaction, DIALOG_TAG);
    		timePickerDialogFragment.setOnDialogClickListener(this);
    	} else {
    		ApplicoLogger.e(LOG_TAG, "showTimePickerDialog(): Fragment Manager is NULL");
    	}
	}
	
	public void showResetPasswordDialog(String emailAddress) {
		removePreviousDialog();
    	
    	if (mFragmentManager!= null) {
    		mFragmentTransaction = mFragmentManager.beginTransaction();

    		// No listener is attached, so this dialog never calls back into this fragment.
    		DialogFragment resetPasswordDialogFragment = ResetPasswordDialogFragment.newInstance(emailAddress);
    		resetPasswordDialogFragment.show(mFragmentTransaction, DIALOG_TAG);
    	} else {
    		ApplicoLogger.e(LOG_TAG, "showResetPasswordDialog(): Fragment Manager is NULL");
    	}
	}
	
	public void showPaceDialog (PreviewPlanProfile planProfile) {
		// A null profile returns without removing the dialog already shown and without logging.
		if (planProfile != null) {
			removePreviousDialog();
	    	
	    	if (mFragmentManager!= null) {
	    		mFragmentTransaction = mFragmentManager.beginTransaction();

	    		// As with the reset-password dialog, no listener is attached here.
	    		DialogFragment paceDialogFragment = PaceDialogFragment.newInstance(planProfile);
	    		paceDialogFragment.show(mFragmentTransaction, DIALOG_TAG);
	    	} else {
	    		ApplicoLogger.e(LOG_TAG, "showResetPasswordDialog(): Fragment Manager is NULL");
	    	}
		}
	}

	/**
	 * Empty defaults: the pickers shown above report to these methods, so a subclass overrides the
	 * one for its dialog type to receive values.
	 */
	@Override
	public void onNumberPicked(String number, DIALOG_TYPE whichDialog) {
		
	}

	@Override
	public void onDialogButtonClicked(int whichButton, DIALOG_TYPE dialogType) {
	}
	
	@Override
	public void onCancel(DIALOG_TYPE dialogType) {
	}

	@Override
	public void onLogRunRadioClicked(DIALOG_LOG_RUN_TYPE runType) {
		// NOW switches the host's action-bar navigation to item 0 only when the host is
		// HomeActivity, while MANUAL and REST each open a full activity; a null runType throws
		// NullPointerException at the switch.
		switch (runType) {
			case NOW:
				if (mParentActivity instanceof HomeActivity) {
					mParentActivity.getSupportActionBar().setSelectedNavigationItem(0);
				} else {
					ApplicoLogger.w(LOG_TAG, "Parent Activity is not HomeActivity");
				}
				break;
			case MANUAL:
				Intent nextIntent = new Intent(getSherlockActivity(), LogARunActivity.class);
				nextIntent.putExtra("FROM_RUN_SCREEN", false);
		        // Started through the activity, not the fragment, so the result with request code
		        // 0 arrives in the activity's onActivityResult.
		        getSherlockActivity().startActivityForResult(nextIntent, 0);
		        
				break;
			case REST:
				Intent nextIntentRest = new Intent(getSherlockActivity(), LogARestActivity.class);
				// Uses the same request code 0 as MANUAL, so the two results cannot be told apart
				// by request code alone.
				getSherlockActivity().startActivityForResult(nextIntentRest, 0);
				break;
		}
	}
	
	/**
	 * Left empty here; a subclass overrides it to act on the chosen rest type.
	 */
	@Override
	public void onLogRestRadioClicked(DIALOG_LOG_REST_TYPE restType) {
		
	}
	
	@Override
	public void onPlanCancellationReasonPicked (String selectedReasonValue, String selectedReasonExpanded) {
		
	}
}
