// Stand-in for Tencent XG push: the device token, made up on register and kept in SharedPreferences.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {
    static final String PREFS_NAME = "xg_push_stand_in";
    static final String KEY_TOKEN = "token";

    /** The token from the last registerPush, or null when not registered. */
    public static String getToken(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_TOKEN, null);
    }
}
