/*
 * Wraps the app's HTTP traffic on the Apache HttpClient and reports outcomes as strings: either
 * the response body or a short status word such as "network_no" or "request_fail". Every request
 * is gated on a connectivity check first. The endpoint helpers fill a key/value map and pass it to
 * httpGet or httpPost. Those two call getAppUrl, which refreshes a base URL in shared preferences
 * when the saved date is empty or not today's, and then append the method name to that base.
 * downloadRes streams a file into the drawing directory and exposes its progress through the
 * static down_stats field.
 */
package me.welvilix.newgirl.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import me.welvilix.newgirl.MyConstants;
import me.welvilix.newgirl.task.MyProgressListener;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtil {

	/**
	 * Values for the "act" parameter of getImgData and getCommentImg: ACT_NEW asks for newer items
	 * (pull down), ACT_OLD for older ones (pull up).
	 */
	public final static String ACT_NEW = "1";
	public final static String ACT_OLD = "2";
	
	public final static String HOT = "1";
	public final static String NEW = "0";
	
	/**
	 * Values for the "like" parameter sent by likeImg and likeCommentImg.
	 */
	public final static String LIKE = "1";
	public final static String UNLIKE = "-1";
	
	/**
	 * States held in down_stats while downloadRes runs.
	 */
	public final static int DOWN_DEFAULT = 1;
	public final static int DOWNING = 2;
	public final static int DOWN_CANCEL = 3;
	
	/**
	 * Set to DOWNING when downloadRes starts; a caller that sets DOWN_CANCEL makes the read loop
	 * return "download_cancel" at its next chunk.
	 */
	public static int down_stats = DOWN_DEFAULT;

	/**
	 * 判断网络是否需要刷新 （距上次更新超过15秒）
	 */
	public static boolean isNeedRefresh() {
		// Elapsed milliseconds since the stored refresh time; e.g. stored 10000 and now 24999
		// gives 14999, below 15000, so no refresh.
		long past = SharedPreferenceUtil.readRefreshDate();
		long now = System.currentTimeMillis();
		return (now - past) >= 15000;
	}
	
	/**
	 * Reads the same stored refresh time as isNeedRefresh but with a 3-second threshold, so
	 * loading more is allowed sooner than a full refresh.
	 */
	public static boolean isNeedLoadMore() {
		long past = SharedPreferenceUtil.readRefreshDate();
		long now = System.currentTimeMillis();
		return (now - past) >= 3000;
	}

	/**
	 * False for a null context or when there is no active network; otherwise reports isAvailable
	 * of whatever network is active, of any type.
	 */
	public static boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				return info.isAvailable();
			}
		}
		return false;
	}

	/**
	 * Looks up the wifi network by type and reports whether it is connected; false for a null
	 * context or missing info.
	 */
	public static boolean isWifiConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWiFiNetworkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mWiFiNetworkInfo != null) {
				return mWiFiNetworkInfo.isConnected();
			}
		}
		return false;
	}

	/**
	 * Returns "network_can_used" when any network is up and either wifi is connected or on_wifi
	 * allows mobile data. It returns "network_mobile" when only mobile data is up and on_wifi is
	 * false, and "network_no" when nothing is connected.
	 */
	public static String checkNetwork(Context context, boolean on_wifi) {
		String network = "network_no";
		boolean canIsMobile = isNetworkConnected(context);
		boolean canIsWifi = isWifiConnected(context);
		if (canIsMobile) {
			if (canIsWifi) {
				network = "network_can_used";
			} else {
				if (on_wifi) {
					network = "network_can_used";
				} else {
					network = "network_mobile";
				}
			}
		} else {
			network = "network_no";
		}
		return network;
	}

	/**
	 * Each call builds a new client with 10-second connect and read timeouts, so requests share no
	 * connection state.
	 */
	public static DefaultHttpClient getHttpClient() {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		return new DefaultHttpClient(httpParameters);
	}

	/**
	 * POSTs params as a UTF-8 form body to the given full URL. It returns the body on status 200,
	 * "network_no" when offline, and "request_fail" on any other status, an encoding error or an
	 * IO error. Null or empty params send a POST with no body.
	 */
	public static String getResultFromNet(String url, Context mContext,
			Map<String, String> params) {
		String result = "";

		if (!isNetworkConnected(mContext)) {
			result = "network_no";
		} else {

			DefaultHttpClient httpClient = getHttpClient();
			HttpPost request = new HttpPost(url);
			HttpResponse httpResponse = null;
			if (params != null && !params.isEmpty()) {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				Set<String> keys = params.keySet();
				for (String key : keys) {
					pairs.add(new BasicNameValuePair(key, params.get(key)));
				}
				UrlEncodedFormEntity entity;
				try {
					entity = new UrlEncodedFormEntity(pairs, "UTF-8");
					request.setEntity(entity);
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
					return "request_fail";
				}
			}
			try {

				httpResponse = httpClient.execute(request);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					result = EntityUtils.toString(httpResponse.getEntity());
				} else
					result = "request_fail";
			} catch (IOException e) {
				e.printStackTrace();
				result = "request_fail";
			}
		}
		return result;
	}

	/**
	 * Posts the stored uuid with type "2" to a fixed endpoint, with the same return strings as
	 * getResultFromNet.
	 */
	public static String getUrl(String url, Context context) {
		String result = "";

		if (!isNetworkConnected(context)) {
			result = "network_no";
		} else {

			DefaultHttpClient httpClient = getHttpClient();
			HttpPost request = new HttpPost("http://www.api-host.example/geturl.php");
			HttpResponse httpResponse = null;
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("uuid", MyConstants.VALUE_UUID));
			pairs.add(new BasicNameValuePair("type", "2"));
			UrlEncodedFormEntity entity;
			try {
				entity = new UrlEncodedFormEntity(pairs, "UTF-8");
				request.setEntity(entity);

				httpResponse = httpClient.execute(request);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					result = EntityUtils.toString(httpResponse.getEntity());
				} else
					result = "request_fail";
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				result = "request_fail";
			} catch (IOException e) {
				e.printStackTrace();
				result = "request_fail";
			}
		}
		return result;
	}

	/**
	 * 下载资源文件
	 * 
	 * @param url
	 *            下载地址
	 * @param context
	 * @param on_wifi
	 *            非wifi网络时是否允许下载
	 * @param myProgressListener
	 *            下载进度
	 * @return
	 */
	public static String downloadRes(String url, Context context,
			boolean on_wifi, MyProgressListener myProgressListener) {
		// Possible results, in order of checks: the checkNetwork string if not usable, the
		// mkDirInSD string if the directory fails, then "sd_space", "download_cancel",
		// "load_error", "download_fail", or the saved file name on success.
		String result = "";
		down_stats = DOWNING;
		// Non-usable results pass straight through, e.g. "network_mobile" when only mobile data is
		// up and on_wifi is false.
		result = checkNetwork(context, on_wifi);
		if (!"network_can_used".equals(result)) {
			down_stats = DOWN_DEFAULT;
			return result;
		} else {
			String dir = FileUtil.getDrawPath();
			result = FileUtil.mkDirInSD(dir);
			if (!"mkdir_success".equals(result)) {
				down_stats = DOWN_DEFAULT;
				return result;
			} else {
				HttpGet get = new HttpGet(url);
				try {
					DefaultHttpClient httpClient = getHttpClient();
					HttpResponse httpResponse = httpClient.execute(get);
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						BufferedInputStream bis = null;
						BufferedOutputStream bos = null;
						int readLen = 0;
						// 文件大小
						long fileLen = httpResponse.getEntity()
								.getContentLength();
						// getContentLength is negative when the server sends no length, so in that
						// case this space check always passes.
						long fileLocal = FileUtil.getSDAvailaleSize();
						if (fileLen > fileLocal) {
							down_stats = DOWN_DEFAULT;
							return "sd_space";
						}
						String path_name = "";
						try {
							bis = new BufferedInputStream(httpResponse
									.getEntity().getContent());
							// Everything after the last slash becomes the file name, query string
							// included; e.g. ".../res/BG.zip" gives "BG.zip".
							String filename = url.substring(url.lastIndexOf("/") + 1);
							path_name = dir + File.separator + filename;
							File file = new File(path_name);
							if (file.exists())
								file.delete();
							bos = new BufferedOutputStream(
									new FileOutputStream(path_name));
							long sum = 0;
							// 每次读取出来放入缓冲区中的大小
							byte[] buf = new byte[4096];
							// Reads up to 4096 bytes per pass; the cancel flag is checked before
							// each write, so at most one read chunk is dropped.
							while ((readLen = bis.read(buf)) != -1) {
								if (down_stats == DOWN_CANCEL) {
									down_stats = DOWN_DEFAULT;
									return "download_cancel";
								}
								bos.write(buf, 0, readLen);
								sum = sum + readLen;
								if (myProgressListener != null) {
									// The listener receives the total length (possibly negative)
									// and the bytes written so far. A non-empty return stops the
									// download with "load_error" and leaves the partly written
									// file in place.
									result = myProgressListener.onProgress(
											fileLen, sum);
									// 监听返回非空时中止下载
									if (!TextUtils.isEmpty(result)) {
										return "load_error";
									}
								}
							}
							down_stats = DOWN_DEFAULT;
							// Only the bare file name is returned, relative to
							// FileUtil.getDrawPath().
							result = filename;
						} catch (IOException e) {
							e.printStackTrace();
							down_stats = DOWN_DEFAULT;
							return "download_fail";
						} finally {
							if (bis != null) {
								try {
									bis.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if (bos != null) {
								try {
									bos.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

						}

					} else {
						result = "download_fail";
					}

				} catch (IOException e) {
					result = "download_fail";
					e.printStackTrace();
				}
			}
		}
		down_stats = DOWN_DEFAULT;
		return result;
	}
	
	/**
	 * 获取接口基础url（存储到SharedPreference）
	 * 
	 * @param context
	 */
	public static void getAppUrl(Context context) {
		// The URL is fetched again only when the saved date is empty or differs from
		// DateUtil.getNow(). The date is saved only together with a successful URL, so a failed
		// attempt is retried on the next call.
		String date = SharedPreferenceUtil.readBaseDate();
		// 每天检查一次获取网址
		if (TextUtils.isEmpty(date) || !date.equals(DateUtil.getNow())) {
			boolean isOpenNet = isNetworkConnected(context);
			if (isOpenNet) {
				try {
					DefaultHttpClient httpClient = getHttpClient();
					// Query carries the app version name, a fixed app name, type 1, the system
					// language and the device id.
					String base_url = "http://www.api-host.example/getAppUrl.php?version="
							+ UpdateUtils.getVersionName(context)
							+ "&appname=welvilix"
							+ "&type=1"
							+ "&lang=" + LangUtils.getSysLang()
							+ "&uid=" + AndroidUtil.getUdid(context);
					HttpGet get = new HttpGet(base_url);
					HttpResponse httpResponse = httpClient.execute(get);
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String json = EntityUtils.toString(httpResponse.getEntity());
						try {
							JSONObject obj = new JSONObject(json);
							String status = obj.optString("status");
							// Only status "1" is accepted; any other status leaves the stored URL
							// and date unchanged.
							if ("1".equals(status)) {
								JSONObject object = obj.optJSONObject("msg");
								String base_url_result = object.optString("url");
								SharedPreferenceUtil.editBaseDate(DateUtil.getNow());
								SharedPreferenceUtil.editBaseUrl(base_url_result);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 上传图片
	 * 
	 * @param base64Bitmap
	 * @param ifcontent
	 * 			0|1|2 0代表没有内容，1代表有文字，2代表有乱码
	 * @param content
	 * @return
	 */
	public static String uploadImgData(Context context, String base64Bitmap, String ifcontent, String content, String photo) {
		// Sent by POST because the image data is large.
		Map<String, String> values = new HashMap<String, String>();
		values.put("imgData", BASE64Util.encoded(base64Bitmap));
		values.put("version", UpdateUtils.getVersionName(context));
		values.put("uid", AndroidUtil.getUdid(context));
		values.put("type", "1");
		values.put("lang", LangUtils.getSysLang());
		// The checksum is taken over the string passed in, not over the BASE64Util output sent as
		// imgData.
		values.put("crc", String.valueOf(getCrc32(base64Bitmap)));
		Log.i("test==", "ifcontent:" + ifcontent + ",content:" + content);
		values.put("ifcontent", ifcontent); //0|1|2 0代表没有内容，1代表有文字，2代表有乱码
		values.put("content", content);
		values.put("photo", photo);
		return httpPost(context, "uploadImgData.php", values);
	}
	
	/**
	 * CRC-32 over the string's bytes in the platform default charset; the unsigned 32-bit result
	 * fits in a long from 0 to 4294967295.
	 */
	private static long getCrc32(String base64Bitmap) {
		CRC32 crc32 = new CRC32();
		crc32.update(base64Bitmap.getBytes());
		long crc = crc32.getValue();
		Log.i("test==", "crc:" + crc);
		return crc;
	}
	
	/**
	 * 获取图片
	 * 
	 * @param context
	 * @param act
	 * 			ACT_NEW(=1) 下拉
	 * 			ACT_OLD(=2) 上拉
	 * @param lastid
	 * 			当前id
	 * @return
	 */
	public static String getImgData(Context context, String act, int lastid, String cls) {
		// act and lastid choose the paging direction and starting point; lastupdatetime comes from
		// the saved last refresh.
		Map<String, String> values = new HashMap<String, String>();
		values.put("act", act); // ACT_NEW代表获取新的，ACT_OLD代表获取旧的
		values.put("lastid", String.valueOf(lastid));
		values.put("lang", LangUtils.getSysLang());
		values.put("uid", AndroidUtil.getUdid(context));
		String lastupdatetime = SharedPreferenceUtil.readLastRefresh();
		Log.i("test==", "lastupdatetime:" + lastupdatetime);
		values.put("lastupdatetime", lastupdatetime);
		values.put("class", cls);
		
		values.put("version", UpdateUtils.getVersionName(context));
		values.put("type", "1");
		return httpGet(context, "getImgData.php", values);
	}
	
	/**
	 *	获取图片信息(分享页使用)
	 * 
	 * @param context
	 * @param cls
	 * @return
	 */
	public static String getImgData(Context context, String cls) {
		// Sends only language, device id and class, without paging fields.
		Map<String, String> values = new HashMap<String, String>();
		values.put("lang", LangUtils.getSysLang());
		values.put("uid", AndroidUtil.getUdid(context));
		values.put("class", cls);
		return httpGet(context, "getImgData.php", values);
	}
	
	/**
	 * 获取图片最新的点赞数和评论数
	 * 
	 * @param context
	 * @param mykeys
	 * 			格式: 11|12|13|14（用mykey表示）
	 * @return
	 */
	public static String updateImgData(Context context, String mykeys) {
		// mykeys is a pipe-joined id list; httpGet URL-encodes it, so "11|12" goes out as
		// "11%7C12".
		Map<String, String> values = new HashMap<String, String>();
		values.put("lang", LangUtils.getSysLang());
		values.put("uid", AndroidUtil.getUdid(context));
		values.put("mykeys", mykeys);
		Log.d("demo1", "mykeys:" + mykeys);
		return httpGet(context, "updateImgData.php", values);
	}
	
	/**
	 * 喜欢/不喜欢 图片
	 * @param context
	 * @param mykey
	 * 			图片的唯一id
	 * @param like
	 * 			LIKE=1 喜欢, UNLIKE=-1 不喜欢
	 * @return
	 */
	public static String likeImg(Context context, int mykey, String like) {
		// mykey goes out as its decimal string.
		Map<String, String> values = new HashMap<String, String>();
		values.put("mykey", String.valueOf(mykey));
		values.put("like", like); // LIKE 喜欢, UNLIKE 不喜欢
		values.put("uid", AndroidUtil.getUdid(context));
		return httpGet(context, "likeImg.php", values);
	}
	
	/**
	 * 添加评论
	 * 
	 * @param context
	 * @param mykey
	 * 			图片id
	 * @param content
	 * 			评论内容
	 * @return
	 */
	public static String commentImg(Context context, String mykey, String content) {
		// Uses POST so the comment text travels in the form body rather than the URL.
		Map<String, String> values = new HashMap<String, String>();
		values.put("mykey", mykey);
		values.put("content", content);
		values.put("uid", AndroidUtil.getUdid(context));
		return httpPost(context, "commentImg.php", values);
	}
	
	/**
	 * 获取评论
	 * 
	 * @param context
	 * @param mykey
	 * 			图片id
	 * @param act
	 * 			ACT_OLD=2(上拉加载)<br/>ACT_NEW=1(下拉刷新)
	 * @return
	 */
	public static String getCommentImg(Context context, String mykey, String act, String lastcommentid) {
		Map<String, String> values = new HashMap<String, String>();
		values.put("uid", AndroidUtil.getUdid(context));
		values.put("mykey", mykey);
		values.put("act", act); // ACT_OLD（上拉加载），ACT_NEW（下拉刷新）
		values.put("lastcommentid", lastcommentid); // 该条评论对应的id
		// The last update time is stored per image key, so each image's comment list pages
		// independently.
		String commentlastupdatetime = SharedPreferenceUtil.readCommentlastupdatetime(mykey); 	
		values.put("commentlastupdatetime", commentlastupdatetime); // 最后修改时间
		return httpGet(context, "getCommentsImg.php", values);
	}
	
	
	
	/**
	 * 对评论进行点赞或者取消
	 * 
	 * @param context
	 * @param commentid
	 * 			评论id
	 * @param like
	 * 			LIKE=1 点赞, UNLIKE=-1 取消点赞
	 * @param mykey
	 * 			图片的id
	 * @return
	 */
	public static String likeCommentImg(Context context, String commentid, String like, String mykey) {
		// Sends the image key, the like value, the comment id and the device id as GET parameters.
		Map<String, String> values = new HashMap<String, String>();
		values.put("mykey", mykey);
		values.put("like", like); // LIKE 点赞, UNLIKE 取消点赞
		values.put("commentid", commentid);
		values.put("uid", AndroidUtil.getUdid(context));
		return httpGet(context, "likeCommentImg.php", values);
	}
	
	/**
	 * 请求举报评论
	 * 
	 * @param context
	 * @param id
	 * @param content
	 * @param cls
	 * @return
	 */
	public static String reportCommentImg(Context context, String id, String content, String cls) {
		// Sends the comment id, the report text, the class and the device id as GET parameters.
		Map<String, String> values = new HashMap<String, String>();
		values.put("id", id); // 评论的id
		values.put("content", content);
		values.put("cls", cls);
		values.put("uid", AndroidUtil.getUdid(context));
		return httpGet(context, "reportCommentImg.php", values);
	}

	/**
	 * The httpGet result is discarded, so callers learn nothing about success.
	 */
	public static void deleteImgData(Context context, int mykey) {
		Map<String, String> values = new HashMap<String, String>();
		values.put("mykey", String.valueOf(mykey));
		values.put("uid", AndroidUtil.getUdid(context));
		httpGet(context, "deleteImgData.php", values);
	}
	
	/**
	 * http get
	 * 
	 * @param context
	 * @param method
	 * @param values
	 * @return
	 */
	public static String httpGet(Context context, String method, Map<String, String> values){
		// Returns null when offline, when no base URL is stored, on a non-200 status or on an IO
		// error; otherwise the body.
		String result = null;
		
		boolean isOpenNet = isNetworkConnected(context);
		if (!isOpenNet)
			return null;
		
		// Refreshing the base URL first can add one extra blocking request before the real one.
		getAppUrl(context);
		
		String base_url = SharedPreferenceUtil.readBaseUrl();
		
		if (TextUtils.isEmpty(base_url))
			return null;
		
		String param = "";
		// Builds the query in HashMap iteration order; e.g. {mykey=5, uid=ab} gives
		// "&mykey=5&uid=ab", which becomes "?mykey=5&uid=ab". A null value is sent as the text
		// "null".
		if(values != null){
			Set<String> keys = values.keySet();
    		for(String key : keys){
    			String value = values.get(key);
    			try {
    				// On an encoding failure the raw value is appended unencoded.
    				value = URLEncoder.encode(String.valueOf(value), "UTF-8");
    			} catch (UnsupportedEncodingException e) {
    				e.printStackTrace();
    			}
    			param = param + "&" + key + "=" + value;
    		}
		}
		if (!TextUtils.isEmpty(param))
			param = "?" + param.substring(1);
		// No separator is inserted, so the stored base must already end where the method name
		// should follow.
		String url = base_url + method + param;
		Log.i("demo1", "url:" + url);
		
		try {
        	DefaultHttpClient httpClient = getHttpClient();
        	// Overrides the 10-second timeouts from getHttpClient with 5 seconds for these calls.
        	httpClient.getParams().setParameter("http.connection.timeout", 5000);
            httpClient.getParams().setParameter("http.socket.timeout", 5000);
        	HttpGet get = new HttpGet(url);
        	HttpResponse httpResponse = httpClient.execute(get);
		    if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
		    	result = EntityUtils.toString(httpResponse.getEntity());
		    }
		} catch (IOException e) {
			e.printStackTrace();
		}
        return result;
	}
	
	/**
	 * http post
	 * 
	 * @param context
	 * @param method
	 * @param values
	 * @return
	 */
	public static String httpPost(Context context, String method, Map<String, String> values){
		// Same null-return rules as httpGet, with values sent as a UTF-8 form body. An encoding
		// failure is an IOException, so it also yields null.
		String result = null;
		
		boolean isOpenNet = isNetworkConnected(context);
		if (!isOpenNet)
			return null;
		
		getAppUrl(context);
		
		String base_url = SharedPreferenceUtil.readBaseUrl();
		
		if (TextUtils.isEmpty(base_url))
			return null;
		
        try {
        	DefaultHttpClient httpClient = getHttpClient();
        	httpClient.getParams().setParameter("http.connection.timeout", 5000);
            httpClient.getParams().setParameter("http.socket.timeout", 5000);
        	HttpPost request = new HttpPost(base_url + method);
			HttpResponse httpResponse = null;
			if(values != null && !values.isEmpty()){
    			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
    			Set<String> keys = values.keySet();
    			for(String key : keys){
    				pairs.add(new BasicNameValuePair(key, values.get(key)));
    			}
    			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, HTTP.UTF_8);
    			request.setEntity(entity);
    		}
			httpResponse = httpClient.execute(request);
		    if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
		    	result = EntityUtils.toString(httpResponse.getEntity());
		    }
		} catch (IOException e) {
			e.printStackTrace();
		}
        return result;
	}
}
