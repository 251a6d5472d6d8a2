// Replacement for the Easemob chat SDK interface EMCallBack: small in-memory working version for running the app under Robolectric.
package com.easemob;

/** Result of login and send; exactly one of onSuccess/onError is called. */
public interface EMCallBack {
    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
