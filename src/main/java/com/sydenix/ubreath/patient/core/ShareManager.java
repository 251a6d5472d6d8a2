/*
 * Sends a web-page link to SMS, QQ, Qzone, WeChat chat or WeChat Moments, chosen by a type
 * constant in share. The single instance creates the QQ and WeChat API clients once and registers
 * the app with WeChat. The QQ paths turn the photo into an absolute URL and fall back to a default
 * image URL. The WeChat paths load a bitmap, crop it to a centered square thumbnail and use a
 * bundled drawable when no photo is given. The QQ paths cast the context to Activity, so callers
 * sharing there must pass one.
 */
package com.sydenix.ubreath.patient.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.util.ImageCacheUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.Calendar;

public class ShareManager {

    /**
     * The type argument of share; any other value does nothing.
     */
    public static final int SHARE_MSG = 1;

    public static final int SHARE_QQ = 2;

    public static final int SHARE_QZONE = 3;

    public static final int SHARE_WEIXIN = 4;

    public static final int SHARE_WEIXIN_MOMENTS = 5;

    private static final String TAG = "ShareManager";
    private static ShareManager mManager;
    private Tencent mTencent;
    private IWXAPI mIWXApi;
    private String defaultPhoto =
        "http://images.example/share-icon.png";

    /**
     * Runs once, from getInstance; the same clients serve every later share.
     */
    private ShareManager() {
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", AirApplication.getInstance());
        mIWXApi = WXAPIFactory.createWXAPI(AirApplication.getInstance(), "YOUR_WX_APP_ID", true);
        mIWXApi.registerApp("YOUR_WX_APP_ID");
    }

    public static ShareManager getInstance() {
        if (null != mManager) {
            return mManager;
        }
        synchronized (TAG) {
            if (null != mManager) {
                return mManager;
            }
            mManager = new ShareManager();
            return mManager;
        }
    }

    /**
     * Only the QQ paths prefix relative photo paths; the WeChat paths pass photo straight to
     * ImageCacheUtils.
     */
    public void share(String url, String title, String content, String photo,
            int type, Context context) {
        switch (type) {
            case SHARE_MSG:
                shareMsg(url, title, content, context);
                break;
            case SHARE_QQ:
                shareQQ(url, title, content, treatPhotoStr(photo), context);
                break;
            case SHARE_QZONE:
                shareQZone(url, title, content, treatPhotoStr(photo), context);
                break;
            case SHARE_WEIXIN:
                shareWeixin(url, title, content, photo, context);
                break;
            case SHARE_WEIXIN_MOMENTS:
                shareWeixinMoments(url, title, content, photo, context);
                break;
            default:
                break;
        }
    }

    private String treatPhotoStr(String photo) {
        if (null != photo) {
            if (!photo.startsWith("http://")
                    && !photo.startsWith("HTTP://")
                    && !photo.startsWith("https://")
                    && !photo.startsWith("HTTPS://")) {
                return AirApplication.URL + "/" + photo;
            } else {
                return photo;
            }
        } else {
            return photo;
        }
    }

    private void shareMsg(String url, String title, String content, Context context) {
        // smsto: with no number opens the SMS composer with no recipient. NEW_TASK allows a
        // non-Activity context. A null title, content or url appears as the text "null".
        Intent shareIntent = new Intent("android.intent.action.SENDTO", Uri.parse("smsto:"));
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.putExtra("sms_body", title + "\n" + content + "\n" + url);
        context.startActivity(shareIntent);
    }

    private void shareQQ(String url, String title, String content, String photo, Context context) {
        final Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        if (title != null) {
            bundle.putString("title", title);
        }
        if (content != null) {
            bundle.putString("summary", content);
        }
        // The link is always set, even when title or summary is left out.
        bundle.putString("targetUrl", url);
        Log.e(TAG, "share qq phot = " + photo);
        if (photo != null) {
            bundle.putString("imageUrl", photo);
        } else {
            bundle.putString("imageUrl", defaultPhoto);
        }
        bundle.putString("appName", "优呼吸用户版");
        // With a null listener no share result is reported back.
        mTencent.shareToQQ((Activity)context, bundle, null);
    }

