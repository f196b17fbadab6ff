/* Stand-in for the AMap Cloud SDK's SdkParams (the SDK jar is not served): holds the developer key read from
 * the manifest's meta-data "com.amap.api.v2.apikey" and the X-INFO string that HttpConnector sends. */
package com.amap.api.cloud.connection;

import android.content.Context;
import android.content.pm.PackageManager;

public class SdkParams {

	private static SdkParams instance;

	private String key = "";

	// 首次以真实Context调用时读取key，之后以null调用返回同一实例
	public static synchronized SdkParams getInstance(Context context) {
		if (instance == null) {
			instance = new SdkParams();
		}
		if (context != null && instance.key.isEmpty()) {
			try {
				instance.key = context.getPackageManager().getApplicationInfo(context.getPackageName(),
						PackageManager.GET_META_DATA).metaData.getString("com.amap.api.v2.apikey", "");
			} catch (Exception e) {
				instance.key = "";
			}
		}
		return instance;
	}

	public String getKey() {
		return key;
	}

	public String getInfo() {
		return "platform=Android&product=cloud&sdkversion=1.2.1";
	}
}
