/* Stand-in for AMap's search SDK class RegeocodeQuery (the SDK only calls AMap's servers, out of reach here): a
 * point to name, the radius in metres to look for a building in, and its coordinate system (GeocodeSearch.AMAP). */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {

	final LatLonPoint point;
	final float radius;

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		this.point = point;
		this.radius = radius;
	}
}
