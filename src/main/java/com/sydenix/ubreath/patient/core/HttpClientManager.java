/*
 * Lazily created singleton that hands out OkHttpClient instances obtained from AirApplication and
 * owns the shared fixed pool of 20 threads on which the health-record tasks run their requests.
 */
package com.sydenix.ubreath.patient.core;

import com.sydenix.ubreath.patient.AirApplication;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class HttpClientManager {
    private static final String TAG = "HttpClientManager";
    private static HttpClientManager mManager;

    private OkHttpClient mClient;

    public final static Executor httpExecutor = Executors.newFixedThreadPool(20);

    private HttpClientManager(){

    }

    public static HttpClientManager getInstance(){

        if(mManager == null){
            synchronized (TAG){
                if(mManager == null){
                    mManager = new HttpClientManager();
                }
            }
        }

        return mManager;
    }

    public synchronized OkHttpClient getClient() {
        mClient = AirApplication.getInstance().getclient();

        return mClient;
    }

    /**
     * The application's no-auto-login client is used only until getClient() has run once. After
     * that, this returns the client stored by getClient().
     */
    public synchronized OkHttpClient getClientWithoutAutoLogin() {
        if(mClient == null) {
            return AirApplication.getInstance().getClientWithoutAutoLogin();
        }

        return mClient;
    }
}
