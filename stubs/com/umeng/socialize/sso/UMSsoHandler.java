// Stand-in for Umeng social: a platform's sign-in handler; there is no sign-in to finish here.
package com.umeng.socialize.sso;

import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;

public abstract class UMSsoHandler {
    private String mTargetUrl;

    public abstract SHARE_MEDIA getPlatform();

    /** The code the platform's sign-in screen would return with; one per platform. */
    public int getRequestCode() {
        return 5600 + getPlatform().ordinal();
    }

    public void setTargetUrl(String targetUrl) {
        mTargetUrl = targetUrl;
    }

    public String getTargetUrl() {
        return mTargetUrl;
    }

    public void addToSocialSDK() {
        SocializeConfig.getSocializeConfig().setSsoHandler(this);
    }

    /** No sign-in is ever started by the stand-in, so a result has nothing to complete. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
