/* Stand-in for AMap's map SDK class UiSettings (the SDK is a native renderer that can't run here): which of the
 * map's own controls are shown. The stand-in draws none of them, so it only keeps the choices. */
package com.amap.api.maps;

public class UiSettings {

	private boolean mZoomControls = true;
	private boolean mMyLocationButton;
	private boolean mScaleControls;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControls = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButton = enabled;
	}

	public void setScaleControlsEnabled(boolean enabled) {
		mScaleControls = enabled;
	}

}
