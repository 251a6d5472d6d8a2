/*
 * Schedules reminder broadcasts through AlarmManager for desensitization and remind records. Each
 * record gets two wake-up alarms: one at 08:00 local time on the day before its time, and one
 * three hours before it. The two alarms use the request codes alertId and alertId + 1. A record
 * with no id yet takes the next even number from mMaxAlertId, and the id is written back to the
 * record so cancelAlarm can later rebuild matching PendingIntents. Record times are in seconds and
 * are multiplied by 1000 for AlarmManager.
 */
package com.sydenix.ubreath.patient.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.core.data.DesensitizationInfo;
import com.sydenix.ubreath.patient.core.data.RemindInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AlertManager {
    private static final String TAG = "AlertManager";
    /**
     * Scheduled and cancelled intents use this same action. A cancel matches a scheduled alarm
     * only when the action and the request code agree.
     */
    private static final String ACTION_ALARM = "com.sydenix.ubreath.alert";

    private static AlertManager mManager;

    private int mMaxAlertId = 2;
    private AlarmManager mAlarmManager;

    private AlertManager() {
        mAlarmManager = (AlarmManager) AirApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
    }

    public static AlertManager getInstance() {
        if (mManager != null) {
            return mManager;
        }
        synchronized (TAG) {
            if (mManager != null) {
                return mManager;
            } else {
                mManager = new AlertManager();
                return mManager;
            }
        }
    }

    public synchronized void addAlarm(DesensitizationInfo desensitization) {
        String id = desensitization.getId();
        String type = "desensitization";
        Calendar cal = Calendar.getInstance();
        // 将提醒时间设为前一天早上08:00:00
        cal.setTimeInMillis((desensitization.getTime() - 24 * 60 * 60L) * 1000L);
        // Only hour, minute and second are overwritten, so the date stays one day before. For
        // example, a record at Wednesday 10:00 gets Tuesday 08:00 here and Wednesday 07:00 below.
        cal.set(Calendar.HOUR_OF_DAY, 8);
        cal.set(Calendar.MINUTE, 00);
        cal.set(Calendar.SECOND, 00);
        // Order matters: the second alarm below reads getAlertId only after setAlertId has been
        // given the id returned here.
        desensitization.setAlertId(addAlarm(id, cal.getTimeInMillis(), desensitization.getAlertId(), type));

        // 提前3小时再提醒一次
        addAlarm(id, (desensitization.getTime() - 3 * 60 * 60L) * 1000L, desensitization.getAlertId() + 1, type);
    }

    public void cancelAlarm(DesensitizationInfo desensitization) {
        cancelAlarm(desensitization.getAlertId());
        cancelAlarm(desensitization.getAlertId() + 1);
    }

    /**
     * Same scheduling as for desensitization. The "remind" type lets the receiver tell the two
     * kinds apart.
     */
    public synchronized void addAlarm(RemindInfo remind) {
        String id = remind.getId();
        String type = "remind";
        Calendar cal = Calendar.getInstance();
        // 将提醒时间设为前一天早上08:00:00
        cal.setTimeInMillis((remind.getTime() - 24 * 60 * 60L) * 1000L);
        cal.set(Calendar.HOUR_OF_DAY, 8);
        cal.set(Calendar.MINUTE, 00);
        cal.set(Calendar.SECOND, 00);
        remind.setAlertId(addAlarm(id, cal.getTimeInMillis(), remind.getAlertId(), type));

        // 提前3小时再提醒一次
        addAlarm(id, (remind.getTime() - 3 * 60 * 60L) * 1000L, remind.getAlertId() + 1, type);
    }

    public void cancelAlarm(RemindInfo remind) {
        cancelAlarm(remind.getAlertId());
        cancelAlarm(remind.getAlertId() + 1);
    }

    private synchronized int addAlarm(String id, long alertTime, int alertId, String type) {
        // An id of 0 means none has been assigned yet, and cancelling such a record touches 0 and 1.
        // New ids go 2, 4, 6 and so on, so each id + 1 pair stays free of overlap with those and
        // with each other. The counter starts at 2 for each instance.
        if (alertId == 0) {
            alertId = mMaxAlertId;
            // each record also uses alertId + 1 for its second alarm
            mMaxAlertId += 2;
        }

        Intent intent = new Intent(ACTION_ALARM);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // The record id and alertType travel as extras so the receiver can find which record
        // fired.
        intent.putExtra("id", id);
        intent.putExtra("alertType", type);

        // Using alertId as the request code gives each alarm its own PendingIntent.
        // FLAG_CANCEL_CURRENT replaces an earlier one with the same code, so rescheduling a record
        // swaps in the new extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(AirApplication.getInstance().getApplicationContext(),
                alertId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Times already past are not scheduled, but the id is still returned and stored, so the
        // record keeps its pair of ids.
        if (alertTime > Calendar.getInstance().getTimeInMillis()) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

            // From API 19, set() may be delivered late for batching, so setExact is used to fire
            // at the given time.
            if (Build.VERSION.SDK_INT >= 19) {
                mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, alertTime, pendingIntent);
            } else {
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, alertTime, pendingIntent);
            }
        }

        return alertId;
    }

    private void cancelAlarm(int alertId) {
        // Intent matching ignores extras and flags, so the action plus the request code is enough
        // to identify the scheduled alarm.
        Intent intent = new Intent(ACTION_ALARM);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(AirApplication.getInstance().getApplicationContext(),
                alertId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        mAlarmManager.cancel(pendingIntent);
    }
}
