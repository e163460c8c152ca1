/*
 * Sends share requests from the app to social platforms through the Umeng social SDK, to the app's
 * own share screens, or to the Android system chooser. The two screen-launching methods choose
 * CnShareActivity or ShareActivity from the system language and pass the text and image path as
 * intent extras. Each per-platform method gets a service from UMServiceFactory using the same
 * descriptor string. It registers that platform's handler where needed, builds media from either a
 * decoded image file or the launcher icon plus text, and then calls directShare or postShare.
 * Their listeners store the current time through SharedPreferenceUtil.editLastShare when the
 * status code is 200, and the Weixin Moments variant also unlocks a resource through ResLockMgr.
 * The class keeps no fields, so every call builds its share state from scratch.
 */
package me.welvilix.newgirl.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.instagram.controller.UMInstagramHandler;
import com.umeng.socialize.media.GooglePlusShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.TencentWbShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.io.File;
import java.util.Date;

import me.welvilix.newgirl.R;
import me.welvilix.newgirl.ui.activity.CnShareActivity;
import me.welvilix.newgirl.ui.activity.ShareActivity;
import me.welvilix.newgirl.util.LangUtils;
import me.welvilix.newgirl.util.ResLockMgr;
import me.welvilix.newgirl.util.SharedPreferenceUtil;

public class ShareUtils {

    private static class NoOpClientListener implements
            SocializeListeners.SocializeClientListener {

        @Override
        public void onStart() {
        }

        @Override
        public void onComplete(int i, SocializeEntity socializeEntity) {
        }
    }

    /**
     * Opens the app's own share screen for an image. A Chinese system language selects
     * CnShareActivity and any other language selects ShareActivity. Both branches put the same
     * three extras, so the receiving screen can read imgPath, content and title_tx whichever
     * screen opens. The title_tx extra holds the literal string "title_tx", not a resource lookup.
     */
    public static void shareImage(Context context, String path) {
        if (LangUtils.isChinese(LangUtils.getSysLang())) {
            Intent intentShare = new Intent(context, CnShareActivity.class);
            intentShare.putExtra("imgPath", path);
            intentShare.putExtra("content",
                    context.getString(R.string.share_txt_title));
            intentShare.putExtra("title_tx", "title_tx");
            context.startActivity(intentShare);
        } else {
            Intent intent = new Intent(context, ShareActivity.class);
            intent.putExtra("imgPath", path);
            intent.putExtra("content",
                    context.getString(R.string.share_txt_title));
            intent.putExtra("title_tx", "title_tx");
            context.startActivity(intent);
        }
    }

    /**
     * Text-only counterpart of shareImage, using the same language split. Only the content extra
     * is set, so a receiving screen that reads imgPath gets null here.
     */
    public static void shareText(Context mContext) {
        if (LangUtils.isChinese(LangUtils.getSysLang())) {
            Intent intent = new Intent(mContext, CnShareActivity.class);
            intent.putExtra("content", mContext.getString(R.string.share_content));
            mContext.startActivity(intent);
        } else {
            Intent intent = new Intent(mContext, ShareActivity.class);
            intent.putExtra("content", mContext.getString(R.string.share_content));
            mContext.startActivity(intent);
        }

    }

    public static void share(final Activity context, final View view) {
    }

