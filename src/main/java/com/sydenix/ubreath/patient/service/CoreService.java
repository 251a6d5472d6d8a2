/*
 * Keeps DaemonService running: onCreate sets up one timer that requests a DaemonService start
 * every minute, and onTrimMemory starts it when no running process is named PROCESS_DAEMON. Each
 * start command calls ClientManager's loadAndSetAlarm and returns START_STICKY, so the system
 * recreates the service after its process is killed.
 */
package com.sydenix.ubreath.patient.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.easemob.EMEventListener;
import com.sydenix.ubreath.patient.core.ClientManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CoreService extends Service {
    
    private String PROCESS_CORE   = "com.sydenix.ubreath.patient";
    private String PROCESS_DAEMON = "com.sydenix.ubreath.patient:daemon";
    
    private EMEventListener mEMEventListener;
    
    private Timer mTimer;
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The null check keeps one timer per instance; the first run comes 60 s after creation,
        // then every 60 s (60 * 1000 ms). Starting a service that is already running only delivers
        // another start command.
        if (mTimer == null) {
            mTimer = new Timer();
            // periodically make sure the daemon service is alive
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    startDaemonService();
                }
            }, 60 * 1000, 60 * 1000);
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start request, including each one-minute start from DaemonService.
        ClientManager.getIntance().loadAndSetAlarm();
        return START_STICKY;
    }
    
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        
        // Uses the memory-trim callback as a liveness check for the daemon process.
        if (!isProcessRunning(PROCESS_DAEMON)) {
            Log.e("TAG", "DAEMON PROCESS NOT START");
            startDaemonService();
        }
        
    }
    
    private void startDaemonService() {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), DaemonService.class);
        startService(intent);
    }
    
    private boolean isProcessRunning(String processName) {
        ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
        boolean isRunning = false;
        // Exact, case-sensitive match; stops at the first hit and gives false when nothing
        // matches.
        for (ActivityManager.RunningAppProcessInfo processInfo : processList) {
            if (processInfo.processName.equals(processName)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
    
}
