// Stand-in for Umeng social: the platforms the app shares to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    SINA, TENCENT, QQ, QZONE, WEIXIN, WEIXIN_CIRCLE, GOOGLEPLUS, TWITTER, INSTAGRAM, WHATSAPP
}
