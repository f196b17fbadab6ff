/* Stand-in for AMap's search SDK class BusPath (the SDK only calls AMap's servers, out of reach here): a bus route,
 * its steps and the metres walked on it. */
package com.amap.api.services.route;

import java.util.Collections;
import java.util.List;

public class BusPath extends Path {

	private final float mWalkDistance;
	private final List<BusStep> mSteps;

	BusPath(float distance, long duration, float walkDistance, BusStep step) {
		super(distance, duration);
		mWalkDistance = walkDistance;
		mSteps = Collections.singletonList(step);
	}

	public float getWalkDistance() {
		return mWalkDistance;
	}

	public List<BusStep> getSteps() {
		return mSteps;
	}
}
