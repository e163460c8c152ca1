/*
 * Tests that a res1.json list in the cache folder takes over the dy style when the resources are
 * rebuilt, and that the draw folder paths follow the saved preference. The first test writes the
 * list and rebuilds. It then checks the dy groups, unlocks one item through ResLockMgr and
 * rebuilds again. The finally block deletes the list so later tests build the dy style from the
 * assets again.
 */
package me.welvilix.newgirl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.ResLockMgr;
import me.welvilix.newgirl.util.SharedPreferenceUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResourceRulesTest {

	@Test
	public void downloadedListWinsAndKeepsHiddenAndLockedItems() throws Exception {
		// the first start clears lists left by old versions
		DrawResourceMgr.initResource(MyApp.app());
		// The list goes into MyConstants.CACHE_PATH, and mkdirs makes that folder if it is not
		// there yet.
		File cache = new File(MyConstants.CACHE_PATH);
		cache.mkdirs();
		File list = new File(cache, "res1.json");
		FileWriter w = new FileWriter(list);
		// Group 1 holds three hair items: a plain one, one marked hide, and one marked needlock
		// with scale 0.5 and snap point 10, 20. Group 2 has only an unknown key, and it must yield
		// no group at all.
		w.write("{\"Data\":[{\"id\":\"1\",\"Hair\":["
				+ "{\"id\":\"t_a\",\"fileName\":\"a.png\",\"thumbFile\":\"a_t.png\"},"
				+ "{\"id\":\"t_b\",\"fileName\":\"b.png\",\"thumbFile\":\"b_t.png\",\"hide\":true},"
				+ "{\"id\":\"t_c\",\"fileName\":\"c.png\",\"thumbFile\":\"c_t.png\",\"needlock\":true,\"scale\":0.5,\"snapX\":10,\"snapY\":20}]},"
				+ "{\"id\":\"2\",\"Unknown\":[{\"id\":\"x\"}]}]}");
		w.close();
		try {
			// This rebuild runs with the list in place, so the dy groups come from the list.
			DrawResourceMgr.initResource(MyApp.app());
			List<GroupModel> dy = DrawResourceMgr.gmListDy;
			assertEquals(1, dy.size());
			GroupModel hair = dy.get(0);
			assertEquals(DrawItemType.HAIR, hair.getType());
			// The hidden t_b leaves the grid for the hide list, so the locked t_c moves up to
			// index 1 and its rid gets the Android/ prefix.
			assertEquals(2, hair.getResList().size());
			assertEquals("t_b", hair.getHideList().get(0).id);
			DrawResourceMgr.Item a = hair.getResList().get(0), c = hair.getResList().get(1);
			assertEquals(1, c.index);
			assertEquals("Android/c.png", c.rid);
			assertFalse(a.isLock());
			assertTrue(c.isLock());
			// Item a has no snapX, snapY or scale, so it takes the values 320, 441 and 1.0. Item c
			// keeps its given scale and snapY.
			assertEquals(320, a.x);
			assertEquals(441, a.y);
			assertEquals(1.0, a.scale, 0);
			assertEquals(0.5, c.scale, 0);
			assertEquals(20, c.y);
			// the other style still comes from the assets
			assertTrue(DrawResourceMgr.gmListJxd.size() > 4);

			new ResLockMgr().unLock("t_c", true);
			// The unlock outlives a full rebuild, so the same list now gives an unlocked t_c.
			DrawResourceMgr.initResource(MyApp.app());
			assertFalse(DrawResourceMgr.gmListDy.get(0).getResList().get(1).isLock());
		} finally {
			// Deleting the list here keeps later tests from reading it, even when an assertion
			// above fails.
			list.delete();
		}
	}

	@Test
	public void drawPathFollowsTheSavedFolder() {
		// getDrawPath returns the saved folder as it is, and the temp path adds the separator and
		// temp to it.
		SharedPreferenceUtil.putKeyString(MyConstants.NAME_KEY, "/sdcard/MyGirls");
		assertEquals("/sdcard/MyGirls", FileUtil.getDrawPath());
		assertEquals("/sdcard/MyGirls" + File.separator + "temp", FileUtil.getDrawTempPath());
	}
}
