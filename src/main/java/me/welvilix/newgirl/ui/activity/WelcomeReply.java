/*
 * Builds the developer reply that opens the feedback conversation by taking a fixed JSON template
 * and overwriting its content with the localized welcome text and its datetime with the moment
 * feedback was first recorded. That first moment is kept in shared preferences, so every later
 * call shows the same timestamp.
 */
package me.welvilix.newgirl.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;

import com.umeng.fb.model.DevReply;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.welvilix.newgirl.R;
import me.welvilix.newgirl.util.SharedPreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeReply extends DevReply {
    /**
     * Private, so instances are built only through getWelcomeReply.
     */
    private WelcomeReply(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * Template for the reply; only content and datetime are replaced, and every other field is
     * passed to DevReply as written.
     */
    public static final String DEV_JSON = "{\"content\":\"ha\",\"user_name\":\"sample_user\","
            + "\"status\":\"not_sent\",\"reply_id\":\"RP14000614825196228\","
            + "\"appkey\":\"YOUR_UMENG_APPKEY\","
            + "\"user_id\":\"YOUR_UMENG_USER_ID\",\"feedback_id\":"
            + "\"FB[YOUR_UMENG_APPKEY_93a348f58b2465f939347597cdf4f462]14000398260851306\","
            + "\"datetime\":\"2014-05-14 17:58:02\",\"type\":\"dev_reply\"}";
    public static final String FIRST_FEEDBACK = "FIRST_FEEDBACK";

    @SuppressLint("SimpleDateFormat")
    public static WelcomeReply getWelcomeReply(Context context) throws JSONException {
        JSONObject json = new JSONObject(DEV_JSON);
        // Same pattern as the template's datetime field, formatted in the device's default time
        // zone.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A stored 0 means no time has been recorded yet, so the current time is saved and reused
        // on every later call.
        long firstFeed = SharedPreferenceUtil.readFeedFirst();
        if (firstFeed == 0) {
            firstFeed = System.currentTimeMillis();
            SharedPreferenceUtil.editFeedFirst(firstFeed);
        }
        String first = dateFormat.format(new Date(firstFeed));
        json.put("content", context.getString(R.string.feedback_welcome));
        json.put("datetime", first);

        return new WelcomeReply(json);
    }
}
