/* Stand-ins for the servers the app talks to and that can't be had here: AMap's Yuntu cloud data API
 * (CloudServer), the image store (ImageServer) and JPush's push API (PushServer). Each is a small
 * com.sun.net.httpserver.HttpServer on 127.0.0.1 on a free port. Mail goes to GreenMail.
 *
 * The app's settings (Java system properties, read where the app builds its URLs; the default is the real host):
 *   meeter.cloud.host     Yuntu data API (LoginModel)                  default https://yuntuapi.amap.com
 *   meeter.image.host     image store (MCloudStorage)                  default http://images.app.example
 *   meeter.push.host      JPush push API: JPushUtil puts it into jpush-client's ClientConfig, and the
 *                         JPushInterface stand-in fetches its pushes from it           default https://api.jpush.cn
 *   meeter.smtp.host      SMTP server (SendEmail)                      default smtp.app.example
 *   meeter.smtp.port                                                   default 25
 *   meeter.smtp.user      sender address and login                     default noreply@app.example
 *   meeter.smtp.password  login password, no login when empty          default ""
 * start() points the first three at the stand-ins (and jpush-client's ClientConfig at PushServer);
 * the SMTP ones are pointed at GreenMail by whoever starts it.
 */
package stubs.server;

import cn.jpush.api.common.ClientConfig;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class Servers {

	// JPush应用的AppKey和Master Secret，须与清单meta-data JPUSH_APPKEY、JPUSH_MASTERSECRET相同
	public static final String JPUSH_APP_KEY = "meeterstubappkey00000001";
	public static final String JPUSH_MASTER_SECRET = "meeterstubsecret00000001";

	private static final String JPUSH_HOST = "https://api.jpush.cn";

	private static CloudServer cloud;
	private static ImageServer image;
	private static PushServer push;

	// 启动三个服务并把设置指向它们
	public static synchronized void start() throws IOException {
		if (cloud != null) {
			return;
		}
		cloud = new CloudServer();
		image = new ImageServer();
		push = new PushServer(JPUSH_APP_KEY, JPUSH_MASTER_SECRET);
		System.setProperty("meeter.cloud.host", cloud.url());
		System.setProperty("meeter.image.host", image.url());
		System.setProperty("meeter.push.host", push.url());
		ClientConfig.getInstance().setPushHostName(push.url());
	}

	public static synchronized void stop() {
		if (cloud == null) {
			return;
		}
		cloud.stop();
		image.stop();
		push.stop();
		cloud = null;
		image = null;
		push = null;
		System.clearProperty("meeter.cloud.host");
		System.clearProperty("meeter.image.host");
		System.clearProperty("meeter.push.host");
		ClientConfig.getInstance().setPushHostName(JPUSH_HOST);
	}

	public static CloudServer cloud() {
		return cloud;
	}

	public static ImageServer image() {
		return image;
	}

	public static PushServer push() {
		return push;
	}

	// 在127.0.0.1的空闲端口上启动一个服务；处理出错时回答500
	static HttpServer listen(final HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					handler.handle(ex);
				} catch (Exception e) {
					e.printStackTrace();
					reply(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
				}
			}
		});
		server.start();
		return server;
	}

	static String url(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	// 查询串与表单正文中的参数
	static Map<String, String> params(HttpExchange ex, byte[] body) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		String form = ex.getRequestHeaders().getFirst("Content-Type");
		String all = (query == null ? "" : query)
				+ (form != null && form.startsWith("application/x-www-form-urlencoded") ? "&" + new String(body, "UTF-8") : "");
		for (String pair : all.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return params;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static void json(HttpExchange ex, int code, Object json) throws IOException {
		reply(ex, code, "application/json;charset=UTF-8", json.toString().getBytes("UTF-8"));
	}
}
