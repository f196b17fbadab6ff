/* Stand-in for AMap's map SDK class UiSettings (the SDK is a native renderer that can't run here): which of the
 * map's own controls are shown. The stand-in draws none of them, so its setters do nothing. */
package com.amap.api.maps;

public class UiSettings {

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setScaleControlsEnabled(boolean enabled) {
	}

}
