/*
 * Keeps the patient's reminds in an in-memory list that is mirrored to a local SQLite table and to
 * a remote server, and arms or cancels an alarm for each remind through AlertManager. The single
 * instance reads the table when it is first built. The public load, submit, delete and clear calls
 * each start an AsyncTask that posts to the server. When the server answers with state "0", the
 * task changes the list and then rewrites the table on a separate thread. A read-write lock guards
 * the list and the table writes, and each callback receives either onSuccess or onError with the
 * server state, which is null when the request or parsing failed.
 */
package com.sydenix.ubreath.patient.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.core.data.RemindInfo;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;

public class RemindInfoManager {
    private static final String TAG = "RemindInfoManager";

    private static final String DB_REMIND = "remind0.1.db";
    private static final String TABLE_REMIND = "remind";

    private static RemindInfoManager mManager;
    /**
     * Working copy of every known remind, holding at most one entry per id because addRemindInfo
     * replaces any match. Readers take readLock and mutators take writeLock.
     */
    private List<RemindInfo> mRemindInfos;
    /**
     * A thread holding the write lock of a ReentrantReadWriteLock may also take the read lock,
     * which is why addRemindInfo and removeRemindInfoById can call getRemindInfoById while holding
     * writeLock.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private Lock writeLock = lock.writeLock();
    private Lock readLock = lock.readLock();

    private SQLiteDatabase mDatabase;

    private RemindInfoManager() {
        mRemindInfos = new ArrayList<>();

        initCaches();
        loadRemindsFromDB();
    }

    /**
     * Creates the instance on first use and synchronizes on the TAG constant for that step. The
     * first call opens the database and loads the stored reminds on the calling thread.
     */
    public static RemindInfoManager getInstance() {
        if(mManager != null) {
            return mManager;
        }

        synchronized (TAG) {
            if(mManager == null) {
                mManager = new RemindInfoManager();
            }

            return mManager;
        }
    }

