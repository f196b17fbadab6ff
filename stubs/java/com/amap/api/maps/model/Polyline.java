/* Stand-in for AMap's map SDK class Polyline (the SDK is a native renderer that can't run here): a line kept and
 * drawn by the AMap stand-in. */
package com.amap.api.maps.model;

import java.util.List;

import com.amap.api.maps.AMap;

public class Polyline {

	private final AMap mMap;
	private final PolylineOptions mOptions;

	public Polyline(AMap map, PolylineOptions options) {
		mMap = map;
		mOptions = options;
	}

	public List<LatLng> getPoints() {
		return mOptions.points;
	}

	public int getColor() {
		return mOptions.color;
	}

	public float getWidth() {
		return mOptions.width;
	}

	public void remove() {
		mMap.removePolyline(this);
	}
}
