/* Stand-in for AMap's search SDK class BusRouteResult (the SDK only calls AMap's servers, out of reach here): the
 * bus paths RouteSearch found, and the taxi fare in yuan. */
package com.amap.api.services.route;

import java.util.Collections;
import java.util.List;

public class BusRouteResult extends RouteResult {

	private final List<BusPath> mPaths;
	private final float mTaxiCost;

	BusRouteResult(RouteSearch.FromAndTo fromAndTo, BusPath path, float taxiCost) {
		super(fromAndTo);
		mPaths = Collections.singletonList(path);
		mTaxiCost = taxiCost;
	}

	public List<BusPath> getPaths() {
		return mPaths;
	}

	public float getTaxiCost() {
		return mTaxiCost;
	}
}
