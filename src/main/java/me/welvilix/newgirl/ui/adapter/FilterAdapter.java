/*
 * Pager adapter that previews every style in FilterMgr.FILTER_STYLES, each rendered from the same
 * thumbnail, five to a page. The constructor builds all item views and page views up front.
 * instantiateItem and destroyItem only attach and detach these prebuilt pages, so getCount is the
 * number of pages. Tapping an item reports that filter's style number through FilterClick.
 */
package me.welvilix.newgirl.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.welvilix.newgirl.R;
import me.welvilix.newgirl.mgr.FilterMgr;

public class FilterAdapter extends PagerAdapter {

    /**
     * One root view per page, indexed by pager position.
     */
    private List<View> mListViews;
    /**
     * Item views grouped per page, in filter order.
     */
    private List<List<View>> pageList;
    /**
     * Each filter's preview ImageView, in filter order.
     */
    private List<View> itemList;

    private FilterClick fClick;

    /**
     * Items per page; for example, 12 filters give pages of 5, 5 and 2, so 3 pages.
     */
    public static final int FILTER_COUNT_PAGE = 5;

    public interface FilterClick {
        void filterClick(int styleNo);
    }

    @SuppressLint("InflateParams")
    public FilterAdapter(Context context, Bitmap bmThumb, int imgWidth, FilterClick click) {
        fClick = click;
        mListViews = new ArrayList<>();
        pageList = new ArrayList<>();
        itemList = new ArrayList<>();

        LayoutInflater inflater = LayoutInflater.from(context);

        int index = 0;
        for (final FilterMgr.Filter filter : FilterMgr.FILTER_STYLES) {
            View itemView = inflater.inflate(R.layout.item_filter, null);

            ImageView iv = (ImageView) itemView.findViewById(R.id.filter_item_iv);
            TextView tv = (TextView) itemView.findViewById(R.id.filter_item_tv);

            View layout = itemView.findViewById(R.id.filter_item_layout);
            ViewGroup.LayoutParams params = layout.getLayoutParams();
            // The cast only works while filter_item_layout sits inside a RelativeLayout; otherwise
            // a ClassCastException is thrown. The width is forced to imgWidth so every item
            // matches the caller's size.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) params;
            lp.width = imgWidth;
            layout.setLayoutParams(lp);

            // Each style is applied to the thumbnail once, here, so construction cost grows with
            // the number of filters.
            iv.setImageBitmap(FilterMgr.applyStyle(filter.getStyleNo(), bmThumb));
            tv.setText(context.getString(filter.getNameId()));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The captured final filter makes each listener report its own style number.
                    fClick.filterClick(filter.getStyleNo());
                }
            });

            itemList.add(iv);

            // group the filter items into pages of FILTER_COUNT_PAGE each
            if (index % FILTER_COUNT_PAGE == 0) {
                pageList.add(new ArrayList<View>());
            }
            // A new page is opened whenever index hits a multiple of 5, so the lookup stays in
            // range; for example, index 7 goes to page 7 / 5 = 1.
            pageList.get(index / FILTER_COUNT_PAGE).add(itemView);

            ++index;
        }

        for (List<View> views : pageList) {
            mListViews.add(buildPagerView(inflater, views));
        }
    }

    @SuppressLint("InflateParams")
    private View buildPagerView(LayoutInflater inflater, List<View> views) {
        // Items are appended to filter_layout in the order they arrive.
        View root = inflater.inflate(R.layout.pager_filter, null, false);
        LinearLayout filterLayout = (LinearLayout) root.findViewById(R.id.filter_layout);

        for (View view : views) {
            filterLayout.addView(view);
        }
        return root;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Detaches the cached page without discarding it; the next instantiateItem adds the same
        // view again.
        container.removeView(mListViews.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(mListViews.get(position));
        // Returning the view itself as the key lets isViewFromObject match by identity.
        return mListViews.get(position);
    }

    @Override
    public int getCount() {
        return mListViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
