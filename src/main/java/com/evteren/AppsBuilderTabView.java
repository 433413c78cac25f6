/*
 * Shows one tab per entry of the app's "categories" JSON array and displays the chosen category's
 * screen as a fragment in R.id.realtabcontent. onCreate builds each tab from the category's "nome"
 * and "img". It then selects tab 0 or, after recreation, restores currentTab from the saved state
 * and only redraws the highlight. selectTab turns the category into a fragment class through
 * Utility.getClass, empties the back stack and replaces the content. The options menu handles
 * logout, reload and the info dialog.
 */
package com.evteren;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderTabView extends FragmentActivity {

	private final String LOG_TAG = "appsbuilder";
	private JSONArray categories = null;
	private LinearLayout tabsContainer;
	/**
	 * Index of the tab on screen; -1 means none yet, so the first selectTab(0) is not skipped as a
	 * repeat.
	 */
	private int currentTab = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tabview);

		AppsBuilderApplication app = (AppsBuilderApplication)getApplication();
		try {
			categories = app.getInfos(this).getJSONArray("categories");
		} catch (NullPointerException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if(app.noLandscape()){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		tabsContainer = (LinearLayout) findViewById(R.id.tabscontainer);
		for(int i = 0; i < categories.length(); i++){
			// Copied into a final local so that each click listener captures the index of its own
			// tab.
			final int index = i;
			JSONObject cat = categories.optJSONObject(i);
			View tab = getLayoutInflater().inflate(R.layout.tabview2, tabsContainer, false);
			((TextView) tab.findViewById(R.id.title)).setText(cat.optString("nome"));
			app.displayImage(cat.optString("img"), this, (ImageView) tab.findViewById(R.id.image), i);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectTab(index);
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the row.
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}

		// A fresh start shows the first tab; after recreation only the highlight is restored,
		// because the fragment manager brings back the fragment it held.
		if(savedInstanceState == null){
			selectTab(0);
		}else{
			currentTab = savedInstanceState.getInt("tab", 0);
			highlightTab();
		}
	}

	private void selectTab(int index) {
		// Selecting the tab already shown does nothing, so its screen and its back stack stay as
		// they are.
		if(index == currentTab){
			return;
		}
		try {
			// The path to the category, here just its top-level index, goes into the bundle under
			// "category".
			ArrayList<Integer> path = new ArrayList<Integer>();
			path.add(index);
			Bundle bundle = Utility.getClass(this, categories.getJSONObject(index), path);
			if(bundle == null){
				Log.e(LOG_TAG, "AppsBuilderTabView: no screen for tab " + index);
				return;
			}
			// Marks the fragment as the root screen of a tab.
			bundle.putBoolean("home", true);
			FragmentManager fm = getSupportFragmentManager();
			// Popping with a null name and POP_BACK_STACK_INCLUSIVE empties the whole back stack,
			// so screens opened inside the previous tab do not return under the new one.
			fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			Fragment fragment = Fragment.instantiate(this, bundle.getString("class"), bundle);
			fm.beginTransaction().replace(R.id.realtabcontent, fragment).commit();
			// Runs the commit right away so the new fragment is in place before the highlight
			// changes.
			fm.executePendingTransactions();
			currentTab = index;
			highlightTab();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void highlightTab() {
		for(int i = 0; i < tabsContainer.getChildCount(); i++){
			View tab = tabsContainer.getChildAt(i);
			boolean selected = (i == currentTab);
			tab.setSelected(selected);
			// 0x40000000 is black at alpha 0x40, a translucent shade behind the selected tab.
			tab.setBackgroundColor(selected ? 0x40000000 : Color.TRANSPARENT);
			((TextView) tab.findViewById(R.id.title)).setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tab", currentTab);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		AppsBuilderApplication app = (AppsBuilderApplication)getApplication();
		getMenuInflater().inflate(R.menu.homemenu, menu);
		// The logout item is always in the menu but is enabled only when the application reports
		// that logout applies.
		menu.findItem(R.id.logout).setEnabled(app.isLogout());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean consumed;

		if (id == R.id.logout){
			if(Utility.logout(this)){
				// The activity closes only when logout returns true.
				finish();
			}
			consumed = true;
		}else if(id == R.id.reload){
			Intent i = new Intent(getBaseContext(), AppsBuilderSplash.class);
			// CLEAR_TOP closes the activities above a splash screen already in the task, so the
			// app loads again from the splash.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			consumed = true;
		}else if (id == R.id.info){
			AppsBuilderApplication app = (AppsBuilderApplication)getApplication();
			JSONObject infos = app.getInfos(this);
			try{
				String info = infos.getString("info");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// A null or empty text shows "no info"; a missing "info" key throws, is only
				// logged, and no dialog appears.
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
}
