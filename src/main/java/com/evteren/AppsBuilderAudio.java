/*
 * Feed screen for audio items, shown as a list. It downloads the feed in the background, and
 * tapping an item plays its "content" URL on the MediaPlayer shared through the application. The
 * media controller drives that player through the MediaPlayerControl methods here. Playback shows
 * a notification, which pause cancels.
 */
package com.evteren;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.PopupMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderAudio  extends AppsBuilderFeed  implements MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl{
	private String titlePlaying;
	private MediaPlayer player;
	/**
	 * Static, and replaced with a new controller each time onCreate runs.
	 */
	private static AppsBuilderMediaController controller;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shared player lets the separate stop activity halt playback started here.
		player = ((AppsBuilderApplication) getApplication()).getPlayer();
		controller = new AppsBuilderMediaController(this);
		controller.setAnchorView(findViewById(R.id.header)); 
        controller.setMediaPlayer(this);
	}
	
	@Override
	public void setPopupMenu() {

		if(Utility.hasHoneycomb()){
			ImageView configButton = (ImageView) this.findViewById(R.id.header).findViewById(R.id.right_btn);
			final PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.title));
			Menu menu = popupMenu.getMenu();
			// The menu variant depends on whether add is non-null.
			this.getMenuInflater().inflate((add != null)?R.menu.audiomenu1:R.menu.audiomenu, menu);
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {    
			    public boolean onMenuItemClick(MenuItem item) {
					return onOptionsItemSelected(item);
			    }
			});
			configButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					popupMenu.show();
				}
			});	
		}
	}

	@Override
	protected void setLayout() {
		
		// Forces the list layout before the parent class builds the views.
		this.layout = "list";
		
		super.setLayout();
	}

	@Override
	public void init() {
		// The feed request is built from infos and the current location.
		new DownloadTask().execute(url);
	}
	
	private class DownloadTask extends AsyncTask<String, Integer, JSONArray> {
		
		@Override
		protected JSONArray doInBackground(String... urls) {
			JSONArray items = null;
			try {
					
				// Sets the feed field that onItemClick later reads by position; a JSON error
				// leaves items null, which is then passed to setData.
				feed  = JSONManager.getFeed(getContext(), infos, Utility.getLocation(getContext()));
				items = feed.getJSONArray("items");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return items;
		}
		
		@Override
		protected void onPostExecute(JSONArray result) {
			setData(result);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			JSONArray items = this.feed.getJSONArray("items");
			JSONObject it = items.getJSONObject(position);
			String url = it.getString("content");
			titlePlaying = it.getString("title");
			Log.v("appsbuilder", "playing "+ url);
			// Resetting returns the player to idle, so a new source can be set even while another
			// track is loaded or playing.
			player.reset();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(this, Uri.parse(url));
			player.setOnPreparedListener(this);
			// Preparation runs asynchronously, so the stream does not block the UI; onPrepared
			// starts playback.
			player.prepareAsync();
		   
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} 
		
		return ;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate((add != null)?R.menu.audiomenu1:R.menu.audiomenu, menu);
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.showplayer:
        	controller.show();
            return true;
       default:
            return super.onOptionsItemSelected(item);
		}
	}
	
	private Activity getContext() {
		return this;
	}
	
	
	
	
	@Override
	public void onPrepared(MediaPlayer mp) {

		mp.start();
		controller.setEnabled(true);
	    controller.setAnchorView(findViewById(R.id.header)); 
	    // Shows the controls for 2.5 seconds.
	    controller.show(2500);
	    Utility.notificationShow(getContext(), titlePlaying);
	}

	@Override
	public void start() {
		player.start();
		Utility.notificationShow(getContext(), titlePlaying);
	}

	@Override
	public void pause() {
		player.pause();
		// Cancels by the shared id, the same one the audio stop activity removes.
		NotificationManager mNM = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    	mNM.cancel(AppsBuilderApplication.NOTIFICATION_AUDIO);
	}

	@Override
	public int getDuration() {
		return player.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	@Override
	public void seekTo(int position) {
	    player.seekTo(position);
		
	}

	@Override
	public boolean isPlaying() {
		return player.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return player.getAudioSessionId();
	}
	
}
