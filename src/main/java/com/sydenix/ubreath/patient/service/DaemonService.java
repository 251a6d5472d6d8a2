/*
 * Keeps CoreService running: onCreate sets up one timer that requests a CoreService start every
 * minute, and onTrimMemory starts it when no running process is named PROCESS_CORE. onStartCommand
 * only returns START_STICKY, and onDestroy issues a start request for this same service class, so
 * it asks to be started again as it goes down.
 */
package com.sydenix.ubreath.patient.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DaemonService extends Service {

    private String PROCESS_CORE   = "com.sydenix.ubreath.patient";
    private String PROCESS_DAEMON = "com.sydenix.ubreath.patient:daemon";
    
    private Timer mTimer;

    public DaemonService() {
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // One timer per instance; the first run comes after 60 s, then every 60 s.
        if (mTimer == null) {
            mTimer = new Timer();
            // periodically make sure the core service is alive
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    startCoreService();
                }
            }, 60 * 1000, 60 * 1000);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after its process is killed, and
        // onStartCommand is called again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Requests a new start of DaemonService while this instance is being destroyed.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(getBaseContext(), DaemonService.class);
        startService(intent);
    }
    
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        
        if (!isProcessRunning(PROCESS_CORE)) {
            startCoreService();
        }
        
    }
    
    private void startCoreService(){
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), CoreService.class);
        startService(intent);
    }
    
    private boolean isProcessRunning(String processName) {
        ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
        boolean isRunning = false;
        // Exact, case-sensitive name match; false when nothing matches.
        for (ActivityManager.RunningAppProcessInfo processInfo : processList) {
            if (processInfo.processName.equals(processName)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
}
