/* Stand-in for AMap's map SDK class BitmapDescriptorFactory (the SDK is a native renderer that can't run here):
 * makes marker icons from a bitmap or a drawable resource. */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		return new BitmapDescriptor(bitmap, 0);
	}

	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(null, resId);
	}
}
