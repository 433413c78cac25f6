/*
 * A full-screen activity that plays the path in the "videoPath" extra and passes the playback
 * position to and from the inline video view through static seekTo fields. When prepared, it seeks
 * to this class's own seekTo if that is set, otherwise to AppsBuilderVideoView.seekTo, and then
 * starts. On completion it resets the inline position to -1 and closes. The controller's extra
 * button writes the current position to the inline seekTo and finishes. onDestroy always records
 * the position here, for AppsBuilderFragmentWebView.onResume to pick up.
 */
package com.evteren;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

public class AppsBuilderFullScreenVideoView extends Activity {
	
	private VideoController mediaController;
	private VideoView video; 
	/**
	 * Position in milliseconds recorded at destroy time; -1 means none. The fragment resets it to
	 * -1 after reading it.
	 */
	public static int seekTo = -1;
	
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.full_screen_video_view);
	    
	    video = (VideoView) findViewById(R.id.fullvideoview);

	    mediaController = new VideoController(getContext());
	    mediaController.setMediaPlayer(video);
	    mediaController.setAnchorView(video);
	    
	    video.setMediaController(mediaController);
	    
	    video.setVideoPath(getIntent().getStringExtra("videoPath"));
	    video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer arg0) {
				// A leftover value here takes precedence over the inline view's position.
				if (seekTo != -1) {
					video.seekTo(seekTo); 	
				} else {
					video.seekTo(AppsBuilderVideoView.seekTo);
				}
				
			    video.start();
			}
		});
	    video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				AppsBuilderVideoView.seekTo = -1;
				((Activity)getContext()).finish();
			}
		});
	}
	
	public Context getContext() {
		return this;
	}
	
	public void disableFullScreen() {
		AppsBuilderVideoView.seekTo = video.getCurrentPosition();
		finish();
	}
	
	@Override
	public void onDestroy() {
		seekTo = video.getCurrentPosition();
		super.onDestroy();
	}
	
	/**
	 * Media controller whose anchor setup also places an extra button at the top right, which
	 * leaves full screen through disableFullScreen.
	 */
	@SuppressWarnings("deprecation")
	private class VideoController extends MediaController {

	    private Context context;

	    public VideoController(Context context) {
	        super(context);
	        this.context = context;
	    }

	    @Override
	    public void setAnchorView(View view) {
	        super.setAnchorView(view);
	        ImageButton fullScreenButton = new ImageButton(context);
	        fullScreenButton.setBackgroundResource(R.drawable.fullscreen);
	        fullScreenButton.setOnClickListener(new OnClickListener() {

	            @Override
	            public void onClick(View arg0) {
	                disableFullScreen();
	            }
	        });
	    
	        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
	                ViewGroup.LayoutParams.WRAP_CONTENT,
	                ViewGroup.LayoutParams.WRAP_CONTENT);
	        params.gravity = Gravity.RIGHT;
	        
	        // The margins are raw pixels, so the button's offset differs between screen densities.
	        params.topMargin = 15;
	        params.rightMargin = 15;
	        params.bottomMargin = -15;
	        addView(fullScreenButton, params);

	     
	    }
	}
}
