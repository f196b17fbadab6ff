/*
 * Converts AMap search coordinates (LatLonPoint) into map coordinates (LatLng), and reads trimmed
 * text from an input field.
 */
package com.alvalor.meeter.external;

import java.util.ArrayList;
import java.util.List;

import android.widget.EditText;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

// 高德地图的小工具：输入框文字、搜索坐标与地图坐标的转换
public class AMapUtil {

	// 输入框中去掉首尾空格的文字，没有输入时为""
	public static String checkEditText(EditText editText) {
		return editText.getText().toString().trim();
	}

	public static LatLng convertToLatLng(LatLonPoint point) {
		return new LatLng(point.getLatitude(), point.getLongitude());
	}

	/**
	 * Returns a new list in the same order; an empty input gives an empty list.
	 */
	public static ArrayList<LatLng> convertArrList(List<LatLonPoint> points) {
		ArrayList<LatLng> latLngs = new ArrayList<LatLng>();
		for (LatLonPoint point : points) {
			latLngs.add(convertToLatLng(point));
		}
		return latLngs;
	}
}
