/*
 * Keeps the user's desensitization injection records in an in-memory list, mirrors them to a local
 * SQLite table and syncs them with the server through AsyncTasks on
 * HttpClientManager.httpExecutor. Construction creates the table and loads its rows, so the cache
 * starts from the last saved snapshot. Successful load, edit and delete tasks change the list and
 * then rewrite the table. Every add or remove also sets or cancels the record's alarm through
 * AlertManager. The record list and table are guarded by a read/write lock, while the injection
 * notes and general descriptions fetched from the server are guarded by the object's monitor
 * through synchronized methods.
 */
package com.sydenix.ubreath.patient.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.core.data.DescriptionInfo;
import com.sydenix.ubreath.patient.core.data.DesensitizationInfo;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 有关脱敏信息的Manager
 */
public class DesensitizationInfoManager {

    /**
     * Also serves as the monitor in getInstance.
     */
    private final static String TAG  = "DesensitizationManager";

    private static DesensitizationInfoManager mManager;

    /**
     * 数据库名及表名
     */
    private static final String DB_DESENSI = "desensitization0.1.db";
    private static final String TABLE_DESENSI = "desensi";

    /**
     * Guards mDesensitizations and the table. The lock is reentrant, and a thread holding the
     * write lock may also take the read lock, which addDesensitization relies on when it calls
     * getDesensitization.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private Lock writeLock = lock.writeLock();
    private Lock readLock = lock.readLock();

    /**
     * 脱敏信息缓存
     */
    private List<DesensitizationInfo> mDesensitizations;

    /**
     * 脱敏说明缓存(主要是注射前后注意事项)
     */
    private DescriptionInfo mBeforeInjectionDesc;
    /**
     * Set only by refreshInjectionDesc. Both fields stay null until an injection description load
     * succeeds with matching titles.
     */
    private DescriptionInfo mAfterInjectionDesc;

    /**
     * 脱敏提醒缓存
     */
    private List<DescriptionInfo> mDesensitzationDescs;

    /**
     * 数据库对象
     */
    private SQLiteDatabase mDatabase;

    /**
     * 构造方法
     */
    private DesensitizationInfoManager() {
        mDesensitizations = new ArrayList<>();
        mDesensitzationDescs = new ArrayList<>();

        // initCaches must run first: it opens mDatabase and creates the table that
        // loadDesensitizationFromDB queries. The loaded rows also set or cancel alarms through
        // addDesensitization.
        initCaches();
        loadDesensitizationFromDB();
    }

    /**
     * 获取脱敏信息管理器
     * @return 脱敏信息管理器
     */
    public static DesensitizationInfoManager getInstance() {
        if (mManager != null) {
            return mManager;
        }
        // The constructor opens the database and reads every row, so the first caller of
        // getInstance pays for that disk work on its own thread.
        synchronized (TAG) {
            if (mManager != null) {
                return mManager;
            }
            mManager = new DesensitizationInfoManager();
            return mManager;
        }
    }