    /**
     * Configures the caller's controller and opens the share board. The caller owns the
     * controller, so the handlers and media set here stay on it after this call.
     */
    public static void share(final Activity context,
                             final UMSocialService mController, Bitmap shareImage,
                             String content) {

        mController.getConfig().setSsoHandler(
                new QZoneSsoHandler(context, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY"));
        mController.getConfig().setSsoHandler(new SinaSsoHandler());
        mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
        mController.getConfig().removeSsoHandler(SHARE_MEDIA.SINA);
        mController.getConfig().setDefaultShareLocation(false);

        // Weixin, Moments, QQ and QZone handlers are registered before openShare, so they exist by
        // the time the board is shown.
        addWXPlatform(context, mController);
        addQQPlatform(context, mController);

        // With a bitmap, only the image is replaced and any text already on the controller stays.
        // With null, the given text and the launcher icon are used instead.
        if (shareImage != null) {
            mController.setShareImage(new UMImage(context, shareImage));
        } else {
            mController.setShareContent(content);
            mController.setShareImage(new UMImage(context, R.drawable.ic_launcher));
        }

        mController.openShare(context, false);

    }

    /**
     * Posts straight to Tencent Weibo without the share board. Both branches set the same text and
     * target URL and differ only in the image. An empty or null path uses the launcher icon;
     * otherwise the file at path is decoded into a full-size Bitmap in memory.
     */
    public static void shareTenWeibo(Activity context, String content,
                                     String path) {
        // Every share method asks the factory with this same descriptor and RequestType.SOCIAL.
        final UMSocialService mController = UMServiceFactory
                .getUMSocialService("me.welvilix.mygirl", RequestType.SOCIAL);
        // The Tencent Weibo SSO handler is set on the config before directShare, so that call can
        // use it.
        mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
        if (TextUtils.isEmpty(path)) {
            TencentWbShareContent weiboContent = new TencentWbShareContent();
            weiboContent.setShareContent(content);
            weiboContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
            weiboContent.setTargetUrl(context.getString(R.string.share_url));
            mController.setShareMedia(weiboContent);
        } else {
            TencentWbShareContent weiboContent = new TencentWbShareContent();
            weiboContent.setShareContent(content);
            weiboContent.setShareImage(new UMImage(context, BitmapFactory.decodeFile(path)));
            weiboContent.setTargetUrl(context.getString(R.string.share_url));
            mController.setShareMedia(weiboContent);
        }
        mController.directShare(context, SHARE_MEDIA.TENCENT,
                new SocializeListeners.SnsPostListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onComplete(SHARE_MEDIA share_media, int stCode,
                                           SocializeEntity socializeEntity) {
                        // 200 means the share succeeded
                        if (stCode == 200) {
                            // Stores the current time in epoch milliseconds as the last share
                            // time. Any other status code leaves the stored value unchanged.
                            SharedPreferenceUtil.editLastShare(new Date().getTime());
                        }
                    }
                });
    }

    /**
     * Posts straight to Sina Weibo. Text is set only when path is empty, and it comes from
     * R.string.share_weibo_content, not from the content argument. With a path, the post carries
     * the decoded image and the target URL but no text.
     */
    public static void shareWeibo(Activity context, String content,
                                  String path) {

        final UMSocialService mController = UMServiceFactory
                .getUMSocialService("me.welvilix.mygirl", RequestType.SOCIAL);
        mController.getConfig().setSsoHandler(new SinaSsoHandler());
        SinaShareContent weiboContent = new SinaShareContent();
        if (!TextUtils.isEmpty(path)) {
            weiboContent.setShareImage(new UMImage(context, BitmapFactory.decodeFile(path)));
        } else {
            weiboContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
            weiboContent.setShareContent(context.getString(R.string.share_weibo_content));
        }
        // The target URL is set after the branch, so both the image case and the icon case link to
        // share_url.
        weiboContent.setTargetUrl(context.getString(R.string.share_url));
        mController.setShareMedia(weiboContent);
        mController.directShare(context, SHARE_MEDIA.SINA, new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int stCode,
                                   SocializeEntity socializeEntity) {
                if (stCode == 200) {
                    SharedPreferenceUtil.editLastShare(new Date().getTime());
                }
            }
        });
    }

    /**
     * Posts straight to QQ. The QQ SSO handler is registered with the SDK first, with share_url as
     * its target URL.
     */
    public static void shareQq(Activity context, String content, String path) {
        final UMSocialService mController = UMServiceFactory
                .getUMSocialService("me.welvilix.mygirl", RequestType.SOCIAL);
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(context,
                "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        qqSsoHandler.setTargetUrl(context.getString(R.string.share_url));
        qqSsoHandler.addToSocialSDK();

        // An empty or null path builds a QQShareContent with text, launcher icon and link. A
        // non-empty path sets a bare UMImage as the media, so neither the text nor the
        // content-level target URL goes with the image.
        if (TextUtils.isEmpty(path)) {
            QQShareContent qqShareContent = new QQShareContent();
            qqShareContent.setShareContent(content);
            qqShareContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
            qqShareContent.setTargetUrl(context.getString(R.string.share_url));
            mController.setShareMedia(qqShareContent);
        } else {
            mController.setShareMedia(new UMImage(context, BitmapFactory.decodeFile(path)));
        }
        mController.directShare(context, SHARE_MEDIA.QQ, new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int stCode,
                                   SocializeEntity socializeEntity) {
                if (stCode == 200) {
                    SharedPreferenceUtil.editLastShare(new Date().getTime());
                }
            }
        });
    }

    /**
     * Posts straight to QZone after registering its SSO handler with share_url as the target URL.
     */
    public static void shareQzone(Activity context, String content,
                                  String path) {
        final UMSocialService mController = UMServiceFactory
                .getUMSocialService("me.welvilix.mygirl", RequestType.SOCIAL);
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(context, "YOUR_QQ_APP_ID",
                "YOUR_QQ_APP_KEY");
        qZoneSsoHandler.setTargetUrl(context.getString(R.string.share_url));
        qZoneSsoHandler.addToSocialSDK();

        // An empty path builds a QZoneShareContent with text, icon and link. With a path, the
        // decoded image becomes the media and the text is set separately on the controller, so
        // QZone still receives content in the image case.
        if (TextUtils.isEmpty(path)) {
            QZoneShareContent qZoneShareContent = new QZoneShareContent();
            qZoneShareContent.setShareContent(content);
            qZoneShareContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
            qZoneShareContent.setTargetUrl(context.getString(R.string.share_url));
            mController.setShareMedia(qZoneShareContent);
        } else {
            mController.setShareMedia(new UMImage(context, BitmapFactory.decodeFile(path)));
            mController.setShareContent(content);
        }
        mController.directShare(context, SHARE_MEDIA.QZONE, new SocializeListeners.SnsPostListener() {

            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int stCode,
                                   SocializeEntity socializeEntity) {
                if (stCode == 200) {
                    SharedPreferenceUtil.editLastShare(new Date().getTime());
                }
            }
        });
    }

    /**
     * Shares to a Weixin chat. setToCircle(false) sends it to a conversation rather than Moments,
     * which shareCircel handles instead.
     */
    public static void shareWeixin(final Activity context, String content, String path) {
        final UMSocialService mController = UMServiceFactory
                .getUMSocialService("me.welvilix.mygirl", RequestType.SOCIAL);
        UMWXHandler wxHandler = new UMWXHandler(context,
                "YOUR_WEIXIN_APP_ID");
        wxHandler.setTargetUrl(context.getString(R.string.share_url));
        wxHandler.setToCircle(false);
        wxHandler.addToSocialSDK();

        // An empty path sends a titled link card with the launcher icon through directShare. A
        // non-empty path sends only the decoded image through postShare.
        if (TextUtils.isEmpty(path)) {
            WeiXinShareContent weixinContent = new WeiXinShareContent();
            weixinContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
            weixinContent.setTitle(context.getString(R.string.share_weixin_title));
            weixinContent.setTargetUrl(context.getString(R.string.share_url));
            weixinContent.setShareContent(content);
            mController.setShareMedia(weixinContent);
            mController.directShare(context, SHARE_MEDIA.WEIXIN, new SocializeListeners.SnsPostListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onComplete(SHARE_MEDIA share_media, int stCode,
                                               SocializeEntity socializeEntity) {
                            if (stCode == 200) {
                                SharedPreferenceUtil.editLastShare(new Date().getTime());
                            }
                        }

                    }
            );
        } else {
            mController.setShareMedia(new UMImage(context, BitmapFactory.decodeFile(path)));
            // Sets the controller's text to null so the image branch carries no text, even if text
            // was set on this controller earlier.
            mController.setShareContent(null);
            mController.postShare(context, SHARE_MEDIA.WEIXIN, new SocializeListeners.SnsPostListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onComplete(SHARE_MEDIA share_media, int stCode,
                                               SocializeEntity socializeEntity) {
                            if (stCode == 200) {
                                SharedPreferenceUtil.editLastShare(new Date().getTime());
                            }
                        }

                    }
            );
        }
    }

    /**
     * Shares to Weixin Moments and, on success, unlocks the resource identified by rid. The
     * branches mirror shareWeixin, except that the image branch does not reset the controller's
     * text.
     */
    public static void shareCircel(final Activity context, String content, String path, String rid) {
        final UMSocialService mController = UMServiceFactory
                .getUMSocialService("me.welvilix.mygirl", RequestType.SOCIAL);

        UMWXHandler wxCircleHandler = new UMWXHandler(context,
                "YOUR_WEIXIN_APP_ID");
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.setTargetUrl(context.getString(R.string.share_url));
        wxCircleHandler.addToSocialSDK();

        if (TextUtils.isEmpty(path)) {
            CircleShareContent circleMedia = new CircleShareContent();
            circleMedia.setShareImage(new UMImage(context, R.drawable.ic_launcher));
            circleMedia.setTitle(context.getString(R.string.share_weixin_title));
            circleMedia.setTargetUrl(context.getString(R.string.share_url));
            circleMedia.setShareContent(content);
            mController.setShareMedia(circleMedia);
            mController.directShare(context, SHARE_MEDIA.WEIXIN_CIRCLE, new SocializeListeners.SnsPostListener() {

                @Override
                public void onStart() {
                }

                @Override
                public void onComplete(SHARE_MEDIA share_media, int stCode,
                                       SocializeEntity socializeEntity) {
                    if (stCode == 200) {
                        // The unlock runs only for status 200, so a failed or cancelled share
                        // leaves rid locked. A new ResLockMgr is created for each callback, and
                        // the unlock happens before the share time is recorded.
                        new ResLockMgr().unLock(rid, true);
                        SharedPreferenceUtil.editLastShare(new Date().getTime());
                    }
                }

            });
        } else {
            mController.setShareMedia(new UMImage(context, BitmapFactory.decodeFile(path)));
            mController.postShare(context, SHARE_MEDIA.WEIXIN_CIRCLE, new SocializeListeners.SnsPostListener() {

                @Override
                public void onStart() {
                }

                @Override
                public void onComplete(SHARE_MEDIA share_media, int stCode,
                                       SocializeEntity socializeEntity) {
                    if (stCode == 200) {
                        new ResLockMgr().unLock(rid, true);
                        SharedPreferenceUtil.editLastShare(new Date().getTime());
                    }
                }

            });
        }
    }

    /**
     * Posts to Google+. Unlike the other platform methods, it takes a Bitmap instead of a file
     * path and registers no handler first. The content goes into the GooglePlusShareContent
     * constructor, and the null-bitmap branch sets it again together with the launcher icon.
     */
    public static void shareGoogle(final Activity context, String content, Bitmap shareImage) {
        final UMSocialService mController = UMServiceFactory
                .getUMSocialService("me.welvilix.mygirl", RequestType.SOCIAL);

        GooglePlusShareContent gpShareContent = new GooglePlusShareContent(content);
        gpShareContent.setTargetUrl(context.getString(R.string.share_url));
        if (shareImage != null) {
            gpShareContent.setShareImage(new UMImage(context, shareImage));
        } else {
            gpShareContent.setShareContent(content);
            gpShareContent.setShareImage(new UMImage(context, R.drawable.ic_launcher));
        }

        mController.setShareMedia(gpShareContent);
        mController.postShare(context, SHARE_MEDIA.GOOGLEPLUS,
                new SocializeListeners.SnsPostListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onComplete(SHARE_MEDIA share_media, int stCode, SocializeEntity socializeEntity) {
                        if (stCode == 200) {
                            SharedPreferenceUtil.editLastShare(new Date().getTime());
                        }
                    }

                });
    }

    private static void addFacePlatform(Activity context, UMSocialService mController) {
    }

    /**
     * Registers the QQ and QZone handlers with the same app id and key, each pointing at
     * share_url. It is called from share() before the board opens.
     */
    private static void addQQPlatform(Activity context, UMSocialService mController) {
        // 添加QQ支持, 并且设置QQ分享内容的target url
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(context, "YOUR_QQ_APP_ID",
                "YOUR_QQ_APP_KEY");
        qqSsoHandler.setTargetUrl(context.getString(R.string.share_url));
        qqSsoHandler.addToSocialSDK();
        // 添加QZone支持, 并且设置QQ分享内容的target url
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(context, "YOUR_QQ_APP_ID",
                "YOUR_QQ_APP_KEY");
        qZoneSsoHandler.setTargetUrl(context.getString(R.string.share_url));
        qZoneSsoHandler.addToSocialSDK();

    }

    /**
     * Registers two Weixin handlers with the same app id, one for chat and one for Moments after
     * setToCircle(true). Unlike shareWeixin and shareCircel, this method sets the target URL after
     * addToSocialSDK.
     */
    private static void addWXPlatform(Activity context, UMSocialService mController) {
        UMWXHandler wxHandler = new UMWXHandler(context,
                "YOUR_WEIXIN_APP_ID");
        wxHandler.addToSocialSDK();
        wxHandler.setTargetUrl(context.getString(R.string.share_url));
        UMWXHandler wxCircleHandler = new UMWXHandler(context,
                "YOUR_WEIXIN_APP_ID");
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
        wxCircleHandler.setTargetUrl(context.getString(R.string.share_url));


    }

    public static void shareBlue(Activity context) {
    }

    public static void shareFacebook(Activity context) {
    }


    /**
     * Posts straight to Twitter. supportAppPlatform enables Twitter for this controller's config,
     * using the same descriptor as the service.
     */
    public static void shareTwite(final Activity context, String content, String path) {
        final UMSocialService mController = UMServiceFactory
                .getUMSocialService("me.welvilix.mygirl", RequestType.SOCIAL);
        mController.getConfig().supportAppPlatform(context, SHARE_MEDIA.TWITTER, "me.welvilix.mygirl",
                true);
        // The image is built from a File rather than a decoded Bitmap, so this method does not
        // load the picture into memory itself. An empty path falls back to text plus the launcher
        // icon.
        if (!TextUtils.isEmpty(path)) {
            mController.setShareMedia(new UMImage(context, new File(path)));
        } else {
            mController.setShareContent(content);
            mController.setShareImage(new UMImage(context, R.drawable.ic_launcher));
        }
        mController.directShare(context, SHARE_MEDIA.TWITTER,
                new SocializeListeners.SnsPostListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onComplete(SHARE_MEDIA share_media,
                                           int stCode, SocializeEntity socializeEntity) {
                        if (stCode == 200) {
                            SharedPreferenceUtil.editLastShare(new Date().getTime());
                        }
                    }
                });
    }

    /**
     * Posts straight to Instagram after registering UMInstagramHandler, which takes no app id. A
     * non-empty path sends only the decoded image, while an empty path sends the text with the
     * launcher icon.
     */
    public static void shareInstagram(final Activity context, String content, String path) {
        final UMSocialService mController = UMServiceFactory
                .getUMSocialService("me.welvilix.mygirl", RequestType.SOCIAL);
        UMInstagramHandler instagramHandler = new UMInstagramHandler(context);
        instagramHandler.addToSocialSDK();

        if (!TextUtils.isEmpty(path)) {
            mController.setShareMedia(new UMImage(context, BitmapFactory.decodeFile(path)));
        } else {
            mController.setShareContent(content);
            mController.setShareImage(new UMImage(context, R.drawable.ic_launcher));
        }
        mController.directShare(context, SHARE_MEDIA.INSTAGRAM, new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(SHARE_MEDIA share_media,
                                   int stCode, SocializeEntity socializeEntity) {
                if (stCode == 200) {
                    SharedPreferenceUtil.editLastShare(new Date().getTime());
                }
            }
        });

    }

    /**
     * Posts straight to WhatsApp without registering any handler first. The branches match
     * shareInstagram: image only with a path, and text plus launcher icon without one.
     */
    public static void shareWhatsApp(final Activity context, String content, String path) {
        final UMSocialService mController = UMServiceFactory
                .getUMSocialService("me.welvilix.mygirl", RequestType.SOCIAL);
        if (!TextUtils.isEmpty(path)) {
            mController.setShareMedia(new UMImage(context, BitmapFactory.decodeFile(path)));
        } else {
            mController.setShareContent(content);
            mController.setShareImage(new UMImage(context, R.drawable.ic_launcher));
        }
        mController.directShare(context, SHARE_MEDIA.WHATSAPP, new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(SHARE_MEDIA share_media,
                                   int stCode, SocializeEntity socializeEntity) {
                if (stCode == 200) {
                    SharedPreferenceUtil.editLastShare(new Date().getTime());
                }
            }
        });
    }

    /**
     * Opens the Android chooser with an ACTION_SEND intent whose subject is R.string.share_title.
     * Unlike the Umeng methods, it records no share time.
     */
    public static void shareSystem(Activity context, String content, String path) {

        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_title));

        if (null != content) {
            share.setType("text/*");
            share.putExtra(Intent.EXTRA_TEXT, content);
        }
        if (null != path) {
            share.setType("image/*");
            // Uri.fromFile turns the path into a file-scheme URI for the receiving app.
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        }
        // createChooser wraps the intent, so the user picks a target app each time, under the same
        // share_title heading.
        context.startActivity(Intent.createChooser(share, context.getString(R.string.share_title)));
    }
}
