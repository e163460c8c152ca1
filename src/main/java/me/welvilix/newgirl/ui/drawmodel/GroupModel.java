package me.welvilix.newgirl.ui.drawmodel;

import java.util.ArrayList;
import java.util.List;

import me.welvilix.newgirl.mgr.DrawResourceMgr;

/**
 * 功用：素材模型类
 */
public class GroupModel {
    private DrawItemType type; // 素材类型
    private List<DrawResourceMgr.Item> resList; //对应素材列表
    private int id; // tab标签slideStrip的Index
    private int subIndex; // 素材列表中的选中Index
    private int tabRes; // type对应的标签res（未选中状态）
    private ResColorModel colorModel; // 颜色模型（颜色停靠）
    private float offset; // 上下偏移
    private int tmpIndex;
    private int hue = 0; // 存储的色相值
    private List<DrawResourceMgr.Item> hideList;    // 隐私模式Item列表
    private boolean hide;           // 当前组是否隐私模式
    private int last = 0;          //最后一次选中项

    public GroupModel(DrawItemType type, List<DrawResourceMgr.Item> resList, List<DrawResourceMgr.Item> hideList, int subIndex) {
        this.type = type;
        this.resList = resList;
        this.subIndex = subIndex;
        this.hideList = hideList;
        this.tabRes = type.getResId();
    }

    public GroupModel(DrawItemType type, List<DrawResourceMgr.Item> resList, int subIndex) {
        this.type = type;
        this.resList = resList;
        this.subIndex = subIndex;
        this.hideList = new ArrayList<DrawResourceMgr.Item>();
        this.tabRes = type.getResId();
    }

    //=============getter&setter=========start================

    public List<DrawResourceMgr.Item> getHideList() {
        return hideList;
    }

    public void setHideList(List<DrawResourceMgr.Item> hideList) {
        this.hideList = hideList;
    }

    public int getHue() {
        return hue;
    }

    public void setHue(int hue) {
        this.hue = hue;
    }

    public int getTmpIndex() {
        return tmpIndex;
    }

    public void setTmpIndex(int tmpIndex) {
        this.tmpIndex = tmpIndex;
    }

    public float getOffset() {
        return offset;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public ResColorModel getColorModel() {
        return colorModel;
    }

    public void setColorModel(ResColorModel colorModel) {
        this.colorModel = colorModel;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The new index is stored as given and drives the check flags, and it is clamped to the last
     * item only afterwards. An index past the end therefore checks nothing, and an empty list
     * leaves subIndex at -1. The index is one of resList, so hide mode ends.
     */
    public void setSubIndex(int index) {
        last = subIndex;
        subIndex = index;
        hide = false;
        int cur = 0;
        for (DrawResourceMgr.Item item : getResList()) {
            item.setCheck((index == cur++));
        }
        if (resList != null) {
            if (index >= resList.size()) {
                subIndex = resList.size() - 1;
            }
        }
    }

    /**
     * Restores only the index saved by the last setSubIndex, one level deep; check flags are not
     * restored.
     */
    public void rollBack() {
        subIndex = last;
    }

    /**
     * A null or blank id selects the first item. A match in resList uses item.index as the
     * position. A match in hideList uses its position in that list, unclamped, checks no grid
     * item and sets hide. No match leaves hide false with the index unchanged.
     */
    public void setSubId(String id) {
        if (resList != null && !resList.isEmpty()) {
            if (id == null || "".equals(id.trim())) {
                this.setSubIndex(0);
            } else {
                boolean find = false;
                int p = 0;
                for (DrawResourceMgr.Item item : getResList()) {
                    if (id.equals(item.id)) {
                        setSubIndex(item.index);
                        find = true;
                        break;
                    }
                }
                hide = false;
                if (!find) {
                    //find in hideList
                    for (DrawResourceMgr.Item item : getHideList()) {
                        if (id.equals(item.id)) {
                            setSubIndex(-1); // unchecks the grid
                            subIndex = p;
                            hide = true;
                            return;
                        }
                        p++;
                    }
                }
            }
        }
    }

    public boolean isHide() {
        return hide;
    }

    public DrawItemType getType() {
        return type;
    }

    public List<DrawResourceMgr.Item> getResList() {
        return resList;
    }

    /**
     * The list subIndex indexes: hideList in hide mode, resList otherwise.
     */
    public List<DrawResourceMgr.Item> getListInUse() {
        return hide ? hideList : resList;
    }

    /**
     * The item drawn for this group: from the list in use, an out-of-range subIndex clamped to its
     * last item. subIndex itself is not reset.
     */
    public DrawResourceMgr.Item getItemInUse() {
        List<DrawResourceMgr.Item> list = getListInUse();
        return list.get(Math.min(subIndex, list.size() - 1));
    }

    public int getSubIndex() {
        return subIndex;
    }

    public String getSubId() {
        String id = new String();
        if (resList != null && resList.size() != 0) {
            // In hide mode, subIndex indexes hideList, while the emptiness check is done on
            // resList.
            if (isHide()) {
                id = hideList.get(subIndex).id;
            } else {
                id = resList.get(subIndex).id;
            }
        }
        return id;
    }

    public int getTabRes() {
        return tabRes;
    }

    //=============getter&setter=========end================

    /**
     * 功用：根据素材id返回对应item
     */
    public DrawResourceMgr.Item getItemById(String id) {
        for (DrawResourceMgr.Item item : getResList()) {
            if (item.id != null) {
                if (item.id.equals(id)) {
                    return item;
                }
            }
        }
        return null;
    }
}
