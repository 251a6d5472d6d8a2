// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory. The API it creates only
// logs what it is handed; nothing reaches WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {

    private static final String TAG = "WXAPI";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        Log.i(TAG, "createWXAPI " + appId + " checkSignature=" + checkSignature);
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                Log.i(TAG, "registerApp " + id);
                // Always true here, whereas the WeChat SDK returns false when registration fails,
                // such as when WeChat is not installed.
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (req instanceof SendMessageToWX.Req) {
                    SendMessageToWX.Req r = (SendMessageToWX.Req) req;
                    Log.i(TAG, "sendReq transaction=" + r.transaction + " scene=" + r.scene
                            + (r.message == null ? "" : " title=" + r.message.title
                            + " description=" + r.message.description + " object=" + r.message.mediaObject));
                } else {
                    Log.i(TAG, "sendReq " + req);
                }
                // Always true, even for malformed requests, which the WeChat SDK rejects with
                // false.
                return true;
            }
        };
    }
}
