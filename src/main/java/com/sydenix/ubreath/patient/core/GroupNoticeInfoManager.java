/*
 * Keeps the notices of chat groups in one in-memory list, loaded from a private SQLite table when
 * the singleton is built. Synchronized readers filter that list by group or notice id, and
 * mutators change it and then rewrite the whole table. loadGroupNotices fetches a group's notices
 * from the server, merges each through addGroupNotice so a notice already known keeps its read
 * state, and then saves. Saving stores only notices whose time is within seven days of now, while
 * the in-memory list keeps older ones until the next load from the table.
 */
package com.sydenix.ubreath.patient.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.core.data.GroupNoticeInfo;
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

public class GroupNoticeInfoManager {
    private static final String TAG = "GroupNoticeManager";
    private static GroupNoticeInfoManager mManager;

    private static final String DB_GROUP_NOTICE = "groupNotice0.1.db";
    private static final String TABLE_GROUP_NOTICE = "groupNotice";

    private SQLiteDatabase mDatabase;

    /**
     * Shared by every synchronized method; list order is load order, not time order.
     */
    private List<GroupNoticeInfo> mGroupNotices = new ArrayList<>();

    private GroupNoticeInfoManager(){
        initCaches();
        getGroupNoticesFromCaches();
    }

    /**
     * Double-checked creation synchronized on the TAG string constant; the constructor also reads
     * the table.
     */
    public static GroupNoticeInfoManager getInstance() {
        if (mManager != null) {
            return mManager;
        }

        synchronized (TAG) {
            if (mManager != null) {
                return mManager;
            } else {
                mManager = new GroupNoticeInfoManager();
                return mManager;
            }
        }
    }

    /*
     * 读操作
     */

    public synchronized List<GroupNoticeInfo> getGroupNotices(){
        // A new list, but the same notice objects, so changing one of them changes the cache.
        List<GroupNoticeInfo> list = new ArrayList<>();
        list.addAll(mGroupNotices);

        return list;
    }

    public synchronized List<GroupNoticeInfo> getGroupNotices(String groupId){
        // A null groupId gives null, while an unknown group gives an empty list.
        if (groupId == null){
            return null;
        }

        List<GroupNoticeInfo> list = new ArrayList<GroupNoticeInfo>();

        for (int i = 0; i < mGroupNotices.size(); i++) {
            GroupNoticeInfo notice = mGroupNotices.get(i);

            if (groupId.equals(notice.getGroupId())){
                list.add(notice);
            }
        }


        return list;
    }

    public synchronized GroupNoticeInfo getGroupNotice(String noticeId){
        if (noticeId == null){
            return null;
        }


        for (int i = 0; i < mGroupNotices.size(); i++) {
            GroupNoticeInfo notice = mGroupNotices.get(i);

            if (noticeId.equals(notice.getId())){
                return notice;
            }
        }

        return null;
    }

    /**
     * groupId must not be null, because equals is called on it.
     */
    public synchronized int getUnreadNoticeCount(String groupId){
        int count = 0;

        for (int i = 0; i < mGroupNotices.size(); i++) {
            GroupNoticeInfo notice = mGroupNotices.get(i);

            if (groupId.equals(notice.getGroupId()) && notice.isUnread()){
                count += 1;
            }
        }


        return count;
    }

    /**
     * Picks the notice with the largest time; with equal times the earlier one in the list wins.
     * Times 100, 300, 300 return the first 300.
     */
    public synchronized GroupNoticeInfo getLastGroupNotice(String groupId){
        if (groupId == null){
            return null;
        }

        GroupNoticeInfo notice_temp = null;

        for (int i = 0; i < mGroupNotices.size(); i++) {
            GroupNoticeInfo notice = mGroupNotices.get(i);

            if (groupId.equals(notice.getGroupId())){
                if (notice_temp == null){
                    notice_temp = notice;
                    continue;
                }

                if (notice_temp.getTime() < notice.getTime()){
                    notice_temp = notice;
                }
            }
        }

        return notice_temp;
    }

    /**
     * Looks only at the newest notice: if it is read, null is returned even when older unread
     * notices exist.
     */
    public synchronized GroupNoticeInfo getLastUnreadNotice(String groupId){
        GroupNoticeInfo notice = getLastGroupNotice(groupId);

        if (notice != null && !notice.isUnread()){
            return null;
        }

        return notice;
    }

    /**
     * Every change is followed by a full rewrite of the table.
     */
    public synchronized void setAllNoticeUnread(String groupId, boolean unread){
        if (groupId == null){
            return;
        }


        for (int i = 0; i < mGroupNotices.size(); i++) {
            if (groupId.equals(mGroupNotices.get(i).getGroupId())){
                mGroupNotices.get(i).setUnread(unread);
            }
        }

        saveGroupNoticesIntoCaches();
    }


    /*
     * 写操作
     */

