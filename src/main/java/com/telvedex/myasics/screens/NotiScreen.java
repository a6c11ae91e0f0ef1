/*
 * Turns launch extras into a wearable notification, then closes without showing any screen of its
 * own. The "type_screen" extra picks the kind, and the "title", "page 1" and "page 2" extras
 * supply the text. showNotification maps the kind to a numeric choice, and setNotification builds
 * and posts the card under one fixed id, so a later launch replaces the earlier card. Both kinds
 * offer an Open On Phone action to HomeScreen. They differ in the activity shown inside the card
 * and in whether a second page is attached.
 */
package com.telvedex.myasics.screens;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.telvedex.myasics.R;
import com.telvedex.myasics.common.Constants;

public class NotiScreen extends Activity {

		private Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		context = this;
		
		// A launch without "type_screen", or with a value other than 0 or 1, posts nothing, but
		// the activity still finishes.
		if (getIntent() != null) {
			if (getIntent().hasExtra("type_screen")) {
				

				int type = getIntent().getIntExtra("type_screen", 0);
				// 0 = running, 1 = daily plan
				if (type == 0) {
					showNotification(NOTIFICATION_TYPE.RUNNING);
				} else if (type == 1) {
					showNotification(NOTIFICATION_TYPE.DAILY_PLAN);
				}
			}
		}
		finish();		
	}

	/**
	 * showNotification maps DAILY_PLAN to choose 2 and RUNNING to choose 1 when calling
	 * setNotification.
	 */
	public enum NOTIFICATION_TYPE {
		DAILY_PLAN, RUNNING
	};
	
	public void showNotification(NOTIFICATION_TYPE type) {
		
		if (type == NOTIFICATION_TYPE.DAILY_PLAN) {
			// For the daily plan, a fixed scrolling sample is appended to the second-page text. If
			// the "page 2" extra is missing, string concatenation puts the word null in front of
			// it.
			setNotification(2, getIntent().getStringExtra("title"), getIntent().getStringExtra("page 1"), getIntent().getStringExtra("page 2") + "If there is more text,\nuser can scroll down\nto read the extended\nmessage.");
		} else if (type == NOTIFICATION_TYPE.RUNNING) {
			setNotification(1, getIntent().getStringExtra("title"), getIntent().getStringExtra("page 1"), getIntent().getStringExtra("page 2"));
		}
		
	}

	/**
	 * choose 1 means running; any other value takes the daily-plan branches throughout.
	 */
	public void setNotification(int choose, String title, String content_page1, String content_page2) {
		PendingIntent viewPendingIntent = null;
		PendingIntent notificationPendingIntent = null;
		// Every call uses the same id, so each new notification replaces the one before it.
		int notificationId = 001;
		Intent viewIntent;
		
		if (choose == 1) { // RUNNING
			viewIntent = new Intent(context, HomeScreen.class);//para redireccionar al tocar la notificacion
			
			Intent notificationIntent = new Intent(NotiScreen.this, RunningNotiPage2.class);
			notificationPendingIntent = PendingIntent.getActivity(NotiScreen.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else { // DAILY_PLAN
			viewIntent = new Intent(context, HomeScreen.class);//para redireccionar al tocar la notificacion
			
			Intent notificationIntent = new Intent(NotiScreen.this, DayliNotiPage2.class);
			// DayliNotiPage2 receives the title and the second-page text under the
			// pace-notification keys.
			notificationIntent.putExtra(Constants.PACE_NOTIFICATION_TITLE, title);
			notificationIntent.putExtra(Constants.PACE_NOTIFICATION_MESSAGE, content_page2);
			// FLAG_UPDATE_CURRENT refreshes the extras on a matching existing PendingIntent, so
			// the display activity reads this call's title and message rather than older ones.
			notificationPendingIntent = PendingIntent.getActivity(NotiScreen.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		
		// Used only as the daily plan's content intent. The running card shows its content through
		// the display intent instead.
		viewPendingIntent = PendingIntent.getActivity(context, 0, viewIntent, 0); // al hacer click sobre la notificacion se redirecciona a la activity indicada en viewIntent
		NotificationCompat.Builder notificationBuilder = null;
		
		//first screen notification
		if (choose == 1) { // RUNNING
			notificationBuilder = new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.notification_icon)
			.setContentTitle(title)
			.setContentText(content_page1)
			.extend(new NotificationCompat.WearableExtender()
			.setDisplayIntent(notificationPendingIntent));
		} else { // DAILY_PLAN
			notificationBuilder = new NotificationCompat.Builder(context)
			.setSmallIcon(R.drawable.notification_icon)
			.setContentTitle(title)
			.setContentText(content_page1)
			.setContentIntent(viewPendingIntent);
		}

		// This second-page builder is attached as a page to the running notification, which
		// shows its content_page2 text.
		NotificationCompat.Builder notificationBuilder2 = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.notification_icon)
		.setContentText(content_page2);
		
		
									
	    //Set the background notification
		NotificationCompat.WearableExtender wearableExtender1 =  new NotificationCompat.WearableExtender().setBackground(BitmapFactory.decodeResource(getResources(), R.drawable.noti_background));
		Notification secondPage = notificationBuilder2.extend(wearableExtender1).build();
		
		// extend the main notification
		if (choose == 1) { // RUNNING
			// Running card: it displays RunningNotiPage2 inside the card, adds the second page,
			// then adds an Open On Phone action back to HomeScreen.
			NotificationCompat.WearableExtender wearableExtender2 =  new NotificationCompat.WearableExtender().setBackground(BitmapFactory.decodeResource(getResources(), R.drawable.noti_background));				
			wearableExtender2.setDisplayIntent(notificationPendingIntent); 
			
			wearableExtender2.addPage(secondPage);
			
			//add third page as a button action
			Intent homeIntent = new Intent(getBaseContext(), HomeScreen.class);
			PendingIntent pHomeIntent = PendingIntent.getActivity(context, 0, homeIntent, 0);			

			notificationBuilder.extend(wearableExtender2).addAction(R.drawable.ic_openphone, "Open On Phone", pHomeIntent).setSmallIcon(R.drawable.notification_icon).setGroupSummary(true).build();
		} else { // DAILY_PLAN
			NotificationCompat.WearableExtender wearableExtender2 =  new NotificationCompat.WearableExtender().setBackground(BitmapFactory.decodeResource(getResources(), R.drawable.noti_background));				
			wearableExtender2.setDisplayIntent(notificationPendingIntent);
			// The daily card's custom display gets a fixed content height of 512 and no extra
			// page.
			wearableExtender2.setCustomContentHeight(512);
			
			//add third page as a button action
			Intent homeIntent = new Intent(getBaseContext(), HomeScreen.class);
			PendingIntent pHomeIntent = PendingIntent.getActivity(context, 0, homeIntent, 0);			
			
			notificationBuilder.extend(wearableExtender2).setSmallIcon(R.drawable.notification_icon).setGroupSummary(true).addAction(R.drawable.ic_openphone, "Open On Phone", pHomeIntent).build();
		}
		
		
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);//para asociar al manager de notificaciones del teléfono
		// Only this build call is posted; it carries the running second page.
		notificationManager.notify(notificationId, notificationBuilder.build());// finalmente se envía la notificación

	}


}
