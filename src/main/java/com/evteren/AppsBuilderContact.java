/*
 * Shows a category's contact entries as a list and opens each one in the matching system app.
 * onCreate reads the index path and the fixed-menu flag, looks up the category JSON and runs the
 * auth check. onPrepareLayout then builds the list from option.values and sets the title, ads,
 * backgrounds and header. A row tap turns the entry's type and value into a URI and opens it with
 * a view intent.
 */
package com.evteren;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderContact extends Activity implements AdapterView.OnItemClickListener, AppsBuilderApplication.OnPrepareLayoutListener{
private AppsBuilderApplication app;
JSONObject infos;
private JSONArray items;
private ArrayList<Integer> category;
private ActionsContentView viewActionsContentView;
private Boolean isFixedMenu;

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    app = (AppsBuilderApplication) getApplication();

    // Get category list
    category = new ArrayList<Integer>();
    ArrayList<Integer> c = getIntent().getIntegerArrayListExtra("category");
    if(c != null){
	category.addAll(c);
    }
    
    isFixedMenu = getIntent().getBooleanExtra("fixedmenu", false);
    app.setFixedMenu(isFixedMenu);
    
    infos = app.getCategory(getContext(), category);
    JSONObject auth = null;
    try {
	// auth is read only when pageoption exists; a pageoption without auth throws, the exception is
	// printed, and auth stays null.
	JSONObject pageoption = infos.optJSONObject("pageoption");
	if(pageoption != null)
	    auth = pageoption.getJSONObject("auth");
    } catch (JSONException e) {
	e.printStackTrace();
    }
    if(app.noLandscape()){
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    Handler handler = new AppsBuilderApplication.AuthHandler(getContext());
    Utility.checkForAuth(this, auth, handler);
    
    
}
@Override
public void onItemClick(AdapterView<?> parent, View view, int position,
	long id) {
    try {
	JSONObject it = items.getJSONObject(position);
	String type = it.getString("type");
	String value = it.getString("value");
	String url = value;
	// Types map to URI schemes: a phone value 123 becomes tel:123, sms and mail get sms: and
	// mailto:, and map builds a maps query with the value encoded so a space becomes %20; unknown
	// types use the value itself as the URI.
	if(type.equals("phone"))
	    url = "tel:" + value;
	else if(type.equals("sms"))
	    url = "sms:" + value;
	else if(type.equals("mail"))
	    url = "mailto:" + value;
	else if (type.equals("map"))
	    url = "http://maps.google.com/?q=" + Uri.encode(value);
	Intent intent = new Intent(Intent.ACTION_VIEW);
	intent.setData(Uri.parse(url));
	// If no app handles the URI, or the item lacks type or value, the exception is printed and
	// nothing opens.
	startActivity(intent); 
    } catch (JSONException e) {
	e.printStackTrace();
    } catch (ActivityNotFoundException e) {
	e.printStackTrace();
    }		
}
private AppsBuilderContact getContext(){
    return this;
}

public void onActionsButtonClick(View view) {
    if (viewActionsContentView.isActionsShown()) {
        viewActionsContentView.showContent();
    } else {
        viewActionsContentView.showActions();
    }
}
@Override
protected void onActivityResult(int requestCode,
       int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 3 with RESULT_OK closes this screen as well.
    if (requestCode == 3) {
	if (resultCode == Activity.RESULT_OK) {
           this.finish();
        } 
    }
}
@Override
public void onPrepareLayout() {
    setContentView(R.layout.listview);
    //set fixed menu
    if(isFixedMenu){
        this.setContentView(R.layout.fixedmenuview);
        viewActionsContentView = (ActionsContentView) this.findViewById(R.id.contenuto);
        viewActionsContentView.setLayout(R.layout.listview);
    }
    try {
	// A missing option or values array stops the list setup, but the title, ads, backgrounds and
	// header below still run.
	items = infos.getJSONObject("option").getJSONArray("values");
	    final ListView listView = (ListView) findViewById(android.R.id.list);
	     listView.setOnItemClickListener(getContext());
	    JSONObject layoutoption = infos.optJSONObject("layoutoption");
	     AppsBuilderAdapter feedAdapter = new AppsBuilderAdapter(getContext(), items, layoutoption, R.layout.listitem,false);
	     if(layoutoption!=null)
	     {
		try{
	        String bgscheme = layoutoption.optString("bgscheme");
	        if(layoutoption.has("bgcolor"))
	        {
		    String bgcolor = layoutoption.getString("bgcolor");
		    double opacity = layoutoption.optDouble("bgalpha", 1);
		    feedAdapter.setBgColor(Utility.getColor(bgcolor, opacity), bgscheme);
	        }
	        }
	        catch(Exception e)
	        {
		    e.printStackTrace();
	        }
	     }
	     // Rows read their title from name or feed_title and their description from value or
	     // feed_desc.
	     feedAdapter.setTitleKeys("name", "feed_title");
	     feedAdapter.setDescriptionKeys("value", "feed_desc");
	     feedAdapter.setContactImg(true);
	     listView.setAdapter(feedAdapter);
    } catch (JSONException e) {
	e.printStackTrace();
    }
    // The empty-string fallback keeps title non-null, so the title view is always set, to blank
    // when nome is missing.
    String title = infos.optString("nome", "");
    if(title!=null){
	TextView t= (TextView) findViewById(R.id.title);
	t.setText(title);
    }
    JSONObject layoutoption = infos.optJSONObject("layoutoption");
    Utility.setAdv(getContext());
    Utility.setBackgrounds(getContext(), "header2", "bg2", layoutoption);
    
    Utility.setHeader(this);
    //set fixed menu
    if(isFixedMenu){
	Utility.setFixedMenu(getContext(), viewActionsContentView);
    }
}
@Override
public void onRestart()
{
    super.onRestart();
    if(app.isAdvEnabled())
	Utility.setAdv(this);
}
@Override
public void onStop() {
    // The dialog count is reset before super.onStop here.
    AppsBuilderApplication.dialogCountReset();
    super.onStop();
}
}
