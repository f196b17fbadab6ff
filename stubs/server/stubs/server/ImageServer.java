/* Stand-in for the image store that MCloudStorage uploads profile photos and meet snapshots to: PUT or POST
 * /<name> stores the request body under the name, GET /<name> gives it back (404 when there is none). */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ImageServer {

	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private final HttpServer server;

	ImageServer() throws IOException {
		server = Servers.listen(new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				answer(ex);
			}
		});
	}

	public String url() {
		return Servers.url(server);
	}

	void stop() {
		server.stop(0);
	}

	// 已存的图片（供测试查看），没有时为null
	public synchronized byte[] image(String name) {
		return images.get(name);
	}

	private synchronized void answer(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring(1);
		byte[] body = Servers.readAll(ex.getRequestBody());
		if (ex.getRequestMethod().equals("GET")) {
			byte[] image = images.get(name);
			Servers.reply(ex, image == null ? 404 : 200, "application/octet-stream", image == null ? new byte[0] : image);
		} else {
			images.put(name, body);
			Servers.reply(ex, 200, "application/json", "{\"status\":1,\"info\":\"OK\"}".getBytes("UTF-8"));
		}
	}
}
