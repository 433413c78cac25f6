/*
 * Plays audio items from a category feed. The feed is always downloaded and shown as a list, and
 * tapping a row prepares the shared application MediaPlayer with that item's "content" URL. When
 * preparation completes, playback starts, the media controller is shown and a notification is
 * posted. The fragment also serves as the controller's MediaPlayerControl, passing play, pause and
 * seek straight to that player.
 */
package com.evteren;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.PopupMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentAudio extends AppsBuilderFragmentFeed implements MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl{
	
	/**
	 * Taken from the application, so playback is shared with other screens and is not released
	 * here.
	 */
	private MediaPlayer player;
	/**
	 * Static, so the latest fragment's controller replaces any earlier one.
	 */
	private static AppsBuilderMediaController controller;
	private String titlePlaying;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		player = ((AppsBuilderApplication) getContext().getApplication()).getPlayer();
			
		// The controller is first anchored to the activity header; onPrepared re-anchors it to
		// this fragment's header (in tab-slide, where that is hidden, to the activity's).
		controller = new AppsBuilderMediaController(getActivity());
		controller.setAnchorView(getActivity().findViewById(R.id.header));
		controller.setMediaPlayer(this);  
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void setPopupMenu() {
		if (Utility.hasHoneycomb()) {
			ImageView right_btn; 
			View mView;
			// In tab-slide mode the right button and title are found in the activity's header with
			// headerId rather than in the fragment view.
			if (!tabSlide) {
				mView = view; 
				right_btn = (ImageView) view.findViewById(R.id.right_btn);
			}
			else {
				mView = getActivity().findViewById(headerId);
				right_btn = (ImageView) mView.findViewById(R.id.right_btn);
			}
			right_btn.setVisibility(View.VISIBLE);
			final PopupMenu popupMenu = new PopupMenu(getActivity(), mView.findViewById(R.id.title));
			Menu menu = popupMenu.getMenu();
			getActivity().getMenuInflater().inflate(((add != null) ? R.menu.audiomenu1 : R.menu.audiomenu), menu);
			getActivity().onCreateOptionsMenu(menu);
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// A popup choice goes first to the hosting activity, then to this fragment's
					// handler, whose result is returned.
					if (!tabSlide) ((AppsBuilderTabView)getActivity()).onOptionsItemSelected(item);
					else  ((AppsBuilderTabSlideActivity)getActivity()).onOptionsItemSelected(item);
					return  AppsBuilderFragmentAudio.this.onOptionsItemSelected(item);
				}
			});
	
			right_btn.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					popupMenu.show();
				}
			});
		}
	}

	@Override
	protected void setLayout(LayoutInflater inflater, ViewGroup container) {
		// Always forces the plain list layout, whatever the category configures.
		layout = "list";
		super.setLayout(inflater, container);
	}

	@Override
	public void init() {
		// Always downloads, ignoring any feed passed in the intent.
		new DownloadTask().execute(url);
	}
	
    private class DownloadTask extends AsyncTask<String, Integer, JSONArray> {
		
		@Override
		protected JSONArray doInBackground(String... params) {
			JSONArray items = null;
			try {
				feed = JSONManager.getFeed(getContext(), infos,Utility.getLocation(getContext()));
				items = feed.getJSONArray("items");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return items;
		}

		@Override
		protected void onPostExecute(JSONArray items) {
			setData(items);
 		}
    }
    
    @Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		JSONArray items;
		String url; 
		JSONObject it;
		try {
			// The row is looked up in feed's full "items" list.
			items = feed.getJSONArray("items");
			it = items.getJSONObject(position);
	        url = it.getString("content");   
	        titlePlaying = it.getString("title");
	        // reset lets the shared player accept a new data source whatever state the previous
	        // track left it in.
	        player.reset();
	        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        player.setDataSource(getActivity(), Uri.parse(url));
	        player.setOnPreparedListener(this);
	        // Preparation is asynchronous; playback begins in onPrepared.
	        player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    @Override
	public  void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(((add != null) ? R.menu.audiomenu1 : R.menu.audiomenu), menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean ret = true;
	    int id = item.getItemId();
	    if (id == R.id.showplayer) {
	    	controller.show();
	    }
	    else ret = super.onOptionsItemSelected(item);
	    return ret;
	}
	
	private Activity getContext() {
	   return getActivity();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start(); 
		controller.setEnabled(true);
		controller.setAnchorView(tabSlide ? getActivity().findViewById(headerId) : view.findViewById(R.id.header));
		// The controller is shown for 2500 ms, then hides itself.
		controller.show(2500);
		Utility.notificationShow(getActivity(), titlePlaying);
	}

	@Override
	public void start() {
		player.start();
		Utility.notificationShow(getActivity(), titlePlaying);
	}

	@Override
	public void pause() {
		player.pause();
		NotificationManager mgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		// Pausing cancels the audio notification; start posts the notification again on resume.
		mgr.cancel(AppsBuilderApplication.NOTIFICATION_AUDIO);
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
	public void seekTo(int pos) {
		player.seekTo(pos);
	}

	@Override
	public boolean isPlaying() {
		return player.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		// Buffering progress is not tracked, so the controller always sees 0.
		return 0;
	}

	@Override
	public boolean canPause() {
		// All controls are always reported as available, including seeking while the player is
		// still preparing.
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
