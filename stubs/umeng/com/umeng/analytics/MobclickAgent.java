// Stand-in for UMeng analytics' com.umeng.analytics.MobclickAgent (the served jar does not load
// under Robolectric). Only the members the app calls; each one logs what it is handed.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    private MobclickAgent() {
    }

    /**
     * The context is unused here; only the event id is logged.
     */
    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "onEvent " + eventId);
    }

    public static void onProfileSignIn(String userId) {
        Log.i(TAG, "onProfileSignIn " + userId);
    }

    public static void onProfileSignOff() {
        Log.i(TAG, "onProfileSignOff");
    }
}
