/*
 * Draws a walking route by turning each step of a WalkPath into one polyline list that the
 * RouteOverlay base class renders. The constructor passes the map, the two endpoints and the
 * colour to the base class, and the base class later asks getStepLines for the geometry.
 */
package com.alvalor.meeter.external;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;

// 步行路线图层（绿色）
public class WalkRouteOverlay extends RouteOverlay {

	private final WalkPath walkPath;

	public WalkRouteOverlay(Context context, AMap aMap, WalkPath walkPath, LatLonPoint start, LatLonPoint target) {
		super(aMap, start, target, 0xFF36A852);
		this.walkPath = walkPath;
	}

	@Override
	protected List<List<LatLonPoint>> getStepLines() {
		List<List<LatLonPoint>> lines = new ArrayList<List<LatLonPoint>>();
		for (WalkStep step : walkPath.getSteps()) {
			lines.add(step.getPolyline());
		}
		return lines;
	}
}
