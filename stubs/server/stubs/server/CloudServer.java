/* Stand-in for AMap's Yuntu cloud data API (yuntuapi.amap.com), the subset LoginModel calls, with the app's two
 * tables (users and meets) kept in memory:
 *   GET  /datasearch/id?key&tableid&_id               one row by id
 *   GET  /datamanage/data/list?key&tableid&filter     rows matching filter "k:v+k:v" (and), groups joined by "|" (or)
 *   POST /datamanage/data/create  key, tableid, data  -> {"status":1,"info":"OK","_id":"N"}
 *   POST /datamanage/data/update  key, tableid, data  (data holds _id) -> {"status":1,"info":"OK"}
 * Reads answer {"status":1,"info":"OK","count":N,"datas":[...]}. Every row holds every column of its table
 * ("" where unset), values as strings as Yuntu gives them; ids are assigned from 1 up (one count for both
 * tables, so a user and a meet never share an id), _createtime and _updatetime
 * stamped "yyyy-MM-dd HH:mm:ss". A request without a developer key (parameter or header "key") is refused. */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CloudServer {

	// 与LoginModel中的表ID相同
	public static final String USER_TABLE = "55c1f0e3e4b0a9d1a4b7e001";
	public static final String MEET_TABLE = "55c1f0e3e4b0a9d1a4b7e002";

	private static final String[] USER_COLUMNS = { "_id", "_name", "_location", "_address", "_image", "_createtime",
			"_updatetime", "Passwd", "Tel", "Email", "NickName", "CheckFriend", "ShareLoc", "ShareVIPLoc", "NearbyShow",
			"FriRecom", "Major", "Hobby", "Job", "Company", "School", "Motto", "Nativeplace", "CurrentMeet",
			"CurrentProcess", "CurrentInitDistance", "MeetList", "CheckMeetList", "HistoryMeetList", "FriendList",
			"VIPList", "CheckFriendList", "CheckVIPList" };

	private static final String[] MEET_COLUMNS = { "_id", "_name", "_location", "_address", "_image", "_createtime",
			"_updatetime", "Place", "Organizer", "StartTime", "EndTime", "CloseTime", "MemberList", "MemberStatus",
			"PendingList", "RefuseList", "LateList", "ActivityRemind", "TakeoffRemind", "Important", "IsPublic", "Brief",
			"Status" };

	private final Map<String, String[]> columns = new HashMap<String, String[]>();
	private final Map<String, Map<String, JSONObject>> tables = new HashMap<String, Map<String, JSONObject>>();
	private int nextId = 1;
	private final HttpServer server;

	CloudServer() throws IOException {
		columns.put(USER_TABLE, USER_COLUMNS);
		columns.put(MEET_TABLE, MEET_COLUMNS);
		tables.put(USER_TABLE, new LinkedHashMap<String, JSONObject>());
		tables.put(MEET_TABLE, new LinkedHashMap<String, JSONObject>());
		server = Servers.listen(new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					answer(ex);
				} catch (JSONException e) {
					throw new IOException(e);
				}
			}
		});
	}

	public String url() {
		return Servers.url(server);
	}

	void stop() {
		server.stop(0);
	}

	// 表中当前的各行（供测试查看）
	public synchronized List<JSONObject> rows(String tableId) {
		return new ArrayList<JSONObject>(tables.get(tableId).values());
	}

	private synchronized void answer(HttpExchange ex) throws IOException, JSONException {
		Map<String, String> p = Servers.params(ex, Servers.readAll(ex.getRequestBody()));
		String path = ex.getRequestURI().getPath();
		String key = p.containsKey("key") ? p.get("key") : ex.getRequestHeaders().getFirst("key");
		Map<String, JSONObject> table = tables.get(p.get("tableid"));
		JSONObject out = new JSONObject();
		if (key == null || key.isEmpty()) {
			out.put("status", 0).put("info", "INVALID_USER_KEY");
		} else if (table == null) {
			out.put("status", 0).put("info", "INVALID_PARAMS");
		} else if (path.endsWith("/datasearch/id")) {
			out = envelope(table, "_id:" + p.get("_id"));
		} else if (path.endsWith("/datamanage/data/list")) {
			out = envelope(table, p.get("filter"));
		} else if (path.endsWith("/datamanage/data/create")) {
			String id = String.valueOf(nextId++);
			JSONObject row = new JSONObject();
			for (String column : columns.get(p.get("tableid"))) {
				row.put(column, "");
			}
			row.put("_id", id).put("_createtime", now());
			table.put(id, copy(new JSONObject(p.get("data")), row));
			out.put("status", 1).put("info", "OK").put("_id", id);
		} else if (path.endsWith("/datamanage/data/update")) {
			JSONObject data = new JSONObject(p.get("data"));
			JSONObject row = table.get(data.optString("_id"));
			if (row == null) {
				out.put("status", 0).put("info", "DATA_NOT_EXIST");
			} else {
				copy(data, row);
				out.put("status", 1).put("info", "OK");
			}
		} else {
			Servers.json(ex, 404, out.put("status", 0).put("info", "NOT_FOUND"));
			return;
		}
		Servers.json(ex, 200, out);
	}

	// 把data的各键以字符串写入行，系统字段由服务端维护
	private static JSONObject copy(JSONObject data, JSONObject row) throws JSONException {
		Iterator<String> keys = data.keys();
		while (keys.hasNext()) {
			String k = keys.next();
			if (!k.equals("_id") && !k.equals("_createtime") && !k.equals("_updatetime")) {
				row.put(k, data.isNull(k) ? "" : String.valueOf(data.get(k)));
			}
		}
		return row.put("_updatetime", now());
	}

	private static JSONObject envelope(Map<String, JSONObject> table, String filter) throws JSONException {
		JSONArray datas = new JSONArray();
		for (JSONObject row : table.values()) {
			if (matches(row, filter)) {
				datas.put(row);
			}
		}
		return new JSONObject().put("status", 1).put("info", "OK").put("count", datas.length()).put("datas", datas);
	}

	private static boolean matches(JSONObject row, String filter) {
		if (filter == null || filter.isEmpty()) {
			return true;
		}
		for (String group : filter.split("\\|")) {
			boolean all = true;
			for (String pair : group.split("\\+")) {
				int i = pair.indexOf(':');
				all &= i > 0 && row.optString(pair.substring(0, i)).equals(pair.substring(i + 1));
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
