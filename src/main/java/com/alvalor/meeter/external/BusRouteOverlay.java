/*
 * Supplies RouteOverlay with the lines of a bus route, one for each step that rides a bus line,
 * drawn in opaque orange.
 */
package com.alvalor.meeter.external;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusStep;

// 公交路线图层（橙色），画出每段乘坐的公交线路
public class BusRouteOverlay extends RouteOverlay {

	private final BusPath busPath;

	public BusRouteOverlay(Context context, AMap aMap, BusPath busPath, LatLonPoint start, LatLonPoint target) {
		super(aMap, start, target, 0xFFF08C00);
		this.busPath = busPath;
	}

	@Override
	protected List<List<LatLonPoint>> getStepLines() {
		List<List<LatLonPoint>> lines = new ArrayList<List<LatLonPoint>>();
		for (BusStep step : busPath.getSteps()) {
			// Steps with no bus line add nothing, so only bus segments are drawn and included by
			// zoomToSpan.
			if (step.getBusLine() != null) {
				lines.add(step.getBusLine().getPolyline());
			}
		}
		return lines;
	}
}
