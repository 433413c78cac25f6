// Stand-in for Google Maps' com.google.android.gms.maps.SupportMapFragment (not the real library):
// a support Fragment that shows its GoogleMap as a plain scrolling list: the map type, traffic and
// my-location state, the camera, and one line per marker (its icon, title and position). A tap on a marker's
// line opens its info window under the line (from the map's InfoWindowAdapter), and a tap on the
// info window reaches the map's OnInfoWindowClickListener, as taps on a real map would.
package com.google.android.gms.maps;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();
	private LinearLayout list;

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView scroll = new ScrollView(getActivity());
		list = new LinearLayout(getActivity());
		list.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(list);
		map.onChange = new Runnable() {
			@Override
			public void run() {
				showMap();
			}
		};
		showMap();
		return scroll;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		map.onChange = null;
		list = null;
	}

	public GoogleMap getMap() {
		return map;
	}

	private void showMap() {
		if (list == null) {
			return;
		}
		list.removeAllViews();
		String state = "Map: " + typeName(map.mapType);
		if (map.trafficEnabled) {
			state += ", traffic";
		}
		if (map.myLocationEnabled) {
			state += ", my location";
		}
		addLine(state);
		if (map.camera != null) {
			addLine("Camera: " + map.camera);
		}
		for (final Marker marker : map.markers) {
			String title = marker.getTitle();
			TextView line = addLine((title != null ? title + "\n" : "") + marker.getPosition());
			if (marker.getIconBitmap() != null) {
				line.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), marker.getIconBitmap()), null, null, null);
			}
			line.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					map.infoWindowMarker = marker;
					showMap();
				}
			});
			if (marker == map.infoWindowMarker) {
				list.addView(infoWindow(marker));
			}
		}
	}

	private TextView addLine(String text) {
		TextView line = new TextView(getActivity());
		line.setText(text);
		line.setPadding(16, 16, 16, 16);
		list.addView(line);
		return line;
	}

	private View infoWindow(final Marker marker) {
		View window = null;
		if (map.infoWindowAdapter != null) {
			window = map.infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				window = map.infoWindowAdapter.getInfoContents(marker);
			}
		}
		if (window == null) {
			TextView text = new TextView(getActivity());
			String snippet = marker.getSnippet();
			text.setText(marker.getTitle() + (snippet != null ? "\n" + snippet : ""));
			window = text;
		}
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (map.onInfoWindowClickListener != null) {
					map.onInfoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		return window;
	}

	private static String typeName(int type) {
		switch (type) {
		case GoogleMap.MAP_TYPE_SATELLITE:
			return "satellite";
		case GoogleMap.MAP_TYPE_TERRAIN:
			return "terrain";
		case GoogleMap.MAP_TYPE_HYBRID:
			return "hybrid";
		default:
			return "normal";
		}
	}
}
