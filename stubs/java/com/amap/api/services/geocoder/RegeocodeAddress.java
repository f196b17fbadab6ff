/* Stand-in for AMap's search SDK class RegeocodeAddress (the SDK only calls AMap's servers, out of reach here): the
 * full address at a point, its street and number, and the building there ("" when none). */
package com.amap.api.services.geocoder;

public class RegeocodeAddress {

	private final String mBuilding;
	private final String mFormatAddress;
	private final StreetNumber mStreetNumber;

	RegeocodeAddress(String building, String formatAddress, StreetNumber streetNumber) {
		mBuilding = building;
		mFormatAddress = formatAddress;
		mStreetNumber = streetNumber;
	}

	public String getBuilding() {
		return mBuilding;
	}

	public String getFormatAddress() {
		return mFormatAddress;
	}

	public StreetNumber getStreetNumber() {
		return mStreetNumber;
	}
}
