/*
 * Shows a map for a list of categories, in either a plain layout or one wrapped in the fixed side
 * menu. onCreate reads the categories and menu mode from the intent, looks up the category data
 * and its auth options, and passes them to Utility.checkForAuth. The layout, header and map
 * fragment are built only in onPrepareLayout, the listener callback, not in onCreate. Menu choices
 * change the fragment's map type or toggle its traffic and position layers.
 */
package com.evteren;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderMapActivity extends FragmentActivity implements
		AppsBuilderApplication.OnPrepareLayoutListener {
	private FragmentManager fragmentManager;
	private ActionsContentView viewActionsContentView;
	private AppsBuilderSupportMapFragment supportMapFragment;
	private JSONObject infos;
	private Boolean isFixedMenu;
    private AppsBuilderApplication app;
    private boolean isHome;
    private ArrayList<Integer> category;

    private final String LOG_TAG = "AppsBuilderMapActivity";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        app = (AppsBuilderApplication) getApplication();

        isHome = getIntent().getBooleanExtra("home", false);

        category = new ArrayList<Integer>();
        // The extra can be missing, so the list stays empty rather than null.
        ArrayList<Integer> c = getIntent().getIntegerArrayListExtra("category");
        if(c!=null)
            category.addAll(c);
        isFixedMenu = getIntent().getBooleanExtra("fixedmenu", false);
        // The menu mode is copied onto the application object, where other screens can read it.
        app.setFixedMenu(isFixedMenu);

        infos = app.getCategory(getContext(), category);

		JSONObject auth = null;
		try {
			// Missing data or page options end in a null auth object, the same as having no auth
			// settings.
			auth = infos.getJSONObject("pageoption").optJSONObject("auth");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			auth = null;
			e.printStackTrace();
		}
        // When the application disallows landscape, the screen is locked to portrait.
        if (app.noLandscape())
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The handler is built around this activity and given to Utility.checkForAuth with the
		// auth options.
		Handler handler = new AppsBuilderApplication.AuthHandler(getContext());
		Utility.checkForAuth(this, auth, handler);
	}
	
	public void onPrepareLayout() {
		// In fixed-menu mode the map layout sits inside the ActionsContentView container, so the
		// later findViewById calls also find views inside it.
		if (isFixedMenu) {
			setContentView(R.layout.fixedmenuview);
			viewActionsContentView = (ActionsContentView) findViewById(R.id.contenuto);
			viewActionsContentView.setLayout(R.layout.map_view);
		} else {
			setContentView(R.layout.map_view);
		}

		TextView t = (TextView) findViewById(R.id.title);
		// Keeps the layout's own title when the category has no "nome" value.
		String title = infos.optString("nome", null);
		if (title != null)
			t.setText(title);

        // The home screen uses the first header and background set, and other screens use the
        // second.
        if (isHome)
            Utility.setBackgrounds(this, "header", "bg", null);
        else
		    Utility.setBackgrounds(this, "header2", "bg2", null);
		if (isFixedMenu)
			Utility.setFixedMenu(getContext(), viewActionsContentView);
		else
			Utility.setHeader(this);

        if (Utility.hasHoneycomb()) {
            ImageView right_btn = (ImageView)findViewById(R.id.right_btn);
            // Replaces the right header button's icon with a compass, which opens the map popup
            // menu.
            right_btn.setImageResource(android.R.drawable.ic_menu_compass);
            final PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.title));
            Menu m = popupMenu.getMenu();
            getMenuInflater().inflate(R.menu.mapmenu, m);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onOptionsItemSelected(item);
                }
            });
            right_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupMenu.show();//showing popup menu
                }
            });
        }
		
		supportMapFragment = new AppsBuilderSupportMapFragment();
		Bundle bundle = new Bundle();
		// Passes the raw intent extra, which can be null, not the copied category list.
		bundle.putIntegerArrayList("category", getIntent().getIntegerArrayListExtra("category"));
		supportMapFragment.setArguments(bundle);

		fragmentManager = getSupportFragmentManager();
		// The fragment is added with no saved-state check, so each call of onPrepareLayout adds
		// another map fragment.
		fragmentManager.beginTransaction().add(R.id.map, supportMapFragment)
				.commit();

	}

	/**
	 * Only works in fixed-menu mode, because viewActionsContentView is assigned only there. It
	 * hides the map fragment while the side actions are shown and shows it again when the content
	 * returns.
	 */
	public void onActionsButtonClick(View view) {
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		if (viewActionsContentView.isActionsShown()) {
			fragmentTransaction.show(supportMapFragment).commit();
			viewActionsContentView.showContent();
		} else {
			fragmentTransaction.hide(supportMapFragment).commit();
			viewActionsContentView.showActions();
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mapmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        final int id = item.getItemId();
        if (id == R.id.satellite) {
            supportMapFragment.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            res = true;
        } else if (id == R.id.hibrid) {
            supportMapFragment.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            res = true;
        } else if (id == R.id.terrain) {
            supportMapFragment.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
            res = true;
        } else if (id == R.id.normal) {
            supportMapFragment.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            res = true;
        } else if (id == R.id.traffic) {
            // Traffic and the user's position are toggled by flipping the fragment's flag and then
            // asking it to redraw that layer.
            supportMapFragment.setTraffic(!supportMapFragment.getTraffic());
            supportMapFragment.showTraffic();
            res = true;
        } else if (id == R.id.location) {
            supportMapFragment.setShowPosition(!supportMapFragment.getShowPosition());
            supportMapFragment.showPosition();
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }
    
    /**
     * Lets the anonymous listeners and handler code use the activity as a context.
     */
    private Activity getContext() {
		return this;
	}

}
