/*
 * Builds the drawing resource lists from JSON descriptions, turning each style entry into a
 * GroupModel of Item objects whose file paths get a prefix. initResource deletes the old RES1 and
 * RES2 directories and legacy cache files, then fills gmListDy and gmListJxd from res1.json and
 * res2.json. It reads the cache path first and falls back to the assets. buildStyleResource then
 * picks one of those lists by style name and rebuilds the static groupMap and itemTypes;
 * buildDownStyleResource does the same from a path through getGmList. All state is static and
 * shared, so initResource must run before buildStyleResource, or the loop there iterates a null
 * list.
 */
package me.welvilix.newgirl.mgr;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import me.welvilix.newgirl.MyConstants;
import me.welvilix.newgirl.bean.ResItem;
import me.welvilix.newgirl.bean.ResStyle;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.ui.drawmodel.ResColorModel;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.JsonUtil;
import me.welvilix.newgirl.util.ResLockMgr;
import me.welvilix.newgirl.util.SharedPreferenceUtil;

/**
 * 读取资源文件工具类
 */
public class DrawResourceMgr {
	
	/**
	 * Style keys. buildStyleResource compares only against RES_STYLE_JXD, so any other value, null
	 * included, selects the Dy list.
	 */
	public static final String RES_STYLE_DY = "res_style_dy";
	public static final String RES_STYLE_JXD = "res_style_jxd";
	
	// 本地设计稿资源数量
	public static int res_count;
	
	public static final ResColorModel NONE_COLOR = new ResColorModel(-1, Color.BLACK);
	/**
	 * setModel adds this to itemTypes and maps it under HAND.
	 */
	public static GroupModel bodyModel;
	/**
	 * Holds one group per type. If two groups share a type, the later one replaces the earlier in
	 * the map while both stay in itemTypes.
	 */
	public static HashMap<DrawItemType, GroupModel> groupMap;
	public static List<GroupModel> itemTypes;
	public static List<ResColorModel> drawColors;
	public static List<GroupModel> gmListDy;
	public static List<GroupModel> gmListJxd;
	public static String resStyle;
	

	public static void initResource(Context context) {
		doForAss(context);
	}

	/**
	 * After initResource both lists are non-null even when reading failed, because getResList
	 * returns an empty list rather than null.
	 */
	public static boolean needResInit() {
		return gmListDy == null || gmListJxd == null;
	}

	public static boolean needResBuild() {
		return groupMap == null || itemTypes == null;
	}

	/**
	 * 加载本地设计稿
	 */
	public static List<GroupModel> doForCache(Context context) {
		// Reset here and incremented once per item by getTmpList, so it counts only the items of
		// these two cached files.
		res_count = 0;
		List<GroupModel> tmpGroupList = new ArrayList<GroupModel>();
		// getTmpList returns an empty list for a missing or unreadable file, so the combined list
		// is never null.
		tmpGroupList.addAll(getTmpList(context, "res1.json"));
		tmpGroupList.addAll(getTmpList(context, "res2.json"));
		return tmpGroupList;
	}

	
	/**
	 * Recursively removes the RES1 and RES2 directories under the app's files directory.
	 */
	private static void doForAss(Context context) {
		File oldDir1 = new File(context.getFilesDir().getPath(), "RES1");
		if (oldDir1 != null && oldDir1.exists()) {
			delete(oldDir1);
		}
		
		File oldDir2 = new File(context.getFilesDir().getPath(), "RES2");
		if (oldDir2 != null && oldDir2.exists()) {
			delete(oldDir2);
		}
		
		// 清理旧版本遗留的缓存资源
		if(SharedPreferenceUtil.readOldJson()){
			// Removes both cached JSON files and the whole cache directory, then writes false
			// through editOldJson.
			File js1 = new File(MyConstants.CACHE_PATH + "res1.json");
			File js2 = new File(MyConstants.CACHE_PATH + "res2.json");
			js1.delete();
			js2.delete();
			delete(new File(MyConstants.CACHE_PATH));
			SharedPreferenceUtil.editOldJson(false);
		}
		
		// This has to come after the cleanup. getResList tries CACHE_PATH first, so once the
		// cached copies are deleted it reads the asset copies instead.
		gmListDy = getResList(context, "res1.json");
		gmListJxd = getResList(context, "res2.json");
	}
	
	/**
	 * Deletes depth-first, children before the parent, because File.delete does not remove a
	 * non-empty directory. A null listFiles result, which happens on an I/O error, is treated like
	 * an empty directory. A path that is neither a file nor a directory is left alone.
	 */
	public static void delete(File file) {
		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {
			File[] childFiles = file.listFiles();
			if (childFiles == null || childFiles.length == 0) {
				file.delete();
				return;
			}

			for (int i = 0; i < childFiles.length; i++) {
				delete(childFiles[i]);
			}
			file.delete();
		}
	}

