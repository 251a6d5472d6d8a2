/*
 * Keeps a list of remind messages (chat messages that mention the current user) in memory and
 * mirrors it into a local SQLite table. The constructor opens the table, loads it and registers a
 * chat event listener. Each received message passes through filterEMMessage. A text message whose
 * "remind" attribute lists the current user becomes a new entry. A CMD "revoke" message removes
 * the matching entry and conversation message. Both paths then tell the registered refresh
 * listeners. After changing the list, mutators delete every row and write the whole list back. The
 * list is sorted newest first only on load; later entries are appended at the end.
 */
package com.sydenix.ubreath.patient.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.core.data.RemindMessageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提醒消息管理器
 */
public class RemindMessageInfoManager {

    private static final String TABLE_REMIND_MESSAGES = "remindMessage";
    private static final String DB_REMIND_MESSAGES = "remindMessage0.2.db";
    private static final String TAG = "RemindMsgManager";
    /**
     * Lazily created single instance, shared by every caller of getInstance.
     */
    private static RemindMessageInfoManager mManager;
    /**
     * Guarded by this instance's monitor; public readers get copies or single entries, never the
     * list itself.
     */
    private List<RemindMessageInfo> mRemindMessageInfos;
    private SQLiteDatabase mDatabase;
    private EMEventListener mEMEventListener;
    /**
     * Guarded by its own monitor, not the instance lock, so listener registration never waits on
     * list or database work.
     */
    private Set<CommonRefreshedListener> mRefreshedListenerSet;

    /**
     * initCaches must run before the load because the load queries mDatabase. The listener is
     * registered last, so chat events are only filtered once the stored entries are in the list.
     */
    private RemindMessageInfoManager() {
        this.mRemindMessageInfos = new ArrayList<RemindMessageInfo>();
        this.mRefreshedListenerSet = new HashSet<>();
        initCaches();
        loadRemindMessageInfosFromCache();
        initEMMessageListener();
    }

    /**
     * The first call builds the instance, which opens the database, loads the rows and starts
     * listening for chat events; later calls return that same object.
     */
    public static RemindMessageInfoManager getInstance() {
        if (null != mManager) {
            return mManager;
        }
        // Locks on the TAG string constant and checks again, so two threads making the first call
        // at once build only one instance.
        synchronized (TAG) {
            if (null != mManager) {
                return mManager;
            }
            mManager = new RemindMessageInfoManager();
            return mManager;
        }
    }

    /**
     * A copy of the set is iterated on the thread that delivers the chat event. Listeners
     * registered or removed inside refreshed() take effect from the next notification.
     */
    private void notifyRefreshedListener() {
        List<CommonRefreshedListener> listeners;
        // The copy is taken under the set's lock so listener callbacks run without holding it.
        synchronized (this.mRefreshedListenerSet) {
            listeners = new ArrayList<CommonRefreshedListener>(this.mRefreshedListenerSet);
        }
        for (CommonRefreshedListener listener : listeners) {
            listener.refreshed();
        }
    }

    /**
     * The body is empty; all setup happens in the constructor, so getInstance().init() only forces
     * the instance to exist.
     */
    public void init() {
    }

    /**
     * Returns a new list so callers can iterate while chat events change the internal one; the
     * entries themselves are the same objects.
     */
    public synchronized List<RemindMessageInfo> getRemindMessageInfos() {
        List<RemindMessageInfo> list = new ArrayList<RemindMessageInfo>();
        list.addAll(mRemindMessageInfos);
        return list;
    }

    public void registerRefreshedListener(CommonRefreshedListener listener) {
        if (null != listener) {
            synchronized (this.mRefreshedListenerSet) {
                this.mRefreshedListenerSet.add(listener);
            }
        }
    }

    public void removeRefreshedListener(CommonRefreshedListener listener) {
        if (null != listener) {
            synchronized (this.mRefreshedListenerSet) {
                this.mRefreshedListenerSet.remove(listener);
            }
        }
    }

