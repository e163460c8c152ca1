// Stand-in for Umeng social: share content for Google+, given its text up front.
package com.umeng.socialize.media;

public class GooglePlusShareContent extends BaseShareContent {
    public GooglePlusShareContent(String content) {
        setShareContent(content);
    }
}
