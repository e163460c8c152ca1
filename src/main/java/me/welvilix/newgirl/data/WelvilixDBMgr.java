/*
 * Stores drawing saves and cached hall data in SQLite through a DatabaseHelper. A save is one
 * header row in tb_SAVE_2, keyed by its creation time in milliseconds, plus one row per draw type
 * in tb_ITEM_2 and bubble rows in tb_PAO_2 under that same key. Saving writes the header first and
 * then its items and bubbles. Restoring reads items and bubbles by the id and copies them into the
 * caller's GroupModel map and Pop list, rather than returning new objects. Every public method
 * reopens the database into the shared db field, which close() releases; hall posts live in
 * tb_dairy and replies in tb_reply, with upsert and paged query helpers.
 */
package me.welvilix.newgirl.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import me.welvilix.newgirl.bean.CopyItem;
import me.welvilix.newgirl.bean.CopyModel;
import me.welvilix.newgirl.bean.HallItem;
import me.welvilix.newgirl.bean.Reply;
import me.welvilix.newgirl.ui.drawmodel.DrawItemType;
import me.welvilix.newgirl.ui.drawmodel.GroupModel;
import me.welvilix.newgirl.ui.drawmodel.PaoModel;
import me.welvilix.newgirl.ui.widget.PopLayout;
import me.welvilix.newgirl.util.ImportUtil;
import me.welvilix.newgirl.util.SharedPreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WelvilixDBMgr {

    /**
     * Values stored in SAVE_TYPE. autoSave replaces the auto saves of a style on each call, while
     * history saves accumulate until deleteHistory removes them.
     */
    public static final int SAVE_TYPE_AUTO = 0;
    public static final int SAVE_TYPE_HISTORY = 1;
    /**
     * Not used by this class itself; a caller can pass it as the saveType argument of
     * saveCopyModel.
     */
    public static final int SAVE_TYPE_CLASSIC = 2;

    /**
     * Each public method sets this from getWritableDatabase and hands it to the private helpers;
     * close() acts on whichever handle was stored last.
     */
    private SQLiteDatabase db;
    private DatabaseHelper dbHelper;

    /**
     * Only builds the helper; the database is opened by the first method that calls
     * getWritableDatabase.
     */
    public WelvilixDBMgr(Context dbContext) {
        dbHelper = new DatabaseHelper(dbContext);
    }

    /**
     * The isOpen check lets close run twice, or after a method that already closed the handle,
     * without error. getWritableDatabase reopens a closed database, so later calls on this manager
     * still work.
     */
    public void close() {
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    //----------分类开始---------------------

    /**
     * 保存
     */
    private void addSave(SQLiteDatabase db, SaveBean bean) {
        // Inserts one header row; every save made by this class uses the same millisecond value
        // for save_id and date. Failures are only printed, and callers go on to write items either
        // way.
        ContentValues cv = new ContentValues();
        cv.put("SAVE_ID", bean.save_id);
        cv.put("DATE", bean.date);
        cv.put("SAVE_TYPE", bean.save_type);
        cv.put("SAVE_NAME", bean.save_name);
        cv.put("STYLE", bean.style);
        cv.put("THUMB", bean.thumb);
        try {
            db.insert("tb_SAVE_2", null, cv);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存每个rid
     */
    private void addItem(SQLiteDatabase db, ItemBean bean) {
        // bean.index goes to the SUBINDEX column. Every caller in this class passes 0 for it, and
        // saveCopyModel also passes 0 for color.
        ContentValues cv = new ContentValues();
        cv.put("SAVE_ID", bean.save_id);
        cv.put("TYPE", bean.type);
        cv.put("ID", bean.id);
        cv.put("SUBINDEX", bean.index);
        cv.put("COLOR", bean.color);
        cv.put("OFFSET", bean.offset);
        try {
            db.insert("tb_ITEM_2", null, cv);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除save表
     */
    private void deleteSaveTb(SQLiteDatabase db, long _id) {
        // Removes only the header row; deleteSave pairs this with the item and bubble deletes for
        // the same id.
        String whereClause = "save_id = ? ";
        String[] whereArgs = {
                _id + ""
        };
        try {
            db.delete("tb_SAVE_2", whereClause, whereArgs);
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 删除item表
     */
    private void deleteItemTb(SQLiteDatabase db, long save_id) {
        String whereClause = "save_id = ? ";
        String[] whereArgs = {
                save_id + ""
        };
        try {
            db.delete("tb_ITEM_2", whereClause, whereArgs);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新item表
     */
    private void updateItem(SQLiteDatabase db, long save_id, ItemBean bean) {
        // Replaces the stored item of bean.type: rows matching save_id and type are deleted first,
        // then bean is inserted. Calling it twice for the same type therefore leaves a single row
        // instead of piling rows up.
        String whereClause = "save_id = ? and "
                + "TYPE = ? ";
        String[] whereArgs = {
                save_id + "", bean.type
        };
        try {
            db.delete("tb_ITEM_2", whereClause, whereArgs);
            addItem(db, bean);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    //泡泡
    private void deletePaoTb(SQLiteDatabase db, long save_id) {
        String whereClause = "save_id = ? ";
        String[] whereArgs = {
                save_id + ""
        };
        try {
            db.delete("tb_PAO_2", whereClause, whereArgs);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the row count that db.delete reports, or 0 when the delete throws.
     */
    public int cleanPaoTb(SQLiteDatabase db) {
        String whereClause = "1 = ? ";
        String[] whereArgs = {
                "1"
        };
        int deleted = 0;
        try {
            deleted = db.delete("tb_PAO_2", whereClause, whereArgs);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return deleted;
    }

    public void queryItem(SQLiteDatabase db) {
        try {
            Cursor c = db.query("tb_ITEM_2", null, null,
                    null, null, null, null);
            if(c.moveToFirst()) {
                for (int i = 0; i < c.getCount(); i++) {
                    c.move(i);
                }
            }
            c.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查保存
     */
    private List<SaveBean> querySave(SQLiteDatabase db, String selection, String[] selectionArgs) {
        // Rows are ordered by SAVE_ID descending, so index 0 is the newest save: a save with id
        // 1000 comes before one with id 900. The list is never null; an exception leaves whatever
        // rows were read before it, possibly none.
        List<SaveBean> beanList = new ArrayList<SaveBean>();
        try {
            Cursor c = db.query("tb_SAVE_2", null, selection,
                    selectionArgs, null, null, "SAVE_ID desc");
            while(c.moveToNext()) {
                long save_id = c.getLong(c.getColumnIndex("SAVE_ID"));
                long date = c.getLong(c.getColumnIndex("DATE"));
                int save_type = c.getInt(c.getColumnIndex("SAVE_TYPE"));
                String style = c.getString(c.getColumnIndex("STYLE"));
                String thumb = c.getString(c.getColumnIndex("THUMB"));
                String save_name = c.getString(c
                        .getColumnIndex("SAVE_NAME"));
                SaveBean sBean = new SaveBean(save_id, date, save_type, save_name, style, thumb);
                beanList.add(sBean);
            }
            c.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return beanList;
    }

    /**
     * 查保存的rid集
     */
    private List<ItemBean> queryItems(SQLiteDatabase db, String selection, String[] selectionArgs) {
        // Rows come back in table order, and columns map one to one onto ItemBean, with SUBINDEX
        // going to index. The list is empty, not null, when nothing matches or the query throws.
        List<ItemBean> beanList = new ArrayList<ItemBean>();
        try {
            Cursor c = db.query("tb_ITEM_2", null, selection,
                    selectionArgs, null, null, null);
            while(c.moveToNext()) {
                long save_id = c.getLong(c.getColumnIndex("SAVE_ID"));
                String type = c.getString(c.getColumnIndex("TYPE"));
                String id = c.getString(c.getColumnIndex("ID"));
                int color = c.getInt(c.getColumnIndex("COLOR"));
                int index = c.getInt(c.getColumnIndex("SUBINDEX"));
                int offset = c.getInt(c.getColumnIndex("OFFSET"));
                ItemBean sBean = new ItemBean(save_id, type, id, color, index, offset);
                beanList.add(sBean);
            }
            c.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return beanList;
    }

    //泡泡
    private void queryPaoById(SQLiteDatabase db, long save_id, PaoModel pao) {
        // Copies only the first matching bubble row into pao and sets hasPao. Callers set hasPao
        // false beforehand, so it stays false when no row exists. The convert column is not read
        // here; the angle comes from text and the draw type from text2, as addPao writes them.
        String selection = "SAVE_ID =? ";
        String[] selectionArgs = {
            String.valueOf(save_id)
        };
        try {
            Cursor c = db.query("tb_PAO_2", null, selection,
                    selectionArgs, null, null, null);
            if(c.moveToNext()) {
                pao.hasPao = true;
                pao.save_id = save_id;
                pao.index = c.getInt(c.getColumnIndex("SUBINDEX"));
                pao.id = c.getString(c.getColumnIndex("ID"));
                pao.degrees = c.getString(c.getColumnIndex("text"));
                pao.type = c.getString(c.getColumnIndex("text2"));
                pao.top = c.getInt(c.getColumnIndex("top"));
                pao.left = c.getInt(c.getColumnIndex("left"));
                pao.bottom = c.getInt(c.getColumnIndex("bottom"));
                pao.right = c.getInt(c.getColumnIndex("right"));
                pao.width = c.getInt(c.getColumnIndex("width"));
                pao.height = c.getInt(c.getColumnIndex("heigth"));
            }
            c.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the given list from every bubble row of the save, each row becoming a Pop that
     * wraps its PaoModel.
     */
    private void queryPaoById(SQLiteDatabase db, long save_id, List<PopLayout.Pop> pList) {
        String selection = "SAVE_ID =? ";
        String[] selectionArgs = {
            String.valueOf(save_id)
        };
        if (pList == null) {
            pList = new ArrayList<PopLayout.Pop>();
        }
        // Cleared before reading, so pops from an earlier drawing never mix with the restored
        // ones.
        pList.clear();
        try {
            // popId is the position of the row being read, counting from 0. A row dropped for an
            // unknown type still uses up its number, so the ids of kept pops can skip values.
            int id = 0;
            Cursor c = db.query("tb_PAO_2", null, selection,
                    selectionArgs, null, null, null);
            while(c.moveToNext()) {
                PaoModel pao = new PaoModel();
                pao.hasPao = true;
                pao.save_id = save_id;
                pao.index = c.getInt(c.getColumnIndex("SUBINDEX"));
                pao.id = c.getString(c.getColumnIndex("ID"));
                pao.degrees = c.getString(c.getColumnIndex("text"));
                pao.type = c.getString(c.getColumnIndex("text2"));
                pao.top = c.getInt(c.getColumnIndex("top"));
                pao.left = c.getInt(c.getColumnIndex("left"));
                pao.bottom = c.getInt(c.getColumnIndex("bottom"));
                pao.right = c.getInt(c.getColumnIndex("right"));
                pao.width = c.getInt(c.getColumnIndex("width"));
                pao.height = c.getInt(c.getColumnIndex("heigth"));
                String convert = c.getString(c.getColumnIndex("convert"));
                // Boolean.valueOf yields true only for "true" in any letter case; null or any
                // other text gives false.
                try {
                    pao.convert = Boolean.valueOf(convert);
                } catch(Exception e) {
                    pao.convert = false;
                }
                PopLayout.Pop pop = new PopLayout.Pop();
                // The Rect comes from left and top plus width and height, not from the stored
                // right and bottom: left 10, top 20, width 100, height 50 gives Rect(10, 20, 110,
                // 70).
                Rect rect = new Rect(pao.left, pao.top, pao.left + pao.width, pao.top + pao.height);
                pop.pModel = pao;
                pop.popId = id++;
                pop.rect = rect;
                pop.type = DrawItemType.getDrawItemType(pao.type);
                pop.convert = pao.convert;
                // A null or non-numeric angle string throws here and becomes 0.
                try {
                    pop.degrees = Float.valueOf(pao.degrees);
                } catch(Exception e) {
                    pop.degrees = 0f;
                }
                // Rows whose text2 does not resolve to a DrawItemType are left out of the list.
                if (pop.type != null) {
                    pList.add(pop);
                }
            }
            c.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private List<ItemBean> queryItemsById(SQLiteDatabase db, long save_id) {
        // Shorthand for all item rows of one save, in table order.
        String selection = "SAVE_ID =? ";
        String[] selectionArgs = {
            String.valueOf(save_id)
        };
        return queryItems(db, selection, selectionArgs);
    }

    /**
     * 查自动保存集
     */
    private List<SaveBean> getAutoSavesByStyle(SQLiteDatabase db, String style) {
        // All auto saves of one style, newest first through querySave. autoSave deletes the older
        // ones before writing, so normally only one exists.
        String selection = "SAVE_TYPE = ? AND "
                + "STYLE = ? ";
        String[] selectionArgs = {
                String.valueOf(SAVE_TYPE_AUTO), style
        };
        return querySave(db, selection, selectionArgs);
    }

    /**
     * 删除对应的保存记录
     */
    private void deleteSave(SQLiteDatabase db, long saveId) {
        // Removes a save from all three tables by the same id. Each helper has its own catch, so a
        // failure in one table still lets the others be cleared.
        try {
            deleteSaveTb(db, saveId);
            deleteItemTb(db, saveId);
            //泡泡
            deletePaoTb(db, saveId);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    //----------分类结束---------------------

    /**
     * 更新自动缓存
     */
    public void updateAutoSave(String style, DrawItemType type, String rid) {
        // Only changes an existing auto save: when the style has none, nothing is written. In the
        // newest auto save, the row for this type is replaced with rid, color 0 and offset 0.
        // Exceptions are swallowed without logging.
        try {
            db = dbHelper.getWritableDatabase();
            List<SaveBean> beanList = getAutoSavesByStyle(db, style);
            if(beanList != null && beanList.size() > 0) {
                // 有自动缓存
                long saveId = beanList.get(0).save_id;
                ItemBean ib = new ItemBean(saveId, type.getTypeName(), rid, 0, 0, 0);
                updateItem(db, saveId, ib);
            }
        } catch(Exception e) {
        }

    }

    public boolean restoreAutoSave(String style, HashMap<DrawItemType, GroupModel> groupMap,
            List<PopLayout.Pop> pList, SavePhoto photo) {
        // Read before any query. When false, every restored hue is set to 0 instead of the stored
        // color; the save methods set this flag true for their style.
        boolean colorChange = SharedPreferenceUtil.readColorChange(style);
        db = null;
        try {
            db = dbHelper.getWritableDatabase();
            List<SaveBean> beanList = getAutoSavesByStyle(db, style);
            // The only path that returns false, and the only one that closes the handle here.
            if(beanList.size() == 0) {
                db.close();
                return false;
            }
            SaveBean save = beanList.get(0);
            List<ItemBean> items = queryItemsById(db, save.save_id);
            for (ItemBean item : items) {
                DrawItemType type = DrawItemType.getDrawItemType(item.type);
                GroupModel model = groupMap.get(type);
                // A background photo is stored as this prefix followed by a file path. For
                // example, "welvilix_bg:user_photo:a.jpg" puts "a.jpg" into photo.photoBG and sets
                // the sub id to the bare prefix. That bare prefix is the value autoSave and
                // saveHistory look for when they append the path again.
                if (item.id != null && item.id.startsWith("welvilix_bg:user_photo:")) {
                    photo.photoBG = item.id.replaceFirst("welvilix_bg:user_photo:", "");
                    item.id = "welvilix_bg:user_photo:";//设置背景照片相同
                }
                model.setSubId(item.id);
                model.setOffset(item.offset);
                if (colorChange) {
                    model.setHue(item.color);
                } else {
                    model.setHue(0);
                }
            }
            // Bubbles are restored into pList after all items have been applied.
            queryPaoById(db, save.save_id, pList);
        } catch(RuntimeException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * 从本地恢复历史
     */
    public boolean restoreHistory(String style, HashMap<DrawItemType, GroupModel> groupMap,
            List<PopLayout.Pop> pList, long save_id, int save_type, SavePhoto photo) {
        // Restores a given save the same way restoreAutoSave does, but without checking that the
        // save exists. An unknown id leaves the map untouched, empties pList and still returns
        // true; save_type is not read.
        boolean colorChange = SharedPreferenceUtil.readColorChange(style);
        db = null;
        try {
            db = dbHelper.getWritableDatabase();
            List<ItemBean> items = queryItemsById(db, save_id);
            for (ItemBean item : items) {
                DrawItemType type = DrawItemType.getDrawItemType(item.type);
                GroupModel model = groupMap.get(type);
                if (item.id != null && item.id.startsWith("welvilix_bg:user_photo:")) {
                    photo.photoBG = item.id.replaceFirst("welvilix_bg:user_photo:", "");
                    item.id = "welvilix_bg:user_photo:";//设置背景照片相同
                }
                model.setSubId(item.id);
                model.setOffset(item.offset);
                if (colorChange) {
                    model.setHue(item.color);
                } else {
                    model.setHue(0);
                }
            }
            queryPaoById(db, save_id, pList);
        } catch(RuntimeException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Builds a CopyModel from a stored save instead of filling live models. The width and height
     * of the activity's default display are passed to ImportUtil for scaling, and bubble data is
     * added only when a bubble row exists. Returns null after a RuntimeException.
     */
    public CopyModel restoreCopyModel(String style, long save_id, Activity activity) {
        db = null;
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float w = dm.widthPixels;
        float h = dm.heightPixels;
        CopyModel model;
        try {
            db = dbHelper.getWritableDatabase();
            List<ItemBean> items = queryItemsById(db, save_id);
            model = ImportUtil.history2cModel(items, style, h);
            // hasPao starts false so the lookup below can show whether a bubble row was found.
            PaoModel pao = new PaoModel();
            pao.hasPao = false;
            queryPaoById(db, save_id, pao);
            if (pao.hasPao) {
                model.pModel = ImportUtil.pao2copyPop(pao, w, h);
            }
        } catch(RuntimeException e) {
            e.printStackTrace();
            model = null;
        }
        return model;
    }

    /**
     * Same as the six-argument form with the save type fixed to SAVE_TYPE_HISTORY.
     */
    public long saveCopyModel(Activity activity, String style, CopyModel cm, PaoModel pao,
            String thumb) {
        return saveCopyModel(activity, style, cm, pao, thumb, SAVE_TYPE_HISTORY);
    }

    /**
     * Writes a CopyModel as a new save and returns its id, the current time in milliseconds. The
     * color-change flag is set first, so later restores of this style use stored colors, which
     * this method always writes as 0.
     */
    public long saveCopyModel(Activity activity, String style, CopyModel cm, PaoModel pao,
            String thumb, int saveType) {
        SharedPreferenceUtil.editColorChange(style, true);
        db = dbHelper.getWritableDatabase();
        long date = new Date().getTime();
        SaveBean saveBean = new SaveBean(date, date, saveType, null, style,
                thumb);
        addSave(db, saveBean);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float h = dm.heightPixels;
        for (CopyItem item : cm.data) {
            DrawItemType iType = DrawItemType.getDrawItemType(item.type);
            String type = iType.getTypeName();
            String id = item.subId;
            int color = 0;
            // Each offset is multiplied by h / 1920 and truncated: offset 960 on a screen 1280
            // pixels high gives 960 / 1920 * 1280 = 640.
            int offset = (int) (item.offset / 1920.0F * h);
            ItemBean ib = new ItemBean(date, type, id, color, 0, offset);
            addItem(db, ib);
        }
        // At most one bubble is stored. Its save_id is overwritten with the new id before insert,
        // so the caller's PaoModel is changed.
        if (pao != null && pao.hasPao) {
            pao.save_id = date;
            addPao(db, pao);
        }
        return date;
    }

    /**
     * 自动保存
     */
    public void autoSave(String style, HashMap<DrawItemType, GroupModel> groupMap,
            List<PopLayout.Pop> pList, String photoPath) {
        // With no group map, nothing is deleted or written.
        if (groupMap == null) {
            return;
        }
        SharedPreferenceUtil.editColorChange(style, true);
        db = dbHelper.getWritableDatabase();
        // Every earlier auto save of this style is removed from all three tables before the new
        // one is written, so the style keeps a single auto save.
        List<SaveBean> beanList = getAutoSavesByStyle(db, style);
        for (SaveBean bean : beanList) {
            deleteSave(db, bean.save_id);
        }
        // The same millisecond value becomes both the save id and the date, and every item and
        // bubble below is keyed by it.
        long date = new Date().getTime();
        SaveBean saveBean = new SaveBean(date, date, SAVE_TYPE_AUTO, null, style,
                null);
        addSave(db, saveBean);
        // One item row per map entry, in the map's iteration order. Restore looks items up by type
        // name, so the order does not matter.
        for (DrawItemType iType : groupMap.keySet()) {
            GroupModel model = groupMap.get(iType);
            String id = model.getSubId();
            // Only the bare prefix is expanded: with photoPath "a.jpg" the stored id becomes
            // "welvilix_bg:user_photo:a.jpg", which the restore methods split back apart.
            if ("welvilix_bg:user_photo:".equals(id)) {
                id = "welvilix_bg:user_photo:" + photoPath;
            }
            String type = iType.getTypeName();
            int color = model.getHue();
            int offset = (int) model.getOffset();
            ItemBean ib = new ItemBean(date, type, id, color, 0, offset);
            addItem(db, ib);
        }
        if (pList != null) {
            // 泡泡缓存
            for (PopLayout.Pop pop : pList) {
                // Each Pop's own PaoModel is updated in place with the new save id, type name,
                // angle and convert flag, then inserted, so the live pops keep the latest save id.
                PaoModel pao = pop.pModel;
                pao.save_id = date;
                pao.type = pop.type.getTypeName();
                pao.degrees = String.valueOf(pop.degrees);
                pao.convert = pop.convert;
                addPao(db, pao);
            }
        }
    }

    /**
     * 历史保存
     */
    public long saveHistory(String style,
            HashMap<DrawItemType, GroupModel> groupMap, List<PopLayout.Pop> pList,
            String thumb, String photoPath) {
        // Adds a new history save without touching older ones, stores the thumbnail with it, and
        // returns the new id. Items and bubbles are written just as in autoSave.
        SharedPreferenceUtil.editColorChange(style, true);
        db = dbHelper.getWritableDatabase();
        long date = new Date().getTime();
        SaveBean saveBean = new SaveBean(date, date, SAVE_TYPE_HISTORY, null, style,
                thumb);
        addSave(db, saveBean);
        for (DrawItemType iType : groupMap.keySet()) {
            GroupModel model = groupMap.get(iType);
            String type = iType.getTypeName();
            String id = model.getSubId();
            if ("welvilix_bg:user_photo:".equals(id)) {
                id = "welvilix_bg:user_photo:" + photoPath;
            }
            int color = model.getHue();
            int offset = (int) model.getOffset();
            ItemBean ib = new ItemBean(date, type, id, color, 0, offset);
            addItem(db, ib);
        }
        if (pList != null) {
            // 泡泡缓存
            for (PopLayout.Pop pop : pList) {
                // The pop's rotation and convert flag are copied too, as autoSave does.
                PaoModel pao = pop.pModel;
                pao.save_id = date;
                pao.type = pop.type.getTypeName();
                pao.degrees = String.valueOf(pop.degrees);
                pao.convert = pop.convert;
                addPao(db, pao);
            }
        }
        return date;
    }

    /**
     * Records an upload key by writing a JSON object into SAVE_NAME of the matching save: key "k1"
     * gives {"mykey":"k1"}. Any earlier name is overwritten, and an unknown id updates no rows.
     */
    public void setUploadKey(long saveId, String uploadKey) {
        db = dbHelper.getWritableDatabase();
        JSONObject json = new JSONObject();
        try {
            json.put("mykey", uploadKey);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        ContentValues cv = new ContentValues();
        cv.put("SAVE_NAME", json.toString());
        String whereClause = "SAVE_ID = ?";
        String[] args = {
                String.valueOf(saveId)
        };
        db.update("tb_SAVE_2", cv, whereClause, args);
    }

    /**
     * 取历史集
     */
    public List<SaveBean> queryHistory() {
        // History saves of every style, newest first.
        db = dbHelper.getWritableDatabase();
        String selection = "SAVE_TYPE = ?";
        String[] selectionArgs = {
                String.valueOf(SAVE_TYPE_HISTORY)
        };
        return querySave(db, selection, selectionArgs);
    }

    /**
     * 删除根据时间戳删除
     */
    public void deleteHistory(long save_id) {
        // Removes the save together with its items and bubbles.
        db = dbHelper.getWritableDatabase();
        deleteSave(db, save_id);
    }

    /**
     * One row of tb_SAVE_2. save_id is the creation time in milliseconds, and date holds the same
     * value in the DATE column.
     */
    public class SaveBean {
        public long save_id;
        public long date;
        /**
         * One of the SAVE_TYPE_ constants.
         */
        public int save_type;
        /**
         * Null for saves written by this class until setUploadKey stores its JSON here.
         */
        public String save_name;
        public String style;
        public String thumb;

        public boolean cFlag = false;

        public SaveBean(long save_id, long date, int save_type, String save_name,
                        String style, String thumb) {
            this.save_id = save_id;
            this.date = date;
            this.save_type = save_type;
            this.save_name = save_name;
            this.style = style;
            this.thumb = thumb;
        }
    }

    /**
     * One row of tb_ITEM_2: the chosen sub id, hue and offset of one draw type within one save.
     */
    public class ItemBean {
        public long save_id;
        /**
         * A DrawItemType name, used on restore to find the matching GroupModel again.
         */
        public String type;
        public String id;
        public int index;
        public int color;
        public int offset;

        /**
         * The argument order puts color before index, which differs from the field order; callers
         * here pass (id, type, rid, 0, 0, 0).
         */
        public ItemBean(long save_id, String type, String id, int color, int index, int offset) {
            this.save_id = save_id;
            this.type = type;
            this.color = color;
            this.index = index;
            this.offset = offset;
            this.id = id;
        }
    }

    /**
     * Out-parameter for the restore methods: photoBG receives the background photo path split off
     * a stored item id, and is left unchanged when no item carries one.
     */
    public static class SavePhoto {
        public String photoBG;
    }

    //泡泡
    private void addPao(SQLiteDatabase db, PaoModel bean) {
        // Mirrors queryPaoById column for column: the angle goes in text, the type name in text2,
        // the height in heigth, and convert as the string "true" or "false".
        ContentValues cv = new ContentValues();
        cv.put("SAVE_ID", bean.save_id);
        cv.put("SUBINDEX", bean.index);
        cv.put("ID", bean.id);
        cv.put("text", bean.degrees);
        cv.put("text2", bean.type);
        cv.put("top", bean.top);
        cv.put("left", bean.left);
        cv.put("bottom", bean.bottom);
        cv.put("right", bean.right);
        cv.put("width", bean.width);
        cv.put("heigth", bean.height);
        cv.put("convert", String.valueOf(bean.convert));
        try {
            db.insert("tb_PAO_2", null, cv);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches only hall items with category 0 and ignores the rest. Each item is updated when a row
     * with its mykey exists and inserted otherwise, so repeated calls do not duplicate posts.
     */
    public void saveXqs(List<HallItem> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        db = dbHelper.getWritableDatabase();
        for (HallItem hi : list) {
            if (hi.getCategory() == 0) {
                boolean isSaved = queryXqByMykey(db, hi.getMykey());
                if (isSaved) {
                    updateXqByMykey(db, hi);
                } else {
                    saveXq(db, hi);
                }
            }
        }
    }

    private void saveXq(SQLiteDatabase db, HallItem hi) {
        // Inserts every column of the post and logs the result, which insert returns as the new
        // row id or -1.
        ContentValues cv = new ContentValues();
        cv.put("mykey", hi.getMykey());
        cv.put("uid", hi.getUid());
        cv.put("version", hi.getVersion());
        cv.put("likeNum", hi.getLikeNum());
        cv.put("viewNum", hi.getViewNum());
        cv.put("commentsNum", hi.getCommentsNum());
        cv.put("createtime", hi.getCreatetime());
        cv.put("js", hi.getJs());
        cv.put("category", hi.getCategory());
        cv.put("path", hi.getPath());
        try {
            long result = db.insert("tb_dairy", null, cv);
            Log.i("demo1", "result:" + result);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-item insert that, unlike most methods here, closes the handle in finally. It does not
     * look for an existing mykey first.
     */
    public void saveXq(HallItem hi) {
        if (hi == null) {
            return;
        }
        db = null;
        try {
            db = dbHelper.getWritableDatabase();
            saveXq(db, hi);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * True when any tb_dairy row has this mykey, false when none does or the query throws.
     */
    private boolean queryXqByMykey(SQLiteDatabase db, int mykey) {
        boolean isSaved = false;
        try {
            String selection = "mykey=?";
            String[] selectionArgs = {
                String.valueOf(mykey)
            };
            Cursor c = db.query("tb_dairy", null, selection, selectionArgs, null, null, null);
            isSaved = c.moveToNext();
            c.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return isSaved;
    }

    /**
     * Returns the first post with this mykey, or null when none exists or the query fails.
     */
    public HallItem queryXq(int mykey) {
        db = null;
        HallItem item = null;
        try {
            db = dbHelper.getWritableDatabase();
            String selection = "mykey=?";
            String[] selectionArgs = {
                String.valueOf(mykey)
            };
            Cursor c = db.query("tb_dairy", null, selection, selectionArgs, null, null, null);
            if (c.moveToNext()) {
                item = getHallItem(c);
            }
            c.close();
        } catch(Exception e) {
            e.printStackTrace();
            item = null;
        }
        return item;
    }

    /**
     * Highest cached mykey, found with max(); 0 if the query throws.
     */
    public int queryLastXq() {
        db = null;
        int result = 0;
        try {
            db = dbHelper.getWritableDatabase();
            String[] columns = {
                "max(mykey)"
            };
            Cursor cursor = db.query("tb_dairy", columns, null, null, null, null, null);
            if (cursor.moveToNext()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        } catch(Exception e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

    /**
     * Pages by time. The limit clause is appended to the order-by text, so this returns up to 25
     * posts strictly older than createtime, newest first. Passing the createtime of the last post
     * on one page fetches the next page, and an empty page comes back as null, not an empty list.
     */
    public List<HallItem> queryXqs(long createtime) {
        db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String selection = "createtime<?";
            String[] selectionArgs = {
                String.valueOf(createtime)
            };
            String limit = "createtime desc limit 0,25";
            Cursor c = db.query("tb_dairy", null, selection, selectionArgs, null, null, limit);
            List<HallItem> list = new ArrayList<HallItem>();
            while (c.moveToNext()) {
                list.add(getHallItem(c));
            }
            c.close();
            if (list.isEmpty()) {
                list = null;
            }
            return list;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Posts sorted by view count, highest first: start 25 with len 25 returns the 26th to 50th.
     * Returns null when the page is empty or the query throws.
     */
    public List<HallItem> queryHotXqs(int start, int len) {
        try {
            db = dbHelper.getWritableDatabase();
            String limit = "viewNum desc limit " + start + "," + len;
            Cursor c = db.query("tb_dairy", null, null, null, null, null, limit);
            List<HallItem> list = new ArrayList<HallItem>();
            while (c.moveToNext()) {
                list.add(getHallItem(c));
            }
            c.close();
            if (list.isEmpty()) {
                list = null;
            }
            return list;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Up to len posts with mykey at or below id, highest first. The bound is inclusive, so the
     * post whose mykey equals id is returned too.
     */
    public List<HallItem> queryXqsFromIdLen(int id, int len) {
        db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String selection = "mykey<=?";
            String[] selectionArgs = {
                String.valueOf(id)
            };
            String limit = "mykey desc limit 0," + len;
            Cursor c = db.query("tb_dairy", null, selection, selectionArgs, null, null, limit);
            List<HallItem> list = new ArrayList<HallItem>();
            while (c.moveToNext()) {
                list.add(getHallItem(c));
            }
            c.close();
            if (list.isEmpty()) {
                list = null;
            }
            return list;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads one post from the cursor's current row and also parses its js text into image data
     * through ImportUtil.json2cModel.
     */
    private HallItem getHallItem(Cursor c) {
        HallItem hi = new HallItem();
        hi.setMykey(c.getString(c.getColumnIndex("mykey")));
        hi.setUid(c.getString(c.getColumnIndex("uid")));
        hi.setVersion(c.getString(c.getColumnIndex("version")));
        hi.setLikeNum(c.getInt(c.getColumnIndex("likeNum")));
        hi.setViewNum(c.getInt(c.getColumnIndex("viewNum")));
        hi.setCommentsNum(c.getInt(c.getColumnIndex("commentsNum")));
        hi.setCreatetime(c.getLong(c.getColumnIndex("createtime")));
        hi.setJs(c.getString(c.getColumnIndex("js")));
        hi.setCategory(c.getInt(c.getColumnIndex("category")));
        hi.setPath(c.getString(c.getColumnIndex("path")));
        hi.setImgData(ImportUtil.json2cModel(hi.getJs()));
        return hi;
    }

    /**
     * Public form of updateXqByMykey; only the counters and a non-empty path change.
     */
    public void updateXq(HallItem hi) {
        if (hi == null) {
            return;
        }
        db = null;
        try {
            db = dbHelper.getWritableDatabase();
            updateXqByMykey(db, hi);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the like, view and comment counts and the path are written; uid, version, js, category
     * and createtime keep their stored values.
     */
    private void updateXqByMykey(SQLiteDatabase db, HallItem hi) {
        ContentValues cv = new ContentValues();
        cv.put("likeNum", hi.getLikeNum());
        cv.put("viewNum", hi.getViewNum());
        cv.put("commentsNum", hi.getCommentsNum());
        // 路径为空时保留原路径
        if (!TextUtils.isEmpty(hi.getPath())) {
            cv.put("path", hi.getPath());
        }
        String whereClause = "mykey=?";
        String[] whereArgs = {
            String.valueOf(hi.getMykey())
        };
        db.update("tb_dairy", cv, whereClause, whereArgs);
    }

    /**
     * Sets the path unconditionally, even to null or an empty string, unlike updateXqByMykey.
     */
    public void updateXq(String mykey, String path) {
        db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("path", path);
        String whereClause = "mykey=?";
        String[] whereArgs = {
            mykey
        };
        db.update("tb_dairy", cv, whereClause, whereArgs);
    }

    /**
     * Inserts only replies whose id is not cached yet. Existing replies are left as they are, so
     * their like counts are not refreshed.
     */
    public void saveReplys(List<Reply> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        db = dbHelper.getWritableDatabase();
        for (Reply reply : list) {
            boolean isSaved = queryReply(db, reply.getId());
            if (!isSaved) {
                saveReply(db, reply);
            }
        }
    }

    /**
     * True when any tb_reply row has this id, false when none does or the query throws.
     */
    private boolean queryReply(SQLiteDatabase db, int id) {
        boolean isSaved = false;
        try {
            String selection = "id=?";
            String[] selectionArgs = {
                String.valueOf(id)
            };
            Cursor c = db.query("tb_reply", null, selection, selectionArgs, null, null, null);
            isSaved = c.moveToNext();
            c.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return isSaved;
    }

    private void saveReply(SQLiteDatabase db, Reply reply) {
        ContentValues cv = new ContentValues();
        cv.put("id", reply.getId());
        cv.put("uid", reply.getUid());
        cv.put("content", reply.getContent());
        cv.put("mykey", reply.getMykey());
        cv.put("likeNum", reply.getLikeNum());
        cv.put("createtime", reply.getCreatetime());
        try {
            long result = db.insert("tb_reply", null, cv);
            Log.i("demo1", "result:" + result);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts without checking for an existing reply id.
     */
    public void saveReply(Reply reply) {
        if (reply == null) {
            return;
        }
        db = null;
        try {
            db = dbHelper.getWritableDatabase();
            saveReply(db, reply);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Highest cached reply id, found with max(); 0 if the query throws.
     */
    public int queryLastReply() {
        db = null;
        int result = 0;
        try {
            db = dbHelper.getWritableDatabase();
            String[] columns = {
                "max(id)"
            };
            Cursor cursor = db.query("tb_reply", columns, null, null, null,
                    null, null);
            if (cursor.moveToNext()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Up to len replies of one post with id at or below the given id, highest first; null when
     * none match.
     */
    public List<Reply> queryReplysFromIdLen(int mykey, int id, int len) {
        db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String selection = "mykey=? and "
                + "id<=?";
            String[] selectionArgs = {
                String.valueOf(mykey), String.valueOf(id)
            };
            String limit = "id desc limit 0," + len;
            Cursor c = db.query("tb_reply", null, selection,
                    selectionArgs, null, null, limit);
            List<Reply> list = new ArrayList<Reply>();
            while (c.moveToNext()) {
                Reply reply = new Reply();
                reply.setId(c.getInt(c.getColumnIndex("id")));
                reply.setUid(c.getString(c.getColumnIndex("uid")));
                reply.setContent(c.getString(c.getColumnIndex("content")));
                reply.setMykey(c.getString(c.getColumnIndex("mykey")));
                reply.setLikeNum(c.getInt(c
                        .getColumnIndex("likeNum")));
                reply.setCreatetime(c.getLong(c
                        .getColumnIndex("createtime")));
                list.add(reply);
            }
            c.close();
            if (list.isEmpty()) {
                list = null;
            }
            return list;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The next page of up to 25 replies of one post with id strictly below the given id. Passing
     * the smallest id of the current page fetches the following page, and an empty page comes back
     * as null.
     */
    public List<Reply> queryReplys(int mykey, int id) {
        db = null;
        try {
            db = dbHelper.getWritableDatabase();
            String selection = "mykey=? and "
                + "id<?";
            String[] selectionArgs = {
                String.valueOf(mykey), String.valueOf(id)
            };
            String limit = "id desc limit 0,25";
            Cursor c = db.query("tb_reply", null, selection,
                    selectionArgs, null, null, limit);
            List<Reply> list = new ArrayList<Reply>();
            while (c.moveToNext()) {
                Reply reply = new Reply();
                reply.setId(c.getInt(c.getColumnIndex("id")));
                reply.setUid(c.getString(c.getColumnIndex("uid")));
                reply.setContent(c.getString(c.getColumnIndex("content")));
                reply.setMykey(c.getString(c.getColumnIndex("mykey")));
                reply.setLikeNum(c.getInt(c
                        .getColumnIndex("likeNum")));
                reply.setCreatetime(c.getLong(c
                        .getColumnIndex("createtime")));
                list.add(reply);
            }
            c.close();
            if (list.isEmpty()) {
                list = null;
            }
            return list;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes the cached post with this mykey; its replies in tb_reply are not removed here.
     */
    public void deleteHall(int mykey) {
        db = dbHelper.getWritableDatabase();
        String whereClause = "mykey=?";
        String[] whereArgs = {
            String.valueOf(mykey)
        };
        try {
            db.delete("tb_dairy",
                    whereClause, whereArgs);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

}
