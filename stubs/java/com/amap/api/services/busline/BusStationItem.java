/* Stand-in for AMap's search SDK class BusStationItem (the SDK only calls AMap's servers, out of reach here): a bus
 * stop of a route found by RouteSearch. */
package com.amap.api.services.busline;

public class BusStationItem {

	private final String mName;

	public BusStationItem(String name) {
		mName = name;
	}

	public String getBusStationName() {
		return mName;
	}
}
