/* Stand-in for AMap's map SDK class Marker (the SDK is a native renderer that can't run here): a marker kept by the
 * AMap stand-in, which draws it, finds it under a touch, moves it when dragged and shows its info window. */
package com.amap.api.maps.model;

import java.util.ArrayList;

import com.amap.api.maps.AMap;

public class Marker {

	private final AMap mMap;
	private final MarkerOptions mOptions;
	private LatLng mPosition;
	private boolean mClickable = true;

	public Marker(AMap map, MarkerOptions options) {
		mMap = map;
		mOptions = options;
		mPosition = options.position;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public String getTitle() {
		return mOptions.title;
	}

	public String getSnippet() {
		return mOptions.snippet;
	}

	public void setTitle(String title) {
		mOptions.title = title;
	}

	public void setSnippet(String snippet) {
		mOptions.snippet = snippet;
	}

	public ArrayList<BitmapDescriptor> getIcons() {
		return mOptions.icons;
	}

	public float getAnchorU() {
		return mOptions.anchorU;
	}

	public float getAnchorV() {
		return mOptions.anchorV;
	}

	public boolean isDraggable() {
		return mOptions.draggable;
	}

	public boolean isClickable() {
		return mClickable;
	}

	/** Whether a touch on the marker goes to it (the route overlays' start and end markers take none). */
	public void setClickable(boolean clickable) {
		mClickable = clickable;
	}

	public void showInfoWindow() {
		mMap.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		mMap.hideInfoWindow(this);
	}

	public void remove() {
		mMap.removeMarker(this);
	}

	public void destroy() {
		remove();
	}
}
