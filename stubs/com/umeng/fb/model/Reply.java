// Stand-in for Umeng feedback: one message of a conversation, read from its JSON form.
package com.umeng.fb.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Reply {
    protected final String content;
    protected final String datetime;

    public Reply(JSONObject json) throws JSONException {
        content = json.getString("content");
        datetime = json.optString("datetime");
    }

    public String getContent() {
        return content;
    }

    public String getDatetime() {
        return datetime;
    }
}
