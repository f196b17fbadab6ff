/* Stand-in for AMap's search SDK class GeocodeAddress (the SDK only calls AMap's servers, out of reach here): one
 * place found for a name: its name (building), full address and point. */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class GeocodeAddress {

	private final String mBuilding;
	private final String mFormatAddress;
	private final LatLonPoint mPoint;

	GeocodeAddress(String building, String formatAddress, LatLonPoint point) {
		mBuilding = building;
		mFormatAddress = formatAddress;
		mPoint = point;
	}

	public String getBuilding() {
		return mBuilding;
	}

	public String getFormatAddress() {
		return mFormatAddress;
	}

	public LatLonPoint getLatLonPoint() {
		return mPoint;
	}
}
