/*
 * Fetches a URL from a fixed endpoint in the background and hands it to the caller's Handler as
 * Message.obj.
 */
package me.welvilix.newgirl.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import me.welvilix.newgirl.util.NetworkUtil;

public class GetUrlTask extends AsyncTask<Void, Integer, String> {
	private Context mContext;
	private Handler mHandler;

	public GetUrlTask(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	private void sendResult(String path) {
		Message msg = new Message();
		msg.obj = path;
		mHandler.sendMessage(msg);
	}

	@Override
	protected String doInBackground(Void... params) {
		String url = "http://www.app-host.example/geturl.php";
		return NetworkUtil.getUrl(url, mContext);
	}

	@Override
	protected void onPostExecute(String result) {
		// When there is no network or the request fails, no message is sent, so the handler never
		// learns of the failure.
		if ("network_no".equals(result) || "request_fail".equals(result)) {
			return;
		} else {
			sendResult(result);
			Log.i("devtag", "urlPath:" + result);
		}
	}
}
