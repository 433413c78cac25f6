// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (not the real library):
// keeps the markers, camera, map type, traffic and my-location state and the listeners the app
// sets; the stand-in SupportMapFragment lists them and refreshes when they change.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);
		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	final List<Marker> markers = new ArrayList<Marker>();
	CameraUpdate camera;
	int mapType = MAP_TYPE_NORMAL;
	boolean trafficEnabled;
	boolean myLocationEnabled;
	InfoWindowAdapter infoWindowAdapter;
	OnInfoWindowClickListener onInfoWindowClickListener;
	Marker infoWindowMarker;
	Runnable onChange;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		changed();
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
		changed();
	}

	public void animateCamera(CameraUpdate update) {
		// Sets the camera at once and refreshes the list, unlike Google Maps, where animateCamera
		// moves the camera gradually over time.
		moveCamera(update);
	}

	public void setMapType(int type) {
		mapType = type;
		changed();
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
		changed();
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		changed();
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
		changed();
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	void changed() {
		if (onChange != null) {
			onChange.run();
		}
	}
}
