/*
 * Shows a preview of a new plan in a fragment and lets the user save it, edit it or discard it.
 * The plan state lives in the application-wide SharedWorker. Saving calls
 * sharedWorker.createPlan() behind a loading spinner. The outcome comes back as one of two local
 * broadcasts, handled by receivers registered in onCreate and unregistered in onDestroy. Before
 * the edit screen opens, copies of the preview plan and request model are taken; when that screen
 * returns RESULT_OK, the copies are written back into the shared worker and the fragment is
 * refreshed.
 */
package com.zallavex.structure.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.library.LoadingSpinnerManager;
import com.zallavex.structure.fragment.FragmentPreviewPlan;
import com.zallavex.structure.model.MAPlan;
import com.zallavex.structure.model.PlanRequestModel;
import com.zallavex.structure.model.SharedWorker;

public class ActivityPreviewPlan extends FragmentActivity {

	private SharedWorker sharedWorker;
	private FragmentPreviewPlan fragmentPreviewPlan;
	
	/**
	 * Request code passed to startActivityForResult in onEditPlan and matched in onActivityResult;
	 * results carrying any other code are ignored here.
	 */
	private final static int EDIT_PLAN_ACTIVITY_CODE                	= 10;
	
	/**
	 * Set only by backupCurrentPreviewPlan just before the edit screen opens and read by
	 * restorePreviewPlan, so both stay null until edit has been tapped once.
	 */
	private MAPlan backupPreviewPlan;
	private PlanRequestModel backupPlanRequestModel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The action bar feature must be requested before setContentView; hiding it afterwards
		// keeps getActionBar() non-null while showing no bar.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
        setContentView(R.layout.activity_preview_plan);

        // Taken from the application object, so every screen that reads sharedWorker sees the same
        // plan and account state.
        if (this.sharedWorker == null) {
        	if (this.sharedWorker == null)
        		this.sharedWorker = ((MAApplication)getApplicationContext()).sharedWorker;
        }
        
        registerReceivers();      
        attachPreviewPlanFragment();
	}

	@Override
    public void onDestroy() {
    	// Pairs with registerReceivers; a receiver left registered would keep delivering to this
    	// finished activity.
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(this.createPlanSucceedReceiver);
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(this.createPlanFailedReceiver);
    	
    	super.onDestroy();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // See which child activity is calling us back.
		super.onActivityResult(requestCode, resultCode, data);
		
	    if (requestCode == EDIT_PLAN_ACTIVITY_CODE) {
            if (resultCode == RESULT_OK) {
                // The shared state is restored first because the fragment reads it when it
                // reconfigures and refreshes.
                restorePreviewPlan();
            	if (fragmentPreviewPlan != null) {
            		fragmentPreviewPlan.configureSummarizeView();
            		fragmentPreviewPlan.refreshPreviewPlan();
            	}
            }
	    }
	}
	
	public void onNavLeft(View view) {
		onBackPressed();
	}
	
	private void closePage() {
		finish();
		// Plays the reverse of the slide used when screens are opened from here.
		this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
    public void onBackPressed() {		
		// Back never leaves at once: the "Yes, discard" button closes the page, while "No" has a
		// null listener and only dismisses the dialog.
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setMessage(getResources().getString(R.string.Do_you_want_to_cancel_creating_your_planx));
		
		dlg.setNegativeButton(getResources().getString(R.string.Yesx_discard), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface d, int which) {
		    	closePage();
		    }});
		
		dlg.setPositiveButton(getResources().getString(R.string.No), null);
		dlg.show();
    }
	
	private void attachPreviewPlanFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        fragmentPreviewPlan = new FragmentPreviewPlan();

        // replace removes any fragment already in content_container, so only one preview fragment
        // is shown.
        transaction.replace(R.id.content_container, fragmentPreviewPlan);
        transaction.commit();
    }
	
	// Receiver part
    private BroadcastReceiver terminatePlanSucceedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	sharedWorker.createPlan();
        }
    };
    
    private BroadcastReceiver terminatePlanFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	sharedWorker.createPlan();
        }
    };
	
    private BroadcastReceiver createPlanSucceedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
	        // On success the spinner closes, the saved request values are cleared, the event is
	        // tracked, two local notifications go out to other screens, and then the page closes.
	        LoadingSpinnerManager.sharedInstance().closeSpinner();
			sharedWorker.planRequestModel().clearSavedValues();
			AppsFlyerLib.trackEvent(getApplicationContext(), "Creating a Plan", null);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("kNotification_PlanUpdated"));
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("kNotification_TriggerSharePlan"));
			closePage();
        }
    };
    
    private BroadcastReceiver createPlanFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
	        LoadingSpinnerManager.sharedInstance().closeSpinner();
        	// On failure the page stays open with the spinner closed, so the user can tap save
        	// again.
        	Toast.makeText(ActivityPreviewPlan.this, "Failed to create plan, Please try again", Toast.LENGTH_LONG).show();
        }
    };
    
    private void registerReceivers() {
    	LocalBroadcastManager.getInstance(this).registerReceiver(this.createPlanSucceedReceiver, new IntentFilter("kNotification_createPlanDidFinish"));
    	LocalBroadcastManager.getInstance(this).registerReceiver(this.createPlanFailedReceiver, new IntentFilter("kErrorNotification_createPlan"));
    }
    
    public void onSavePlan(View view) {
    	// A null or empty auth token stops plan creation; only a non-empty token reaches
    	// createPlan.
    	if(this.sharedWorker.account.authToken == null || this.sharedWorker.account.authToken.length() == 0) {
    		Toast.makeText(this, "Todo : Show sign in flow here.", Toast.LENGTH_LONG).show();
    	} else {
    		createPlan();
    	}
    }
    
    private void createPlan() {
    	// This spinner is closed only by one of the two create-plan receivers; if neither
    	// broadcast arrives, it stays up.
    	LoadingSpinnerManager.sharedInstance().showSpinner(this);
    	sharedWorker.createPlan();
    }
    
    public void onEditPlan(View view) {
	    Intent intent = new Intent(this, ActivityEditPlan.class);
		this.backupCurrentPreviewPlan();
	    startActivityForResult(intent, EDIT_PLAN_ACTIVITY_CODE);
	    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
	
    private void backupCurrentPreviewPlan() {		
		// New objects are built from the current shared ones, so the backups are never the same
		// instances the edit screen works on.
		this.backupPreviewPlan = new MAPlan(this.sharedWorker.previewPlan);
		this.backupPlanRequestModel = new PlanRequestModel(this.sharedWorker.planRequestModel());
	}
	
	private void restorePreviewPlan() {
		this.sharedWorker.planRequestModel().copyFromPlanRequestModel(this.backupPlanRequestModel);
		// A new MAPlan is built from the backup, so the shared worker never holds the backup
		// instance itself and a second edit can restore again.
		this.sharedWorker.previewPlan = new MAPlan(this.backupPreviewPlan);
	}
}
