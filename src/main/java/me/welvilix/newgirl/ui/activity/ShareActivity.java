/*
 * Reads an image path and a text from the launching intent, shows them in a share dialog and
 * passes them to ShareUtils for the target the user taps. The two title extras only need to be
 * present; their values are not read. Sign-in results come back to the social service in
 * onActivityResult, after which the screen always closes.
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

/**
 * Share dialog for systems in other languages than Chinese: the same extras as CnShareActivity,
 * with the international share targets.
 */
public class ShareActivity extends Activity {

    private String imgPath;
    private String content;
    private UMSocialService mController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imgPath = getIntent().getStringExtra("imgPath");
        content = getIntent().getStringExtra("content");

        // Either extra alone is enough; with both empty nothing is shown and mController stays
        // null.
        if (TextUtils.isEmpty(imgPath) && TextUtils.isEmpty(content)) {
            finish();
        } else {
            setContentView(R.layout.dialog_share);
            if (getIntent().getStringExtra("title_tx") != null) {
                ((TextView) findViewById(R.id.dialog_title)).setText(R.string.share_pic_title);
            }
            ImageView iv_bm = (ImageView) findViewById(R.id.iv_bm);
            if (!TextUtils.isEmpty(imgPath)) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // The preview decodes at half width and height, e.g. a 1080x1920 photo becomes
                // 540x960, which saves memory.
                opt.inSampleSize = 2;
                iv_bm.setImageBitmap(BitmapFactory.decodeFile(imgPath, opt));
            } else {
                iv_bm.setVisibility(View.GONE);
            }
            if (getIntent().getStringExtra("title_save") != null) {
                findViewById(R.id.layout_tip).setVisibility(View.VISIBLE);
            }
            mController = UMServiceFactory.getUMSocialService("me.welvilix.mygirl", RequestType.SOCIAL);
        }
    }

    public void onClickEvent(View v) {
        switch (v.getId()) {
            case R.id.dialog_close:
                finish();
                break;
            case R.id.layout_system:
                ShareUtils.shareSystem(this, content, imgPath);
                break;
            case R.id.layout_instagram:
                ShareUtils.shareInstagram(this, content, imgPath);
                break;
            case R.id.layout_twitter:
                ShareUtils.shareTwite(this, content, imgPath);
                break;
            case R.id.layout_google:
                // This target takes a full-size decoded bitmap instead of a path, or null when
                // there is no image.
                ShareUtils.shareGoogle(this, content,
                        TextUtils.isEmpty(imgPath) ? null : BitmapFactory.decodeFile(imgPath));
                break;
            case R.id.layout_whatsapp:
                ShareUtils.shareWhatsApp(this, content, imgPath);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The catch also covers a null mController, left so when onCreate closed on empty extras.
        try {
            UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
            if (ssoHandler != null) {
                ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any result, handled or not, closes the dialog.
        finish();
    }
}
