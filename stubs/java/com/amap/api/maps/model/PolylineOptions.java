/* Stand-in for AMap's map SDK class PolylineOptions (the SDK is a native renderer that can't run here): the points,
 * colour and width of a new line. */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Color;

public final class PolylineOptions {

	final List<LatLng> points = new ArrayList<LatLng>();
	int color = Color.BLACK;
	float width = 10;

	public PolylineOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points) {
			this.points.add(point);
		}
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}
}
