/* Stand-in for AMap's location SDK class AMapLocationClientOption (the SDK needs a device and AMap's servers): how
 * often AMapLocationClient reports (every interval ms, 2 s unless set). The stand-in reads the device's
 * last known fix whatever the mode. */
package com.amap.api.location;

public class AMapLocationClientOption {

	public enum AMapLocationMode {
		Hight_Accuracy
	}

	long interval = 2000;

	public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
		return this;
	}

	public AMapLocationClientOption setInterval(long interval) {
		this.interval = interval;
		return this;
	}
}
