/*
 * Keeps app settings in one private SharedPreferences file, exposed through typed static getters
 * and setters plus a named read/edit pair for each setting. Every named pair funnels into getKeyX
 * or putKeyX. These open the file through a context taken once from MyApp.app() when the class
 * loads, so the application object must exist before the first call. Writes use commit, which
 * saves before returning. Some keys are built by appending a caller's string to a fixed prefix, so
 * each such string gets its own stored value.
 */
package me.welvilix.newgirl.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import me.welvilix.newgirl.MyApp;

/**
 * Static accessors for the "welvilix" preferences file. Each key has a paired edit/read method, and
 * the read method's default is what callers see before the first write.
 */
public class SharedPreferenceUtil {

    /**
     * 默认SharedPreference文件名称.
     */
    public static final String DEFAULT_SETTING_PREFERENCE = "welvilix";
    public static final String DEVICE = "device";
    /**
     * 声音开关.
     */
    public static final String ANIM_SOUND_ON = "true";
    public static final String ANIM_SOUND_OFF = "false";

    /**
     * Every read and write uses this context. Only getDefaultSharedPreferences takes its context
     * from the caller instead.
     */
    private static Context mContext;

    static {
        // This runs once, at class load. If MyApp.app() returns null at that moment, mContext
        // stays null and every accessor below throws NullPointerException.
        mContext = MyApp.app();
    }

