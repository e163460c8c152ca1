// Stand-in for Umeng feedback: a message from the developer side of a conversation.
package com.umeng.fb.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DevReply extends Reply {
    public DevReply(JSONObject json) throws JSONException {
        super(json);
    }
}
