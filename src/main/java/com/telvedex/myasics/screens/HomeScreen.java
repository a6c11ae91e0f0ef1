/*
 * Hosts the watch's home view. It keeps a Wearable data connection to the phone, turns each
 * "/wear" data item into a fresh SharedData snapshot, and shows one of four fragments in a single
 * container according to that snapshot. Data arrives two ways: reloadData pulls the stored items
 * once at creation, and onDataChanged receives later pushes while the listener is registered. Both
 * paths call loadDataItem and then updateView, so the shown screen follows the last loaded
 * snapshot. The listener is added in onConnected and removed in onPause, which also disconnects;
 * onResume reconnects.
 */
package com.telvedex.myasics.screens;

import android.app.Fragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;
import android.widget.FrameLayout;

import com.telvedex.myasics.R;
import com.telvedex.myasics.common.Constants;
import com.telvedex.myasics.fragments.NoPlanFragment;
import com.telvedex.myasics.fragments.PlanHomeFragment;
import com.telvedex.myasics.fragments.RunRecordPage1Fragment;
import com.telvedex.myasics.fragments.SummaryFragment;
import com.telvedex.myasics.model.SharedData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

public class HomeScreen extends WearableActivity implements
		DataApi.DataListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private Context context;
	private FrameLayout frameLayout;
	/**
	 * doesFragmentExist scans exactly these tags, so a screen fragment added under any other tag
	 * would not be seen by the add-or-replace logic in the show methods.
	 */
	private String[] fragmentTags = { "NoPlanFragment", "PlanHomeFragment",
			"RunRecordPage1Fragment", "SummaryFragment" };
	GoogleApiClient mGoogleApiClient;
	public static final String TAG = "HomeScreen";
	/**
	 * Null until the first "/wear" item is loaded. Each load swaps in a new object instead of
	 * updating this one's fields.
	 */
	public SharedData sharedData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAmbientEnabled();
		setContentView(R.layout.home_activity);
		context = this;

		frameLayout = (FrameLayout) this.findViewById(R.id.home_activity_layout);
		mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API)
				.addConnectionCallbacks(this).addOnConnectionFailedListener(this)
				.build();
		mGoogleApiClient.connect();
		// sharedData is still null at this point, so this first call shows the no-plan screen
		// until phone data arrives.
		updateView();
		// Fetches the stored data items asynchronously, and the callback updates the screen once
		// they come back.
		reloadData();

		// The trigger extra names the notification that launched this screen. No extra, or any
		// other value, leaves notifications untouched.
		String trigger = getIntent().getStringExtra("trigger");
		if (trigger != null) {
			if (trigger.equals("paceNotification")) {
				dismissPaceNotification();
			} else if (trigger.equals("goalNotification")) {
				dismissGoalNotification();
			}
		}
	}

	/**
	 * The ambient callbacks only call through to the superclass and log; setAmbientEnabled in
	 * onCreate is what makes them fire.
	 */
	@Override
	public void onEnterAmbient(Bundle ambientDetails) {
		super.onEnterAmbient(ambientDetails);
		Log.d(TAG, "onEnterAmbient");
	}

	@Override
	public void onExitAmbient() {
		super.onExitAmbient();
		Log.d(TAG, "onExitAmbient");
	}

	@Override
	public void onUpdateAmbient() {
		super.onUpdateAmbient();
		Log.d(TAG, "onUpdateAmbient");
	}

	/**
	 * Cancels the pace notification by its id on this device, then runs
	 * DismissNotificationCommand.
	 */
	private void dismissPaceNotification() {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
				.cancel(Constants.PACE_NOTIFICATION_ID);
		new DismissNotificationCommand(this).execute();
	}

	/**
	 * Same steps as dismissPaceNotification, using the goal notification's id.
	 */
	private void dismissGoalNotification() {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
				.cancel(Constants.GOAL_NOTIFICATION_ID);
		new DismissNotificationCommand(this).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reconnects after onPause disconnected. The data listener itself is re-added only in
		// onConnected.
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnected(Bundle arg0) {
		// This is the only place the listener is registered, so pushes are heard only while
		// connected. Stored items are read through reloadData, which runs only at creation.
		Wearable.DataApi.addListener(mGoogleApiClient, this);

	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removing the listener together with disconnecting keeps onDataChanged from firing while
		// the screen is paused.
		Wearable.DataApi.removeListener(mGoogleApiClient, this);
		mGoogleApiClient.disconnect();
	}

	private void reloadData() {
		PendingResult<DataItemBuffer> results = Wearable.DataApi
				.getDataItems(mGoogleApiClient);
		results.setResultCallback(new ResultCallback<DataItemBuffer>() {
			@Override
			public void onResult(DataItemBuffer dataItems) {
				// updateView runs after every item, not once at the end, so with several items the
				// screen may pass through each item's state. Items on other paths leave sharedData
				// unchanged.
				for (DataItem dataItem : dataItems) {
					loadDataItem(dataItem);
					updateView();
				}
				// The buffer must be released once the loop is done, and its items must not be
				// used after this.
				dataItems.release();
			}
		});
	}

	/**
	 * Returns true as soon as any of the four screen tags is found. This tells each show method
	 * whether to add the first fragment or to replace the current one.
	 */
	private boolean doesFragmentExist() {
		boolean fragmentExists = false;
		for (int i = 0; i < fragmentTags.length; i++) {
			String tag = fragmentTags[i];
			Fragment fragment = getFragmentManager().findFragmentByTag(tag);
			if (fragment != null) {
				fragmentExists = true;
				break;
			}
		}
		return fragmentExists;
	}

	private void showNoPlanScreen() {
		NoPlanFragment noPlanFragment = NoPlanFragment.newInstance(this);
		// The instance above is created even when no transaction follows. For example, on first
		// launch nothing exists, so the fragment is added; with PlanHomeFragment showing, it is
		// replaced; with NoPlanFragment already showing, nothing changes.
		if (doesFragmentExist() == false) {
			//If no fragment is created.
			getFragmentManager()
			.beginTransaction()
			.add(R.id.home_activity_layout, noPlanFragment,
							"NoPlanFragment").commit();
			Log.d(TAG, "NoPlanFragment is added to the fragment stack.");

		} else {
			//If there is already a fragment created
			if (getFragmentManager().findFragmentByTag("NoPlanFragment") != null) {
				Log.d(TAG, "NoPlanFragment is already shown. Nothing is added to the fragment stack.");
			} else {
				getFragmentManager().beginTransaction()
						.replace(R.id.home_activity_layout, noPlanFragment, "NoPlanFragment").commit();
				Log.d(TAG, "NoPlanFragment is replace with the existing fragment on the fragment stack.");
			}
		}
	}

	private void showPlanScreen() {
		PlanHomeFragment planHomeFragment = PlanHomeFragment.newInstance(this);
		// Same add, keep or replace pattern as showNoPlanScreen, keyed on the PlanHomeFragment
		// tag.
		if (doesFragmentExist() == false) {
			//If no other fragment is created.
			getFragmentManager().beginTransaction().add(R.id.home_activity_layout, planHomeFragment, "PlanHomeFragment").commit();
			Log.d(TAG, "PlanHomeFragment is added to the fragment stack.");

		} else {
			//If there is already a fragment created.
			if (getFragmentManager().findFragmentByTag("PlanHomeFragment") != null) {
				Log.d(TAG, "PlanHomeFragment is already shown. Nothing is added to the fragment stack.");
			} else {
				getFragmentManager().beginTransaction().replace(R.id.home_activity_layout, planHomeFragment, "PlanHomeFragment").commit();
				Log.d(TAG, "PlanHomeFragment is replace with the existing fragment on the fragment stack.");
			}
		}

	}

	private void showRunScreen() {
		RunRecordPage1Fragment runRecordPage1 = RunRecordPage1Fragment
				.newInstance(this);
		// Same pattern keyed on RunRecordPage1Fragment; unlike the other show methods, the keep
		// case logs nothing.
		if (doesFragmentExist() == false) {
			//If no fragment is already created.
			getFragmentManager()
					.beginTransaction()
					.add(R.id.home_activity_layout, runRecordPage1,
							"RunRecordPage1Fragment").commit();
			Log.d(TAG, "RunRecordPage1Fragment is added to the fragment stack.");
		} else {
			if (getFragmentManager().findFragmentByTag(
					"RunRecordPage1Fragment") != null) {
				//If the fragment is already shown, nothing is done.
			} else {
				//If there is already another fragment is created.
				getFragmentManager()
						.beginTransaction()
						.replace(R.id.home_activity_layout, runRecordPage1,
								"RunRecordPage1Fragment").commit();
				Log.d(TAG,
						"RunRecordPage1Fragment is replace with the existing fragment on the fragment stack.");
			}
		}

	}

	private void showSummaryScreen() {
		SummaryFragment summaryFragment = SummaryFragment.newInstance(this);
		// Same pattern keyed on SummaryFragment.
		if (doesFragmentExist() == false) {
			//If no fragment is created.
			getFragmentManager().beginTransaction().add(R.id.home_activity_layout, summaryFragment, "SummaryFragment").commit();
			Log.d(TAG, "SummaryFragment is added to the fragment stack.");

		} else {
			//If there is already a fragment created.
			if (getFragmentManager().findFragmentByTag("SummaryFragment") != null) {
				Log.d(TAG, "SummaryFragment is already shown. Nothing is added to the fragment stack.");
			} else {
				getFragmentManager().beginTransaction().replace(R.id.home_activity_layout, summaryFragment, "SummaryFragment").commit();
				Log.d(TAG, "SummaryFragment is replace with the existing fragment on the fragment stack.");
			}
		}
	}

	private void openNotificationLogin(){
		int notificationId = 005;

		Intent i = new Intent();
		PendingIntent mapPendingIntent = PendingIntent.getActivity(this, 0, i,0);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
			.setLargeIcon(
					BitmapFactory.decodeResource
					(getResources(), 
							R.drawable.noti_background))
							.setSmallIcon(R.drawable.notification_icon)
							.setContentTitle(Constants.SIGN_UP_NOTI_TITLE)
							.setContentText(Constants.SIGN_UP_NOTI)
							.addAction(R.drawable.ic_openphone, getString(R.string.common_open_on_phone), mapPendingIntent);
			
		NotificationManagerCompat notificationManager =
				NotificationManagerCompat.from(this);
		notificationManager.notify(notificationId, notificationBuilder.build());
	}

	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		// Each changed item is loaded and the screen updated in turn. Deleted items leave
		// sharedData as it was.
		for (DataEvent event : dataEvents) {
			if (event.getType() == DataEvent.TYPE_CHANGED) {
				DataItem item = event.getDataItem();
				loadDataItem(item);
				updateView();

			} else if (event.getType() == DataEvent.TYPE_DELETED) {
				// DataItem deleted
			}
		}

	}

	private void loadDataItem(DataItem dataItem) {
		// Only the "/wear" path is read. Items on other paths are skipped here, but callers still
		// run updateView afterward, which re-shows the current screen.
		if (dataItem.getUri().getPath().equals("/wear")) {
			DataMapItem dataItemFromPhone = DataMapItem.fromDataItem(dataItem);
			DataMap dataMapFromPhone = dataItemFromPhone.getDataMap();
			String action = dataMapFromPhone
					.getString("action");
			// notification items carry no screen data
			if (action == null || !action.equals("notification")) {
				// Because each item gets a new object, any key missing from the map comes back as
				// the DataMap default (false, null or 0) rather than keeping an earlier value.
				sharedData = new SharedData();
				sharedData.isLoggedin = dataMapFromPhone
						.getBoolean("isLoggedin");
				// When not logged in, every other field keeps its default, so updateView falls
				// through to the no-plan screen.
				if (sharedData.isLoggedin) {
					sharedData.isRest = dataMapFromPhone.getBoolean("isRest");
					sharedData.hasPlan = dataMapFromPhone.getBoolean("hasPlan");
					sharedData.isRunning = dataMapFromPhone.getBoolean("isRunning");

					sharedData.nextPlanDate = dataMapFromPhone.getString("nextPlanDate");
					sharedData.nextPlanTitle = dataMapFromPhone.getString("nextPlanTitle");

					sharedData.nextNextPlanDate = dataMapFromPhone.getString("nextNextPlanDate");
					sharedData.nextNextPlanTitle = dataMapFromPhone.getString("nextNextPlanTitle");

					sharedData.planTitle = dataMapFromPhone.getString("planTitle");
					sharedData.targetDistance = dataMapFromPhone.getString("targetDistance");
					sharedData.distanceUnit = dataMapFromPhone.getString("distanceUnit");
					sharedData.targetPace = dataMapFromPhone.getString("targetPace");
					sharedData.paceUnit = dataMapFromPhone.getString("paceUnit");

					sharedData.currentTimeString = dataMapFromPhone.getString("currentTimeString");
					sharedData.currentDistanceString = dataMapFromPhone.getString("currentDistanceString");
					sharedData.currentPaceString = dataMapFromPhone.getString("currentPaceString");

					sharedData.loggedTimeString = dataMapFromPhone.getString("loggedTimeString");
					sharedData.loggedDistanceString = dataMapFromPhone.getString("loggedDistanceString");
					sharedData.loggedPaceString = dataMapFromPhone.getString("loggedPaceString");

					sharedData.paceDiffFlag = dataMapFromPhone.getInt("paceDiffFlag");

				}
				// show data on watch
				Intent intent = new Intent("kNotification_wearDataModelUpdated");
				// Sent for every screen-data item, logged in or not, so local receivers of this
				// action can refresh after sharedData changes.
				LocalBroadcastManager.getInstance(getApplication())
						.sendBroadcast(intent);

			}
		}
	}

	private void updateView() {
		// Checks run in priority order: running, then a logged run, then plan or no plan. For
		// example, logged in, not running and loggedTimeString "12:30" gives SummaryFragment even
		// if hasPlan is true. With loggedTimeString null and hasPlan true, it gives
		// PlanHomeFragment.
		if (sharedData != null && sharedData.isLoggedin) {
			if (sharedData.isRunning) {
				showRunScreen();
			} else {
				if (sharedData.loggedTimeString != null) {
					showSummaryScreen();
				} else {
					if (sharedData.hasPlan == false) {
						showNoPlanScreen();
					} else {
						showPlanScreen();
					}
				}
			}

		} else {
			// Covers both cases: no snapshot yet, and a snapshot that is logged out.
			showNoPlanScreen();
		}
    }


}
