/*
 * Shows one category of the app's content tree as a list, grid or low panel and opens the chosen
 * child. onCreate reads the index path and the home and fixed-menu flags from the intent, looks up
 * the category JSON and runs the auth check, but sets no views. onPrepareLayout picks the layout
 * name and calls setLayout to build the views and the loading placeholder. It then fills
 * categories from the JSON or from a feed, and one of the two AsyncTasks calls setData to bind
 * them. Row and tile clicks go to categoryClick, which starts the child with the index path
 * extended.
 */
package com.evteren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class AppsBuilderCategory extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener, AppsBuilderApplication.OnPrepareLayoutListener{
private AppsBuilderApplication app;
private LinearLayout emptyView;
/**
 * Child entries shown here; null until onPrepareLayout or DownloadTask fills it, and setData turns
 * a null into an empty array.
 */
private JSONArray categories;
/**
 * Layout name such as list1, grid..., lowpanel... or fixedmenu; set in onPrepareLayout, possibly
 * rewritten by setLayout, and read again by setData and categoryClick.
 */
private String layout;
private ProgressBar progressBar;
private TextView progressMessage;
/**
 * Index path from the root of the app tree to this category; categoryClick copies it and appends
 * the clicked position.
 */
private ArrayList<Integer> category;
private boolean isHome;
private AppsBuilderAdapter adapter;
private JSONObject infos;
private String title;
private JSONObject feed;
private JSONObject layoutoption;
/**
 * Only assigned when isFixedMenu is true; onActionsButtonClick and the fixed-menu setup
 * dereference it.
 */
private ActionsContentView viewActionsContentView;

private Boolean isFixedMenu;
@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    app = (AppsBuilderApplication) getApplication();
    // The home flag decides the options menu, the popup on the right button, the backgrounds and
    // which JSON array the children come from.
    isHome = getIntent().getBooleanExtra("home", false);
    // Get category list
    category = new ArrayList<Integer>();
    // A missing extra leaves the path empty, and it is passed to getCategory as is.
    ArrayList<Integer> c = getIntent().getIntegerArrayListExtra("category");
    if(c != null){
	category.addAll(c);
    }
    isFixedMenu = getIntent().getBooleanExtra("fixedmenu", false);
    app.setFixedMenu(isFixedMenu);
    infos = app.getCategory(getContext(), category);
    JSONObject auth = null;
    // optJSONObject gives null when pageoption has no auth, and the NullPointerException branch
    // covers a missing infos or pageoption, so all three cases leave auth null.
    try {
	auth = infos.getJSONObject("pageoption").optJSONObject("auth");
    } catch (JSONException e) {
	e.printStackTrace();
    }
    catch(NullPointerException e)
    {
	auth=null;
	e.printStackTrace();
    }
    if(app.noLandscape()){
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    Handler handler = new AppsBuilderApplication.AuthHandler(getContext());
    // No content view is set here; the views are built in onPrepareLayout, the
    // OnPrepareLayoutListener method this class implements.
    Utility.checkForAuth(this, auth, handler);

}
private void setLayout()
{
// List layouts that Utility.checkForLayoutList rejects for these options fall back to list1, which
// the third branch renders.
if(layout.startsWith("list")&&!Utility.checkForLayoutList(layoutoption)) layout="list1";
// Low panel: one bottom row that scrolls horizontally; the puts below create the options object if
// it is missing and override any values the category set for these keys.
if(layout.startsWith("lowpanel")){
    setContentView(R.layout.lowpanelview);
    if(isFixedMenu){
        // In fixed-menu mode the content view is replaced by the fixed-menu frame, and the real
        // layout is handed to ActionsContentView instead.
        this.setContentView(R.layout.fixedmenuview);
        viewActionsContentView = (ActionsContentView) this.findViewById(R.id.contenuto);
        viewActionsContentView.setLayout(R.layout.lowpanelview);
    }
    try
    {
	if (layoutoption == null) layoutoption = new JSONObject();
	layoutoption = layoutoption.put("width", 100);
	layoutoption = layoutoption.put("halign", "left");
	layoutoption = layoutoption.put("nrows", 1);
	layoutoption = layoutoption.put("valign", "bottom");
	layoutoption = layoutoption.put("scroll", "horizontal");
	layoutoption = layoutoption.put("row_height", 100);
    }
    catch(JSONException e)
    {
	e.printStackTrace();
    }
    // The adapter starts without items; setData builds a fresh one and supplies categories.
    adapter = new AppsBuilderAdapter(this, null, layoutoption, R.layout.lowpanelitem,false);
    // The progress placeholder goes into the empty container; setData later shows it, hides it or
    // turns it into the empty message.
    emptyView = (LinearLayout)getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup)findViewById(android.R.id.empty), false);
    ViewGroup root = (ViewGroup)findViewById(android.R.id.empty);
    root.addView(emptyView);
}
else if(!layout.startsWith("grid") && !layout.equalsIgnoreCase("list1")){
    setContentView(R.layout.listview);
    if(isFixedMenu){
        this.setContentView(R.layout.fixedmenuview);
        viewActionsContentView = (ActionsContentView) this.findViewById(R.id.contenuto);
        viewActionsContentView.setLayout(R.layout.listview);
    }
    emptyView = (LinearLayout)getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup)findViewById(R.id.items), false);
    ViewGroup root = (ViewGroup)findViewById(R.id.items);
    root.addView(emptyView);
    // categories is usually still null here because onPrepareLayout reads it after setLayout
    // returns; setData passes the real array through setItems.
    adapter = new AppsBuilderAdapter(this, categories, layoutoption, R.layout.listitem,false);
    if(layoutoption!=null)
    {
	try{
	    String bgscheme = layoutoption.optString("bgscheme");
	    if(layoutoption.has("bgcolor"))
	    {
		String bgcolor = layoutoption.getString("bgcolor");
		// bgalpha defaults to 1, fully opaque; any parse or color error is only printed and leaves
		// the adapter's default background.
		double opacity = layoutoption.optDouble("bgalpha", 1);
		adapter.setBgColor(Utility.getColor(bgcolor, opacity), bgscheme);
	    }
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	}
    }
    final ListView listView = (ListView) this.findViewById(android.R.id.list);
    // The ListView shows the placeholder while its adapter is empty.
    listView.setEmptyView(emptyView);
}else{
    // grid... and list1 share the panel container; grid uses panel tiles, list1 uses list rows,
    // and setData lays them out with setGridLayout.
    setContentView(R.layout.lowpanelview);
    if(isFixedMenu){
        this.setContentView(R.layout.fixedmenuview);
        viewActionsContentView = (ActionsContentView) this.findViewById(R.id.contenuto);
        viewActionsContentView.setLayout(R.layout.lowpanelview);
    }
    if(layout.startsWith("grid")){
	adapter = new AppsBuilderAdapter(this, null, layoutoption, R.layout.lowpanelitem,false);
    }else{
	adapter = new AppsBuilderAdapter(this, null, layoutoption, R.layout.listitem,false);
    }
    emptyView = (LinearLayout)getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup)findViewById(android.R.id.empty), false);
    ViewGroup root = (ViewGroup)findViewById(android.R.id.empty);

    root.addView(emptyView);
}
// All three branches assign emptyView, so these lookups find the placeholder's progress bar and
// message.
progressBar = (ProgressBar) emptyView.findViewById(android.R.id.progress);
// The spinner drawable follows the foreground color Utility derives from the background
// brightness.
if(Utility.getForeGroundColorBasedOnBGBrightness(this)==0)
{
    progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo_dark));
}
else
{
    progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo));
}
progressMessage = (TextView) emptyView.findViewById(R.id.message);


