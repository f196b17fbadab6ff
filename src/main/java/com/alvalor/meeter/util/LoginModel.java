/*
 * Keeps the login state in the private preferences file "MEETER" and reads and writes two AMap
 * cloud tables, users and meets, over HTTP. Queries go through row (by ID) or list (by filter)
 * into get, writes through write, and every answer passes read, which turns a failed call,
 * unparsable JSON or a status other than 1 into IOException; public methods map that to null, -1,
 * EMPTY, "networkerror" or NETWORK_ERROR. Friend and VIP relations are comma lists on both users'
 * rows, so updateUserCloudData mirrors each change onto the other user. Several entry points call
 * SdkParams.getInstance with a context, while key() calls it with null.
 */
package com.alvalor.meeter.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alvalor.meeter.R;
import com.alvalor.meeter.external.ToastUtil;
import com.amap.api.cloud.connection.HttpConnector;
import com.amap.api.cloud.connection.SdkParams;
import com.amap.api.cloud.model.AMapCloudException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * 登录状态（SharedPreferences "MEETER"）与云图（AMap Yuntu）用户表、活动表的读写。
 * 云图地址取自系统属性 meeter.cloud.host，默认 https://yuntuapi.amap.com。
 */
public class LoginModel {

	// 云图中的用户表与活动表
	public static final String USER_TABLE_ID = "55c1f0e3e4b0a9d1a4b7e001";
	public static final String MEET_TABLE_ID = "55c1f0e3e4b0a9d1a4b7e002";

	/**
	 * Returned instead of an ID when a cloud call fails, by registerUser, searchUserCloudID and
	 * createCloudMeet; NO_ACCOUNT comes only from searchUserCloudID when no row matches.
	 */
	public static final int NETWORK_ERROR = 999999999;
	public static final int NO_ACCOUNT = 100000009;

	private static final String SP = "MEETER";
	/**
	 * Same shape as a cloud list answer with no rows, so callers can read count and datas from it
	 * as from a real result.
	 */
	private static final String EMPTY = "{\"count\":0,\"datas\":[]}";

	// 双向关系：待确认列表与其确认后的列表
	private static final String[] CHECK_LISTS = { "CheckFriendList", "CheckVIPList" };
	/**
	 * Paired with CHECK_LISTS by index: entry i of each names the confirmed list and the pending
	 * list of the same relation.
	 */
	private static final String[] LISTS = { "FriendList", "VIPList" };

