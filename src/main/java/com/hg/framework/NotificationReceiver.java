package com.hg.framework;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Fired by the alarm that FrameworkWrapper.scheduleNotification sets; posts the notification it
 * carries under its identifier.
 */
public class NotificationReceiver extends BroadcastReceiver {

	private static final String CHANNEL_ID = "notifications";

	@Override
	public void onReceive(Context context, Intent intent) {
		Notification notification = intent.getParcelableExtra(FrameworkWrapper.EXTRA_NOTIFICATION);
		if (notification == null) {
			return;
		}
		int identifier = intent.getIntExtra(FrameworkWrapper.EXTRA_NOTIFICATION_ID, 0);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From API 26 on a notification is only shown in a channel.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getApplicationInfo().loadLabel(context.getPackageManager()),
					NotificationManager.IMPORTANCE_DEFAULT));
			notification = Notification.Builder.recoverBuilder(context, notification)
					.setChannelId(CHANNEL_ID).build();
		}
		manager.notify(identifier, notification);
	}
}
