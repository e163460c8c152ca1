/*
 * Shows a dialog that checks every drawing resource against the app's assets and the image
 * loader's cache, requests whatever is missing, then swaps in refreshed resource lists. showCache
 * builds a CacheDialog, whose onCreate shows either an error message or a start prompt, depending
 * on connectivity and on whether the loader has a server address. Pressing start runs CacheTask on
 * a background thread. It walks the groups from DrawResourceMgr.doForCache, sends check and
 * download progress back through publishProgress, and ends by replacing res1.json and res2.json
 * with their .djt copies and reloading resources. Dismissing sets a quit flag that the task polls
 * after each item so it can stop early.
 */
package me.welvilix.newgirl.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.welvilix.newgirl.MyConstants;
import me.welvilix.newgirl.R;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.mgr.DrawResourceMgr.Item;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.rescache.ImageLoader;

/**
 * @desc   Dialog管理类  管理产生的Dialog
 */
@SuppressWarnings("deprecation")
public class GuideDialogMgr {
	private Context context;
	/**
	 * Holds the most recently shown dialog; each showCache call replaces it with a new instance.
	 */
	private Dialog dialogCopy;

	public GuideDialogMgr(Context context) {
		this.context = context;
	}
	
	/**
	 * Each call creates and shows a fresh CacheDialog, so the layout setup and network check in
	 * onCreate run again every time.
	 */
	public void showCache() {
		dialogCopy = new CacheDialog(context);
		dialogCopy.show();
	}

