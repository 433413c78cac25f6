/*
 * Prefetches the images listed in a JSON array extra, starting one thread per entry. Relative
 * paths get the baseurl string resource prepended, empty or unreadable entries are skipped, and an
 * array that fails to parse is only printed. onHandleIntent returns without waiting for the
 * threads.
 */
package com.evteren;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

public class AppsBuilderDownloadService extends IntentService {

    public AppsBuilderDownloadService() {
	super("AppsBuilderDownloadService");
    }

    protected void onHandleIntent(Intent intent) {
        String image = intent.getStringExtra("images");
   final  JSONArray images;
        try {
            images = new JSONArray(image);
            for(int i = 0; i < images.length(); ++i)
            {
        	// Copied into a final local so the Runnable can capture the index.
        	final int x = i;    	
        	Thread thread =   new Thread(new Runnable(){
        	    public void run() {
        		String img = null;
        		try {
        		    img = images.getString(x);
        		} catch (JSONException e) {
        		    e.printStackTrace();
        		}
        		if(img != null && !img.equals("")){
        		    
        		    if(!img.startsWith("http"))
        		    {
        			img = getString(R.string.baseurl) + img;
        		    }
        		    ImageManager.getBitmap(img, -1, -1);
        		}
        	    }
        	    });

        	        thread.start(); 
            }
	 
	} catch (NullPointerException e) {
	  e.printStackTrace();
	} catch (JSONException e) {
	    e.printStackTrace();
	}

    }

}
