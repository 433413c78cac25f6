/*
 * Bundles a target ImageView, an image URL, a cache flag and a priority into one request; the
 * ImageManager comparator dequeues lower priority values first.
 */
package com.evteren;

import android.widget.ImageView;

public class ImageRef {

	
    private ImageView imgView;
    private String url;
    private boolean cache;
    /**
     * Starts at 0 and should be set before the request is queued, because changing it later does
     * not reorder a PriorityBlockingQueue.
     */
    private int priority;
    
    public ImageRef(ImageView imgView, String url,boolean cache) {
        this.imgView = imgView;
        this.url = url;
        this.cache = cache;
        this.priority = 0;
        
    }

    public ImageView getImgView() {
        return imgView;
    }

    public void setImgView(ImageView imgView) {
        this.imgView = imgView;
    }

    public String getUrl() {
        return url;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
    
    public int getPriority(){
    	return priority;
    }

    public void setUrl(String url) {
        this.url = url;
    }

	public boolean isCache() {
		return cache;
	}

	public void setCache(boolean cache) {
		this.cache = cache;
	}
   

}
