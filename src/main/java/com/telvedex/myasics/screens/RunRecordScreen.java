package com.telvedex.myasics.screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.wearable.view.DismissOverlayView;

import com.telvedex.myasics.R;
import com.telvedex.myasics.common.Constants;
import com.telvedex.myasics.fragments.RunRecordPage1Fragment;

/**
 * Hosts the first run-record page and listens for the timer broadcast while it exists.
 */
public class RunRecordScreen extends Activity {
    private Context context;
    private DismissOverlayView mDismissOverlay;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.run_record_slide);
        context = this;
        
        RunRecordPage1Fragment runRecordPage1 = new RunRecordPage1Fragment();
        // No tag and no back stack, so this fragment is the base page. A recreated screen gets
        // it back from the fragment manager.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().add(R.id.run_record_page_layout, runRecordPage1).commit(); //the first fragment no needs addToBackStack
        
        mDismissOverlay = (DismissOverlayView) findViewById(R.id.dismiss_overlay);
        
        IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.ACTION_GET_TIMER);
		// Registered in onCreate but unregistered in onStop, so after a restart without a new
		// onCreate it no longer receives broadcasts.
		registerReceiver(mMessageReceiver, intentFilter);
    }
    
    /** Receives the timer broadcast and reads its start time. **/
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() { 
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Constants.ACTION_GET_TIMER)) {
				// The start time is read but its value is discarded.
				intent.getStringExtra(Constants.START_TIME);
			}
		}
    };
    
    @Override
	protected void onStop() {
		super.onStop();
		// Unregistering a receiver that is not registered throws IllegalArgumentException, for
		// example on a second onStop. The catch lets that case pass silently.
		try {
			if (mMessageReceiver != null) {
				unregisterReceiver(mMessageReceiver);
			}
		} catch (IllegalArgumentException exception) {
		}
	}
    

}
