/*
 * Gives the social sharing library the WeChat callback activity it expects in this package.
 */
package me.welvilix.newgirl.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity{
}
