/*
 * Shows a node's contact entries as a list and opens each one in an outside app through a VIEW
 * intent. onCreateView resolves the node's JSON from the "category" index path and styles the
 * header and background, and onActivityCreated runs the auth check. onPrepareLayout loads
 * "option"/"values" into the adapter and attaches the ad view, and a tap turns the entry's type
 * and value into a URI.
 */
package com.evteren;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentContact extends Fragment implements
        AdapterView.OnItemClickListener, AppsBuilderApplication.OnPrepareLayoutListener,
        AppsBuilderApplication.FragmentInterface {

    private View view;
    private JSONObject infos;
    private AppsBuilderApplication app;
    /**
     * Entries from option.values, each needing "type" and "value"; null until onPrepareLayout
     * runs.
     */
    private JSONArray items;
    private boolean tabSlide = false;
    private int headerId = -1;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.listview, container, false);

        app = (AppsBuilderApplication) getActivity().getApplication();

        ArrayList<Integer> category = new ArrayList<Integer>();
        ArrayList<Integer> c = getArguments().getIntegerArrayList("category");

        // A missing "home" argument defaults to false.
        Boolean isHome = getArguments().getBoolean("home", false);

        if (c != null) {
            category.addAll(c);
        }

        infos = app.getCategory(getActivity(), category);

        tabSlide = getArguments().getBoolean("tabslide");
        headerId = getArguments().getInt("headerid");

        JSONObject layoutoption = infos.optJSONObject("layoutoption");

        // Outside tab-slide mode the title and header keys are applied; in tab-slide mode the
        // header is hidden and only the background is set.
        if (!tabSlide) {
            String title = infos.optString("nome", null);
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
            view.findViewById(R.id.header).setVisibility(View.GONE);
            if (isHome) {
                Utility.setBackgrounds(getActivity(), view, null, "bg", layoutoption);
            } else {
                Utility.setBackgrounds(getActivity(), view, null, "bg2", layoutoption);
            }
        }

        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // auth stays null when "pageoption" is missing, because getJSONObject throws.
        JSONObject auth = null;
        try {
            JSONObject pageoption = infos.getJSONObject("pageoption");
            auth = pageoption.optJSONObject("auth");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Handler handler = new AppsBuilderApplication.AuthHandler(getActivity(), this);
        Utility.checkForAuth(getActivity(), auth, handler);
    }

    /**
     * Maps the type to a URI scheme: "phone" with value 555 gives "tel:555"; "sms" and "mail" work
     * the same way; "map" URI-encodes the value into a maps query. Any other type uses the value
     * itself as the URI.
     */
    public void onItemClick(AdapterView<?> parent, View itemView, int position,
                            long id) {
        try {
            JSONObject it = items.getJSONObject(position);

            String type = it.getString("type");
            String value = it.getString("value");

            String url = value;

            if (type.equals("phone")) {
                url = "tel:" + value;
            } else if (type.equals("sms")) {
                url = "sms:" + value;
            } else if (type.equals("mail")) {
                url = "mailto:" + value;
            } else if (type.equals("map")) {
                url = "http://maps.google.com/?q=" + Uri.encode(value);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * If "option" or "values" is missing, the adapter setup is skipped, but the ad view is still
     * set.
     */
    public void onPrepareLayout() {
        try {
            items = infos.getJSONObject("option").getJSONArray("values");

            ListView listView = (ListView) view.findViewById(android.R.id.list);
            JSONObject layoutoption = infos.optJSONObject("layoutoption");

            AppsBuilderAdapter feedAdapter = new AppsBuilderAdapter(getActivity(), items, layoutoption, R.layout.listitem, false);

            if (layoutoption != null) {
                try {
                    String bgscheme = layoutoption.optString("bgscheme");
                    if (layoutoption.has("bgcolor")) {
                        String bgcolor = layoutoption.getString("bgcolor");
                        double opacity = layoutoption.optDouble("bgalpha", 1.0);
                        feedAdapter.setBgColor(Utility.getColor(bgcolor, opacity), bgscheme);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Key names handed to the adapter for titles and descriptions; "value" is the same key
            // that onItemClick turns into a URI.
            feedAdapter.setTitleKeys("name", "feed_title");
            feedAdapter.setDescriptionKeys("value", "feed_desc");
            feedAdapter.setContactImg(true);
            listView.setAdapter(feedAdapter);
            listView.setOnItemClickListener(this);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        Utility.setAdv(getActivity(), view);
    }

    public void onResume() {
        super.onResume();
        // Ads are refreshed on resume only when the app enables them, while onPrepareLayout sets
        // them without that check.
        if (app.isAdvEnabled()) {
            Utility.setAdv(getActivity(), view);
        }
    }

    /**
     * Hides the menu button: in this fragment's own header, or in tab-slide mode in the activity
     * view found by headerId.
     */
    public void setPopupMenu() {
        if (!tabSlide) {
            ImageView right_btn = (ImageView) view.findViewById(R.id.right_btn);
            right_btn.setVisibility(View.GONE);
        } else {
            View v = getActivity().findViewById(headerId);
            ImageView right_btn = (ImageView) v.findViewById(R.id.right_btn);
            right_btn.setVisibility(View.GONE);
        }
    }
}
