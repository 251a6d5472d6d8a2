// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelbase.BaseReq: the request base type.
package com.tencent.mm.sdk.modelbase;

/**
 * Unlike the SDK class, it declares no abstract getType or checkArgs.
 */
public abstract class BaseReq {

    public String transaction;
}
