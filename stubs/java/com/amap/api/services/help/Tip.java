/* Stand-in for AMap's search SDK class Tip (the SDK only calls AMap's servers, out of reach here): a suggestion
 * from Inputtips: a place's name and its district (province, city and district). */
package com.amap.api.services.help;

public class Tip {

	private final String mName;
	private final String mDistrict;

	Tip(String name, String district) {
		mName = name;
		mDistrict = district;
	}

	public String getName() {
		return mName;
	}

	public String getDistrict() {
		return mDistrict;
	}
}
