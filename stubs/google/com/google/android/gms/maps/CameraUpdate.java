// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate (not the real library):
// the camera move the app asks for: a target with a zoom level, or bounds with a padding.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	final LatLng target;
	final float zoom;
	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	@Override
	public String toString() {
		if (bounds != null) {
			return "(" + bounds.southwest + ") - (" + bounds.northeast + "), padding " + padding;
		}
		return target + ", zoom " + zoom;
	}
}
