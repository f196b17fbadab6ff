/* Stand-in for AMap's search SDK class WalkPath (the SDK only calls AMap's servers, out of reach here): a walking
 * route and its steps. */
package com.amap.api.services.route;

import java.util.Collections;
import java.util.List;

public class WalkPath extends Path {

	private final List<WalkStep> mSteps;

	WalkPath(float distance, long duration, WalkStep step) {
		super(distance, duration);
		mSteps = Collections.singletonList(step);
	}

	public List<WalkStep> getSteps() {
		return mSteps;
	}
}
