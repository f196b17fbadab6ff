/* Stand-in for AMap's search SDK class WalkRouteResult (the SDK only calls AMap's servers, out of reach here): the
 * walking paths RouteSearch found. */
package com.amap.api.services.route;

import java.util.Collections;
import java.util.List;

public class WalkRouteResult extends RouteResult {

	private final List<WalkPath> mPaths;

	WalkRouteResult(RouteSearch.FromAndTo fromAndTo, WalkPath path) {
		super(fromAndTo);
		mPaths = Collections.singletonList(path);
	}

	public List<WalkPath> getPaths() {
		return mPaths;
	}
}
