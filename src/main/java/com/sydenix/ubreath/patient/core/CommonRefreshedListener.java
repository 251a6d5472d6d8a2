/*
 * Callback with a single no-argument method for signalling a refresh.
 */
package com.sydenix.ubreath.patient.core;

/**
 * 一般的刷新监听
 */
public interface CommonRefreshedListener {

    void refreshed();

}
