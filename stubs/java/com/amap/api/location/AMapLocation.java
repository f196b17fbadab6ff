/* Stand-in for AMap's location SDK class AMapLocation (the SDK needs a device and AMap's servers): a fix from
 * AMapLocationClient with the address of the nearest known place, or an error code (0 is success).
 * The address fields are empty strings when unknown. */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	/** No fix from any of the device's providers. */
	public static final int ERROR_CODE_FAILURE_LOCATION = 13;

	int errorCode;
	String province = "", city = "", address = "", poiName = "";

	AMapLocation(Location fix) {
		super(fix);
	}

	AMapLocation(String provider) {
		super(provider);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getAddress() {
		return address;
	}

	public String getPoiName() {
		return poiName;
	}
}
