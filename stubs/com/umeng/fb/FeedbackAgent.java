// Stand-in for Umeng feedback: the agent hands out a conversation kept on the device.
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

public class FeedbackAgent {
    private final Context mContext;

    public FeedbackAgent(Context context) {
        mContext = context;
    }

    /** The library's own feedback screen is not part of the stand-in; apps override this. */
    public void startFeedbackActivity() {
    }

    public Conversation getDefaultConversation() {
        return new Conversation(mContext);
    }
}
