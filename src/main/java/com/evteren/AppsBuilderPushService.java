/*
 * Polls the app's push endpoint every 30 minutes and posts any new message as a notification. A
 * marker of the last message seen is kept in memory, sent with each request and written to a cache
 * file, so a restarted service continues from the same point. The timer thread reads and updates
 * that marker, and onDestroy stops the timer and saves the marker.
 */
package com.evteren;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AppsBuilderPushService extends Service{
	private Timer timer;
	private String last;
	private File cache;
	
	public AppsBuilderPushService getContext(){
		return this;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// When Utility.hasFroyo() is true, the service stops itself and never starts the timer.
		if (Utility.hasFroyo())
			stopSelf();
		else{
			timer = new Timer();
			// 1000 * 60 * 30 ms is 30 minutes. With zero delay the first poll can run before last
			// is set below, and run then skips that poll because last is still null.
			timer.scheduleAtFixedRate(updateTask, 0, 1000 * 60 * 30);
			cache =  new File(getCacheDir().getAbsolutePath() + "/lastpush");
			String l = null;
			if (cache.canRead())
				l = Utility.ReadFile(cache);
			if (l != null)
				last = l;
			else{
				// With no saved marker, a fixed date formatted as yyyy-MM-dd 00:00 becomes the
				// starting point.
				Calendar cal = Calendar.getInstance();
				cal.set(2000,5,29);
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd 00:00");
				last = formatter.format(cal.getTime());
			}
		}
	}

	/**
	 * The id is always 1, so each new notification replaces the one before it.
	 */
	private static final int HELLO_ID = 1;
	
	
	private TimerTask updateTask = new TimerTask() {

        @Override
        public void run() {
        	if (last != null){
        		String url = getString(R.string.baseurl) + "/push/get/" + getString(R.string.id_app);
	                HashMap<String, String> datas = new HashMap<String,String>();
	                datas.put("last", last);
	                String msg = Utility.getRemoteFile(url, datas, true);
	                if (msg != null && msg.length() != 0) {
	                    // The response is "marker###text", split at the first separator only. For
	                    // "abc###Hello", last becomes "abc" and "Hello" is shown. A reply with no
	                    // separator or with empty text leaves last unchanged and shows nothing.
	                    String[] d = msg.split("###",2);
	                    try {
	                        if (d.length == 2 && d[1].length() != 0)
	                            last = d[0];
	                        else
	                            return;
	                    }catch(ArrayIndexOutOfBoundsException e){
	                        e.printStackTrace();
	                        return;
	                    }

	                    // The marker is saved before the notification is shown, so the message is
	                    // not fetched again after a restart.
	                    Utility.writeToFile(last, cache);

	                    String ns = Context.NOTIFICATION_SERVICE;
	                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
	                    int icon = R.drawable.icon;
	                    CharSequence tickerText = d[1];
	                    long when = System.currentTimeMillis();

	                    Context context = getApplicationContext();
	                    CharSequence contentTitle = getString(R.string.app_name);
	                    String contentText = d[1];
	                    // Tapping the notification opens the intent that AppsBuilderSplash builds
	                    // from the message text.
	                    Intent notificationIntent = AppsBuilderSplash.pushIntentGet(context,contentText);
	                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
	                    Notification.Builder builder = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when)
	                            .setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent);
	                    // Android O and later needs a channel before a notification can be shown.
	                    // Creating the "push" channel again on later polls is harmless.
	                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	                        mNotificationManager.createNotificationChannel(new NotificationChannel("push", contentTitle, NotificationManager.IMPORTANCE_DEFAULT));
	                        builder.setChannelId("push");
	                    }
	                    Notification notification = builder.build();

	                    // Adds default sound, vibration and lights to whatever the builder set,
	                    // and blinks the LED 300 ms on and 1000 ms off.
	                    notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
	                    notification.ledARGB = 0xff00ff00;
	                    notification.ledOnMS = 300;
	                    notification.ledOffMS = 1000;
	                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;

	                    mNotificationManager.notify(HELLO_ID, notification);

	                }
        	}
        }
    };
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		// The timer is null when onCreate stopped the service early, so the check avoids
		// cancelling a timer that was never made.
		if (timer != null){
			timer.cancel();
			timer.purge();
		}
		// Saves the marker again on shutdown, in case the cache file was never written.
		if (last != null)
			Utility.writeToFile(last, cache);
	}
}
