package me.welvilix.newgirl.ui.activity;

import android.content.Intent;

import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.sso.UMSsoHandler;

/**
 * CnUnlockActivity for systems in other languages than Chinese: the part is unlocked only by a
 * share to WeChat Moments that succeeds (ShareUtils.shareCircel); a result coming back here passes
 * the sign-in on and closes the screen.
 */
public class UnlockActivity extends CnUnlockActivity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Uses the same service descriptor as ShareActivity.
		UMSsoHandler ssoHandler = UMServiceFactory.getUMSocialService("me.welvilix.mygirl", RequestType.SOCIAL)
				.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		// Closes on every result, successful or not.
		finish();
	}
}
