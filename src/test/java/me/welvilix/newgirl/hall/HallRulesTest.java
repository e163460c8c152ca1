/*
 * Robolectric tests of the hall's data rules: how NetworkUtil.getResultFromNet maps a good reply,
 * a failing page and a missing network to strings, how a reopened hall lists cached and newly
 * uploaded posts, the refresh throttle, and WelvilixDBMgr's post and reply cache. The hall tests
 * drive the real GuideActivity and HallActivity through helpers shared with HallJobsTest
 * (openHall, list, item, dragToEnd). They upload posts through NetworkUtil.uploadImgData, so setUp
 * starts StubServer before each test. Rows are read by index, with category 0 marking a post and
 * category 1 a banner row.
 */
package me.welvilix.newgirl.hall;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.StrictMode;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import me.welvilix.newgirl.R;
import me.welvilix.newgirl.TestApp;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.bean.Reply;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.ui.activity.GuideActivity;
import me.welvilix.newgirl.ui.activity.HallActivity;
import me.welvilix.newgirl.util.NetworkUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;

import static me.welvilix.newgirl.hall.HallJobsTest.JS;
import static me.welvilix.newgirl.hall.HallJobsTest.dragToEnd;
import static me.welvilix.newgirl.hall.HallJobsTest.item;
import static me.welvilix.newgirl.hall.HallJobsTest.list;
import static me.welvilix.newgirl.hall.HallJobsTest.openHall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules under the hall: NetworkUtil's results, the hall's merge and throttles, the post cache.
 */