	public static boolean isNetworkAvailable(Context context) {
		SdkParams.getInstance(context);
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isOpenGPS(Context context) {
		return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	// 帐号可以是邮箱、手机号或Meeter ID
	public static boolean validateAccount(String account) {
		return DataClassResource.isEmail(account) || DataClassResource.isMobileNO(account)
				|| DataClassResource.isMeeterID(account);
	}

	// 注册帐号须能收验证码：邮箱或手机号
	public static boolean validateRegisterAccount(String account) {
		return DataClassResource.isEmail(account) || DataClassResource.isMobileNO(account);
	}

	// 1 已登录，2 未确认（改过密码），3 有帐号无密码，0 无帐号
	public static int getSPStatus(Context context) {
		SharedPreferences pref = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
		// The account is checked first, so a stored password without an account still yields 0.
		if (pref.getString("loginAccount", "").isEmpty()) {
			return 0;
		} else if (pref.getString("loginPassword", "").isEmpty()) {
			return 3;
		}
		return "LOGIN_CONFIRMED".equals(pref.getString("loginStatus", "")) ? 1 : 2;
	}

	// 以保存的帐号和密码取云端用户行；无帐号返回null，未确认返回count 0，联网失败返回null
	public static JSONObject getSharedPreference(Context context) throws JSONException {
		SdkParams.getInstance(context);
		int status = getSPStatus(context);
		if (status == 0) {
			return null;
		} else if (status != 1) {
			// Status 2 or 3 answers without touching the network.
			return new JSONObject(EMPTY);
		}
		SharedPreferences pref = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
		return checkPassword(pref.getString("loginAccount", ""), pref.getString("loginPassword", ""));
	}

	public static void saveSharedPreference(Context context, String account, String securePassword, int pinLength,
			String loginStatus, int registerCounter) {
		context.getSharedPreferences(SP, Context.MODE_PRIVATE).edit()
				.putString("loginAccount", account)
				.putString("loginPassword", securePassword)
				.putInt("pinLength", pinLength)
				.putString("loginStatus", loginStatus)
				.putInt("registerCounter", registerCounter)
				.commit();
	}

	public static void deleteSPPin(Context context) {
		// The account stays, so afterwards getSPStatus reports 3.
		context.getSharedPreferences(SP, Context.MODE_PRIVATE).edit()
				.remove("loginPin").remove("loginPassword").remove("pinLength").commit();
	}

	// 0 联网失败，1 帐号或密码错误，3 帐号数据重复，4 其他
	public static void checkFail(Context context, int reason) {
		switch (reason) {
		case 0:
			ToastUtil.msToast(context, R.string.network_error);
			break;
		case 1:
			ToastUtil.msToast(context, R.string.acccount_error);
			break;
		case 3:
			ToastUtil.msToast(context, R.string.account_double_check_error);
			break;
		// Reason 2 and any unlisted value fall through to the generic message.
		default:
			ToastUtil.msToast(context, R.string.error_other);
			break;
		}
	}

	// 电话或邮箱为该帐号的用户数，出错为-1
	public static int registerAccountCheck(String telOrEmail) {
		return count("Tel:" + telOrEmail + "|Email:" + telOrEmail);
	}

	// 用户名(_name)为该名的用户数，出错为-1
	public static int cloudUserNameCheck(String name) {
		return count("_name:" + name);
	}

	// 帐号（电话、邮箱或用户名）与密码相符的用户行；无响应时为null
	public static JSONObject checkPassword(String account, String securePassword) {
		try {
			// Three OR groups, each pairing one account field with the password; for account a and
			// password p the filter is Tel:a+Passwd:p|Email:a+Passwd:p|_name:a+Passwd:p.
			return list(USER_TABLE_ID, "Tel:" + account + "+Passwd:" + securePassword + "|Email:" + account
					+ "+Passwd:" + securePassword + "|_name:" + account + "+Passwd:" + securePassword);
		} catch (IOException e) {
			return null;
		}
	}

	// 新建用户行，用户名先取帐号；返回新ID，联网失败为999999999
	public static int registerUser(String account, String securePassword) {
		try {
			JSONObject row = new JSONObject();
			row.put("_name", account);
			row.put("Passwd", securePassword);
			// Tel and Email are filled only when the account has that form, so a name-style
			// account leaves both empty.
			row.put("Tel", DataClassResource.isMobileNO(account) ? account : "");
			row.put("Email", DataClassResource.isEmail(account) ? account : "");
			// Any exception, including a missing or non-numeric _id, becomes NETWORK_ERROR.
			return Integer.parseInt(write("create", USER_TABLE_ID, row).getString("_id"));
		} catch (Exception e) {
			return NETWORK_ERROR;
		}
	}

	// 电话或邮箱对应的用户ID；无此帐号为100000009，联网失败为999999999
	public static int searchUserCloudID(String telOrEmail) {
		try {
			JSONObject result = list(USER_TABLE_ID, "Tel:" + telOrEmail + "|Email:" + telOrEmail);
			// With several matches the first row's ID is taken; any HTTP or JSON failure gives
			// NETWORK_ERROR.
			return result.getInt("count") == 0 ? NO_ACCOUNT : result.getJSONArray("datas").getJSONObject(0).getInt("_id");
		} catch (Exception e) {
			return NETWORK_ERROR;
		}
	}

	// 失败时返回空对象，调用方取"datas"即抛JSONException
	public static JSONObject loadMemberCloudData(int userId) throws JSONException {
		try {
			return row(USER_TABLE_ID, userId);
		} catch (IOException e) {
			return new JSONObject();
		}
	}

	public static JSONObject searchMeet(int meetId) throws JSONException {
		try {
			return row(MEET_TABLE_ID, meetId);
		} catch (IOException e) {
			return new JSONObject();
		}
	}

	/**
	 * 按"_id"部分更新用户行，并同步关系的另一方：我的CheckFriendList/CheckVIPList中加入（删去）-X或+X，
	 * 则X的同名列表加入（删去）+我或-我；我的FriendList/VIPList中加入（删去）X，则X的列表加入（删去）我，
	 * 并清除双方相应的待确认项。
	 */
	public static String updateUserCloudData(JSONObject row) throws JSONException {
		try {
			// row must carry a numeric _id; a missing one throws JSONException to the caller.
			String me = String.valueOf(row.getInt("_id"));
			// Other users are fetched into this map once each and edited in memory, so all edits
			// to one user end in a single write.
			Map<String, JSONObject> others = new LinkedHashMap<String, JSONObject>();
			JSONObject old = null;
			for (int i = 0; i < LISTS.length; i++) {
				if (!row.has(LISTS[i]) && !row.has(CHECK_LISTS[i])) {
					continue;
				}
				// My stored row is fetched only when a relation list is being updated, and then
				// once for both relations; a missing row makes firstRow throw, ending in
				// "networkerror".
				if (old == null) {
					old = firstRow(row(USER_TABLE_ID, Integer.parseInt(me)));
				}
				String check = CHECK_LISTS[i];
				if (row.has(LISTS[i])) {
					List<String> before = items(old.optString(LISTS[i]));
					List<String> after = items(row.optString(LISTS[i]));
					// Starts from the incoming pending list if the caller sent one, else the
					// stored one, so the cleanup below works on what will be written.
					List<String> myCheck = items(row.has(check) ? row.optString(check) : old.optString(check));
					List<String> changed = changed(before, after);
					// With me = 7, stored FriendList "3" and new FriendList "3,5", changed is [5]:
					// user 5's FriendList gains 7, its CheckFriendList loses +7 and -7, and +5 or
					// -5 is dropped from mine.
					for (String x : changed) {
						edit(other(others, x), LISTS[i], me, after.contains(x));
						edit(other(others, x), check, "+" + me, false);
						edit(other(others, x), check, "-" + me, false);
						myCheck.remove("+" + x);
						myCheck.remove("-" + x);
					}
					// The cleaned pending list is put into row so it is written, and the block
					// below then sees its removals as changes.
					if (!changed.isEmpty()) {
						row.put(check, join(myCheck));
					}
				}
				if (row.has(check)) {
					List<String> before = items(old.optString(check));
					List<String> after = items(row.optString(check));
					for (String t : changed(before, after)) {
						if (t.startsWith("+") || t.startsWith("-")) {
							// The other side gets the opposite sign: adding -5 to my list adds +7
							// to user 5's list of the same name, and removing it removes +7.
							String mirror = (t.startsWith("+") ? "-" : "+") + me;
							edit(other(others, t.substring(1)), check, mirror, after.contains(t));
						}
					}
				}
			}
			// My row is written before the others; if a later write fails, earlier writes stay and
			// the method returns "networkerror".
			write("update", USER_TABLE_ID, row);
			for (Map.Entry<String, JSONObject> other : others.entrySet()) {
				JSONObject update = new JSONObject();
				update.put("_id", other.getKey());
				for (int i = 0; i < LISTS.length; i++) {
					// Both relations and both pending lists are sent for every touched user; a
					// list absent from the fetched row is written as an empty string.
					update.put(LISTS[i], other.getValue().optString(LISTS[i]));
					update.put(CHECK_LISTS[i], other.getValue().optString(CHECK_LISTS[i]));
				}
				write("update", USER_TABLE_ID, update);
			}
			return "success";
		} catch (IOException e) {
			return "networkerror";
		}
	}

	// 新建活动行并加入各受邀人的CheckMeetList；返回新ID，联网失败为999999999
	public static int createCloudMeet(JSONObject row) {
		try {
			String id = write("create", MEET_TABLE_ID, row).getString("_id");
			// An empty before list makes every PendingList ID count as new, so each one is
			// invited.
			invite(id, items(""), items(row.optString("PendingList")));
			return Integer.parseInt(id);
		} catch (Exception e) {
			return NETWORK_ERROR;
		}
	}

	// 按"_id"部分更新活动行，新的受邀人的CheckMeetList加入该活动
	public static String updateCloudMeet(JSONObject row) throws JSONException {
		try {
			String id = String.valueOf(row.getInt("_id"));
			// The old PendingList is read before the update, and only when the caller changes it;
			// otherwise no invitations are sent.
			List<String> before = row.has("PendingList") ? items(firstRow(row(MEET_TABLE_ID, Integer.parseInt(id)))
					.optString("PendingList")) : null;
			write("update", MEET_TABLE_ID, row);
			if (before != null) {
				invite(id, before, items(row.optString("PendingList")));
			}
			return "success";
		} catch (IOException e) {
			return "networkerror";
		}
	}

	// 以下三个返回云图结果的JSON文本，出错时为count 0
	public static String searchCloudFriend(String telOrEmail) {
		return search("Tel:" + telOrEmail + "|Email:" + telOrEmail);
	}

	public static String searchCloudFriendNickName(String query) {
		return search("NickName:" + query);
	}

	public static String searchCloudFriendName(String query) {
		return search("_name:" + query);
	}

	private static void invite(String meetId, List<String> before, List<String> after) throws IOException, JSONException {
		// Only IDs absent from before are processed; each user's row is fetched and rewritten with
		// the meet appended unless already listed, one request per invitee.
		for (String x : after) {
			if (!before.contains(x)) {
				JSONObject user = firstRow(row(USER_TABLE_ID, Integer.parseInt(x)));
				List<String> meets = items(user.optString("CheckMeetList"));
				if (!meets.contains(meetId)) {
					meets.add(meetId);
					JSONObject update = new JSONObject();
					update.put("_id", x);
					update.put("CheckMeetList", join(meets));
					write("update", USER_TABLE_ID, update);
				}
			}
		}
	}

	private static JSONObject other(Map<String, JSONObject> others, String id) throws IOException, JSONException {
		if (!others.containsKey(id)) {
			others.put(id, firstRow(row(USER_TABLE_ID, Integer.parseInt(id))));
		}
		return others.get(id);
	}

	private static void edit(JSONObject user, String key, String item, boolean add) throws JSONException {
		// The item is removed once and re-added at the end if wanted: adding 7 to "3,7,9" gives
		// "3,9,7", removing it gives "3,9".
		List<String> list = items(user.optString(key));
		list.remove(item);
		if (add) {
			list.add(item);
		}
		user.put(key, join(list));
	}

	// 两个列表间加入或删去的项
	private static List<String> changed(List<String> before, List<String> after) {
		// Additions come first, then removals, unmarked; callers tell them apart by checking the
		// new list. Before [1,2], after [2,3] gives [3,1].
		List<String> changed = new ArrayList<String>();
		for (String x : after) {
			if (!before.contains(x)) {
				changed.add(x);
			}
		}
		for (String x : before) {
			if (!after.contains(x)) {
				changed.add(x);
			}
		}
		return changed;
	}

	// "1,2,,3"或"null"拆成各项
	private static List<String> items(String list) {
		// Entries are trimmed and empty or "null" ones dropped, so "1, 2,,null" yields [1, 2] and
		// "" yields an empty list.
		List<String> items = new ArrayList<String>();
		for (String item : list.split(",")) {
			if (!item.trim().isEmpty() && !item.trim().equals("null")) {
				items.add(item.trim());
			}
		}
		return items;
	}

	private static String join(List<String> items) {
		StringBuilder sb = new StringBuilder();
		for (String item : items) {
			sb.append(sb.length() == 0 ? "" : ",").append(item);
		}
		return sb.toString();
	}

	private static int count(String filter) {
		try {
			return list(USER_TABLE_ID, filter).getInt("count");
		} catch (Exception e) {
			return -1;
		}
	}

	private static String search(String filter) {
		try {
			return list(USER_TABLE_ID, filter).toString();
		} catch (IOException e) {
			return EMPTY;
		}
	}

	private static JSONObject firstRow(JSONObject result) throws IOException {
		// A result with no datas array or an empty one throws, so a missing user or meet is
		// reported like a network failure.
		JSONObject row = result.optJSONArray("datas") == null ? null : result.optJSONArray("datas").optJSONObject(0);
		if (row == null) {
			throw new IOException("no such row");
		}
		return row;
	}

	private static String host() {
		return System.getProperty("meeter.cloud.host", "https://yuntuapi.amap.com");
	}

	private static String key() throws IOException {
		// The key is URL-encoded because it goes into a query string or a form body.
		return URLEncoder.encode(SdkParams.getInstance(null).getKey(), "UTF-8");
	}

	// 按ID查一行（datasearch/id）
	private static JSONObject row(String table, int id) throws IOException {
		return get(host() + "/datasearch/id?key=" + key() + "&tableid=" + table + "&_id=" + id);
	}

	// 按条件查多行（datamanage/data/list），条件"k:v+k:v"为且，以"|"连接的各组为或
	private static JSONObject list(String table, String filter) throws IOException {
		// The filter is encoded as a whole, so its : + | separators reach the service as one
		// parameter.
		return get(host() + "/datamanage/data/list?key=" + key() + "&tableid=" + table + "&filter="
				+ URLEncoder.encode(filter, "UTF-8"));
	}

	private static JSONObject get(String url) throws IOException {
		try {
			// Rewrapped so every failure below the public methods is a single IOException type.
			return read(HttpConnector.openConnection(url, null));
		} catch (AMapCloudException e) {
			throw new IOException(e.getMessage());
		}
	}

	// 新建或更新一行（datamanage/data/create|update）
	private static JSONObject write(String action, String table, JSONObject data) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(host() + "/datamanage/data/" + action).openConnection();
		// Timeouts are 30 s to connect and 50 s to read; the call blocks, so it must not run on
		// Android's main thread.
		conn.setConnectTimeout(30 * 1000);
		conn.setReadTimeout(50 * 1000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		// The row travels as URL-encoded JSON in the form field data, beside the key, table ID and
		// loctype=1.
		out.write(("key=" + key() + "&tableid=" + table + "&loctype=1&data="
				+ URLEncoder.encode(data.toString(), "UTF-8")).getBytes("UTF-8"));
		out.close();
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + conn.getResponseCode());
		}
		return read(conn);
	}

	// 读出云图的回答；status不为1视同失败
	private static JSONObject read(HttpURLConnection conn) throws IOException {
		InputStream in = "gzip".equals(conn.getContentEncoding()) ? new GZIPInputStream(conn.getInputStream())
				: conn.getInputStream();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DBBitmapUtility.copyStream(in, bytes);
			JSONObject result = new JSONObject(bytes.toString("UTF-8"));
			// A reply that parses but carries a status other than 1 fails with the service's info
			// text as message.
			if (result.optInt("status") != 1) {
				throw new IOException(result.optString("info"));
			}
			return result;
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		} finally {
			// Runs on success and failure alike, so the stream is closed and the connection
			// released even when parsing throws.
			in.close();
			conn.disconnect();
		}
	}
}
