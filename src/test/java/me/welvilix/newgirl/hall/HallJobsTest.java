/*
 * Tests of the hall (the community post pages) reached from the guide screen, run against
 * StubServer, which is started before each test. Helpers open the hall, wait for a pager page's
 * list to get rows, scroll a row onto the screen, and drag the list past its end. serverPost reads
 * a post back through NetworkUtil.updateImgData, so a test can check the server's state as well as
 * the screen. The tests cover the newest, hot and history pages, likes, comments, sharing, the
 * banner row, and deleting a saved post from history. JS is a small drawing document used both for
 * uploads and for the local save.
 */
package me.welvilix.newgirl.hall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.ui.widget.DanmakuSurfaceView;
import me.welvilix.newgirl.R;
import me.welvilix.newgirl.TestApp;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.ui.activity.DrawCanvasActivity;
import me.welvilix.newgirl.ui.activity.GuideActivity;
import me.welvilix.newgirl.ui.activity.HallActivity;
import me.welvilix.newgirl.ui.activity.ShareActivity;
import me.welvilix.newgirl.ui.activity.ShowPicActivity;
import me.welvilix.newgirl.util.BASE64Util;
import me.welvilix.newgirl.util.ImportUtil;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The hall's jobs from the guide screen, against the stand-in community server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RealSleepClock.class)
public class HallJobsTest {

    /**
     * A minimal drawing: face and hair parts, plus a bubble whose text "Fresh one" the tests later
     * look for as a caption.
     */
    static final String JS = "{\"myppk\":\"btowsdraw\",\"style\":0,\"version\":\"1\",\"data\":["
            + "{\"type\":\"Face\",\"id\":\"dy_face_1\",\"offset\":0},{\"type\":\"Hair\",\"id\":\"dy_hair_1\",\"offset\":0}],"
            + "\"svg\":{\"id\":\"dy_paopao_1\",\"svgX\":0,\"svgY\":0,\"svgW\":100,\"svgH\":100,\"text\":\"Fresh one\"}}";

    @Before
    public void setUp() throws Exception {
        stubserver.StubServer.start();
    }

    static HallActivity openHall() {
        // Launches the app to the guide screen, then opens the hall from there.
        return openHall(TestApp.launchToGuide().get());
    }

    static HallActivity openHall(GuideActivity guide) {
        // The history button on the guide screen is what opens the hall.
        guide.onClickEvent(guide.findViewById(R.id.guide_history));
        return TestApp.follow(guide, HallActivity.class).get();
    }

