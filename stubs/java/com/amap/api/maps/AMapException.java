/* Stand-in for AMap's map SDK class AMapException (the SDK is a native renderer that can't run here): thrown by
 * AMapUtils.openAMapNavi when the AMap app is not installed. */
package com.amap.api.maps;

public class AMapException extends Exception {

	public AMapException(String message) {
		super(message);
	}
}
