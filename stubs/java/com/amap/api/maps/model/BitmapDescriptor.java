/* Stand-in for AMap's map SDK class BitmapDescriptor (the SDK is a native renderer that can't run here): a marker
 * icon, from a bitmap or a drawable resource; the map stand-in draws it through getDrawable. */
package com.amap.api.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {

	private final Bitmap mBitmap;
	private final int mResId;

	BitmapDescriptor(Bitmap bitmap, int resId) {
		mBitmap = bitmap;
		mResId = resId;
	}

	/** The icon as a drawable, for the map stand-in's drawing. */
	public Drawable getDrawable(Context context) {
		if (mBitmap != null) {
			return new BitmapDrawable(context.getResources(), mBitmap);
		}
		return context.getDrawable(mResId);
	}
}
