/*
 * Shows a cached photo and lets the user preview filters on a downscaled copy. On share, it
 * re-applies the chosen filter to the full-size file before saving it and opening a share screen.
 * Tapping a filter thumbnail records its index, shows a loading overlay and runs the filter on a
 * worker thread. The worker stores the result in a field and posts a message, and the handler on
 * the main thread then shows the result and hides the overlay. The share path works the same way
 * but reloads the source from disk, because the decoded original is recycled as soon as the
 * smaller copies are made. Both workers read the shared tmpFilter field, so the last tapped filter
 * decides what the saved image gets.
 */
package me.welvilix.newgirl.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.welvilix.newgirl.R;
import me.welvilix.newgirl.mgr.FilterMgr;
import me.welvilix.newgirl.ui.adapter.FilterAdapter;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.ui.widget.LoadingAniView;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.LangUtils;

public class ImageFilterActivity extends Activity implements FilterAdapter.FilterClick {
	private Context mContext;

	private ImageView ivSrc;

	private Bitmap bmSrc;

	/**
	 * Eighth-size copy that the filter adapter uses to render its thumbnails.
	 */
	private Bitmap bmThumb;

	/**
	 * Filtered preview; written by ChangeThread and read on the main thread after CHANGE_SHOW_DONE
	 * arrives.
	 */
	private Bitmap bmChange;

	/**
	 * Half-size copy shown on screen and used as the input for every preview filter.
	 */
	private Bitmap bmShow;

	private ViewPager filterPager;

	private Handler handler;

	private RelativeLayout loadingLayout;

	private RelativeLayout loadingBg;

	private TextView tv_tip;

	/**
	 * Index of the last tapped filter, read by both worker threads; before any tap it is 0, so
	 * sharing then passes index 0 to FilterMgr.applyStyle.
	 */
	private int tmpFilter;

	private UMSocialService mController;

	public static final String FILTER_BITMAP = "filter_bitmap";

	/**
	 * Message codes posted by the two worker threads to ChangeHandler.
	 */
	public static final int CHANGE_SHOW_DONE = 0;

	public static final int CHANGE_SRC_DONE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter);

		mContext = this;
		handler = new ChangeHandler();
		initView();
		mController = UMServiceFactory.getUMSocialService("me.welvilix.mygirl", RequestType.SOCIAL);
	}

	@Override
	protected void onStop() {
		// Finishing on stop means that leaving the screen, including opening the share screen,
		// ends this activity instead of leaving it in the back stack.
		finish();
		super.onStop();
	}

	private void initView() {
		ivSrc = (ImageView) findViewById(R.id.iv_src);
		filterPager = (ViewPager) findViewById(R.id.filter_bottom);
		loadingBg = (RelativeLayout) findViewById(R.id.loading_bg);
		tv_tip = (TextView) findViewById(R.id.tv_tip);
		loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);

		String srcPath = mContext.getCacheDir().getAbsolutePath() + "/" + "tmp_bitmap.jpg";
		bmSrc = BitmapFactory.decodeFile(srcPath);
		// Example: a 2000x1500 source gives a 1000x750 preview and a 250x187 thumbnail, because
		// integer division truncates.
		bmShow = BitmapUtil.resizedBitmap(bmSrc, bmSrc.getWidth() / 2, bmSrc.getHeight() / 2);
		bmThumb = BitmapUtil.resizedBitmap(bmSrc, bmSrc.getWidth() / 8, bmSrc.getHeight() / 8);
		ivSrc.setImageBitmap(bmShow);
		// The full-size original is freed here, so ChangeSrcThread must decode the file again
		// before sharing.
		bmSrc.recycle();
		bmSrc = null;
	}

	public void onClickEvent(View view) {
		switch (view.getId()) {
		case R.id.title_btn_back:
			finish();
			break;
		case R.id.title_btn_share:
			showLoading(true, R.string.draw_saving_tx);
			new ChangeSrcThread().start();
			break;
		default:
			break;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The filter adapter is rebuilt each time focus returns; it waits until now because the
		// pager's width is only known after layout.
		if (hasFocus)
			showFilters();
		super.onWindowFocusChanged(hasFocus);
	}

	private void showFilters() {
		// Each thumbnail cell gets a fifth of the pager's width; for example, a 1080 px pager
		// gives 216 px cells.
		int width = filterPager.getWidth() / 5;
		FilterAdapter fAdapter = new FilterAdapter(mContext, bmThumb, width, this);
		filterPager.setAdapter(fAdapter);
	}

	@SuppressLint("SimpleDateFormat")
	private void share() {
		// The saved file name carries a timestamp down to the second.
		DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String path = FileUtil.getDrawPath();
		String imgPath = BitmapUtil.saveImage(mContext, bmSrc, path,
				"WelviLix_" + format.format(new Date()) + ".jpg", null);

		// Picks between the two share screens by the system language; both receive the same
		// caption and saved image path.
		if (LangUtils.isChinese(LangUtils.getSysLang())) {
			Intent intent = new Intent(this, CnShareActivity.class);
			intent.putExtra("content", getString(R.string.share_txt_title));
			intent.putExtra("imgPath", imgPath);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, ShareActivity.class);
			intent.putExtra("content", getString(R.string.share_txt_title));
			intent.putExtra("imgPath", imgPath);
			startActivity(intent);
		}
	}

	/**
	 * The animation is sized from the loading layout's current dimensions; removeAllViews first
	 * drops any earlier animation so only one runs.
	 */
	private void showLoading(boolean flag, int resId) {
		if (flag) {
			loadingLayout.removeAllViews();
			loadingBg.setVisibility(View.VISIBLE);
			tv_tip.setText(resId);
			LoadingAniView aniview = new LoadingAniView(mContext, loadingLayout.getWidth(),
					loadingLayout.getHeight());
			loadingLayout.addView(aniview);
			aniview.startAni();
		} else {
			loadingLayout.removeAllViews();
			loadingBg.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void filterClick(int index) {
		tmpFilter = index;
		showLoading(true, R.string.draw_loading_tx);
		new ChangeThread().start();
	}

	@SuppressLint("HandlerLeak")
	class ChangeHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHANGE_SHOW_DONE:
				// Runs on the main thread, because the handler is created in onCreate, so the
				// views can be updated here.
				ivSrc.setImageBitmap(bmChange);
				showLoading(false, 0);
				break;
			case CHANGE_SRC_DONE:
				share();
				showLoading(false, 0);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	}

	class ChangeSrcThread extends Thread {

		@Override
		public void run() {
			String srcPath = mContext.getCacheDir().getAbsolutePath() + "/" + "tmp_bitmap.jpg";
			// Decodes the file again because the original was recycled in initView; the filter is
			// then applied at full size for the saved image.
			bmSrc = BitmapFactory.decodeFile(srcPath);

			bmSrc = FilterMgr.applyStyle(tmpFilter, bmSrc);
			handler.sendEmptyMessage(CHANGE_SRC_DONE);
			super.run();
		}

	}

	class ChangeThread extends Thread {

		@Override
		public void run() {
			// Filters the half-size preview, not the original, which keeps previews cheaper than
			// the final save.
			bmChange = FilterMgr.applyStyle(tmpFilter, bmShow);
			handler.sendEmptyMessage(CHANGE_SHOW_DONE);
			super.run();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result to the social sharing service's sign-on handler for that request code,
		// if one is registered.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
