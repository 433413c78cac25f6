/*
 * An activity that records one AMR-NB 3GP clip from the microphone, can play it back, and returns
 * it to its caller. The start, stop and play buttons drive a MediaRecorder and a MediaPlayer kept
 * in fields. Each is released and set to null when done, so the stop methods can be called at any
 * time. The recorded flag decides whether Finish returns RESULT_OK with the file's Uri or
 * RESULT_CANCELED. Pausing the activity stops both recording and playback.
 */
package com.evteren;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

public class AudioRecorder extends Activity {

	private final String LOG_TAG = "appsbuilder";
	private MediaRecorder recorder;
	private MediaPlayer player;
	private File file;
	/**
	 * True only after a recorder stopped without error; cleared when a new recording starts.
	 */
	private boolean recorded = false;
	private TextView status;
	private View start, stop, play;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_recorder);

		((TextView) findViewById(R.id.TitleTextView)).setText("Audio Recorder");
		status = (TextView) findViewById(R.id.StatusTextView);
		start = findViewById(R.id.StartRecording);
		stop = findViewById(R.id.StopRecording);
		play = findViewById(R.id.PlayRecording);

		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startRecording();
			}
		});
		stop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopRecording();
				stopPlaying();
			}
		});
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startPlaying();
			}
		});
		findViewById(R.id.FinishButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both are stopped first so the file is complete and recorded is final before the
				// result is chosen.
				stopRecording();
				stopPlaying();
				if (recorded) {
					Intent data = new Intent();
					data.setData(Uri.fromFile(file));
					setResult(RESULT_OK, data);
				} else {
					setResult(RESULT_CANCELED);
				}
				finish();
			}
		});

		// There is nothing to stop or play until a recording exists.
		stop.setEnabled(false);
		play.setEnabled(false);
		status.setText("Ready");

		// From Android 6 the microphone permission is requested at runtime; the answer is not
		// awaited here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 0);
		}
	}

	private void startRecording() {
		stopPlaying();
		// Uses app-specific external storage when it is available, otherwise the internal cache;
		// the millisecond timestamp keeps file names apart.
		File dir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
		if (dir == null)
			dir = getCacheDir();
		dir.mkdirs();
		file = new File(dir, "Recorded_" + System.currentTimeMillis() + ".3gp");
		// Cleared at once so that a failed new recording cannot return the older file.
		recorded = false;

		recorder = new MediaRecorder();
		try {
			// MediaRecorder needs this exact order: source, output format, encoder, output file,
			// then prepare and start.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(file.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			recordingFailed(e);
			return;
		} catch (RuntimeException e) {
			recordingFailed(e);
			return;
		}
		status.setText("Recording...");
		start.setEnabled(false);
		stop.setEnabled(true);
		play.setEnabled(false);
	}

	private void recordingFailed(Exception e) {
		Log.e(LOG_TAG, "AudioRecorder: recording failed", e);
		recorder.release();
		recorder = null;
		status.setText("Recording failed");
	}

	private void stopRecording() {
		if (recorder != null) {
			try {
				// stop() throws a RuntimeException when no valid data was captured, for example
				// when stop follows start immediately; recorded then stays false.
				recorder.stop();
				recorded = true;
			} catch (RuntimeException e) {
				Log.e(LOG_TAG, "AudioRecorder: stop failed", e);
			}
			// The recorder is released whether or not stop succeeded, because a released recorder
			// cannot be reused, and the field is cleared.
			recorder.release();
			recorder = null;
			status.setText(recorded ? "Stopped" : "Nothing recorded");
			start.setEnabled(true);
			stop.setEnabled(false);
			play.setEnabled(recorded);
		}
	}

	private void startPlaying() {
		// Only one player runs at a time: any current one is released first.
		stopPlaying();
		player = new MediaPlayer();
		try {
			player.setDataSource(file.getAbsolutePath());
			player.prepare();
			player.start();
		} catch (IOException e) {
			Log.e(LOG_TAG, "AudioRecorder: playback failed", e);
			player.release();
			player = null;
			status.setText("Playback failed");
			return;
		}
		// When the clip ends, the player is released and the controls are reset.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopPlaying();
			}
		});
		status.setText("Playing...");
		stop.setEnabled(true);
	}

	private void stopPlaying() {
		if (player != null) {
			player.release();
			player = null;
			status.setText("Stopped");
			stop.setEnabled(false);
		}
	}

	@Override
	public void onPause() {
		// Recording and playback do not continue in the background; a recording cut short here is
		// kept and can still be returned.
		stopRecording();
		stopPlaying();
		super.onPause();
	}
}
