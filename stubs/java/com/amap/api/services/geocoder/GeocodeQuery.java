/* Stand-in for AMap's search SDK class GeocodeQuery (the SDK only calls AMap's servers, out of reach here): a name
 * or address to find, in a city ("" for any). */
package com.amap.api.services.geocoder;

public class GeocodeQuery {

	final String locationName;
	final String city;

	public GeocodeQuery(String locationName, String city) {
		this.locationName = locationName;
		this.city = city;
	}
}
