// Stand-in for Umeng social: the record of everything the share service was asked to post.
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SentPosts {
    /** Every post in order; the stand-in reaches no network. */
    public static final List<Post> POSTS = Collections.synchronizedList(new ArrayList<Post>());

    public static class Post {
        public final String descriptor;
        /** Null when the share panel was opened (openShare) rather than one platform posted to. */
        public final SHARE_MEDIA platform;
        public final String text;
        public final String title;
        public final String targetUrl;
        /** The picture's file (a bitmap is saved to the cache dir first); null otherwise. */
        public final String imagePath;
        /** The picture's drawable id when it came from a resource; 0 otherwise. */
        public final int imageResId;

        Post(String descriptor, SHARE_MEDIA platform, String text, String title,
             String targetUrl, String imagePath, int imageResId) {
            this.descriptor = descriptor;
            this.platform = platform;
            this.text = text;
            this.title = title;
            this.targetUrl = targetUrl;
            this.imagePath = imagePath;
            this.imageResId = imageResId;
        }
    }
}
