// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (not the real library):
// a marker added to the stand-in GoogleMap, keeping the values of its MarkerOptions.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String title;
	private final String snippet;
	private final BitmapDescriptor icon;

	public Marker(MarkerOptions options) {
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
		this.icon = options.icon;
	}

	/** Stand-in only (the real Marker has no getter): the icon's bitmap, null for the default marker. */
	public android.graphics.Bitmap getIconBitmap() {
		return icon != null ? icon.bitmap : null;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
