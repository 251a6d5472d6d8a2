// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.WXMediaMessage: a plain holder.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;
import android.util.Log;

public class WXMediaMessage {

    public interface IMediaObject {
    }

    public String title;
    public String description;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject object) {
        mediaObject = object;
    }

    /**
     * Only logs the size here; the WeChat SDK compresses the bitmap into thumbData.
     */
    public void setThumbImage(Bitmap bmp) {
        Log.i("WXAPI", "setThumbImage " + (bmp == null ? null : bmp.getWidth() + "x" + bmp.getHeight()));
    }
}
