/* Stand-in for AMap's map SDK interface LocationSource (the SDK is a native renderer that can't run here): the app's
 * source of the user's position; the map activates it while "my location" is enabled and draws what it reports. */
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {

	void activate(OnLocationChangedListener listener);

	void deactivate();

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
