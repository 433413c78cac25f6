/*
 * A VideoView that plays the first video URL found in a feed item's HTML and adds a full-screen
 * button to its media controller. Pressing the button stores the current position in the static
 * seekTo, pauses, and opens AppsBuilderFullScreenVideoView with the same path. The next start() on
 * any instance seeks to the stored position once and then clears it.
 */
package com.evteren;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.evteren.XmlLibrary.HtmlVideoParser;

public class AppsBuilderVideoView extends VideoView {

	private final String LOG_TAG = "appsbuilder";
	// position (ms) to start from at the next start(), -1 = none
	public static int seekTo = -1;
	private TextView titleView;
	private String videoPath;
	private VideoController mediaController;

	public AppsBuilderVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTitleViewToSet(TextView titleView) {
		this.titleView = titleView;
	}

	// plays the video of a feed item's html: the .mp4 source first, then the .3gp, then any other
	public void setVideoLink(String html) {
		HtmlVideoParser parser = new HtmlVideoParser(html);
		// The title view is optional and must be set before this call to receive the title.
		if (titleView != null) {
			titleView.setText(parser.getVideoTitle());
		}
		videoPath = null;
		// The first non-null entry is taken, so the parser's order decides which format plays.
		for (String url : parser.getVideoUrls()) {
			if (url != null) {
				videoPath = url;
				break;
			}
		}
		if (videoPath == null) {
			Log.e(LOG_TAG, "AppsBuilderVideoView: no video source found");
			return;
		}
		// Each view creates one controller, and later links reuse it.
		if (mediaController == null) {
			mediaController = new VideoController(getContext());
			setMediaController(mediaController);
		}
		setVisibility(View.VISIBLE);
		setVideoPath(videoPath);
	}

	@Override
	public void start() {
		// seekTo is static, so a position saved by one instance is used by whichever instance
		// starts next.
		if (seekTo != -1) {
			seekTo(seekTo);
			seekTo = -1;
		}
		super.start();
	}

	private void enableFullScreen() {
		seekTo = getCurrentPosition();
		pause();
		Intent intent = new Intent(getContext(), AppsBuilderFullScreenVideoView.class);
		intent.putExtra("videoPath", videoPath);
		getContext().startActivity(intent);
	}

	private class VideoController extends MediaController {

		private Context context;

		public VideoController(Context context) {
			super(context);
			this.context = context;
		}

		/**
		 * A full-screen button is added, aligned right inside the controller's own frame, every
		 * time an anchor view is set.
		 */
		@Override
		public void setAnchorView(View view) {
			super.setAnchorView(view);
			ImageButton fullScreenButton = new ImageButton(context);
			fullScreenButton.setBackgroundResource(R.drawable.fullscreen);
			fullScreenButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					enableFullScreen();
				}
			});

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.RIGHT;

			params.topMargin = 15;
			params.rightMargin = 15;
			params.bottomMargin = -15;
			addView(fullScreenButton, params);
		}
	}
}
