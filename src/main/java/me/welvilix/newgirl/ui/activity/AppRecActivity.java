/*
 * Shows recommended apps fetched from a server chosen by the system language; tapping a row opens
 * that app's download link. onCreate wires the views and starts AppsTask. AppsTask either shows an
 * error text in place of the list, or parses a JSON array into AppInfo objects for AppAdapter. The
 * adapter reuses row views through ViewHolder and loads icons asynchronously with AsyncLoadIcon.
 * It uses the ImageView tag to ignore icon callbacks that arrive after a row has been recycled.
 */
package me.welvilix.newgirl.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.welvilix.newgirl.R;
import me.welvilix.newgirl.bean.AppInfo;
import me.welvilix.newgirl.util.AsyncLoadIcon;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppRecActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private AppAdapter adapter;
	private Context mContext;
	private RelativeLayout layout_state;
	private TextView tv_tip;
	private ListView listview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apps);
		// Inner classes read mContext, so it must be set before AppAdapter is constructed below.
		mContext = this;
		findViewById(R.id.layout_iv).setOnClickListener(this);
		layout_state = (RelativeLayout) findViewById(R.id.layout_state);
		tv_tip = (TextView) findViewById(R.id.tv_tip);
		listview = (ListView) findViewById(R.id.listview);
		// AppAdapter's constructor inflates from mContext, which is why it is created only after
		// mContext is assigned.
		adapter = new AppAdapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
		new AppsTask().execute();
	}

	/**
	 * Every failure path ends here: the loading state and the list are hidden, and only the
	 * message text stays visible.
	 */
	private void setTextViewInfo(int resId) {
		layout_state.setVisibility(View.GONE);
		listview.setVisibility(View.GONE);
		tv_tip.setVisibility(View.VISIBLE);
		tv_tip.setText(resId);
	}

	@Override
	public void onClick(View v) {
		if (R.id.layout_iv == v.getId()) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getItem calls list.get directly, so position must fall within the loaded list.
		AppInfo app = adapter.getItem(position);
		if (app != null) {
			go2Web(app.getApkUrl());
		}
	}

	private void go2Web(String url) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// ACTION_VIEW on the parsed link lets any installed handler open it; if no app can handle
		// the URI, startActivity throws.
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
		startActivity(intent);
	}

	private class AppsTask extends AsyncTask<Void, Integer, String> {

		@Override
		protected String doInBackground(Void... params) {
			boolean isChinese = LangUtils
					.isChinese(LangUtils.getSysLang());
			// The default endpoint is used for non-Chinese system languages; a Chinese system
			// language switches to the recommend endpoint.
			String url = "http://www.app-host.example/getapps.php?lang=0&appid=YOUR_APP_ID&sys=1";
			if (isChinese) {
				url = "http://recommend.app-host.example/getRecommandAPP.php?lang=0&appid=YOUR_APP_ID&sys=1";
			}
			return NetworkUtil.getResultFromNet(url, mContext, null);
		}

		@Override
		protected void onPostExecute(String result) {
			// Empty results and the two sentinel strings are checked first; any other text is
			// parsed as JSON.
			if (TextUtils.isEmpty(result)) {
				setTextViewInfo(R.string.request_error);
			} else if ("network_no".equals(result)) {
				setTextViewInfo(R.string.net_error);
			} else if ("request_fail".equals(result)) {
				setTextViewInfo(R.string.request_error);
			} else {
				try {
					// If the text is not a JSON array, the exception is caught below and shown as
					// a request error.
					JSONArray jsonAry = new JSONArray(result);
					List<AppInfo> list = new ArrayList<AppInfo>();
					for (int i = 0; i < jsonAry.length(); i++) {
						// A non-object element yields null here, so the next call throws and the
						// whole list is replaced by the error text.
						JSONObject jsonObj = jsonAry.optJSONObject(i);
						AppInfo app = new AppInfo();
						// The opt getters return 0 or "" for missing keys, so an incomplete entry
						// still becomes an AppInfo; the keys are used exactly as the server names
						// them.
						app.setId(jsonObj.optInt("ID"));
						app.setName(jsonObj.optString("Name"));
						app.setDesc(jsonObj.optString("Information"));
						app.setApkUrl(jsonObj.optString("DownloadLink"));
						app.setImgUrl(jsonObj.optString("IconImage"));
						app.setOrder(jsonObj.optString("Orde"));
						list.add(app);
					}
					// The data is replaced and the list made visible before notifyDataSetChanged
					// redraws the rows.
					adapter.setData(list);
					layout_state.setVisibility(View.GONE);
					tv_tip.setVisibility(View.GONE);
					listview.setVisibility(View.VISIBLE);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
					setTextViewInfo(R.string.request_error);
				}
			}
		}
	}

	private class AppAdapter extends BaseAdapter {

		private List<AppInfo> list = new ArrayList<AppInfo>();
		private LayoutInflater inflater;
		private AsyncLoadIcon asyncLoadIcon;

		public AppAdapter() {
			inflater = LayoutInflater.from(mContext);
			asyncLoadIcon = AsyncLoadIcon.getInstance();
		}

		/**
		 * The list is cleared first, so repeated calls replace the data instead of appending to
		 * it.
		 */
		public void setData(List<AppInfo> apps) {
			list.clear();
			list.addAll(apps);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public AppInfo getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row is inflated only when there is no view to recycle, and its child lookups
			// are cached in the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_app, parent, false);
				holder = new ViewHolder();
				holder.iv_app_icon = (ImageView) convertView
						.findViewById(R.id.iv_app_icon);
				holder.tv_app_name = (TextView) convertView
						.findViewById(R.id.tv_app_name);
				holder.tv_app_desc = (TextView) convertView
						.findViewById(R.id.tv_app_desc);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			AppInfo app = getItem(position);
			final ImageView icon_final = holder.iv_app_icon;
			// The key is "url:" plus the icon URL, and it is stored as the view's tag so the
			// callback can check whether the row still shows this app.
			final String imgid = "url:" + app.getImgUrl();
			icon_final.setTag(imgid);
			// The drawable returned now is set at once; an icon that arrives later is applied only
			// if the view's tag still equals this key, so a recycled row showing another app keeps
			// its own icon.
			Drawable drawable = asyncLoadIcon.loadDrawable(imgid, new AsyncLoadIcon.ImageCallback() {
				@Override
				public void imageLoad(Drawable image, String imageUrl) {
					if (imageUrl.equals(icon_final.getTag())) {
						icon_final.setBackgroundDrawable(image);
					}
				}
			});
			holder.iv_app_icon.setBackgroundDrawable(drawable);
			holder.tv_app_name.setText(app.getName());
			holder.tv_app_desc.setText(app.getDesc());
			return convertView;
		}

		/**
		 * Holds a row's child views so that recycling skips repeated findViewById calls.
		 */
		class ViewHolder {
			ImageView iv_app_icon;
			TextView tv_app_name;
			TextView tv_app_desc;
		}
	}
}
