// Stand-in for Umeng social: share content for TencentWb.
package com.umeng.socialize.media;

public class TencentWbShareContent extends BaseShareContent {
}
