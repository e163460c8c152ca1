// Stand-in for Umeng feedback: a conversation stored in SharedPreferences; sync talks to no server.
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Replies live as a JSON array under PREFS_NAME/KEY_REPLIES. Each entry has content, datetime,
 * type ("user_reply" or "dev_reply") and status; "not_sent" marks one that has not been through
 * sync yet.
 */
public class Conversation {
    public static final String PREFS_NAME = "umeng_fb_conversation";
    public static final String KEY_REPLIES = "replies";

    public interface SyncListener {
        void onSendUserReply(List<Reply> replies);

        void onReceiveDevReply(List<DevReply> replies);
    }

    private final SharedPreferences mPrefs;

    public Conversation(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void addUserReply(String content) {
        JSONArray all = load();
        try {
            JSONObject json = new JSONObject();
            json.put("content", content);
            json.put("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    .format(new Date()));
            json.put("type", "user_reply");
            json.put("status", "not_sent");
            all.put(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        save(all);
    }

    public List<Reply> getReplyList() {
        JSONArray all = load();
        List<Reply> list = new ArrayList<Reply>();
        for (int i = 0; i < all.length(); i++) {
            list.add(toReply(all.optJSONObject(i)));
        }
        return list;
    }

    /** Hands unsent user replies and undelivered dev replies to the listener, then marks them sent. */
    public void sync(SyncListener listener) {
        JSONArray all = load();
        List<Reply> sent = new ArrayList<Reply>();
        List<DevReply> received = new ArrayList<DevReply>();
        try {
            for (int i = 0; i < all.length(); i++) {
                JSONObject json = all.getJSONObject(i);
                if (!"not_sent".equals(json.optString("status"))) {
                    continue;
                }
                Reply reply = toReply(json);
                if (reply instanceof DevReply) {
                    received.add((DevReply) reply);
                } else {
                    sent.add(reply);
                }
                json.put("status", "sent");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        save(all);
        if (listener != null) {
            listener.onSendUserReply(sent);
            listener.onReceiveDevReply(received);
        }
    }

    private Reply toReply(JSONObject json) {
        try {
            return "dev_reply".equals(json.optString("type")) ? new DevReply(json) : new Reply(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONArray load() {
        try {
            return new JSONArray(mPrefs.getString(KEY_REPLIES, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private void save(JSONArray all) {
        mPrefs.edit().putString(KEY_REPLIES, all.toString()).commit();
    }
}
