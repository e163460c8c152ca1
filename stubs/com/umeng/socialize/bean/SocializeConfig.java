// Stand-in for Umeng social: the one configuration that holds the registered SSO handlers.
package com.umeng.socialize.bean;

import android.app.Activity;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class SocializeConfig {
    private static final SocializeConfig sConfig = new SocializeConfig();

    private final Map<SHARE_MEDIA, UMSsoHandler> mHandlers =
            new EnumMap<SHARE_MEDIA, UMSsoHandler>(SHARE_MEDIA.class);
    private final Set<SHARE_MEDIA> mAppPlatforms = EnumSet.noneOf(SHARE_MEDIA.class);
    private boolean mShareLocation = true;

    public static SocializeConfig getSocializeConfig() {
        return sConfig;
    }

    public synchronized void setSsoHandler(UMSsoHandler handler) {
        mHandlers.put(handler.getPlatform(), handler);
    }

    public synchronized void removeSsoHandler(SHARE_MEDIA platform) {
        mHandlers.remove(platform);
    }

    public synchronized UMSsoHandler getSsoHandler(int requestCode) {
        for (UMSsoHandler handler : mHandlers.values()) {
            if (handler.getRequestCode() == requestCode) {
                return handler;
            }
        }
        return null;
    }

    public synchronized UMSsoHandler getSsoHandler(SHARE_MEDIA platform) {
        return mHandlers.get(platform);
    }

    public void setDefaultShareLocation(boolean shareLocation) {
        mShareLocation = shareLocation;
    }

    public synchronized void supportAppPlatform(Activity activity, SHARE_MEDIA platform,
                                                String descriptor, boolean support) {
        if (support) {
            mAppPlatforms.add(platform);
        } else {
            mAppPlatforms.remove(platform);
        }
    }
}
