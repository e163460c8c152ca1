// Stand-in for Umeng analytics: keeps every session call and event in memory, sends nothing.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobclickAgent {
    /** Calls in order: "resume:Screen", "pause:Screen", "event:id" or "event:id:label". */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    public static void onResume(Context context) {
        EVENTS.add("resume:" + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        EVENTS.add("pause:" + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId) {
        EVENTS.add("event:" + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        EVENTS.add("event:" + eventId + ":" + label);
    }
}
