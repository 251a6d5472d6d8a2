/*
 * On each broadcast it receives, creates a WeChat API object through the SDK factory, registers
 * the app id with it, and logs the attempt.
 */
package com.sydenix.ubreath.patient.actknowdage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXBroadCastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, "WX_APP_ID_PLACEHOLDER");
        api.registerApp("WX_APP_ID_PLACEHOLDER");
        Log.e("BROAD CAST","TRY TO RECEIVE WEIXIN BROAD CAST");
    }
}
