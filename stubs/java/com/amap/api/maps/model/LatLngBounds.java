/* Stand-in for AMap's map SDK class LatLngBounds (the SDK is a native renderer that can't run here): the box
 * around the points given to its Builder. A Builder given no point builds a box with no corners, which leaves the
 * camera where it is. */
package com.amap.api.maps.model;

public class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static final class Builder {

		private double mSouth = 90, mWest = 180, mNorth = -90, mEast = -180;

		public Builder include(LatLng point) {
			mSouth = Math.min(mSouth, point.latitude);
			mNorth = Math.max(mNorth, point.latitude);
			mWest = Math.min(mWest, point.longitude);
			mEast = Math.max(mEast, point.longitude);
			return this;
		}

		public LatLngBounds build() {
			if (mNorth < mSouth) {
				return new LatLngBounds(null, null);
			}
			return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
		}
	}
}
