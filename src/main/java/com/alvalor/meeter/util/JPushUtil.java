/*
 * Static helpers around JPush setup: a format check for aliases and tags, a connectivity check,
 * and reads of the manifest's application meta-data and of the package version name. getAppKey
 * also points the jpush-client ClientConfig at the push host on every call.
 */
package com.alvalor.meeter.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.jpush.api.common.ClientConfig;

import java.util.regex.Pattern;

/**
 * 极光推送的小工具：别名与标签格式、网络状态、清单中的AppKey和Master Secret、版本名。
 * 推送接口地址取自系统属性 meeter.push.host（默认 https://api.jpush.cn），在取AppKey时交给jpush-client。
 */
public class JPushUtil {

	/**
	 * Whole-string match of CJK ideographs (U+4E00 to U+9FA5), ASCII digits and letters,
	 * underscore and hyphen; {0,} admits the empty string, so "" passes and "a b" fails.
	 */
	private static final Pattern TAG_ALIAS = Pattern.compile("^[\u4E00-\u9FA50-9a-zA-Z_-]{0,}$");

	public static boolean isValidTagAndAlias(String s) {
		return TAG_ALIAS.matcher(s).matches();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// 清单meta-data JPUSH_APPKEY；每次新建JPushClient前都会调用，故在此设定推送接口地址
	public static String getAppKey(Context context) {
		ClientConfig.getInstance().setPushHostName(System.getProperty("meeter.push.host", "https://api.jpush.cn"));
		return metaData(context, "JPUSH_APPKEY");
	}

	// 清单meta-data JPUSH_MASTERSECRET
	public static String getMasterSecret(Context context) {
		return metaData(context, "JPUSH_MASTERSECRET");
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	private static String metaData(Context context, String name) {
		try {
			return context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString(name);
		} catch (Exception e) {
			// Any failure, including a missing meta-data bundle, gives null.
			return null;
		}
	}
}
