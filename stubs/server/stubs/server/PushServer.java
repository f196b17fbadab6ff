/* Stand-in for JPush's push API (api.jpush.cn) as jpush-client's JPushClient calls it:
 *   POST /v3/push     Basic auth appKey:masterSecret; records the push (its audience: all, alias, tag; the
 *                     notification's alert and Android extras) and answers {"sendno":"..","msg_id":".."}
 *   GET  /stub/pushes?alias=A&tag=t1,t2&after=N   the recorded notifications after N addressed to the alias or one of
 *                     the tags (or to all): {"pushes":[{"id":N,"alert":"..","extras":{..}}]}; the JPushInterface
 *                     stand-in fetches from here what a device would be pushed. */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public class PushServer {

	private final String authorization;
	private final List<JSONObject> pushes = new ArrayList<JSONObject>();
	private final HttpServer server;

	PushServer(String appKey, String masterSecret) throws IOException {
		authorization = "Basic " + Base64.getEncoder().encodeToString((appKey + ":" + masterSecret).getBytes("UTF-8"));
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

	// 已收到的推送：{"id","all","alias":[..],"tag":[..],"alert","extras":{..},"payload":{..}}
	public synchronized List<JSONObject> pushes() {
		return new ArrayList<JSONObject>(pushes);
	}

	private synchronized void answer(HttpExchange ex) throws IOException, JSONException {
		byte[] body = Servers.readAll(ex.getRequestBody());
		String path = ex.getRequestURI().getPath();
		if (path.equals("/v3/push") && ex.getRequestMethod().equals("POST")) {
			// Only the Authorization header is checked; the payload is recorded without checking
			// its platform or audience fields, which the JPush API requires and rejects a push
			// without.
			if (!authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				Servers.json(ex, 401, new JSONObject().put("error",
						new JSONObject().put("code", 1004).put("message", "Authen failed")));
				return;
			}
			JSONObject payload = new JSONObject(new String(body, "UTF-8"));
			JSONObject push = record(payload);
			Servers.json(ex, 200, new JSONObject()
					.put("sendno", String.valueOf(payload.optJSONObject("options") == null ? 0
							: payload.optJSONObject("options").optLong("sendno")))
					.put("msg_id", String.valueOf(push.getInt("id"))));
		} else if (path.equals("/stub/pushes")) {
			Map<String, String> p = Servers.params(ex, body);
			String alias = p.get("alias");
			List<String> tags = p.get("tag") == null ? new ArrayList<String>() : Arrays.asList(p.get("tag").split(","));
			int after = p.get("after") == null ? 0 : Integer.parseInt(p.get("after"));
			JSONArray out = new JSONArray();
			for (JSONObject push : pushes) {
				if (push.getInt("id") > after && push.getJSONObject("payload").has("notification") && (push.getBoolean("all") || contains(push.getJSONArray("alias"), alias)
						|| containsAny(push.getJSONArray("tag"), tags))) {
					out.put(new JSONObject().put("id", push.getInt("id")).put("alert", push.getString("alert"))
							.put("extras", push.getJSONObject("extras")));
				}
			}
			Servers.json(ex, 200, new JSONObject().put("pushes", out));
		} else {
			Servers.json(ex, 404, new JSONObject().put("error", new JSONObject().put("code", 1001).put("message", "Not found")));
		}
	}

	private JSONObject record(JSONObject payload) throws JSONException {
		JSONObject audience = payload.optJSONObject("audience");
		JSONObject notification = payload.optJSONObject("notification");
		JSONObject android = notification == null ? null : notification.optJSONObject("android");
		String alert = notification == null ? "" : notification.optString("alert");
		JSONObject extras = new JSONObject();
		if (android != null) {
			alert = android.optString("alert", alert);
			if (android.optJSONObject("extras") != null) {
				extras = android.getJSONObject("extras");
			}
		}
		// Only the alias and tag audiences are read, so a push aimed by tag_and or registration_id
		// is recorded with empty lists and all false and is never returned by /stub/pushes, where
		// JPush would deliver it.
		JSONObject push = new JSONObject()
				.put("id", pushes.size() + 1)
				.put("all", audience == null)
				.put("alias", audience == null || audience.optJSONArray("alias") == null ? new JSONArray() : audience.getJSONArray("alias"))
				.put("tag", audience == null || audience.optJSONArray("tag") == null ? new JSONArray() : audience.getJSONArray("tag"))
				.put("alert", alert)
				.put("extras", extras)
				.put("payload", payload);
		pushes.add(push);
		return push;
	}

	private static boolean contains(JSONArray values, String value) throws JSONException {
		for (int i = 0; i < values.length(); i++) {
			if (values.getString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	private static boolean containsAny(JSONArray values, List<String> wanted) throws JSONException {
		for (String value : wanted) {
			if (contains(values, value)) {
				return true;
			}
		}
		return false;
	}
}
