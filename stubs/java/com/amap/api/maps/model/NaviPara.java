/* Stand-in for AMap's map SDK class NaviPara (the SDK is a native renderer that can't run here): where to navigate
 * to in the AMap app, and the route style it should use. */
package com.amap.api.maps.model;

public class NaviPara {

	private LatLng mTargetPoint;
	private int mNaviStyle;

	public void setTargetPoint(LatLng targetPoint) {
		mTargetPoint = targetPoint;
	}

	public LatLng getTargetPoint() {
		return mTargetPoint;
	}

	public void setNaviStyle(int naviStyle) {
		mNaviStyle = naviStyle;
	}

	public int getNaviStyle() {
		return mNaviStyle;
	}
}
