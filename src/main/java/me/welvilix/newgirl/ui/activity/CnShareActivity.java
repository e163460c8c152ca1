/*
 * Shows a share dialog for an image path and/or text passed as intent extras, and closes at once
 * when both are empty. A title_tx extra picks the picture layout with a reduced preview; otherwise
 * the app layout is used, and a title_save extra reveals a tip. Platform buttons pass content and
 * imgPath to ShareUtils. onActivityResult hands the result to the Umeng SSO handler and then
 * finishes.
 */
package me.welvilix.newgirl.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import me.welvilix.newgirl.R;
import me.welvilix.newgirl.ui.util.ShareUtils;

public class CnShareActivity extends Activity {

    private String imgPath;
    private String content;
    private UMSocialService mController;
    private String title_tx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imgPath = getIntent().getStringExtra("imgPath");
        content = getIntent().getStringExtra("content");
        title_tx = getIntent().getStringExtra("title_tx");

        if (TextUtils.isEmpty(imgPath) && TextUtils.isEmpty(content)) {
            finish();
        } else {
            // Only the presence of title_tx matters; the title text comes from a string resource.
            if (title_tx != null) {
                setContentView(R.layout.dialog_sharecn);
                ((TextView) findViewById(R.id.dialog_title)).setText(R.string.share_pic_title);
                ImageView iv_bm = (ImageView) findViewById(R.id.iv_bm);
                if (!TextUtils.isEmpty(imgPath)) {
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    // Decodes at half width and half height, a quarter of the pixels, which is
                    // enough for the preview.
                    opt.inSampleSize = 2;
                    iv_bm.setImageBitmap(BitmapFactory.decodeFile(imgPath, opt));
                }
            } else {
                setContentView(R.layout.dialog_sharecn_app);

            }
            if (getIntent().getStringExtra("title_save") != null) {
                findViewById(R.id.layout_tip).setVisibility(View.VISIBLE);

            }
            // Created only when there is something to share, so mController stays null if the
            // activity finished above.
            mController = UMServiceFactory.getUMSocialService("me.welvilix.mygirl", RequestType.SOCIAL);


        }

    }

    private void updateUI() {

    }

    /**
     * Maps each dialog control id to a platform share; any other id is ignored.
     */
    public void onClickEvent(View v) {
        switch (v.getId()) {
            case R.id.dialog_close:
                finish();
                break;
            case R.id.layout_weixin:
                ShareUtils.shareWeixin(CnShareActivity.this, content, imgPath);
                break;
            case R.id.layout_circle:
                ShareUtils.shareCircel(CnShareActivity.this, content, imgPath, null);
                break;
            case R.id.layout_qq:
                ShareUtils.shareQq(CnShareActivity.this, content, imgPath);
                break;
            case R.id.layout_qzone:
                ShareUtils.shareQzone(CnShareActivity.this, content, imgPath);
                break;
            case R.id.layout_weibo:
                ShareUtils.shareWeibo(CnShareActivity.this, content, imgPath);
                break;
            case R.id.layout_tenweibo:
                ShareUtils.shareTenWeibo(CnShareActivity.this, content, imgPath);
                break;

        }
    }

    /**
     * Finishes instead of sharing when both imgPath and content are empty, as onCreate does.
     */
    public void clickSystem() {
        if (TextUtils.isEmpty(imgPath) && TextUtils.isEmpty(content)) {
            finish();
        } else {
            ShareUtils.shareSystem(CnShareActivity.this, content, imgPath);
        }
    }

    /**
     * Same empty check as clickSystem, before handing the share to ShareUtils.
     */
    public void clickInstagram() {
        if (TextUtils.isEmpty(imgPath) && TextUtils.isEmpty(content)) {
            finish();
        } else {
            ShareUtils.shareInstagram(CnShareActivity.this, content, imgPath);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // Passes the authorization result to the SSO handler registered for this request code.
            // Exceptions are printed, and the activity finishes whether or not a handler was
            // found.
            UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
            if (ssoHandler != null) {
                ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();

    }
}
