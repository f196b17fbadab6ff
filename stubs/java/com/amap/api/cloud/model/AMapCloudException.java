/* Stand-in for the AMap Cloud SDK's AMapCloudException (the SDK jar is not served): the checked error of HttpConnector. */
package com.amap.api.cloud.model;

public class AMapCloudException extends Exception {

	public AMapCloudException(String message) {
		super(message);
	}
}
