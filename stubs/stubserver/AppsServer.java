package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Part of the stand-in server (see StubServer): the recommended apps (getapps.php and its Chinese
 * twin getRecommandAPP.php) from the list in data/apps/apps.json, in "Orde" order, with each icon
 * file turned into a URL that /appicons/ serves from data/apps/icons.
 */
class AppsServer {

	static void register(HttpServer server) {
		HttpHandler list = new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					StubServer.sendText(ex, apps("http://" + ex.getRequestHeaders().getFirst("Host")));
				} catch (Exception e) {
					StubServer.send(ex, 500, "text/plain", new byte[0]);
				}
			}
		};
		server.createContext("/getapps.php", list);
		server.createContext("/getRecommandAPP.php", list);
		server.createContext("/appicons/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String name = new File(ex.getRequestURI().getPath()).getName();
				File f = new File(StubServer.dataDir(), "apps/icons/" + name);
				if (!f.isFile()) {
					StubServer.send(ex, 404, "text/plain", new byte[0]);
					return;
				}
				FileInputStream in = new FileInputStream(f);
				byte[] body = StubServer.readAll(in);
				in.close();
				StubServer.send(ex, 200, "image/png", body);
			}
		});
	}

	private static String apps(String base) throws Exception {
		FileInputStream in = new FileInputStream(new File(StubServer.dataDir(), "apps/apps.json"));
		JSONArray src = new JSONArray(new String(StubServer.readAll(in), "UTF-8"));
		in.close();
		List<JSONObject> apps = new ArrayList<JSONObject>();
		for (int i = 0; i < src.length(); i++) {
			JSONObject app = src.getJSONObject(i);
			app.put("IconImage", base + "/appicons/" + app.getString("IconImage"));
			apps.add(app);
		}
		Collections.sort(apps, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Integer.parseInt(a.optString("Orde")) - Integer.parseInt(b.optString("Orde"));
			}
		});
		return new JSONArray(apps).toString();
	}
}
