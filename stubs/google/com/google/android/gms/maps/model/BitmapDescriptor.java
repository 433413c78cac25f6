// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor (not the real library):
// holds the bitmap a marker's icon was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
