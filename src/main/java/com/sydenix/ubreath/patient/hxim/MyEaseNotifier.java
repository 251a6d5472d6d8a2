/*
 * Builds the system notification for an incoming chat message. It picks a display name, either the
 * group name for group chats or the contact's nickname, and builds the text from the message body
 * or a per-type label. An inherited notification info provider can override the title, text,
 * summary, icon and launch intent. Group and one-to-one messages use separate notification ids and
 * request codes, so each kind keeps one updatable entry. When the app is in the foreground, the
 * notification is posted and removed straight away. onNewMsg drops silent messages, asks the
 * settings provider whether to notify, and then vibrates or plays a tone.
 */
package com.sydenix.ubreath.patient.hxim;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.easeui.controller.EaseUI;
import com.easemob.easeui.domain.EaseUser;
import com.easemob.easeui.model.EaseNotifier;
import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.actconsule.EaseConsuleActivity;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.data.GroupInfo;

import java.util.List;

public class MyEaseNotifier extends EaseNotifier {
    /**
     * Kept apart from the inherited notifyID, so one group entry and one single-chat entry can be
     * shown side by side.
     */
    private int groupChatNotifyID = 342;

    @Override
    protected void sendNotification(EMMessage message, boolean isForeground, boolean isNotMyCurrentChat) {
        String huanxinId = message.getFrom();
        String username = null;


        // In a group chat the target is the group id from getTo(). The name is looked up first in
        // ClientManager's group cache and then in the chat SDK's group manager.
        if (message.getChatType() == EMMessage.ChatType.GroupChat) {
            huanxinId = message.getTo();
            GroupInfo group = ClientManager.getIntance().getMyGroup(huanxinId);
            if (group != null) {
                username = group.getGroupName();
            }
            if (username == null && EMGroupManager.getInstance().getGroup(huanxinId) != null) {
                username = EMGroupManager.getInstance().getGroup(huanxinId).getGroupName();
            }
        } else {
            EaseUser easeUser = ClientManager.getIntance().getEaseUser(huanxinId);
            if (easeUser != null) {
                username = easeUser.getNick();
            }
        }

        try {
            //设置消息提示
            String notifyText = username + " ";

            // Non-text types append an entry from the inherited msgs array, indexes 1 to 5. Any
            // other type, such as a command message, adds nothing after the name.
            switch (message.getType()) {
                case TXT:
                    notifyText += ((TextMessageBody) message.getBody()).getMessage();        //发送的类型为文本
                    break;
                case IMAGE:
                    notifyText += msgs[1];
                    break;
                case VOICE:
                    notifyText += msgs[2];
                    break;
                case LOCATION:
                    notifyText += msgs[3];
                    break;
                case VIDEO:
                    notifyText += msgs[4];
                    break;
                case FILE:
                    notifyText += msgs[5];
                    break;
            }

            //获取应用名称
            PackageManager packageManager = appContext.getPackageManager();
            String appname = (String) packageManager.getApplicationLabel(appContext.getApplicationInfo());
            String contentTitle = appname;
            // Provider values replace the defaults only when they are non-null.
            if (notificationInfoProvider != null) {
                String customNotifyText = notificationInfoProvider.getDisplayedText(message);
                String customCotentTitle = notificationInfoProvider.getTitle(message);
                if (customNotifyText != null) {
                    notifyText = customNotifyText;
                }

                if (customCotentTitle != null) {
                    contentTitle = customCotentTitle;
                }
            }

            //设置消息提示，激活与被激活状态都处理
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext)
                    .setSmallIcon(appContext.getApplicationInfo().icon)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true);
            // The default launch opens EaseConsuleActivity with the group id or sender id as
            // "userId", plus chatType 2 for groups. A provider's launch intent replaces this whole
            // intent.
            Intent msgIntent = new Intent(AirApplication.getInstance().getApplicationContext(), EaseConsuleActivity.class);
            //传递参数
            msgIntent.putExtra("userId", huanxinId);
            if (message.getChatType() == EMMessage.ChatType.GroupChat) {
                msgIntent.putExtra("chatType", 2);
            }