    /**
     * Returns the first entry matching both group and user. With a null userId it returns the
     * first unread entry of the group, e.g. entries (g1,u2,read),(g1,u3,unread) looked up with
     * (g1,null) give the second.
     */
    public synchronized RemindMessageInfo getRemindMessageInfo(String groupId, String userId) {
        RemindMessageInfo remindMsg;
        for (int i = 0; i < mRemindMessageInfos.size(); i++) {
            remindMsg = mRemindMessageInfos.get(i);
            if (remindMsg.getGroupId().equals(groupId) && remindMsg.getUserId().equals(userId)) {
                return remindMsg;
            }
            if (null == userId && remindMsg.isUnread() && remindMsg.getGroupId().equals(groupId)) {
                return remindMsg;
            }
        }
        return null;
    }

    /**
     * A null id returns null without scanning.
     */
    public synchronized RemindMessageInfo getRemindMessageInfo(String msgId) {
        if (null != msgId) {
            RemindMessageInfo remindMsg;
            for (int i = 0; i < mRemindMessageInfos.size(); i++) {
                remindMsg = mRemindMessageInfos.get(i);
                if (remindMsg.getMessageId().equals(msgId)) {
                    return remindMsg;
                }
            }
        }
        return null;
    }

    /**
     * A null groupId counts every entry, since equals(null) fails and the second test adds one;
     * e.g. three entries, two in g1: "g1" gives 2, null gives 3.
     */
    public synchronized int getRemindMessageCount(String groupId) {
        int ret = 0;
        RemindMessageInfo remindMsg;
        for (int i = 0; i < mRemindMessageInfos.size(); i++) {
            remindMsg = mRemindMessageInfos.get(i);
            if (remindMsg.getGroupId().equals(groupId)) {
                ret++;
                continue;
            }
            if (null == groupId) {
                ret++;
            }
        }
        return ret;
    }

    /**
     * The table is rewritten only when a matching entry was found.
     */
    public synchronized void removeRemindMessage(String msgId) {
        RemindMessageInfo msg = getRemindMessage(msgId);
        if (null != msg) {
            mRemindMessageInfos.remove(msg);
            saveRemindMessageInfosToCache();
        }
    }

    /**
     * Calls equals on the argument rather than on the entry, so entries whose message id is null
     * are simply skipped.
     */
    public synchronized RemindMessageInfo getRemindMessage(String msgId) {
        if (null != msgId) {
            RemindMessageInfo msg;
            for (int i = 0; i < mRemindMessageInfos.size(); i++) {
                msg = mRemindMessageInfos.get(i);
                if (msgId.equals(msg.getMessageId())) {
                    return msg;
                }
            }
        }
        return null;
    }

    /**
     * Rewrites the table even when info was not in the list.
     */
    public synchronized void removeRemindMessage(RemindMessageInfo info) {
        mRemindMessageInfos.remove(info);
        saveRemindMessageInfosToCache();
    }

    /**
     * Builds a list of the entries from other groups in their current order, then swaps it in; a
     * null groupId changes nothing.
     */
    public synchronized void removeRemindMessageByGroup(String groupId) {
        if (null != groupId) {
            List<RemindMessageInfo> list = new ArrayList<RemindMessageInfo>();
            for (int i = 0; i < mRemindMessageInfos.size(); i++) {
                if (!mRemindMessageInfos.get(i).getGroupId().equals(groupId)) {
                    list.add(mRemindMessageInfos.get(i));
                }
            }
            mRemindMessageInfos.clear();
            mRemindMessageInfos.addAll(list);
            saveRemindMessageInfosToCache();
        }
    }

    /**
     * Changes the passed object in place; the stored row changes only if that object is in the
     * list.
     */
    public synchronized void setRemindMessageUnread(RemindMessageInfo info, boolean unread) {
        info.setUnread(unread);
        saveRemindMessageInfosToCache();
    }

