/*
 * Hosts the home screen as swipeable tabs, one per usable entry of the app definition's
 * "categories" array, shown through a ViewPager and a TabPageIndicator. Utility.getClass turns
 * each category into a fragment Bundle. The Bundles and tab names live in static lists that the
 * inner FragmentStatePagerAdapter reads, and it records each created fragment in the static
 * fragments map by position. replaceFragment swaps the Bundle at a position and makes the adapter
 * rebuild its pages. Every adapter update ends in updatePopup, which refreshes the current
 * fragment's popup menu.
 */
package com.evteren;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evteren.SlideTabLibrary.TabPageIndicator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderTabSlideActivity extends FragmentActivity{
	
	private final String LOG_TAG = "AppsBuilderTabSlideActivity";
	/**
	 * Static, so the tab setup survives activity re-creation; onCreate clears it only on a fresh
	 * start.
	 */
	private static final ArrayList<Bundle> bundles = new ArrayList<Bundle>();
	private static final ArrayList<String> names = new ArrayList<String>();
	/**
	 * Maps a tab position to the fragment most recently created for it by getItem.
	 */
	private static SparseArray<Fragment> fragments = new SparseArray<Fragment>();
	private ViewPager pager;
	private TabPageIndicator indicator;
	private mFragmentPagerAdapter adapter;
	private JSONArray categories = new JSONArray();
	/**
	 * Position seen at the previous tabIsChanged call; -1 until the first call.
	 */
	private int curr = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tabslide);
		
		JSONObject infos = null;
		AppsBuilderApplication app = (AppsBuilderApplication)getApplication();
		try {
			infos = app.getInfos(this);
			categories = infos.getJSONArray("categories");
			 
		} catch (NullPointerException e1) {
			// With an empty definition, categories keeps its empty initial array, so no tabs are
			// built; a JSONException leaves it empty too.
			infos = new JSONObject(); // no app definition to be had: a home without tabs
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(app.noLandscape()){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// A saved state means the static lists still hold the tabs from before, so they are kept
		// and the loop below is skipped.
		if(savedInstanceState == null){
			bundles.clear();
			names.clear();
			fragments.clear();
		}
		if(bundles.size() == 0){
			for(int i = 0; i<categories.length(); i++){
				try {
					JSONObject cat = categories.getJSONObject(i);
					ArrayList<Integer> icat = new ArrayList<Integer>();
					icat.add(i);
					Bundle bundle = Utility.getClass(this, cat, icat);
					
					// Action-view categories get no tab; every other Bundle is marked as a home
					// tab that draws into this activity's header.
					if(bundle != null && !bundle.get("class").equals("com.evteren.AppsBuilderFragmentActionView")){
						bundle.putBoolean("home", true);
						bundle.putBoolean("tabslide", true);
						bundle.putInt("headerid", R.id.header);
						names.add(cat.getString("nome"));
						bundles.add(bundle);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		Utility.setBackgrounds(getContext(), getContext().findViewById(R.id.header), "header", "bg", infos.optJSONObject("layoutoption"));
		Utility.setHeader(this);
		
		String title = infos.optString("nome","");
    	if(title != null){
    		TextView  txt = (TextView) getContext().findViewById(R.id.title);
    		txt.setText(title);
    	}

		adapter = new mFragmentPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // Fewer than 7 tabs keeps them all alive, for example 5 tabs give a limit of 5. With 7 or
        // more, only one page on each side is kept.
        if(bundles.size()<7){
        	 pager.setOffscreenPageLimit(bundles.size());
        }else{
        	pager.setOffscreenPageLimit(1);
        }
       
        indicator = (TabPageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        indicator.setSlideActivity(this);
		
	}
	
	public void tabIsChanged(){
		int currentPosition = indicator.getCurrentItem();
		
		// Skips the first call. Afterwards, landing on a map tab re-creates its fragment from its
		// Bundle.
		if(curr!=-1){
			Object currf = fragments.get(currentPosition);
		    try {
				if(currf.getClass().equals(Class.forName("com.evteren.AppsBuilderFragmentMap"))){
					replaceFragment(bundles.get(currentPosition));
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		curr=currentPosition;
	}
	
	public void updatePopup(){
		int currentPosition = indicator.getCurrentItem();
		
		boolean hasHoneycomb = Utility.hasHoneycomb();
    	
	    try {
	    	// Popup menus are refreshed only from Honeycomb on; any failure while finding or
	    	// updating them is ignored.
	    	if(hasHoneycomb){
	    		Object f = fragments.get(currentPosition);
				if(f != null){
					if(f.getClass().equals(Class.forName("com.evteren.AppsBuilderFragmentFeed"))){
						((AppsBuilderFragmentFeed)f).setPopupMenu();
					}else if(f.getClass().equals(Class.forName("com.evteren.AppsBuilderFragmentMap"))){
						((AppsBuilderFragmentMap)f).setPopupMenu();
					}else if(f.getClass().equals(Class.forName("com.evteren.AppsBuilderFragmentAudio"))){
						((AppsBuilderFragmentAudio)f).setPopupMenu();
					}else if(f.getClass().equals(Class.forName("com.evteren.AppsBuilderFragmentCategory"))){
						((AppsBuilderFragmentCategory)f).setPopupMenu();
					}else if(f.getClass().equals(Class.forName("com.evteren.AppsBuilderFragmentWebView"))){
						((AppsBuilderFragmentWebView)f).setPopupMenu();
					}else if(f.getClass().equals(Class.forName("com.evteren.AppsBuilderFragmentGallery"))){
						((AppsBuilderFragmentGallery)f).setPopupMenu();
					}else if(f.getClass().equals(Class.forName("com.evteren.AppsBuilderFragmentForm"))){
						((AppsBuilderFragmentForm)f).setPopupMenu();
					}else if(f.getClass().equals(Class.forName("com.evteren.AppsBuilderFragmentContact"))){
						((AppsBuilderFragmentContact)f).setPopupMenu();
					}
				}
			} 
	    	}catch (Exception e) {}
	}
	
	private class mFragmentPagerAdapter extends FragmentStatePagerAdapter{

		/**
		 * Returned for every page by getItemPosition: POSITION_NONE after replaceFragment makes
		 * notifyDataSetChanged drop and rebuild the pages held, and getItem restores
		 * POSITION_UNCHANGED.
		 */
		private int replace = PagerAdapter.POSITION_UNCHANGED;
		
		public mFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		public void replaceFragment(){
			replace = PagerAdapter.POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			Bundle bundle = bundles.get(position);
			Fragment f = null;
			try {
				// The fragment class is read from the Bundle's "class" entry. An unknown class is
				// logged and null is returned.
				f = Fragment.instantiate(getContext(), Class.forName(bundle.getString("class")).getName(), bundle);
				fragments.put(position, f);
				replace = PagerAdapter.POSITION_UNCHANGED;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			return f;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return names.get(position);
		}

		@Override
		public int getCount() {
			return bundles.size();
		}
		
		@Override
	    public int getItemPosition(Object object) {
	      return replace;
	    }
		
		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
			// Runs after every page transaction, so the visible fragment's popup menu matches the
			// current tab.
			updatePopup();
		}
	}
	
	private FragmentActivity getContext(){
		return this;
	}
	   
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		AppsBuilderApplication app = (AppsBuilderApplication)getApplication();
		getMenuInflater().inflate(R.menu.homemenu, menu);
		menu.findItem(R.id.logout).setEnabled(app.isLogout());
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
	    boolean consumed;
	     
	    if (id == R.id.logout){
	    	// The activity finishes only when Utility.logout reports success.
	    	if(Utility.logout(this)){
	    		finish();
	    	}
	    	consumed = true;
	    }else if(id == R.id.reload){
	    	Intent i = new Intent(getBaseContext(), AppsBuilderSplash.class);
	    	// Restarts from the splash screen, clearing activities above it if it is already in
	    	// the stack.
	    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(i);
	    	consumed = true;
	    }else if (id == R.id.info){
	    	AppsBuilderApplication app = (AppsBuilderApplication)getApplication();
	    	JSONObject infos = app.getInfos(this);
			try{
				// getString throws when "info" is missing; the catch then shows no dialog.
				String info = infos.getString("info");
			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    if(info != null && info.length()>0){
			    	 builder.setMessage(info);
			    }else{
			    	builder.setMessage("no info");
			    }
			 
				AlertDialog alert = builder.create();
				alert.show();
			}catch(Exception ex){
				ex.printStackTrace();
			}
			consumed = true;
	    }else{
	    	consumed = super.onOptionsItemSelected(item);
	    }
	    return consumed;
	}
	
	public void replaceFragment(Bundle bundle){
		replaceFragment(bundle, indicator.getCurrentItem());
	}

	public void replaceFragment(Bundle bundle, int index) {
		// replace the fragment of the tab at index
		if(bundle != null && index>-1){
			bundle.putBoolean("home", true);
			bundle.putBoolean("tabslide", true);
			bundle.putInt("headerid", R.id.header);
			// Removing and re-inserting at the same index keeps tab order and names unchanged
			// while swapping the Bundle. An index of -1 or a null Bundle does nothing.
			bundles.remove(index);
			bundles.add(index,bundle);
			adapter.replaceFragment();
			adapter.notifyDataSetChanged();
		}
	}

}
