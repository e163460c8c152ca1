// Stand-in for Umeng social: share content for QQ.
package com.umeng.socialize.media;

public class QQShareContent extends BaseShareContent {
}
