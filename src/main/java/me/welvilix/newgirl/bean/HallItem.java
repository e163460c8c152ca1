/*
 * Holds one listed item: title, image, path, category, key, counters, creation time, author id,
 * version, a js string and an attached CopyModel. Each numeric field has a String setter that
 * parses text and turns empty or unparsable input into 0, so raw text values can be passed in
 * without a check; createtime instead falls back to the current time. Equality and hash depend on
 * category, and the natural order sorts newest first by createtime.
 */
package me.welvilix.newgirl.bean;

import android.text.TextUtils;

public class HallItem implements Comparable<HallItem> {

    private String title, image, path;
    /**
     * All stay 0 until a setter runs; category decides how equals and hashCode treat the item.
     */
    private int category, mykey, likeNum, viewNum, commentsNum;
    private long createtime;
    private String uid;
    private String version;
    private String js;

    private CopyModel imgData;

    public HallItem() {
    }

    public String getJs() {
        return js;
    }

    public void setJs(String js) {
        this.js = js;
    }

    public int getMykey() {
        return mykey;
    }

    /**
     * Null or empty text gives 0, and so does text that Integer.parseInt rejects, such as "12a" or
     * a number beyond int range, so no exception leaves this setter.
     */
    public void setMykey(String mykey) {
        if (TextUtils.isEmpty(mykey)) {
            this.mykey = 0;
        } else {
            try {
                this.mykey = Integer.parseInt(mykey);
            } catch (NumberFormatException e) {
                this.mykey = 0;
            }
        }
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getLikeNum() {
        return likeNum;
    }

    /**
     * Same parsing rule as setMykey: "35" gives 35, while "" or "3.5" gives 0.
     */
    public void setLikeNum(String likeNum) {
        if (TextUtils.isEmpty(likeNum))
            this.likeNum = 0;
        else {
            try {
                this.likeNum = Integer.parseInt(likeNum);
            } catch (NumberFormatException e) {
                this.likeNum = 0;
            }
        }
    }

    public void setLikeNum(int likeNum) {
        this.likeNum = likeNum;
    }

    public int getCommentsNum() {
        return commentsNum;
    }

    /**
     * "7" stores 7; empty or non-numeric text stores 0.
     */
    public void setCommentsNum(String commentsNum) {
        if (TextUtils.isEmpty(commentsNum))
            this.commentsNum = 0;
        else {
            try {
                this.commentsNum = Integer.parseInt(commentsNum);
            } catch (NumberFormatException e) {
                this.commentsNum = 0;
            }
        }
    }

    public void setCommentsNum(int commentsNum) {
        this.commentsNum = commentsNum;
    }

    public int getViewNum() {
        return viewNum;
    }

    /**
     * "120" stores 120; empty or non-numeric text stores 0.
     */
    public void setViewNum(String viewNum) {
        if (TextUtils.isEmpty(viewNum))
            this.viewNum = 0;
        else {
            try {
                this.viewNum = Integer.parseInt(viewNum);
            } catch (NumberFormatException e) {
                this.viewNum = 0;
            }
        }
    }

    public void setViewNum(int viewNum) {
        this.viewNum = viewNum;
    }

    public long getCreatetime() {
        return createtime;
    }

    public void setCreatetime(long createtime) {
        this.createtime = createtime;
    }

    /**
     * Text is read as whole seconds and scaled to milliseconds, so "1700" becomes 1700000; empty
     * or unparsable text stores the current time in milliseconds instead, and the parse error is
     * printed. The long overload above stores its value as given, with no scaling.
     */
    public void setCreatetime(String createtime) {
        if (TextUtils.isEmpty(createtime)) {
            this.createtime = System.currentTimeMillis();
        } else {
            try {
                this.createtime = Long.parseLong(createtime) * 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                this.createtime = System.currentTimeMillis();
            }
        }
    }

    public CopyModel getImgData() {
        return imgData;
    }

    public void setImgData(CopyModel imgData) {
        this.imgData = imgData;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    /**
     * "1" stores 1, which makes equals compare titles; empty or unparsable text stores 0, which
     * makes it compare mykey.
     */
    public void setCategory(String category) {
        if (TextUtils.isEmpty(category))
            this.category = 0;
        else {
            try {
                this.category = Integer.parseInt(category);
            } catch (NumberFormatException e) {
                this.category = 0;
            }
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        // Items of the same category only; category 0 compares mykey, 1 compares title, any
        // other category is equal only to itself.
        if (o instanceof HallItem && ((HallItem) o).getCategory() == category) {
            HallItem hi = (HallItem) o;
            if (hi.getCategory() == 0) {
                return mykey == hi.getMykey();
            } else if (hi.getCategory() == 1) {
                return TextUtils.equals(title, hi.title);
            }
        }
        return o == this;
    }

    @Override
    public int hashCode() {
        // Matches equals: category 0 hashes to mykey, category 1 to the title's hash (0 for a null
        // title), and every other category to -1, since those items are equal only to themselves.
        return category == 0 ? mykey : (category == 1 ? (title == null ? 0 : title.hashCode()) : -1);
    }

    @Override
    public int compareTo(HallItem another) {
        // Orders by createtime descending, so a sort puts the newest first: 5000 against 3000
        // gives -1, and equal times give 0. Comparing instead of subtracting means large gaps
        // cannot overflow the int result.
        return (getCreatetime() > another.getCreatetime() ? -1 : (getCreatetime() == another.getCreatetime() ? 0 : 1));
    }
}
