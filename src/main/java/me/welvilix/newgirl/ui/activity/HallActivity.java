/*
 * Hosts a three-page pager of hall, hot and collection fragments whose tab headers highlight the
 * selected page, and imports a shared drawing from pasted text. Tab clicks move the pager, and
 * onPageSelected recolours the headers and shows or hides the refresh and delete controls.
 * importGirl, reached through the WelvilixImport callback given to HistoryDialogMgr, decodes
 * BASE64 text into a CopyModel, renders it to a bitmap and saves it as a timestamped jpg.
 * DrawHandler then stores the record and refreshes the collection page. The model and bitmap sit
 * in fields between the import call and the handler message, so one import must finish before the
 * next starts.
 */
package me.welvilix.newgirl.ui.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.welvilix.newgirl.R;
import me.welvilix.newgirl.bean.CopyModel;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.ui.adapter.HallFragment;
import me.welvilix.newgirl.ui.adapter.HallPagerAdapter;
import me.welvilix.newgirl.ui.adapter.HotFragment;
import me.welvilix.newgirl.ui.drawmodel.PaoModel;
import me.welvilix.newgirl.ui.util.BitmapUtil;
import me.welvilix.newgirl.ui.widget.LoadingAniView;
import me.welvilix.newgirl.util.BASE64Util;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.ImportUtil;
import me.welvilix.newgirl.util.ToastUtil;

/**
 * @desc   画室界面：大厅+热点+我的收藏
 */
