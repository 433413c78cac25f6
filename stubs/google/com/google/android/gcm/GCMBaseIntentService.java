// Stand-in for Google's GCM client com.google.android.gcm.GCMBaseIntentService (not the real library):
// an IntentService that hands a REGISTRATION intent to onRegistered (extra "registration_id") or
// onUnregistered (extra "unregistered"), and a RECEIVE intent (a push message, text in extra
// "message") to onMessage.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (ACTION_REGISTRATION.equals(action)) {
			String unregistered = intent.getStringExtra("unregistered");
			if (unregistered != null) {
				onUnregistered(this, unregistered);
			} else {
				onRegistered(this, intent.getStringExtra("registration_id"));
			}
		} else if (ACTION_RECEIVE.equals(action)) {
			onMessage(this, intent);
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);
}
