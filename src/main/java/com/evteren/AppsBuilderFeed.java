/*
 * Shows one configured content category as a list or grid of feed items, taken either from a JSON
 * feed passed in the intent or from a background download. onCreate looks up the category settings
 * from the application and runs the auth check. onPrepareLayout reads those settings, builds the
 * adapter and views through setLayout, and then calls init. init and DownloadTask pass the item
 * array to setData, which fills the adapter. The search dialog filters the shared items array in
 * place. itemClick later indexes into that same array, so positions always match what is on
 * screen.
 */
package com.evteren;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFeed extends Activity implements AdapterView.OnItemClickListener, View.OnTouchListener, View.OnClickListener, AppsBuilderApplication.OnPrepareLayoutListener{
	
	/**
	 * Items currently shown, which may be a search-filtered subset of feed's "items"; itemClick
	 * indexes into this array.
	 */
	protected JSONArray items; 
	/**
	 * Last feed loaded; its "items" array always holds the full, unfiltered list used to restore
	 * after a search.
	 */
	protected JSONObject feed;
	protected String formId;
	protected JSONObject infos;
	protected String title; 
	/**
	 * Non-null only when the category option has an "add" key; it selects the menu variant that
	 * offers the add-form entry.
	 */
	protected String add;
	protected String layout;
	protected String formLabel;
	protected boolean showImage;
	protected Boolean isFixedMenu;
	protected String url;
	protected ProgressBar progressBar;
	protected TextView progressMessage;
	protected LinearLayout emptyView;
	protected AppsBuilderAdapter feedAdapter;
	protected JSONObject layoutoption;
	protected boolean isHome;
	private final String LOG_TAG = "AppsBuilderFeed"; 
	private JSONObject option;
	private AppsBuilderApplication app;
	private ActionsContentView viewActionsContentView;
	/**
	 * Category id path copied from the intent; it is used to look up infos and is forwarded to
	 * every activity started from here.
	 */
	private ArrayList<Integer> category;
	private ArrayList<Integer> categoryIds;
	/**
	 * Read from the intent only at the end of onPrepareLayout; when true, a loaded feed opens its
	 * first item instead of being listed.
	 */
	private boolean slider;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppsBuilderApplication) getApplication();
		category = new ArrayList<Integer>();
		// May be null when the intent has no "category" extra, in which case category stays empty.
		categoryIds = getIntent().getIntegerArrayListExtra("category");
		isHome = getIntent().getBooleanExtra("home",false);
		isFixedMenu = getIntent().getBooleanExtra("fixedmenu",false);
		app.setFixedMenu(isFixedMenu);
		if (categoryIds != null) category.addAll(categoryIds); 

		// No content view is set here; the layout is built later in onPrepareLayout from these
		// category settings.
		infos = app.getCategory(getContext(),category);
		// Both lookups are optional, so auth is null when there is no "pageoption" or "auth"
		// object; that null is passed on to checkForAuth.
		JSONObject pageoption = infos.optJSONObject("pageoption");
		JSONObject auth = pageoption == null ? null : pageoption.optJSONObject("auth");
		if (app.noLandscape()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		Handler handler = new AppsBuilderApplication.AuthHandler(getContext());
		Utility.checkForAuth(this, auth, handler);
	}

	protected void setData(JSONArray items) {
		// A null array is treated as empty, so a failed download still shows the empty message.
		if (items == null) items = new JSONArray();
		// With items present, the loading indicator is swapped for the content; otherwise the
		// empty view stays up, its spinner is hidden and it shows the empty text.
		if (items.length()>0) { 
			Utility.showContentOrLoadingIndicator(getContext(), findViewById(R.id.items), emptyView);
		}
		else {
			emptyView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
			progressMessage.setText("Item empty...");
		}
		feedAdapter.setItems(items);
		// Grid and "list1" layouts hand the items to the adapter's own grid handling, which is
		// bound to the activity's content root; every other layout feeds a plain ListView.
		if (layout.startsWith("grid") || layout.equalsIgnoreCase("list1")) {
			if (layout.startsWith("grid")) feedAdapter.setGridLayout(this, getWindow().getDecorView().findViewById(android.R.id.content), layout, this);
			else feedAdapter.setGridLayout(this, getWindow().getDecorView().findViewById(android.R.id.content), layout, this);
		}
		else {
			ListView listView = (ListView)findViewById(android.R.id.list);
			listView.setAdapter(feedAdapter);
		}
	}

	
	protected void setLayout() {
		// A "list" variant that the layout options cannot support falls back to "list1", so it
		// takes the grid-style path below.
		if (layout.startsWith("list") && (!Utility.checkForLayoutList(layoutoption))) layout = "list1";
		feedAdapter.setShowImage(showImage);
		if (layout.startsWith("grid") || layout.equalsIgnoreCase("list1")) {
		    setContentView(R.layout.lowpanelview);
			// With a fixed menu, the second setContentView replaces the first, and the menu
			// container loads the same inner layout itself.
			if (isFixedMenu) {
				setContentView(R.layout.fixedmenuview);
				viewActionsContentView = (ActionsContentView) findViewById(R.id.contenuto);
				viewActionsContentView.setLayout(R.layout.lowpanelview);	
			}
			if (layout.startsWith("grid")) feedAdapter.setLayout(R.layout.feedgriditem);
			else feedAdapter.setLayout(R.layout.listitem);
	        // The progress view is inflated without attaching, so it gets the container's layout
	        // params, and is then added by hand.
	        emptyView = (LinearLayout) getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup) findViewById(android.R.id.empty), false);
			ViewGroup root = (ViewGroup)findViewById(android.R.id.empty);		
			root.addView(emptyView);
	        
		} else {
		    setContentView(R.layout.listview);
			if (isFixedMenu) {
				setContentView(R.layout.fixedmenuview);
				viewActionsContentView = (ActionsContentView) findViewById(R.id.contenuto);
				viewActionsContentView.setLayout(R.layout.listview);	
			}
	        // Only the ListView path maps titles and descriptions to keys, each with a fallback
	        // key, for example "feed_title" when "title" is absent.
	        feedAdapter.setTitleKeys("title", "feed_title");
	        feedAdapter.setDescriptionKeys("description", "feed_desc");
			JSONObject layoutoption = infos.optJSONObject("layoutoption");
			if (layoutoption != null) {
				try {
					String bgscheme = layoutoption.optString("bgscheme");
					if (layoutoption.has("bgcolor")) {
						String bgcolor = layoutoption.getString("bgcolor");
						// Opacity defaults to 1 when "bgalpha" is missing, so a bare "bgcolor"
						// gives an opaque background.
						double opacity = layoutoption.optDouble("bgalpha",1);
						feedAdapter.setBgColor(Utility.getColor(bgcolor, opacity), bgscheme);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
			ListView listView = (ListView)findViewById(android.R.id.list);
			listView.setOnItemClickListener(this);
	        emptyView = (LinearLayout) getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup) findViewById(R.id.items), false);
			ViewGroup root = (ViewGroup)findViewById(R.id.items);		
			root.addView(emptyView);
			// Registered as the list's empty view, so the ListView hides it once the adapter has
			// rows.
			listView.setEmptyView(emptyView);
	       
		}
        progressBar=(ProgressBar) emptyView.findViewById(android.R.id.progress);
        // A foreground colour of 0 picks the dark spinner drawable; any other value picks the
        // standard one.
        if (Utility.getForeGroundColorBasedOnBGBrightness(this) == 0) progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo_dark));
        else progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo));
        progressMessage=(TextView) emptyView.findViewById(R.id.message);
	}	
	
	/**
	 * Reloads content: a non-empty "feed" extra is parsed on the spot, otherwise the category feed
	 * is downloaded, so the menu's refresh re-parses the same intent feed when one exists.
	 */
	public void init() {
		String formFeed = getIntent().getStringExtra("feed");
		if (formFeed != null && formFeed.length() > 0) {
			try {
				// items is cleared before parsing, so a malformed feed leaves it null rather than
				// stale.
				items = null;
				feed = new JSONObject(formFeed);
				items = feed.getJSONArray("items");
				if (slider) {
					emptyView.setVisibility(View.INVISIBLE);
					// In slider mode the list is skipped and position 0 is opened directly, which
					// needs at least one item.
					onItemClick(null, null, 0, 0);
				}
				else setData(items);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else new DownloadTask().execute(url);
	}
	
	public void onStop() {
		super.onStop();
		// Resets the application's dialog counter whenever this screen leaves the foreground.
		AppsBuilderApplication.dialogCountReset();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    // The menu resource depends on whether the category has an add form; the add item is
	    // relabelled only when a label was configured and the item exists.
	    inflater.inflate(((add != null) ? R.menu.feedmenu1 : R.menu.feedmenu), menu);
	    MenuItem addItem = menu.findItem(R.id.add);
	    if (formLabel != null && addItem != null) addItem.setTitle(formLabel);
	    return true;
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
	    int id = item.getItemId();
	    // Refresh simply reruns init, so any active search filter is dropped.
	    if (id == R.id.refresh) init();
	    else if (id == R.id.add){
			Intent intent = new Intent(this.getContext(), AppsBuilderForm.class);			
			intent.putExtra("category", category);
			intent.putExtra("firstopen", "yes");
			intent.putExtra("formId", formId);
			intent.putExtra("slider",slider);
			this.getContext().startActivity(intent);
		}
	    else if (id == R.id.search) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("Search");

			// Set an EditText view to get user input 
			final EditText input = new EditText(this);
			alert.setView(input);

			// Filtering runs over the full feed list, never over an earlier result, so a new
			// search always starts from every item.
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				JSONObject feed = AppsBuilderFeed.this.feed;
				JSONArray itemsorig;
				JSONObject it;
				try {
					if (feed != null) {
						// An empty query restores the full list.
						if (value.length()==0) {
							items = feed.getJSONArray("items");
						}
						else {
							items = new JSONArray();
							itemsorig = feed.getJSONArray("items");
							// Case-insensitive substring match on title, description, content and
							// data; the break adds each item at most once. Example: query "Cat"
							// matches title "Concatenate".
							for (int i=0;i<itemsorig.length();++i) {
								boolean found = false;
								it = itemsorig.getJSONObject(i);
								String[] keys = {"title","description","content","data"};
								for (int j=0;(j<keys.length)&&!(found);++j) {
									found = it.optString(keys[j],"").toLowerCase().contains(value.toLowerCase());
									if (found) {
										items.put(it);
										break;
									}
								}
							}
						}
						setData(items);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			  }
			});

			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
			    // Canceled.
			  }
			});

			alert.show();
			 
	    }
	    else ret = super.onOptionsItemSelected(item);

	    return ret;
	}
	
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		itemClick(position);
	}
		
	/**
	 * Chooses what opening an item does from its "show" value, "insidelink" when the key is
	 * absent: "none" does nothing, "link" hands off to an external viewer, "insidelink" opens the
	 * item's link in the in-app web view, and any other value opens the whole feed at this
	 * position.
	 */
	protected void itemClick(int position) {
		JSONObject item;
		try {
			AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
			item = items.getJSONObject(position);
			String show = item.optString("show", "insidelink");
			if (show.equals("none")) return;
			else if (show.equals("link")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String content = item.optString("content","");
				if (content.length()>0) intent.setDataAndType(Uri.parse(item.getString("link")), content);
				else intent.setData(Uri.parse(item.getString("link")));
				startActivity(intent);
			}
			else if (show.equals("insidelink")) {
			    Intent intent = new Intent(getContext(), AppsBuilderWebView.class);
	            intent.putExtra("url", item.getString("link"));
	            intent.putExtra("feedType", "web");
	            intent.putExtra("title", item.getString("title"));
	            intent.putExtra("cache",option.optBoolean("cache",false));
	            intent.putExtra("category", category); 
				startActivity(intent);
			}
			else {
			    Intent intent = new Intent(getContext(), AppsBuilderWebView.class);
			    // Shares a copy of feed holding the current, possibly filtered, items, so the index
			    // passed below points to the item that was tapped and feed keeps the full list.
			    app.setFeed(new JSONObject(feed.toString()).put("items", items));
			    intent.putExtra("index", position);
			    intent.putExtra("category", category);
				// The category option's "urltype" decides the viewer mode; "video" also resets the
				// shared seek position to -1.
				if (option.getString("urltype").equalsIgnoreCase("video")) {
					AppsBuilderWebView.seekTo = -1; 
					intent.putExtra("feedType", "video");
				} 
				else intent.putExtra("feedType", "news");
	            intent.putExtra("title", title);
				startActivity(intent); 
				// A slider screen without a fixed menu closes itself, so going back skips it.
				if (layout.equalsIgnoreCase("slider") && (!app.isFixedMenu())) finish();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

	private class DownloadTask extends AsyncTask<String, Integer, JSONArray> {

		@Override
		protected JSONArray doInBackground(String... params) {
			// Returns null when the feed fails to load or has no "items" array; setData then shows the
			// empty state.
			JSONArray items = null;
			try {
				AppsBuilderFeed.this.items = null;
				feed = JSONManager.getFeed(getContext(), infos,Utility.getLocation(getContext()));
				// The outer items field is set here as well, because itemClick and search read it
				// rather than the returned value.
				AppsBuilderFeed.this.items = feed.getJSONArray("items");
				items = AppsBuilderFeed.this.items;
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}					
			return items;
		}

		@Override
		protected void onPostExecute(JSONArray items) {
			// Runs after onPrepareLayout has set slider from the intent, so a downloaded feed
			// honours slider mode; a failed download shows the empty state instead.
			if (slider && items != null) {
				emptyView.setVisibility(View.INVISIBLE);
				onItemClick(null, null, 0, 0);
			}
			else setData(items);
		}
	}
	
	private Activity getContext() {
	   return this;
	}
	
	
	/**
	 * viewActionsContentView is only assigned by setLayout when isFixedMenu is true; this toggles
	 * between the menu panel and the content.
	 */
	public void onActionsButtonClick(View view) {
		if (viewActionsContentView.isActionsShown()) {
			viewActionsContentView.showContent();
		} else {
			viewActionsContentView.showActions();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful result for request code 3 closes this screen too.
		if ((requestCode == 3) && (resultCode == Activity.RESULT_OK)) {
			finish();
		}
	}
	
	@Override
	public void onClick(View view) {
		// Expects each tapped grid or list1 view to carry its item position as an Integer tag.
		int position = ((Integer) view.getTag()).intValue();
		itemClick(position);
	}	

	@Override
	public boolean onTouch(View view, MotionEvent event) {
	    // Compares action bits, not whole values: ACTION_DOWN (0) shares no bits with
	    // ACTION_OUTSIDE (4) or ACTION_POINTER_DOWN (5), so it dims the view to 0.4, while
	    // ACTION_UP (1) shares a bit with 5 and restores alpha 1.
	    if ((event.getAction() & MotionEvent.ACTION_OUTSIDE) > 0 || (event.getAction() & MotionEvent.ACTION_POINTER_DOWN) > 0) {
	    	if (Utility.hasHoneycomb()) view.setAlpha(1);
	     } else {
	         if (Utility.hasHoneycomb()) view.setAlpha((float) 0.4);
	     }
	     view.invalidate();
	     // Returning false lets the touch go on to click handling.
	     return false;
	}
	
	@Override
	public void onPrepareLayout() {
		formId = getIntent().getStringExtra("addform");				
		if (infos != null) {
			title = infos.optString("nome", "");
			// Missing keys fall back to an empty title, the "list" layout and an image-showing
			// feed.
			layout = infos.optString("layout","list");
			option = infos.optJSONObject("option");
			layoutoption = infos.optJSONObject("layoutoption"); 
			url = option.optString("url",null);
			add = option.optString("add",null);
			showImage = option.optBoolean("img", true);
			formLabel = option.optString("addformlabel",null);
		}
		// feed is cleared so that a search before the first load does nothing.
		feed = null;
		feedAdapter = new AppsBuilderAdapter(this, null, layoutoption, R.layout.feedlistitem, true);
		feedAdapter.setImageKey("thumb", false, 70);
		feedAdapter.setAdjustViewBounds(true);
		setLayout();   
		if (title != null) {
			TextView t = (TextView) findViewById(R.id.title);
			t.setText(title);
		}

		// Home screens use the primary header unless a fixed menu is present; other screens always
		// use the secondary header and background.
		if (isHome) {
			if (isFixedMenu) Utility.setBackgrounds(this, "header2", "bg", layoutoption);
			else Utility.setBackgrounds(this, "header", "bg", layoutoption);
		}
		else Utility.setBackgrounds(this, "header2", "bg2", layoutoption);
		
		Utility.setHeader(this);
		setPopupMenu();
		Utility.setAdv(this);
		slider = false;
		if (getIntent().getBooleanExtra("slider",false)) slider = true;
		// The "empty" extra shows the content area without loading any feed.
		if (getIntent().getBooleanExtra("empty", false)) Utility.showContentOrLoadingIndicator(getContext(), getContext().findViewById(R.id.items), emptyView); 
        else init();
		if (isFixedMenu) Utility.setFixedMenu(getContext(),viewActionsContentView);
	
	}


	
	@Override
	public void onRestart() {
		super.onRestart();
		// Ads are only re-applied on restart when the application has them enabled.
		if (app.isAdvEnabled()) Utility.setAdv(this);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setPopupMenu() {
		// Popup menus need Honeycomb; on older releases the right button gets no handler.
		if (Utility.hasHoneycomb()) {
			ImageView right_btn = (ImageView) findViewById(R.id.right_btn);
			final PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.title));
			Menu menu = popupMenu.getMenu();
			getMenuInflater().inflate(((add != null) ? R.menu.feedmenu1 : R.menu.feedmenu), menu);
			MenuItem addItem = menu.findItem(R.id.add);
			if (formLabel != null && addItem != null) addItem.setTitle(formLabel);
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Popup choices go through onOptionsItemSelected, so they behave exactly like
					// the options menu.
					return onOptionsItemSelected(item);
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

}
