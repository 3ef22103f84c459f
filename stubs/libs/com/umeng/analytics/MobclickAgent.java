// Stand-in for Umeng's analytics SDK (its AAR fails class verification under Robolectric): the app's
// page and event calls are only written to the log, nothing is sent.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;
import java.util.Map;

public class MobclickAgent {
    public static void onResume(Context ctx) { Log.d("MobclickAgent", "resume " + ctx.getClass().getSimpleName()); }

    public static void onPause(Context ctx) { Log.d("MobclickAgent", "pause " + ctx.getClass().getSimpleName()); }

    public static void onEvent(Context ctx, String id) { Log.d("MobclickAgent", "event " + id); }

    public static void onEventObject(Context ctx, String id, Map<String, Object> map) { Log.d("MobclickAgent", "event " + id + " " + map); }
}
