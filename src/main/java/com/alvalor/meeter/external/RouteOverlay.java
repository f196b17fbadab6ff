/*
 * Base class for drawing one route on an AMap. Subclasses supply point lists for each step, and
 * addToMap draws each list as a polyline in the subclass colour, adds start and end markers, and
 * keeps the handles so removeFromMap can take them all off. zoomToSpan calls getStepLines again,
 * so subclasses must return the same lines each time. The constructor is package-private, so only
 * classes in this package can extend it.
 */
package com.alvalor.meeter.external;

import java.util.ArrayList;
import java.util.List;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;

// 路线图层：每段路线画成折线，加上起点和终点标注（不响应点击，点击落到下面的标注上）
public abstract class RouteOverlay {

	private static final float LINE_WIDTH = 12;
	/**
	 * Padding in pixels kept around the route when the camera is fitted.
	 */
	private static final int SPAN_PADDING = 50;

	private final AMap aMap;
	private final LatLng startPoint;
	private final LatLng endPoint;
	private final int lineColor;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();

	RouteOverlay(AMap aMap, LatLonPoint start, LatLonPoint end, int lineColor) {
		this.aMap = aMap;
		this.startPoint = AMapUtil.convertToLatLng(start);
		this.endPoint = AMapUtil.convertToLatLng(end);
		this.lineColor = lineColor;
	}

	// 各段路线的点
	protected abstract List<List<LatLonPoint>> getStepLines();

	/**
	 * Calling this twice without removeFromMap draws a second copy, because the handles
	 * accumulate.
	 */
	public void addToMap() {
		for (List<LatLonPoint> line : getStepLines()) {
			polylines.add(aMap.addPolyline(new PolylineOptions().addAll(AMapUtil.convertArrList(line))
					.color(lineColor).width(LINE_WIDTH)));
		}
		addEndMarker(startPoint, "起点");
		addEndMarker(endPoint, "终点");
	}

	private void addEndMarker(LatLng position, String title) {
		Marker marker = aMap.addMarker(new MarkerOptions().position(position).title(title));
		marker.setClickable(false);
		markers.add(marker);
	}

	public void removeFromMap() {
		for (Marker marker : markers) {
			marker.remove();
		}
		for (Polyline polyline : polylines) {
			polyline.remove();
		}
		// Clearing the lists lets the overlay be added to the map again later.
		markers.clear();
		polylines.clear();
	}

	// 移动地图使整条路线可见
	public void zoomToSpan() {
		// Start and end are always included, so the bounds are never empty even when there are no
		// step lines.
		LatLngBounds.Builder bounds = new LatLngBounds.Builder().include(startPoint).include(endPoint);
		for (List<LatLonPoint> line : getStepLines()) {
			for (LatLonPoint point : line) {
				bounds.include(AMapUtil.convertToLatLng(point));
			}
		}
		aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), SPAN_PADDING));
	}
}
