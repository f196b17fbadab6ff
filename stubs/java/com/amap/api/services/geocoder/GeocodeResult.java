/* Stand-in for AMap's search SDK class GeocodeResult (the SDK only calls AMap's servers, out of reach here): the
 * places GeocodeSearch found for a name. */
package com.amap.api.services.geocoder;

import java.util.List;

public class GeocodeResult {

	private final List<GeocodeAddress> mAddresses;

	GeocodeResult(List<GeocodeAddress> addresses) {
		mAddresses = addresses;
	}

	public List<GeocodeAddress> getGeocodeAddressList() {
		return mAddresses;
	}
}
