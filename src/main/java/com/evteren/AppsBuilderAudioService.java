/*
 * Activity with no layout: it stops the shared player, removes the playback notification and
 * finishes at once.
 */
package com.evteren;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

public class AppsBuilderAudioService extends Activity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((AppsBuilderApplication) getApplication()).stopPlayer();
		NotificationManager mNM = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    	mNM.cancel(AppsBuilderApplication.NOTIFICATION_AUDIO);
    	finish();
	}
	
}
