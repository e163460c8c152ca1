// Stand-in for Umeng social: share content for Sina.
package com.umeng.socialize.media;

public class SinaShareContent extends BaseShareContent {
}
