/*
 * Keeps an in-memory list of system notices, copies it to a private SQLite table, and refreshes it
 * one page at a time from the server. The singleton's constructor opens the table and loads the
 * saved rows, so the list is filled before any getter runs. A load task fetches a page on the HTTP
 * executor, merges new notices by id through addSystemMessage, then rewrites the whole table; its
 * callback fires on the main thread. Public reads and the background merge all lock the same
 * manager instance, which guards both the list and the database handle.
 */
package com.sydenix.ubreath.patient.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.core.data.SystemMessageInfo;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemMessageInfoManager {

    private static final String TAG = "SystemMsgManager";
    private static final String DB_SYSMESSAGE = "systemMessage0.1.db";
    private static final String TABLE_SYSMESSAGE = "systemMessage";

    private static SystemMessageInfoManager mManager = null;

    /**
     * Creates the single manager on first use; the second null check inside the lock stops two
     * threads that both saw null from each building one and loading the cache twice.
     */
    public static SystemMessageInfoManager getInstance() {
        if (null != mManager) {
            return mManager;
        } else {
            synchronized (TAG) {
                if (null != mManager) {
                    return mManager;
                }
                mManager = new SystemMessageInfoManager();
                return mManager;
            }
        }
    }

    /**
     * Holds at most one entry per id, because every insertion goes through addSystemMessage; the
     * order is insertion order, not time order.
     */
    private List<SystemMessageInfo> mSystemMessages = new ArrayList<>();

    private SQLiteDatabase mDatabase;

    private SystemMessageInfoManager() {
        initCaches();
        getSystemMessageFromCaches();
    }

    /**
     * Returns at once; the outcome arrives through the callback on the main thread, and the page
     * number is sent to the server unchanged as a form field.
     */
    public void loadSystemMessages(int page, @NonNull CommonCallback callback) {
        new LoadSystemMessagesTask(page, callback)
                .executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * Returns a new list so callers can iterate while a load task changes the original; the
     * message objects inside are the same instances, so changing one changes the manager's state.
     */
    public synchronized List<SystemMessageInfo> getSystemMessages() {
        List<SystemMessageInfo> systemMessages = new ArrayList<>();
        systemMessages.addAll(mSystemMessages);
        return systemMessages;
    }

    /**
     * Linear search by id; a null id returns null instead of matching anything.
     */
    public synchronized SystemMessageInfo getSystemMessage(String systemMsgId) {
        if (null == systemMsgId) {
            return null;
        }
        for (int i = 0; i < mSystemMessages.size(); i++) {
            SystemMessageInfo systemMessageInfo = mSystemMessages.get(i);
            if (systemMsgId.equals(systemMessageInfo.getId())) {
                return systemMessageInfo;
            }
        }
        return null;
    }

    /**
     * Counts over the whole in-memory list, including notices older than seven days that a save
     * has already left out of the table.
     */
    public synchronized int getUnreadSystemMessageCount() {
        int counter = 0;
        for (int i = 0; i < mSystemMessages.size(); i++) {
            SystemMessageInfo systemMessageInfo = mSystemMessages.get(i);
            if (systemMessageInfo.isUnread()) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Keeps the first entry with the largest time: the check is strictly less-than, so when two
     * entries both have time 100 the earlier one in the list wins. An empty list returns null.
     */
    public synchronized SystemMessageInfo getLastSystemMessage() {
        SystemMessageInfo lastSystemMessage = null;
        for (int i = 0; i < mSystemMessages.size(); i++) {
            SystemMessageInfo systemMessage = mSystemMessages.get(i);
            if (null == lastSystemMessage) {
                lastSystemMessage = systemMessage;
            }
            if (lastSystemMessage.getTime() < systemMessage.getTime()) {
                lastSystemMessage = systemMessage;
            }
        }
        return lastSystemMessage;
    }

    /**
     * Sets the flag on the shared objects, then rewrites the table so the change survives a
     * restart.
     */
    public synchronized void setAllSystemMessageUnread(boolean isUnread) {
        for (int i = 0; i < mSystemMessages.size(); i++) {
            SystemMessageInfo systemMessageInfo = mSystemMessages.get(i);
            systemMessageInfo.setUnread(isUnread);
        }
        saveSystemMessagesToCaches();
    }

    /**
     * Empties the table first and then memory; the database stays open, so the manager can be used
     * again afterwards.
     */
    public synchronized void clearCaches() {
        clearSystemMessageCaches();
        mSystemMessages.clear();
    }

    /**
     * Runs once from the constructor; the table and its columns must exist before
     * getSystemMessageFromCaches queries them.
     */
    private void initCaches() {
        Context context = AirApplication.getInstance();
        // 创建或打开一个现有的数据库（数据库存在直接打开，否则创建一个新数据库）
        mDatabase = context.openOrCreateDatabase(DB_SYSMESSAGE, Context.MODE_PRIVATE, null);
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_SYSMESSAGE
                + "(id TEXT KEY,time INTEGER,type INTEGER,content TEXT,unread INTEGER)";
        mDatabase.execSQL(sql);
    }

    private synchronized void saveSystemMessagesToCaches() {
        // Deletes every row and re-inserts from memory, so after each save the table holds the
        // list minus expired notices.
        clearSystemMessageCaches();
        for (int i = 0; i < mSystemMessages.size(); i++) {
            SystemMessageInfo systemMessageInfo = mSystemMessages.get(i);
            // The current time is taken in seconds to match notice times; 604800 is 7 × 24 × 3600,
            // so a notice from 604801 seconds ago is skipped while one from exactly 604800 seconds
            // ago is kept.
            long dateTime = Calendar.getInstance().getTimeInMillis() / 1000;
            // 只缓存最近7天的消息
            if (dateTime - systemMessageInfo.getTime() > 604800) {
                continue;
            }
            // The unread flag is written as "1" or "0", which getSystemMessageFromCaches turns
            // back into a boolean with 1 == getInt.
            String sql = "REPLACE INTO " + TABLE_SYSMESSAGE + " VALUES(?,?,?,?,?)";
            mDatabase.execSQL(sql, new Object[]{
                    String.valueOf(systemMessageInfo.getId()),
                    String.valueOf(systemMessageInfo.getTime()),
                    String.valueOf(systemMessageInfo.getType()),
                    String.valueOf(systemMessageInfo.getContent()),
                    systemMessageInfo.isUnread() ? "1" : "0"});
        }
    }

    /**
     * Rebuilds each row into a message object and merges it by id, so if an id appears twice in
     * the table only the first row read is kept.
     */
    private synchronized void getSystemMessageFromCaches() {
        String sql = "SELECT * FROM " + TABLE_SYSMESSAGE;
        Cursor cursor = mDatabase.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            SystemMessageInfo systemMessageInfo = new SystemMessageInfo(
                    cursor.getString(cursor.getColumnIndex("id")));
            systemMessageInfo.setTime(cursor.getLong(
                    cursor.getColumnIndex("time")));
            systemMessageInfo.setType(cursor.getInt(
                    cursor.getColumnIndex("type")));
            systemMessageInfo.setContent(cursor.getString(
                    cursor.getColumnIndex("content")));
            systemMessageInfo.setUnread(1 == cursor.getInt(
                    cursor.getColumnIndex("unread")));
            addSystemMessage(systemMessageInfo);
        }
        cursor.close();
    }

    private synchronized void clearSystemMessageCaches() {
        String sql = "DELETE FROM " + TABLE_SYSMESSAGE;
        mDatabase.execSQL(sql);
    }

    /**
     * Drops a message whose id is already present, so an existing entry keeps its unread flag and
     * content even when the server sends it again.
     */
    private synchronized void addSystemMessage(SystemMessageInfo systemMessageInfo) {
        SystemMessageInfo temp = getSystemMessage(systemMessageInfo.getId());
        if (null == temp) {
            mSystemMessages.add(systemMessageInfo);
        }
    }

    /**
     * Runs on the shared HTTP executor; its result is the server's state string, or null when the
     * HTTP code is not 200 or any exception is thrown.
     */
    private class LoadSystemMessagesTask extends AsyncTask<String, Void, String> {

        private int page;
        private CommonCallback mCallback;

        public LoadSystemMessagesTask(int page, CommonCallback callback) {
            this.page = page;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL + "/Home/User/get_notice";
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("page", String.valueOf(page))
                    .build();
            Request request = new Request.Builder()
                    .post(requestBody)
                    .url(url)
                    .build();

            try {
                Response response = HttpClientManager.getInstance()
                        .getClient().newCall(request).execute();
                if (response.code() != 200) {
                    return null;
                }
                String result = response.body().string();
                JSONObject js = new SupportJSONObject(result);
                String string = js.getString("state");
                // Only state "0" merges notices; any other state is still returned and passed to
                // onError.
                if ("0".equals(string)) {
                    JSONArray ja_messages = js.getJSONArray("notice");
                    for (int i = 0; i < ja_messages.length(); i++) {
                        JSONObject js_message = new SupportJSONObject(ja_messages.getString(i));
                        SystemMessageInfo message = new SystemMessageInfo(js_message.getString("id"));
                        message.setTime(js_message.getLong("time"));
                        message.setContent(js_message.getString("content"));
                        message.setType(js_message.getInt("type"));
                        // New notices start unread, but the flag only takes effect for ids not
                        // already in the list.
                        message.setUnread(true);
                        addSystemMessage(message);
                    }
                    // Saves the merged list on the background thread, inside the manager lock.
                    saveSystemMessagesToCaches();
                }
                return string;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            // A null result, from a network or parse failure, is passed to onError as null.
            if ("0".equals(result)) {
                mCallback.onSuccess();
            } else {
                mCallback.onError(result);
            }
        }
    }
}
