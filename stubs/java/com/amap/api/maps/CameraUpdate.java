/* Stand-in for AMap's map SDK class CameraUpdate (the SDK is a native renderer that can't run here): a change of
 * the camera, made by CameraUpdateFactory and applied by AMap.moveCamera / animateCamera. */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public abstract class CameraUpdate {

	CameraUpdate() {
	}

	/** The camera after this change, on the given map. */
	abstract CameraPosition apply(AMap map, CameraPosition camera);
}
