/* Stand-in for AMap's map SDK class LatLng (the SDK is a native renderer that can't run here): a point in degrees. */
package com.amap.api.maps.model;

public class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
