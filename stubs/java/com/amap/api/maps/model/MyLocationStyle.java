/* Stand-in for AMap's map SDK class MyLocationStyle (the SDK is a native renderer that can't run here): how the map
 * draws the user's position: an icon inside a circle as wide as the fix's accuracy. */
package com.amap.api.maps.model;

import android.graphics.Color;

public class MyLocationStyle {

	private BitmapDescriptor mIcon;
	private int mStrokeColor = Color.argb(180, 3, 145, 255);
	private int mRadiusFillColor = Color.argb(100, 0, 0, 180);
	private float mStrokeWidth = 1;

	public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	public MyLocationStyle strokeColor(int color) {
		mStrokeColor = color;
		return this;
	}

	public MyLocationStyle radiusFillColor(int color) {
		mRadiusFillColor = color;
		return this;
	}

	public MyLocationStyle strokeWidth(float width) {
		mStrokeWidth = width;
		return this;
	}

	public BitmapDescriptor getMyLocationIcon() {
		return mIcon;
	}

	public int getStrokeColor() {
		return mStrokeColor;
	}

	public int getRadiusFillColor() {
		return mRadiusFillColor;
	}

	public float getStrokeWidth() {
		return mStrokeWidth;
	}
}
