/*
 * Shows one material group as a grid of thumbnails on a pager page and reports taps back to a
 * caller. The fragment is built with a GroupModel and an OnResClickListener. onCreateView wraps
 * the group's item list in ResGridAdapter, so the grid reads that list and shows its changes after
 * gridNotify or gridCheck. Clicks and long clicks go to the listener, and the grid redraws only
 * when the listener returns true. Each cell loads its thumbnail from assets, a local file or the
 * server, then sets the check background and lock badge from the item's flags.
 */
package me.welvilix.newgirl.ui.adapter;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import me.welvilix.newgirl.MyApp;
import me.welvilix.newgirl.R;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.activity.DrawCanvasActivity;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.ResLockMgr;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.rescache.ImageLoader;

/**
 * 功用：素材GridView
 */
public class ResFragment extends Fragment {

    /**
     * Bundle key under which typeName is saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_CONTENT = "ResFragment:Content";
    private String serverUrl;

    private String typeName;
    private GroupModel subGroup;
    private OnResClickListener resClick;

    private boolean isCn;
    private AssetManager am;

    private GridView gridView;
    private ResGridAdapter adapter;
    private ImageLoader il;

    /**
     * Language, asset manager, image loader and server URL are read once here, so a later language
     * or URL change does not reach a fragment that already exists.
     */
    public ResFragment(GroupModel subGroup, OnResClickListener resClick) {
        this.subGroup = subGroup;
        this.resClick = resClick;

        isCn = LangUtils.isChinese(LangUtils.getSysLang());
        am = MyApp.app().getAssets();
        il = new ImageLoader(MyApp.app());

        serverUrl = SharedPreferenceUtil.readResUrl();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
            typeName = savedInstanceState.getString(KEY_CONTENT);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pager_res, null);

