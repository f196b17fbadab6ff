/* Stand-in for AMap's search SDK class DriveStep (the SDK only calls AMap's servers, out of reach here): a stretch
 * of a driving route, as a line of points. */
package com.amap.api.services.route;

import java.util.List;

import com.amap.api.services.core.LatLonPoint;

public class DriveStep {

	private final List<LatLonPoint> mPolyline;

	DriveStep(List<LatLonPoint> polyline) {
		mPolyline = polyline;
	}

	public List<LatLonPoint> getPolyline() {
		return mPolyline;
	}
}
