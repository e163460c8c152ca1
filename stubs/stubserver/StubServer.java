package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's servers (community, update check, resources, recommended apps), which
 * can't be had: one local HTTP server on 127.0.0.1 that the app's fixed host names reach through
 * the hosts file stubs/hosts. Each area registers its own paths.
 */
public class StubServer {

	private static HttpServer server;

	/**
	 * Folder of the servers' data files: stubs/data, or the property stub.data.
	 */
	public static File dataDir() {
		return new File(System.getProperty("stub.data", "stubs/data"));
	}

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		int port = Integer.getInteger("stub.port", 80);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		CommunityServer.register(server);
		UpdateServer.register(server);
		AppsServer.register(server);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/**
	 * Query and form parameters of a request.
	 */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), map);
		parse(new String(readAll(ex.getRequestBody()), "UTF-8"), map);
		return map;
	}

	private static void parse(String query, Map<String, String> map) throws IOException {
		if (query == null || query.length() == 0) {
			return;
		}
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"),
						URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		return out.toByteArray();
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	static void sendText(HttpExchange ex, String text) throws IOException {
		send(ex, 200, "text/plain; charset=utf-8", text.getBytes("UTF-8"));
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stub server on 127.0.0.1:" + Integer.getInteger("stub.port", 80));
	}
}