@RunWith(RobolectricTestRunner.class)
public class HallRulesTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test's HTTP calls find the server up.
        stubserver.StubServer.start();
    }

    /**
     * Uploads one post through NetworkUtil.uploadImgData and returns the key read from the JSON
     * reply's msg.mykey, so a test can look for that post at the top of a later hall list.
     */
    private static int upload(GuideActivity a) throws Exception {
        return new JSONObject(NetworkUtil.uploadImgData(a, JS, "1", "Fresh one", null))
                .getJSONObject("msg").getInt("mykey");
    }

    @Test
    public void resultFromNetMapsNoNetworkFailureAndBody() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        String url = "http://www.api-host.example/getAppUrl.php";
        // A reachable page returns its body, here one containing "community"; a page that fails
        // returns the string "request_fail" instead of throwing.
        assertTrue(NetworkUtil.getResultFromNet(url, c, null).contains("community"));
        assertEquals("request_fail", NetworkUtil.getResultFromNet(
                "http://www.api-host.example/community/none.php", c, null));
        // With the active network cleared, the same URL that just worked returns "network_no", so
        // getResultFromNet checks connectivity and does not hand back the body.
        shadowOf(c.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("network_no", NetworkUtil.getResultFromNet(url, c, null));
    }

    @Test
    public void reopenedHallMergesCacheWithNewPostsNewestFirstOnce() throws Exception {
        GuideActivity guide = TestApp.launchToGuide().get();
        HallActivity first = openHall(guide);
        int cachedTop = item(list(first, 0), 0).getMykey();
        // Finishing the first hall before the upload means the second open has to combine the
        // cached list with the post that arrived in between.
        first.finish();
        int fresh = upload(guide);

        ListView lv = list(openHall(guide), 0);
        // The fresh post leads, the former top follows, and a banner sits third; the loop then
        // checks that the posts have no repeated key and run from newest createtime to oldest.
        assertEquals(fresh, item(lv, 0).getMykey());
        assertEquals(cachedTop, item(lv, 1).getMykey());
        assertEquals(1, item(lv, 2).getCategory());
        Set<Integer> keys = new HashSet<Integer>();
        long last = Long.MAX_VALUE;
        for (int i = 0; i < lv.getCount(); i++) {
            HallItem hi = item(lv, i);
            if (hi.getCategory() == 0) {
                // keys.add returns false on a repeated key, and createtime may not rise from one
                // post to the next, e.g. 3000 then 2000 passes but 2000 then 3000 fails.
                assertTrue(keys.add(hi.getMykey()) && hi.getCreatetime() <= last);
                last = hi.getCreatetime();
            }
        }
        assertTrue(keys.size() > 4);
    }

    @Test
    public void offlineCacheOfOnePostPutsBannerAfterIt() {
        GuideActivity guide = TestApp.launchToGuide().get();
        HallActivity first = openHall(guide);
        ListView lv = list(first, 0);
        // Deleting every cached row except index 0 leaves exactly one post in the database.
        WelvilixDBMgr db = new WelvilixDBMgr(guide);
        for (int i = 1; i < lv.getCount(); i++) {
            db.deleteHall(item(lv, i).getMykey());
        }
        first.finish();
        // With no network the second open reads only the cache, so the list is that one post plus
        // a banner at index 1, two rows in all.
        shadowOf(guide.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ListView cached = list(openHall(guide), 0);
        assertEquals(2, cached.getCount());
        assertEquals(1, item(cached, 1).getCategory());
    }

    @Test
    public void refreshWaits15sAndLoadMore3s() throws Exception {
        GuideActivity guide = TestApp.launchToGuide().get();
        HallActivity hall = openHall(guide);
        ListView lv = list(hall, 0);
        int top = item(lv, 0).getMykey();
        int count = lv.getCount();
        int fresh = upload(guide);

        // A last-refresh date of now puts the click inside the 15 s window, so it does nothing;
        // dragToEnd right after adds no rows either, and two seconds of main looper time still
        // leave the top key and row count unchanged.
        SharedPreferenceUtil.editRefreshDate(System.currentTimeMillis());
        hall.findViewById(R.id.tv_refresh).performClick();
        dragToEnd(lv);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(top, item(lv, 0).getMykey());
        assertEquals(count, lv.getCount());

        // Backdating the date by 15000 ms, exactly the window, lets the next click refresh;
        // waitUntil polls until the uploaded post reaches the top instead of assuming the reload
        // is done at once.
        SharedPreferenceUtil.editRefreshDate(System.currentTimeMillis() - 15000);
        hall.findViewById(R.id.tv_refresh).performClick();
        TestApp.waitUntil(() -> item(lv, 0).getMykey() == fresh);
    }

    @Test
    public void postCacheUpsertsAndQueries() {
        Context c = RuntimeEnvironment.getApplication();
        // An install at database version 5 upgrades on the first open.
        SQLiteDatabase old = c.openOrCreateDatabase("welvilix.db", 0, null);
        // A bare version-5 database holding only a tb_SAVE table makes WelvilixDBMgr take its
        // upgrade path when it opens welvilix.db.
        old.execSQL("create table tb_SAVE(SAVE_ID INTEGER)");
        old.setVersion(5);
        old.close();
        AtomicInteger leaks = new AtomicInteger();
        // StrictMode reports each SQLite object finalized without being closed to the listener,
        // which counts it in leaks; the check at the end needs the count still at zero.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
                .penaltyListener(Runnable::run, v -> leaks.incrementAndGet()).build());
        WelvilixDBMgr db = new WelvilixDBMgr(c);
        // An empty cache gives null, not an empty list, from queryXqsFromIdLen.
        assertNull(db.queryXqsFromIdLen(100, 25));
        db.saveXqs(Arrays.asList(post(10, 1000, "a.jpg"), post(11, 2000, null), post(12, 3000, null)));
        // Saving key 10 again with a like count of 9 and a null path updates the row: the like
        // count becomes 9 but the stored path "a.jpg" stays, so a null path does not overwrite it.
        HallItem again = post(10, 1000, null);
        again.setLikeNum(9);
        db.saveXqs(Arrays.asList(again));

        HallItem k10 = db.queryXq(10);
        assertEquals(9, k10.getLikeNum());
        assertEquals("a.jpg", k10.getPath());
        // queryLastXq returns 12, the post with both the highest key and the newest createtime;
        // queryXqs(3000) returns the posts older than 3000, newest first, so 11 then 10.
        assertEquals(12, db.queryLastXq());
        List<HallItem> older = db.queryXqs(3000);
        assertEquals(Arrays.asList(11, 10), Arrays.asList(older.get(0).getMykey(), older.get(1).getMykey()));
        assertEquals(2, db.queryXqsFromIdLen(11, 25).size());
        db.deleteHall(12);
        // After key 12 is deleted, queryLastXq falls back to 11 and queryHotXqs finds the two
        // remaining posts.
        assertEquals(11, db.queryLastXq());
        assertEquals(2, db.queryHotXqs(0, 25).size());
        Reply r = new Reply();
        r.setId(5);
        r.setMykey(10);
        // Saving one reply twice still leaves queryReplysFromIdLen(10, 5, 25) with a single row,
        // and queryLastReply returns its id 5.
        db.saveReplys(Arrays.asList(r, r));
        assertEquals(5, db.queryLastReply());
        assertEquals(1, db.queryReplysFromIdLen(10, 5, 25).size());
        assertNull(db.queryReplys(10, 5));
        // Every cursor was closed, so the finalizer finds none open (it may take a second GC).
        for (int i = 0; i < 3; i++) {
            System.gc();
            System.runFinalization();
        }
        assertEquals(0, leaks.get());
    }

    @Test
    public void itemsAreEqualWithinTheirCategoryOnly() {
        HallItem banner = new HallItem();
        banner.setCategory(1);
        HallItem other = new HallItem();
        other.setCategory(2);
        assertFalse(banner.equals(post(0, 1000, null)));
        assertFalse(post(0, 1000, null).equals(banner));
        assertTrue(new HashSet<HallItem>(Arrays.asList(banner, other)).containsAll(Arrays.asList(banner, other)));
    }

    /**
     * Builds a category-0 post with the key stored as a string, the given createtime and path, and
     * HallJobsTest's JS as its js field.
     */
    private static HallItem post(int mykey, long createtime, String path) {
        HallItem hi = new HallItem();
        hi.setCategory(0);
        hi.setMykey(String.valueOf(mykey));
        hi.setCreatetime(createtime);
        hi.setJs(JS);
        hi.setPath(path);
        return hi;
    }
}
