/*
 * Parses resource catalog JSON into ResStyle and ResItem lists. getCommonItems reads an asset and
 * takes the array under a caller-given top-level key. getResStyles and the getResFromStream
 * overloads read a Resource.json file or stream whose "Data" array holds one object per style.
 * Both paths hand each array of item objects to getResItems, and failures are caught and reported
 * as a null result rather than thrown.
 */
package me.welvilix.newgirl.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.welvilix.newgirl.bean.ResItem;
import me.welvilix.newgirl.bean.ResStyle;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {

    /**
     * 通过传入jsHead标识找到 xxx_Resource.json中的第一层数据，解析成ResItem
     *
     * @param context
     * @param jsPath  本地res 路径
     * @param jsHead  标识，
     * @return
     */
    public static List<ResItem> getCommonItems(Context context, String jsPath, String jsHead) {
        // Returns null when the asset cannot be opened or parsed, is empty, or has no array under
        // jsHead; an empty array gives an empty list.
        List<ResItem> rList = null;
        JSONArray jsArray = null;
        String content = null;
        JSONObject js = null;

        try {
            AssetManager am = context.getAssets();
            content = FileUtil.readString(am.open(jsPath), jsPath);
            if (!TextUtils.isEmpty(content)) {
                js = new JSONObject(content);

                jsArray = js.optJSONArray(jsHead);
                if (jsArray != null) {
                    rList = getResItems(jsArray);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rList;
    }

    /**
     * Builds one ResItem per array element. Missing strings become empty and missing booleans
     * false, while scale, snapX and snapY fall back to 1.0, 320 and 441.
     */
    private static List<ResItem> getResItems(JSONArray jsArray) {
        List<ResItem> rList;
        rList = new ArrayList<ResItem>();
        JSONObject jsonObject;
        for (int i = 0; i < jsArray.length(); i++) {
            jsonObject = jsArray.optJSONObject(i);
            ResItem item = new ResItem();
            item.setCanSwipe(jsonObject.optString("canSwipe"));
            item.setFileName(jsonObject.optString("fileName"));
            item.setId(jsonObject.optString("id"));
            item.setMaskFile(jsonObject.optString("maskFile"));
            item.setThumbFile(jsonObject.optString("thumbFile"));
            item.setLock(jsonObject.optBoolean("needlock"));
            item.setHide(jsonObject.optBoolean("hide"));           //是否隐藏
            item.setScale(jsonObject.optDouble("scale", 1.0));
            item.setX(jsonObject.optInt("snapX", 320));
            item.setY(jsonObject.optInt("snapY", 441));

            rList.add(item);
        }
        Log.d("demo1", " i list:" + rList.size());
        return rList;
    }

    /**
     * 从目录读取 Resource.json 中的数据，再解析
     *
     * @param context
     * @return
     */
    public static List<ResStyle> getResStyles(Context context, String pkgName) {
        InputStream in = null;
        // pkgName is used as the directory holding Resource.json; a missing file returns null
        // before any parsing.
        File cFile = new File(pkgName, "Resource.json");
        try {
            in = new FileInputStream(cFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return getResFromStream(context, in);
    }


    /**
     * uniqueName is only passed along to FileUtil.readString; the two-argument overload supplies
     * "Resource.json".
     */
    public static List<ResStyle> getResFromStream(Context context, InputStream in, String uniqueName){
        List<ResStyle> rList = null;

        JSONArray jsArray = null;
        String content = null;
        JSONObject js = null;

        try {
            content = FileUtil.readString(in, uniqueName);
            // Empty content leaves rList null, and a missing "Data" array also returns null, so a
            // null result alone does not tell which step failed.
            if (!TextUtils.isEmpty(content)) {
                js = new JSONObject(content);
                jsArray = js.optJSONArray("Data");
                if (jsArray == null) {
                    return null;
                }
                rList = new ArrayList<ResStyle>();

                ResStyle style = null;
                JSONObject jsonObject;
                for (int i = 0; i < jsArray.length(); i++) {
                    jsonObject = jsArray.optJSONObject(i);
                    style = new ResStyle();
                    JSONArray itemArray = null;
                    // Each style object holds an "id" key and another key that is both the style
                    // name and the key of its item array. If several non-id keys exist, the last
                    // one iterated becomes the name.
                    Iterator<String> iterator = jsonObject.keys();
                    String key = null;
                    while (iterator.hasNext()) {
                        key = iterator.next();
                        if ("id".equals(key)) {                   // CN
                            style.setId(jsonObject.optString(key));
                        } else {                                 // "沿海":  第一个数据源
                            style.setName(key);
                        }
                    }
                    // Looking up the array by the stored name ties the items to that last key; a
                    // style without such an array keeps its items unset.
                    itemArray = jsonObject.optJSONArray(style.getName());
                    if (itemArray != null) {
                        style.setItems(getResItems(itemArray));
                    }
                    rList.add(style);
                }
                Log.i("demo1", "list:" + rList.size());
            }

        } catch (Exception e) {
            // Unlike getCommonItems, which returns whatever it had assigned, any exception here
            // discards the partly built list and returns null.
            e.printStackTrace();
            return null;
        }

        return rList;
    }
    /**
     * 傳入input stream
     *
     * @param context
     * @param in
     * @return
     */
    public static List<ResStyle> getResFromStream(Context context, InputStream in) {
        return getResFromStream(context, in, "Resource.json");
    }

}
