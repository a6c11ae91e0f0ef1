/*
 * Routes each launch by the Constants.LOGIN flag. When it is set, HomeScreen is started; otherwise
 * a sign-up notification is posted with an action to open the phone. Either way the activity
 * finishes itself and does not stay open.
 */
package com.telvedex.myasics.screens;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.telvedex.myasics.R;
import com.telvedex.myasics.common.Constants;

public class CheckLoginScreen extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checklogin_activity);
		initView();
	}

	/**
	 * The decision is made once, from onCreate, and is not re-checked if the flag changes later.
	 */
	public void initView(){
		if (Constants.LOGIN) {
			Intent i = new Intent(this, HomeScreen.class);
			startActivity(i);
			finish();
		}else{
			openNotificationLogin();
			finish();
		}
	
	}
	
	public void openNotificationLogin(){
		int notificationId = 005;

		Intent i = new Intent();
		PendingIntent mapPendingIntent = PendingIntent.getActivity(this, 0, i,0);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(CheckLoginScreen.this)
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
	
		// Posting again under the same id replaces the earlier sign-up notification instead of
		// adding a second one.
		notificationManager.notify(notificationId, notificationBuilder.build());
	}
}
