/*
 * Handles push callbacks from the GCM client library. A new registration id is sent to the app
 * server through Utility.register. Each message is shown as a notification that opens the intent
 * AppsBuilderSplash.pushIntentGet builds from the message text.
 */
package com.evteren;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	private final String LOG_TAG = "appsbuilder";
	private static final int NOTIFICATION_PUSH = 2;
	private static final String CHANNEL_PUSH = "push";

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.i(LOG_TAG, "GCM registered: " + regId);
		Utility.register(context, regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.i(LOG_TAG, "GCM unregistered: " + regId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		Log.i(LOG_TAG, "GCM message: " + message);

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = context.getString(R.string.app_name);
		Intent notificationIntent = AppsBuilderSplash.pushIntentGet(context, message);
		// FLAG_UPDATE_CURRENT puts this message's extras into an existing matching pending intent;
		// newer platforms require a mutability flag such as FLAG_IMMUTABLE.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = new Notification.Builder(context)
			.setSmallIcon(R.drawable.icon)
			.setTicker(message)
			.setWhen(System.currentTimeMillis())
			.setContentTitle(title)
			.setContentText(message)
			.setContentIntent(contentIntent)
			.setAutoCancel(true);
		// From Android 8 every notification needs a channel; creating a channel that already
		// exists again is harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_PUSH, title, NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId(CHANNEL_PUSH);
		}
		// The id is fixed, so each new push replaces the previous notification instead of stacking
		// beside it.
		mNotificationManager.notify(NOTIFICATION_PUSH, builder.build());
	}
}
