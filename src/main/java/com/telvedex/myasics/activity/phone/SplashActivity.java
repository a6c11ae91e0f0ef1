package com.telvedex.myasics.activity.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.telvedex.myasics.R;
import com.telvedex.myasics.utils.Utility;

public class SplashActivity extends BaseActivity {
	
	private static final String LOG_TAG = SplashActivity.class.getSimpleName(); /** Logger tag for this class. */
	
	private Context mContext;
	private SplashHandler mSplashHandler;
	private static int SPLASH_DURATION_MILLISECONDS = 2000;			/** <b>int</b><br>-The time the splashscreen should spend before closing. */
	private Message mMessage; 	/** Message to be sent to the handler. */
	private Intent mHomeIntent; /** Intent associated with the home screen.*/
	private static final int SPLASHSCREEN_MESSAGE_ENDSPLASH = 1;	/** Message type for initiating the home screen. */
	
	/**
	 * {@inheritDoc}
	 */
	 @Override
     public void onCreate(Bundle savedInstanceState) {

			// The theme and window feature are applied before the content view is set, because
			// requestWindowFeature must be called before setContentView.
			setTheme(R.style.Theme_Sherlock_NoActionBar);
			
	        super.onCreate(savedInstanceState);
	        mContext = this;
	        
	        requestWindowFeature(Window.FEATURE_NO_TITLE);

	        setContentView(R.layout.activity_splash);
	        
	        mSplashHandler = new SplashHandler();
	        mHomeIntent = new Intent(this, HomeActivity.class);

	 }
	 
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Removing the pending message stops the home screen from opening while the splash is in
		// the background; onResume posts a new one.
		mSplashHandler.removeMessages(SPLASHSCREEN_MESSAGE_ENDSPLASH);
	}
	 
	 /**
		 * {@inheritDoc}
		 */
		@Override
		protected void onResume() {
			super.onResume();
			
	        // When the service is already running, the splash delay is skipped and the home screen
	        // opens at once.
	        if (Utility.isMyServiceRunning(this) == true){
	        		startActivity(mHomeIntent);
	    			finish();
	        } else {
	        		mMessage = new Message();
	        		mMessage.what = SPLASHSCREEN_MESSAGE_ENDSPLASH;
	        		// Each resume posts a fresh message, so the full 2000 ms delay restarts after
	        		// every pause.
	        		mSplashHandler.sendMessageDelayed(mMessage, SPLASH_DURATION_MILLISECONDS);
	        }
		}
	 
	 
	// Handler that switches to the home screen when it receives the delayed message sent from onResume.
	private class SplashHandler extends Handler{
		
		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			
		    // Messages with any other value are ignored.
		    switch(msg.what)
	        {
	        case SPLASHSCREEN_MESSAGE_ENDSPLASH:
					startActivity(mHomeIntent);
					finish();
	        	break;
	        }
		}
	}
}
