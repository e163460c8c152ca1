/*
 * Robolectric tests of the update, resource-pack, notification and settings flows, each driving
 * the real GuideActivity or SettingActivity against StubServer, which setUp starts and tearDown
 * stops. setUp clears the stored JSON version, update time and web version so a test begins with
 * no known release. tearDown deletes the resource lists written into MyConstants.CACHE_PATH and
 * reloads DrawResourceMgr, so one test's pack does not carry into the next. guide() waits for the
 * guide's update check before a test touches the screen, and settings() builds on it. Private
 * UpdateUtils checks are reached through reflection.
 */
package me.welvilix.newgirl.settings;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.android.tpush.XGPushConfig;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Reply;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;

import me.welvilix.newgirl.MyConstants;
import me.welvilix.newgirl.NotifyService;
import me.welvilix.newgirl.R;
import me.welvilix.newgirl.TestApp;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.activity.DrawCanvasActivity;
import me.welvilix.newgirl.ui.activity.FeedbackActivity;
import me.welvilix.newgirl.ui.activity.GuideActivity;
import me.welvilix.newgirl.ui.activity.SettingActivity;
import me.welvilix.newgirl.ui.activity.ShareActivity;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.util.ApkUtils;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.newgirl.util.UpdateUtils;
import me.welvilix.rescache.ImageLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Guide's update check, app and resource-pack update, the update notification, and the settings
 * screen, against the update server of stubs/ (release 1.1 against the manifest's 1.0).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Base URL of resource parts; ImageLoader locates each cached part by RES plus its file name.
	 */
	private static final String RES = "http://res.example/trueresourcezip/Android/";
	/**
	 * URL that every update flow must hand to DownloadManager for release 1.1.
	 */
	private static final String APK = "http://www.app-updates.example/android/apk/WelviLix_1.1.apk";

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		stubserver.StubServer.start();
		// With the web version empty, a SettingActivity opened without the guide's check knows no
		// release, which settingsUpdateWithoutKnownVersionToasts depends on.
		SharedPreferenceUtil.editJsonVer("0");
		SharedPreferenceUtil.editUpdateTime(0);
		SharedPreferenceUtil.editWebVersion("");
	}

	@After
	public void tearDown() {
		stubserver.StubServer.stop();
		// Both the plain lists and their .djt forms go, since the guide's check writes the .djt
		// files and the pack download writes res1.json; initResource then reloads DrawResourceMgr
		// from what is left.
		for (String n : new String[] { "res1.json", "res2.json", "res1.json.djt", "res2.json.djt" }) {
			new File(MyConstants.CACHE_PATH + n).delete();
		}
		DrawResourceMgr.initResource(app);
	}

	/** The guide as the launcher opens it, once its update check has found 1.1. */
	private GuideActivity guide() {
		final GuideActivity guide = TestApp.launchToGuide().get();
		// The setting button turns to guide_btn_setting_p once the check has found 1.1; waitUntil
		// polls for that instead of assuming the check is done when launch returns.
		TestApp.waitUntil(() -> res((ImageView) guide.findViewById(R.id.iv_guide_setting)) == R.drawable.guide_btn_setting_p);
		return guide;
	}

	private SettingActivity settings() {
		GuideActivity guide = guide();
		guide.findViewById(R.id.iv_guide_setting).performClick();
		// TestApp.follow builds the activity the guide started, so settings() ends on a live
		// SettingActivity.
		return TestApp.follow(guide, SettingActivity.class).get();
	}

	private static int res(ImageView v) {
		// Reads which resource id the view's drawable was created from, so tests can tell the on
		// and off icons apart.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	private static DownloadManager.Request lastDownload() {
		DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
		// Returns the newest request queued with DownloadManager, the one the flow under test just
		// started.
		return shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1);
	}

	@Test
	public void guideCheckSetsTipsFetchesListsAndPromptsOnceBeforeDrawing() {
		GuideActivity guide = guide();
		// After the check the web version is 1.1, both .djt lists are cached and the download tip
		// is shown.
		assertEquals("1.1", SharedPreferenceUtil.readWebVersion());
		assertTrue(new File(MyConstants.CACHE_PATH + "res1.json.djt").exists());
		assertTrue(new File(MyConstants.CACHE_PATH + "res2.json.djt").exists());
		assertEquals(View.VISIBLE, guide.findViewById(R.id.iv_tip_download).getVisibility());

		guide.findViewById(R.id.left_girl).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		// Declining the prompt still goes on to drawing; idleMainLooper runs the posted start
		// before the next activity is read.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(DrawCanvasActivity.class.getName(),
				shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsUpdateShowsReleaseAndDownloadsApk() {
		SettingActivity s = settings();
		s.findViewById(R.id.setting_update).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		List<String> texts = TestApp.texts(d.getWindow().getDecorView());
		// The dialog shows the release name and its size text "2.4M"; on failure the assertion
		// message lists every text found in it.
		assertTrue(texts.toString(), texts.contains("1.1") && texts.contains("2.4M"));
		// Confirming queues the APK download into a file named after the release.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		DownloadManager.Request r = lastDownload();
		assertEquals(APK, shadowOf(r).getUri().toString());
		assertTrue(shadowOf(r).getDestination().toString().endsWith("WelviLix_1.1.apk"));

		// the finished download, signed as the app is, goes to the installer by its file path
		Signature[] sign = { new Signature(new byte[] { 1 }) };
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = sign;
		PackageInfo apk = new PackageInfo();
		apk.signatures = sign;
		String path = shadowOf(r).getDestination().getPath();
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(path, apk);
		UpdateUtils.updateApk(app, shadowOf(r).getId());
		assertEquals("file://" + path, shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void settingsUpdateWithoutKnownVersionToasts() {
		// Built directly instead of through the guide, so no check has run and the stored web
		// version is still empty; the update tap then only shows the soft_update_no toast.
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		s.findViewById(R.id.setting_update).performClick();
		assertEquals(app.getString(R.string.soft_update_no), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resourcePackDownloadsNewPartsAndReplacesLists() {
		GuideActivity guide = guide();
		guide.findViewById(R.id.iv_guide_download).performClick();
		assertFalse(SharedPreferenceUtil.readNewRes());
		final Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btn_start).performClick();
		// tv_d_done shows download_tip2 once the pack download has finished, which waitUntil polls
		// for.
		TestApp.waitUntil(() -> app.getString(R.string.download_tip2)
				.equals(((TextView) d.findViewById(R.id.tv_d_done)).getText().toString()));

		ImageLoader loader = new ImageLoader(app);
		// Only new parts are fetched: both hat_2 files are cached but dy_hat_1 is not, and the
		// downloaded res1.json replaces the list, so DrawResourceMgr's dy groups now hold
		// dy_hat_2.
		assertTrue(loader.isExists(RES + "dy_hat_2.png") && loader.isExists(RES + "jxd_hat_2_t.png"));
		assertFalse(loader.isExists(RES + "dy_hat_1.png"));
		assertTrue(new File(MyConstants.CACHE_PATH + "res1.json").exists());
		boolean found = false;
		for (GroupModel g : DrawResourceMgr.gmListDy) {
			for (DrawResourceMgr.Item i : g.getResList()) {
				found |= "dy_hat_2".equals(i.id);
			}
		}
		assertTrue(found);
	}

	@Test
	public void cacheDialogSkipsAssetsAndCachedParts() throws Exception {
		GuideActivity guide = guide();
		ImageLoader loader = new ImageLoader(app);
		// Empty files at each new part's cache path make ImageLoader treat those parts as present,
		// so the dialog has nothing left to fetch and reports download_tip_none.
		for (String n : new String[] { "dy_hat_2.png", "dy_hat_2_t.png", "jxd_hat_2.png", "jxd_hat_2_t.png" }) {
			new FileOutputStream(new File(loader.getSrcPath(RES + n))).close();
		}
		guide.findViewById(R.id.iv_guide_download).performClick();
		final Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.btn_start).performClick();
		TestApp.waitUntil(() -> app.getString(R.string.download_tip_none)
				.equals(((TextView) d.findViewById(R.id.tv_d_done)).getText().toString()));
	}

	@Test
	public void feedbackSendsIntoTheConversation() {
		SettingActivity s = settings();
		s.findViewById(R.id.setting_contact).performClick();
		FeedbackActivity f = TestApp.follow(s, FeedbackActivity.class).get();
		ListView list = (ListView) f.findViewById(R.id.listview);
		// The conversation opens with the welcome text as row 0; sending appends the typed text
		// both as the list's last row and to the feedback library's default conversation.
		assertEquals(app.getString(R.string.feedback_welcome), list.getAdapter().getItem(0));
		((TextView) f.findViewById(R.id.et_content)).setText("More hats please");
		f.findViewById(R.id.btn_ok).performClick();
		assertEquals("More hats please", list.getAdapter().getItem(list.getAdapter().getCount() - 1));
		List<Reply> replies = new FeedbackAgent(app).getDefaultConversation().getReplyList();
		assertEquals("More hats please", replies.get(replies.size() - 1).getContent());
		TextView row = (TextView) list.getAdapter().getView(0, null, list);
		// Row 0 is drawn in a color whose red part is below 128, e.g. red 0x33 passes and 0xFF
		// fails.
		assertTrue(Color.red(row.getCurrentTextColor()) < 128);
	}

	@Test
	public void pushToggleUnregistersAndRegisters() {
		SharedPreferenceUtil.editTpushEnable(true);
		SettingActivity s = settings();
		ImageView icon = (ImageView) s.findViewById(R.id.iv_tpush);
		// With push on, a tap switches the icon to setting_off and empties the stored token; a
		// second tap turns it back on and stores the push library's token, which must not be
		// empty.
		s.findViewById(R.id.setting_tpush).performClick();
		assertEquals(R.drawable.setting_off, res(icon));
		assertEquals("", SharedPreferenceUtil.readTpushToken());
		s.findViewById(R.id.setting_tpush).performClick();
		assertEquals(R.drawable.setting_on, res(icon));
		assertEquals(XGPushConfig.getToken(app), SharedPreferenceUtil.readTpushToken());
		assertFalse(SharedPreferenceUtil.readTpushToken().isEmpty());
	}

	@Test
	public void partnerPageDownloadGoesToInstaller() {
		SettingActivity s = settings();
		s.findViewById(R.id.setting_store).performClick();
		WebView web = (WebView) s.findViewById(R.id.web);
		// The store page loads the partner download page; its download listener queues the APK,
		// and a completion broadcast for that download id makes the activity start ACTION_VIEW
		// with the package-archive type.
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("apphost.example/download.php"));
		shadowOf(web).getDownloadListener().onDownloadStart("http://www.apphost.example/Partner.apk", "", "",
				"application/vnd.android.package-archive", 100);
		DownloadManager.Request r = lastDownload();
		assertEquals("http://www.apphost.example/Partner.apk", shadowOf(r).getUri().toString());
		shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(r).getId()));
		ShadowLooper.idleMainLooper();
		Intent install = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void dailyAlarmNotifiesAndTapStartsUpdate() {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The alarm scheduled with AlarmManager carries type 3; running NotifyService with that
		// intent posts one notification whose text begins with "New hats".
		Intent alarm = shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(3, alarm.getIntExtra("type", 0));
		Robolectric.buildService(NotifyService.class, alarm).create().startCommand(0, 1);
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestApp.waitUntil(() -> shadowOf(nm).size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The notification uses a custom content view; applying it inflates the views so tv_msg
		// can be read.
		View v = n.contentView.apply(app, null);
		assertTrue(((TextView) v.findViewById(R.id.tv_msg)).getText().toString().startsWith("New hats"));

		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		// With no store app resolvable, running the notification's tap intent downloads the 1.1
		// APK.
		Robolectric.buildService(NotifyService.class, tap).create().startCommand(0, 2);
		assertEquals(APK, shadowOf(lastDownload()).getUri().toString());

		// with Google Play installed the tap opens the store
		ResolveInfo play = new ResolveInfo();
		play.activityInfo = new ActivityInfo();
		play.activityInfo.applicationInfo = new ApplicationInfo();
		play.activityInfo.applicationInfo.packageName = "com.android.vending";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), play);
		Robolectric.buildService(NotifyService.class, tap).create().startCommand(0, 3);
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
		assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void settingsShowsVersionSharesAndGoesBack() {
		SettingActivity s = settings();
		// The version text is "v" plus the manifest version 1.0; share opens ShareActivity with
		// share_content, and back finishes the screen.
		assertEquals("v1.0", ((TextView) s.findViewById(R.id.tv_version)).getText().toString());
		s.findViewById(R.id.setting_share).performClick();
		Intent share = shadowOf(s).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(app.getString(R.string.share_content), share.getStringExtra("content"));
		s.findViewById(R.id.title_btn_back).performClick();
		assertTrue(s.isFinishing());
	}

	@Test
	public void mobileDataIsUsedOnlyWhenAllowedUntilWifiIsJoined() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// wifi switched on but not joined, mobile data up
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// checkNetwork's flag allows mobile data: without it a mobile-only connection gives
		// "network_mobile", with it "network_can_used".
		assertEquals("network_mobile", NetworkUtil.checkNetwork(app, false));
		assertEquals("network_can_used", NetworkUtil.checkNetwork(app, true));
		// Once wifi is connected the result is "network_can_used" even with the flag false.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("network_can_used", NetworkUtil.checkNetwork(app, false));
	}

	@Test
	public void publicKeyIsTheCertificatesModulus() {
		// ApkUtils.getPublicKey takes the encoded certificate and returns its key's modulus as
		// lowercase hex, compared here with the expected string for this fixed certificate.
		byte[] cert = Base64.decode("MIIBcTCCARugAwIBAgIUNnzilhkLGrybX9jqQC68KJlZWrswDQYJKoZIhvcNAQELBQAwDDEKMAgGA1UEAwwBYTAgFw0y"
				+ "NjEyMTMwNTI3MDBaGA8yMTI2MTExOTA1MjcwMFowDDEKMAgGA1UEAwwBYTBcMA0GCSqGSIb3DQEBAQUAA0sAMEgCQQDyADwV"
				+ "dNWUDjnVwsxnRrH+VlVisYJORGC5NHD3DEudAOHsN2Tn/6bNguhgNqXWAcHp4yhIKhGxuOmN5EWjBiOJAgMBAAGjUzBRMB0G"
				+ "A1UdDgQWBBTKjWxoZ4i4v7TWqwm2w5Nd90/V4zAfBgNVHSMEGDAWgBTKjWxoZ4i4v7TWqwm2w5Nd90/V4zAPBgNVHRMBAf8E"
				+ "BTADAQH/MA0GCSqGSIb3DQEBCwUAA0EACF2mZCK10h1S3H+zWBevi3X0/6Zs0WZuUPUlROo772QfHDerStgYgOX7zKwH9X8Q"
				+ "mQuM9/n2ItRoEoXa6lp9rg==", Base64.DEFAULT);
		assertEquals("f2003c1574d5940e39d5c2cc6746b1fe565562b1824e4460b93470f70c4b9d00"
				+ "e1ec3764e7ffa6cd82e86036a5d601c1e9e328482a11b1b8e98de445a3062389", ApkUtils.getPublicKey(cert));
	}

	@Test
	public void versionComparisonNeedsNewerTwoPartVersion() throws Exception {
		// chkIsUpdateByVersionName is private, so it is called reflectively, with the installed
		// version first and the server's second.
		Method m = UpdateUtils.class.getDeclaredMethod("chkIsUpdateByVersionName", String.class, String.class);
		m.setAccessible(true);
		// Only a newer version of exactly two numeric parts counts: 1.0 to 1.1 and 1.9 to 2.0
		// pass, while an older or equal version, a three-part 1.1.0 or a non-numeric 1.0test does
		// not.
		assertEquals(true, m.invoke(null, "1.0", "1.1"));
		assertEquals(true, m.invoke(null, "1.9", "2.0"));
		assertEquals(false, m.invoke(null, "1.1", "1.0"));
		assertEquals(false, m.invoke(null, "1.0", "1.0"));
		assertEquals(false, m.invoke(null, "1.0", "1.1.0"));
		assertEquals(false, m.invoke(null, "1.0test", "2.0"));
	}

	@Test
	public void checkIsNewRejectsBadReplies() throws Exception {
		// checkIsNew accepts a reply whose status is "ok" and rejects one with another status or
		// with no status at all.
		Method m = UpdateUtils.class.getDeclaredMethod("checkIsNew", JSONObject.class);
		m.setAccessible(true);
		assertEquals(false, m.invoke(null, new JSONObject("{\"status\":\"error\"}")));
		assertEquals(false, m.invoke(null, new JSONObject("{\"msg\":{}}")));
		assertEquals(true, m.invoke(null, new JSONObject("{\"status\":\"ok\"}")));
	}
}