    /**
     * 加载脱敏信息
     * @param callback 加载脱敏信息完成之后的回调
     */
    public void loadDesensitizations(@NonNull CommonCallback callback) {
        new LoadDesensitizationsTask(callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 添加或者编辑某条脱敏记录
     * @param desensitization 脱敏信息
     * @param callback 完成后的回调
     */
    public void addOrEditDesensitization(@NonNull DesensitizationInfo desensitization, @NonNull CommonCallback callback) {
        new AddOrEditDesensitizationTask(desensitization, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 删除脱敏信息
     * @param desensitization 脱敏信息
     * @param callback 完成后的回调
     */
    public void deleteDesensitization(@NonNull DesensitizationInfo desensitization, @NonNull CommonCallback callback) {
        new DeleteDesensitizationTask(desensitization, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 加载脱敏说明文档
     * @param callback 加载完成后的回调
     */
    public void loadInjectionDesc(@NonNull CommonCallback callback) {
        // Type 1 requests injection notes, which refreshInjectionDesc sorts into the before and
        // after fields by title.
        new LoadDesensitizationDescTask(1, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 加载脱敏提醒文档
     * @param callback 加载完成后的回调
     */
    public void loadDesensitizationDesc(@NonNull CommonCallback callback) {
        // Type 0 requests the general descriptions, which replace mDesensitzationDescs.
        new LoadDesensitizationDescTask(0, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 获取脱敏记录
     * @return 脱敏记录
     */
    public List<DesensitizationInfo> getDesensitizations() {
        // Returns a copy, so callers may iterate or change the list without holding the lock. The
        // record objects themselves are still shared with the cache.
        readLock.lock();
        try {
            List<DesensitizationInfo> list = new ArrayList<>();
            list.addAll(mDesensitizations);
            return list;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * 获取最近的脱敏记录(如果没有没有的话,返回上一次的脱敏记录)
     * @return 最近的脱敏记录
     */
    @Nullable
    public DesensitizationInfo getRecentDesensitization() {
        readLock.lock();
        try {
            DesensitizationInfo recentDesensi = null;
            // 计算今天零点时候的毫秒数
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // This is midnight of today in local time, in milliseconds. Record times are compared
            // as seconds, hence the times 1000 below. If midnight is M ms, a record at M/1000 +
            // 3600 (one in the morning) counts, while one at exactly M/1000 does not, because the
            // test is strict.
            long currentTime = cal.getTimeInMillis();
            // 遍历查找
            for (int i = 0 ; i < mDesensitizations.size() ; i++) {
                DesensitizationInfo desensi = mDesensitizations.get(i);
                if (desensi.getTime() * 1000L > currentTime) {
                    if (recentDesensi == null) {
                        recentDesensi = desensi;
                    }
                    // Among records from midnight on, the earliest is kept, including ones earlier
                    // today that have already passed. For example, with records at today plus 2
                    // hours and tomorrow, today plus 2 hours is chosen.
                    if (desensi.getTime() < recentDesensi.getTime()) {
                        recentDesensi = desensi;
                    }
                }
            }
            if (recentDesensi == null) {
                // When no record is from today on, this falls back to the latest past record. The
                // result is null only for an empty list. The read lock is taken again reentrantly.
                recentDesensi = getLastDesensitization();
            }
            return recentDesensi;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * 获取记录中时间最晚的一个脱敏信息
     * @return 脱敏信息
     */
    @Nullable
    public DesensitizationInfo getLastDesensitization() {
        readLock.lock();
        try {
            DesensitizationInfo lastDesensi = null;
            for (int i = 0 ; i < mDesensitizations.size() ; i++) {
                DesensitizationInfo desensi = mDesensitizations.get(i);
                if (lastDesensi == null) {
                    lastDesensi = desensi;
                }
                // The strict comparison keeps the first of several records with equal times. An
                // empty list returns null.
                if (lastDesensi.getTime() < desensi.getTime()) {
                    lastDesensi = desensi;
                }
            }
            return lastDesensi;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * 根据脱敏标识符获得脱敏信息对象
     * @param desenstizationId 脱敏标识符
     * @return 脱敏信息对象
     */
    @Nullable
    public DesensitizationInfo getDesensitization(String desenstizationId) {
        readLock.lock();
        try {
            // A null id returns null; the finally block still releases the lock.
            if (desenstizationId == null) {
                return null;
            }
            for (int i = 0 ; i < mDesensitizations.size() ; i++) {
                DesensitizationInfo info;
                info = mDesensitizations.get(i);
                // Linear scan. Non-null ids stay unique because addDesensitization removes an
                // existing entry with the same id before adding.
                if (desenstizationId.equals(info.getId())) {
                    return info;
                }
            }
            return null;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * 获取注射之前的注意事项
     * @return 注射之前的注意事项
     */
    @Nullable
    public synchronized DescriptionInfo getBeforeInjectionDesc() {
        // Synchronized on the manager itself, not the read/write lock, pairing with
        // refreshInjectionDesc which writes these fields.
        return mBeforeInjectionDesc;
    }

    /**
     * 获取注射之后的注意事项
     * @return 注射之后的注意事项
     */
    @Nullable
    public synchronized DescriptionInfo getAfterInjectionDesc() {
        return mAfterInjectionDesc;
    }

    /**
     * 获取所有脱敏总记则
     * @return 所有的脱敏总则
     */
    public synchronized List<DescriptionInfo> getDesensitizationDescs() {
        // Copied under the monitor so a concurrent refreshDesensitizationDesc cannot change the
        // list mid-copy.
        List<DescriptionInfo> descs = new ArrayList<>();
        descs.addAll(mDesensitzationDescs);
        return descs;
    }

    /**
     * 清空缓存
     */
    public void clearCaches() {
        // Clears both the list and the table under the write lock. The description caches are
        // kept.
        writeLock.lock();
        try {
            mDesensitizations.clear();
            clearDB();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 初始化缓存
     */
    private void initCaches() {
        // Opens or creates the app-private database file. The table is created only if absent, so
        // saved rows survive restarts.
        mDatabase = AirApplication.getInstance().openOrCreateDatabase(DB_DESENSI, Context.MODE_PRIVATE, null);
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_DESENSI +
                " (id TEXT KEY," +
                "injection INTEGER," +
                "bottle INTEGER," +
                "dose TEXT," +
                "time INTEGER," +
                "notice INTEGER," +
                "note TEXT)";
        mDatabase.execSQL(sql);
    }

    /**
     * 将脱敏信息缓存信息保存到本地
     */
    private void saveDesensitizationIntoDB() {
        // Runs on its own thread so the caller is not blocked. The write lock is held across the
        // delete and the rewrite, so the list cannot change mid-write and the table ends up as a
        // full snapshot of the cache.
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeLock.lock();
                try {
                    clearDB();
                    for (int i = 0 ; i < mDesensitizations.size() ; i++) {
                        DesensitizationInfo desensi = mDesensitizations.get(i);
                        // Values are bound in the CREATE column order: id, injection, bottle,
                        // dose, time, notice, note. The notice flag is stored as 1 or 0, which
                        // loadDesensitizationFromDB reads back as a boolean. The table was emptied
                        // just before, so each REPLACE simply adds a row.
                        String sql = "REPLACE INTO " + TABLE_DESENSI + " VALUES(?,?,?,?,?,?,?)";
                        mDatabase.execSQL(sql, new Object[] {
                                String.valueOf(desensi.getId()),
                                String.valueOf(desensi.getInjectNumber()),
                                String.valueOf(desensi.getBottleNumber()),
                                String.valueOf(desensi.getDose()),
                                String.valueOf(desensi.getTime()),
                                desensi.isNotice() ? "1" : "0",
                                String.valueOf(desensi.getNote())
                        });
                    }
                } finally {
                    writeLock.unlock();
                }
            }
        }).start();
    }

    /**
     * 从本地数据库获取信息
     */
    private void loadDesensitizationFromDB() {
        writeLock.lock();
        try {
            String sql = "SELECT * FROM " + TABLE_DESENSI;
            Cursor cursor = mDatabase.rawQuery(sql, null);
            // Each row goes through addDesensitization, so a repeated id keeps only the last row
            // read, and each row's alarm is set or cancelled.
            while (cursor.moveToNext()) {
                // 脱敏ID
                DesensitizationInfo desensi = new DesensitizationInfo(cursor.getString(cursor.getColumnIndex("id")));
                // 注射次数
                desensi.setInjectNumber(cursor.getInt(cursor.getColumnIndex("injection")));
                // 瓶数
                desensi.setBottleNumber(cursor.getInt(cursor.getColumnIndex("bottle")));
                // 剂量
                desensi.setDose(cursor.getString(cursor.getColumnIndex("dose")));
                // 脱敏时间
                desensi.setTime(cursor.getLong(cursor.getColumnIndex("time")));
                // 是否提醒
                desensi.setNotice(1 == cursor.getInt(cursor.getColumnIndex("notice")));
                // 脱敏备注
                desensi.setNote(cursor.getString(cursor.getColumnIndex("note")));
                addDesensitization(desensi);
            }
            cursor.close();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 删除数据库中的信息
     */
    private void clearDB() {
        String sql = "DELETE FROM " + TABLE_DESENSI;
        // Callers hold the write lock: clearCaches and the save thread.
        mDatabase.execSQL(sql);
    }

    /**
     * 添加脱敏信息
     * @param desensitization 脱敏信息
     */
    public void addDesensitization(DesensitizationInfo desensitization) {
        writeLock.lock();
        try {
            // For example, when an edit of record "7" arrives, the cached "7" is removed. The new
            // object first inherits its alert id, so the alarm call below works on the same alert.
            DesensitizationInfo oldDesensitization = getDesensitization(desensitization.getId());
            if (oldDesensitization != null) {
                desensitization.setAlertId(oldDesensitization.getAlertId());
                mDesensitizations.remove(oldDesensitization);
            }
            mDesensitizations.add(desensitization);
            // 根据是否有脱敏提醒选择是否提醒
            if (desensitization.isNotice()) {
                AlertManager.getInstance().addAlarm(desensitization);
            } else {
                AlertManager.getInstance().cancelAlarm(desensitization);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 移除脱敏信息
     * @param desensitizationId 脱敏ID
     */
    private void removeDesensitization(String desensitizationId) {
        writeLock.lock();
        try {
            if (desensitizationId == null) {
                return;
            }
            DesensitizationInfo desensitization = getDesensitization(desensitizationId);
            if (desensitization != null) {
                mDesensitizations.remove(desensitization);
                // The alarm is cancelled together with the removal. The table is not touched here;
                // callers save afterwards.
                AlertManager.getInstance().cancelAlarm(desensitization);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 更新脱敏注释要点
     * @param descs 要点列表
     */
    private synchronized void refreshInjectionDesc(List<DescriptionInfo> descs) {
        for (int i = 0 ; i < descs.size() ; i++) {
            DescriptionInfo desc = descs.get(i);
            // Matches the two fixed titles exactly, and other titles are ignored. If a title
            // appears twice the later one wins. If a title is absent, the field keeps its previous
            // value.
            if ("打针前注意事项".equals(desc.getTitle())) {
                mBeforeInjectionDesc = desc;
            } else if ("打针后注意事项".equals(desc.getTitle())) {
                mAfterInjectionDesc = desc;
            }
        }
    }

    /**
     * 更新脱敏提醒总则
     * @param descs 描述列表
     */
    private synchronized void refreshDesensitizationDesc(List<DescriptionInfo> descs) {
        // The list is fully replaced, not merged.
        mDesensitzationDescs.clear();
        mDesensitzationDescs.addAll(descs);
    }

    /**
     * 加载脱敏注意(包括脱敏注射事项和脱敏提醒的总则)
     */
    private class LoadDesensitizationDescTask extends AsyncTask<String, Void, String> {

        /**
         * 脱敏注意的类型
         */
        private int type;

        /**
         * 回调方法
         */
        private CommonCallback mCallback;

        /**
         * 用于存储所有的脱敏注意描述对象
         */
        private List<DescriptionInfo> descs;

        public LoadDesensitizationDescTask(int type, CommonCallback callback) {
            this.type = type;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL + "/Home/User/getDesensitizationDesc";
            RequestBody body = new FormEncodingBuilder()
                    .add("type", String.valueOf(type))
                    .build();
            Request request = new Request.Builder().post(body).url(url).build();
            try {
                Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
                if (response.code() != 200) {
                    return null;
                }
                String result = response.body().string();
                JSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");
                if (! "0".equals(state)) {
                    // Unlike the other tasks, a non-"0" state returns null here, so onError
                    // receives null instead of the server code.
                    return null;
                }
                descs = new ArrayList<>();
                JSONArray ja_descs = js.getJSONArray("info");
                for (int i = 0 ; i < ja_descs.length() ; i++) {
                    JSONObject js_desc = new SupportJSONObject(ja_descs.getString(i));
                    DescriptionInfo desc = new DescriptionInfo();
                    desc.setTitle(js_desc.getString("title"));
                    JSONObject js_content = new SupportJSONObject(js_desc.getString("content"));
                    // Items are read under keys "1", "2", … in order, stopping at the first
                    // missing key, at most 99 items. For example, content
                    // {"1":"a","2":"b","4":"c"} yields a and b; "4" is skipped because "3" is
                    // missing.
                    for (int n = 1 ; n < 100 ; n ++) {
                        String key = String.valueOf(n);
                        if (! js_content.has(key)) {
                            break;
                        }
                        String item = js_content.getString(key);
                        desc.addItem(item);
                    }
                    descs.add(desc);
                }
                // Other type values are parsed but stored nowhere, and "0" is still returned.
                switch (type) {
                    case 0:
                        refreshDesensitizationDesc(descs);
                        break;
                    case 1:
                        refreshInjectionDesc(descs);
                        break;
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
        public void onPostExecute(String result) {
            // Runs on the main thread. Null from an HTTP or parse failure, or from a non-"0" state
            // here, goes to onError.
            if ("0".equals(result)) {
                mCallback.onSuccess();
            } else {
                mCallback.onError(result);
            }
        }

    }

    /**
     * 删除脱敏信息
     */
    private class DeleteDesensitizationTask extends AsyncTask<String, Void, String> {

        private DesensitizationInfo desensitization;

        private CommonCallback mCallback;

        public DeleteDesensitizationTask(DesensitizationInfo desensitization, CommonCallback callback) {
            this.desensitization = desensitization;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL + "/Home/User/deleteDesensitizationRecord";
            // Only the record id is sent to the server.
            RequestBody body = new FormEncodingBuilder().add("id", desensitization.getId()).build();
            Request request = new Request.Builder().post(body).url(url).build();
            try {
                Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
                if (response.code() != 200) {
                    return null;
                }
                String result = response.body().string();
                JSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");
                // The cache and table change only on "0". The server state is returned either way,
                // so onError receives the server's non-zero code.
                if ("0".equals(state)) {
                    removeDesensitization(desensitization.getId());
                    saveDesensitizationIntoDB();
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
        public void onPostExecute(String result) {
            // Null from an HTTP or parse failure also reaches onError.
            if ("0".equals(result)) {
                mCallback.onSuccess();
            } else {
                mCallback.onError(result);
            }
        }

    }


    /**
     * 添加或编辑脱敏信息
     */
    private class AddOrEditDesensitizationTask extends AsyncTask<String, Void, String> {

        private DesensitizationInfo desensitization;

        private CommonCallback mCallback;

        public AddOrEditDesensitizationTask(DesensitizationInfo desensitization, CommonCallback callback) {
            this.desensitization = desensitization;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url;
            // A record without an id is new and goes to the add endpoint; one with an id goes to
            // the edit endpoint, and the id is added to the form below.
            if (desensitization.getId() == null) {
                url = AirApplication.URL + "/Home/User/addDesensitizationRecord";
            } else {
                url = AirApplication.URL + "/Home/User/editDesensitizationRecord";
            }
            FormEncodingBuilder builder = new FormEncodingBuilder();
            if (desensitization.getId() != null) {
                builder.add("id", desensitization.getId());
            }
            builder.add("inject_num", String.valueOf(desensitization.getInjectNumber()));
            builder.add("inject_dose", desensitization.getDose());
            builder.add("inject_time", String.valueOf(desensitization.getTime()));
            builder.add("is_remind", desensitization.isNotice() ? "1" : "0");
            builder.add("note", desensitization.getNote());
            Request request = new Request.Builder().post(builder.build()).url(url).build();
            try {
                Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
                if (response.code() != 200) {
                    return null;
                }
                String result = response.body().string();
                JSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");

                if ("0".equalsIgnoreCase(state)) {
                    if (desensitization.getId() == null) {
                        // 如果是添加新的脱敏信息,刷新列表
                        new LoadDesensitizationsTask(null).doInBackground();
                    } else {
                        // 如果是修改某条脱敏信息,则只是同步某个脱敏信息
                        addDesensitization(desensitization);
                        // The cached entry is replaced (keeping its alert id) and the table is
                        // rewritten from the updated list.
                        saveDesensitizationIntoDB();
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
        public void onPostExecute(String result) {
            if ("0".equals(result)) {
                mCallback.onSuccess();
            } else {
                mCallback.onError(result);
            }
        }

    }

    /**
     * 加载脱敏信息
     */
    private class LoadDesensitizationsTask extends AsyncTask<String, Void, String> {

        private CommonCallback mCallback;

        public LoadDesensitizationsTask(CommonCallback callback) {
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL + "/Home/User/getDesensitizationRecord";
            Request request = new Request.Builder().url(url).build();
            try {
                Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
                if (response.code() != 200) {
                    return null;
                }
                String result = response.body().string();
                JSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");
                if (! "0".equals(state)) {
                    return state;
                }
                JSONArray ja_desentistizations = js.getJSONArray("records");
                // Server records are merged into the cache by id. Local records missing from the
                // response stay in the cache.
                for (int i = 0 ; i < ja_desentistizations.length() ; i++) {
                    JSONObject js_desensitization = new SupportJSONObject(ja_desentistizations.getString(i));
                    // 解析脱敏ID
                    DesensitizationInfo desensitization = new DesensitizationInfo(js_desensitization.getString("id"));
                    // 注射次数及剂量
                    desensitization.setInjectNumber(js_desensitization.getInt("inject_num"));
                    desensitization.setDose(js_desensitization.getString("inject_dose"));
                    // 是否提醒
                    desensitization.setNotice(js_desensitization.getBoolean("is_remind"));
                    // 备注信息
                    desensitization.setNote(js_desensitization.getString("note"));
                    // 注射时间
                    desensitization.setTime(js_desensitization.getLong("inject_time"));
                    addDesensitization(desensitization);
                }
                // The table is rewritten once, after all records are merged, on its own thread.
                saveDesensitizationIntoDB();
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
        public void onPostExecute(String result) {
            // Reached only when the task is started with executeOnExecutor; the direct
            // doInBackground call from AddOrEditDesensitizationTask never gets here.
            if ("0".equals(result)) {
                mCallback.onSuccess();
            } else {
                mCallback.onError(result);
            }
        }

    }

}