//set fixed menu
if(isFixedMenu){
    Utility.setFixedMenu(getContext(), viewActionsContentView);
}
}
@Override
   public boolean onCreateOptionsMenu(Menu menu) {
	// Only the home screen has an options menu; logout is enabled according to app.isLogout.
	boolean retValue = true;
	if (isHome){
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.homemenu, menu);
	    MenuItem logout = menu.findItem(R.id.logout);
	    logout.setEnabled(app.isLogout());
	}
	else
	    retValue = super.onCreateOptionsMenu(menu);
	return retValue;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean retValue = true;
	int id = item.getItemId();
	if (id == R.id.logout) {
	    // Logout finishes this screen only when Utility.logout reports success.
	    if (Utility.logout(getContext()))
		AppsBuilderCategory.this.finish();
	} else if (id == R.id.reload) {
	    Intent i = new Intent(getBaseContext(),
		    AppsBuilderSplash.class);
	    // Reload goes back to the splash screen, and CLEAR_TOP drops the activities above it.
	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(i);
	    
	} else if (id == R.id.info) {
	    AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
	    JSONObject infos = app.getInfos(getContext());
	    // Info shows the app-level info text; a missing key throws and is only printed, so no
	    // dialog appears.
	    try {
		String info = infos.getString("info");
		AlertDialog.Builder builder = new AlertDialog.Builder(
			AppsBuilderCategory.this);
		builder.setMessage(info);
		AlertDialog alert = builder.create();
		alert.show();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    
	}else
        retValue = super.onOptionsItemSelected(item);
	return retValue;
    }
    
    @Override
    public void onStop() {
	super.onStop();
	AppsBuilderApplication.dialogCountReset();
    }
    public void categoryClick(int position){
	// The path is cloned so that only the child's copy gets the position; for example, [2] with
	// position 5 gives [2, 5] while this screen keeps [2].
	ArrayList<Integer> cat = (ArrayList<Integer>) category.clone();
	cat.add(position);
	try {
	    JSONObject elem = categories.getJSONObject(position);
	    Intent i = Utility.getIntent(this, elem, cat);
	    // Utility.getIntent may return null, in which case the click does nothing.
	    if (i != null) {
		// In the fixed-menu layout the child keeps the fixed menu, and CLEAR_TOP is set on its
		// intent.
		if (layout.equalsIgnoreCase("fixedmenu")) {
		    i.putExtra("fixedmenu", true);
		    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		// Request code 3 pairs with onActivityResult, which finishes this screen when the child
		// returns RESULT_OK.
		startActivityForResult(i, 3);
	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	}
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
	    long id) {
	categoryClick(position);
    }
    @Override
    public void onClick(View v) {
	// Tiles must carry their position as an Integer tag for this unboxing to work.
	int position = (Integer) v.getTag();
	categoryClick(position);
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
	// dim the view while it is pressed, restore it on release or cancel
	if((event.getAction()&MotionEvent.ACTION_DOWN) <= 0 && (event.getAction()&MotionEvent.ACTION_POINTER_DOWN) <= 0)
	{
	    // View.setAlpha exists from Honeycomb on; older versions skip the change.
	    if(Utility.hasHoneycomb())
		v.setAlpha((float) 0.4);
	}
	else
	{
	    if(Utility.hasHoneycomb())
		v.setAlpha(1);
	}
	v.invalidate();
	// Returning false leaves the event unconsumed, so the click still reaches onClick.
	return false;  
    }
    private AppsBuilderCategory getContext(){
	return this;
    }

    public void onActionsButtonClick(View view) {
        // Toggles the fixed menu's actions panel; this is only valid in fixed-menu mode, where
        // viewActionsContentView is set.
        if (viewActionsContentView.isActionsShown()) {
            viewActionsContentView.showContent();
        } else {
            viewActionsContentView.showActions();
        }
    }
    /**
     * Binds categories to the views setLayout built, so it must run after setLayout; both
     * AsyncTasks call it from onPostExecute.
     */
    public void setData()
    {
	// A null array, for example after a failed feed fetch, counts as empty and shows the Item
	// empty message with the spinner hidden.
	if (categories == null) categories = new JSONArray();
	if(categories.length()>0)
	{
	    Utility.showContentOrLoadingIndicator(getContext(), findViewById(R.id.items), emptyView);
	}
	else
	{
	    emptyView.setVisibility(View.VISIBLE);
	    progressBar.setVisibility(View.INVISIBLE);
	    progressMessage.setText("Item empty...");
	}
	// Panel, grid and list1 layouts get a fresh adapter whose setGridLayout places the items in
	// the content root, with this activity as click and touch listener.
	if(layout.startsWith("lowpanel")){
	    adapter = new AppsBuilderAdapter(this, null, layoutoption, R.layout.lowpanelitem,false);
	    adapter.setItems(categories);
	    adapter.setGridLayout(this, this.getWindow().getDecorView().findViewById(android.R.id.content), layout, this);
	}
	else if(!layout.startsWith("grid") && !layout.equalsIgnoreCase("list1")){
	    // Other layouts bind the adapter made in setLayout to the ListView, and row taps go to
	    // onItemClick.
	    ListView listView = (ListView) findViewById(android.R.id.list);
	    listView.setOnItemClickListener(this);
	    adapter.setItems(categories);
	    listView.setAdapter(adapter);
	}else{
	    if(layout.startsWith("grid")){
		adapter = new AppsBuilderAdapter(this, null, layoutoption, R.layout.lowpanelitem,false);
	    }else{
		adapter = new AppsBuilderAdapter(this, null, layoutoption, R.layout.listitem,false);
	    }
	    adapter.setItems(categories);
	    adapter.setGridLayout(getContext(), this.getWindow().getDecorView().findViewById(android.R.id.content), layout, getContext());
	}
    }
    /**
     * Fetches the category's feed off the main thread, using infos and the current location, and
     * stores its items in categories.
     */
    private class DownloadTask extends AsyncTask<String, Integer, JSONArray>{

	@Override
	protected JSONArray doInBackground(String... urls) {
	    JSONArray array = null;
	    // Cleared first so that a failed fetch leaves null, which setData shows as empty.
	    categories = null;
	    try {
		feed = JSONManager.getFeed(getContext(),infos, Utility.getLocation(getContext()));
		categories = feed.getJSONArray("items");
		// Registers the fetched items under this category's path in the app tree.
		app.addTree(getContext(), AppsBuilderCategory.this.category, categories);
		array = categories;
	    } catch (JSONException e) {
		    e.printStackTrace();
	    }
	    return array;
	}
	
	@Override
	protected void onPostExecute(JSONArray items) {
	    // Runs on the main thread, where setData may touch views; the returned array is not needed
	    // because categories already holds it.
	    AppsBuilderCategory.this.setData();
	}
    }
    /**
     * Does no work; it only moves setData to a main-thread callback that runs after
     * onPrepareLayout has returned.
     */
    private class SimulateDownloadTask extends AsyncTask<Void, Void, Boolean>{

	@Override
	protected Boolean doInBackground(Void... args) {
	    return true;
	    
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
	    if (result)
		AppsBuilderCategory.this.setData();
	}
    }
    @Override
    protected void onActivityResult(int requestCode,
           int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	if (requestCode == 3) {
	    if (resultCode == Activity.RESULT_OK) {
	       this.finish();
	    } 
	}
    }
    @Override
    public void onPrepareLayout(){
	// optString with a null fallback gives null for a missing key, which the layout fallback and
	// the title check below rely on.
	title = infos.optString("nome", null);
	layout = infos.optString("layout", null);
	layoutoption = infos.optJSONObject("layoutoption");
	String glayout = app.getInfos(getContext()).optString("layout", "list");
	// Without a category layout the app-wide one is used (default list), except that an app-wide
	// lowpanel layout becomes list here.
	if(layout==null)
	    if (glayout.startsWith("lowpanel"))
		layout = "list";
	    else
		layout=glayout;
	// setLayout must come first because the background, header and setData steps need its views.
	setLayout();
	// Only a home screen without the fixed menu uses the header and bg backgrounds; every other
	// screen uses header2 and bg2.
	if (isHome){
	    if(isFixedMenu)
		Utility.setBackgrounds(this, "header2", "bg2", layoutoption);
	    else
		Utility.setBackgrounds(this, "header", "bg", layoutoption);
	}else
	    Utility.setBackgrounds(this, "header2", "bg2", layoutoption);
	Utility.setHeader(this);
	ImageView right_btn = (ImageView)findViewById(R.id.right_btn);
	if(isHome)
	{
	    
	    // On Honeycomb and later the right button opens the home menu as a popup anchored on the
	    // title and routes choices through onOptionsItemSelected; older versions get no handler.
	    if(Utility.hasHoneycomb()){
	        PopupMenu popupMenu = new PopupMenu(AppsBuilderCategory.this,findViewById(R.id.title));
	        Menu menu = popupMenu.getMenu();
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.homemenu, menu);
	        MenuItem logout = menu.findItem(R.id.logout);
	        logout.setEnabled(app.isLogout());
	        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	            
	            @Override
	            public boolean onMenuItemClick(MenuItem item) {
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
	}else
	{
	    // Non-home screens hide the button but keep its space.
	    right_btn.setVisibility(View.INVISIBLE);
	}
	if(title!=null){
	    TextView t= (TextView) findViewById(R.id.title);
	    t.setText(title);
	}  
	Utility.setAdv(this);
	try {
	    // A home screen outside tab mode reads its children from categories; other screens read
	    // them from child or from a feed.
	    if(isHome&&!app.isTab()){
		 categories = infos.getJSONArray("categories");
		 if (layout.equalsIgnoreCase("fixedmenu")){
		      // The fixed-menu home skips binding and directly opens the child at autoopen,
		      // default 0.
		      int autoopen = (layoutoption != null) ? layoutoption.optInt("autoopen", 0) : 0;
		      categoryClick(autoopen);
		 }else{
		     new SimulateDownloadTask().execute();
		 }
	    }else{
		JSONObject option = infos.optJSONObject("option");
		boolean isFeeds = false;
		if(option != null){
		    String type = option.optString("type", null);
		    // A feed needs option.type xml and option.urltype feeds; anything else reads the
		    // static child array.
		    if(type != null && type.equals("xml") && option.optString("urltype").equals("feeds")){
			isFeeds = true;
		    }
		}
		if(isFeeds)
		    new DownloadTask().execute(option.getString("url"));
		else{
		   categories = infos.getJSONArray("child");
		   new SimulateDownloadTask().execute();
		}
	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	}
    }
    @Override
    public void onRestart()
    {
	super.onRestart();
	// Ads are set again on return only when the app enables them.
	if(app.isAdvEnabled())
	    Utility.setAdv(this);
    }
}
