/*
 * Dismisses a notification when its Ignore action's broadcast arrives, using the id carried in the
 * intent.
 */
package com.dratevan.crashnotifier;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the notification's Ignore action and cancels the notification whose id it carries.
 */
public class CloseNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A missing notificationId extra falls back to 0, so that id is cancelled instead.
		notificationManager.cancel(intent.getIntExtra("notificationId", 0));
	}

}
