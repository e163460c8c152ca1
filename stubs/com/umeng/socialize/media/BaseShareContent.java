// Stand-in for Umeng social: the text, picture, link and title meant for one platform.
package com.umeng.socialize.media;

public abstract class BaseShareContent implements UMediaObject {
    private String mContent;
    private UMImage mImage;
    private String mTargetUrl;
    private String mTitle;

    public void setShareContent(String content) {
        mContent = content;
    }

    public void setShareImage(UMImage image) {
        mImage = image;
    }

    public void setTargetUrl(String targetUrl) {
        mTargetUrl = targetUrl;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getShareContent() {
        return mContent;
    }

    public UMImage getShareImage() {
        return mImage;
    }

    public String getTargetUrl() {
        return mTargetUrl;
    }

    public String getTitle() {
        return mTitle;
    }
}
