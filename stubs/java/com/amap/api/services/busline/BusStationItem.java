/* Stand-in for AMap's search SDK class BusStationItem (the SDK only calls AMap's servers, out of reach here): a bus
 * stop of a route found by RouteSearch. */
package com.amap.api.services.busline;

import com.amap.api.services.core.LatLonPoint;

public class BusStationItem {

	private final String mName;
	private final LatLonPoint mPoint;

	public BusStationItem(String name, LatLonPoint point) {
		mName = name;
		mPoint = point;
	}

	public String getBusStationName() {
		return mName;
	}

	public LatLonPoint getLatLonPoint() {
		return mPoint;
	}
}
