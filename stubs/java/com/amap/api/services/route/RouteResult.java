/* Stand-in for AMap's search SDK class RouteResult (the SDK only calls AMap's servers, out of reach here): the two
 * points a route found by RouteSearch joins. */
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

public class RouteResult {

	private final LatLonPoint mStartPos;
	private final LatLonPoint mTargetPos;

	RouteResult(RouteSearch.FromAndTo fromAndTo) {
		mStartPos = fromAndTo.from;
		mTargetPos = fromAndTo.to;
	}

	public LatLonPoint getStartPos() {
		return mStartPos;
	}

	public LatLonPoint getTargetPos() {
		return mTargetPos;
	}
}
