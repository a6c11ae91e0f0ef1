/*
 * Hosts the intro screen: it places a FragmentIntroBase in the container on first creation and
 * offers jumpToSignup for moving on to ActivitySign.
 */
package com.zallavex.structure.activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.telvedex.myasics.R;
import com.zallavex.structure.fragment.FragmentIntroBase;

public class ActivityIntro extends Activity {
	public static final String TAG = ActivityIntro.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);

		// After a recreation the fragment manager restores the intro fragment by itself, so adding
		// it again would stack a second copy.
		if (savedInstanceState == null) {
			showIntro();
		}
	}

	private void showIntro() {
		FragmentIntroBase fragIntro = new FragmentIntroBase();
		
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.container, fragIntro,
				"FRAGMENT_TAG_INTRO");
		transaction.commit();
	}

	public void jumpToSignup() {
		Intent intent = new Intent(this, ActivitySign.class);
		startActivity(intent);
		// Finishing takes the intro off the back stack, so pressing back from ActivitySign does
		// not return here.
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.scale_out);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_activity_intro, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// No menu item is handled here; every selection goes to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
