package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Part of the stand-in server (see StubServer): the update check (truecheckfile.php) answered from
 * data/update/release.properties, the APK under /android/apk/, and the resource lists and part
 * files under the resource base (data/update/res).
 */
class UpdateServer {

	static void register(HttpServer server) {
		server.createContext("/android/truecheckfile.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> p = StubServer.params(ex);
				JSONObject reply = new JSONObject();
				try {
					if (!"checkfile".equals(p.get("action")) || !"android".equals(p.get("type"))) {
						reply.put("status", "error");
					} else {
						Properties release = release();
						JSONObject msg = new JSONObject();
						msg.put("version", release.getProperty("version"));
						msg.put("url", "http://" + ex.getRequestHeaders().getFirst("Host")
								+ "/android/apk/" + release.getProperty("apk"));
						msg.put("intro", release.getProperty("intro"));
						msg.put("size", release.getProperty("size"));
						msg.put("serviceurl", release.getProperty("serviceurl"));
						msg.put("resourcezip", release.getProperty("resourcezip"));
						msg.put("jsontime", release.getProperty("jsontime"));
						reply.put("status", "ok");
						reply.put("msg", msg);
					}
				} catch (JSONException e) {
					throw new IOException(e);
				}
				StubServer.sendText(ex, reply.toString());
			}
		});
		server.createContext("/android/apk/", new Files("apk", "application/vnd.android.package-archive"));
		server.createContext("/trueresourcezip/Android/", new Files("res", null));
	}

	private static Properties release() throws IOException {
		Properties p = new Properties();
		InputStream in = new FileInputStream(new File(dir(), "release.properties"));
		try {
			p.load(in);
		} finally {
			in.close();
		}
		return p;
	}

	private static File dir() {
		return new File(StubServer.dataDir(), "update");
	}

	/**
	 * GET of a file of a data folder by its name (the last part of the path); 404 when it is not there.
	 */
	private static class Files implements HttpHandler {
		private final String folder;
		private final String type;

		Files(String folder, String type) {
			this.folder = folder;
			this.type = type;
		}

		@Override
		public void handle(HttpExchange ex) throws IOException {
			String path = ex.getRequestURI().getPath();
			File f = new File(new File(dir(), folder), path.substring(path.lastIndexOf('/') + 1));
			if (!f.isFile()) {
				StubServer.send(ex, 404, "text/plain", new byte[0]);
				return;
			}
			String t = type != null ? type : f.getName().endsWith(".png") ? "image/png" : "application/json";
			InputStream in = new FileInputStream(f);
			try {
				StubServer.send(ex, 200, t, StubServer.readAll(in));
			} finally {
				in.close();
			}
		}
	}
}
