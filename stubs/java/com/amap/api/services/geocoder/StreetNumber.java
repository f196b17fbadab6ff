/* Stand-in for AMap's search SDK class StreetNumber (the SDK only calls AMap's servers, out of reach here): a street
 * and house number. */
package com.amap.api.services.geocoder;

public class StreetNumber {

	private final String mStreet;
	private final String mNumber;

	StreetNumber(String street, String number) {
		mStreet = street;
		mNumber = number;
	}

	public String getStreet() {
		return mStreet;
	}

	public String getNumber() {
		return mNumber;
	}
}
