// Stand-in for Tencent XG push: registration is local only, and a "click" is an extra on the opening intent.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {
    /** Intent extra holding the custom content of the push notification that opened the activity. */
    public static final String EXTRA_CUSTOM_CONTENT = "xg_push_custom_content";

    public static void registerPush(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(XGPushConfig.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getString(XGPushConfig.KEY_TOKEN, null) == null) {
            prefs.edit().putString(XGPushConfig.KEY_TOKEN, UUID.randomUUID().toString()).commit();
        }
    }

    public static void unregisterPush(Context context) {
        context.getSharedPreferences(XGPushConfig.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().remove(XGPushConfig.KEY_TOKEN).commit();
    }

    /** The push click that started this activity, or null when it was not opened from a push. */
    public static XGPushClickedResult onActivityStarted(Activity activity) {
        Intent intent = activity.getIntent();
        String content = intent == null ? null : intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
        return content == null ? null : new XGPushClickedResult(content);
    }
}
