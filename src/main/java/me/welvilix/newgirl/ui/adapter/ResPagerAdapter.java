/*
 * Holds one ResFragment per material group and serves as pager pages either every group or only
 * the groups that are not standard face parts. The constructor builds both lists once.
 * setGroupList copies one of them into fraList, and setFragments detaches the old pages so the
 * pager can attach the same fragment instances again. Methods that take a group index address
 * fraList, so positions refer to the list chosen last.
 */
package me.welvilix.newgirl.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;

/**
 * 功用：ResFragment集合
 */
public class ResPagerAdapter extends FragmentPagerAdapter {

    private FragmentManager fm;
    /**
     * The pages shown now; empty until setGroupList runs, so getCount is zero before that.
     */
    private List<ResFragment> fraList;
    private List<ResFragment> allList;
    private List<ResFragment> emojiList;

    public ResPagerAdapter(FragmentManager fm, List<GroupModel> subGroups, ResFragment.OnResClickListener listener) {
        super(fm);
        this.fm = fm;
        this.fraList = new ArrayList<>();
        this.allList = new ArrayList<>();
        this.emojiList = new ArrayList<>();

        for (GroupModel subGroup : subGroups) {
            ResFragment rf = new ResFragment(subGroup, listener);
            allList.add(rf);
            // Eye, brow, mouth and nose groups go only into allList; every other type goes into
            // both lists, which share the same fragment instance.
            if (!DrawItemType.isStandardFace(subGroup.getType())) {
                emojiList.add(rf);
            }
        }
    }

    public void setGroupList(boolean isEmoji) {
        fraList.clear();
        if (isEmoji) {
            fraList.addAll(emojiList);
        } else {
            fraList.addAll(allList);
        }
        setFragments(fraList);
    }

    /**
     * groupId is a position in the current page list; an index outside fraList throws.
     */
    public void gridNotify(int groupId) {
        fraList.get(groupId).gridNotify();
    }

    public void gridCheck(int groupId, int resId) {
        fraList.get(groupId).gridCheck(resId);
    }

    public void gridCheckAll() {
        try {
            // An exception from any fragment ends the loop silently, so later pages are not
            // updated.
            for (ResFragment rf : fraList) {
                rf.gridCheck();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fraList.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public int getCount() {
        return fraList.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and request every page again on notifyDataSetChanged,
        // which setFragments needs after the lists are swapped.
        return POSITION_NONE;
    }

    /**
     * 功用：设置ResFragment集合（重置素材Tab）
     * 
     * @param fraList
     */
    public void setFragments(List<ResFragment> fraList) {
        // Fragments already added are removed and flushed at once before notifying, so the pager
        // can add the same instances again. The parameter is unused; every page of both sets
        // (allList) is removed, since setGroupList has already refilled this.fraList.
        try {
            if (this.fraList != null) {
                FragmentTransaction ft = fm.beginTransaction();
                for (Fragment f : this.allList) {
                    // support-v4 r7 throws on a remove before any fragment was ever added.
                    if (f.isAdded()) {
                        ft.remove(f);
                    }
                }
                ft.commit();
                fm.executePendingTransactions();
            }
            notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    public void clear() {
        FragmentTransaction ft = fm.beginTransaction();
        // Only pages of the current list are removed; executePendingTransactions then applies the
        // removal at once.
        for (ResFragment rf : fraList) {
            if (rf != null) {
                ft.remove(rf);
            }
        }
        try {
            ft.commit();
        } catch (Exception e) {

        }
        fm.executePendingTransactions();
    }
}
