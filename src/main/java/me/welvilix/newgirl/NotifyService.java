/*
 * Runs one update task per start and ends it with stopSelf(startId), so an earlier task finishing
 * does not stop the service while a later start is still pending.
 */
package me.welvilix.newgirl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import me.welvilix.newgirl.util.NotifyMgr;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.util.UpdateUtils;

/**
 * Started by the daily alarm (type 3: check for an update and notify) and by a tap on the update
 * notification (type 2: start the update).
 */
public class NotifyService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A null intent or a missing extra gives 0, which only stops the service.
		int type = intent == null ? 0 : intent.getIntExtra("type", 0);
		if (type == 3) {
			// The update check reports back through this handler; the service stops once its
			// message arrives, whatever its what is.
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == UpdateUtils.VERSION_UPDATE) {
						NotifyMgr.getInstance().showUpdateNotify(msg.getData().getString("info"));
					}
					stopSelf(startId);
				}
			};
			new UpdateUtils(this, handler).checkUpdate(this);
		} else {
			if (type == 2) {
				String version = SharedPreferenceUtil.readWebVersion();
				// Nothing is started unless a web version was stored earlier.
				if (!TextUtils.isEmpty(version)) {
					new UpdateUtils(this).update(this, SharedPreferenceUtil.readWebUrl(), version);
				}
			}
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}
}
