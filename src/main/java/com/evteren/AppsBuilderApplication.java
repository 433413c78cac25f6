/*
 * Holds state shared by every screen of the app. It loads the app's configuration JSON once from
 * local storage and caches it in infos. It reshapes the top-level categories for bottom-tab
 * layouts and walks the category tree by index path. It also owns one MediaPlayer, two lazily
 * started image loaders, a progress dialog counted across callers under lockObject, the GPS clock
 * offset taken from location updates, and GCM registration. Category and tab methods call getInfos
 * themselves, so the first one of them to run loads the configuration.
 */
package com.evteren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderApplication extends Application implements LocationListener{

    /**
     * Notification id shared by the audio screens, so the playback notification can be cancelled
     * from either one.
     */
    public static final int NOTIFICATION_AUDIO = 1;
    private LocationManager locationManager;
    private JSONObject infos;
    private JSONObject feed;
    public boolean isTab = false;
    public boolean isSlideTab = false;
    public boolean noLandscape = false;
    private View viewToShow;
    private boolean logoutButton = false;
    /**
     * Null means never set; isFixedMenu reports null as false.
     */
    private Boolean isFixedMenu = null;
    /**
     * Static, so every caller sees the same view whichever instance stored it.
     */
    private static WebView advWebView = null;
    private boolean advEnable = false;
    private ImageManager imageManager;
    private ImageManager bigImageManager;
    /**
     * One player for the whole process, handed out by getPlayer so that playback is not tied to a
     * single activity.
     */
    private MediaPlayer player = new MediaPlayer();
    public int id;
    private static final String SHARED_PREFERENCES = "com.evteren.SHARED_PREFERENCES";
    private AsyncTask<Void, Void, Void> mRegisterTask;
    static class dialogLock {
    };
    /**
     * Monitor guarding dialog and dialogCount in the three static dialog methods.
     */
    public static dialogLock lockObject = new dialogLock();
    /**
     * Number of progressDialogSet calls not yet matched by progressDialogDismiss.
     */
    static volatile int dialogCount;
    static volatile ProgressDialog dialog;
    /**
     * GPS fix time minus device clock, in milliseconds; for example, a fix stamped 1500 ms ahead
     * of the device clock stores 1500.
     */
    public static long gpsTimeDifference;

    public interface OnPrepareLayoutListener {
        void onPrepareLayout();
    }

    public interface FragmentInterface {
        void setPopupMenu();
    }

    /**
     * Receives the result of an authentication attempt: a bundle with "auth" true triggers
     * onPrepareLayout, and a missing or false flag shows the failure message on the stored
     * activity.
     */
    public static class AuthHandler extends Handler {

        OnPrepareLayoutListener mCallback;
        Activity context;

        public AuthHandler(Activity context){
            this.context = context;
            try {
                // Casting in the constructor makes a wrong activity fail at creation rather than
                // later, when a message arrives.
                mCallback = (OnPrepareLayoutListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement OnPrepareLayoutListener");
            }
        }

        /**
         * The callback comes from the fragment, while the activity is still kept for showing the
         * failure message.
         */
        public AuthHandler(Activity context, Fragment fragment){
            this.context = context;
            try {
                mCallback = (OnPrepareLayoutListener) fragment;
            } catch (ClassCastException e) {
                throw new ClassCastException(fragment.toString() + " must implement OnPrepareLayoutListener");
            }
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if(bundle.containsKey("auth") && bundle.getBoolean("auth")){
                mCallback.onPrepareLayout();
            }else{
                Utility.authenticationFailedShow(context);
            }
        }
    };

    /**
     * Closes any open dialog and zeroes the count, whatever number of callers are still pending.
     */
    public static void dialogCountReset(){
        synchronized(lockObject) {
            if(dialog != null){
                dialog.cancel();
                dialog = null;
            }
            dialogCount = 0;
        }
    }

    /**
     * Only the first caller creates the dialog; later callers just raise the count. For example,
     * two parallel loads give a count of 2, and the dialog stays up until both dismiss.
     */
    public static void progressDialogSet(Activity context){
        synchronized(lockObject) {
            if(dialog == null){
                // Zeroing here discards any count left over from a dialog that is no longer shown.
                dialogCount = 0;
                dialog = ProgressDialog.show(context, "", "Loading UI.", true);
                dialog.setCancelable(true);
            }
            dialogCount++;
        }
    }

    /**
     * Each call must pair with one earlier progressDialogSet; the dialog closes when the count
     * drops back to zero.
     */
    public static void progressDialogDismiss(){
        synchronized(lockObject) {
            dialogCount--;
            if(dialogCount == 0){
                dialog.cancel();
                dialog = null;
            }
        }
    }

	/**
	 * Stores the id in the field first, because getIDApp reads that field for the value written to
	 * preferences; commit writes synchronously.
	 */
	public void setIDApp(Activity context, int id){
		SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
		this.id = id;
        editor = settings.edit();
        editor.putInt("appId", getIDApp(context));
        editor.commit();
	}
	
	public int getIDApp(Activity context){
		return id;
	}
	
	public void setAdvWebView(WebView adv){
		advWebView = adv;
	}
	
	public WebView getAdvWebView(){
		return advWebView;
	}
	public boolean isAdvEnabled(){
		return advEnable;
	}
	
	public void enableAdv(boolean enable){
		this.advEnable = enable;
	}

	/**
	 * Fetched from the first activity that asks, then cached for all later callers.
	 */
	@SuppressWarnings("static-access")
	public LocationManager getLocationManager(Activity context) {           
	    if (this.locationManager == null) {

            this.locationManager = (LocationManager)context.getSystemService(context.LOCATION_SERVICE);      

	    }      

	    return this.locationManager;
	}
    
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	  }

	@Override
	public void onLocationChanged(Location location) {
		// Only fixes from the GPS provider update the offset; network fixes are ignored.
		if(location.getProvider().equalsIgnoreCase(android.location.LocationManager.GPS_PROVIDER)){
    		long gps = location.getTime();
    		long st = System.currentTimeMillis();
    		AppsBuilderApplication.gpsTimeDifference = gps - st;
    	}
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		
	}
	
	@Override
	public void onProviderEnabled(String provider) {
		
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@SuppressWarnings("static-access")
	public JSONObject getInfos(Activity context){
		JSONObject resp = null;
		// The Application object is the same instance as this, so setInfos below fills the infos
		// field that is read on the next line.
		AppsBuilderApplication appData = ((AppsBuilderApplication) context.getApplication());
		if(infos == null){
			SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES, context.MODE_PRIVATE);
			int id = settings.getInt("appId", 0);
	    	setIDApp(context, id);
	    	try{
	    		resp = JSONManager.getAppJSONLocal(context);
				appData.setInfos(resp);
				if (infos.optString("layout", "").equals("lowpanel")) {
		            // setTab calls getInfos again; since infos is now set, that inner call returns
		            // the cache and does not reload.
		            appData.setTab(context, true, false);
		    	}else if(infos.optString("layout", "").equals("tabslide")){
		    		appData.setTab(context, true, true);
		    	}
	    	}catch(NullPointerException e){
	    		resp = null;
				e.printStackTrace();
			}
		}else{
			resp = infos;
		}
		return resp;
	}

	public void setInfos(JSONObject infos){
		this.infos = infos;
	}

	public MediaPlayer getPlayer(){
		if(this.player == null){
			this.player  = new MediaPlayer();
		}
		return this.player;
	}
	

	public void stopPlayer(){
		if(this.player != null){
			this.player.stop();
		}
	}

	/**
	 * Two separate loaders, one for ordinary images and one for big images, each created and
	 * started only while its field is null.
	 */
	public void createImageManager(Activity context){
		if(imageManager == null){
			imageManager = new ImageManager(context);
			imageManager.start();
		}
		if(bigImageManager == null){
			bigImageManager = new ImageManager(context);
			bigImageManager.start();
		}
	}
	
	public void displayImage(String url, Activity context, ImageView imageView, int priority){
        createImageManager(context);
		imageManager.displayImage(url, context, imageView, priority);
	}

	public void fetchImage(String url, Activity context){
		createImageManager(context);
		imageManager.displayImage(url, context, null, 2);
	}

	public View getViewToShow(){
		return viewToShow;
	}


	public void setViewToShow(View view){
		viewToShow = view;
	}

	@SuppressWarnings("static-access")
	public Bitmap getImage(Activity context, String url){
		createImageManager(context);
		return imageManager.getImage(context, url);
	}

	@SuppressWarnings("static-access")
	public String getImagePath(Activity context, String url){
		createImageManager(context);
		return imageManager.getImagePath(context, url);
	}

	@SuppressWarnings({ "deprecation", "static-access" })
	public Drawable getDrawable(Activity context, String url){
		createImageManager(context);
		return new BitmapDrawable(context.getResources(), this.getImage(context, url));
	}

	public void fetchImage(String url, Activity context, int priority){
		createImageManager(context);
		imageManager.displayImage(url, context, null, priority);
	}

	public void fetchBigImage(String url, Activity context, int priority){
		createImageManager(context);
		bigImageManager.displayImage(url, context, null, priority);
	}

	/**
	 * position is an index path through nested "child" arrays. For example, [2,0] selects
	 * categories[2].child[0]. A null or empty path returns the whole configuration, and a bad
	 * index or missing key returns null.
	 */
	public JSONObject getCategory(Activity context, ArrayList<Integer> position){
		JSONObject cat = null;
		JSONArray categories;
		if(position == null || position.size() == 0){
			cat = getInfos(context);
		}else{
			try {
				 categories = getInfos(context).getJSONArray("categories");
				 int p = 0;
				 // The loop stops one short of the end, so p is left at the last index, which
				 // selects the final object.
				 for(p = 0; p < position.size() - 1; p++ ){
					 categories = categories.getJSONObject(position.get(p)).getJSONArray("child");
				 }
				 cat = categories.getJSONObject(position.get(p));
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return cat;
	}
	
	/**
	 * Walks the same index path as getCategory and replaces the "child" array of the node it
	 * reaches; a null or empty path changes nothing.
	 */
	public void addTree(Activity context, ArrayList<Integer> position, JSONArray categories){
		if(!(position == null || position.size() == 0)){
			try {
				JSONArray cat = getInfos(context).getJSONArray("categories");
				int p = 0;
				for(p = 0; p < position.size() - 1; p++ ){
					cat = cat.getJSONObject(position.get(p)).getJSONArray("child");
				}
				cat.getJSONObject(position.get(p)).put("child", categories);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isTab() {
		return isTab;
	}
	
	public boolean noLandscape() {
		return noLandscape;
	}
	
	public void setNoLandscape(boolean noland) {
		noLandscape = noland;
	}
	
	/**
	 * True only below API level 14.
	 */
	public boolean isBackPhysicalAvailable(){
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * For bottom tabs without sliding, it rewrites the cached categories so that at most five tabs
	 * show. If there are more than five, it keeps the first four and adds a synthetic "more" list
	 * holding the rest. For example, 7 categories become tabs 0–3 plus "more" containing 4–6.
	 * Exactly five are kept as they are.
	 */
	public void setTab(Activity context, boolean tab, boolean slideTab){
		this.isTab = tab;
		this.isSlideTab = slideTab;
		if(isTab && !slideTab){
			JSONArray tabcategories = new JSONArray();
			try {
				JSONArray categories = getInfos(context).getJSONArray("categories");
				// The icon for the "more" entry comes from style.moreimg; if that key is absent,
				// the icon is empty.
				String optionimg = getInfos(context).getJSONObject("style").optString("moreimg", "");
				if(categories.length() > 5){
					for(int i = 0; i < categories.length() && i < 4; i++ ){ 
						tabcategories.put(categories.get(i));
					}	
					JSONArray morechilds = new JSONArray();
					for(int i = 4; i < categories.length(); i++ ){ 
						morechilds.put(categories.get(i));
					}
					JSONObject more = new JSONObject();
					more.put("nome", "more");
					more.put("descrizione", "");
					more.put("img", optionimg);
					more.put("imgsize", "60");
					more.put("layout", "list");
					more.put("option", new JSONObject());
					more.put("layoutoption", new JSONObject());
					more.put("pageoption", new JSONObject());
					more.put("child", morechilds);
					tabcategories.put(more);
				}else{
					for(int i = 0; i < categories.length(); i++ ){ 
						tabcategories.put(categories.get(i));
					}	
				}
				
				// Replacing the array in the cached object means every later getInfos or
				// getCategory call sees the tab list.
				getInfos(context).put("categories", tabcategories);
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
	}
	
	public void setFeed(JSONObject feed){
		this.feed = feed;
	}
	
	public JSONObject getFeed(){
		return this.feed;
	}
	
	
	/**
	 * If the device has no GCM id yet, it asks GCM to register, and the result arrives outside
	 * this method. If an id exists, it registers that id with the server on a background thread
	 * and drops the GCM registration when the server call fails.
	 */
	public void setGCM(final Activity context, String sender_id){
		GCMRegistrar.checkDevice(context);
        final String regId = GCMRegistrar.getRegistrationId(context);
        if (regId.equals("")) {
          // Registers the device on GCM.
          GCMRegistrar.register(context, sender_id);
        } else {
          // Device is already registered on GCM, register it on the server.
          mRegisterTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
              boolean registered = Utility.register(context, regId);
              // Server registration failed, drop the GCM registration.
              if (!registered) {
                GCMRegistrar.unregister(context);
              }
              return null;
            }
            @Override
            protected void onPostExecute(Void result) {
              // Clears the reference once the background registration has finished.
              mRegisterTask = null;
            }
          };
          mRegisterTask.execute(null, null, null);
        }
	}
	
	public void setLogout(boolean show){
		this.logoutButton = show;
	}

	public boolean isLogout() {
		return logoutButton;
	}
	
	/**
	 * Shows a blocking error alert; OK finishes the current activity and opens the tab view on its
	 * home page.
	 */
	public static void ErrorNotify(final Activity context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		 AlertDialog alertDialog = builder.setTitle("")
	           .setIcon(context.getResources().getDrawable(android.R.drawable.ic_dialog_alert))
	           .setMessage("Error retrieving data")
	           .setPositiveButton(android.R.string.ok, 
	                   new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int which) {
	                           context.finish();
	               			   Intent intent = new Intent(context, AppsBuilderTabView.class);
	               			   // CLEAR_TOP brings an existing tab view to the front and removes
	               			   // the activities above it.
	               			   intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	               			   intent.putExtra("home", true);
	               			   intent.putExtra("title", "");
	               			   context.startActivity(intent);
	                       }
	                   }
	           )
	           .create();
		          
		 alertDialog.show();	
	}
	
	public void setFixedMenu(Boolean bool){
		this.isFixedMenu = bool;
	}
	
	public boolean isFixedMenu(){
		return (this.isFixedMenu == null) ? false: this.isFixedMenu;
	}
}
