/*
 * Creates and migrates the app's SQLite database: three save tables tb_SAVE_2, tb_ITEM_2 and
 * tb_PAO_2, plus tb_dairy and tb_reply. New installs build every table in onCreate. Older
 * databases go through onUpgrade, whose version checks run one after another, each adding to what
 * the earlier ones left. Table and column names are public constants. isTableExist and
 * checkColumnExist inspect sqlite_master or the columns of a zero-row query, so the schema can be
 * probed before it is altered.
 */
package me.welvilix.newgirl.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens welvilix.db; raising VERSION runs onUpgrade, so every schema change must add an oldVersion
 * branch there as well as to onCreate.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "welvilix.db";

    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * this is higher; a stored 8 arrives as oldVersion 8 with newVersion 10.
     */
    private static final int VERSION = 10;

    /**
     * Columns of tb_dairy; uid, content, likeNum, createtime and mykey also name tb_reply columns,
     * so changing one of these values changes both tables.
     */
    public static final String TABNAME_DAIRY = "tb_dairy";
    public static final String COLUMN_mykey = "mykey";
    public static final String COLUMN_uid = "uid";
    public static final String COLUMN_version = "version";
    public static final String COLUMN_likeNum = "likeNum";
    public static final String COLUMN_commentsNum = "commentsNum";
    public static final String COLUMN_viewNum = "viewNum";
    public static final String COLUMN_createtime = "createtime";
    public static final String COLUMN_js = "js";
    public static final String COLUMN_category = "category";
    public static final String COLUMN_path = "path";
    public static final String COLUMN_ifcontent = "ifcontent";
    public static final String COLUMN_content = "content";

    public static final String TABNAME_reply = "tb_reply";

    public static final String COLUMN_id = "id";

    /**
     * The _2 suffix keeps these tables apart from tb_SAVE, tb_ITEM and tb_PAO, which dropDB
     * removes.
     */
    public static final String TABNAME_SAVE = "tb_SAVE_2";
    public static final String COLUMN_SAVEID = "SAVE_ID";
    public static final String COLUMN_SAVETYPE = "SAVE_TYPE";
    public static final String COLUMN_SAVENAME = "SAVE_NAME";
    public static final String COLUMN_DATE = "DATE";
    public static final String COLUMN_STYLE = "STYLE";
    public static final String COLUMN_THUMB = "THUMB";

    public static final String TABNAME_ITEM = "tb_ITEM_2";
    public static final String COLUMN_TYPE = "TYPE";
    /**
     * The stored column is SUBINDEX, the value of this constant, not INDEX.
     */
    public static final String COLUMN_INDEX = "SUBINDEX";
    public static final String COLUMN_OFFSET = "OFFSET";
    public static final String COLUMN_COLOR = "COLOR";

    /**
     * tb_PAO_2 shares SAVE_ID, SUBINDEX and ID with tb_ITEM_2, and keeps its position and size
     * values as TEXT.
     */
    public static final String TABNAME_PAO = "tb_PAO_2";
    public static final String COLUMN_TEXT = "text";
    public static final String COLUMN_CONVERT = "convert";
    public static final String COLUMN_TEXT2 = "text2";
    public static final String COLUMN_TOP = "top";
    public static final String COLUMN_LEFT = "left";
    public static final String COLUMN_BOTTOM = "bottom";
    public static final String COLUMN_RIGHT = "right";
    public static final String COLUMN_WIDTH = "width";
    public static final String COLUMN_HEIGTH = "heigth";
    public static final String COLUMN_ID = "ID";

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Makes the three _2 tables first, then tb_dairy and tb_reply; SQLiteOpenHelper runs
        // onCreate inside a transaction, so a failing statement leaves none of them behind.
        createDB(db);

        /**
         * 创建我的日记表
         */
        String sql_dairy = "create table " + TABNAME_DAIRY + "(" + COLUMN_mykey + " INTEGER not null," +/* 日记的key */
                COLUMN_uid + " TEXT," +/* 用户ID */
                COLUMN_version + " TEXT," +/* json的版本 */
                COLUMN_likeNum + " INTEGER," +/* 赞的数量 */
                COLUMN_viewNum + " INTEGER," +/* 浏览量 */
                COLUMN_commentsNum + " INTEGER," +/* 评论数量 */
                COLUMN_createtime + " INTEGER," +/* 日记创建时间戳,单位ms */
                COLUMN_js + " TEXT," +/* json字符串，重新作画用 */
                COLUMN_category + " INTEGER," +/* 分类 */
                COLUMN_ifcontent + " INTEGER," +/* 是否包含作画内容，即是否有json字符串 */
                COLUMN_content + " TEXT," +/* 日记正文 */
                COLUMN_path + " TEXT);";/* 图片路径 */
        db.execSQL(sql_dairy);

        /**
         * 创建回复表
         */
        String sql_reply = "create table " + TABNAME_reply + "(" + COLUMN_id + " INTEGER not null," +/* 回复id */
                COLUMN_uid + " TEXT," +/* 用户ID */
                COLUMN_content + " TEXT," +/* 回复内容 */
                COLUMN_likeNum + " INTEGER," +/* 回复被赞的数量 */
                COLUMN_createtime + " INTEGER," +/* 回复时间戳,单位ms */
                COLUMN_mykey + " INTEGER);";/* 日记的key */
        db.execSQL(sql_reply);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Below 6, the unsuffixed tables are dropped, and any rows in them go with them, and the
        // _2 tables are built fresh. tb_dairy is made here without commentsNum and viewNum,
        // because the steps for 7 and 9 add those.
        if (oldVersion < 6) {
            dropDB(db);
            createDB(db);
            String sql_dairy = "create table " + TABNAME_DAIRY + "(" + COLUMN_mykey + " INTEGER not null," +/* 日记的key */
                    COLUMN_uid + " TEXT," +/* 用户ID */
                    COLUMN_version + " TEXT," +/* json的版本 */
                    COLUMN_likeNum + " INTEGER," +/* 赞的数量 */
                    COLUMN_createtime + " INTEGER," +/* 日记创建时间戳,单位ms */
                    COLUMN_js + " TEXT," +/* json字符串，重新作画用 */
                    COLUMN_category + " INTEGER," +/* 分类 */
                    COLUMN_path + " TEXT);";/* 图片路径 */
            db.execSQL(sql_dairy);
        }
        // Branches are not exclusive: an upgrade from 5 runs every step from here to 9 in order,
        // each adding to what the last made.
        if (oldVersion < 7) {
        /**
         * 向博客表中添加评论数量字段
         */
            String sql_dairy = "ALTER TABLE " + TABNAME_DAIRY + " ADD COLUMN " + COLUMN_commentsNum
                    + " INTEGER";
            // Rows that already exist get null in the new column, since no default is given.
            db.execSQL(sql_dairy);
        /**
         * 创建回复表
         */
            String sql_reply = "create table " + TABNAME_reply + "(" + COLUMN_id + " INTEGER not null," +/* 回复id */
                    COLUMN_content + " TEXT," +/* 回复内容 */
                    COLUMN_likeNum + " INTEGER," +/* 回复被赞的数量 */
                    COLUMN_createtime + " INTEGER," +/* 回复时间戳,单位ms */
                    COLUMN_mykey + " INTEGER);";/* 日记的key */
            // tb_reply starts here without uid, which the next step adds, so a database below 7
            // ends with the same tb_reply columns that onCreate makes.
            db.execSQL(sql_reply);
        }

        // From 7, this uid step, the viewNum step and the convert step run, in that order.
        if (oldVersion < 8) {
            /**
             * 回复表中添加uid字段
             */
            String sql_reply = "ALTER TABLE " + TABNAME_reply + " ADD COLUMN " + COLUMN_uid
                    + " TEXT";
            db.execSQL(sql_reply);
        }

        // SQLite rejects ADD COLUMN for a column that already exists, so each column must be added
        // by exactly one step.
        if (oldVersion < 9) {
            /**
             * 博客表中添加浏览量字段
             */
            String sql_dairy = "ALTER TABLE " + TABNAME_DAIRY + " ADD COLUMN " + COLUMN_viewNum
                    + " INTEGER";
            db.execSQL(sql_dairy);
        }

        // An oldVersion of 9 runs only this step; at 10 no step runs.
        if (oldVersion >= 6 && oldVersion < 10) {
            // Assumes tb_PAO_2 exists; createDB makes it with convert already in it, so the pre-6
            // path skips this.
            String sql_pao_convert = "ALTER TABLE " + TABNAME_PAO + " ADD COLUMN " + COLUMN_CONVERT
                    + " TEXT";
            db.execSQL(sql_pao_convert);
        }

    }

    /**
     * Uses plain create table, so it must run only when these tables are absent; onCreate and the
     * below-6 upgrade are its two callers here.
     */
    private void createDB(SQLiteDatabase db) {
        String sql_save = "create table " + TABNAME_SAVE + "(" + COLUMN_SAVEID + " INTEGER not null," +
                COLUMN_SAVETYPE + " INTEGER not null," +
                COLUMN_DATE + " INTEGER," +
                COLUMN_SAVENAME + " TEXT," +
                COLUMN_STYLE + " TEXT," +
                COLUMN_THUMB + " TEXT);";
        String sql_items = "create table " + TABNAME_ITEM + "(" + COLUMN_SAVEID + " INTEGER not null," +
                COLUMN_TYPE + " TEXT not null," +
                COLUMN_INDEX + " INTEGER not null," +
                COLUMN_COLOR + " INTEGER," +
                COLUMN_OFFSET + " INTEGER, " +
                COLUMN_ID + " TEXT );";
        String sql_pao = "create table " + TABNAME_PAO + "(" + COLUMN_SAVEID + " INTEGER not null," +
                COLUMN_INDEX + " INTEGER not null," +
                COLUMN_TEXT + " TEXT," +
                COLUMN_TEXT2 + " TEXT," +
                COLUMN_TOP + " TEXT," +
                COLUMN_LEFT + " TEXT," +
                COLUMN_BOTTOM + " TEXT," +
                COLUMN_RIGHT + " TEXT," +
                COLUMN_CONVERT + " TEXT," +
                COLUMN_WIDTH + " TEXT," +
                COLUMN_ID + " TEXT," +
                COLUMN_HEIGTH + " TEXT);";
        db.execSQL(sql_save);
        db.execSQL(sql_items);
        db.execSQL(sql_pao);
    }

    /**
     * Drops only the unsuffixed tables; "if exists" turns the drop of a table that was never made
     * into a no-op, and the _2 tables are not touched.
     */
    private void dropDB(SQLiteDatabase db) {
        String[] OLD_TB_NAME = {"tb_SAVE", "tb_ITEM", "tb_PAO"};
        for (String name : OLD_TB_NAME) {
            String sql = "drop table if exists " + name + " ;";
            db.execSQL(sql);
        }
    }

    private void changeForDB5(SQLiteDatabase db) {
        if (!checkColumnExist(db, TABNAME_ITEM, COLUMN_ID)) {
            String sql = " ALTER TABLE " + TABNAME_ITEM + " ADD " + COLUMN_ID + " TEXT ;";
            db.execSQL(sql);
        }

        if (!checkColumnExist(db, TABNAME_PAO, COLUMN_ID)) {
            String sql = " ALTER TABLE " + TABNAME_PAO + " ADD " + COLUMN_ID + " TEXT ;";
            db.execSQL(sql);
        }
    }

    private void createPaoDb(SQLiteDatabase db) {
        boolean isTableExist = isTableExist(db, TABNAME_PAO);
        Log.i("test", "isTableExist:" + isTableExist);
        if (!isTableExist) {
            String sql_pao = "create table " + TABNAME_PAO + "(" + COLUMN_SAVEID + " INTEGER not null," +
                    COLUMN_INDEX + " INTEGER not null," +
                    COLUMN_TEXT + " TEXT," +
                    COLUMN_TEXT2 + " TEXT," +
                    COLUMN_TOP + " TEXT," +
                    COLUMN_LEFT + " TEXT," +
                    COLUMN_BOTTOM + " TEXT," +
                    COLUMN_RIGHT + " TEXT," +
                    COLUMN_WIDTH + " TEXT," +
                    COLUMN_ID + " TEXT," +
                    COLUMN_HEIGTH + " TEXT);";
            db.execSQL(sql_pao);
        }
    }

    // 判断表是否存在
    public boolean isTableExist(SQLiteDatabase db, String table) {
        // Counts sqlite_master rows of type table with the given name, passed as a bound argument.
        // The result is true only when that count is above 0, and false for a null name or when
        // the query throws.
        boolean result = false;
        if (table == null) {
            return false;
        }
        try {
            String sql = "select count(*) as c from sqlite_master where type ='table' and name =?";
            Cursor cursor = db.rawQuery(sql, new String[]{table});
            if (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    result = true;
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 检查数据库中是否存在指定列名
     *
     * @return
     */
    private boolean checkColumnExist(SQLiteDatabase db, String tableName, String columnName) {
        // A LIMIT 0 select returns no rows but still gives the cursor the table's column names,
        // and getColumnIndex returns -1 for a name that is absent. Any error, such as a missing
        // table, yields false, and finally closes the cursor.
        boolean result = false;
        Cursor cursor = null;
        try {
            // 查询一行
            String sql = "SELECT * FROM " + tableName + " LIMIT 0";
            cursor = db.rawQuery(sql, null);

            if (cursor != null && cursor.getColumnIndex(columnName) != -1) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }
}
