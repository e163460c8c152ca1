package me.welvilix.newgirl.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import me.welvilix.newgirl.bean.CopyModel;
import me.welvilix.newgirl.mgr.DrawResourceMgr;
import me.welvilix.newgirl.util.BASE64Util;
import me.welvilix.newgirl.util.FileUtil;
import me.welvilix.newgirl.util.ImportUtil;

/**
 * Picks a sample drawing from an assets folder chosen by style; any style other than res_style_jxd
 * uses res1_import.
 */
public class DrawDefaultMgr {	
	private static final String RES_DY_DIR = "res1_import";
	private static final String RES_XD_DIR = "res2_import";
	private Context mContext;
	
	private String[] pathList;
	private String dir;
	private AssetManager mAssMgr;
	
	public DrawDefaultMgr(Context context,String style){
		mContext = context;
		mAssMgr = mContext.getAssets();
		if(DrawResourceMgr.RES_STYLE_JXD.equals(style)){
			dir = RES_XD_DIR;
		}else{
			dir = RES_DY_DIR;
		}
		try {
			// On failure pathList stays null and getRandom then returns null.
			pathList = mAssMgr.list(dir);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(pathList!=null)for (String path : pathList) {
			Log.d("demo1", "path:" + path);
		}
	}
	
	public String[] getDefaultList(){
		return pathList;
	}
	
	/**
	 * Index of the last pick, kept so the next pick differs.
	 */
	int dLast = -1;
	
	public CopyModel getRandom() {
		if (pathList == null)
			return null;
		// With no files null is returned; with n files any index 0 to n-1 can be drawn.
		int max = pathList.length;
		CopyModel cm = null;
		if (max > 0) {
			int d = random(max,dLast);
			dLast = d;
			String json = null;
			try {
				final InputStream ins = mAssMgr.open(new StringBuilder(dir).append("/").append(pathList[d]).toString());
				if (ins != null) {
					json = FileUtil.InputStream2String(ins);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The asset is base64 text holding JSON; a failed read leaves json null before
			// decoding.
			json = BASE64Util.decode(json);
			cm = ImportUtil.json2cModel(json);
		}
		return cm;
	}
	
	private int random(int max, int last) {
		// Result lies in 0 to max-1 and is drawn again while it equals last, if there is another
		// to draw.
		int r = (int) (max * Math.random());
		if (r == last && max > 1) {
			r = random(max, last);
		}
		return r;
	}

}