        gridView = (GridView) view.findViewById(R.id.grid_res);
        // The adapter keeps the group's own list reference, so items changed through the
        // GroupModel show after the next notify.
        adapter = new ResGridAdapter(inflater, subGroup.getResList());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new GridClickListener(subGroup));
        gridView.setOnItemLongClickListener(new GridLongClickListener(subGroup));
        // Starts the grid scrolled to the group's selected item.
        gridView.setSelection(subGroup.getSubIndex());

        return view;
    }

    @Override
    public void onStart() {
        Log.d("demo1", "onStart:" + subGroup.getType());
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d("demo1", "onStop:" + subGroup.getType());
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d("demo1", "onDestroy:" + subGroup.getType());
        super.onDestroy();
    }

    /**
     * Does nothing until onCreateView has created the adapter.
     */
    public void gridNotify() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Position passed to the last gridCheck(int) call; -1 until the first call.
     */
    int lastId = -1;

    public void gridCheck(final int resId) {
        Log.d("demo2", "gridCheck:" + adapter);
        if ((gridView != null) && (adapter != null)) {
            // Near moves animate and far ones jump: with lastId 10, resId 13 scrolls smoothly
            // while resId 30 selects directly. lastId must be above zero, so the first call and
            // any call made after position 0 take the jump branch.
            if ((lastId > 0) && ((Math.abs(resId - lastId)) < 6)) {
                gridView.smoothScrollToPosition(resId);
            } else {
                // setSelection is posted to the view's message queue so it runs after work already
                // queued on the UI thread, such as a pending layout.
                gridView.post(new Runnable() {

                    @Override
                    public void run() {
                        gridView.setSelection(resId);
                    }
                });
            }
            // Redraws the cells so the check backgrounds follow the new selection, then records
            // the position for the next distance test.
            adapter.notifyDataSetChanged();
            lastId = resId;
        }
    }

    /**
     * Scrolls to the group's stored selection instead of a given position and leaves lastId
     * unchanged.
     */
    public void gridCheck() {
        if ((gridView != null)) {
            gridView.smoothScrollToPosition(subGroup.getSubIndex());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CONTENT, typeName);
    }

    /**
     * 素材选择监听类
     */
    class GridClickListener implements AdapterView.OnItemClickListener {

        private GroupModel subGroup;

        private GridClickListener(GroupModel subGroup) {
            this.subGroup = subGroup;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The listener decides whether the selection changed; a false return leaves the grid
            // as drawn.
            if (resClick.resClick(subGroup, position)) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 素材长按监听
     */
    class GridLongClickListener implements AdapterView.OnItemLongClickListener {
        private GroupModel subGroup;

        public GridLongClickListener(GroupModel subGroup) {
            this.subGroup = subGroup;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (resClick.resLongClick(subGroup, position)) {
                adapter.notifyDataSetChanged();
            }
            // Returning true consumes the long press, so the grid does not also deliver an item
            // click for it.
            return true;
        }
    }

    /**
     * Implemented by the host; each method returns true when the grid must be redrawn.
     */
    public interface OnResClickListener {

        public boolean resClick(GroupModel subGroup, int index);

        public boolean resLongClick(GroupModel subGroup, int position);
    }

    /**
     * 功用：Grid-adapter
     */
    class ResGridAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<DrawResourceMgr.Item> itemList;
        /**
         * Decides per item id whether a locked item may be shown unlocked in getView.
         */
        private ResLockMgr lMgr;

        private ResGridAdapter(LayoutInflater inflater, List<DrawResourceMgr.Item> itemList) {
            this.inflater = inflater;
            this.itemList = itemList;

            lMgr = new ResLockMgr();
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions, so they change when the list changes.
            return position;
        }

        /**
         * 功用：修改path
         * 
         * @param path
         * @return 新Path，若找不到，则返回原Path
         */
        private String getPngPath(String path) {
            String s;
            if (LangUtils.isChinese(LangUtils.getSysLang())) {
                // Inserts _cn before the .png extension, e.g. a/b.png becomes a/b_cn.png, and
                // returns that path only if the asset opens; otherwise the original path is
                // returned.
                int index = path.indexOf(".png");
                s = path.substring(0, index) + "_cn" + path.substring(index);
                try {
                    InputStream is = am.open(s);
                    if (is != null) { // 中文资源存在此文件
                        is.close();
                        return s;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return path;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.grid_item_res, null);
                vh = new ViewHolder();
                vh.iv = (ImageView) convertView.findViewById(R.id.res_item_iv);
                vh.lock = (ImageView) convertView.findViewById(R.id.iv_lock);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            DrawResourceMgr.Item item = itemList.get(position);
            String path = item.thumb;
            // Two special ids show fixed drawables instead of a thumbnail.
            if ("welvilix_bg:user_photo:".equals(item.id)) {
                vh.iv.setImageResource(R.drawable.add_item);
            } else if ("face:emoji:".equals(item.id)) {
                vh.iv.setImageResource(R.drawable.item_camera);
            } else if (item.isFaceEmoji) {
                // Face emoji thumbnails are files on disk; if the thumb file cannot be decoded,
                // the file at rid is tried, and a null result leaves the cell without an image.
                Bitmap thumb = BitmapFactory.decodeFile(item.thumb);
                if (thumb == null) {
                    thumb = BitmapFactory.decodeFile(item.rid);
                }
                vh.iv.setImageBitmap(thumb);
            } else {
                // Assets are tried first; try-with-resources closes the stream.
                try (InputStream is = am.open(path)) {
                    vh.iv.setImageBitmap(BitmapFactory.decodeStream(is));
                } catch (IOException e) {
                    // 本地资源不存在时从服务器加载
                    String name = path.split("/")[1];
                    // The URL takes the second segment of the asset path, e.g. thumb/x.png gives
                    // serverUrl followed by x.png.
                    String url = serverUrl + name;
                    il.DisplayImage(url, vh.iv);
                }
            }

            // The background is set on every bind because convertView is recycled and may still
            // carry another item's state.
            if (item.isCheck()) {
                // 选中
                vh.iv.setBackgroundResource(R.drawable.item_cell_select);
            } else {
                // 未选中
                vh.iv.setBackgroundResource(R.drawable.item_cell_none);
            }

            // While DrawCanvasActivity.sharedToday is set, no badge is shown and the items' lock
            // flags stay as they are.
            if (item.isLock() && !DrawCanvasActivity.sharedToday) {
                // 锁定
                if (lMgr.check(item.id)) {
                    // An item that ResLockMgr clears is unlocked on the model itself, so later
                    // binds take the else branch without asking again.
                    item.setLock(false);
                    vh.lock.setVisibility(View.INVISIBLE);
                } else {
                    // Non-Chinese systems swap in the lock_f image; Chinese ones keep the image
                    // from the layout.
                    if (!isCn) {
                        vh.lock.setImageResource(R.drawable.lock_f);
                    }
                    vh.lock.setVisibility(View.VISIBLE);
                }
            } else {
                vh.lock.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        class ViewHolder {
            ImageView iv;
            ImageView lock;
        }
    }
}
