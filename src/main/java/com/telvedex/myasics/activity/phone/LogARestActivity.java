package com.telvedex.myasics.activity.phone;

import android.os.Bundle;

import com.telvedex.myasics.R;
import com.telvedex.myasics.fragment.LogARestFragment;

/**
 * Hosts LogARestFragment, which sets up the action bar itself and finishes the activity when it
 * is done.
 */
public class LogARestActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_log_a_rest);

		// After a restart the fragment manager brings the fragment back itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container_logARestActivity, new LogARestFragment())
					.commit();
		}
	}
}
