/*
 * Loads drawing resources off the main thread and reports completion through a Handler. resInit
 * creates the handler and starts a worker that calls DrawResourceMgr.initResource, optionally
 * sleeps so loading lasts at least LOADING_TIME, then posts RES_DONE, which the handler turns into
 * onResInitDone.
 */
package me.welvilix.newgirl.ui.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.Date;

import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.mgr.DrawResourceMgr;

/** 素材初始化 */
public class ResInitUtil {

	private static final long LOADING_TIME = 1500L;

	private static final int RES_DONE = -99;

	public void resInit(ResInitListener listener, boolean needLoading, boolean isNew) {
		// The handler is made before the thread starts because run() posts to it; it binds to the
		// calling thread's Looper, so resInit must run on a thread that has one, such as the UI
		// thread.
		resHandler = new ResInitHandler(listener);
		new ResInitThread(listener, needLoading, isNew).start();

	}

	private Handler resHandler;

	private class ResInitThread extends Thread {

		private boolean needLoading;
		private boolean isNew;

		public ResInitThread(ResInitListener listener, boolean needLoading, boolean isNew) {
			this.needLoading = needLoading;
			this.isNew = isNew;
		}

		@Override
		public void run() {
			long timeStart = new Date().getTime();
			DrawResourceMgr.initResource(MyApp.app());

			long timeDiff = new Date().getTime() - timeStart;
			// Example: loading took 400 ms, leftTime is 1100 and the thread sleeps 1100 ms when
			// needLoading; at 2000 ms leftTime is negative and there is no sleep.
			long leftTime = LOADING_TIME - timeDiff;
			// 保证加载界面至少显示LOADING_TIME
			if (this.needLoading && leftTime > 0) {
				try {
					sleep(leftTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Delivered on the handler's Looper thread, so the listener is called there and not on
			// this worker.
			resHandler.sendEmptyMessage(RES_DONE);
			super.run();
		}

	}

	@SuppressLint("HandlerLeak")
	private static class ResInitHandler extends Handler {

		private ResInitListener listener;

		public ResInitHandler(ResInitListener listener) {
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RES_DONE:
				listener.onResInitDone();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}

	}

	/**
	 * 初始化完成监听
	 * 
	 */
	public interface ResInitListener {
		void onResInitDone();
	}

	/**
	 * 遍历删除文件夹
	 * 
	 * @param directory
	 */
	private static void deleteFilesByDirectory(File directory) {
		// Subdirectories are emptied recursively before item.delete(), since a directory that
		// still holds files is not removed.
		if (directory != null && directory.exists() && directory.isDirectory()) {
			for (File item : directory.listFiles()) {
				if (item.isDirectory()) {
					deleteFilesByDirectory(item);
				}
				item.delete();
			}
		}
	}

}