    /**
     * 获取SharedPreferences.
     */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        // This always opens in MODE_PRIVATE, while the accessors below pick the mode by API level.
        return context.getSharedPreferences(DEFAULT_SETTING_PREFERENCE, Context.MODE_PRIVATE);
    }

    /**
     * 获取SharedPreferences中key对应的值，如果key不存在， 则返回defValue.
     */
    public static boolean getKeyBoolean(String key, boolean defValue) {
        // Above FROYO (API 8) MODE_MULTI_PROCESS is requested, so values written by another
        // process of the app are reloaded on open. On FROYO or lower, plain MODE_PRIVATE is used.
        return mContext.getSharedPreferences(DEFAULT_SETTING_PREFERENCE,
                Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE)
                .getBoolean(key, defValue);
    }

    /**
     * 获取SharedPreferences中key对应的值，如果key不存在， 则返回defValue.
     */
    public static int getKeyInt(String key, int defValue) {
        return mContext.getSharedPreferences(DEFAULT_SETTING_PREFERENCE,
                Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE).getInt(key, defValue);
    }

    /**
     * 获取SharedPreferences中key对应的值，如果key不存在， 则返回defValue.
     */
    public static long getKeyLong(String key, long defValue) {
        return mContext
                .getSharedPreferences(DEFAULT_SETTING_PREFERENCE,
                        Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE)
                .getLong(key, defValue);
    }

    /**
     * 获取SharedPreferences中key对应的值，如果key不存在，则返回defString
     */
    public static String getKeyString(String key, String defString) {
        // The file is looked up again on every call rather than cached, so each read sees the
        // current values.
        SharedPreferences pref = mContext.getSharedPreferences(DEFAULT_SETTING_PREFERENCE,
                Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
        return pref.getString(key, defString);
    }

    /**
     * 设置SharedPreferences中key对应的值(boolean).
     */
    public static void putKeyBoolean(String key, boolean value) {
        // commit writes synchronously on the calling thread. Its success flag is dropped, so
        // callers cannot tell whether the write reached disk.
        mContext.getSharedPreferences(DEFAULT_SETTING_PREFERENCE,
                Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE).edit()
                .putBoolean(key, value).commit();
    }

    /**
     * 设置SharedPreferences中key对应的值(int).
     */
    public static void putKeyInt(String key, int value) {
        mContext.getSharedPreferences(DEFAULT_SETTING_PREFERENCE,
                Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE).edit()
                .putInt(key, value).commit();
    }

    /**
     * 设置SharedPreferences中key对应的值(long).
     */
    public static void putKeyLong(String key, long value) {
        mContext.getSharedPreferences(DEFAULT_SETTING_PREFERENCE,
                Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE).edit()
                .putLong(key, value).commit();
    }

    /**
     * 设置SharedPreferences中key对应的值(String).
     */
    public static void putKeyString(String key, String value) {
        SharedPreferences pre = mContext.getSharedPreferences(DEFAULT_SETTING_PREFERENCE,
                Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
        // A null value passed to putString removes the key, so the next read returns the caller's
        // default.
        pre.edit().putString(key, value).commit();
    }

    /**
     * 读取反馈邮箱.
     */
    public static String readFeedMail() {
        // Reads an empty string until a mail has been stored.
        return getKeyString("feedback_mail", "");
    }

    /**
     * 修改反馈邮箱.
     *
     * @param mail 反馈邮箱.
     */
    public static void editFeedmail(String mail) {
        putKeyString("feedback_mail", mail);
    }

    //修改网页版本号
    public static void editWebVersion(String ver) {
        putKeyString("webversion", ver);
    }

    //读取网页版本号
    public static String readWebVersion() {
        return getKeyString("webversion", "");
    }

    //修改网页地址
    public static void editWebUrl(String url) {
        putKeyString("weburl", url);
    }

    //读取网页地址
    public static String readWebUrl() {
        return getKeyString("weburl", "");
    }

    //修改更新通知
    public static void editUpdateNotify(String ver) {
        putKeyString("updateNotify", ver);
    }

    //读取更新通知
    public static String readUpdateNotify() {
        return getKeyString("updateNotify", "");
    }

    /**
     * 读取首次反馈标识.
     */
    public static long readFeedFirst() {
        // 0 means no first-feedback time has been stored yet.
        return getKeyLong("FIRST_FEEDBACK", 0);
    }

    /**
     * 修改首次反馈标识.
     *
     * @param currentTime 当前时间.
     */
    public static void editFeedFirst(long currentTime) {
        putKeyLong("FIRST_FEEDBACK", currentTime);
    }

    /**
     * 修改反馈标识.
     *
     * @param b true表示有新反馈，否则无新反馈.
     */
    public static void editFeedbackNew(boolean b) {
        putKeyBoolean("new_feedback_flag", b);
    }

    /**
     * 读取反馈标识.
     *
     * @return 返回反馈标识.
     */
    public static boolean readFeedback() {
        // False until editFeedbackNew(true) is stored.
        return getKeyBoolean("new_feedback_flag", false);
    }

    /**
     * 修改更新时间.
     *
     * @param time 当前更新时间.
     */
    public static void editUpdateTime(long time) {
        putKeyLong("update_tips_time", time);
    }

    /**
     * 读取更新时间.
     *
     * @return 更新时间.
     */
    public static long readUpdateTime() {
        // 0 until a time is stored, so any elapsed-time check against it treats the tip as long
        // overdue.
        return getKeyLong("update_tips_time", 0);
    }

    /**
     * 修改声音开关.
     */
    public static void editSoundOn(boolean b) {
        putKeyBoolean("welvilix_sound", b);
    }

    /**
     * 读取声音开关.
     *
     * @return 是否打开声音.
     */
    public static boolean readSoundOn() {
        // Sound counts as on until the user turns it off with editSoundOn(false).
        return getKeyBoolean("welvilix_sound", true);
    }

    /**
     * 修改颜色切换的显示标识.
     *
     * @param b 切换标识.
     */
    public static void editColorChange(String style, boolean b) {
        // The style is appended to the key with no separator, so each style keeps its own flag.
        // For example, style dark gives the key v_1.2_colorChange_newdark.
        putKeyBoolean("v_1.2_colorChange_new" + style, b);
    }

    /**
     * 读取颜色切换的显示标识.
     *
     * @return 切换标识.
     */
    public static boolean readColorChange(String style) {
        return getKeyBoolean("v_1.2_colorChange_new" + style, false);
    }

    public static void editFirstHelp(boolean flag) {
        putKeyBoolean("first_help1", flag);
    }

    /**
     * 第一次进入引导方法
     *
     * @return 如果第一次为true
     */
    public static boolean readFirstHelp() {
        // Defaults to true, so the guide counts as first-time until editFirstHelp(false) is
        // stored.
        return getKeyBoolean("first_help1", true);
    }

    /**
     * 设置快捷方式.
     *
     * @param flag 设置标识.
     */
    public static void editShortCut(boolean flag) {
        putKeyBoolean("shortcut", flag);
    }

    /**
     * 获取快捷方式设置标识.
     *
     * @return 设置标识.
     */
    public static boolean readShortCut() {
        // False until editShortCut stores a value.
        return getKeyBoolean("shortcut", false);
    }

    /**
     * 修改基础日期.
     *
     * @param basedate 基础日期
     */
    public static void editBaseDate(String basedate) {
        putKeyString("basedate", basedate);
    }

    /**
     * 获取基础日期
     *
     * @return 基础日期
     */
    public static String readBaseDate() {
        // Returns null, not an empty string, before the first write. readBaseUrl, readLastRefresh
        // and readCommentlastupdatetime behave the same way.
        return getKeyString("basedate", null);
    }

    /**
     * 修改基础更新地址.
     *
     * @param url 基础更新地址
     */
    public static void editBaseUrl(String url) {
        putKeyString("baseurl", url);
    }

    /**
     * 获取基础更新地址
     *
     * @return 基础地址
     */
    public static String readBaseUrl() {
        return getKeyString("baseurl", null);
    }


    /**
     * 修改刷新日期.
     */
    public static void editRefreshDate(long milliseconds) {
        putKeyLong("RefreshDate", milliseconds);
    }

    /**
     * 获取刷新时间
     *
     * @return 刷新时间
     */
    public static long readRefreshDate() {
        // Kept as a long millisecond value, unlike editLastRefresh, which stores its time as a
        // string under a different key.
        return getKeyLong("RefreshDate", 0L);
    }

    /**
     * 修改最后刷新时间.
     */
    public static void editLastRefresh(String milliseconds) {
        putKeyString("lastrefreshtime", milliseconds);
    }

    /**
     * 获取最后刷新时间
     *
     * @return 刷新时间
     */
    public static String readLastRefresh() {
        return getKeyString("lastrefreshtime", null);
    }

    public static void editCommentlastupdatetime(String mykey, String milliseconds) {
        // mykey is appended to the prefix, so each mykey keeps a separate timestamp string.
        putKeyString("commentlastupdatetime" + mykey, milliseconds);
    }

    public static String readCommentlastupdatetime(String mykey) {
        return getKeyString("commentlastupdatetime" + mykey, null);
    }

    /**
     * 修改最后上传json
     */
    public static void editLastUploadJs(String path) {
        putKeyString("LastUploadJs", path);
    }

    /**
     * 获取最后上传json的数据
     */
    public static String readLastUploadJs() {
        // Empty string until a value is stored.
        return getKeyString("LastUploadJs", "");
    }

    public static void editHasGet(boolean b) {
        putKeyBoolean("hasGet", b);
    }

    public static boolean readHasGet() {
        return getKeyBoolean("hasGet", false);
    }

    public static void editLastShare(Long lastShare) {
        // The Long is unboxed for putKeyLong, so passing null throws NullPointerException.
        SharedPreferenceUtil.putKeyLong("LastShare", lastShare);
    }

    public static long readLastShare() {
        return SharedPreferenceUtil.getKeyLong("LastShare", 0);
    }

    /**
     * 资源地址.
     */
    public static void editResUrl(String path) {
        SharedPreferenceUtil.putKeyString("resourceurl_3", path);
    }

    public static String readResUrl() {
        // A stored value wins in either language. The language check only chooses which built-in
        // default is returned before editResUrl has run.
        if (LangUtils.isChinese()) {
            return SharedPreferenceUtil.getKeyString("resourceurl_3",
                    "http://res-cn.example/trueresourcezip/Android/");
        } else {
            return SharedPreferenceUtil.getKeyString("resourceurl_3",
                    "http://res.example/trueresourcezip/Android/");
        }
    }

    public static void editServiceUrl(String path) {
        SharedPreferenceUtil.putKeyString("serviceurl_2", path);
    }

    public static String readServiceUrl() {
        // Empty until editServiceUrl stores a value.
        return SharedPreferenceUtil.getKeyString("serviceurl_2", "");
    }


    public static void editJsonVer(String jVer) {
        SharedPreferenceUtil.putKeyString("jsonVersion_2", jVer);
    }

    public static String readJsonVer() {
        // Defaults to the string 0 rather than empty, so before any write the stored version reads
        // as 0.
        return SharedPreferenceUtil.getKeyString("jsonVersion_2", "0");
    }

    /**
     * 修改推送token
     */
    public static void editTpushToken(String token) {
        putKeyString("tpushToken", token);
    }

    /**
     * 读取推送token
     */
    public static String readTpushToken() {
        // Empty string until a token has been stored.
        return getKeyString("tpushToken", "");
    }

    /**
     * 修改推送开关标识
     */
    public static void editTpushEnable(boolean enable) {
        putKeyBoolean("tpushEnable", enable);
    }

    /**
     * 读取推送开关标识
     */
    public static boolean readTpushEnable() {
        // Push counts as enabled until editTpushEnable(false) is stored.
        return getKeyBoolean("tpushEnable", true);
    }

    /**
     * 修改脸的存放路径
     *
     * @param path 文件地址
     */
    public static void editFaceTmp(String path) {
        putKeyString("faceTmp", path);
    }

    //读取脸的存放路径
    public static String readFaceTmp() {
        // Empty string means no face path has been saved.
        return getKeyString("faceTmp", "");
    }

    public static void editCleanWiz(long time) {
        putKeyLong("CleanWizTime", time);
    }

    public static long readCleanWiz() {
        // 0 until a time is stored.
        return getKeyLong("CleanWizTime", 0L);
    }

    public static void editOldJson(boolean flag) {
        putKeyBoolean("old_json_2", flag);
    }

    public static boolean readOldJson() {
        // Defaults to true until editOldJson(false) is stored.
        return getKeyBoolean("old_json_2", true);
    }

    public static void editLastPhoto(String path) {
        putKeyString("LastBgPhoto", path);
    }

    public static String readLastPhoto() {
        return getKeyString("LastBgPhoto", "");
    }

    public static void editNewRes(boolean isNew) {
        putKeyBoolean("new_res_update", isNew);
    }

    public static boolean readNewRes() {
        // False until editNewRes(true) marks new resources.
        return getKeyBoolean("new_res_update", false);
    }

    public static void editFirstFace(boolean first) {
        putKeyBoolean("first_face", first);
    }

    public static boolean readFirstFace() {
        // True until editFirstFace(false) is stored.
        return getKeyBoolean("first_face", true);
    }

}
