/*
 * Shows the app-update notification through one lazily created instance that holds the context
 * from MyApp.app(). showUpdateNotify puts the given text into a custom layout, and tapping the
 * notification starts NotifyService with extra "type" set to 2.
 */
package me.welvilix.newgirl.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.NotifyService;
import me.welvilix.newgirl.R;

public class NotifyMgr {
	/**
	 * A fixed id, so each new update notification replaces the previous one instead of stacking.
	 */
	private static final int NOTIFY_UPDATE = 1;
	
	private Context mContext;
	/**
	 * Volatile plus the double check under the class lock makes concurrent first calls create one
	 * instance.
	 */
	private volatile static NotifyMgr instance = null;

	/**
	 * 单例模式
	 */
	public static NotifyMgr getInstance() {
		if (instance == null) {
			synchronized (NotifyMgr.class) {
				if (instance == null) {
					instance = new NotifyMgr();
				}
			}
		}
		return instance;
	}

	// 初始化context
	private NotifyMgr() {
		mContext = MyApp.app();
	}
	
	public void showUpdateNotify(String content) {
		NotificationManager nManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder nBuilder = new Notification.Builder(mContext);

		RemoteViews rm = new RemoteViews(mContext.getPackageName(),
				R.layout.notify_update);
		rm.setTextViewText(R.id.tv_msg, content);
		
		nBuilder.setSmallIcon(R.drawable.ic_launcher);
		nBuilder.setDefaults(Notification.DEFAULT_SOUND);
		nBuilder.setTicker(mContext.getString(R.string.new_version_title));
		// 设置为重要通知
		nBuilder.setPriority(Notification.PRIORITY_MAX);
		nBuilder.setContent(rm);
        Intent it = new Intent(mContext, NotifyService.class);
        it.putExtra("type", 2);
        // Request code 2 with FLAG_UPDATE_CURRENT reuses a matching pending intent and refreshes
        // its extras.
        PendingIntent contentIntent = PendingIntent.getService(mContext, 2, it, PendingIntent.FLAG_UPDATE_CURRENT);
        nBuilder.setContentIntent(contentIntent);

		Notification notification = nBuilder.build();
		// Plain assignment replaces any flags set by the builder; auto-cancel removes the
		// notification once tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		nManager.notify(NOTIFY_UPDATE, notification);
	}
}
