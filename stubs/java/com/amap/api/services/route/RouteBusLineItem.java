/* Stand-in for AMap's search SDK class RouteBusLineItem (the SDK only calls AMap's servers, out of reach here): the
 * bus line of a step: its name ("12路(A站--B站)"), where it is boarded and left, how many stops it passes between,
 * and its line of points. */
package com.amap.api.services.route;

import java.util.List;

import com.amap.api.services.busline.BusStationItem;
import com.amap.api.services.core.LatLonPoint;

public class RouteBusLineItem {

	private final String mBusLineName;
	private final BusStationItem mDeparture;
	private final BusStationItem mArrival;
	private final int mPassStationNum;
	private final List<LatLonPoint> mPolyline;

	RouteBusLineItem(String busLineName, BusStationItem departure, BusStationItem arrival, int passStationNum,
			List<LatLonPoint> polyline) {
		mBusLineName = busLineName;
		mDeparture = departure;
		mArrival = arrival;
		mPassStationNum = passStationNum;
		mPolyline = polyline;
	}

	public String getBusLineName() {
		return mBusLineName;
	}

	public BusStationItem getDepartureBusStation() {
		return mDeparture;
	}

	public BusStationItem getArrivalBusStation() {
		return mArrival;
	}

	public int getPassStationNum() {
		return mPassStationNum;
	}

	public List<LatLonPoint> getPolyline() {
		return mPolyline;
	}
}
