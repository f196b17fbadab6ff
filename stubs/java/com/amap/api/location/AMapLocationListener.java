/* Stand-in for AMap's location SDK interface AMapLocationListener (the SDK needs a device and AMap's servers):
 * receives AMapLocationClient's reports on the main looper. */
package com.amap.api.location;

public interface AMapLocationListener {

	void onLocationChanged(AMapLocation location);
}