	/**
	 * Unzips RES1.zip and RES2.zip from the assets through getStyleList and loads their style
	 * lists.
	 */
	private static void doForRes(Context context) {
		buildCommonResource(context);
		gmListDy = getStyleList(context, "RES1.zip");
		gmListJxd = getStyleList(context, "RES2.zip");
	}

	private static void buildCommonResource(Context context) {
	}

	private static void unzip(Context context, String zipName) {
		// The destination is the name before the first dot, e.g. "RES1.zip" gives "RES1". A name
		// without a dot makes indexOf return -1, and substring throws.
		String destName = zipName.substring(0, zipName.indexOf("."));
		FileUtil.unZipInAssets(context, zipName, destName);
	}

	private static List<Item> getCommonResource(Context context, String pkgPath, String jsPath, String typeName) {
		String destName = pkgPath.substring(0, pkgPath.indexOf("."));
		List<ResItem> bgList = JsonUtil.getCommonItems(context, jsPath, typeName);
		String bgPath = FileUtil.unZipInAssets(context, pkgPath, destName);

		List<Item> resList;
		if (TextUtils.isEmpty(bgPath)) {
			resList = new ArrayList<Item>();
		} else {
			bgPath = bgPath + "/" + typeName + "/";
			resList = new ArrayList<Item>();
			DrawItemType type = DrawItemType.getDrawItemType(typeName);
			if (bgList != null){
				for (ResItem rItem : bgList) {
					Item item = new Item();
					if (isNotBlank(rItem.getMaskFile())) {
						item.mask = bgPath + rItem.getMaskFile();
					}
					if (isNotBlank(rItem.getFileName())) {
						item.rid = bgPath + rItem.getFileName();
					}
					if (isNotBlank(rItem.getThumbFile())) {
						item.thumb = bgPath + rItem.getThumbFile();
					}
					if (isNotBlank(rItem.getCanSwipe())) {
						// The move flag comes from the item type, not from the JSON value. A
						// non-blank canSwipe only decides whether it is copied.
						item.moveFlag = type.isMoveFlag();
					}
					resList.add(item);
				}
			}
		}
		return resList;
	}
	
	/**
	 * Returns false for null, "" and whitespace-only strings.
	 */
	private static boolean isNotBlank(String value){
		boolean flag = false;
		if(value != null && !value.trim().isEmpty()){
			flag = true;
		}
		
		return flag;
	}
	
	/**
	 * For example, "RES2.zip" unzips into "RES2". An empty unzip path gives an empty list instead
	 * of a failed read.
	 */
	private static List<GroupModel> getStyleList(Context context, String pkgPath) {
		String destName = pkgPath.substring(0, pkgPath.indexOf("."));

		//获取解压目录
		String path = FileUtil.unZipInAssets(context, pkgPath, destName);
		return TextUtils.isEmpty(path) ? new ArrayList<GroupModel>() : getGmList(context, path);
	}