    /**
     * Alarms are cancelled before the entries are dropped, because afterwards there is nothing
     * left to cancel them from. The table is emptied under the same write lock.
     */
    public void clearCaches() {
        writeLock.lock();

        try {
            for(int i = 0; i < mRemindInfos.size(); i++) {
                AlertManager.getInstance().cancelAlarm(mRemindInfos.get(i));
            }

            mRemindInfos.clear();
            clearDB();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns a new list holding the same RemindInfo objects, so callers can iterate over it while
     * background tasks change the internal list.
     */
    public List<RemindInfo> getRemindInfos() {
        readLock.lock();
        List<RemindInfo> reminds;
        try {
            reminds = new ArrayList<>();
            reminds.addAll(mRemindInfos);
        } finally {
            readLock.unlock();
        }

        return reminds;
    }

    public int getRemindsCount() {
        return mRemindInfos.size();
    }

    /**
     * Splits on today's local midnight in epoch seconds, not on the current instant. For example,
     * a remind at 08:00 today still counts as uncompleted at 20:00 today. Reminds at or after
     * midnight land here and getCompletedReminds takes the rest, so the two lists never overlap.
     */
    public List<RemindInfo> getUncompletedReminds() {
        readLock.lock();
        List<RemindInfo> reminds;
        try {
            reminds = new ArrayList<>();
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // Calendar yields milliseconds, while remind times are compared in seconds.
            long curTime = cal.getTimeInMillis() / 1000;
            for(int i = 0; i < mRemindInfos.size(); i++) {
                RemindInfo remind = mRemindInfos.get(i);
                if(remind.getTime() >= curTime) {
                    reminds.add(remind);
                }
            }
        } finally {
            readLock.unlock();
        }

        return reminds;
    }

    public List<RemindInfo> getCompletedReminds() {
        readLock.lock();
        List<RemindInfo> reminds;
        try {
            reminds = new ArrayList<>();
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            long curTime = cal.getTimeInMillis() / 1000;
            for(int i = 0; i < mRemindInfos.size(); i++) {
                RemindInfo remind = mRemindInfos.get(i);
                if(remind.getTime() < curTime) {
                    reminds.add(remind);
                }
            }
        } finally {
            readLock.unlock();
        }

        return reminds;
    }

    /**
     * Linear scan that returns null when no id matches. Each stored remind needs a non-null id,
     * since equals is called on the stored value.
     */
    public RemindInfo getRemindInfoById(String id) {
        readLock.lock();
        try {
            for(int i = 0; i < mRemindInfos.size(); i++) {
                RemindInfo info = mRemindInfos.get(i);
                if(info.getId().equals(id)) {
                    return info;
                }
            }
            return null;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Server reminds are merged into the list by id. Entries the server no longer returns stay in
     * the list.
     */
    public void loadRemindInfos(@NonNull CommonCallback callback) {
        LoadRemindInfoTask task = new LoadRemindInfoTask(callback);
        task.executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * A remind with a null id is sent as an add, and one with an id is sent as an edit.
     */
    public void submitRemindInfo(@NonNull RemindInfo remind, @NonNull CommonCallback callback) {
        SubmitRemindInfoTask task = new SubmitRemindInfoTask(remind, callback);
        task.executeOnExecutor(HttpClientManager.httpExecutor);
    }

    public void deleteRemindInfo(String id, @NonNull CommonCallback callback) {
        DeleteRemindInfoTask task = new DeleteRemindInfoTask(id, callback);
        task.executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * The cutoff is today's local midnight in seconds. The server uses it to delete older reminds,
     * and the same value later prunes the local list.
     */
    public void clearRemindHistory(@NonNull CommonCallback callback) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        ClearRemindHistoryTask task = new ClearRemindHistoryTask(cal.getTimeInMillis() / 1000, callback);
        task.executeOnExecutor(HttpClientManager.httpExecutor);
    }

    private void initCaches() {
        mDatabase = AirApplication.getInstance().openOrCreateDatabase(DB_REMIND, Context.MODE_PRIVATE, null);
        // Column order matters, because saveRemindInfosToCaches writes rows with positional
        // values.
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_REMIND + " (id TEXT KEY," +
                "uid TEXT," +
                "title TEXT," +
                "time INTEGER," +
                "is_remind INTEGER," +
                "remind_time INTEGER," +
                "note TEXT)";
        mDatabase.execSQL(sql);
    }

    /**
     * Each row goes through addRemindInfo, so a row whose id is already in the list replaces that
     * entry, keeps its alert id, and has its alarm armed or cancelled by is_remind. Calling this
     * again, as loadAndSetAlarm does, therefore does not duplicate entries.
     */
    private void loadRemindsFromDB() {
        String sql = "SELECT * FROM " + TABLE_REMIND;
        Cursor cursor = mDatabase.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            RemindInfo remind = new RemindInfo(cursor.getString(cursor.getColumnIndex("id")));
            remind.setUserId(cursor.getString(cursor.getColumnIndex("uid")));
            remind.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            remind.setTime(cursor.getLong(cursor.getColumnIndex("time")));
            remind.setIsRemind(cursor.getInt(cursor.getColumnIndex("is_remind")));
            remind.setRemindTime(cursor.getLong(cursor.getColumnIndex("remind_time")));
            remind.setNote(cursor.getString(cursor.getColumnIndex("note")));

            addRemindInfo(remind);
        }

        cursor.close();
    }

    /**
     * Runs on a new thread under the write lock, so others wait until the whole table has been
     * rewritten. The table is emptied first, then every kept entry is written again.
     */
    private void saveRemindInfosToCaches() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                writeLock.lock();
                try {
                    clearDB();

                    // only reminds from the last day onwards are persisted
                    long minTime = Calendar.getInstance().getTimeInMillis() / 1000 - 1 * 24 * 3600;
                    for(int i = 0; i < mRemindInfos.size(); i++) {
                        RemindInfo remind = mRemindInfos.get(i);
                        // A remind is skipped only when both its remind time and its time are
                        // older than minTime. For example, at now = 1,000,000 s, minTime is
                        // 913,600, so a remind with time 900,000 but remind_time 950,000 is still
                        // written.
                        if(remind.getRemindTime() < minTime && remind.getTime() < minTime) {
                            continue;
                        }

                        // The seven values must follow the column order of the CREATE TABLE
                        // statement in initCaches.
                        String sql = "REPLACE INTO " + TABLE_REMIND + " VALUES(?,?,?,?,?,?,?)";
                        mDatabase.execSQL(sql, new Object[] {
                                remind.getId(),
                                remind.getUserId(),
                                remind.getTitle(),
                                remind.getTime(),
                                remind.getIsRemind(),
                                remind.getRemindTime(),
                                remind.getNote()
                        });
                    }
                } finally {
                    writeLock.unlock();
                }
            }
        });

        thread.start();
    }

    private void clearDB() {
        String sql = "DELETE FROM " + TABLE_REMIND;
        mDatabase.execSQL(sql);
    }

