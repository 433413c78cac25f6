/*
 * Shows one node of the app's category tree as a list, grid or low panel of its child entries, and
 * opens a tapped child either as a replacement fragment or as a new activity. onCreateView
 * resolves the node's JSON from the "category" index path, settles the layout and inflates it, and
 * onActivityCreated runs the auth check. The data arrives when onPrepareLayout runs: it reads the
 * node's own array or downloads a feed in the background, and both paths end in setData on the UI
 * thread. The index path is shared state: every click copies it and appends the tapped position to
 * address the child.
 */
package com.evteren;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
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

public class AppsBuilderFragmentCategory extends Fragment implements
        AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener,
        AppsBuilderApplication.OnPrepareLayoutListener, AppsBuilderApplication.FragmentInterface {

    /**
     * In the plain list layout this is built in setLayout and reused by setData; the other layouts
     * get a fresh adapter on every setData call.
     */
    private AppsBuilderAdapter adapter;
    private View view;

    private JSONObject feed;

    /**
     * When true, the header is hidden, the menu button is looked up in the activity's header view
     * by headerId, and a tap starts an activity instead of replacing this fragment.
     */
    private boolean tabSlide = false;

    /**
     * Child entries, indexed by position in categoryClick; stays null until onPrepareLayout or
     * DownloadTask fills it, and setData turns null into an empty array.
     */
    private JSONArray categories;
    private LinearLayout emptyView;
    private ProgressBar progressBar;
    private TextView progressMessage;

    private AppsBuilderApplication app;

    private JSONObject infos;
    /**
     * Index path from the root to this node; given to app.getCategory and extended by one entry
     * for each child that is opened.
     */
    private ArrayList<Integer> category;
    private boolean isHome;
    private String title, layout;
    private JSONObject layoutoption;

    /**
     * Overwritten in onCreateView by getInt, which yields 0, not -1, when the argument is absent.
     */
    private int headerId = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        app = (AppsBuilderApplication) getActivity().getApplication();

        isHome = getArguments().getBoolean("home", false);

        category = new ArrayList<Integer>();
        ArrayList<Integer> c = getArguments().getIntegerArrayList("category");
        if (c != null) {
            category.addAll(c);
        }

        infos = app.getCategory(getContext(), category);

        tabSlide = getArguments().getBoolean("tabslide");
        headerId = getArguments().getInt("headerid");

        // The null fallbacks make a missing key come back as null, so the title and layout checks
        // below can tell an absent value apart.
        title = infos.optString("nome", null);
        layout = infos.optString("layout", null);
        layoutoption = infos.optJSONObject("layoutoption");

        JSONObject info = app.getInfos(getContext());
        String glayout = info.optString("layout", "list");
        // A node without its own layout inherits the global one, except that a global value
        // starting with "lowpanel" becomes "list"; a global "grid..." is used as it stands.
        if (layout == null) {
            if (glayout.startsWith("lowpanel")) {
                layout = "list";
            } else {
                layout = glayout;
            }
        }

        // setLayout needs the resolved layout and assigns view, so it must run before any
        // findViewById below.
        setLayout(inflater, container);

        if (!tabSlide) {
            if (title != null) {
                TextView t = (TextView) view.findViewById(R.id.title);
                t.setText(title);
            }
            if (isHome) {
                Utility.setBackgrounds(getActivity(), view, "header", "bg", layoutoption);
            } else {
                Utility.setBackgrounds(getActivity(), view, "header2", "bg2", layoutoption);
            }
            Utility.setHeader(getActivity(), view);
        } else {
            // In tab-slide mode no header key is passed, only the background key.
            view.findViewById(R.id.header).setVisibility(View.GONE);
            if (isHome) {
                Utility.setBackgrounds(getActivity(), view, null, "bg", layoutoption);
            } else {
                Utility.setBackgrounds(getActivity(), view, null, "bg2", layoutoption);
            }
        }

        setPopupMenu();

        if (title != null) {
            TextView t = (TextView) view.findViewById(R.id.title);
            t.setText(title);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If "pageoption" is missing, getJSONObject throws and auth stays null, so checkForAuth
        // receives null.
        JSONObject auth = null;
        try {
            JSONObject pageoption = infos.getJSONObject("pageoption");
            auth = pageoption.optJSONObject("auth");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setHasOptionsMenu(true);

        // This fragment is handed to the auth handler as its FragmentInterface.
        Handler handler = new AppsBuilderApplication.AuthHandler(getContext(), this);
        Utility.checkForAuth(getActivity(), auth, handler);
    }

    public void setPopupMenu() {
        // PopupMenu needs API 11; on older devices the right button is left untouched.
        if (Utility.hasHoneycomb()) {

            View mView;
            ImageView right_btn;

            if (!tabSlide) {
                mView = view;
                right_btn = (ImageView) view.findViewById(R.id.right_btn);
            } else {
                View v = getActivity().findViewById(headerId);
                right_btn = (ImageView) v.findViewById(R.id.right_btn);
                mView = v;
            }

            right_btn.setVisibility(View.VISIBLE);

            final PopupMenu popupMenu = new PopupMenu(getActivity(),
                    mView.findViewById(R.id.title));
            android.view.Menu menu = popupMenu.getMenu();

            // The host activity fills the popup's menu, so the popup offers the activity's own
            // options.
            getActivity().onCreateOptionsMenu(menu);

            popupMenu
                    .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            // The click goes to the host activity first, cast by mode, then to
                            // this fragment's handler, whose result is returned.
                            if (!tabSlide) {
                                ((AppsBuilderTabView) getActivity()).onOptionsItemSelected(item);
                            } else {
                                ((AppsBuilderTabSlideActivity) getActivity()).onOptionsItemSelected(item);
                            }

                            return AppsBuilderFragmentCategory.this.onOptionsItemSelected(item);
                        }
                    });

            right_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    popupMenu.show();
                }
            });
        }
    }

    /**
     * Chooses the view by the layout prefix: "lowpanel", "grid" and "list1" share lowpanelview
     * with the progress view put into its empty container, and every other value gets a ListView
     * with an adapter. It sets emptyView, progressBar and progressMessage, which setData relies
     * on.
     */
    protected void setLayout(LayoutInflater inflater, ViewGroup container) {

        // Example: "list2" becomes "list1" when checkForLayoutList returns false, and then takes
        // the lowpanelview branch below.
        if (layout.startsWith("list") && !Utility.checkForLayoutList(layoutoption)) {
            layout = "list1";
        }

        if (layout.startsWith("lowpanel")) {
            view = inflater.inflate(R.layout.lowpanelview, container, false);
            emptyView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup) view.findViewById(android.R.id.empty), false);
            ViewGroup root = (ViewGroup) view.findViewById(android.R.id.empty);
            root.addView(emptyView);
        } else if (layout.startsWith("grid") || layout.equalsIgnoreCase("list1")) {
            view = inflater.inflate(R.layout.lowpanelview, container, false);
            emptyView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup) view.findViewById(android.R.id.empty), false);
            ViewGroup root = (ViewGroup) view.findViewById(android.R.id.empty);
            root.addView(emptyView);
        } else {
            view = inflater.inflate(R.layout.listview, container, false);
            ListView listView = (ListView) view.findViewById(android.R.id.list);
            listView.setOnItemClickListener(this);

            // On a first creation categories is still null here; setData later supplies the items
            // through setItems.
            adapter = new AppsBuilderAdapter(getActivity(), categories, layoutoption, R.layout.listitem, false);

            if (layoutoption != null) {
                try {
                    String bgscheme = layoutoption.optString("bgscheme");
                    if (layoutoption.has("bgcolor")) {
                        String bgcolor = layoutoption.getString("bgcolor");
                        // A missing "bgalpha" means full opacity (1.0).
                        double opacity = layoutoption.optDouble("bgalpha", 1.0);
                        adapter.setBgColor(Utility.getColor(bgcolor, opacity), bgscheme);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            emptyView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup) view.findViewById(R.id.items), false);
            ViewGroup root = (ViewGroup) view.findViewById(R.id.items);
            root.addView(emptyView);

            // The ListView shows the progress view while the adapter has no items.
            listView.setEmptyView(emptyView);
        }

        progressBar = (ProgressBar) emptyView.findViewById(android.R.id.progress);
        // A return of 0 selects the dark spinner drawable; any other value selects the standard
        // one.
        if (Utility.getForeGroundColorBasedOnBGBrightness(getActivity()) == 0) {
            progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo_dark));
        } else {
            progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo));
        }
        progressMessage = (TextView) emptyView.findViewById(R.id.message);
    }

    /**
     * Runs from the tasks' onPostExecute, so it is on the UI thread. An empty or missing array
     * leaves the progress view shown with an "Item empty..." message in place of the spinner.
     */
    public void setData() {
        if (categories == null) {
            categories = new JSONArray();
        }

        if (categories.length() > 0) {
            Utility.showContentOrLoadingIndicator(getContext(), view.findViewById(R.id.items), emptyView);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the spinner's space, so the message does not shift.
            progressBar.setVisibility(View.INVISIBLE);
            progressMessage.setText("Item empty...");
        }

        if (layout.startsWith("lowpanel")) {
            adapter = new AppsBuilderAdapter(getActivity(), null, layoutoption, R.layout.lowpanelitem, false);
            adapter.setItems(categories);
            // The fragment is passed along, and it carries the onClick and onTouch handlers below.
            adapter.setGridLayout(getActivity(), view, layout, this);
        } else if (layout.startsWith("grid") || layout.equalsIgnoreCase("list1")) {
            if (layout.startsWith("grid")) {
                adapter = new AppsBuilderAdapter(getActivity(), null, layoutoption, R.layout.lowpanelitem, false);
            } else {
                adapter = new AppsBuilderAdapter(getActivity(), null, layoutoption, R.layout.listitem, false);
            }
            adapter.setItems(categories);
            adapter.setGridLayout(getActivity(), view, layout, this);
        } else {
            // This branch relies on the adapter created in setLayout's list branch.
            ListView listView = (ListView) view.findViewById(android.R.id.list);
            listView.setOnItemClickListener(this);
            adapter.setItems(categories);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Copies the path so this fragment's own path stays as it is; for example, with path [2] a tap
     * on position 0 addresses [2, 0]. Outside tab-slide mode the bundle's "class" is instantiated
     * and replaces the content in realtabcontent on the back stack; in tab-slide mode the intent
     * from Utility.getIntent is started, and a null intent is skipped.
     */
    public void categoryClick(int position) {
        // nested category

        if (!tabSlide) {
            @SuppressWarnings("unchecked")
            ArrayList<Integer> cat = (ArrayList<Integer>) category.clone();
            cat.add(position);
            try {
                JSONObject elem = categories.getJSONObject(position);
                Bundle bundle = Utility.getClass(getActivity(), elem, cat);

                Fragment fragment = null;
                try {
                    Class<?> fragmentClass = null;
                    try {
                        // An unknown class name leaves fragmentClass null; the
                        // NullPointerException that follows is caught below, so the tap does
                        // nothing.
                        fragmentClass = Class.forName(bundle.getString("class"));
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    fragment = (Fragment) fragmentClass.newInstance();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                fragment.setArguments(bundle);

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.realtabcontent, fragment);
                ft.addToBackStack(null);
                ft.commit();
                // Runs the replacement at once instead of waiting for the next main-loop pass.
                getActivity().getSupportFragmentManager().executePendingTransactions();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            @SuppressWarnings("unchecked")
            ArrayList<Integer> cat = (ArrayList<Integer>) category.clone();
            cat.add(position);
            try {
                JSONObject elem = categories.getJSONObject(position);
                Intent i = Utility.getIntent(getActivity(), elem, cat);
                if (i != null) {
                    startActivity(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        categoryClick(position);
    }

    public void onClick(View v) {
        // The tapped view's tag must be an Integer position; any other tag throws
        // ClassCastException.
        int position = ((Integer) v.getTag()).intValue();
        categoryClick(position);
    }

    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN is 0, so the first test always passes and the result rests on the bits of
        // ACTION_POINTER_DOWN (5). DOWN (0) and MOVE (2) give 0 and dim the view to 0.4, while UP
        // (1) and CANCEL (3) give 1 and bring back full opacity.
        if (((event.getAction() & MotionEvent.ACTION_DOWN) <= 0) && ((event.getAction() & MotionEvent.ACTION_POINTER_DOWN) <= 0)) {
            if (Utility.hasHoneycomb()) {
                v.setAlpha(0.4f);
            }
        } else {
            if (Utility.hasHoneycomb()) {
                v.setAlpha(1.0f);
            }
        }
        v.invalidate();
        // Returning false leaves the gesture to the click listener, so onClick still fires.
        return false;
    }

    private Activity getContext() {
        return getActivity();
    }

    public void onResume() {
        super.onResume();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.show(this);
    }

    public void onPause() {
        super.onPause();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.hide(this);
    }

    /**
     * A home page outside tab mode reads "categories". Otherwise an "option" with type "xml" and
     * urltype "feeds" starts a download, and anything else reads "child". Every path ends in
     * setData.
     */
    @Override
    public void onPrepareLayout() {
        try {
            if (isHome && !app.isTab()) {
                categories = infos.getJSONArray("categories");
                // Sending setData through an AsyncTask delays it until onPostExecute on the UI
                // thread.
                new SimulateDownloadTask().execute();
            } else {
                JSONObject option = infos.optJSONObject("option");

                boolean isFeeds = false;
                if (option != null) {
                    String type = option.optString("type", null);
                    if (type != null && type.equals("xml")) {
                        String urltype = option.optString("urltype");
                        if (urltype.equals("feeds")) {
                            isFeeds = true;
                        }
                    }
                }

                if (isFeeds) {
                    new DownloadTask().execute(option.getString("url"));
                } else {
                    categories = infos.getJSONArray("child");
                    new SimulateDownloadTask().execute();
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The background step does no work and returns true, so onPostExecute always calls setData.
     */
    private class SimulateDownloadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                setData();
            }
        }
    }

    /**
     * Fetches the feed for this node and the current location, uses its "items" as the children,
     * and records them with app.addTree under this node's path.
     */
    private class DownloadTask extends AsyncTask<String, Integer, JSONArray> {

        @Override
        protected JSONArray doInBackground(String... urls) {
            // Cleared first, so a failed parse leaves null, which setData shows as the empty
            // message.
            categories = null;
            JSONArray array = null;
            try {

                feed = JSONManager.getFeed(getContext(), infos, Utility
                        .getLocation(getContext()));
                categories = feed.getJSONArray("items");

                app.addTree(getActivity(), category, categories);
                array = categories;

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return array;
        }

        @Override
        protected void onPostExecute(JSONArray items) {
            // setData reads the categories field, not the items argument.
            setData();
        }
    }
}
