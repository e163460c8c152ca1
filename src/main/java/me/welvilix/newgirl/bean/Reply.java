/*
 * Holds one reply: id, like count, the key of the item it belongs to, creation time, text and
 * author id. The String setters for the numbers parse text and fall back to 0 on empty or
 * unparsable input. The String setter for createtime turns seconds into milliseconds and falls
 * back to the current time. Replies sort newest first.
 */
package me.welvilix.newgirl.bean;

import android.text.TextUtils;

public class Reply implements Comparable<Reply> {

    private int id, likeNum, mykey;
    private long createtime;
    private String content;
    private String uid;

    public int getId() {
        return id;
    }

    /**
     * "42" gives 42; null, empty or non-numeric text such as "x" gives 0 instead of throwing, and
     * so does a number beyond int range.
     */
    public void setId(String id) {
        if (TextUtils.isEmpty(id)) {
            this.id = 0;
        } else {
            try {
                this.id = Integer.parseInt(id);
            } catch (NumberFormatException e) {
                this.id = 0;
            }
        }
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getLikeNum() {
        return likeNum;
    }

    /**
     * Same rule as setId: "9" stores 9, while "" stores 0.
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

    public int getMykey() {
        return mykey;
    }

    /**
     * "15" stores 15; unparsable text stores 0, a key no parsed input can tell apart from a
     * missing one.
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

    public void setMykey(int mykey) {
        this.mykey = mykey;
    }

    public long getCreatetime() {
        return createtime;
    }

    /**
     * Seconds become milliseconds, so "60" stores 60000; empty or unparsable text stores
     * System.currentTimeMillis() and prints the error.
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

    public void setCreatetime(long createtime) {
        this.createtime = createtime;
    }

    @Override
    public int compareTo(Reply another) {
        // Descending by createtime: a reply at 9000 sorts before one at 4000, and ties return 0.
        return (getCreatetime() > another.getCreatetime() ? -1 : (getCreatetime() == another.getCreatetime() ? 0 : 1));
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
