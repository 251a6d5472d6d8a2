// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.WXWebpageObject: a link to share.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

    public String webpageUrl;

    @Override
    public String toString() {
        return "webpage " + webpageUrl;
    }
}
