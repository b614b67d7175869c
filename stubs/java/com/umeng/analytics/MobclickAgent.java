// Stand-in for the Umeng analytics SDK's MobclickAgent (com.umeng.analytics), which no registry serves.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

/**
 * Analytics calls; each only writes a log line.
 */
public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    public static void updateOnlineConfig(Context context) {
        Log.d(TAG, "updateOnlineConfig");
    }

    public static void onResume(Context context) {
        Log.d(TAG, "onResume: " + context);
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause: " + context);
    }

    public static void onEvent(Context context, String eventId) {
        Log.d(TAG, "onEvent: " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.d(TAG, "onEvent: " + eventId + " " + label);
    }

    public static void onEvent(Context context, String eventId, HashMap<String, String> map) {
        Log.d(TAG, "onEvent: " + eventId + " " + map);
    }
}
