// Stand-in for Tencent XG push: the push notification a user tapped.
package com.tencent.android.tpush;

public class XGPushClickedResult {
    private final String mCustomContent;

    XGPushClickedResult(String customContent) {
        mCustomContent = customContent;
    }

    public String getCustomContent() {
        return mCustomContent;
    }
}
