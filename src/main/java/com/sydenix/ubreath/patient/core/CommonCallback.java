package com.sydenix.ubreath.patient.core;

/**
 * 通用静态方法回调接口
 */
public interface CommonCallback {

    /**
     * 操作成功之后的回调方法
     */
    void onSuccess();

    /**
     * 操作失败之后的回调
     * @param result 错误码
     */
    void onError(String result);

}