    private void shareQZone(String url, String title, String content, String photo,
        Context context) {
        final Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        if (title != null) {
            bundle.putString("title", title);
        }
        if (content != null) {
            bundle.putString("summary", content);
        }
        bundle.putString("targetUrl", url);
        // Qzone takes a list of image URLs; this one always has exactly one element.
        ArrayList<String> imgUrlList = new ArrayList<String>();
        Log.e(TAG, "share qq zone = " + photo);
        if (photo != null) {
            imgUrlList.add(photo);
        } else {
            imgUrlList.add(defaultPhoto);
        }
        bundle.putStringArrayList("imageUrl", imgUrlList);
        mTencent.shareToQzone((Activity)context, bundle, null);
    }

    private void shareWeixin(String url, String title, String content, String photo,
        Context context) {
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = url;
        WXMediaMessage msg=new WXMediaMessage(webPage);
        // 发送消息的标题
        msg.title = title;
        // 发送消息的具体内容
        msg.description = content;
        Bitmap bmp;
        // Holds only a bitmap decoded here so it can be recycled afterwards; a bitmap from
        // ImageCacheUtils is never recycled.
        Bitmap re_bmp = null;
        if (photo == null) {
            bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.usericon);
            re_bmp = bmp;
        } else {
            bmp = ImageCacheUtils.getBitmap(photo);
        }
        // 截取居中的正方形作为缩略图
        if (null != bmp) {
            // Example: a 300x200 image gives length 200, x 50 and y 0, a 200x200 crop from the
            // middle.
            int length = Math.min(bmp.getWidth(), bmp.getHeight());
            int x = (bmp.getWidth() - length) / 2;
            int y = (bmp.getHeight() - length) / 2;
            bmp = Bitmap.createBitmap(bmp, x, y, length, length);
            msg.setThumbImage(bmp);
        }
        // Recycling happens only after setThumbImage has been called with the cropped bitmap.
        if (null != re_bmp) {
            re_bmp.recycle();
        }
        SendMessageToWX.Req req=new SendMessageToWX.Req();
        // The transaction string is built from the current time in milliseconds.
        req.transaction=String.format("url_%d",  Calendar.getInstance().getTimeInMillis());
        req.message=msg;
        // WXSceneSession sends to a chat; shareWeixinMoments uses WXSceneTimeline instead.
        req.scene=SendMessageToWX.Req.WXSceneSession;
        mIWXApi.sendReq(req);
    }

    private void shareWeixinMoments(String url, String title, String content, String photo,
        Context context) {
        WXWebpageObject webPage=new WXWebpageObject();
        webPage.webpageUrl=url;
        WXMediaMessage msg=new WXMediaMessage(webPage);
        msg.title=title;
        msg.description=content;
        Bitmap bmp;
        Bitmap re_bmp = null;
        if (photo == null) {
            bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.usericon);
            re_bmp = bmp;
        } else {
            bmp = ImageCacheUtils.getBitmap(photo);
        }
        // 截取居中的正方形作为缩略图
        if (null != bmp) {
            int length = Math.min(bmp.getWidth(), bmp.getHeight());
            int x = (bmp.getWidth() - length) / 2;
            int y = (bmp.getHeight() - length) / 2;
            bmp = Bitmap.createBitmap(bmp, x, y, length, length);
            msg.setThumbImage(bmp);
        }
        if (null != re_bmp) {
            re_bmp.recycle();
        }
        SendMessageToWX.Req req=new SendMessageToWX.Req();
        // Same transaction idea as shareWeixin, but the string is the bare millisecond count.
        req.transaction=String.valueOf(System.currentTimeMillis());
        req.message=msg;
        req.scene=SendMessageToWX.Req.WXSceneTimeline;
        mIWXApi.sendReq(req);
    }
}