    /** The list of a pager page (0 hall, 1 hot, 2 history), once it has rows. */
    static ListView list(FragmentActivity a, int page) {
        final ListView[] lv = new ListView[1];
        TestApp.waitUntil(() -> {
            // FragmentPagerAdapter tags each page's fragment as "android:switcher:<pager
            // id>:<position>", so this finds the page without going through its adapter.
            Fragment f = a.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.hall_pager + ":" + page);
            if (f == null || f.getView() == null) {
                return false;
            }
            // The pull-to-refresh widget wraps the real ListView, which getRefreshableView
            // returns.
            lv[0] = ((PullToRefreshListView) f.getView().findViewById(R.id.pull_refresh_list))
                    .getRefreshableView();
            // The wait ends only once the list has rows, so a page that stays empty runs until the
            // wait gives up.
            return lv[0].getCount() > 0;
        });
        return lv[0];
    }

    static HallItem item(ListView lv, int pos) {
        return (HallItem) lv.getAdapter().getItem(pos);
    }

    /** The row on screen at a position, scrolled to it. */
    static View row(ListView lv, int pos) {
        lv.setSelection(pos);
        // Idling the main looper for 100 ms lets the list lay out after the jump. The row's child
        // index is then its position minus the first visible position.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return lv.getChildAt(pos - lv.getFirstVisiblePosition());
    }

    /** A slow finger drag up the list, past its end, let go without a fling. */
    static void dragToEnd(ListView lv) {
        long t = SystemClock.uptimeMillis();
        int x = lv.getWidth() / 2;
        int y = lv.getHeight() - 5;
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Forty moves of 50 px, each 50 ms apart, cover 2000 px. Holding at y minus 2000 until t +
        // 3000 brings the speed at release to zero, so no fling starts.
        for (int i = 1; i <= 40; i++) {
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y - i * 50, 0));
        }
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_MOVE, x, y - 2000, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, x, y - 2000, 0));
    }

    /** The first post without a picture: its page draws it from the drawing JSON. */
    static int drawn(ListView lv) {
        int i = 0;
        // Category 0 with no picture path is the kind of post whose page is drawn from its JSON.
        while (item(lv, i).getCategory() != 0 || item(lv, i).getPath() != null) {
            i++;
        }
        return i;
    }

    /** The server's post as updateImgData tells it. */
    static JSONObject serverPost(Activity a, int mykey) throws Exception {
        // The key goes in a one-element JSON array. optJSONObject(0) yields null when "res" is
        // empty, which the history test uses to see that a post has gone.
        return new JSONObject(NetworkUtil.updateImgData(a, "[" + mykey + "]"))
                .getJSONObject("msg").getJSONArray("res").optJSONObject(0);
    }

    static ShowPicActivity open(HallActivity hall, ListView lv, int pos) {
        row(lv, pos).findViewById(R.id.listitem_layout).performClick();
        return TestApp.follow(hall, ShowPicActivity.class).get();
    }

    static boolean flies(ShowPicActivity show, String text) {
        DanmakuSurfaceView v = (DanmakuSurfaceView) show.findViewById(R.id.danmaku);
        // The items are first copied to an array, so the loop does not walk the live danmaku
        // collection.
        for (BaseDanmaku d : v.getDanmakus().items.toArray(new BaseDanmaku[0])) {
            if (text.equals(d.text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void newestPostsLoadRefreshMoreAndOffline() throws Exception {
        stubserver.StubServer.stop();
        stubserver.StubServer.start();
        GuideActivity guide = TestApp.launchToGuide().get();
        JSONArray page = new JSONObject(NetworkUtil.getImgData(guide, "1", 0, "0"))
                .getJSONObject("msg").getJSONArray("res");
        // The server's first page comes newest first, so mykey falls down the list.
        assertTrue(page.getJSONObject(0).getInt("mykey") > page.getJSONObject(1).getInt("mykey"));
        HallActivity hall = openHall(guide);
        ListView lv = list(hall, 0);
        // Position 2 of the newest list holds a category 1 row, the banner.
        assertEquals(1, item(lv, 2).getCategory());
        int top = item(lv, 0).getMykey();
        assertTrue(top > item(lv, 1).getMykey());
        TestApp.screenshot(hall, "hall");

        // A post uploaded after the list loaded must reach the top after a refresh, while the
        // banner stays at position 2.
        int fresh = new JSONObject(NetworkUtil.uploadImgData(hall, JS, "1", "Fresh one", null))
                .getJSONObject("msg").getInt("mykey");
        hall.findViewById(R.id.tv_refresh).performClick();
        TestApp.waitUntil(() -> item(lv, 0).getMykey() == fresh);
        assertEquals(1, item(lv, 2).getCategory());

        int count = lv.getCount();
        SharedPreferenceUtil.editRefreshDate(System.currentTimeMillis() - 3000);
        dragToEnd(lv);
        TestApp.waitUntil(() -> lv.getCount() > count);
        // Rows added past the old end are older, so they have smaller keys than the row above
        // them.
        assertTrue(item(lv, count).getMykey() < item(lv, count - 1).getMykey());

        // With no active network, a newly opened hall must show the cached list, still starting
        // with the fresh post and still with the banner at position 2.
        shadowOf(hall.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ListView cached = list(openHall(guide), 0);
        assertEquals(fresh, item(cached, 0).getMykey());
        assertEquals(1, item(cached, 2).getCategory());
    }

    @Test
    public void hotTabListsMostViewed() {
        HallActivity hall = openHall();
        hall.findViewById(R.id.layout_hot).performClick();
        ListView lv = list(hall, 1);
        // Every row from index 1 on is an ordinary post (category 0), and view counts never rise
        // down the list.
        for (int i = 1; i < lv.getCount(); i++) {
            assertEquals(0, item(lv, i).getCategory());
            assertTrue(item(lv, i - 1).getViewNum() >= item(lv, i).getViewNum());
        }
    }

    @Test
    public void likeFromListAndPostPage() throws Exception {
        HallActivity hall = openHall();
        ListView lv = list(hall, 0);
        int k = item(lv, 0).getMykey();
        int likes = serverPost(hall, k).getInt("likeNum");
        View row = row(lv, 0);
        row.findViewById(R.id.iv_heart).performClick();
        // The count on the row updates at once, while the server catches up asynchronously.
        assertEquals(String.valueOf(likes + 1), ((TextView) row.findViewById(R.id.tv_heart)).getText());
        TestApp.waitUntil(() -> serverPost(hall, k).getInt("likeNum") == likes + 1);

        ShowPicActivity show = open(hall, lv, 0);
        show.findViewById(R.id.layout_heart).performClick();
        // The post page's heart removes the like given from the list, so both the screen and the
        // server drop back to the original count.
        assertEquals(String.valueOf(likes), ((TextView) show.findViewById(R.id.tv_heart)).getText());
        TestApp.waitUntil(() -> serverPost(hall, k).getInt("likeNum") == likes);
        assertEquals(-1, ShowPicActivity.click_num);
    }

    @Test
    public void postPageShowsPictureAndFlyingComments() throws Exception {
        HallActivity hall = openHall();
        hall.findViewById(R.id.layout_hot).performClick();
        ListView lv = list(hall, 1);
        // In the stub data, the most-viewed post has key 2.
        assertEquals(2, item(lv, 0).getMykey());
        ShowPicActivity show = open(hall, lv, 0);
        TestApp.waitUntil(() -> show.findViewById(R.id.layout_content).getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) show.findViewById(R.id.iv_show)).getDrawable());
        TestApp.waitUntil(() -> flies(show, "Wow"));
        TestApp.screenshot(show, "hall_post");
        show.finish();

        // The drawn post has no picture, so its page renders one into temp_<mykey>.jpg in the
        // cache directory.
        File temp = new File(hall.getCacheDir(), "temp_" + item(lv, drawn(lv)).getMykey() + ".jpg");
        ShowPicActivity built = open(hall, lv, drawn(lv));
        TestApp.waitUntil(() -> built.findViewById(R.id.layout_content).getVisibility() == View.VISIBLE);
        assertTrue(temp.exists());
    }

    @Test
    public void commentIsRefusedEmptyThenStoredAndShown() throws Exception {
        HallActivity hall = openHall();
        ListView lv = list(hall, 0);
        int k = item(lv, 0).getMykey();
        ShowPicActivity show = open(hall, lv, 0);
        TextView count = (TextView) show.findViewById(R.id.tv_comment);
        int before = Integer.parseInt(count.getText().toString());
        show.findViewById(R.id.layout_comment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Sending the empty dialog is refused with the txt_not_null toast, and the dialog stays
        // usable for the retry below.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals(show.getString(R.string.txt_not_null), ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.et_content)).setText("Great bubble");
        dialog.findViewById(R.id.btn_ok).performClick();
        TestApp.waitUntil(() -> show.getString(R.string.txt_send_success).equals(ShadowToast.getTextOfLatestToast()));
        // After a successful send, the count rises by one, the text flies across the danmaku view
        // and the server's comment list holds it.
        assertEquals(String.valueOf(before + 1), count.getText());
        assertTrue(flies(show, "Great bubble"));
        assertTrue(NetworkUtil.getCommentImg(show, String.valueOf(k), "1", "0").contains("Great bubble"));
    }

    @Test
    public void sharePostPicture() {
        HallActivity hall = openHall();
        hall.findViewById(R.id.layout_hot).performClick();
        ShowPicActivity show = open(hall, list(hall, 1), 0);
        TestApp.waitUntil(() -> show.findViewById(R.id.layout_content).getVisibility() == View.VISIBLE);
        show.findViewById(R.id.title_btn_share).performClick();
        Intent share = shadowOf(show).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(new File(share.getStringExtra("imgPath")).exists());
    }

    @Test
    public void bannerRowSharesAndDraws() {
        HallActivity hall = openHall();
        // Row 2 is the banner; its share uses the share_content text, and its draw button finishes
        // the hall.
        View banner = row(list(hall, 0), 2);
        banner.findViewById(R.id.ib_share).performClick();
        Intent share = shadowOf(hall).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(hall.getString(R.string.share_content), share.getStringExtra("content"));
        banner.findViewById(R.id.ib_draw).performClick();
        assertTrue(hall.isFinishing());
    }

    @Test
    public void historyListsSavesAndEditsSharesDeletes() throws Exception {
        GuideActivity guide = TestApp.launchToGuide().get();
        // One 60x80 bitmap serves both uses: a PNG thumbnail for the local save, and JPEG bytes
        // encoded in Base64 for the upload.
        Bitmap bm = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xFF3366CC);
        File thumb = new File(guide.getCacheDir(), "thumb.png");
        FileOutputStream out = new FileOutputStream(thumb);
        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 80, jpg);
        WelvilixDBMgr db = new WelvilixDBMgr(guide);
        // The local save gets saveId and the upload gets key k. setUploadKey links the two, which
        // lets the history row fetch its caption from the server.
        long saveId = db.saveCopyModel(guide, "res_style_dy", ImportUtil.json2cModel(JS), null, thumb.getPath());
        String up = NetworkUtil.uploadImgData(guide, JS, "1", "Fresh one", BASE64Util.encoded(jpg.toByteArray()));
        int k = new JSONObject(up).getJSONObject("msg").getInt("mykey");
        db.setUploadKey(saveId, String.valueOf(k));

        HallActivity hall = openHall(guide);
        hall.findViewById(R.id.layout_mine).performClick();
        ListView lv = list(hall, 2);
        // The row's caption comes from the server's copy of the post (updateImgData).
        TestApp.waitUntil(() -> "Fresh one".equals(((TextView) row(lv, 0).findViewById(R.id.tv_con)).getText()));
        View row = row(lv, 0);
        row.findViewById(R.id.iv_edit).performClick();
        // Edit reopens the drawing screen with the saved model's id and its style.
        Intent edit = shadowOf(hall).getNextStartedActivity();
        assertEquals(DrawCanvasActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(saveId, edit.getLongExtra("save_id", 0));
        assertEquals("res_style_dy", edit.getStringExtra("style"));
        row.findViewById(R.id.iv_share).performClick();
        // History shares the local thumbnail file, not a server copy.
        assertEquals(thumb.getPath(), shadowOf(hall).getNextStartedActivity().getStringExtra("imgPath"));

        row.findViewById(R.id.iv_del).performClick();
        // Deleting removes the row locally, shows the empty layout, and deletes the post on the
        // server, after which serverPost returns null.
        TestApp.waitUntil(() -> lv.getCount() == 0);
        // The empty-state layout sits two levels above the ListView, beside the pull-to-refresh
        // widget.
        View none = ((View) lv.getParent().getParent()).findViewById(R.id.layout_none);
        assertEquals(View.VISIBLE, none.getVisibility());
        TestApp.waitUntil(() -> serverPost(hall, k) == null);
        none.findViewById(R.id.btn_goto).performClick();
        assertTrue(hall.isFinishing());
    }
}
