package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * Stand-in for the community server of the hall (posts, likes, comments). getAppUrl.php
 * hands out this server's /community/ as the base URL; the endpoints under it keep their state in
 * memory, starting from stubs/data/community/posts.json, and serve the post pictures.
 */
class CommunityServer {

	/** Posts per reply: small, so that a few posts already make more than one page. */
	private static final int PAGE = 4;
	private static final int COMMENTS = 25;

	private static final List<Post> posts = new ArrayList<Post>();
	private static final List<JSONObject> comments = new ArrayList<JSONObject>();
	private static final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
	private static JSONObject activity;

	static class Post {
		int mykey;
		String uid;
		String version;
		String imgData;
		int likeNum;
		int viewNum;
		long createtime;
		String path;
		Set<String> likers = new HashSet<String>();
	}

	static void register(HttpServer server) {
		load();
		server.createContext("/getAppUrl.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				JSONObject msg = new JSONObject();
				put(msg, "url", base(ex));
				reply(ex, msg);
			}
		});
		server.createContext("/community/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String name = ex.getRequestURI().getPath().substring("/community/".length());
				byte[] pic = pictures.get(name);
				if (pic != null) {
					StubServer.send(ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", pic);
					return;
				}
				Map<String, String> p = StubServer.params(ex);
				JSONObject msg;
				synchronized (CommunityServer.class) {
					if (name.equals("getImgData.php")) {
						msg = getImgData(p, base(ex));
					} else if (name.equals("updateImgData.php")) {
						msg = updateImgData(p.get("mykeys"));
					} else if (name.equals("likeImg.php")) {
						msg = likeImg(find(p.get("mykey")), p.get("like"), p.get("uid"));
					} else if (name.equals("commentImg.php")) {
						msg = commentImg(find(p.get("mykey")), p.get("content"), p.get("uid"));
					} else if (name.equals("getCommentsImg.php")) {
						msg = getCommentsImg(find(p.get("mykey")));
					} else if (name.equals("deleteImgData.php")) {
						msg = deleteImgData(find(p.get("mykey")), p.get("uid"));
					} else if (name.equals("uploadImgData.php")) {
						msg = uploadImgData(p);
					} else {
						StubServer.send(ex, 404, "text/plain", new byte[0]);
						return;
					}
				}
				if (msg == null) {
					StubServer.send(ex, 200, "application/json; charset=utf-8",
							"{\"status\":\"0\"}".getBytes("UTF-8"));
				} else {
					reply(ex, msg);
				}
			}
		});
	}

	/**
	 * Reads posts, comments, the activity and the pictures from stubs/data/community.
	 */
	private static void load() {
		File dir = new File(StubServer.dataDir(), "community");
		posts.clear();
		comments.clear();
		pictures.clear();
		try {
			JSONObject data = new JSONObject(new String(read(new File(dir, "posts.json")), "UTF-8"));
			activity = data.getJSONObject("activity");
			JSONArray ary = data.getJSONArray("posts");
			for (int i = 0; i < ary.length(); i++) {
				JSONObject o = ary.getJSONObject(i);
				Post post = new Post();
				post.mykey = o.getInt("mykey");
				post.uid = o.getString("uid");
				post.version = o.getString("version");
				post.imgData = o.getString("imgData");
				post.likeNum = o.getInt("likeNum");
				post.viewNum = o.getInt("viewNum");
				post.createtime = o.getLong("createtime");
				post.path = o.optString("path", null);
				posts.add(post);
			}
			ary = data.getJSONArray("comments");
			for (int i = 0; i < ary.length(); i++) {
				comments.add(ary.getJSONObject(i));
			}
			File[] files = new File(dir, "img").listFiles();
			for (File f : files) {
				pictures.put("img/" + f.getName(), read(f));
			}
		} catch (Exception e) {
			throw new IllegalStateException("community data: " + e, e);
		}
	}

	/**
	 * Hall (class 0): act 1 gives posts newer than lastid, act 2 older ones, newest first, with the
	 * activity after new posts. Hot (class 1): the most viewed posts.
	 */
	private static JSONObject getImgData(Map<String, String> p, String base) {
		List<Post> list = new ArrayList<Post>();
		boolean hot = "1".equals(p.get("class"));
		int lastid = toInt(p.get("lastid"));
		boolean older = "2".equals(p.get("act"));
		for (Post post : posts) {
			if (hot || (older ? post.mykey < lastid : post.mykey > lastid)) {
				list.add(post);
			}
		}
		Collections.sort(list, new Comparator<Post>() {
			@Override
			public int compare(Post a, Post b) {
				return hot ? b.viewNum - a.viewNum : b.mykey - a.mykey;
			}
		});
		JSONArray res = new JSONArray();
		for (Post post : list.subList(0, Math.min(PAGE, list.size()))) {
			res.put(item(post));
		}
		if (!hot && !older && res.length() > 0) {
			JSONObject activityItem = new JSONObject();
			put(activityItem, "category", "1");
			put(activityItem, "title", activity.optString("title"));
			put(activityItem, "image", base + activity.optString("image"));
			res.put(activityItem);
		}
		JSONObject msg = new JSONObject();
		put(msg, "num", String.valueOf(res.length()));
		put(msg, "lastupdatetime", String.valueOf(now()));
		put(msg, "res", res);
		return msg;
	}

	/**
	 * The posts named in mykeys ("[12,40]"); unknown ones are left out.
	 */
	private static JSONObject updateImgData(String mykeys) {
		JSONArray res = new JSONArray();
		for (String key : String.valueOf(mykeys).replaceAll("[\\[\\]]", "").split("[,|]")) {
			Post post = find(key.trim());
			if (post != null) {
				res.put(item(post));
			}
		}
		JSONObject msg = new JSONObject();
		put(msg, "res", res);
		return msg;
	}

	/**
	 * like 1 adds the user to the post's likers, -1 takes them off; each user counts once.
	 */
	private static JSONObject likeImg(Post post, String like, String uid) {
		if (post == null || uid == null) {
			return null;
		}
		if ("1".equals(like)) {
			post.likers.add(uid);
		} else if ("-1".equals(like)) {
			post.likers.remove(uid);
		} else {
			return null;
		}
		JSONObject msg = new JSONObject();
		put(msg, "likeNum", likeNum(post));
		return msg;
	}

	private static JSONObject commentImg(Post post, String content, String uid) {
		if (post == null || content == null || content.trim().isEmpty()) {
			return null;
		}
		int id = 0;
		for (JSONObject c : comments) {
			id = Math.max(id, c.optInt("commentid"));
		}
		JSONObject c = new JSONObject();
		put(c, "commentid", id + 1);
		put(c, "mykey", post.mykey);
		put(c, "uid", uid);
		put(c, "content", content);
		put(c, "createtime", now());
		comments.add(c);
		JSONObject msg = new JSONObject();
		put(msg, "commentid", String.valueOf(id + 1));
		put(msg, "createtime", String.valueOf(now()));
		return msg;
	}

	/**
	 * The post's latest comments, newest first (the client's lastcommentid is ignored: it is the
	 * newest reply id over all posts). Each fetch is a view of the post.
	 */
	private static JSONObject getCommentsImg(Post post) {
		if (post == null) {
			return null;
		}
		post.viewNum++;
		List<JSONObject> list = commentsOf(post);
		Collections.reverse(list);
		JSONArray res = new JSONArray();
		for (JSONObject c : list.subList(0, Math.min(COMMENTS, list.size()))) {
			JSONObject r = new JSONObject();
			put(r, "commentid", c.optInt("commentid"));
			put(r, "uid", c.optString("uid"));
			put(r, "content", c.optString("content"));
			put(r, "mykey", post.mykey);
			put(r, "createtime", c.optLong("createtime"));
			put(r, "likeNum", 0);
			res.put(r);
		}
		JSONObject msg = new JSONObject();
		put(msg, "commentlastupdatetime", String.valueOf(now()));
		put(msg, "num", String.valueOf(res.length()));
		put(msg, "likeNum", String.valueOf(likeNum(post)));
		put(msg, "res", res);
		return msg;
	}

	/**
	 * Only the user who posted may delete; the post's comments go with it.
	 */
	private static JSONObject deleteImgData(Post post, String uid) {
		if (post == null || !post.uid.equals(uid)) {
			return null;
		}
		posts.remove(post);
		comments.removeAll(commentsOf(post));
		return new JSONObject();
	}

	/**
	 * A new post: imgData must match its crc (CRC32 of the drawing JSON); the photo, if any,
	 * becomes the post's picture.
	 */
	private static JSONObject uploadImgData(Map<String, String> p) {
		String imgData = p.get("imgData");
		if (imgData == null || p.get("uid") == null) {
			return null;
		}
		CRC32 crc = new CRC32();
		crc.update(Base64.getMimeDecoder().decode(imgData));
		if (!String.valueOf(crc.getValue()).equals(p.get("crc"))) {
			return null;
		}
		Post post = new Post();
		for (Post old : posts) {
			post.mykey = Math.max(post.mykey, old.mykey);
		}
		post.mykey++;
		post.uid = p.get("uid");
		post.version = String.valueOf(p.get("version"));
		post.imgData = imgData;
		post.createtime = now();
		String photo = p.get("photo");
		if (photo != null && !photo.isEmpty()) {
			post.path = "img/" + post.mykey + ".jpg";
			pictures.put(post.path, Base64.getMimeDecoder().decode(photo));
		}
		posts.add(post);
		JSONObject msg = new JSONObject();
		put(msg, "mykey", String.valueOf(post.mykey));
		put(msg, "createtime", String.valueOf(post.createtime));
		return msg;
	}

	private static JSONObject item(Post post) {
		JSONObject o = new JSONObject();
		put(o, "category", "0");
		put(o, "mykey", post.mykey);
		put(o, "uid", post.uid);
		put(o, "version", post.version);
		put(o, "imgData", post.imgData);
		put(o, "likeNum", likeNum(post));
		put(o, "viewNum", post.viewNum);
		put(o, "commentsNum", commentsOf(post).size());
		put(o, "createtime", post.createtime);
		if (post.path != null) {
			put(o, "path", post.path);
		}
		return o;
	}

	private static int likeNum(Post post) {
		return post.likeNum + post.likers.size();
	}

	private static List<JSONObject> commentsOf(Post post) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject c : comments) {
			if (c.optInt("mykey") == post.mykey) {
				list.add(c);
			}
		}
		return list;
	}

	private static Post find(String mykey) {
		for (Post post : posts) {
			if (String.valueOf(post.mykey).equals(mykey)) {
				return post;
			}
		}
		return null;
	}

	private static String base(HttpExchange ex) {
		return "http://" + ex.getRequestHeaders().getFirst("Host") + "/community/";
	}

	/** Unix seconds of the wall clock (Instant is not faked by Robolectric). */
	private static long now() {
		return Instant.now().getEpochSecond();
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static void put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void reply(HttpExchange ex, JSONObject msg) throws IOException {
		JSONObject json = new JSONObject();
		put(json, "status", "1");
		put(json, "msg", msg);
		StubServer.send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes("UTF-8"));
	}

	private static byte[] read(File f) throws IOException {
		FileInputStream in = new FileInputStream(f);
		try {
			return StubServer.readAll(in);
		} finally {
			in.close();
		}
	}
}
