// Replacement for the Easemob chat UI library class EaseNotifier: small in-memory working version for running the app under Robolectric.
package com.easemob.easeui.model;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.easeui.controller.EaseUI;

import java.util.HashSet;

/** Posts a status-bar notification for a new chat message, and vibrates or rings. */
public class EaseNotifier {
    protected Context appContext;
    protected NotificationManager notificationManager;
    /** Texts: [0] a message, [1] image, [2] voice, [3] location, [4] video, [5] file, [6] summary (%1 senders, %2 messages). */
    protected String[] msgs;
    protected int notifyID = 341;
    protected int foregroundNotifyID = 365;
    protected int notificationNum = 0;
    protected HashSet<String> fromUsers = new HashSet<String>();
    protected EaseNotificationInfoProvider notificationInfoProvider;
    private long lastToneTime;

    /** Lets an app replace the notification's texts, icon and target. */
    public interface EaseNotificationInfoProvider {
        String getDisplayedText(EMMessage message);

        String getLatestText(EMMessage message, int fromUsersNum, int messageNum);

        String getTitle(EMMessage message);

        int getSmallIcon(EMMessage message);

        Intent getLaunchIntent(EMMessage message);
    }

    public void init(Context context) {
        appContext = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        msgs = new String[] { "发来一条消息", "[图片]", "[语音]", "[位置]", "[视频]", "[文件]", "%1个联系人发来%2条消息" };
    }

    public synchronized void onNewMsg(EMMessage message) {
        if (EMChatManager.getInstance().isSlientMessage(message)) {
            return;
        }
        EaseUI.EaseSettingsProvider settings = EaseUI.getInstance().getSettingsProvider();
        // The library checks whether the app is in the foreground, and if so posts a notification
        // that is cancelled at once. This stub always takes the background path, so calls from
        // here always pass isForeground false.
        if (settings == null || settings.isMsgNotifyAllowed(message)) {
            sendNotification(message, false);
            viberateAndPlayTone(message);
        }
    }

    protected void sendNotification(EMMessage message, boolean isForeground) {
        sendNotification(message, isForeground, true);
    }

    protected void sendNotification(EMMessage message, boolean isForeground, boolean isNotMyCurrentChat) {
        if (isNotMyCurrentChat && !isForeground) {
            notificationNum++;
            fromUsers.add(message.getFrom());
        }
        // The library builds the text from msgs by message type, shows the msgs[6] sender and
        // message count summary, and lets notificationInfoProvider override it. This stub shows
        // the raw text body, never reads notificationInfoProvider and sets no content intent.
        String text = message.getType() == EMMessage.Type.TXT ? ((TextMessageBody) message.getBody()).getMessage() : msgs[0];
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext)
                .setSmallIcon(appContext.getApplicationInfo().icon)
                .setWhen(System.currentTimeMillis()).setAutoCancel(true)
                .setContentTitle(appContext.getPackageManager().getApplicationLabel(appContext.getApplicationInfo()))
                .setTicker(message.getFrom() + ": " + text).setContentText(message.getFrom() + ": " + text);
        int id = isForeground ? foregroundNotifyID : notifyID;
        notificationManager.notify(id, builder.build());
        if (isForeground) {
            notificationManager.cancel(id);
        }
    }

    /** Vibrates and plays the notification sound as the settings allow, at most once a second. */
    public void viberateAndPlayTone(EMMessage message) {
        long now = System.currentTimeMillis();
        if (now - lastToneTime < 1000) {
            return;
        }
        lastToneTime = now;
        EaseUI.EaseSettingsProvider settings = EaseUI.getInstance().getSettingsProvider();
        try {
            if (settings == null || settings.isMsgVibrateAllowed(message)) {
                ((Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[] { 0, 180, 80, 120 }, -1);
            }
            if (settings == null || settings.isMsgSoundAllowed(message)) {
                Ringtone tone = RingtoneManager.getRingtone(appContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                if (tone != null) {
                    tone.play();
                }
            }
        } catch (Exception e) {
            Log.e("EaseNotifier", "vibrate or tone failed", e);
        }
    }
}
