/*
 * Converts drawing layouts between the in-app models, a screen-independent CopyModel and a JSON
 * string, so a layout can be copied out and imported back. groups2cModel and history2cModel turn
 * groups or database history rows into CopyItem entries. cModel2json serializes the model with the
 * DRAW_FLAG marker plus device and language fields. json2cModel and json2cModels parse text back
 * through jObj2cModel, which drops any object lacking the marker. Offsets and pop geometry are
 * stored against a reference canvas of DEFAULT_W by DEFAULT_H, so pao2copyPop scales from the real
 * window to that canvas and copyPop2pao scales back.
 */
package me.welvilix.newgirl.util;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

import me.welvilix.newgirl.bean.CopyItem;
import me.welvilix.newgirl.bean.CopyModel;
import me.welvilix.newgirl.bean.CopyPop;
import me.welvilix.newgirl.data.WelvilixDBMgr;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.ui.drawmodel.PaoModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportUtil {


    /**
     * Marker written under "myppk" by cModel2json; jObj2cModel rejects any object whose "myppk"
     * differs, which filters out unrelated JSON.
     */
    public static final String DRAW_FLAG = "btowsdraw";


    /**
     * Reference canvas size in pixels; stored positions are normalized to it, so a layout copied
     * on one screen size lands proportionally on another.
     */
    public static final float DEFAULT_W = 1080;
    public static final float DEFAULT_H = 1920f;

    /**
     * 组model转成复制model
     *
     * @param groups
     * @return
     */
    public static CopyModel groups2cModel(List<GroupModel> groups) {
        CopyModel cm = new CopyModel();
        cm.data = new ArrayList<>();
        CopyItem c;
        for (GroupModel group : groups) {
            c = new CopyItem();
            c.type = group.getType().getTypeName();
            c.subId = group.getSubId();
            // The offset is copied and truncated to int without rescaling, unlike history2cModel,
            // which rescales by the window height; style is left at its default here.
            c.offset = (int) group.getOffset();
            cm.data.add(c);
            // Only the HAND group supplies the hue; if several HAND groups exist, the last one
            // overwrites the earlier values.
            if (group.getType() == DrawItemType.HAND) {
                cm.hue = group.getHue();
            }
        }
        cm.vCode = "1.0";
        return cm;
    }

    /**
     * 历史记录转成model
     *
     * @param iList
     * @return
     */
    public static CopyModel history2cModel(List<WelvilixDBMgr.ItemBean> iList, String style, float winH) {
        CopyModel cm = new CopyModel();
        cm.data = new ArrayList<>();
        CopyItem c;
        for (WelvilixDBMgr.ItemBean item : iList) {
            c = new CopyItem();
            c.type = DrawItemType.getDrawItemType(item.type).getTypeName();
            // A null history id is stored as an empty string, so the item never carries a null
            // subId.
            c.subId = item.id == null ? "" : item.id;
            // History offsets are in window pixels and are normalized to DEFAULT_H: an offset of
            // 960 on a 2400-pixel window gives 960 / 2400 * 1920 = 768.
            c.offset = (int) (item.offset / winH * DEFAULT_H);
            cm.data.add(c);
            if (DrawItemType.getDrawItemType(item.type) == DrawItemType.HAND) {
                cm.hue = item.color;
            }
        }
        // Any style other than "res_style_dy", including null, maps to 1.
        if ("res_style_dy".equals(style)) {
            cm.style = 0;
        } else {
            cm.style = 1;
        }
        cm.vCode = "1.0";
        return cm;
    }

    /**
     * model转json 字符串以供复制
     *
     * @param cModel
     * @return
     */
    public static String cModel2json(CopyModel cModel) {
        try {
            JSONObject jsModel = new JSONObject();
            JSONArray jsArray = new JSONArray();
            JSONObject jsOjt;
            for (CopyItem c : cModel.data) {
                jsOjt = new JSONObject();
                jsOjt.put("type", c.type);
                jsOjt.put("id", c.subId);
                jsOjt.put("offset", c.offset);
                jsArray.put(jsOjt);
            }
            // Without a pModel, jsPao stays null, and JSONObject.put with a null value leaves
            // "svg" out of the output, which jObj2cModel reads back as a null pModel. Only the
            // pop's id, geometry and text are written, so hasPao, save_id and text2 do not survive
            // the round trip.
            JSONObject jsPao = null;
            if (cModel.pModel != null) {
                jsPao = new JSONObject();
                jsPao.put("id", cModel.pModel.id);
                jsPao.put("svgH", cModel.pModel.height);
                jsPao.put("svgW", cModel.pModel.width);
                jsPao.put("svgX", cModel.pModel.left);
                jsPao.put("svgY", cModel.pModel.top);
                jsPao.put("text", cModel.pModel.text);
            }
            jsModel.put("data", jsArray);
            jsModel.put("style", cModel.style);
            jsModel.put("version", cModel.vCode);
            jsModel.put("myppk", DRAW_FLAG);
            // Language, device model, OS release and platform are written for information; of
            // these, jObj2cModel reads back only langid and sys.
            jsModel.put("langid", LangUtils.getSysLang());
            jsModel.put("dev", Build.MODEL);
            jsModel.put("ver", Build.VERSION.RELEASE);
            jsModel.put("sys", "android");
            jsModel.put("hue", cModel.hue);
            jsModel.put("svg", jsPao);

            return jsModel.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when building the JSON throws, so callers must handle a null result.
        return null;

    }

    /**
     * 由json转成复制model
     *
     * @param js
     * @return
     */
    public static CopyModel json2cModel(String js) {
        CopyModel cm = null;
        // Empty or null input, unparsable text and a missing or mismatched marker all yield null.
        if (!TextUtils.isEmpty(js)) {
            try {
                JSONObject jsModel;
                jsModel = new JSONObject(js);
                cm = jObj2cModel(jsModel);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return cm;
    }

    public static CopyModel jObj2cModel(JSONObject jsModel) throws JSONException {
        CopyModel cm = null;

        try {
            // getString throws when "myppk" is missing, and the catch turns that into the same
            // null result as a mismatched marker.
            boolean valid = jsModel.getString("myppk").equals(DRAW_FLAG);
            if (!valid) {
                return cm;  //起到了一个过滤的作用
            }
        } catch (Exception e) {
            return cm;
        }

        cm = new CopyModel();
        // The remaining fields use opt readers, so a missing key gives 0 or an empty string
        // instead of failing.
        cm.style = jsModel.optInt("style");
        cm.vCode = jsModel.optString("version");
        cm.sys = jsModel.optString("sys");
        cm.lanid = jsModel.optString("langid");
        cm.myppk = jsModel.optString("myppk");
        cm.hue = jsModel.optInt("hue");   //增加的内容如果老版本读不到，会怎么样？－为0

        cm.data = new ArrayList<>();
        JSONArray dataArray = jsModel.optJSONArray("data");
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject item = dataArray.optJSONObject(i);
            CopyItem ci = new CopyItem();
            ci.type = item.optString("type");
            ci.subId = item.optString("id");
            ci.offset = item.optInt("offset");
            cm.data.add(ci);
        }

        CopyPop cp = null;
        JSONObject jsPao = jsModel.optJSONObject("svg");
        if (jsPao != null) {
            cp = new CopyPop();
            cp.id = jsPao.optString("id");
            cp.height = jsPao.optInt("svgH");
            cp.width = jsPao.optInt("svgW");
            cp.left = jsPao.optInt("svgX");
            cp.top = jsPao.optInt("svgY");
            cp.text = jsPao.optString("text");
        }
        cm.pModel = cp;
        return cm;
    }


    /**
     * Parses a bundle holding a language-specific array under "C" (when isCn is true) or "E", plus
     * a shared array under "A". The language entries come first in the result, then the shared
     * ones.
     */
    public static List<CopyModel> json2cModels(String js, boolean isCn) {
        String lanKey;
        if (isCn) {
            lanKey = "C";
        } else {
            lanKey = "E";
        }
        List<CopyModel> cList = null;

        JSONObject json = null;
        JSONObject jsModel;
        JSONArray lanArr;
        JSONArray allArr;
        CopyModel cm;
        try {
            json = new JSONObject(js);
            lanArr = json.getJSONArray(lanKey);
            allArr = json.getJSONArray("A");
            // The list is created only after both arrays are found, so a missing language or "A"
            // array returns null. A failure inside the loops returns the entries added so far.
            cList = new ArrayList<>();
            for (int i = 0; i < lanArr.length(); i++) {
                jsModel = lanArr.getJSONObject(i);
                cm = jObj2cModel(jsModel);
                // jObj2cModel returns null for an object without the marker, and that null is
                // still added, so the list can hold null entries.
                cList.add(cm);
            }

            for (int i = 0; i < allArr.length(); i++) {
                jsModel = allArr.getJSONObject(i);
                cm = jObj2cModel(jsModel);
                cList.add(cm);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cList;
    }

    /**
     * Stores the pop's rectangle relative to the reference canvas, e.g. left 540 in a
     * 1440-pixel-wide window becomes 540 / 1440 * 1080 = 405. degrees and type travel in text and
     * text2.
     */
    public static CopyPop pao2copyPop(PaoModel pao, float winW, float winH) {
        CopyPop copypop = new CopyPop();
        copypop.hasPao = pao.hasPao;
        copypop.id = pao.id;
        copypop.save_id = pao.save_id;
        copypop.text = pao.degrees;
        copypop.text2 = pao.type;
        copypop.top = (int) (pao.top / winH * DEFAULT_H);
        copypop.height = (int) (pao.height / winH * DEFAULT_H);
        copypop.left = (int) (pao.left / winW * DEFAULT_W);
        copypop.width = (int) (pao.width / winW * DEFAULT_W);
        return copypop;
    }

    public static PaoModel copyPop2pao(CopyPop cPao, Activity activity) {
        return copyPop2pao(cPao, activity, new PaoModel());
    }

    public static PaoModel copyPop2pao(CopyPop cPao, Activity activity, PaoModel pao) {
        // Reads the default display's pixel size, which the int overload then uses as the target
        // window.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        return copyPop2pao(cPao, width, height, pao);
    }

    /**
     * 将复制model转成实际model
     *
     * @param cPao  复制
     * @param winW  屏幕宽，单位像素
     * @param winH  屏幕高，单位像素
     * @param pao   转换后的对象，可存放新的信息
     * @return
     */
    public static PaoModel copyPop2pao(CopyPop cPao, int winW, int winH, PaoModel pao) {
        // A null target makes the method return null without reading cPao.
        if (pao == null) {
            pao = null;
        } else {
            pao.hasPao = cPao.hasPao;
            pao.id = cPao.id;
            pao.save_id = cPao.save_id;
            pao.degrees = cPao.text;
            pao.type = cPao.text2;
            // Inverse of pao2copyPop, e.g. top 768 on a 2400-pixel-high window becomes 768 * 2400
            // / 1920 = 960. Truncation to int on both sides means a round trip can lose a pixel.
            pao.top = (int) (cPao.top * winH / DEFAULT_H);
            pao.height = (int) (cPao.height * winH / DEFAULT_H);
            pao.left = (int) (cPao.left * winW / DEFAULT_W);
            pao.width = (int) (cPao.width * winW / DEFAULT_W);
            // bottom and right are the margins to the window edges, derived from the scaled
            // rectangle; for example, top 960 and height 300 in a 2400-pixel window give bottom
            // 1140.
            pao.bottom = winH - pao.top - pao.height;
            pao.right = winW - pao.left - pao.width;
        }
        return pao;
    }
}
