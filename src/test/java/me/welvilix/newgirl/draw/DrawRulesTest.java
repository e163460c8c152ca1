/*
 * Robolectric tests of the rules under the drawing screen, run with no activity. Each test starts
 * from a resource init and the dy style built into DrawResourceMgr's static group map. The tests
 * cover locked and hidden items in GroupModel, index clamping and offset steps, a downloaded
 * Resource.json, DrawDefaultMgr's random presets, a part download cut off midway, and the drawing
 * JSON round trip through ImportUtil.
 */
package me.welvilix.newgirl.draw;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.welvilix.newgirl.bean.CopyModel;
import me.welvilix.newgirl.data.DrawDefaultMgr;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.ui.drawmodel.ItemModel;
import me.welvilix.newgirl.ui.widget.DrawItemMgr;
import me.welvilix.newgirl.util.ImportUtil;
import me.welvilix.newgirl.util.ResLockMgr;
import me.welvilix.newgirl.util.SharedPreferenceUtil;
import me.welvilix.rescache.ImageLoader;
import me.welvilix.rescache.ResCache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the drawing screen rests on: resource lists, selection and offset, random presets,
 * the drawing JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawRulesTest {

	private Context ctx;

	@Before
	public void init() {
		// Both calls run before every test because tests change the shared static groups, and the
		// dy style is the one each test reads.
		ctx = RuntimeEnvironment.getApplication();
		DrawResourceMgr.initResource(ctx);
		DrawResourceMgr.buildStyleResource(DrawResourceMgr.RES_STYLE_DY);
	}

	private static GroupModel group(DrawItemType t) {
		return DrawResourceMgr.groupMap.get(t);
	}

	@Test
	public void lockedItemsStayLockedUntilUnlockedAndHiddenOnesLeaveTheGrid() {
		// dy_hair_2 starts locked, and the unlock only shows after both init calls run again.
		assertTrue(group(DrawItemType.HAIR).getItemById("dy_hair_2").isLock());
		new ResLockMgr().unLock("dy_hair_2", true);
		DrawResourceMgr.initResource(ctx);
		DrawResourceMgr.buildStyleResource(DrawResourceMgr.RES_STYLE_DY);
		assertFalse(group(DrawItemType.HAIR).getItemById("dy_hair_2").isLock());
		GroupModel mouth = group(DrawItemType.MOUTH);
		// The dy mouth grid has two items, with dy_mouth_3 in the hide list, so the second grid
		// item has index 1.
		assertEquals(2, mouth.getResList().size());
		assertEquals(1, mouth.getResList().get(1).index);
		mouth.setSubId("dy_mouth_3");
		assertTrue(mouth.isHide());
		assertEquals("dy_mouth_3", mouth.getSubId());
		// Choosing a hidden id marks the group hidden and keeps the id, and no grid item stays
		// checked.
		assertFalse(mouth.getResList().get(0).isCheck());
		// A grid pick then is one of the grid's items.
		mouth.setSubIndex(1);
		// A grid index clears the hidden choice again.
		assertEquals("dy_mouth_2", mouth.getSubId());
		// More hidden items than visible ones; a group made without a hide list.
		List<DrawResourceMgr.Item> items = new ArrayList<DrawResourceMgr.Item>(mouth.getResList());
		items.addAll(mouth.getHideList());
		// There is one visible item and two hidden ones, so looking up a hidden id must still
		// succeed.
		GroupModel few = new GroupModel(DrawItemType.MOUTH, items.subList(0, 1), items.subList(1, 3), 0);
		few.setSubId("dy_mouth_3");
		assertEquals("dy_mouth_3", few.getSubId());
		// Without a hide list, an id that is not in the grid does not mark the group hidden.
		GroupModel plain = new GroupModel(DrawItemType.MOUTH, mouth.getResList(), 0);
		plain.setSubId("dy_mouth_3");
		assertFalse(plain.isHide());
	}

	@Test
	public void subIndexClampsAndOffsetsStepAwayFromZero() {
		GroupModel face = group(DrawItemType.FACE);
		// Index 5 clamps to the last face, 1, but it does not check that item.
		face.setSubIndex(5);
		assertEquals(1, face.getSubIndex());
		assertFalse(face.getResList().get(1).isCheck());
		// A null id falls back to index 0.
		face.setSubId(null);
		assertEquals(0, face.getSubIndex());
		assertTrue(DrawItemType.isPaopao(DrawItemType.TEXT));
		assertFalse(DrawItemType.isStandardFace(DrawItemType.FACE));
		// Brow is 100 px high on a 640 px canvas: 20% of it in 10 steps of 2 px.
		ItemModel brow = new DrawItemMgr(640, 1136, DrawResourceMgr.groupMap).getItemModel(DrawItemType.BROW);
		// Inputs of 3 and -3 give offsets of 2 and -2, while 1 and -1 stay 1 and -1, so small
		// moves do not round to zero. An input of 99 stops at 20 px.
		brow.setOtPix(3f);
		assertEquals(2, brow.getOffset());
		brow.setOtPix(-3f);
		assertEquals(-2, brow.getOffset());
		brow.setOtPix(1f);
		assertEquals(1, brow.getOffset());
		brow.setOtPix(-1f);
		assertEquals(-1, brow.getOffset());
		brow.setOtPix(99f);
		assertEquals(20f, brow.getOtPix(), 0f);
	}

	@Test
	public void downloadedStyleKeepsIdsSnapPointsAndScale() throws Exception {
		File dir = new File(ctx.getFilesDir(), "down");
		dir.mkdirs();
		// The list gives one hand with scale 0.5 and snap point 300, 600, and two faces.
		// buildDownStyleResource builds groupMap from it, keeping the file's ids.
		FileWriter w = new FileWriter(new File(dir, "Resource.json"));
		w.write("{\"Data\":[{\"id\":\"1\",\"Hand\":[{\"id\":\"h1\",\"fileName\":\"h1.png\",\"scale\":0.5,"
				+ "\"snapX\":300,\"snapY\":600}]},{\"id\":\"2\",\"Face\":[{\"id\":\"f1\",\"fileName\":\"f1.png\"},"
				+ "{\"id\":\"f2\",\"fileName\":\"f2.png\"}]}]}");
		w.close();
		DrawResourceMgr.buildDownStyleResource(ctx, dir.getPath(), "down");
		DrawResourceMgr.Item hand = group(DrawItemType.HAND).getResList().get(0);
		assertEquals("h1", hand.id);
		assertEquals(0.5, hand.scale, 0);
		assertEquals(600, hand.y);
		GroupModel face = group(DrawItemType.FACE);
		face.setSubId("f2");
		assertEquals(1, face.getSubIndex());
		face.setSubId("gone");
		// An unknown id in a group built from this list does not mark the group hidden.
		assertFalse(face.isHide());
	}

	@Test
	public void randomNeverRepeatsAndReachesEveryPreset() throws Exception {
		DrawDefaultMgr mgr = new DrawDefaultMgr(ctx, DrawResourceMgr.RES_STYLE_DY);
		// The presets differ in hue: 0, 30 and 200.
		Set<Integer> seen = new HashSet<Integer>();
		int last = -1;
		// Forty picks over the three presets: no pick may repeat the one before it, and all three
		// must turn up.
		for (int i = 0; i < 40; i++) {
			int hue = mgr.getRandom().hue;
			assertNotEquals(last, hue);
			seen.add(last = hue);
		}
		assertEquals(3, seen.size());
		// With two presets the picks alternate.
		Field f = DrawDefaultMgr.class.getDeclaredField("pathList");
		f.setAccessible(true);
		// Reflection cuts pathList down to two preset files. With no repeat allowed, the picks
		// must go a, b, a.
		f.set(mgr, new String[] {"preset_1.txt", "preset_2.txt"});
		int a = mgr.getRandom().hue;
		int b = mgr.getRandom().hue;
		assertNotEquals(a, b);
		assertEquals(a, mgr.getRandom().hue);
	}

	@Test
	public void partCutOffMidDownloadIsNotCached() throws Exception {
		// the server sends 3 of 100 bytes and then goes quiet until the read times out
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final Socket[] peer = new Socket[1];
		new Thread(() -> {
			try {
				peer[0] = server.accept();
				peer[0].getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nabc".getBytes());
			} catch (IOException e) {
			}
		}).start();
		String url = "http://127.0.0.1:" + server.getLocalPort() + "/";
		// The resource url is pointed at the local server, so the cache fetches the part from it.
		SharedPreferenceUtil.editResUrl(url);
		ImageLoader loader = new ImageLoader(ctx);
		// The short body must make the cache report a failure and leave nothing stored under url
		// plus cut.png.
		assertTrue(new ResCache("parts/cut.png", loader, null).isCacheFailed());
		assertFalse(loader.isExists(url + "cut.png"));
		// The accept has happened by now, so peer holds the server end, which stayed open through
		// the whole read.
		peer[0].close();
		server.close();
	}

	@Test
	public void drawingJsonRoundTrips() {
		group(DrawItemType.FACE).setSubIndex(1);
		group(DrawItemType.EYE).setOffset(-3f);
		group(DrawItemType.HAND).setHue(200);
		// Face index 1, an eye offset of -3 and hand hue 200 go through JSON and back, and the hue
		// comes back at the CopyModel's top level.
		String js = ImportUtil.cModel2json(ImportUtil.groups2cModel(DrawResourceMgr.itemTypes));
		CopyModel cm = ImportUtil.json2cModel(js);
		assertEquals("dy_face_2", cm.getCopyItem("Face").subId);
		assertEquals(-3, cm.getCopyItem("Eye").offset);
		assertEquals(200, cm.hue);
		// JSON without the DRAW_FLAG marker parses to null.
		assertNull(ImportUtil.json2cModel(js.replace(ImportUtil.DRAW_FLAG, "other")));
	}
}
