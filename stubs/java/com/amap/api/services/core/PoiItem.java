/* Stand-in for AMap's search SDK class PoiItem (the SDK only calls AMap's servers, out of reach here): a place
 * found by PoiSearch: its name (title), street address (snippet) and point. */
package com.amap.api.services.core;

public class PoiItem {

	private final LatLonPoint mPoint;
	private final String mTitle;
	private final String mSnippet;

	public PoiItem(LatLonPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public LatLonPoint getLatLonPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}
}
