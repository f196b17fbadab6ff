/* Stand-in for AMap's map SDK class AMapUtils (the SDK is a native renderer that can't run here):
 * calculateLineDistance is the great-circle distance (haversine, mean Earth radius); openAMapNavi starts the AMap
 * app's navigation through its URI API when PackageManager has the app (com.autonavi.minimap) and throws
 * AMapException when it has not; getLatestAMapApp opens AMap's download page. */
package com.amap.api.maps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.NaviPara;

public class AMapUtils {

	private static final String AMAP_APP = "com.autonavi.minimap";
	private static final double EARTH_RADIUS = 6371008.8; // m

	public static float calculateLineDistance(LatLng from, LatLng to) {
		double lat1 = Math.toRadians(from.latitude);
		double lat2 = Math.toRadians(to.latitude);
		double sinLat = Math.sin((lat2 - lat1) / 2);
		double sinLon = Math.sin(Math.toRadians(to.longitude - from.longitude) / 2);
		double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
		return (float) (2 * EARTH_RADIUS * Math.asin(Math.sqrt(h)));
	}

	public static void openAMapNavi(NaviPara para, Context context) throws AMapException {
		try {
			context.getPackageManager().getPackageInfo(AMAP_APP, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new AMapException("The AMap app is not installed");
		}
		LatLng target = para.getTargetPoint();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("androidamap://navi?sourceApplication="
				+ context.getPackageName() + "&lat=" + target.latitude + "&lon=" + target.longitude
				+ "&dev=0&style=" + para.getNaviStyle()));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(AMAP_APP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void getLatestAMapApp(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wap.amap.com/"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
