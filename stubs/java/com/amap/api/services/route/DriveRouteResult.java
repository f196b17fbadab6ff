/* Stand-in for AMap's search SDK class DriveRouteResult (the SDK only calls AMap's servers, out of reach here): the
 * driving paths RouteSearch found, and the taxi fare in yuan. */
package com.amap.api.services.route;

import java.util.Collections;
import java.util.List;

public class DriveRouteResult extends RouteResult {

	private final List<DrivePath> mPaths;
	private final float mTaxiCost;

	DriveRouteResult(RouteSearch.FromAndTo fromAndTo, DrivePath path, float taxiCost) {
		super(fromAndTo);
		mPaths = Collections.singletonList(path);
		mTaxiCost = taxiCost;
	}

	public List<DrivePath> getPaths() {
		return mPaths;
	}

	public float getTaxiCost() {
		return mTaxiCost;
	}
}
