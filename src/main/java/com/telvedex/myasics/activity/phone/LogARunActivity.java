package com.telvedex.myasics.activity.phone;

import android.os.Bundle;

import com.telvedex.myasics.R;
import com.telvedex.myasics.fragment.LogARunFragment;

/**
 * Hosts LogARunFragment, which reads this activity's intent extras (FROM_RUN_SCREEN, and for a run
 * from the run screen RUN_PROFILE, waypoints and laps) itself and finishes the activity when it is
 * done.
 */
public class LogARunActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_log_a_run);

		// After a restart the fragment manager brings the fragment back itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container_logARunActivity, new LogARunFragment())
					.commit();
		}
	}
}
