/*
 * Shows a map screen: onCreateView builds the header and background from the category JSON that
 * the application looks up, and onActivityCreated then checks auth and attaches a map fragment
 * into R.id.map, reusing one restored from saved state. Map-type, traffic and position choices
 * come from the options menu or, when Utility.hasHoneycomb() is true, from a popup on a header
 * button; both routes end in onOptionsItemSelected, which forwards them to the map fragment.
 * supportMapFragment is set only in onActivityCreated, so menu handling and
 * removeSupportMapFragment depend on that call having run first.
 */
package com.evteren;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentMap extends Fragment implements AppsBuilderApplication.OnPrepareLayoutListener, AppsBuilderApplication.FragmentInterface{

	private final String LOG_TAG = "AppsBuilderFragmentMap";

	private View view;

	private AppsBuilderSupportMapFragment supportMapFragment;

	private FragmentManager fragmentManager;

	private AppsBuilderApplication app;

	private FragmentActivity fragmentActivity;

	private JSONObject infos;

	private boolean isHome;

	/**
	 * When true, the fragment sits inside a tab-slide activity: its own header is hidden and the
	 * popup button is taken from the activity's header found by headerId.
	 */
	private boolean tabSlide = false;

	private int headerId = -1;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentActivity = getActivity();
		setHasOptionsMenu(true);
		app = (AppsBuilderApplication)fragmentActivity.getApplication();
		isHome = getArguments().getBoolean("home", false);
		tabSlide = getArguments().getBoolean("tabslide");
		// Bundle.getInt gives 0 when "headerid" is absent, replacing the -1 default.
		headerId = getArguments().getInt("headerid");
		ArrayList<Integer> category = new ArrayList<Integer>();
		// The list is null when "category" was not passed, so it is copied into a fresh list and
		// getCategory always gets a non-null, possibly empty, list.
		ArrayList<Integer> categoryIds = getArguments().getIntegerArrayList("category");
		isHome = getArguments().getBoolean("home", false);
		if(categoryIds != null)category.addAll(categoryIds);
		infos = app.getCategory(fragmentActivity, category);
		view = inflater.inflate(R.layout.map_view, container, false);
		// The null fallback means the title text is left as inflated when the category has no
		// "nome".
		String title = infos.optString("nome", null);
		if(!tabSlide) {
			if (title != null) {
				TextView titleView = (TextView) view.findViewById(R.id.title);
				titleView.setText(title);
			}
			// Home pages use the "header"/"bg" keys, others use "header2"/"bg2".
			if(isHome)Utility.setBackgrounds(getActivity(), view, "header", "bg", null);
			else Utility.setBackgrounds(getActivity(), view, "header2", "bg2", null);
			Utility.setHeader(getActivity(), view);
		}
		else {
			view.findViewById(R.id.header).setVisibility(View.GONE);
			// The header key is null here because the header view is hidden.
			if(isHome)Utility.setBackgrounds(getActivity(), view, null, "bg", null);
			else Utility.setBackgrounds(getActivity(), view, null, "bg2", null);
		}
        setPopupMenu();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		JSONObject auth = null;
		try {
			// A missing "pageoption" throws JSONException and a missing "auth" yields null; either
			// way auth stays null and is still passed to checkForAuth.
			auth = infos.getJSONObject("pageoption").optJSONObject("auth");
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		} catch (JSONException je) {
			je.printStackTrace();
		}
		setHasOptionsMenu(true);
        Handler handler = new AppsBuilderApplication.AuthHandler(fragmentActivity, this);
        Utility.checkForAuth(fragmentActivity, auth, handler);
		fragmentManager = getFragmentManager();
		// when the screen is recreated, the fragment manager has restored the map fragment already
		if (savedInstanceState != null) supportMapFragment = (AppsBuilderSupportMapFragment) fragmentManager.getFragment(savedInstanceState, "map");
		// Nothing was restored, so a new map fragment is created with this fragment's own
		// arguments.
		if (supportMapFragment == null) {
			supportMapFragment = new AppsBuilderSupportMapFragment();
			supportMapFragment.setArguments(getArguments());
			// Added through getFragmentManager(), so putFragment and removeSupportMapFragment work
			// with that same manager.
			fragmentManager.beginTransaction().add(R.id.map, supportMapFragment).commit();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// putFragment needs a fragment that is currently in the manager, so a fragment that was
		// never added or was removed is not saved.
		if (supportMapFragment != null && supportMapFragment.isAdded()) fragmentManager.putFragment(outState, "map", supportMapFragment);
	}

	@Override
	public void onPrepareLayout() {
	}

	public void setVisibility(boolean isVisible) {
	}

	public void removeSupportMapFragment(){
		// Throws if called before onActivityCreated, since fragmentManager and supportMapFragment
		// are still null then.
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.remove(supportMapFragment);
		fragmentTransaction.commit();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.mapmenu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean consumed = true;
		// Each of the four type items picks a GoogleMap map type; the traffic and location items
		// flip their flag and then apply it.
		if (id == R.id.satellite) supportMapFragment.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		else if(id == R.id.hibrid) supportMapFragment.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		else if(id == R.id.terrain) supportMapFragment.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		else if(id == R.id.normal) supportMapFragment.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		else if(id == R.id.traffic) {
			supportMapFragment.setTraffic(!supportMapFragment.getTraffic());
			supportMapFragment.showTraffic();
		}
        else if(id == R.id.location) {
            supportMapFragment.setShowPosition(!supportMapFragment.getShowPosition());
            supportMapFragment.showPosition();
        }
		else consumed = super.onOptionsItemSelected(item);
		return consumed;
	}

    @Override
    public void setPopupMenu() {
        if (Utility.hasHoneycomb()) {
            ImageView right_btn;
            View mView;
            if (!tabSlide) {
                mView = view;
                // In its own header the button shows the compass icon; in the tab-slide header its
                // icon is left as it is.
                right_btn = (ImageView) view.findViewById(R.id.right_btn);
                right_btn.setImageResource(android.R.drawable.ic_menu_compass);
            }
            else {
                View header = getActivity().findViewById(headerId);
                right_btn = (ImageView) header.findViewById(R.id.right_btn);
                mView = header;
            }
            right_btn.setVisibility(View.VISIBLE);
            // The popup is anchored to the title view of whichever header holds the button.
            final PopupMenu popupMenu = new PopupMenu(getActivity(), mView.findViewById(R.id.title));
            Menu menu = popupMenu.getMenu();
            getActivity().getMenuInflater().inflate(R.menu.mapmenu, menu);
            // Lets the host activity add or change items in the popup menu, as it would for its
            // own options menu.
            getActivity().onCreateOptionsMenu(menu);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The click first goes to the host activity, cast to the type that tabSlide
                    // selects, and is then handled here, so only this fragment's result is
                    // returned.
                    if (!tabSlide) ((AppsBuilderTabView) getActivity()).onOptionsItemSelected(item);
                    else ((AppsBuilderTabSlideActivity) getActivity()).onOptionsItemSelected(item);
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
