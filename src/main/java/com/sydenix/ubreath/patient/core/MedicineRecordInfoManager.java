/*
 * Keeps a patient's medication records, plus the lists of medicine names and dose units, in
 * memory, mirrors them in a private SQLite database, and syncs them with a server over HTTP. The
 * single shared instance opens the database and loads medicines and units when it is first
 * created. Records are read from the database lazily, the first time getMedicineRecords finds the
 * in-memory list empty. The public load, submit and delete methods each run an AsyncTask on
 * HttpClientManager.httpExecutor that makes a blocking request and may update memory and then the
 * database, then reports state "0" as success and anything else as an error to a CommonCallback.
 * The record list is guarded by a read-write lock, while medicines and units share the instance
 * monitor through synchronized methods.
 */
package com.sydenix.ubreath.patient.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.core.data.MedicineInfo;
import com.sydenix.ubreath.patient.core.data.MedicineRecordInfo;
import com.sydenix.ubreath.patient.core.data.MedicineUnitInfo;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：用药记录管理器
 */

public class MedicineRecordInfoManager {
    /**
     * Also used as the monitor object when getInstance creates the single instance.
     */
    private static final String TAG = "MedicineRecordManager";
    /**
     * File name of the private database that holds all three tables below.
     */
    private static final String DB_MEDICINE = "medicine0.2.db";
    private static final String TABLE_MEDICINE_RECORD = "medicine_record";
    private static final String TABLE_MEDICINES = "medicines";
    private static final String TABLE_MEDICINE_UNITS = "medicine_units";

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static MedicineRecordInfoManager mManager;

    /**
     * Guards mMedicineRecords and the medicine_record table. The lock is reentrant, so a thread
     * holding the write lock may also take the read lock, which addMedicineRecord and
     * removeMedicineRecordById rely on when they call getMedicineRecordById.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private Lock writeLock = lock.writeLock();
    private Lock readLock = lock.readLock();

    /**
     * Opened once in initCaches and then shared by every method, task and background save thread.
     */
    private SQLiteDatabase mDatabase;

    /**
     * Guarded by the read-write lock, whereas mMedicines and mUnits are only touched inside
     * methods synchronized on this instance.
     */
    private List<MedicineRecordInfo> mMedicineRecords = new ArrayList<>();
    private List<MedicineInfo> mMedicines = new ArrayList<>();
    private List<MedicineUnitInfo> mUnits = new ArrayList<>();

    /**
     * Fast path without locking once the instance exists; otherwise the null check is repeated
     * inside the lock on TAG, so two threads arriving together still build only one manager.
     */
    public static MedicineRecordInfoManager getInstance() {
        if (mManager != null) {
            return mManager;
        }
        synchronized (TAG) {
            if (mManager == null) {
                mManager = new MedicineRecordInfoManager();
            }
        }
        return mManager;
    }

    /**
     * initCaches runs on the calling thread, so the first getInstance call opens the database and
     * reads two tables before it returns.
     */
    private MedicineRecordInfoManager() {
        initCaches();
    }