            if (notificationInfoProvider != null) {
                msgIntent = notificationInfoProvider.getLaunchIntent(message);
            }
            // With the notification's id as request code and FLAG_UPDATE_CURRENT, each notification
            // updates the extras of the PendingIntent of its own id (single chats or groups).
            int requestCode = message.getChatType() == EMMessage.ChatType.GroupChat ? groupChatNotifyID : notifyID;
            PendingIntent pendingIntent = PendingIntent.getActivity(appContext, requestCode, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The counters only grow for messages that are outside the open chat while the app is
            // in the background.
            if (isNotMyCurrentChat && !isForeground) {
                notificationNum++;
                fromUsers.add(message.getFrom());
            }

            int fromUsersNum = fromUsers.size();
            // Keeps the summary from reporting zero senders before any background message has been
            // counted.
            if (0 == fromUsersNum) {
                fromUsersNum = 1;
            }
            //TODO:通知SIZE 需要国际化的
            String summaryBody = msgs[6].replaceFirst("%1", Integer.toString(fromUsersNum)).replaceFirst("%2", Integer.toString(notificationNum));
            if (notificationInfoProvider != null) {
                String customSummaryBody = notificationInfoProvider.getLatestText(message, fromUsersNum, notificationNum);
                if (customSummaryBody != null) {
                    summaryBody = customSummaryBody;
                }
                int smallIcon = notificationInfoProvider.getSmallIcon(message);
                if (smallIcon != 0) {
                    mBuilder.setSmallIcon(smallIcon);
                }
            }

            //通知栏的第一行
            mBuilder.setContentTitle(contentTitle);

            // A known name shows the per-message text, with emoticon codes masked. An unknown name
            // falls back to the count summary, even if a provider gave custom text.
            if (username != null) {
                notifyText = getSmileString(notifyText);
                mBuilder.setTicker(notifyText);
                mBuilder.setContentText(notifyText);
            } else {
                mBuilder.setTicker(summaryBody);
                mBuilder.setContentText(summaryBody);
            }

            mBuilder.setContentIntent(pendingIntent);
            Notification notification = mBuilder.build();
            // A foreground notification is removed as soon as it is posted, so no entry stays in
            // the notification list.
            if (isForeground) {
                notificationManager.notify(foregroundNotifyID, notification);
                notificationManager.cancel(foregroundNotifyID);
            } else if (message.getChatType() == EMMessage.ChatType.GroupChat) {
                notificationManager.notify(groupChatNotifyID, notification);
            } else {
                notificationManager.notify(notifyID, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * synchronized, so new-message callbacks on this notifier run one at a time, while it reads
     * and updates the shared notification counters.
     */
    @Override
    public synchronized void onNewMsg(EMMessage message) {
        // Silent messages return before the settings check and before any vibration or tone.
        if (EMChatManager.getInstance().isSlientMessage(message)) {
            return;
        }

        EaseUI.EaseSettingsProvider settingsProvider = EaseUI.getInstance().getSettingsProvider();
        // If the settings provider refuses, neither the notification nor the vibration or tone
        // happens.
        if (settingsProvider.isMsgNotifyAllowed(message)) {

            if (isAppRunningForeGround(appContext)) {
                sendNotification(message, true);

            } else {
                sendNotification(message, false);
            }

            viberateAndPlayTone(message);
        }
    }

    private boolean isAppRunningForeGround(Context context) {
        // "activity" is the ACTIVITY_SERVICE name. The app counts as foreground when the top
        // running task's base activity belongs to this package.
        List<ActivityManager.RunningTaskInfo> appProcesses = ((ActivityManager) context.getSystemService("activity")).getRunningTasks(1);
        boolean isForeGround = context.getPackageName().equalsIgnoreCase(appProcesses.get(0).baseActivity.getPackageName());
        Log.e("utils", "app running in foregroud：" + isForeGround);
        return isForeGround;
    }

    /**
     * Masks each listed emoticon code with the placeholder "[表情]". For example, "hi[:D][:D]"
     * becomes "hi[表情][表情]".
     */
    private String getSmileString(String str) {
        StringBuilder b = new StringBuilder(str);
        replaceMoji(b, "[):]");
        replaceMoji(b, "[:D]");
        replaceMoji(b, "[;)]");
        replaceMoji(b, "[:-o]");
        replaceMoji(b, "[:p]");
        replaceMoji(b, "[(H)]");
        replaceMoji(b, "[:@]");
        replaceMoji(b, "[:s]");
        replaceMoji(b, "[:$]");
        replaceMoji(b, "[:(]");
        replaceMoji(b, "[:'(]");
        replaceMoji(b, "[:|]");
        replaceMoji(b, "[(a)]");
        replaceMoji(b, "[8o|]");
        replaceMoji(b, "[8-|]");
        replaceMoji(b, "[+o(]");
        replaceMoji(b, "[<o)]");
        replaceMoji(b, "[|-)]");
        replaceMoji(b, "[*-)]");
        replaceMoji(b, "[:-#]");
        replaceMoji(b, "[:-*]");
        replaceMoji(b, "[^o)]");
        replaceMoji(b, "[8-)]");
        replaceMoji(b, "[(|)]");
        replaceMoji(b, "[(u)]");
        replaceMoji(b, "[(S)]");
        replaceMoji(b, "[(*)]");
        replaceMoji(b, "[(#)]");
        replaceMoji(b, "[(R)]");
        replaceMoji(b, "[({)]");
        replaceMoji(b, "[(})]");
        replaceMoji(b, "[(k)]");
        replaceMoji(b, "[(F)]");
        replaceMoji(b, "[(W)]");
        replaceMoji(b, "[(D)]");
        return b.toString();
    }

    /**
     * Replaces every occurrence of str. The search resumes at the replaced position, and the loop
     * ends because the replacement contains none of the ASCII emoticon codes.
     */
    private StringBuilder replaceMoji(StringBuilder builder, String str) {
        int index = 0;
        while (true) {
            index = builder.indexOf(str, index);

            if (index < 0) {
                break;
            }
            builder.replace(index, index + str.length(), "[表情]");
        }
        return builder;
    }
}
