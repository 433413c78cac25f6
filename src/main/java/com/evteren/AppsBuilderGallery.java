/*
 * Shows a downloaded feed of images as a grid, or in slider mode skips the grid and opens the
 * full-screen slider at the first item. init starts a background download that stores the feed in
 * the inherited feed field, then either hands its items to setData or opens position 0. Item taps
 * send the items as a JSON string, the position and the title to AppsBuilderGallerySlider.
 */
package com.evteren;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;

public class AppsBuilderGallery extends AppsBuilderFeed {
	private AsyncTask<String, Integer, JSONArray> task;
    private AppsBuilderApplication app;
    private boolean slider;

    private final String LOG_TAG = "AppsBuilderGallery";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        app = (AppsBuilderApplication) getApplication();
        slider = false;
        if (getIntent().getBooleanExtra("slider", false)) {
            slider = true;
        }

	}
	
	@Override
	public void init() {
		task = new DownloadTask().execute(url);
	}
	
	@Override
	protected void setLayout() {
        // With an itype extra, the inherited layout is applied only for "pdf". Without one the
        // layout is forced to grid3, and the startsWith check, run after super.setLayout, gives
        // grid cells the galleryitem view.
        String itype = getIntent().getStringExtra("itype");
        if (itype != null) {
            if (itype.equalsIgnoreCase("pdf")) {
                super.setLayout();
            }
        } else {
            layout = "grid3";
            super.setLayout();
            if (layout.startsWith("grid"))
                feedAdapter.setLayout(R.layout.galleryitem);
        }
	}

    @Override
    protected void itemClick(int position) {
        try {
            JSONArray items = feed.getJSONArray("items");
            Intent intent = new Intent(getContext(), AppsBuilderGallerySlider.class);
            intent.putExtra("items", items.toString());
            intent.putExtra("index", position);
            intent.putExtra("title", title);
            // Request code 1 matches onActivityResult: the slider sets RESULT_OK as soon as it is
            // created, so leaving it also finishes this gallery, whose grid is never filled in
            // slider mode.
            if (slider && !app.isFixedMenu())
                startActivityForResult(intent, 1);
            else
                startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
	
	private class DownloadTask extends AsyncTask<String, Integer, JSONArray> {
		@Override
		protected JSONArray doInBackground(String... u) {
			JSONArray items = null;
			try {
				// Assigns the shared feed field from the worker thread, and itemClick reads its
				// items from it later. A JSONException leaves items null, and that null is passed
				// to setData unchanged.
				feed = JSONManager.getFeed(getContext(), infos, Utility.getLocation(getContext()));
				items = feed.getJSONArray("items");			
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
			
			return items;
		}
		
		@Override
		protected void onPostExecute(JSONArray items) {
            if (slider) {
                // Passes position 0 to the inherited click handler, as if the first item had been
                // tapped.
                onItemClick(null, null, 0, 0);
                progressBar.setVisibility(View.INVISIBLE);
                progressMessage.setText("...");
            } else {
                setData(items);
            }
		}
	}
	
	private Activity getContext() {
		return this;
	}

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the download, and a cancelled AsyncTask skips onPostExecute, so
        // no view of a destroyed activity is touched.
        if(task!=null)
            task.cancel(true);
        if(feedAdapter!=null)
            feedAdapter = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK)
            finish();
    }
    
}
