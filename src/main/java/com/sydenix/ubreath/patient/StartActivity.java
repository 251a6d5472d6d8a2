/*
 * Splash screen that starts an auto login and delays navigation until it ends: at least three
 * seconds, at most about eight. Each outcome posts a delayed message to mHandler. The handler acts
 * only on the first message and chooses GuideActivity on the first run of a new app version, or
 * else MainActivity or LoginActivity. Pending messages are cleared when the activity is destroyed.
 */
package com.sydenix.ubreath.patient;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;

import com.sydenix.ubreath.patient.actuser.LoginActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.util.CommonUtils;

/**
 * 起始欢迎页面
 */
public class StartActivity extends BaseActivity {
    /**
     * Every navigation waits at least this long from the start of login.
     */
    private static final long MIN_WAITTING_TIME = 3000; //最短等待时间
    /**
     * A pending success message with this delay is the fallback if login has not answered.
     */
    private static final long MAX_WAITTING_TIME = 8000; //最长等待时间
    private static final int MSG_TYPE_LOGIN_SUCCESS = 1;
    private static final int MSG_TYPE_LOGIN_FAILED = 2;
    private static final int REQ_PERMISSION_READ_EXTERNAL_STORAGE = 1;

    private long mLoginStartTime = 0;
    /**
     * Set by the first handled message so that a later timeout or login message cannot start a
     * second screen.
     */
    private boolean mNavigated = false;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mNavigated) {
                return;
            }
            mNavigated = true;
            Intent intent = null;
            // On a new version's first run, GuideActivity gets the login outcome as the "login"
            // boolean extra; otherwise the outcome picks MainActivity or LoginActivity directly.
            if (isNewVersion()) {
                switch (msg.what) {
                    case MSG_TYPE_LOGIN_SUCCESS:
                        intent = new Intent(getBaseContext(), GuideActivity.class);
                        intent.putExtra("login", true);
                        break;
                    case MSG_TYPE_LOGIN_FAILED:
                        intent = new Intent(getBaseContext(), GuideActivity.class);
                        intent.putExtra("login", false);
                        break;
                }
            } else {
                switch (msg.what) {
                    case MSG_TYPE_LOGIN_SUCCESS:
                        intent = new Intent(getBaseContext(), MainActivity.class);
                        break;
                    case MSG_TYPE_LOGIN_FAILED:
                        intent = new Intent(getBaseContext(), LoginActivity.class);
                        break;
                }
            }
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.zoompopin, R.anim.zoompopout);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getBaseContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQ_PERMISSION_READ_EXTERNAL_STORAGE);
            }
        }

        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Drops queued login and timeout messages so the handler cannot start an activity after
        // this one is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initData() {
        // Saved before tryAutoLogin so the callbacks can measure how long login took.
        mLoginStartTime = System.currentTimeMillis();
        boolean autoLogin = ClientManager.getIntance().tryAutoLogin(new CommonCallback() {
            @Override
            public void onSuccess() {
                long costTime = System.currentTimeMillis() - mLoginStartTime;
                // Example: login answers after 1200 ms, remainTime is 3000 - 1200 = 1800, so
                // navigation happens at the three-second mark; after 5000 ms it would be -2000,
                // clamped to 1.
                if (costTime <= MAX_WAITTING_TIME) { //未超过最长等待时间，取消超时消息，按最短等待时间跳转
                    // Cancels the eight-second fallback before posting the real result; if both
                    // ran, mNavigated would still let only the first one navigate.
                    mHandler.removeMessages(MSG_TYPE_LOGIN_SUCCESS);
                    long remainTime = MIN_WAITTING_TIME - costTime;
                    if (remainTime <= 0) {
                        remainTime = 1;
                    }
                    sendLoginSuccessMessage(remainTime);
                }
                //超过8秒钟后，登录成功不再处理
            }

            @Override
            public void onError(String state) {
                // Cancels the eight-second fallback, because this callback now decides the
                // outcome.
                mHandler.removeMessages(MSG_TYPE_LOGIN_SUCCESS);
                long costTime = System.currentTimeMillis() - mLoginStartTime;
                long remainTime = MIN_WAITTING_TIME - costTime;
                if (remainTime <= 0) {
                    remainTime = 1;
                }
                // Only the state "10007" leads to the login-failed path; any other error state is
                // routed like a success.
                if ("10007".equals(state)) {
                    sendLoginFailedMessage(remainTime);
                } else { //其他错误仍按登录成功处理
                    sendLoginSuccessMessage(remainTime);
                }
            }
        });
        // If auto login is not attempted, the login screen follows after the minimum wait;
        // otherwise the success fallback is scheduled at the maximum wait.
        if (!autoLogin) {
            sendLoginFailedMessage(MIN_WAITTING_TIME);
        } else {
            //最多等待8秒，超时后按登录成功跳转
            sendLoginSuccessMessage(MAX_WAITTING_TIME);
        }
    }

    /**
     * Each call posts a new Message whose what field selects the handler's branch.
     */
    private void sendLoginSuccessMessage(long delay) {
        Message msg = new Message();
        msg.what = MSG_TYPE_LOGIN_SUCCESS;
        mHandler.sendMessageDelayed(msg, delay);
    }

    private void sendLoginFailedMessage(long delay) {
        Message msg = new Message();
        msg.what = MSG_TYPE_LOGIN_FAILED;
        mHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * 判断是否第一次运行新版本
     */
    private boolean isNewVersion() {
        // Compares the installed version code with the "version" string stored in the "guide"
        // preferences; a failed lookup or a missing stored value counts as new, for example stored
        // "12" against current "13" returns true.
        SharedPreferences sp = getSharedPreferences("guide", Context.MODE_PRIVATE);
        String currentVersion = null;
        try {
            currentVersion = CommonUtils.getApkVersionCode(getBaseContext());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String localVersion = sp.getString("version", null);
        return currentVersion == null || !currentVersion.equals(localVersion);
    }
}
