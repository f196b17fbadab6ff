/* Stand-in for AMap's search SDK class Path (the SDK only calls AMap's servers, out of reach here): a route's length
 * in metres and duration in seconds. */
package com.amap.api.services.route;

public class Path {

	private final float mDistance;
	private final long mDuration;

	Path(float distance, long duration) {
		mDistance = distance;
		mDuration = duration;
	}

	public float getDistance() {
		return mDistance;
	}

	public long getDuration() {
		return mDuration;
	}
}