    /**
     * Carries the old entry's alert id over to the new object before the alarm is armed or
     * cancelled. Because the replacement is appended at the end, list order follows the order of
     * updates, not server order.
     */
    private void addRemindInfo(RemindInfo remind) {
        writeLock.lock();
        try {
            RemindInfo oldRemind = getRemindInfoById(remind.getId());
            if(oldRemind != null) {
                remind.setAlertId(oldRemind.getAlertId());
                mRemindInfos.remove(oldRemind);
            }

            mRemindInfos.add(remind);

            if(remind.getIsRemind() == 1) {
                AlertManager.getInstance().addAlarm(remind);
            }
            else {
                AlertManager.getInstance().cancelAlarm(remind);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * ArrayList.remove(null) changes nothing, so an unknown id leaves the list as it was. The
     * alarm is cancelled only when a match was found.
     */
    private void removeRemindInfoById(String id) {
        writeLock.lock();
        try {
            RemindInfo remind = getRemindInfoById(id);
            mRemindInfos.remove(remind);
            if(remind != null) {
                AlertManager.getInstance().cancelAlarm(remind);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Keeps only reminds strictly later than the cutoff. A remind timed exactly at midnight is
     * therefore removed here, although getUncompletedReminds would have listed it as uncompleted.
     */
    private void clearLocalHistory(long time) {
        writeLock.lock();
        try {
            List<RemindInfo> remainReminds = new ArrayList<>();
            for(int i = 0; i < mRemindInfos.size(); i++) {
                RemindInfo remind = mRemindInfos.get(i);
                if(remind.getTime() > time) {
                    remainReminds.add(remind);
                }
            }

            mRemindInfos.retainAll(remainReminds);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Re-applies each remind's is_remind flag to AlertManager and only reads the list, so the read
     * lock is enough.
     */
    public void setAlarm() {
        readLock.lock();
        try {
            for(int i = 0; i < mRemindInfos.size(); i++) {
                RemindInfo remind = mRemindInfos.get(i);
                if(remind.getIsRemind() == 1) {
                    AlertManager.getInstance().addAlarm(remind);
                }
                else {
                    AlertManager.getInstance().cancelAlarm(remind);
                }
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Alarms are first restored from the table so they are set even without a network connection.
     * The server is then queried, and alarms are applied again after a successful merge. Load
     * errors are ignored here.
     */
    public void loadAndSetAlarm() {
        loadRemindsFromDB();
        setAlarm();

        loadRemindInfos(new CommonCallback() {
            @Override
            public void onError(String state) {

            }

            @Override
            public void onSuccess() {
                setAlarm();
            }
        });
    }

    private OkHttpClient getClient() {
        return HttpClientManager.getInstance().getClient();
    }

    /**
     * The fetch runs on HttpClientManager's executor, and onPostExecute delivers the result to the
     * callback afterwards.
     */
    private class LoadRemindInfoTask extends AsyncTask<String, Void, String> {
        private CommonCallback mCallback;
        public LoadRemindInfoTask(CommonCallback callback) {
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL + "/Home/User/get_remind";

            Request request = new Request.Builder()
                    .url(url)
                    .post(null)
                    .build();

            Response response = null;

            try {
                response = getClient().newCall(request).execute();
                // Any status other than 200 returns null, which onPostExecute reports as
                // onError(null).
                if (response.code() != 200) {
                    return null;
                }

                String result = response.body().string();
                SupportJSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");
                if ("0".equals(state)) {
                    // The "remind" value is an array of groups. Each group is an array whose items
                    // are read as strings and then parsed into JSON objects.
                    JSONArray ja_groups = js.getJSONArray("remind");
                    for (int i = 0; i < ja_groups.length(); i++) {
                        JSONArray ja_reminds = ja_groups.getJSONArray(i);
                        for (int j = 0; j < ja_reminds.length(); j++) {
                            SupportJSONObject js_remind = new SupportJSONObject(ja_reminds.getString(j));
                            RemindInfo remind = new RemindInfo(js_remind.getString("id"));
                            remind.setUserId(js_remind.getString("user_id"));
                            remind.setTitle(js_remind.getString("title"));
                            remind.setTime(js_remind.getLong("time"));
                            remind.setIsRemind(js_remind.getInt("is_remind"));
                            remind.setRemindTime(js_remind.getLong("remind_time"));
                            remind.setNote(js_remind.getString("note"));

                            addRemindInfo(remind);
                        }
                    }

                    // The table is rewritten only after all entries are merged. A malformed entry
                    // throws out of the loop, which skips the rest of the merge and the save and
                    // leaves the earlier entries changed in memory only.
                    saveRemindInfosToCaches();
                }

                return state;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached after any exception, so the callback receives onError(null).
            return null;
        }

        /**
         * Only "0" counts as success. Any other state, including null, goes to onError.
         */
        @Override
        public void onPostExecute(String state) {
            if("0".equals(state)) {
                mCallback.onSuccess();
            } else {
                mCallback.onError(state);
            }
        }
    }

    private class SubmitRemindInfoTask extends AsyncTask<String, Void, String> {
        private RemindInfo mRemind;
        private CommonCallback mCallback;

        public SubmitRemindInfoTask(RemindInfo remind, CommonCallback callback) {
            mRemind = remind;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL;
            // The same null-id test chooses the endpoint here and decides whether an id field is
            // sent below.
            if (mRemind.getId() == null) {
                url += "/Home/User/add_remind";
            } else {
                url += "/Home/User/edit_remind";
            }

            FormEncodingBuilder builder = new FormEncodingBuilder();

            if (mRemind.getId() != null) {
                builder.add("id", mRemind.getId());
            }

            builder.add("title", mRemind.getTitle())
                    .add("time", String.valueOf(mRemind.getTime()))
                    .add("is_remind", String.valueOf(mRemind.getIsRemind()))
                    .add("remind_time", String.valueOf(mRemind.getRemindTime()))
                    .add("note", mRemind.getNote());

            Request request = new Request.Builder()
                    .url(url)
                    .post(builder.build())
                    .build();

            Response response = null;

            try {
                response = getClient().newCall(request).execute();
                if (response.code() != 200) {
                    return null;
                }

                String result = response.body().string();
                SupportJSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");
                if ("0".equals(state)) {
                    // Only edits are applied to the local list. A newly added remind has no id
                    // yet, so it reaches the list only through a later load.
                    if(mRemind.getId() != null) {
                        addRemindInfo(mRemind);

                        saveRemindInfosToCaches();
                    }
                }

                return state;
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
        public void onPostExecute(String state) {
            if("0".equals(state)) {
                mCallback.onSuccess();
            } else {
                mCallback.onError(state);
            }
        }
    }

    private class DeleteRemindInfoTask extends AsyncTask<String, Void, String> {
        private String id;
        private CommonCallback mCallback;

        public DeleteRemindInfoTask(String id, CommonCallback callback) {
            this.id = id;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL + "/Home/User/del_remind";

            FormEncodingBuilder builder = new FormEncodingBuilder()
                    .add("id", id);
            Request request = new Request.Builder()
                    .url(url)
                    .post(builder.build())
                    .build();

            Response response = null;

            try {
                response = getClient().newCall(request).execute();
                // A non-200 reply leaves the local list and table untouched and reports
                // onError(null).
                if (response.code() != 200) {
                    return null;
                }

                String result = response.body().string();
                SupportJSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");
                if ("0".equals(state)) {
                    // The local entry and its alarm are removed only after the server confirms, so
                    // a failed request keeps the remind locally.
                    removeRemindInfoById(id);

                    saveRemindInfosToCaches();
                }

                return state;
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
        public void onPostExecute(String state) {
            if("0".equals(state)) {
                mCallback.onSuccess();
            } else {
                mCallback.onError(state);
            }
        }
    }

    private class ClearRemindHistoryTask extends AsyncTask<String, Void, String> {
        private CommonCallback mCallback;
        /**
         * Cutoff in epoch seconds, fixed when clearRemindHistory builds the task. It is sent to
         * the server and reused for local pruning.
         */
        private long curTime;

        public ClearRemindHistoryTask(long time, CommonCallback callback) {
            curTime = time;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL + "/Home/User/delExpiredRemind";

            FormEncodingBuilder builder = new FormEncodingBuilder()
                    .add("time", String.valueOf(curTime));
            Request request = new Request.Builder()
                    .url(url)
                    .post(builder.build())
                    .build();

            Response response = null;

            try {
                response = getClient().newCall(request).execute();
                if (response.code() != 200) {
                    return null;
                }

                String result = response.body().string();
                SupportJSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");
                if ("0".equals(state)) {
                    // The same cutoff the server received prunes the local list, and the table is
                    // then rewritten from what remains.
                    clearLocalHistory(curTime);

                    saveRemindInfosToCaches();
                }

                return state;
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
        public void onPostExecute(String state) {
            if("0".equals(state)) {
                mCallback.onSuccess();
            } else {
                mCallback.onError(state);
            }
        }
    }
}
