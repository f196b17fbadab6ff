/* Stand-in for the JPush Android SDK's JPushInterface (the SDK is not served and needs the phone's push service):
 * keeps the alias and tags the app sets and, while an alias is set and push is not stopped, fetches about every
 * second the pushes addressed to them from the push stand-in (GET <meeter.push.host>/stub/pushes, the same setting
 * as the push API host) and hands each new one to the app as the broadcast ACTION_NOTIFICATION_RECEIVED with
 * EXTRA_ALERT and EXTRA_EXTRA (the extras JSON), sent to the app's package. fetchNow does one fetch at once. */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {

	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static Context appContext;
	private static String alias;
	private static Set<String> tags = new LinkedHashSet<String>();
	private static boolean stopped;
	private static int lastId;
	private static Thread poller;

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	public static synchronized boolean isPushStopped(Context context) {
		return stopped;
	}

	public static synchronized void stopPush(Context context) {
		stopped = true;
	}

	public static synchronized void resumePush(Context context) {
		stopped = false;
	}

	// 本替身不在状态栏显示通知，故无可清除
	public static void clearAllNotifications(Context context) {
	}

	// 真实SDK在此统计页面的使用
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	// alias或tags为null时保持原值；别名换了就从头取给它的推送
	public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
		synchronized (JPushInterface.class) {
			appContext = context.getApplicationContext();
			if (alias != null && !alias.equals(JPushInterface.alias)) {
				JPushInterface.alias = alias.isEmpty() ? null : alias;
				lastId = 0;
			}
			if (tags != null) {
				JPushInterface.tags = new LinkedHashSet<String>(tags);
			}
			if (JPushInterface.alias != null && poller == null) {
				poller = new Thread("JPushInterface") {
					@Override
					public void run() {
						poll();
					}
				};
				poller.setDaemon(true);
				poller.start();
			}
		}
		if (callback != null) {
			callback.gotResult(0, alias, tags);
		}
	}

	private static void poll() {
		while (true) {
			try {
				Thread.sleep(1000);
				fetchNow(appContext);
			} catch (Exception e) {
				// 推送服务暂不可达，下一秒再取
			}
		}
	}

	// 取一次新推送并广播给应用，返回条数
	public static synchronized int fetchNow(Context context) throws Exception {
		if (stopped || alias == null) {
			return 0;
		}
		StringBuilder tagList = new StringBuilder();
		for (String tag : tags) {
			tagList.append(tagList.length() == 0 ? "" : ",").append(tag);
		}
		String host = System.getProperty("meeter.push.host", "https://api.jpush.cn");
		HttpURLConnection conn = (HttpURLConnection) new URL(host + "/stub/pushes?alias=" + URLEncoder.encode(alias, "UTF-8")
				+ "&tag=" + URLEncoder.encode(tagList.toString(), "UTF-8") + "&after=" + lastId).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		JSONArray pushes = new JSONObject(out.toString("UTF-8")).getJSONArray("pushes");
		for (int i = 0; i < pushes.length(); i++) {
			JSONObject push = pushes.getJSONObject(i);
			lastId = push.getInt("id");
			Intent intent = new Intent(ACTION_NOTIFICATION_RECEIVED);
			intent.setPackage(context.getPackageName());
			intent.putExtra(EXTRA_ALERT, push.getString("alert"));
			intent.putExtra(EXTRA_EXTRA, push.getJSONObject("extras").toString());
			context.sendBroadcast(intent);
		}
		return pushes.length();
	}
}