    public void loadGroupNotices(@NonNull String groupId, @NonNull CommonCallback callback){
        // Runs on the shared HTTP executor; the callback is invoked on the main thread when it
        // finishes.
        new LoadGroupNoticesTask(groupId, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    public void loadGroupNotices(@NonNull String groupId){
        // Calls doInBackground on the caller's thread, so the network call blocks and must not run
        // on the Android main thread; onPostExecute is never run and the result is discarded.
        new LoadGroupNoticesTask(groupId, null).doInBackground();
    }

    /**
     * Empties both the list and the table; a later load from the server fills them again.
     */
    public void clearCaches(){
        mGroupNotices.clear();
        clearGroupNoticesCaches();
    }
    private class LoadGroupNoticesTask extends AsyncTask<String, Void, String>{
        private String groupId;
        private CommonCallback mCallback;

        public LoadGroupNoticesTask(String groupId, CommonCallback callback){
            this.groupId = groupId;
            this.mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            // Returns the server's state string on HTTP 200 and null on any other code or
            // exception.
            String url = AirApplication.URL + "/Home/user/getNoticeOfChatGroup";

            RequestBody body = new FormEncodingBuilder().add("chat_group_id", groupId).build();
            Request request = new Request.Builder().post(body).url(url).build();

            try {
                Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
                if (response.code() == 200) {
                    String result = response.body().string();

                    JSONObject js = new SupportJSONObject(result);
                    String state = js.getString("state");

                    if ("0".equals(state)){
                        JSONArray ja_notices = js.getJSONArray("notices_of_chat_group");

                        for (int i = 0; i < ja_notices.length(); i++) {
                            JSONObject js_notice = new SupportJSONObject(ja_notices.getString(i));
                            GroupNoticeInfo info = new GroupNoticeInfo(js_notice.getString("id"));
                            info.setTitle(js_notice.getString("name"));
                            info.setContent(js_notice.getString("contents"));
                            info.setTime(js_notice.getLong("time"));
                            info.setDoctorId(js_notice.getString("doctor_id"));
                            info.setGroupId(js_notice.getString("chat_group_id"));
                            info.setDoctorName(js_notice.getString("doctor_name"));
                            // Marked unread as new, but addGroupNotice copies the old flag when
                            // the id is already known.
                            info.setUnread(true);

                            addGroupNotice(info);
                        }

                        // The table is rewritten once after all notices are merged, and only when
                        // state is "0".
                        saveGroupNoticesIntoCaches();
                    }

                    return state;
                }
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
        public void onPostExecute(String result){
            // A null result, from a failed request, is passed to onError as well.
            if ("0".equals(result)){
                mCallback.onSuccess();
            } else {
                mCallback.onError(result);
            }
        }
    }

    private void initCaches(){
        // Opened through the application context, so the database outlives any one activity.
        mDatabase = AirApplication.getInstance().openOrCreateDatabase(DB_GROUP_NOTICE, Context.MODE_PRIVATE, null);
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_GROUP_NOTICE + "( " +
                "id" + " MAIN KEY" + ",title TEXT,content TEXT,time INTEGER,doctorId TEXT,doctorName TEXT,groupId TEXT,unread INTEGER)";
        mDatabase.execSQL(sql);
    }

    private synchronized void getGroupNoticesFromCaches(){
        String sql = "SELECT * FROM " + TABLE_GROUP_NOTICE;
        Cursor cursor = mDatabase.rawQuery(sql, null);

        // Clearing first makes this a full replace of memory by the table contents.
        mGroupNotices.clear();

        while (cursor.moveToNext()) {
            GroupNoticeInfo notice = new GroupNoticeInfo(cursor.getString(cursor.getColumnIndex("id")));
            notice.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            notice.setContent(cursor.getString(cursor.getColumnIndex("content")));
            notice.setTime(cursor.getLong(cursor.getColumnIndex("time")));
            notice.setDoctorId(cursor.getString(cursor.getColumnIndex("doctorId")));
            notice.setDoctorName(cursor.getString(cursor.getColumnIndex("doctorName")));
            notice.setGroupId(cursor.getString(cursor.getColumnIndex("groupId")));

            // A stored 0 means read; any other value means unread.
            if (cursor.getInt(cursor.getColumnIndex("unread")) == 0){
                notice.setUnread(false);
            } else {
                notice.setUnread(true);
            }

            mGroupNotices.add(notice);
        }

        cursor.close();
    }

    private synchronized void saveGroupNoticesIntoCaches(){
        // Delete-then-insert: the table always mirrors the current list, minus expired notices.
        clearGroupNoticesCaches();

        for (int i = 0; i < mGroupNotices.size(); i++) {
            GroupNoticeInfo notice = mGroupNotices.get(i);

            //过滤掉7天之前的公告
            long current_time = Calendar.getInstance().getTimeInMillis() / 1000;
            // Times are compared in seconds, and 86400 * 7 is 604800. With now = 1000000, a notice
            // at 400000 (gap 600000) is kept, one at 395000 (gap 605000) is skipped.
            if (current_time - notice.getTime() <= 86400 * 7){
                String sql = "REPLACE INTO " + TABLE_GROUP_NOTICE + " VALUES(?,?,?,?,?,?,?,?)";

                // Values follow the column order of the CREATE statement; time and the unread flag
                // are bound as strings.
                mDatabase.execSQL(sql, new Object[]{notice.getId(), notice.getTitle(), notice.getContent(),
                        String.valueOf(notice.getTime()), notice.getDoctorId(), notice.getDoctorName(),
                        notice.getGroupId(), notice.isUnread() ? "1" : "0"});
            }
        }
    }

    private synchronized void clearGroupNoticesCaches(){
        String sql = "DELETE FROM " + TABLE_GROUP_NOTICE;
        mDatabase.execSQL(sql);
    }

    /**
     * Replaces by id: the old entry is removed, the new one takes its unread flag and goes to the
     * end of the list. getGroupNotice re-enters the same monitor, which Java allows.
     */
    public synchronized void addGroupNotice(GroupNoticeInfo notice){
        GroupNoticeInfo oldNotice = getGroupNotice(notice.getId());

        if (oldNotice != null){
            notice.setUnread(oldNotice.isUnread());
            mGroupNotices.remove(oldNotice);
        }
        mGroupNotices.add(notice);
    }
}
