/*
 * Shows one app category's feed as a list or grid, taking its title, layout and options from the
 * category record that the application returns for the category ids in the arguments. onCreateView
 * builds the view and adapter; init, run from onPrepareLayout or the refresh menu, either parses a
 * feed passed in the arguments or downloads one with DownloadTask, and setData hands the items to
 * the adapter. The fields feed and items hold the loaded feed and the list currently shown, which
 * search may narrow; onItemClick reads items by position, so both must stay in step with what the
 * adapter shows.
 */
package com.evteren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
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

public class AppsBuilderFragmentFeed extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener,
	AppsBuilderApplication.OnPrepareLayoutListener, AppsBuilderApplication.FragmentInterface {

    protected String title;
    protected LinearLayout emptyView;
    /**
     * Last feed object parsed or downloaded; search reads its "items" array without changing it.
     */
    protected JSONObject feed;
    /**
     * Running download, if any; cleared when it finishes and cancelled in onStop.
     */
    protected AsyncTask<String, Integer, JSONArray> downloadData;
    protected View view;
    protected boolean showImage;
    protected String url;
    private JSONObject option;
    protected String add;
    protected AppsBuilderAdapter feedAdapter;
    private JSONObject layoutoption;
    protected JSONObject infos;
    /**
     * Items currently shown, either all of the feed's items or a search result; click positions
     * index into this array.
     */
    protected JSONArray items;
    protected TextView progressMessage;
    /**
     * Category ids from the "category" argument; used to look up infos and passed on to the
     * screens opened from here.
     */
    private ArrayList<Integer> category;
    protected ProgressBar progressBar;
    protected String layout;
    private AppsBuilderApplication app;
    /**
     * When true, a loaded feed skips the list and opens its first item at once.
     */
    protected boolean slider;
    protected ViewGroup s = null;
    private boolean isHome;
    protected String formId, formLabel;
    /**
     * Set when hosted by AppsBuilderTabSlideActivity: the fragment's own header is hidden and the
     * activity's header, found by headerId, carries the menu button.
     */
    protected boolean tabSlide = false;
    protected int headerId = -1;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
	// infos must be resolved before setLayout runs, since setLayout reads layout and infos; a
	// missing "category" argument passes an empty list to getCategory.
	app = (AppsBuilderApplication) getActivity().getApplication();
	category = new ArrayList<Integer>();
	ArrayList<Integer> c = getArguments().getIntegerArrayList("category");
	isHome = getArguments().getBoolean("home", false);
	if (c != null)
	    category.addAll(c);
	infos = app.getCategory(getActivity(), category);
	formId = getArguments().getString("addform");
	
	tabSlide = getArguments().getBoolean("tabslide");
	headerId = getArguments().getInt("headerid");
	if (infos != null) {
	    title = infos.optString("nome", "");
	    layout = infos.optString("layout", "list");
	    option = infos.optJSONObject("option");
	    layoutoption = infos.optJSONObject("layoutoption");
	    url = option.optString("url", null);
	    add = option.optString("add", null);
	    showImage = option.optBoolean("img", true);
	    formLabel = option.optString("addformlabel", null);
	}
	    
	feed = null;
	// The adapter is created before setLayout because setLayout configures it with its item
	// layout, keys and colours.
	feedAdapter = new AppsBuilderAdapter(getActivity(), null, layoutoption, R.layout.feedlistitem, true);
	feedAdapter.setImageKey("thumb", false, 70);
	setLayout(inflater, container);
	
	// Outside tab-slide mode the fragment's own header shows the title; home pages use the
	// "header" and "bg" keys of layoutoption, other pages "header2" and "bg2".
	if (!tabSlide) {
	    if (title != null) {
		TextView t = (TextView) view.findViewById(R.id.title);	    
		t.setText(title);
	    }
	    if (isHome)
		Utility.setBackgrounds(getActivity(), view, "header", "bg", layoutoption);
	    else
		Utility.setBackgrounds(getActivity(), view, "header2", "bg2", layoutoption);
	    Utility.setHeader(getActivity(), view);
	}
	else {
	    // In tab-slide mode the own header is hidden and only the background key is applied.
	    view.findViewById(R.id.header).setVisibility(View.GONE);
	    if (isHome)
		Utility.setBackgrounds(getActivity(), view, null, "bg", layoutoption);
	    else
		Utility.setBackgrounds(getActivity(), view, null, "bg2", layoutoption );
	}
	setPopupMenu();
	slider = false;
	if (getArguments().getBoolean("slider", false)) {
	    slider = true;
	}
	return view;
    }
    
    /**
     * Null is treated as an empty array, so a failed download ends with the "Item empty..."
     * message instead of a spinner. Grid layouts and "list1" bind through the adapter's
     * setGridLayout with this fragment as click listener, other layouts through the ListView; this
     * test must match the one in setLayout, since each branch inflates different views.
     */
    protected void setData(JSONArray items){
	if (items == null)
	    items = new JSONArray();
	if (items.length() > 0)
	    Utility.showContentOrLoadingIndicator(getContext(), view.findViewById(R.id.items), emptyView);
	else {
	    emptyView.setVisibility(View.VISIBLE);
	    progressBar.setVisibility(View.INVISIBLE);
	    progressMessage.setText("Item empty...");
	}
	feedAdapter.setItems(items);
	if (layout.startsWith("grid") || layout.equalsIgnoreCase("list1"))
	    feedAdapter.setGridLayout(getActivity(), view, layout,  this);
	else {
	    ListView listView = (ListView) view.findViewById(android.R.id.list);
	    listView.setAdapter(feedAdapter);
	}
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	// A missing "pageoption" throws; the error is logged and auth stays null for checkForAuth.
	JSONObject auth = null;
	try {
	    auth = infos.getJSONObject("pageoption").optJSONObject("auth");
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	setHasOptionsMenu(true);
	Handler handler = new AppsBuilderApplication.AuthHandler(getActivity(), this);
	Utility.checkForAuth(getActivity(), auth, handler);
    }

    /**
     * Chooses one of two view trees by layout name. Example: "list2" whose layoutoption fails
     * Utility.checkForLayoutList becomes "list1"; "list1" and any "grid..." name inflate
     * lowpanelview, while other names inflate listview with a ListView and title/description keys.
     * Either branch adds a progress_dialog view as empty view, from which progressBar and
     * progressMessage are then taken.
     */
    protected void setLayout(LayoutInflater inflater, ViewGroup container) {
	
	if (layout.startsWith("list")) { 
	    if (!Utility.checkForLayoutList(layoutoption))
		layout = "list1";
	}
	
	if (!layout.startsWith("grid") && !layout.equalsIgnoreCase("list1")) {
	    view  = inflater.inflate(R.layout.listview, container, false);
	    
	    feedAdapter.setTitleKeys("title", "feed_title");
	    feedAdapter.setDescriptionKeys("description", "feed_desc");
	    JSONObject layoutoption = infos.optJSONObject("layoutoption");
	    if (layoutoption != null) {
		try {
		    String bgscheme = layoutoption.optString("bgscheme");
		    // A row background colour is only set when layoutoption has "bgcolor"; "bgalpha"
		    // defaults to 1.
		    if (layoutoption.has("bgcolor")) {
			String bgcolor = layoutoption.getString("bgcolor");
			double opacity = layoutoption.optDouble("bgalpha", 1);
			feedAdapter.setBgColor(Utility.getColor(bgcolor, opacity), bgscheme);
		    }		    
		} catch(Exception e) {
		    e.printStackTrace();
		}
	    }
	    ListView listView = (ListView) view.findViewById(android.R.id.list);
	    listView.setOnItemClickListener(this);
	    
	    feedAdapter.setShowImage(showImage);
	    emptyView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup) view.findViewById(R.id.items), false);
	    ViewGroup root = (ViewGroup) view.findViewById(R.id.items);
	    root.addView(emptyView);
	    // The ListView shows emptyView, holding the spinner and message, while it has no items.
	    listView.setEmptyView(emptyView);
	}
	else {
	    view  = inflater.inflate(R.layout.lowpanelview, container, false);
	    if (layout.startsWith("grid"))
		feedAdapter.setLayout(R.layout.feedgriditem);
	    else {
		feedAdapter.setLayout(R.layout.listitem);
	    }
	    feedAdapter.setShowImage(showImage);

	    emptyView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup) view.findViewById(android.R.id.empty), false);
	    ViewGroup root = (ViewGroup) view.findViewById(android.R.id.empty);
	    root.addView(emptyView);
	}
	
	progressBar = (ProgressBar) emptyView.findViewById(android.R.id.progress);
	// The spinner drawable follows Utility's foreground value: 0 picks the dark variant, anything
	// else the normal one.
	if (Utility.getForeGroundColorBasedOnBGBrightness(getActivity()) == 0 )
	    progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo_dark));
	else
	    progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo));
	progressMessage = (TextView) emptyView.findViewById(R.id.message);
    }
    
    /**
     * A non-empty "feed" argument holds the feed JSON itself and is parsed without any download;
     * otherwise DownloadTask fetches it. In slider mode the empty view is hidden and item 0 opens
     * at once. A parse error is only logged and leaves items null.
     */
    public void init() {
	String formFeed = getArguments().getString("feed");
	if (formFeed != null && formFeed.length() > 0) {
	    try {
		items = null;
		feed = new JSONObject(formFeed);
		items = feed.getJSONArray("items");
		if (slider) {
		    emptyView.setVisibility(View.INVISIBLE);
		    onItemClick(null, null, 0, 0);
		} else {
		    setData(items);
		}
	    } catch (JSONException e) {
		e.printStackTrace();
	    }
	} 
	else
	    downloadData = new DownloadTask().execute(url);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	// feedmenu1 is used when the category option has an "add" value, feedmenu otherwise;
	// setPopupMenu picks the same way.
	inflater.inflate((add != null) ? R.menu.feedmenu1 : R.menu.feedmenu, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	
	int id = item.getItemId();
	// Refresh reloads through init, which either re-parses the argument feed or downloads again.
	if (id == R.id.refresh) {
	    init();
	    return true;
	}
	if (id == R.id.add) {
	    // The form receives the same category and slider state; in tab-slide mode the activity
	    // builds it from the "class" entry, otherwise it is added over realtabcontent on the back
	    // stack.
	    Bundle bundle = new Bundle();
	    bundle.putString("firstopen", "yes");
	    bundle.putString("formId", formId);
	    bundle.putBoolean("slider", slider);
	    bundle.putIntegerArrayList("category", getArguments().getIntegerArrayList("category"));
	    if (tabSlide) {
		bundle.putString("class", "com.evteren.AppsBuilderFragmentForm");
		((AppsBuilderTabSlideActivity)getActivity()).replaceFragment(bundle);
	    }
	    else {
		FragmentManager fm = getFragmentManager();
		String fragmentName = getActivity().getPackageName() + ".AppsBuilderFragmentForm";
		FragmentTransaction ft = fm.beginTransaction();
		Fragment fragment = Fragment.instantiate(getActivity(), fragmentName, bundle);
		ft.add(R.id.realtabcontent, fragment);
		ft.addToBackStack("tag");
		ft.commit();

		// Runs the commit at once so the form is in place before returning.
		getActivity().getSupportFragmentManager().executePendingTransactions();
	    }
	    return true;
	}
	if (id == R.id.search) {
	    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

	    alert.setTitle("Search");
	    final EditText input = new EditText(getActivity());
	    alert.setView(input);

	    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		    String value = input.getText().toString();
		    JSONObject feed = (AppsBuilderFragmentFeed.this).feed;
		    try {
			// Before any feed is loaded the dialog does nothing.
			if (feed != null) {
			    // An empty query restores all items. Otherwise an item is kept when any of title,
			    // description, content or data contains the query, ignoring case, and the break
			    // keeps each item once. Example: query "rome" keeps an item titled "Trip to Rome"
			    // and drops one whose four fields all lack it.
			    if (value.length() == 0)
				items = AppsBuilderFragmentFeed.this.feed.getJSONArray("items");
			    else {
				items = new JSONArray();
				JSONArray itemsorig = AppsBuilderFragmentFeed.this.feed.getJSONArray("items");
				for (int i = 0; i < itemsorig.length(); i++) {
				    JSONObject it = itemsorig.getJSONObject(i);
				    String[] keys = {"title", "description", "content", "data"};
				    for (int j = 0; j < keys.length; j++) {
					if (it.optString(keys[j], "").toLowerCase().contains(value.toLowerCase())) {
					    items.put(it);
					    break;
					}
				    }
				}
			    }
			    // The result replaces items so that click positions match the filtered list.
			    setData(items);
			}
		    } catch (Exception e) {
			e.printStackTrace();
		    }
		}
	    });

	    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) { }
	    });

	    alert.show();


	    return true;
	}
	return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {
	super.onPause();
	FragmentManager fm = getFragmentManager();
	FragmentTransaction ft = fm.beginTransaction();
	ft.hide(this);
    }

    @Override
    public void onResume() {
	super.onResume();
	FragmentManager fm = getFragmentManager();
	FragmentTransaction ft = fm.beginTransaction();
	ft.show(this);
	// Ads are set up again on each resume, only when the application enables them.
	if (app.isAdvEnabled())
	    Utility.setAdv(getActivity(), view);
    }

    @Override
    public void onStop() {
	// Cancelling keeps a pending download from delivering into a stopped fragment.
	if (downloadData != null){
	    downloadData.cancel(true);
	    downloadData = null;
	}
	super.onStop();
    }
   
    /**
     * Loads the category feed through JSONManager.getFeed with infos and the current location,
     * writing feed and items on the worker thread; a null feed or a missing "items" array yields
     * null.
     */
    private class DownloadTask extends AsyncTask<String, Integer, JSONArray> {

	@Override
	protected JSONArray doInBackground(String... params) {
	    items = null;
	    try {
		feed = JSONManager.getFeed(getContext(), infos, Utility.getLocation(getContext()));
		items = feed.getJSONArray("items");
	    }
	    catch (NullPointerException e) {
		e.printStackTrace();
		items = null;
	    } catch (JSONException e) {
		e.printStackTrace();
		items = null;
	    }
	    return items;
	}

	@Override
	protected void onPostExecute(JSONArray items) {
	    // In slider mode with items the first item opens directly; otherwise, including on
	    // failure, setData shows the list or the empty message.
	    if (slider && items != null) {
		onItemClick(null, null, 0, 0);
	    } else {
		setData(items);
	    }
	    // Clearing the field leaves onStop nothing to cancel.
	    downloadData = null;
	}
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
	if (!tabSlide) {
	    try
	    {
		try
		{
		    AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();
		    JSONObject item = items.getJSONObject(position);
		    String show = item.optString("show", "insidelink");
		    if (show.equals("none"))
			return;
		    if (show.equals("link")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String content = item.optString("content", "");
			if (content.length() > 0)
			    intent.setDataAndType(Uri.parse(item.getString("link")), content);		    
			else
			    intent.setData(Uri.parse(item.getString("link")));
			startActivity(intent);
		    } else if (show.equals("insidelink")) {
			Intent intent = new Intent(this.getContext(), AppsBuilderWebView.class);
			intent.putExtra("url", item.getString("link"));
			intent.putExtra("feedType", "web");
			intent.putExtra("title", item.getString("title"));
			intent.putExtra("cache", option.optBoolean("cache", false));
			intent.putExtra("category", category);
			startActivity(intent);		    
		    } else {
			// When app.isTab() and slider both hold, the reader is an AppsBuilderFragmentWebView
			// added over realtabcontent, and the application gets feed itself rather than the copy
			// with the current items.
			if (app.isTab() && slider){
			    Bundle bundle = new Bundle();
			    if (option.getString("urltype").equalsIgnoreCase("video")) {
				AppsBuilderFragmentWebView.seekTo = -1;
				bundle.putString("feedType", "video");			    
			    } else
				bundle.putString("feedType", "news");

			    bundle.putInt("index", position);
			    bundle.putString("title", title);
			    bundle.putBoolean("home", true);
			    bundle.putIntegerArrayList("category", getArguments().getIntegerArrayList("category"));
			    FragmentManager fm = getFragmentManager();
			    String fragmentName = getActivity().getPackageName() + ".AppsBuilderFragmentWebView";
			    app.setFeed(feed);
			    FragmentTransaction ft = fm.beginTransaction();
			    Fragment fragment = Fragment.instantiate(getActivity(), fragmentName, bundle);
			    ft.add(R.id.realtabcontent, fragment);
			    ft.addToBackStack("tag");
			    ft.commit();

			    getActivity().getSupportFragmentManager().executePendingTransactions();			    
			}
			else {
			    Intent intent = new Intent(this.getContext(), AppsBuilderWebView.class);
			    app.setFeed(new JSONObject(feed.toString()).put("items", items));
			    intent.putExtra("index", position);
			    if (option.getString("urltype").equalsIgnoreCase("video")) {
				AppsBuilderWebView.seekTo = -1;
				intent.putExtra("feedType", "video");
			    } else
				intent.putExtra("feedType", "news");
			    intent.putExtra("title", title);
			    intent.putExtra("category", category);
			    startActivity(intent);		    
			}
		    }
		}
		catch (NullPointerException e) {
		    e.printStackTrace();
		} 
	    } catch (JSONException e) {
		e.printStackTrace();
	    }
	}
	else {
	    
	    try
	    {
		AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();
		JSONObject item = items.getJSONObject(position);
		String show = item.optString("show", "insidelink");
		if (show.equals("none"))
		    return;
		if (show.equals("link")) {
		    Intent intent = new Intent(Intent.ACTION_VIEW);
		    String content = item.optString("content", "");
		    if (content.length() > 0)
			intent.setDataAndType(Uri.parse(item.getString("link")), content);		    
		    else
			intent.setData(Uri.parse(item.getString("link")));
		    startActivity(intent);
		} else if (show.equals("insidelink")) {
		    Intent intent = new Intent(this.getContext(), AppsBuilderWebView.class);
		    intent.putExtra("url", item.getString("link"));
		    intent.putExtra("feedType", "web");
		    intent.putExtra("title", item.getString("title"));
		    intent.putExtra("cache", option.optBoolean("cache", false));
		    intent.putExtra("category", category);
		    startActivity(intent);		    
		} else {
		    Intent intent = new Intent(this.getContext(), AppsBuilderWebView.class);
		    app.setFeed(new JSONObject(feed.toString()).put("items", items));
		    intent.putExtra("index", position);
		    intent.putExtra("category", category);
		    if (option.getString("urltype").equalsIgnoreCase("video")) {
			AppsBuilderWebView.seekTo = -1;
			intent.putExtra("feedType", "video");			    
		    } else
			intent.putExtra("feedType", "news");
		    intent.putExtra("title", title);
		    startActivity(intent);		    
		}
	    }
	    catch (JSONException e) {
		e.printStackTrace();
	    }
	    
	}
    }
    
    private Activity getContext() {
	return getActivity();
    }

    /**
     * Returning false leaves the event unconsumed so click handling still runs; setAlpha is only
     * called when Utility.hasHoneycomb() holds.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
	// dims the view unless the action has one of the ACTION_POINTER_DOWN bits set
	if (((event.getAction() & MotionEvent.ACTION_DOWN) <= 0) && ((event.getAction() & MotionEvent.ACTION_POINTER_DOWN) <= 0)) {
	    if (Utility.hasHoneycomb())
		v.setAlpha((float) 0.4);
	} else {
	    if (Utility.hasHoneycomb())
		v.setAlpha((float) 1.0);
	}
	v.invalidate();

	return false;
    }

    @Override
    public void onClick(View v) {
	// Grid cells carry their position as an Integer tag; it is passed as both position and id.
	int position = (Integer) v.getTag();
	onItemClick(null, null, position, position);
    }

    @Override
    public void onPrepareLayout() {
	// The "empty" argument skips loading and only switches the view to content; ads are set up in
	// both cases.
	if (getArguments().getBoolean("empty", false))
	    Utility.showContentOrLoadingIndicator(getContext(), view.findViewById(R.id.items), emptyView);
	else {
	    init();
	}
	Utility.setAdv(getActivity(), view);
    }

    @Override
    public void setPopupMenu() {
	if (Utility.hasHoneycomb()) {
	    View mView;
	    ImageView right_btn;
	    if (!tabSlide) {
		mView = view;
		right_btn  = (ImageView) view.findViewById(R.id.right_btn);    	    
	    }
	    else {
		View header = getActivity().findViewById(headerId);
		right_btn  = (ImageView) header.findViewById(R.id.right_btn);    	    
		mView = header;
	    }
	    right_btn.setVisibility(View.VISIBLE);
	    
	    // The popup is anchored to the title view of whichever header was chosen.
	    final PopupMenu popupMenu = new PopupMenu(getActivity(), mView.findViewById(R.id.title));
	    Menu menu = popupMenu.getMenu();
	    getActivity().getMenuInflater().inflate((add != null) ? R.menu.feedmenu1 : R.menu.feedmenu, menu);
	    getActivity().onCreateOptionsMenu(menu);
	    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		    @Override
		    public boolean onMenuItemClick(MenuItem item) {
			if (!tabSlide)
			    ((AppsBuilderTabView)getActivity()).onOptionsItemSelected(item);
			else
			    ((AppsBuilderTabSlideActivity)getActivity()).onOptionsItemSelected(item);
			return AppsBuilderFragmentFeed.this.onOptionsItemSelected(item);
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
