/* Stand-in for AMap's search SDK class BusStep (the SDK only calls AMap's servers, out of reach here): a stretch of
 * a bus route, ridden on one bus line. */
package com.amap.api.services.route;

public class BusStep {

	private final RouteBusLineItem mBusLine;

	BusStep(RouteBusLineItem busLine) {
		mBusLine = busLine;
	}

	public RouteBusLineItem getBusLine() {
		return mBusLine;
	}
}
