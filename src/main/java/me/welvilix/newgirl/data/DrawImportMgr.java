/*
 * Loads the default models from a bundled asset and applies a CopyModel to the drawing groups.
 * init reads the asset, decodes it and parses it into the static defaultList, so init must run
 * before that list is read. modelImport writes each item's sub id and offset into the group
 * registered for its type, then copies or clears the pop data.
 */
package me.welvilix.newgirl.data;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import me.welvilix.newgirl.bean.CopyItem;
import me.welvilix.newgirl.bean.CopyModel;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.ui.drawmodel.PaoModel;
import me.welvilix.newgirl.util.BASE64Util;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.ImportUtil;

/**
 * import:数据读写，内部静态类<p/>
 * 将读取的数据按DrawItemType填入对应的group
 */
public class DrawImportMgr {
	/**
	 * Shared by all callers and replaced on each init; null until init has run.
	 */
	public static List<CopyModel> defaultList = null;
	

	public static void init(Context context, String style,boolean isCn) {	
		// Style res_style_dy reads import1, every other style import2; the file is base64
		// encoded JSON.
		final String js_import = readJsFromAssets(context, DrawResourceMgr.RES_STYLE_DY.equals(style)?"import1":"import2");
		// isCn goes to the parser unchanged, and whatever json2cModels returns becomes
		// defaultList.
		defaultList = ImportUtil.json2cModels(BASE64Util.decode(js_import), isCn);
	}
	
	/**从assets读取json数据*/
	private static String readJsFromAssets(Context context,String fileName) {
		final AssetManager assMgr = context.getAssets();
		// Returns the whole asset as text, or null when opening it throws IOException, which is
		// printed, not thrown.
		try {
			final InputStream ins = assMgr.open(fileName);
			if (ins != null) {
				return FileUtil.InputStream2String(ins);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	

	public static void modelImport(CopyModel iModel,
			HashMap<DrawItemType, GroupModel> gMap, PaoModel pModel,
			Activity activity) {
		// Items whose type string maps to no DrawItemType are skipped. For every recognised type,
		// gMap must hold a GroupModel, because the result of get is used without a check. When two
		// items share a type, the later one's sub id and offset win.
		for (CopyItem cItem : iModel.data) {
			final DrawItemType dType = DrawItemType.getDrawItemType(cItem.type);
			if (dType != null) {
				final GroupModel gModel = gMap.get(dType);
				gModel.setSubId(cItem.subId);
				gModel.setOffset(cItem.offset);
			}
		}
		// With no target PaoModel the pop is ignored; otherwise a model without a pop clears the
		// target's id, so an earlier pop id does not remain.
		if (pModel != null) {
			if (iModel.pModel != null) {
				ImportUtil.copyPop2pao(iModel.pModel, activity, pModel);
			} else {
				pModel.id = null;
			}
		}
	}

	/** 写入到sd卡中 */
	private static void writeFileToSD(String content, String fileName) {
		String sdStatus = Environment.getExternalStorageState();
		if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			Log.d("demo1", "SD card is not avaiable/writeable right now.");
		} else {
			try {
				String pathName = "/sdcard/test/";
				File path = new File(pathName);
				File file = new File(pathName + fileName);
				if (!path.exists()) {
					Log.d("demo1", "Create the path:" + pathName);
					path.mkdir();
				}
				if (!file.exists()) {
					Log.d("demo1", "Create the file:" + fileName);
					file.createNewFile();
				}
				FileOutputStream outStream = new FileOutputStream(file);
				byte[] buf = content.getBytes();
				outStream.write(buf);
				outStream.close();
			} catch (Exception e) {
				Log.e("demo1", "Error on writeFilToSD.");
				e.printStackTrace();
			}
		}
	}
}
