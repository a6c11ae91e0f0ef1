/*
 * Screen for editing the current plan. It inflates a fixed layout and shows an up arrow in the
 * action bar, and pressing that arrow simply finishes the activity.
 */
package com.telvedex.myasics.activity.phone;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.telvedex.myasics.R;

public class CurrentPlanEditActivity extends BaseActivity {   
	/**
	 * Result and request codes exposed for callers of this screen; this class itself reads
	 * neither.
	 */
	public final static int ACTIVITY_RESULT_CODE_PLAN_SAVED = 20;
    public final static int ACTIVITY_REQUEST_CODE_FINISH_ON_COMPLETION = 10;
    
    private ActionBar mActionBar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        configureActionBar();
        setContentView(R.layout.activity_current_plan_edit);
    }
    
    private void configureActionBar() {
        mActionBar = getSupportActionBar();
        
        mActionBar.setDisplayHomeAsUpEnabled(true);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
        // Up closes this screen and returns to whichever activity started it, not to a fixed
        // parent.
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        } 
    }        
}
