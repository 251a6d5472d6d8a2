// Stand-in for the QQ SDK's com.tencent.tauth.Tencent: only the members the app calls. They log
// what they are handed; nothing reaches QQ.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class Tencent {

    private static final String TAG = "Tencent";

    private final String mAppId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        Log.i(TAG, "createInstance " + appId);
        return new Tencent(appId);
    }

    /**
     * The activity and listener are ignored here, so no callback ever arrives, whereas the QQ SDK
     * reports the outcome to the listener.
     */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Log.i(TAG, "shareToQQ " + mAppId + " " + params);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        Log.i(TAG, "shareToQzone " + mAppId + " " + params);
    }
}