    /**
     * True only when the "remind" attribute parses as JSON and its remind_id array holds the
     * current chat user id. A missing array reads as empty through SupportJSONObject, giving
     * false. An attribute that is not valid JSON throws JSONException.
     */
    public boolean isRemindMe(EMMessage messaeg) throws JSONException {
        String myHuanxinId = EMChatManager.getInstance().getCurrentUser();
        boolean ret = false;
        String remindStr = messaeg.getStringAttribute("remind", null);
        if (null != remindStr) {
            SupportJSONObject js_remind = new SupportJSONObject(remindStr);
            // 比对环信号
            JSONArray ja_remind_id = js_remind.getJSONArray("remind_id");
            for (int i = 0; i < ja_remind_id.length(); i++) {
                if (ja_remind_id.getString(i).equals(myHuanxinId)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    public void filterEMMessage(EMMessage message) {
        // Messages the user sent are never filtered.
        if (message.direct == EMMessage.Direct.RECEIVE) {
            if (message.getType() == EMMessage.Type.CMD
                    && "revoke".equals(((CmdMessageBody)message.getBody()).action)) {
                // A revoke command names the message to withdraw in its msgId attribute.
                String msgId = message.getStringAttribute("msgId", null);
                if (null != msgId) {
                    String huanxinId = null;
                    // The conversation key is the group id (the message's recipient) for group
                    // chat and the sender for one-to-one chat.
                    if (message.getChatType() == EMMessage.ChatType.GroupChat) {
                        huanxinId = message.getTo();
                    } else {
                        huanxinId = message.getFrom();
                    }
                    String sender = message.getFrom();
                    EMConversation conversation =
                            EMChatManager.getInstance().getConversation(huanxinId);
                    RemindMessageInfo remindMsg = getRemindMessage(msgId);
                    // The entry is removed only when the user sending the revoke is the one
                    // recorded as its author.
                    if (null != remindMsg && null != sender
                            && sender.equals(remindMsg.getUserId())) {
                        removeRemindMessage(remindMsg);
                    }
                    if (null != conversation) {
                        EMMessage revoked = conversation.getMessage(msgId);
                        if (null != revoked && null != sender
                                && sender.equals(revoked.getFrom())) {
                            conversation.removeMessage(msgId);
                        }
                        // Listeners are told whenever the conversation exists, even if nothing was
                        // removed.
                        notifyRefreshedListener();
                    }
                }
            }
            if (message.getType() == EMMessage.Type.TXT) {
                // The newFriend attribute reloads the doctor list; this is separate from remind
                // handling and runs for any received text message.
                String attr = message.getStringAttribute("newFriend", null);
                if (null != attr) {
                    if ("newFriend".equals(attr)) {
                        DoctorInfoManager.getInstance().loadMyDoctors();
                    }
                }
                // A malformed remind attribute is printed and the message is dropped without
                // notifying anyone.
                try {
                    // 如果不是提醒我的消息要忽略
                    if (isRemindMe(message)) {
                        String remindStr = message.getStringAttribute("remind", null);
                        if (null != remindStr) {
                            JSONObject js_remind = new SupportJSONObject(remindStr);
                            // 组装并通知提醒
                            RemindMessageInfo info = new RemindMessageInfo(message.getMsgId());
                            info.setTime(message.getMsgTime());
                            TextMessageBody body = (TextMessageBody)message.getBody();
                            info.setText(body.getMessage());
                            info.setUserId(message.getFrom());
                            // js_remind is a SupportJSONObject at runtime, so a missing key or a
                            // "null" value gives null here instead of throwing.
                            info.setUserNick(js_remind.getString("nick"));
                            info.setGroupId(js_remind.getString("group_id"));
                            info.setGroupName(js_remind.getString("group"));
                            info.setUnread(true);
                            addRemindMessage(info);
                            notifyRefreshedListener();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces the in-memory list with the table contents, sorted newest first. Any non-zero
     * unread value reads as true. Apostrophes stored as &rsquo; are restored here.
     */
    public synchronized void loadRemindMessageInfosFromCache() {
        String sql = "SELECT * FROM " + TABLE_REMIND_MESSAGES;
        // Columns are looked up by name, so their order in the table does not matter for reading.
        Cursor cursor = mDatabase.rawQuery(sql, null);
        List<RemindMessageInfo> infos = new ArrayList<RemindMessageInfo>();
        while (cursor.moveToNext()) {
            RemindMessageInfo info =
                    new RemindMessageInfo(cursor.getString(cursor.getColumnIndex("id")));
            info.setTime(cursor.getLong(cursor.getColumnIndex("time")));
            info.setText(cursor.getString(cursor.getColumnIndex("text")).replace("&rsquo;", "'"));
            info.setUserId(cursor.getString(cursor.getColumnIndex("uid")));
            info.setUserNick(cursor.getString(cursor.getColumnIndex("nick")));
            info.setGroupId(cursor.getString(cursor.getColumnIndex("gid")));
            info.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
            info.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
            info.setUnread(cursor.getInt(cursor.getColumnIndex("unread")) == 0 ? false : true);
            infos.add(info);
        }
        cursor.close();
        refreshRemindMessageInfos(infos);
    }

    /**
     * Rows are inserted in list order; time is bound as its decimal string into the INTEGER
     * column.
     */
    public synchronized void saveRemindMessageInfosToCache() {
        clearRemindMessagesCaches();
        for (int i = 0; i < mRemindMessageInfos.size(); i++) {
            RemindMessageInfo info = mRemindMessageInfos.get(i);
            String sql = "REPLACE INTO " + TABLE_REMIND_MESSAGES + " VALUES(?,?,?,?,?,?,?,?,?)";
            // 文本中的单引号以 &rsquo; 保存,读取时还原
            mDatabase.execSQL(sql, new Object[] {
                    info.getMessageId(), String.valueOf(info.getTime()),
                    info.getText().replace("'", "&rsquo;"), info.getUserId(),
                    info.getUserNick(), info.getGroupId(), info.getGroupName(),
                    info.getPhoto(), info.isUnread() ? 1 : 0});
        }
    }

    /**
     * Empties both the list and the table; refresh listeners are not notified.
     */
    public synchronized void clearCaches() {
        mRemindMessageInfos.clear();
        clearRemindMessagesCaches();
    }

    /**
     * Takes no lock itself; each caller is synchronized on the instance.
     */
    private void clearRemindMessagesCaches() {
        String sql = "DELETE FROM " + TABLE_REMIND_MESSAGES;
        mDatabase.execSQL(sql);
    }

    /**
     * An entry with the same message id is removed first. The new one goes to the end, so the list
     * stays unsorted until the next load.
     */
    private synchronized void addRemindMessage(RemindMessageInfo info) {
        RemindMessageInfo oldInfo = getRemindMessageInfo(info.getMessageId());
        if (null != oldInfo) {
            mRemindMessageInfos.remove(oldInfo);
        }
        mRemindMessageInfos.add(info);
        saveRemindMessageInfosToCache();
    }

    private synchronized void refreshRemindMessageInfos(List<RemindMessageInfo> infos) {
        mRemindMessageInfos.clear();
        mRemindMessageInfos.addAll(infos);
        sortRemindMessageInfos();
    }

    private void sortRemindMessageInfos() {
        // Orders by descending time, with equal times comparing as 0; Collections.sort is stable,
        // so ties keep their order. Example: times 5, 9, 7 become 9, 7, 5.
        Collections.sort(mRemindMessageInfos, new Comparator<RemindMessageInfo>() {

            @Override
            public int compare(RemindMessageInfo lhs, RemindMessageInfo rhs) {
                int result = 0;
                if (lhs.getTime() > rhs.getTime()) {
                    result = -1;
                } else if (lhs.getTime() < rhs.getTime()) {
                    result = 1;
                }
                return result;
            }
        });
    }

    private void initCaches() {
        // Mode 0 is private app storage; the file is created if absent.
        mDatabase = AirApplication.getInstance().openOrCreateDatabase(DB_REMIND_MESSAGES, 0, null);
        // Column order must match the nine placeholders bound in saveRemindMessageInfosToCache.
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_REMIND_MESSAGES
                + " (id TEXT KEY,time INTEGER,text TEXT,uid TEXT,nick TEXT,gid TEXT,group_name TEXT,photo TEXT,unread INTEGER)";
        mDatabase.execSQL(sql);
    }

    /**
     * 初始化环信消息监听器
     */
    private synchronized void initEMMessageListener() {
        // The null check registers at most one listener per instance.
        if (null == mEMEventListener) {
            mEMEventListener = new RemindMessageEventListener();
            EMChatManager.getInstance().registerEventListener(mEMEventListener);
        }
    }

    private class RemindMessageEventListener implements EMEventListener {

        @Override
        public void onEvent(EMNotifierEvent emNotifierEvent) {
            List<EMMessage> list = new ArrayList<EMMessage>();
            // New text and CMD events carry one message, while offline events carry a list. Other
            // events are ignored.
            switch (emNotifierEvent.getEvent()) {
                case EventNewMessage:
                case EventNewCMDMessage:
                    list.add((EMMessage)emNotifierEvent.getData());
                    break;
                case EventOfflineMessage:
                    list.addAll((List<EMMessage>)emNotifierEvent.getData());
                    break;
                default:
                    break;
            }
            for (EMMessage message : list) {
                filterEMMessage(message);
            }
        }

    }

}
