/*
 * Starts AppsBuilderPushService for each broadcast this receiver gets, whatever the intent's
 * action.
 */
package com.evteren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppsBuilderBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
			context.startService(new Intent(context, AppsBuilderPushService.class));
	}
}
