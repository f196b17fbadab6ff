/* Stand-in for AMap's search SDK class DrivePath (the SDK only calls AMap's servers, out of reach here): a driving
 * route and its steps. */
package com.amap.api.services.route;

import java.util.Collections;
import java.util.List;

public class DrivePath extends Path {

	private final List<DriveStep> mSteps;

	DrivePath(float distance, long duration, DriveStep step) {
		super(distance, duration);
		mSteps = Collections.singletonList(step);
	}

	public List<DriveStep> getSteps() {
		return mSteps;
	}
}
