/*
 * Supplies a view pager with three fragments in fixed order: hall, hot, then history. All three
 * are created in the constructor with the same context and database manager. The history fragment
 * is also kept in a field so refreshMine can make it reload.
 */
package me.welvilix.newgirl.ui.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import me.welvilix.newgirl.data.WelvilixDBMgr;

public class HallPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fList;
    /**
     * Same instance as position 2 in fList.
     */
    private HisFragment hFragment;

    public HallPagerAdapter(FragmentManager fm, Context context, WelvilixDBMgr dbMgr) {
        super(fm);
        hFragment = new HisFragment("history", context, dbMgr);
        fList = new ArrayList<>();
        fList.add(new HallFragment("hall", context, dbMgr));
        fList.add(new HotFragment("hot", context, dbMgr));
        fList.add(hFragment);
    }

    @Override
    public Fragment getItem(int position) {
        // Valid positions are 0 to 2, matching getCount.
        return fList.get(position);
    }

    @Override
    public int getCount() {
        return fList.size();
    }

    /**
     * Refreshes only the history fragment; the other two are left unchanged.
     */
    public void refreshMine() {
        if (hFragment != null) {
            hFragment.refresh();
        }
    }
}
