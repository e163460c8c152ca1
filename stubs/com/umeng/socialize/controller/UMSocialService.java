// Stand-in for Umeng social: the share service; posts are recorded in SentPosts and reported as done.
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMediaObject;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMSocialService {
    private final SocializeEntity mEntity;
    private String mContent;
    private UMediaObject mMedia;

    UMSocialService(String descriptor) {
        mEntity = new SocializeEntity(descriptor);
    }

    public SocializeConfig getConfig() {
        return SocializeConfig.getSocializeConfig();
    }

    public void setShareContent(String content) {
        mContent = content;
    }

    public void setShareImage(UMImage image) {
        mMedia = image;
    }

    public void setShareMedia(UMediaObject media) {
        mMedia = media;
    }

    /** The panel would let the user pick; the stand-in records the offer with no platform. */
    public void openShare(Activity activity, boolean forceLogin) {
        record(null);
    }

    public void directShare(Activity activity, SHARE_MEDIA platform,
                            SocializeListeners.SnsPostListener listener) {
        postShare(activity, platform, listener);
    }

    /**
     * Unlike Umeng, which posts over the network and reports back later, this stub calls onStart
     * and then onComplete with 200 at once, on the caller's thread.
     */
    public void postShare(Activity activity, SHARE_MEDIA platform,
                          SocializeListeners.SnsPostListener listener) {
        if (listener != null) {
            listener.onStart();
        }
        record(platform);
        if (listener != null) {
            listener.onComplete(platform, 200, mEntity);
        }
    }

    /** Platform content wins over the service text; its link falls back to the platform handler's. */
    private void record(SHARE_MEDIA platform) {
        String text = mContent;
        String title = null;
        String url = null;
        UMImage image = null;
        if (mMedia instanceof BaseShareContent) {
            BaseShareContent content = (BaseShareContent) mMedia;
            if (content.getShareContent() != null) {
                text = content.getShareContent();
            }
            title = content.getTitle();
            url = content.getTargetUrl();
            image = content.getShareImage();
        } else if (mMedia instanceof UMImage) {
            image = (UMImage) mMedia;
        }
        UMSsoHandler handler = platform == null ? null : getConfig().getSsoHandler(platform);
        if (url == null && handler != null) {
            url = handler.getTargetUrl();
        }
        SentPosts.POSTS.add(new SentPosts.Post(mEntity.descriptor, platform, text, title, url,
                image == null ? null : image.getImagePath(), image == null ? 0 : image.getResId()));
    }
}
