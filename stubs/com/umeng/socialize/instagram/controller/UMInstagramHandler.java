// Stand-in for Umeng social: the Instagram handler.
package com.umeng.socialize.instagram.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMInstagramHandler extends UMSsoHandler {
    /**
     * Ignores the activity, which Umeng's handler uses.
     */
    public UMInstagramHandler(Activity activity) {
    }

    @Override
    public SHARE_MEDIA getPlatform() {
        return SHARE_MEDIA.INSTAGRAM;
    }
}
