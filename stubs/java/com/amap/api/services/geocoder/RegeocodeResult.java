/* Stand-in for AMap's search SDK class RegeocodeResult (the SDK only calls AMap's servers, out of reach here): the
 * address GeocodeSearch found for a point. */
package com.amap.api.services.geocoder;

public class RegeocodeResult {

	private final RegeocodeAddress mAddress;

	RegeocodeResult(RegeocodeAddress address) {
		mAddress = address;
	}

	public RegeocodeAddress getRegeocodeAddress() {
		return mAddress;
	}
}
