/* Stand-in for AMap's search SDK class WalkStep (the SDK only calls AMap's servers, out of reach here): a stretch
 * of a walking route, as a line of points. */
package com.amap.api.services.route;

import java.util.List;

import com.amap.api.services.core.LatLonPoint;

public class WalkStep {

	private final List<LatLonPoint> mPolyline;

	WalkStep(List<LatLonPoint> polyline) {
		mPolyline = polyline;
	}

	public List<LatLonPoint> getPolyline() {
		return mPolyline;
	}
}