public class HallActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener,
		HistoryDialogMgr.WelvilixImport {
	private HallActivity mContext;
	/**
	 * Built with this activity as its import callback, which is how importGirl gets called.
	 */
	private HistoryDialogMgr dlgMgr;

	private FragmentManager fMgr;
	private ViewPager hPager;
	private HallPagerAdapter adapter;

	private TextView tv_hall;
	private ImageView iv_hall;
	private TextView tv_hot;
	private ImageView iv_hot;
	private TextView tv_mine;
	private ImageView iv_mine;
	private TextView tv_del; // 删除

	private TextView tv_refresh; // 重新加载所有目录
	private View hallView;
	private View hotView;
	private View mineView;

	// 黏贴板代码所绘制的界面
	private RelativeLayout loadingBg;
	private RelativeLayout loadingLayout;

	private boolean isImport = false;
	private WelvilixDBMgr dbMgr;
	/**
	 * Import result shared with DrawHandler: cm supplies the style and bubble data for the
	 * database row, and bmTmp is recycled once the save reports success.
	 */
	private CopyModel cm;
	private Bitmap bmTmp;

	@Override
	protected void onCreate(Bundle saveBundle) {
		// Passing null instead of saveBundle keeps FragmentActivity from restoring saved fragment
		// state, so the adapter builds its pages fresh.
		super.onCreate(null);
		mContext = HallActivity.this;
		dlgMgr = new HistoryDialogMgr(mContext, this);

		fMgr = getSupportFragmentManager();
		// Opened here and closed in onDestroy; shared with the pager adapter and with DrawHandler
		// for saving imports.
		dbMgr = new WelvilixDBMgr(mContext);
		setContentView(R.layout.activity_hall);

		hPager = (ViewPager) findViewById(R.id.hall_pager);

		tv_hall = (TextView) findViewById(R.id.tv_hall);
		iv_hall = (ImageView) findViewById(R.id.iv_hall);

		tv_hot = (TextView) findViewById(R.id.tv_hot);
		iv_hot = (ImageView) findViewById(R.id.iv_hot);

		tv_mine = (TextView) findViewById(R.id.tv_mine);
		iv_mine = (ImageView) findViewById(R.id.iv_mine);

		tv_del = (TextView) findViewById(R.id.tv_del);
		tv_refresh = (TextView) findViewById(R.id.tv_refresh);
		
		hallView = findViewById(R.id.layout_hall);
		hotView = findViewById(R.id.layout_hot);
		mineView = findViewById(R.id.layout_mine);
		
		loadingBg = (RelativeLayout) findViewById(R.id.loading_bg);
		loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
		
		// set Listener
		hallView.setOnClickListener(this);
		hotView.setOnClickListener(this);
		mineView.setOnClickListener(this);
		tv_refresh.setOnClickListener(this);
		findViewById(R.id.title_btn_back).setOnClickListener(this);
		hPager.setOnPageChangeListener(this);

		// fragment of adapter
		adapter = new HallPagerAdapter(fMgr, mContext, dbMgr);
		hPager.setAdapter(adapter);
		
		// 初始化自定义导入（黏贴版） 
		isImport = false;
	}
	
	@Override
	protected void onDestroy() {
		dbMgr.close();
		super.onDestroy();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		Log.i("demo==", "arg0:" + position);
		if(position == 0){
			tv_hall.setTextColor(getResources().getColor(R.color.text_red));
			iv_hall.setVisibility(View.VISIBLE);

			tv_refresh.setVisibility(View.VISIBLE);

			tv_mine.setTextColor(getResources().getColor(R.color.main_text_gray));
			iv_mine.setVisibility(View.INVISIBLE);

			tv_hot.setTextColor(getResources().getColor(R.color.main_text_gray));
			iv_hot.setVisibility(View.INVISIBLE);

			// Clearing the delete listener here means delete clicks reach onClick only after the
			// collection page is selected.
			tv_del.setOnClickListener(null);
			tv_del.setVisibility(View.GONE);
		}
		else if(position == 1){
			tv_hot.setTextColor(getResources().getColor(R.color.text_red));
			iv_hot.setVisibility(View.VISIBLE);

			tv_refresh.setVisibility(View.VISIBLE);

			tv_hall.setTextColor(getResources().getColor(R.color.main_text_gray));
			iv_hall.setVisibility(View.INVISIBLE);

			tv_mine.setTextColor(getResources().getColor(R.color.main_text_gray));
			iv_mine.setVisibility(View.INVISIBLE);  

			tv_del.setOnClickListener(null);
			tv_del.setVisibility(View.GONE);
		}
		else{
			tv_hall.setTextColor(getResources().getColor(R.color.main_text_gray));
			iv_hall.setVisibility(View.INVISIBLE);

			tv_hot.setTextColor(getResources().getColor(R.color.main_text_gray));
			iv_hot.setVisibility(View.INVISIBLE);

			tv_refresh.setVisibility(View.GONE);

			tv_mine.setTextColor(getResources().getColor(R.color.text_red));
			iv_mine.setVisibility(View.VISIBLE);

			tv_del.setVisibility(View.GONE);
			tv_del.setTag(false);
			tv_del.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.title_btn_back){ // 返回按钮
			finish();
		}
		else if(v.getId() == R.id.tv_del){
			
		}
		else if(v.getId() == R.id.layout_hall){ // "画士馆"
			hPager.setCurrentItem(0);
		}
		else if(v.getId() == R.id.layout_mine){ // "珍藏版"
			hPager.setCurrentItem(2);
		}
		else if(v.getId() == R.id.tv_refresh){ //重新刷新数据
			// Only the visible page is refreshed, and only when the adapter's item has the
			// expected fragment type; page 2 is never refreshed.
			int cur = hPager.getCurrentItem();
			if(cur == 0){ // 刷新---大厅
				Fragment f = adapter.getItem(cur);
				if(f instanceof HallFragment){
					HallFragment fragment = (HallFragment) f;
					fragment.refresh();
				}
			}
			else if(cur == 1){ // 刷新---热点
				Fragment f = adapter.getItem(cur);
				if(f instanceof HotFragment){
					HotFragment fragment = (HotFragment) f;
					fragment.refresh();
				}
			}
			// 珍藏版不刷新
		}
		else if(v.getId() == R.id.layout_hot){ // "常用版"
			hPager.setCurrentItem(1);
		}
	}
	
	/**
	 * With show true, clears the host and adds a new animation sized to the host's current width
	 * and height; with false, clears it, hides the backdrop and resets isImport.
	 */
	private void showLoading(boolean show){
		if(show){ // show loading
			loadingLayout.removeAllViews();
			loadingBg.setVisibility(View.VISIBLE);
			LoadingAniView aniview = new LoadingAniView(this, loadingLayout.getWidth(), loadingLayout.getHeight());
			loadingLayout.addView(aniview);
			aniview.startAni();
		}else{
			loadingLayout.removeAllViews();
			loadingBg.setVisibility(View.GONE);
			isImport = false;
		}
	}
	
	@Override
	public void importGirl(String str) { // 粘贴板导入
		cm = null;
		try {
			String js = BASE64Util.decode(str);
			Log.i("test==", "importGirl js:" + js);
			cm = ImportUtil.json2cModel(js);

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cm == null){
			showLoading(false);
			ToastUtil.showToast(mContext, R.string.paste_error);
		}
		else {
			bmTmp = BitmapUtil.buildPic(cm, getAssets());
			if (bmTmp != null) {
				// The pattern gives names like WelviLix_ plus eight date digits, an underscore and
				// six time digits, then .jpg; two imports within the same second get the same
				// name.
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");// 设置日期格式
				String path = FileUtil.getDrawPath();
				BitmapUtil.saveImage(mContext, bmTmp, path, "WelviLix_"
						+ df.format(new Date()) + ".jpg", new DrawHandler());
			} else {
				showLoading(false);
				Toast.makeText(HallActivity.this, R.string.paste_error,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * @desc  处理保存图片后 存入数据库并刷新珍藏版
	 *
	 */
	@SuppressLint("HandlerLeak")
	class DrawHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// save image success
			case 999:
				if (bmTmp != null) {
					bmTmp.recycle();
					bmTmp = null;
				}
				String thumb = (String) msg.obj;
				String resStyle = "";
				// Style 0 maps to res_style_dy and any other value to res_style_jxd.
				if (cm.style == 0){
					resStyle = "res_style_dy";
				}else{
					resStyle = "res_style_jxd";			
				}
				PaoModel pao = null;
				// A bubble model is converted and flagged only when present; otherwise pao stays
				// null for the database call.
				if(cm.pModel != null){
					pao = ImportUtil.copyPop2pao(cm.pModel, mContext);
					pao.hasPao = true;
				}
				
				dbMgr.saveCopyModel(mContext, resStyle, cm, pao, thumb); // 保存在数据库
				adapter.refreshMine(); //刷新珍藏版 

				showLoading(false);
			}
			super.handleMessage(msg);
		}
	}
}