    /**
     * 清空用药记录的缓存数据
     */
    public void clearCaches() {
        // Memory and table are emptied under one write lock, so a background save cannot
        // interleave with them; a save that runs afterwards finds an empty list and writes no
        // rows.
        writeLock.lock();
        try {
            mMedicineRecords.clear();
            clearMedicineRecordCaches();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 获取用药数据列表
     *
     * @return List<MedicineRecordInfo> 服药数据列表
     */
    public List<MedicineRecordInfo> getMedicineRecords() {
        // An empty in-memory list triggers a reload from the table; when the table is empty too,
        // every call repeats the query.
        if (mMedicineRecords.size() == 0) {
            refreshMedicineRecords(getMedicineRecordsFromCaches());
        }

        readLock.lock();
        List<MedicineRecordInfo> records;
        try {
            // Returns a sorted copy, newest start time first, e.g. start times 100, 300, 200 come
            // back as 300, 200, 100; callers may reorder the copy, but its elements are the cached
            // objects themselves.
            records = new ArrayList<>();
            records.addAll(mMedicineRecords);
            sortMedicineRecordList(records);
        } finally {
            readLock.unlock();
        }

        return records;
    }

    /**
     * 根据ID获取一条用药记录
     *
     * @param id 用药记录ID
     * @return 对应的用药记录，不存在时返回null
     */
    public MedicineRecordInfo getMedicineRecordById(String id) {
        readLock.lock();
        try {
            // A null id yields null without scanning; otherwise a linear scan returns the first
            // record with an equal id, as the live cached object.
            if (id == null) {
                return null;
            }
            for (int i = 0; i < mMedicineRecords.size(); i++) {
                if (mMedicineRecords.get(i).getId().equals(id)) {
                    return mMedicineRecords.get(i);
                }
            }
        } finally {
            readLock.unlock();
        }
        return null;
    }

    /**
     * 提交一条用药服药数据
     *
     * @param recordInfo 用药记录数据
     * @param callback   操作回调接口
     */
    public void submitMedicineRecordInfo(@NonNull MedicineRecordInfo recordInfo, @NonNull CommonCallback callback) {
        // The request runs on the shared HTTP executor, and the callback is invoked from
        // onPostExecute, which AsyncTask runs on the main thread.
        new SubmitMedicineRecordTask(recordInfo, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 加载服药记录数据
     *
     * @param callback 操作回调接口
     */
    public void loadMedicineRecordInfo(@NonNull CommonCallback callback) {
        new LoadMedicineRecordsTask(callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 删除某一条服药记录
     *
     * @param mc_id    服药记录ID
     * @param callback 操作回掉接口
     */
    public void deleteMedicineRecordInfo(@NonNull String mc_id, @NonNull CommonCallback callback) {
        new DeleteMedicineRecordTask(mc_id, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 初始化内存缓存数据等
     */
    private void initCaches() {
        // Each table is created only when absent, so rows from earlier runs survive creating the
        // manager again.
        mDatabase = AirApplication.getInstance().openOrCreateDatabase(DB_MEDICINE, Context.MODE_PRIVATE, null);
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_MEDICINE_RECORD
                + " (id TEXT KEY,uid TEXT,time INTEGER,end_time INTEGER,medicine TEXT,dose TEXT,unit TEXT,times TEXT,rate TEXT,note TEXT)";
        mDatabase.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS " + TABLE_MEDICINES + " (name TEXT,priority INT)";
        mDatabase.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS " + TABLE_MEDICINE_UNITS + " (unit TEXT,priority INT)";
        mDatabase.execSQL(sql);

        // Medicines and units are loaded eagerly here, unlike records, which wait until
        // getMedicineRecords first needs them.
        loadMedicinesFromCaches();
        loadMedicineUnitsFromCaches();
    }

    /**
     * 从缓存数据库当中加载用药记录数据
     */
    private List<MedicineRecordInfo> getMedicineRecordsFromCaches() {
        // Reads every row with no filter on uid, turning each into a record through its setters.
        List<MedicineRecordInfo> medicines = new ArrayList<>();

        String sql = "SELECT * FROM " + TABLE_MEDICINE_RECORD;
        Cursor cursor = mDatabase.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            // Columns are looked up by name, so reading does not depend on their order in the
            // table.
            MedicineRecordInfo record = new MedicineRecordInfo(cursor.getString(cursor.getColumnIndex("id")));
            record.setUId(cursor.getString(cursor.getColumnIndex("uid")));
            record.setStartTime(cursor.getLong(cursor.getColumnIndex("time")));
            record.setEndTime(cursor.getLong(cursor.getColumnIndex("end_time")));
            record.setMedicine(cursor.getString(cursor.getColumnIndex("medicine")));
            record.setDose(cursor.getString(cursor.getColumnIndex("dose")));
            record.setUnit(cursor.getString(cursor.getColumnIndex("unit")));
            record.setTimes(cursor.getString(cursor.getColumnIndex("times")));
            record.setRate(cursor.getString(cursor.getColumnIndex("rate")));
            record.setNote(cursor.getString(cursor.getColumnIndex("note")));

            medicines.add(record);
        }
        // The cursor is closed only after the loop has consumed every row.
        cursor.close();
        return medicines;
    }

    /**
     * 在后台线程中将最近的用药记录（最多50条）存入本地数据库
     */
    private void saveMedicineRecordsToCaches() {
        // Writes off the calling thread; the write lock is held across the whole rewrite, so no
        // other thread can touch the list or its table while its rows are stored.
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeLock.lock();
                try {
                    // The table is emptied first and then rewritten, so afterwards it holds just
                    // the up to 50 records written by this pass.
                    clearMedicineRecordCaches();
                    // Sorting the shared list in place puts the latest start times first, so with
                    // 60 records the 10 oldest stay in memory but are not written to the table.
                    sortMedicineRecordList(mMedicineRecords);
                    for (int i = 0; i < mMedicineRecords.size() && i < 50; i++) {
                        MedicineRecordInfo record = mMedicineRecords.get(i);
                        // REPLACE INTO fills columns by position, so the values array must follow
                        // the declared order id, uid, time, end_time, medicine, dose, unit, times,
                        // rate, note.
                        String sql = "REPLACE INTO " + TABLE_MEDICINE_RECORD + " VALUES(?,?,?,?,?,?,?,?,?,?)";
                        // Times are passed as text; SQLite's INTEGER column affinity stores
                        // numeric text as integers, which getLong reads back.
                        Object[] values = {record.getId(), record.getUId(),
                                String.valueOf(record.getStartTime()), String.valueOf(record.getEndTime()),
                                record.getMedicine(), record.getDose(), record.getUnit(), record.getTimes(),
                                record.getRate(), record.getNote()};
                        // 字符串 "null" 按 NULL 存储
                        for (int j = 0; j < values.length; j++) {
                            if ("null".equals(values[j])) {
                                values[j] = null;
                            }
                        }
                        mDatabase.execSQL(sql, values);
                    }
                } finally {
                    writeLock.unlock();
                }
            }
        }).start();
    }

    /**
     * 清空用药记录数据库
     */
    private void clearMedicineRecordCaches() {
        String sql = "DELETE FROM " + TABLE_MEDICINE_RECORD;
        mDatabase.execSQL(sql);
    }

    /**
     * 从本地数据库当中加载药品数据
     */
    private void loadMedicinesFromCaches() {
        String sql = "SELECT * FROM " + TABLE_MEDICINES;
        List<MedicineInfo> medicines = new ArrayList<>();
        Cursor cursor = mDatabase.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            MedicineInfo medicine = new MedicineInfo();
            medicine.setName(cursor.getString(cursor.getColumnIndex("name")));
            medicine.setPriority(cursor.getInt(cursor.getColumnIndex("priority")));
            medicines.add(medicine);
        }
        cursor.close();
        refreshMedicines(medicines);
    }

    /**
     * 将药品数据存入本地数据库
     */
    private synchronized void saveMedicinesToCaches() {
        // Synchronized on the instance, the same monitor as refreshMedicines, so mMedicines cannot
        // change while its rows are written. String.valueOf stores a null name as the text "null".
        clearMedicinesCaches();
        for (int i = 0; i < mMedicines.size(); i++) {
            MedicineInfo medicine = mMedicines.get(i);
            String sql = "INSERT INTO " + TABLE_MEDICINES + " VALUES(?,?)";
            mDatabase.execSQL(sql, new Object[]{String.valueOf(medicine.getName()), String.valueOf(medicine.getPriority())});
        }

    }

    /**
     * 清空本地药品数据
     */
    private void clearMedicinesCaches() {
        String sql = "DELETE FROM " + TABLE_MEDICINES;
        mDatabase.execSQL(sql);
    }

    /**
     * 从本地加载药品单位数据
     */
    private void loadMedicineUnitsFromCaches() {
        // Mirrors loadMedicinesFromCaches for the units table; the result replaces mUnits through
        // refreshMedicineUnits.
        List<MedicineUnitInfo> units = new ArrayList<>();
        String sql = "SELECT * FROM " + TABLE_MEDICINE_UNITS;
        Cursor cursor = mDatabase.rawQuery(sql, null);

        while (cursor.moveToNext()) {
            MedicineUnitInfo unit = new MedicineUnitInfo();
            unit.setUnit(cursor.getString(cursor.getColumnIndex("unit")));
            unit.setPriority(cursor.getInt(cursor.getColumnIndex("priority")));
            units.add(unit);
        }
        cursor.close();
        refreshMedicineUnits(units);
    }

    /**
     * 将药品单位数据存入本地数据库
     */
    private synchronized void saveMedicineUnitsIntoCaches() {
        // Deletes every unit row, then inserts one row per cached unit, holding the instance
        // monitor so mUnits stays fixed meanwhile.
        clearMedicineUnitsCaches();
        for (int i = 0; i < mUnits.size(); i++) {
            MedicineUnitInfo unit = mUnits.get(i);
            String sql = "INSERT INTO " + TABLE_MEDICINE_UNITS + " VALUES(?,?)";
            mDatabase.execSQL(sql, new Object[]{String.valueOf(unit.getUnit()), String.valueOf(unit.getPriority())});
        }
    }

    /**
     * 清空药品单位的本地数据
     */
    private void clearMedicineUnitsCaches() {
        String sql = "DELETE FROM " + TABLE_MEDICINE_UNITS;
        mDatabase.execSQL(sql);
    }

    /**
     * 对用药记录数据按开始时间倒序排序
     *
     * @param records 用药记录数据列表
     */
    private void sortMedicineRecordList(List<MedicineRecordInfo> records) {
        Collections.sort(records, new Comparator<MedicineRecordInfo>() {
            @Override
            public int compare(MedicineRecordInfo lhs, MedicineRecordInfo rhs) {
                // Returns -1 when lhs starts later, so later records sort first. Equal start times
                // give 0, and since Collections.sort is stable, such records keep their existing
                // relative order.
                return lhs.getStartTime() > rhs.getStartTime() ? -1 : lhs.getStartTime() < rhs.getStartTime() ? 1 : 0;
            }
        });
    }

    private OkHttpClient getClient() {
        // Delegates to HttpClientManager, so every task shares one client.
        return HttpClientManager.getInstance().getClient();
    }

    /**
     * 服药记录管理器当中存入一条服药记录数据
     *
     * @param medicineRecord 待存入的服药记录数据
     */
    private void addMedicineRecord(MedicineRecordInfo medicineRecord) {
        writeLock.lock();
        try {
            // Calls getMedicineRecordById, which takes the read lock while this thread holds the
            // write lock. A record with the same id is removed and the new one appended at the
            // end; getMedicineRecords and the save thread sort again later.
            MedicineRecordInfo oldRecord = getMedicineRecordById(medicineRecord.getId());
            if (oldRecord != null) {
                mMedicineRecords.remove(oldRecord);
            }
            mMedicineRecords.add(medicineRecord);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 服药记录管理器当中存入一组服药数据
     *
     * @param records 待存入的服药记录数据
     */
    private void refreshMedicineRecords(List<MedicineRecordInfo> records) {
        writeLock.lock();
        try {
            // Clearing and refilling happen under one write lock, so readers never see a
            // half-replaced list.
            mMedicineRecords.clear();
            mMedicineRecords.addAll(records);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 从服药记录管理器当中删除一条用药数据
     *
     * @param id 待删除的服药记录数据ID
     */
    private void removeMedicineRecordById(String id) {
        writeLock.lock();
        try {
            // When no record matches, record is null and remove finds nothing to drop, so the list
            // is left unchanged.
            MedicineRecordInfo record = getMedicineRecordById(id);
            mMedicineRecords.remove(record);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 更新药品数据管理器中的数据
     *
     * @param medicines 待更新的药品数据列表
     */
    private synchronized void refreshMedicines(List<MedicineInfo> medicines) {
        // Synchronized on the instance, like getMedicines and the save methods, so these readers
        // never see the list between clear and addAll.
        mMedicines.clear();
        mMedicines.addAll(medicines);
    }

    /**
     * 更新药品单位管理器中的数据
     */
    private synchronized void refreshMedicineUnits(List<MedicineUnitInfo> units) {
        mUnits.clear();
        mUnits.addAll(units);
    }

    /**
     * 获取药品数据列表
     *
     * @return 药品数据列表
     */
    public synchronized List<MedicineInfo> getMedicines() {
        // A copy is returned so callers can iterate without holding the monitor; the elements are
        // still the cached objects.
        List<MedicineInfo> medicines = new ArrayList<>();
        medicines.addAll(mMedicines);

        return medicines;
    }

    /**
     * 获取药品单位数据列表
     *
     * @return 药品单位数据列表
     */
    public synchronized List<MedicineUnitInfo> getMedicineUnits() {
        List<MedicineUnitInfo> units = new ArrayList<>();
        units.addAll(mUnits);

        return units;
    }

    /**
     * 加载药品数据和药品单位数据
     *
     * @param callback 回调接口
     */
    public void loadMedicinesAndUnits(@NonNull CommonCallback callback) {
        // Fetches both lists from the server in one request and, on success, replaces them in
        // memory and in the database.
        new LoadMedicinesAndUnitsTask(callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 加载药品及药品单位任务定义
     */
    private class LoadMedicinesAndUnitsTask extends AsyncTask<String, Void, String> {
        private CommonCallback mCallback;

        public LoadMedicinesAndUnitsTask(CommonCallback callback) {
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            // A plain GET request with no form body.
            String url = AirApplication.URL + "/Home/User/getMedicineInfo";
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            try {
                Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
                // Any status other than 200 returns null, which onPostExecute passes to onError.
                if (response.code() == 200) {
                    String result = response.body().string();
                    JSONObject js = new SupportJSONObject(result);
                    String state = js.getString("state");
                    // Only state "0" is parsed; any other state string is returned unchanged, so
                    // onError receives it.
                    if ("0".equals(state)) {
                        List<MedicineInfo> medicines = new ArrayList<>();
                        JSONArray ja_medicines = js.getJSONArray("catalog");
                        for (int i = 0; i < ja_medicines.length(); i++) {
                            // Each array element is read as a string and parsed into its own
                            // object before its fields are read.
                            JSONObject js_medicine = new SupportJSONObject(ja_medicines.getString(i));
                            MedicineInfo medicine = new MedicineInfo();
                            medicine.setName(js_medicine.getString("medicine_name"));
                            medicine.setPriority(js_medicine.getInt("priority"));
                            medicines.add(medicine);
                        }
                        JSONArray ja_units = js.getJSONArray("unit");
                        List<MedicineUnitInfo> units = new ArrayList<>();
                        for (int i = 0; i < ja_units.length(); i++) {
                            JSONObject js_unit = new SupportJSONObject(ja_units.getString(i));
                            MedicineUnitInfo unit = new MedicineUnitInfo();
                            unit.setUnit(js_unit.getString("medicine_unit"));
                            unit.setPriority(js_unit.getInt("priority"));
                            units.add(unit);
                        }
                        // Memory and database change only after both arrays parse; an exception
                        // thrown earlier is caught below, so the previous lists stay intact. Both
                        // tables are rewritten on this background thread.
                        refreshMedicines(medicines);
                        refreshMedicineUnits(units);
                        saveMedicinesToCaches();
                        saveMedicineUnitsIntoCaches();

                        return state;
                    } else {
                        return state;
                    }
                } else {
                    return null;
                }
            } catch (IOException e) {
                // Every exception is logged and falls through to the final return of null.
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
            // Runs on the main thread; "0" means success, while any other state or a null from a
            // failure goes to onError.
            if ("0".equals(result)) {
                mCallback.onSuccess();
            } else {
                mCallback.onError(result);
            }
        }
    }

    /**
     * 加载服药记录数据任务定义
     */
    private class LoadMedicineRecordsTask extends AsyncTask<String, Void, String> {
        private CommonCallback mCallback;

        /**
         * Collects the records parsed by this one load before they replace the cached list.
         */
        private List<MedicineRecordInfo> mRecords;

        public LoadMedicineRecordsTask(CommonCallback callback) {
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL + "/Home/User/get_medicinerecord";
            Request request = new Request.Builder()
                    .url(url)
                    .post(null)
                    .build();
            try {
                Response response = getClient().newCall(request).execute();
                if (response.code() == 200) {
                    String result = response.body().string();
                    JSONObject js = new JSONObject(result);
                    String state = js.getString("state");
                    if ("0".equals(state)) {
                        mRecords = new ArrayList<>();
                        // "medicinerecord" is an array of arrays that is flattened in order, e.g.
                        // [[a, b], [c]] gives a, b, c.
                        JSONArray ja_group = js.getJSONArray("medicinerecord");
                        for (int i = 0; i < ja_group.length(); i++) {
                            JSONArray ja_medicines = ja_group.getJSONArray(i);
                            for (int j = 0; j < ja_medicines.length(); j++) {
                                JSONObject js_medicine = new SupportJSONObject(ja_medicines.getString(j));
                                MedicineRecordInfo info = new MedicineRecordInfo(js_medicine.getString("id"));
                                info.setUId(js_medicine.getString("uid"));
                                info.setStartTime(js_medicine.getLong("time"));
                                info.setEndTime(js_medicine.getLong("end_time"));
                                info.setMedicine(js_medicine.getString("medicine"));
                                info.setDose(js_medicine.getString("dose"));
                                info.setUnit(js_medicine.getString("unit"));
                                info.setRate(js_medicine.getString("rate"));
                                info.setTimes(js_medicine.getString("times"));
                                info.setNote(js_medicine.getString("note"));
                                mRecords.add(info);
                            }
                        }
                        // The server's copy replaces the whole in-memory list; the table is saved
                        // on a separate thread, which may finish after onPostExecute has run.
                        refreshMedicineRecords(mRecords);
                        saveMedicineRecordsToCaches();
                    }
                    // A state other than "0" is returned without touching memory or the table.
                    return state;
                } else {
                    return null;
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
        public void onPostExecute(String result) {
            if ("0".equals(result)) {
                mCallback.onSuccess();
            } else {
                mCallback.onError(result);
            }
        }
    }

    /**
     * 提交一条用药记录
     */
    private class SubmitMedicineRecordTask extends AsyncTask<String, Void, String> {
        private CommonCallback mCallback;

        private MedicineRecordInfo mRecord;

        public SubmitMedicineRecordTask(MedicineRecordInfo medicineInfo, CommonCallback callback) {
            mCallback = callback;
            mRecord = medicineInfo;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL;
            // A record without an id goes to the add endpoint; one with an id goes to the edit
            // endpoint, with the id sent as a form field.
            if (mRecord.getId() == null) {
                url += "/Home/User/add_medicinerecord";
            } else {
                url += "/Home/User/edit_medicinerecord";
            }
            FormEncodingBuilder builder = new FormEncodingBuilder();
            if (mRecord.getId() != null) {
                builder.add("id", mRecord.getId());
            }
            builder.add("time", String.valueOf(mRecord.getStartTime()));
            // An end time of 0 counts as unset, and the field is left out of the form.
            if (mRecord.getEndTime() != 0) {
                builder.add("end_time", String.valueOf(mRecord.getEndTime()));
            }
            builder.add("medicine", mRecord.getMedicine());
            builder.add("dose", mRecord.getDose());
            builder.add("unit", mRecord.getUnit());
            builder.add("times", mRecord.getTimes());
            builder.add("rate", mRecord.getRate());
            builder.add("note", mRecord.getNote());
            RequestBody body = builder.build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            try {
                Response response = getClient().newCall(request).execute();
                if (response.code() == 200) {
                    String result = response.body().string();
                    JSONObject js = new JSONObject(result);
                    String state = js.getString("state");
                    // The local list and table change only for edited records, those with an id;
                    // after adding a record without an id they are left unchanged.
                    if ("0".equals(state) && mRecord.getId() != null) {
                        addMedicineRecord(mRecord);
                        saveMedicineRecordsToCaches();
                    }
                    return state;
                } else {
                    return null;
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
        public void onPostExecute(String result) {
            if ("0".equals(result)) {
                mCallback.onSuccess();
            } else {
                mCallback.onError(result);
            }
        }
    }

    /**
     * 删除一条用药记录数据任务定义
     */
    private class DeleteMedicineRecordTask extends AsyncTask<String, Void, String> {
        private CommonCallback mCallback;

        private String mRecordId;

        public DeleteMedicineRecordTask(String recordId, CommonCallback callback) {
            mRecordId = recordId;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL + "/Home/User/del_medicinerecord";
            // The record id is sent as the form field "mc_id".
            RequestBody body = new FormEncodingBuilder()
                    .add("mc_id", mRecordId)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            try {
                Response response = getClient().newCall(request).execute();
                if (response.code() == 200) {
                    String result = response.body().string();
                    JSONObject js = new JSONObject(result);
                    String state = js.getString("state");
                    // On success the record leaves memory first, then the table is rewritten from
                    // the remaining list on a background thread.
                    if ("0".equals(state)) {
                        removeMedicineRecordById(mRecordId);
                        saveMedicineRecordsToCaches();
                    }

                    return state;
                } else {
                    return null;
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
        public void onPostExecute(String result) {
            // Same reporting rule as the other tasks: "0" means success, while any other state or
            // a null from a failure goes to onError.
            if ("0".equals(result)) {
                mCallback.onSuccess();
            } else {
                mCallback.onError(result);
            }
        }
    }
}
