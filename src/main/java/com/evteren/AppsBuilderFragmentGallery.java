/*
 * Shows a category's feed as an image gallery: without an "itype" argument, setLayout forces the
 * parent's grid path with "grid3" and switches cells to galleryitem, while a "pdf" itype keeps the
 * parent's layout choice. init waits for the first layout pass before running this class's own
 * DownloadTask, which feeds setData or, in slider mode, pops the back stack and opens item 0. Item
 * clicks open AppsBuilderGallerySlider with the feed's items as a JSON string and the clicked
 * index.
 */
package com.evteren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;

import org.json.JSONArray;
import org.json.JSONException;

public class AppsBuilderFragmentGallery extends AppsBuilderFragmentFeed {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	view = super.onCreateView(inflater, container, savedInstanceState);
	return view;
    }
    
    @Override
    public void init() {
	// the download starts once the view has been laid out
	if (view.getViewTreeObserver().isAlive()) {
	    view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

		    @SuppressWarnings("deprecation")
		    @SuppressLint("NewApi")
		    @Override
		    public void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
			    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			new DownloadTask().execute(url);
		    }

		});
		view.requestLayout();
	}	
    }
    
    @Override
    protected void setLayout(LayoutInflater inflater, ViewGroup container) {
	String itype = getArguments().getString("itype");
	if ( itype != null) {
	    if (itype.equalsIgnoreCase("pdf"))
		super.setLayout(inflater, container);
	}
	else {
	    // Setting "grid3" first sends the parent down its grid branch, lowpanelview with
	    // feedgriditem, before the cell layout is replaced.
	    layout = "grid3";
	    super.setLayout(inflater, container);
	    if (layout.startsWith("grid")) {
		feedAdapter.setLayout(R.layout.galleryitem);
	    }	
	}
    }
    
    private class DownloadTask extends AsyncTask<String, Integer, JSONArray> {

	@Override
	protected JSONArray doInBackground(String... u) {

	    // A local array; the parent's items field is not set here, which is why onItemClick reads
	    // feed directly.
	    JSONArray items = null;
	    try {
		feed = JSONManager.getFeed(getContext(), infos, Utility.getLocation(getContext()));
		items = feed.getJSONArray("items");
	    } catch (JSONException e) {
		e.printStackTrace();
		items = null;
	    }

	    return items;
	}

	@Override
	protected void onPostExecute(JSONArray items) {
	    // the user may have left the screen while the feed was loading
	    if (!isAdded()) return;
	    if (slider) {
		FragmentManager fm = getFragmentManager();
		// Slider mode removes the top back-stack entry before opening the first image.
		fm.popBackStack();
		onItemClick(null, null, 0, 0);
	    } else {
		setData(items);
	    }
	}
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
	try
	{
	    // Reads the items array of feed, since this class's task never fills the items field.
	    JSONArray items = feed.getJSONArray("items");		    
		Intent intent = new Intent(getContext(), AppsBuilderGallerySlider.class);
		intent.putExtra("items", items.toString());
		intent.putExtra("index", position);
		intent.putExtra("title", title);
		startActivity(intent);
	}
	catch (JSONException e) {
	    e.printStackTrace();
	}
    }

    private Activity getContext() {
	return getActivity();
    }


}
