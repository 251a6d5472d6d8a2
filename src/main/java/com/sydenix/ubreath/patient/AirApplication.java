/*
 * Application subclass that stores itself in a static field for getInstance and creates the remind
 * and desensitization manager singletons in every process. Only in the process named after the
 * package does it start CoreService and DaemonService, set up the EaseMob/EaseUI chat SDK with a
 * new-message listener, and initialise the remind message manager. It also hands out one lazily
 * built OkHttpClient with a cookie manager, shared by both getters under this instance's lock.
 */
package com.sydenix.ubreath.patient;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.easeui.controller.EaseUI;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.DesensitizationInfoManager;
import com.sydenix.ubreath.patient.core.RemindInfoManager;
import com.sydenix.ubreath.patient.hxim.MyEaseNotifier;
import com.sydenix.ubreath.patient.hxim.MyEaseSettingProvider;
import com.sydenix.ubreath.patient.service.CoreService;
import com.sydenix.ubreath.patient.service.DaemonService;
import com.squareup.okhttp.OkHttpClient;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;

public class AirApplication extends Application {
    /**
     * Null until the first getter call, so read it through getclient or getClientWithoutAutoLogin
     * rather than directly.
     */
    public OkHttpClient client;

    /**
     * Set in onCreate, so getInstance returns null before the Application has been created.
     */
    public static AirApplication mApplication;

    public final static String mServerHuanxinId = "server_1";
    
    private EMEventListener mEMEventListener = null;
    public static String URL = "https://app.example";
    public static String updateUrl = "Home/Index/download";

    public final static String TENCENT_APPID="YOUR_TENCENT_APPID";// 腾讯开放平台应用的ID
    public final static String WEIXIN_APPID="YOUR_WEIXIN_APPID";// 微信开放平台上的应用的ID

    private long mLastLoginTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so the calls below can already use getInstance.
        mApplication = this;
        RemindInfoManager.getInstance();
        DesensitizationInfoManager.getInstance();

        // 仅在主进程中启动服务并初始化环信
        if ("com.sydenix.ubreath.patient".equals(getCurrentProcessName())) {
            // A null process name fails the equals check, so an unmatched pid also skips the
            // services and chat setup.
            startServices(getApplicationContext());
            initEaseMob();

            ClientManager.getIntance().initRemindMessageManager();
        }
    }

    public static synchronized AirApplication getInstance() {
        return mApplication;
    }

    /**
     * 返回通用client，首次调用时创建并设置CookieManager
     */
    public synchronized OkHttpClient getClientWithoutAutoLogin() {
        if (null == client) {
            client = new OkHttpClient();
            // A null store means the default in-memory cookie store. ACCEPT_ORIGINAL_SERVER keeps
            // only cookies whose domain matches the responding host, so session cookies carry
            // across calls on this shared client.
            CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            client.setCookieHandler(cookieManager);
        }
        return client;
    }

    /**
     * 返回通用client
     */
    public synchronized OkHttpClient getclient() {
        // Both getters lock this instance, so concurrent first calls still create a single client.
        getClientWithoutAutoLogin();
        return client;
    }

    private void initEaseMob() {
        EMChat.getInstance().setInitSingleProcess(true);

        // The settings provider and notifier are installed before EaseUI.init, and setAppInited is
        // called only after init.
        EaseUI.getInstance().setSettingsProvider(new MyEaseSettingProvider());
        //设置新消息提醒管理类
        EaseUI.getInstance().setNotifier(new MyEaseNotifier());
        EaseUI.getInstance().init(getApplicationContext());
        EMChat.getInstance().setAppInited();

        mEMEventListener = new EMEventListener(){
        	@Override
            public void onEvent(EMNotifierEvent event) {
                // 收到新消息时交由通知栏提醒
                switch (event.getEvent()) {
                    case EventNewMessage:
                    	// The catch keeps a failing cast or notifier call from throwing out of the
                    	// SDK callback; the error is only logged.
                    	try{
                    		Log.e("AirApplication","new msg");
                    		EMMessage message = (EMMessage) event.getData();
                    		EaseUI.getInstance().getNotifier().onNewMsg(message);
                    	}catch(Exception e){
                    		Log.e("AirApplication","new message error");
                    		e.printStackTrace();
                    	}
                        break;
                    default:
                        break;
                }
            }
        };
        // Only EventNewMessage is subscribed, so the listener's default branch does nothing in
        // practice.
        EMChatManager.getInstance().registerEventListener(mEMEventListener,
                new EMNotifierEvent.Event[]{
                EMNotifierEvent.Event.EventNewMessage});
    }

    private String getCurrentProcessName()
    {
        int pid = android.os.Process.myPid(); //返回调用该函数的进程ID
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Scans the running processes for the entry with this pid and returns its name, or null if
        // none matches.
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses())
        {
            if (appProcess.pid == pid)
            {
                return appProcess.processName;
            }
        }
        return null;
    }

    public static void startServices(Context mContext)
    {
        // Static so any Context can start both services, not only onCreate.
        Intent intent = new Intent(mContext, CoreService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startService(intent);

        Intent intent2 = new Intent(mContext, DaemonService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startService(intent2);
    }

}