	/**
	 * Returns true only when a context is given, an active network exists and it reports
	 * available; a null context or no active network gives false.
	 */
	public boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}
	
	/**
	 * @desc  提示对话框  -- 缓存 所有的绘图
	 *
	 */
	public class CacheDialog extends Dialog implements android.view.View.OnClickListener {
		/**
		 * Written by dismiss on the UI thread and read by CacheTask on its background thread after
		 * each item; once true, the task returns early, skipping the json swap and resource
		 * reload.
		 */
		private boolean quit = false;
		private ProgressBar pBar;
		private TextView tv_up;
		private TextView tv_down;
		private TextView tv_done;
		/**
		 * Progress captions loaded once in the constructor; each Now caption is prefixed to a
		 * count such as 3/12.
		 */
		private String strCheck;
		private String strCheckNow;
		private String strLoad;
		private String strLoadNow;

		private View tipLayout;
		private View loadLayout;
		private View proLayout;
		private Button btnStop;
		private Button btnStart;
		private Button btnCancel;
		
		/**
		 * Supplies the server address, tells whether a file for a URL already exists, and fetches
		 * files through getSrcPath.
		 */
		private ImageLoader iLoader;
		private AssetManager aMgr;
		
		private ImageView dialog_close;
		private View dialog;

		public CacheDialog(Context context) {
			super(context, R.style.MyDialog);
			iLoader = new ImageLoader(context);
			aMgr = context.getAssets();
			Resources res = context.getResources();
			initString(res);
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.dialog_cache_all);
			
			btnStop = (Button) findViewById(R.id.btn_stop); 
			pBar = (ProgressBar) findViewById(R.id.pb_progress);
			tv_up = (TextView) findViewById(R.id.tv_p_up);
			tv_down = (TextView) findViewById(R.id.tv_p_down);
			
			tipLayout = findViewById(R.id.layout_tip);
			loadLayout = findViewById(R.id.layout_download);
			btnStart = (Button) findViewById(R.id.btn_start);
			btnCancel = (Button) findViewById(R.id.btn_cancel);
			dialog_close = (ImageView) findViewById(R.id.dialog_close);
			tv_done = (TextView) findViewById(R.id.tv_d_done);
			proLayout = findViewById(R.id.layout_pro);
			dialog = findViewById(R.id.lay_dialog);

			//click event
			btnStop.setOnClickListener(this);
			btnStart.setOnClickListener(this);
			btnCancel.setOnClickListener(this);
			dialog_close.setOnClickListener(this);
			dialog.setOnClickListener(this);
			
			// Three start states: with no network, or with a network but no server address, the
			// download panel shows an error text and the stop button reads OK; otherwise the start
			// and cancel prompt is shown.
			if(isNetworkConnected(context)){
				// Every download URL is the server address plus a file name, so with an empty
				// address the download is not offered.
				if(TextUtils.isEmpty(iLoader.getServerUrl())){
					tipLayout.setVisibility(View.INVISIBLE);
					loadLayout.setVisibility(View.VISIBLE);
					proLayout.setVisibility(View.INVISIBLE);
					tv_done.setVisibility(View.VISIBLE);
					tv_done.setText(R.string.download_tip_error1);
					tv_done.setGravity(Gravity.CENTER);
					btnStop.setText(R.string.download_ok);
				}
				else{
					tipLayout.setVisibility(View.VISIBLE);
					loadLayout.setVisibility(View.INVISIBLE);
				}
			}
			else{
				tipLayout.setVisibility(View.INVISIBLE);
				loadLayout.setVisibility(View.VISIBLE);
				proLayout.setVisibility(View.INVISIBLE);
				tv_done.setVisibility(View.VISIBLE);
				tv_done.setText(R.string.download_tip_error);
				tv_done.setGravity(Gravity.CENTER);
				btnStop.setText(R.string.download_ok);
			}
		}
		
		private void initString(Resources res) {
			strCheck = res.getString(R.string.download_check);
			strCheckNow = res.getString(R.string.download_check_now);
			strLoad = res.getString(R.string.download_load);
			strLoadNow = res.getString(R.string.download_load_now);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_start:  // 下载
				tipLayout.setVisibility(View.INVISIBLE);
				loadLayout.setVisibility(View.VISIBLE);
				new CacheTask().execute();
				break;
			case R.id.btn_cancel:  // 取消 成功 dismiss
			case R.id.btn_stop: // 结束
			case R.id.dialog_close: //关闭
				dismiss(); // 停止操作 直接关闭Dialog
				break;
			case R.id.lay_dialog:
				break;
			default:
				break;
			}
		}
		
		@Override
		public void dismiss() {
			quit = true;
			super.dismiss();
		}
		
		/**
		 * @desc  缓存数据
		 *
		 */
		class CacheTask extends AsyncTask<String, Integer, String> {
			/**
			 * loadCount and resCount are written in the background and read in onProgressUpdate as
			 * the bar totals; thumbReady and resReady count items whose asset check passed or
			 * whose name was empty.
			 */
			int loadCount = 0;
			int resCount = 0;
			int thumbReady = 0;
			int resReady = 0;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(String... params) {
				List<GroupModel> resList = DrawResourceMgr.doForCache(context);
				List<Item> downList = new ArrayList<DrawResourceMgr.Item>();

				int resId = 0; // 全部进行检查进度条
				int downId = 0; // 需要下载的内容的进度条
				// The check total is read after doForCache runs, so it reflects that call; e.g.
				// item 50 of a res_count of 200 shows 25 percent.
				resCount = DrawResourceMgr.res_count;  // 总体需要检查的数量
				
				// Check phase: each item is counted for the bar first, then its thumbnail and
				// resource are each marked for download when the asset check fails, the name is
				// non-empty and the loader has no file for that URL.
				for(GroupModel group: resList){
					for(Item i: group.getResList()){
						publishProgress(MODEL_CHECK_UPDATE, ++resId);
						
						boolean flag = false; // 是否需要下载 Default:No
						String path = i.rid;
						String thumb = i.thumb;
						
						if(!BitmapUtil.checkThumbByAss(aMgr, thumb) && !TextUtils.isEmpty(thumb)){//缩略图
							// Only the part after the last slash is used, e.g. thumb a/b/c.png
							// gives server address + c.png; with no slash lastIndexOf is -1, so
							// the whole name is kept.
							String url = iLoader.getServerUrl() + thumb.substring(thumb.lastIndexOf("/") + 1);
							if(!iLoader.isExists(url))
								flag = true;
						}
						else
							thumbReady ++;
						
						if(!BitmapUtil.checkResByAss(aMgr, path) && !TextUtils.isEmpty(path)){  // check in sd card
							String url = iLoader.getServerUrl() + path.substring(path.lastIndexOf("/") + 1);
							if(!iLoader.isExists(url))
								flag = true;
						}
						else
							resReady ++;
						
						// An item needing both files is queued once; HAND items are inserted at
						// the front so they download before the rest, each later one going ahead
						// of earlier ones.
						if(flag){
							if(DrawItemType.HAND.equals(group.getType()))
								downList.add(0, i);
							else
								downList.add(i);
						}

						if(quit) // 外部操作停止
							return null;
					}
				}
				
				// loadCount must be set before the first MODEL_LOAD_UPDATE, because
				// onProgressUpdate divides by it only when it is positive.
				loadCount = downList.size();
				if(loadCount > 0){ //需要下载
					publishProgress(MODEL_CHECK_DONE);
					// Download phase: each queued item requests its thumbnail and resource by the
					// same URL rule as the check, then advances the bar by one.
					for(Item item: downList){
						String path = item.rid;
						String thumb = item.thumb;

						if(!TextUtils.isEmpty(thumb)){//缩略图
							String urlT= iLoader.getServerUrl() + thumb.substring(thumb.lastIndexOf("/") + 1);
							iLoader.getSrcPath(urlT);
						}
						if(!TextUtils.isEmpty(path)){ // check in sd card // 所有涂料资源文件
							String urlP = iLoader.getServerUrl() + path.substring(path.lastIndexOf("/") + 1);
							iLoader.getSrcPath(urlP);
						}
						publishProgress(MODEL_LOAD_UPDATE, ++downId);
						
						if(quit)
							return null; // 没有进去json的更新 不刷新Group列表
					}
					// 结束后 刷新列表数据
					File js1 = new File(MyConstants.CACHE_PATH + "res1.json");
					File js2 = new File(MyConstants.CACHE_PATH + "res2.json");
					js1.delete();
					js2.delete();
					File new_js1 = new File(MyConstants.CACHE_PATH + "res1.json" + ".djt");
					File new_js2 = new File(MyConstants.CACHE_PATH + "res2.json" + ".djt");
					new_js1.renameTo(js1);
					new_js2.renameTo(js2);
					DrawResourceMgr.initResource(context);
					// downId here is one past loadCount, but MODEL_LOAD_DONE ignores the second
					// value and only shows the finished text.
					publishProgress(MODEL_LOAD_DONE, ++downId);
				}
				else{ // 显示 暂无更新 
					File js1 = new File(MyConstants.CACHE_PATH + "res1.json");
					File js2 = new File(MyConstants.CACHE_PATH + "res2.json");
					js1.delete();
					js2.delete();
					File new_js1 = new File(MyConstants.CACHE_PATH + "res1.json" + ".djt");
					File new_js2 = new File(MyConstants.CACHE_PATH + "res2.json" + ".djt");
					new_js1.renameTo(js1);
					new_js2.renameTo(js2);
					DrawResourceMgr.initResource(context);
					publishProgress(MODEL_LOAD_NONE);
				}

				return null;
			}

			// Update Count and progress of `ProgressBar`
			private static final int MODEL_LOAD_DONE = 0;
			private static final int MODEL_LOAD_NONE = 1;
			private static final int MODEL_CHECK_UPDATE = 2;
			private static final int MODEL_CHECK_DONE = 3;
			private static final int MODEL_LOAD_UPDATE = 4;
			private static final int MODEL_ERROR = 5;
			@Override
			protected void onProgressUpdate(Integer... values) {
				int model = values[0];
				switch(model){
				case MODEL_LOAD_DONE:
					proLayout.setVisibility(View.INVISIBLE);
					tv_done.setVisibility(View.VISIBLE);
					tv_done.setText(R.string.download_tip2);
					btnStop.setText(R.string.download_ok);
					break;
				case MODEL_LOAD_NONE:
					proLayout.setVisibility(View.INVISIBLE);
					tv_done.setVisibility(View.VISIBLE);
					tv_done.setText(R.string.download_tip_none);
					btnStop.setText(R.string.download_ok);
					break;
				case MODEL_CHECK_UPDATE:
					if(resCount > 0){
						int check = values[1];
						tv_up.setText(strCheck);
						tv_down.setText(strCheckNow + check + "/" +resCount);
						pBar.setProgress(check * 100 / resCount); //设置进度条
					}
					break;
				case MODEL_LOAD_UPDATE:
					if(loadCount > 0){
						int load = values[1];
						tv_up.setText(strLoad);
						tv_down.setText(strLoadNow + load + "/" +loadCount);
						pBar.setProgress(load * 100 / loadCount); //设置进度条
					}
					break;
				case MODEL_CHECK_DONE:
					break;
				case MODEL_ERROR:
					break;
				}
				
				super.onProgressUpdate(values);
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
			}
		}
	}
}
