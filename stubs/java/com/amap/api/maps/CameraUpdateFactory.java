/* Stand-in for AMap's map SDK class CameraUpdateFactory (the SDK is a native renderer that can't run here): camera
 * changes. newLatLngBounds centres the box and takes the largest zoom at which it fits in the map view less the
 * padding on each side (Web Mercator, as AMap's tiles). */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(AMap map, CameraPosition camera) {
				return position;
			}
		};
	}

	public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(AMap map, CameraPosition camera) {
				return new CameraPosition(target, zoom, camera.tilt, camera.bearing);
			}
		};
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(AMap map, CameraPosition camera) {
				return new CameraPosition(camera.target, zoom, camera.tilt, camera.bearing);
			}
		};
	}

	public static CameraUpdate zoomOut() {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(AMap map, CameraPosition camera) {
				return new CameraPosition(camera.target, camera.zoom - 1, camera.tilt, camera.bearing);
			}
		};
	}

	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(AMap map, CameraPosition camera) {
				if (bounds.southwest == null) {
					return camera;
				}
				// the box's size in pixels at zoom 0, and the room for it in the view
				double[] sw = map.world(bounds.southwest, 0);
				double[] ne = map.world(bounds.northeast, 0);
				double zoomX = Math.log((map.width() - 2 * padding) / (ne[0] - sw[0])) / Math.log(2);
				double zoomY = Math.log((map.height() - 2 * padding) / (sw[1] - ne[1])) / Math.log(2);
				LatLng centre = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
						(bounds.southwest.longitude + bounds.northeast.longitude) / 2);
				return new CameraPosition(centre, (float) Math.min(zoomX, zoomY), camera.tilt, camera.bearing);
			}
		};
	}
}
