/* Stand-in for AMap's search SDK class AMapException (the SDK only calls AMap's servers, out of reach here):
 * thrown by Inputtips.requestInputtips for an empty keyword. */
package com.amap.api.services.core;

public class AMapException extends Exception {

	public AMapException(String message) {
		super(message);
	}
}
