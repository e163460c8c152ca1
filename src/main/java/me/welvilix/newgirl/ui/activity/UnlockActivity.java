package me.welvilix.newgirl.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import me.welvilix.newgirl.R;
import me.welvilix.newgirl.ui.util.ShareUtils;

/**
 * Unlocks a part by sharing the picture to WeChat Moments, for systems in other languages than
 * Chinese: ShareUtils.shareCircel unlocks the part when the share succeeds.
 */
public class UnlockActivity extends Activity implements View.OnClickListener {
	private String imgPath;
	private String content;
	private String rid;
	private UMSocialService mController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imgPath = getIntent().getStringExtra("imgPath");
		content = getIntent().getStringExtra("content");
		rid = getIntent().getStringExtra("rid");
		if (!TextUtils.isEmpty(imgPath) || !TextUtils.isEmpty(content)) {
			setContentView(R.layout.dialog_myshare);
			findViewById(R.id.btn_share).setOnClickListener(this);
			findViewById(R.id.dialog_close).setOnClickListener(this);
			mController = UMServiceFactory.getUMSocialService("me.welvilix.mygirl", RequestType.SOCIAL);
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_close:
			finish();
			break;
		case R.id.btn_share:
			ShareUtils.shareCircel(this, content, imgPath, rid);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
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
