package com.telvedex.myasics.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.telvedex.myasics.MAApplication;
import com.telvedex.myasics.R;
import com.zallavex.structure.model.SharedWorker;

/**
 * Started by ActivityMain. Gets this device's GCM registration token on the service's worker
 * thread and hands it to the server as the device token of the notification settings, so the run
 * reminders can reach this device.
 *
 * When it is done it writes the default-preferences boolean "sentTokenToServer" (true once the
 * token went to the server, false otherwise) and sends the local broadcast
 * "registrationComplete", which ActivityMain listens for.
 */
public class RegistrationIntentService extends IntentService {

	private static final String TAG = "RegIntentService";

	public RegistrationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		try {
			// getToken blocks until the token is known, which is why this runs on the worker
			// thread of the IntentService.
			InstanceID instanceID = InstanceID.getInstance(this);
			final String token = instanceID.getToken(getString(R.string.registration_gcm_sender_id),
					GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
			Log.i(TAG, "GCM Registration Token: " + token);

			// The shared worker belongs to the main thread, so the token is handed over there.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					boolean sent = sendRegistrationToServer(token);
					sharedPreferences.edit().putBoolean("sentTokenToServer", sent).apply();
					registrationComplete();
				}
			});
		} catch (Exception e) {
			Log.d(TAG, "Failed to complete token refresh", e);
			// Stored as not sent, so the token is asked for again at the next start.
			sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
			registrationComplete();
		}
	}

	/**
	 * Puts the token and this device's name into the notification settings. They are uploaded at
	 * once when the user is signed in; otherwise they go with the next upload of the settings, and
	 * false is returned.
	 */
	private boolean sendRegistrationToServer(String token) {
		SharedWorker sharedWorker = ((MAApplication) getApplicationContext()).sharedWorker;

		sharedWorker.notificationSetting.deviceToken = token;
		sharedWorker.notificationSetting.deviceName = Build.MODEL;

		if (sharedWorker.account.authToken != null && sharedWorker.loginState == SharedWorker.LoginState.kLoginState_Done) {
			sharedWorker.uploadCurrentNotificationSetting();
			return true;
		}
		return false;
	}

	private void registrationComplete() {
		Intent registrationComplete = new Intent("registrationComplete");
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
	}
}