	/**
	 * Styles come from path, but item files are prefixed with the app's files directory, not with
	 * path. Styles with no items are skipped, and the hidden list is always empty. If a
	 * NullPointerException is caught, the groups built before it are still returned.
	 */
	public static List<GroupModel> getGmList(Context context, String path) {
		List<GroupModel> gmList = new ArrayList<GroupModel>();

		try {
			List<ResStyle> styleList = JsonUtil.getResStyles(context, path);
			for (ResStyle style : styleList) {
				DrawItemType type = DrawItemType.getDrawItemType(style.getName());
				List<ResItem> itemList = style.getItems();
				List<Item> resList = new ArrayList<Item>();
				if (itemList != null && itemList.size() != 0) {
					String filePath = context.getFilesDir().getPath() + File.separator;
					int i = 0;
					for (ResItem rItem : itemList) {
						Item item = new Item();
						if (isNotBlank(rItem.getMaskFile())) {
							item.mask = filePath + rItem.getMaskFile();
						}
						if (isNotBlank(rItem.getFileName())) {
							item.rid = filePath + rItem.getFileName();
						}
						if (isNotBlank(rItem.getThumbFile())) {
							item.thumb = filePath + rItem.getThumbFile();
						}
						if (isNotBlank(rItem.getCanSwipe())) {
							item.moveFlag = type.isMoveFlag();
						}
						if (isNotBlank(rItem.getId())) {
							item.id = rItem.getId();
						}
						item.x = rItem.getX();
						item.y = rItem.getY();
						item.scale = rItem.getScale();
						// Numbers the items 0, 1, 2, … within each group.
						item.index = i++;
						resList.add(item);
					}
					gmList.add(new GroupModel(type, resList, new ArrayList<Item>(), 0));
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return gmList;
	}

	/**
	 * Needs groupMap and itemTypes built first; otherwise both are null here.
	 */
	private static void setModel() {
		itemTypes.add(bodyModel);
		groupMap.put(DrawItemType.HAND, bodyModel);
	}

	/**
	 * Each call replaces groupMap and itemTypes with new containers. The GroupModel objects stay
	 * the same instances held in gmListDy or gmListJxd, so changes to them last across calls.
	 */
	public static void buildStyleResource(String style) {
		resStyle = style;
		Log.d("demo1", "style:" + style);
		List<GroupModel> gmList = RES_STYLE_JXD.equals(style) ? gmListJxd : gmListDy;
		groupMap = new HashMap<DrawItemType, GroupModel>();
		itemTypes = new ArrayList<GroupModel>();
		for (GroupModel gm : gmList) {
			Log.d("demo1", "map add:" + gm.getType());
			itemTypes.add(gm);
			groupMap.put(gm.getType(), gm);
		}
		
	}
	
	/**
	 * resStyle is set even when getGmList returns an empty list, which leaves both containers
	 * empty.
	 */
	public static void buildDownStyleResource(Context context, String path, String style) {
		resStyle = style;
		List<GroupModel> gmList = getGmList(context, path);
		groupMap = new HashMap<DrawItemType, GroupModel>();
		itemTypes = new ArrayList<GroupModel>();
		for (GroupModel gm : gmList) {
			itemTypes.add(gm);
			groupMap.put(gm.getType(), gm);
		}
		
	}

	/**
	 * Sorts newest first by comparing file2 to file1. For example, a file modified at 200 comes
	 * before one modified at 100.
	 */
	static class FileComparator implements Comparator<File>{	   
	    @Override
	    public int compare(File file1, File file2) {
	        return Long.compare(file2.lastModified(), file1.lastModified());
	    }		
	}
	
	public static class ItemPackage {
		private final String path;
		private final List<ResStyle> list;
		private ItemPackage(String path, List<ResStyle> list) {
			this.path = path;
			this.list = list;
		}
		public String getPath() {
			return path;
		}
		public List<ResStyle> getList() {
			return list;
		}
		
	}


	/**
	 * Reads CACHE_PATH + jsName + ".djt". Any exception while opening or parsing yields an empty
	 * list. Styles with an unknown type are skipped, and item paths get the "Android/" prefix.
	 */
	private static List<GroupModel> getTmpList(Context context, String jsName) {
		List<GroupModel> gmList = new ArrayList<GroupModel>();
		List<ResStyle> styleList;
		try {
			InputStream is = new FileInputStream(MyConstants.CACHE_PATH + jsName + ".djt");
			styleList = JsonUtil.getResFromStream(context, is, jsName);
		} catch (Exception e) {
			return gmList;
		}
		for (ResStyle style : styleList) {
			DrawItemType type = DrawItemType.getDrawItemType(style.getName());
			if(type == null)
				continue;
			List<ResItem> itemList = style.getItems();
			List<Item> resList = new ArrayList<Item>();
			List<Item> hideList = new ArrayList<Item>();
			if (itemList != null && itemList.size() != 0) {
				String filePath = "Android/";
				for (ResItem rItem : itemList) {
					Item item = new Item();
					if (isNotBlank(rItem.getMaskFile())) {
						item.mask = filePath + rItem.getMaskFile();
					}
					if (isNotBlank(rItem.getFileName())) {
						item.rid = filePath + rItem.getFileName();
					}
					if (isNotBlank(rItem.getThumbFile())) {
						item.thumb = filePath + rItem.getThumbFile();
					}
					if (isNotBlank(rItem.getCanSwipe())) {
						item.moveFlag = type.isMoveFlag();
					}
					if (isNotBlank(rItem.getId())) {
						item.id = rItem.getId();
					}
					item.x = rItem.getX();
					item.y = rItem.getY();
					item.scale = rItem.getScale();
					resList.add(item);
					res_count++;
				}
				gmList.add(new GroupModel(type, resList, hideList,0));
			}
		}

		return gmList;
	}

	/**
	 * Tries the copy under CACHE_PATH first. If that fails in any way, it opens "Android/" +
	 * jsName from the assets. An IOException from the assets is caught outside, returning whatever
	 * groups were built.
	 */
	private static List<GroupModel> getResList(Context context, String jsName) {
		AssetManager assMgr = context.getAssets();
		List<GroupModel> gmList = new ArrayList<GroupModel>();
		ResLockMgr lMgr = new ResLockMgr();
		try {
			List<ResStyle> styleList = null;
			//兼容老资源在files路径下
			try {
				InputStream is = new FileInputStream(MyConstants.CACHE_PATH + jsName);
				styleList = JsonUtil.getResFromStream(context, is, jsName);
			} catch (Exception e) {
				InputStream is = assMgr.open("Android/" + jsName);
				styleList = JsonUtil.getResFromStream(context, is, jsName);
			}
			for (ResStyle style : styleList) {
				DrawItemType type = DrawItemType.getDrawItemType(style.getName());
				if(type == null) {
					Log.d("demo2", "t name:" + style.getName());
					continue;
				}
				List<ResItem> itemList = style.getItems();
				List<Item> resList = new ArrayList<Item>();
				List<Item> hideList = new ArrayList<Item>();
				if (itemList != null && itemList.size() != 0) {
					int i = 0;
					String filePath = "Android/";
					for (ResItem rItem : itemList) {
						Item item = new Item();
						if (isNotBlank(rItem.getMaskFile())) {
							item.mask = filePath + rItem.getMaskFile();
						}
						if (isNotBlank(rItem.getFileName())) {
							item.rid = filePath + rItem.getFileName();
						}
						if (isNotBlank(rItem.getThumbFile())) {
							item.thumb = filePath + rItem.getThumbFile();
						}
						if (isNotBlank(rItem.getCanSwipe())) {
							item.moveFlag = type.isMoveFlag();
						}
						if (isNotBlank(rItem.getId())) {
							item.id = rItem.getId();
						}
						item.x = rItem.getX();
						item.y = rItem.getY();
						item.scale = rItem.getScale();
						// An item is locked only when the JSON marks it locked and lMgr.check
						// reports false for its id.
						item.lock = rItem.isLock() && !lMgr.check(item.id);
						item.hide = rItem.isHide();
						// Hidden items go to hideList without an index. Visible items are numbered
						// consecutively.
						if(item.hide){
							hideList.add(item);
						} else{
							item.index = i++;
							resList.add(item);
						}
						
						// 表情分组中第一个可见项之后插入人脸表情
						if(DrawItemType.EMOJI.equals(type) && i == 1){
							i = addFaceEmoji(resList, i);
						}
					}
					gmList.add(new GroupModel(type, resList, hideList, 0));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return gmList;
	}

	/**
	 * Appends an entry with id "face:emoji:" and no rid, then one item per saved face file. It
	 * returns the next free index.
	 */
	private static int addFaceEmoji(List<Item> resList, int i) {
		Item add = new Item();
		add.id = "face:emoji:";
		add.rid = null;
		add.thumb = "add_emoji";
		add.index = i++;
		resList.add(add);
		
		//人脸表情列表
		String dir = FileUtil.getDrawPath() + File.separator + "face_emoji";
		String tDir = FileUtil.getDrawPath() + File.separator + "face_emoji_thumb" + File.separator;
		File dirFile = new File(dir);
		// Creates the face_emoji directory if it is missing. A plain file with that name is
		// deleted and replaced by the directory.
		if(!dirFile.exists()){
			dirFile.mkdirs();
		} else if(!dirFile.isDirectory()){
			dirFile.delete();
			dirFile.mkdirs();
		}
		
		File[] files = dirFile.listFiles();
		List<File> fList = new ArrayList<File>();
		// listFiles returns null when listing fails; then only the add entry is appended.
		if(files != null){
			for(File f : files){
				String name = f.getName();
				if(name.startsWith("Face_Emoji_") && name.endsWith(".dpt")){
					fList.add(f);
				}
			}
			
			Collections.sort(fList, new FileComparator());
			
			for(File f : fList){
				String name = f.getName();
				String path = f.getAbsolutePath();
				Item item = new Item();
				// The absolute path serves as both id and rid. The thumbnail is the file of the
				// same name in the thumb directory.
				item.id = path;
				item.rid = path;
				item.thumb = tDir + name;
				item.moveFlag = false;
				item.isFaceEmoji = true;
				item.index = i++;
				resList.add(item);
			}
		}
		
		return i;
	}

	/**
	 * Item is nested, so the loaders above set lock and hide directly, while other code goes
	 * through the accessors.
	 */
	public static class Item {
		public String mask;
		public String rid;
		public boolean moveFlag = false;
		public String thumb;
		public String id;
		public int x;
		public int y;
		public double scale;
		private boolean check = false;
		private boolean lock = false;
		private boolean hide = false;
		public boolean isFaceEmoji = false;
		public int index;
		
		public boolean isHide() {
			return hide;
		}

		public void setHide(boolean hide) {
			this.hide = hide;
		}

		public boolean isLock() {
			return lock;
		}

		public void setLock(boolean lock) {
			this.lock = lock;
		}
		
		public boolean isCheck() {
			return check;
		}

		public void setCheck(boolean check) {
			this.check = check;
		}
		
	}
}
