/*
 * Supplies RouteOverlay with one line for each driving step of the given path, drawn in opaque
 * blue.
 */
package com.alvalor.meeter.external;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;

// 驾车路线图层（蓝色）
public class DrivingRouteOverlay extends RouteOverlay {

	private final DrivePath drivePath;

	public DrivingRouteOverlay(Context context, AMap aMap, DrivePath drivePath, LatLonPoint start, LatLonPoint target) {
		super(aMap, start, target, 0xFF3B8EF0);
		this.drivePath = drivePath;
	}

	@Override
	protected List<List<LatLonPoint>> getStepLines() {
		List<List<LatLonPoint>> lines = new ArrayList<List<LatLonPoint>>();
		for (DriveStep step : drivePath.getSteps()) {
			// Every step adds its polyline, unlike the bus overlay, which skips steps that have no
			// bus line.
			lines.add(step.getPolyline());
		}
		return lines;
	}
}
