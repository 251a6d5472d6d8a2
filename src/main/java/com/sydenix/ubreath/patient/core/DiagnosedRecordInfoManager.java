/*
 * Keeps a user's diagnosis records in an in-memory list and in a private SQLite table, and syncs
 * them with the server through form-encoded HTTP posts run as AsyncTasks on
 * HttpClientManager.httpExecutor. Loading fetches the full list, replaces the in-memory copy and
 * then rewrites the table on a separate thread; the getters fall back to the table whenever the
 * in-memory list is empty. Submitting posts one record and then uploads each of its images with a
 * per-image token the server returns, while deleting posts a single id. One read-write lock guards
 * the list and the table rewrite, and every task reports back in onPostExecute, treating a state
 * of "0" as success.
 */
package com.sydenix.ubreath.patient.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.core.data.HealthRecordInfo.DiagnosisRecordInfo;
import com.sydenix.ubreath.patient.util.ImageCacheUtils;
import com.sydenix.ubreath.patient.util.ImageViewLoader;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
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
 * Process-wide singleton; the first getInstance call opens or creates the database on the calling
 * thread, so that call does disk work.
 */
public class DiagnosedRecordInfoManager {
    private static final String TAG = "DiagnosedRecordManager";
    private static DiagnosedRecordInfoManager mManager = null;
    /**
     * An empty list means "not loaded in memory", so the getters read the SQLite table instead.
     */
    private List<DiagnosisRecordInfo> mDiagnosisRecords;
    /**
     * Getters hold the read lock while list replacement, clearing and table rewrites hold the
     * write lock; a thread holding the read lock cannot also take the write lock, because
     * ReentrantReadWriteLock does not upgrade.
     */
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private Lock writeLock = lock.writeLock();
    private Lock readLock = lock.readLock();

    /**
     * File name passed to openOrCreateDatabase, so the database lives in the app's private
     * database directory.
     */
    private static final String DB_PATH = "diagnosed_records0.1.db";
    private static final String TABLE_DIAGNOSED_RECORDS = "diagnosed_records";
    /**
     * Upper bound on rows written by saveDiagnosisRecordsToCache; the in-memory list itself is not
     * capped.
     */
    private static final int MAX_CACHE_COUNT = 50;
    private static final int MAX_IMAGE_WIDTH = 500;

    private SQLiteDatabase mDatabase;

    private DiagnosedRecordInfoManager() {
        mDiagnosisRecords = new ArrayList<>();
        initChache();
    }

    /**
     * Double-checked creation: the fast path skips locking once the instance exists, and the
     * second null check inside the block stops two racing first callers from both building a
     * manager.
     */
    public static DiagnosedRecordInfoManager getInstance() {
        if (mManager != null) {
            return mManager;
        } else {
            // TAG is a compile-time constant string, so every caller synchronizes on the same
            // interned object.
            synchronized (TAG) {
                if (mManager == null) {
                    mManager = new DiagnosedRecordInfoManager();
                }
            }
            return mManager;
        }
    }

    private OkHttpClient getClient() {
        return HttpClientManager.getInstance().getClient();
    }

    private OkHttpClient getClientWithoutAutoLogin() {
        return HttpClientManager.getInstance().getClientWithoutAutoLogin();
    }

    /**
     * Empties both the list and the table while holding the write lock, so no reader sees the list
     * emptied while the old rows remain.
     */
    public void clearCaches() {
        writeLock.lock();
        try {
            mDiagnosisRecords.clear();
            clearDiagnosiRecordsCache();
        }finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns a fresh list, so callers may sort or modify it without touching the manager's state.
     */
    public List<DiagnosisRecordInfo> getDiagnosisRecords() {
        readLock.lock();
        try{
            List<DiagnosisRecordInfo> records = new ArrayList<>();
            // Before any load completes, for example right after startup, the records come from
            // the table, which holds at most MAX_CACHE_COUNT rows.
            if (mDiagnosisRecords.size() == 0) {
                records.addAll(getDiagnosisRecordsFromCache());
            } else {
                records.addAll(mDiagnosisRecords);
            }
            // Sorts newest first by comparing values rather than subtracting longs, which cannot
            // overflow; times 100, 300, 200 come out as 300, 200, 100.
            Collections.sort(records, new Comparator<DiagnosisRecordInfo>() {
                @Override
                public int compare(DiagnosisRecordInfo lhs, DiagnosisRecordInfo rhs) {
                    if (lhs.getTime() < rhs.getTime()) {
                        return 1;
                    } else if (lhs.getTime() > rhs.getTime()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
            return records;
        }finally {
            readLock.unlock();
        }
    }

    /**
     * Linear search by id over the same source getDiagnosisRecords uses; a null id returns null at
     * once, and an id with no match also returns null.
     */
    public DiagnosisRecordInfo getDiagnosisRecordById(String id) {
        readLock.lock();
        try{
            if (id == null) {
                return null;
            }
            // This is an alias of the live list, not a copy, so the loop relies on the read lock
            // to keep writers out while it scans.
            List<DiagnosisRecordInfo> records = mDiagnosisRecords;
            if (records.size() == 0) {
                records = getDiagnosisRecordsFromCache();
            }
            for (int i = 0; i < records.size(); i++) {
                if (records.get(i).getId().equals(id)) {
                    return records.get(i);
                }
            }
            return null;
        }finally {
            readLock.unlock();
        }
    }

    /**
     * The id is sent as the "id" form field; the callback runs on the main thread through
     * onPostExecute.
     */
    public void loadDiagnosisRecords(@NonNull String id, @NonNull DiagnosisRecordCallback callback) {
        new LoadDiagnosisRecordTask(id, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * A record with a null id is added and any other is edited; newBitmaps holds keys that
     * ImageCacheUtils.getBitmap resolves to the images being added.
     */
    public void submitDiagnosisRecords(@NonNull DiagnosisRecordInfo record, @NonNull List<String> newBitmaps, @NonNull DiagnosisRecordCallback callback) {
        new SubmitDiagnosisRecordTask(record, newBitmaps, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    public void deleteDiagnosisRecord(@NonNull String recordId, @NonNull DiagnosisRecordCallback callback) {
        new DeleteDiagnosisRecordTask(recordId, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * Creates the table only if it is absent; the column order here must match the eight
     * positional placeholders in saveDiagnosisRecordsToCache.
     */
    private void initChache() {
        mDatabase = AirApplication.getInstance().getApplicationContext().openOrCreateDatabase(DB_PATH, Context.MODE_PRIVATE, null);
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_DIAGNOSED_RECORDS +
                " (id TEXT KEY," +
                "health_id TEXT," +
                "time INTEGER," +
                "text TEXT," +
                "hospital TEXT," +
                "in_time INTEGER," +
                "illness TEXT," +
                "imglist TEXT)";
        mDatabase.execSQL(sql);
    }

    /**
     * Synchronized on the manager, so it cannot overlap the other synchronized table methods; it
     * reads every row and rebuilds one record per row.
     */
    private synchronized List<DiagnosisRecordInfo> getDiagnosisRecordsFromCache() {
        List<DiagnosisRecordInfo> list = new ArrayList<>();
        String sql = "SELECT * FROM " + TABLE_DIAGNOSED_RECORDS;
        Cursor cursor = mDatabase.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            DiagnosisRecordInfo info = new DiagnosisRecordInfo(cursor.getString(cursor.getColumnIndex("id")));
            info.setHealthId(cursor.getString(cursor.getColumnIndex("health_id")));
            info.setTime(cursor.getLong(cursor.getColumnIndex("time")));
            info.setText(cursor.getString(cursor.getColumnIndex("text")));
            info.setHospital(cursor.getString(cursor.getColumnIndex("hospital")));
            info.setIn_time(cursor.getLong(cursor.getColumnIndex("in_time")));
            info.setIllness(cursor.getString(cursor.getColumnIndex("illness")));
            // Images are stored as one space-separated string; "a b" becomes two images, and the
            // empty pieces that split produces, such as from "" or a doubled space, are skipped.
            String imgList = cursor.getString(cursor.getColumnIndex("imglist"));
            if (imgList != null) {
                String[] imgs = imgList.split(" ");
                for (int i = 0; i < imgs.length; i++) {
                    if (imgs[i].length() != 0) {
                        info.addImage(imgs[i]);
                    }
                }
            }
            list.add(info);
        }
        // The cursor is closed only on the normal path, after the loop finishes.
        cursor.close();
        return list;
    }

    private synchronized void clearDiagnosiRecordsCache() {
        String sql = "DELETE FROM " + TABLE_DIAGNOSED_RECORDS;
        mDatabase.execSQL(sql);
    }

    /**
     * Only the thread start is synchronized; the rewrite itself runs later on a new thread under
     * the write lock, so the caller returns before any row is written.
     */
    private synchronized void saveDiagnosisRecordsToCache() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeLock.lock();
                try{
                    clearDiagnosiRecordsCache();
                    // 按时间从新到旧排序，只缓存前MAX_CACHE_COUNT条记录
                    List<DiagnosisRecordInfo> sorted = new ArrayList<>(mDiagnosisRecords);
                    Collections.sort(sorted, new Comparator<DiagnosisRecordInfo>() {
                        @Override
                        public int compare(DiagnosisRecordInfo lhs, DiagnosisRecordInfo rhs) {
                            if (lhs.getTime() < rhs.getTime()) {
                                return 1;
                            } else if (lhs.getTime() > rhs.getTime()) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }
                    });
                    // Because of the descending sort, with 60 records only the 50 newest get rows.
                    // The 10 oldest are not cached.
                    for (int i = 0; i < sorted.size() && i < MAX_CACHE_COUNT; i++) {
                        DiagnosisRecordInfo info = sorted.get(i);
                        // Joins the image keys with single spaces, so images a, b and c are stored
                        // as "a b c", which the split in getDiagnosisRecordsFromCache reverses; a
                        // record with no images stores "".
                        StringBuffer imgListBuilder = new StringBuffer();
                        if (info.getImageCount() > 0) {
                            imgListBuilder.append(info.getImage(0));
                        }
                        for (int n = 1; n < info.getImageCount(); n++) {
                            imgListBuilder.append(" " + info.getImage(n));
                        }

                        String sql = "REPLACE INTO " + TABLE_DIAGNOSED_RECORDS
                                + " VALUES(?,?,?,?,?,?,?,?)";
                        // time and in_time are bound as strings even though the columns are
                        // INTEGER; SQLite's column affinity converts numeric text back to
                        // integers.
                        mDatabase.execSQL(sql, new Object[]{info.getId(),
                                info.getHealthId(),
                                String.valueOf(info.getTime()),
                                info.getText(),
                                info.getHospital(),
                                String.valueOf(info.getIn_time()),
                                info.getIllness(),
                                imgListBuilder.toString()});
                    }
                }finally {
                    writeLock.unlock();
                }
            }
        }).start();
    }

    /**
     * Replaces the contents but keeps the same list object, so the alias taken in
     * getDiagnosisRecordById always points at the current data.
     */
    private void refreshDiagnosisRecords(List<DiagnosisRecordInfo> records) {
        writeLock.lock();
        try {
            mDiagnosisRecords.clear();
            mDiagnosisRecords.addAll(records);
        }finally {
            writeLock.unlock();
        }
    }

    /**
     * callback receives the sorted list after a load and null after a submit or delete; onFailed
     * receives the server's state string, or null for a non-200 response or any exception.
     */
    public interface DiagnosisRecordCallback {
        void callback(List<DiagnosisRecordInfo> records);

        void onFailed(String error);
    }

    private class LoadDiagnosisRecordTask extends AsyncTask<String, Void, String> {
        private List<DiagnosisRecordInfo> mRecords;
        private DiagnosisRecordCallback mCallbck;
        private String id;

        public LoadDiagnosisRecordTask(String id, DiagnosisRecordCallback callback) {
            this.id = id;
            mCallbck = callback;
        }

        /**
         * Runs on the executor thread; only a state of "0" changes the list or the table, and any
         * other state is returned unchanged so onPostExecute reports it as a failure.
         */
        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL + "/Home/User/get_diagnosisrecord";
            RequestBody body = new FormEncodingBuilder()
                    .add("id", id)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            try {
                Response response = getClient().newCall(request).execute();
                // A non-200 status skips the body entirely and falls through to return null.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String result = response.body().string();
                    JSONObject js = new JSONObject(result);
                    String string = js.getString("state");
                    if ("0".equals(string)) {
                        mRecords = new ArrayList<>();
                        // When there are no records the server sends the literal "false" instead
                        // of an array. In that case the in-memory list and the cache are emptied,
                        // "0" is still returned and the callback gets an empty list.
                        if (!"false".equals(js.getString("diagnosisrecords"))) {
                            JSONArray ja_records = js.getJSONArray("diagnosisrecords");
                            for (int i = 0; i < ja_records.length(); i++) {
                                // Each array element is read as a string and parsed again, so the
                                // elements may arrive either as objects or as JSON-encoded
                                // strings.
                                JSONObject js_record = new SupportJSONObject(ja_records.getString(i));
                                DiagnosisRecordInfo recordInfo = new DiagnosisRecordInfo(js_record.getString("id"));
                                recordInfo.setHealthId(js_record.getString("health_id"));
                                recordInfo.setTime(js_record.getLong("time"));
                                recordInfo.setText(js_record.getString("text"));
                                recordInfo.setHospital(js_record.getString("hospital"));
                                recordInfo.setIn_time(js_record.getLong("in_time"));
                                recordInfo.setIllness(js_record.getString("illness"));
                                // Each photo entry contributes only its "url", which becomes the
                                // key later used to join and split images in the table.
                                JSONArray ja_photos = js_record.getJSONArray("imglist");
                                for (int j = 0; j < ja_photos.length(); j++) {
                                    JSONObject js_photo = new SupportJSONObject(ja_photos.getString(j));
                                    recordInfo.addImage(js_photo.getString("url"));
                                }
                                mRecords.add(recordInfo);
                            }
                            // The refresh finishes before the save thread starts and that thread
                            // copies the list under the write lock, so the table is always written
                            // from the new records.
                            refreshDiagnosisRecords(mRecords);
                            saveDiagnosisRecordsToCache();
                        } else {
                            clearCaches();
                        }
                    }
                    return string;
                }
            } catch (IOException e) {
                // Network, parse and any other exceptions are all logged and end in null, which
                // onPostExecute turns into onFailed(null).
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread; success re-reads through getDiagnosisRecords, so the callback
         * gets a newest-first copy, empty when the server sent "false".
         */
        public void onPostExecute(String result) {
            if ("0".equals(result)) {
                mCallbck.callback(getDiagnosisRecords());
            } else {
                mCallbck.onFailed(result);
            }
        }
    }

    private class SubmitDiagnosisRecordTask extends AsyncTask<String, Void, String> {
        private DiagnosisRecordInfo mRecord;
        private List<String> mNewBitmaps;
        private DiagnosisRecordCallback mCallback;

        public SubmitDiagnosisRecordTask(DiagnosisRecordInfo record, List<String> newBitmaps, DiagnosisRecordCallback callback) {
            mRecord = record;
            mNewBitmaps = newBitmaps;
            mCallback = callback;
        }

        /**
         * Before posting, each existing image key is loaded through ImageCacheUtils with the
         * authenticated client, and the returned bitmap is discarded.
         */
        @Override
        protected String doInBackground(String... params) {
            for (int i = 0; i < mRecord.getImageCount(); i++) {
                ImageCacheUtils.with(null).withToken().client(getClient()).key(mRecord.getImage(i)).load();
            }
            FormEncodingBuilder builder = new FormEncodingBuilder();
            builder.add("time", String.format("%d", mRecord.getTime()))
                    .add("hospital", mRecord.getHospital())
                    .add("text", mRecord.getText())
                    .add("illness", mRecord.getIllness());
            String url;
            // A null id selects the add endpoint, which takes the health id as "hid"; any other id
            // selects the edit endpoint, which takes "id".
            if (null == mRecord.getId()) {
                url = AirApplication.URL + "/Home/User/add_diagnosisrecord";
                builder.add("hid", mRecord.getHealthId());
            } else {
                url = AirApplication.URL + "/Home/User/edit_diagnosisrecord";
                builder.add("id", mRecord.getId());
            }
            // Tells the server how many upload tokens to return: two existing images plus one new
            // one sends "3".
            builder.add("qiniu_photo", String.valueOf(mRecord.getImageCount() + mNewBitmaps.size()));
            Request request = new Request.Builder()
                    .url(url)
                    .post(builder.build())
                    .build();
            try {
                Response response = getClient().newCall(request).execute();
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String result = response.body().string();
                    SupportJSONObject js = new SupportJSONObject(result);
                    String state = js.getString("state");
                    // This state check ignores case, unlike the exact "0" checks in the other
                    // tasks and in onPostExecute.
                    if ("0".equalsIgnoreCase(state)) {
                        JSONArray ja_tokens = js.getJSONArray("qiniu_token");
                        for (int i = 0; i < ja_tokens.length(); i++) {
                            SupportJSONObject js_token = new SupportJSONObject(ja_tokens.getString(i));
                            String key = js_token.getString("key");
                            String token = js_token.getString("token");
                            Bitmap bmp = null;
                            // Token index i maps to existing images first and new ones after; with
                            // 2 existing and 1 new, i=0 and i=1 reload existing keys and i=2 uses
                            // mNewBitmaps.get(0). A bitmap that cannot be obtained skips that
                            // token.
                            if (i < mRecord.getImageCount()) {
                                bmp = ImageCacheUtils.with(null).withToken().client(getClient()).key(mRecord.getImage(i)).load();
                                if (bmp != null)
                                    ImageViewLoader.uploadImage(bmp, key, token);
                            } else {
                                bmp = ImageCacheUtils.getBitmap(mNewBitmaps.get(i - mRecord.getImageCount()));
                                if (bmp != null)
                                    ImageViewLoader.uploadImage(bmp, key, token);
                            }
                        }
                        // Rewrites the table from the in-memory list as it stands; the submitted
                        // record is not added to that list here.
                        saveDiagnosisRecordsToCache();
                    }
                    // Any state is returned, including "0", even if some images were skipped
                    // above.
                    return state;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Success passes null instead of a list, so callers must call loadDiagnosisRecords to see
         * the result.
         */
        public void onPostExecute(String result) {
            if ("0".equals(result)) {
                mCallback.callback(null);
            } else {
                mCallback.onFailed(result);
            }
        }
    }

    private class DeleteDiagnosisRecordTask extends AsyncTask<String, Void, String> {
        private String id;
        private DiagnosisRecordCallback mCallback;

        public DeleteDiagnosisRecordTask(String id, DiagnosisRecordCallback callback) {
            this.id = id;
            this.mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL + "/Home/User/delete_diagnosisrecord";
            RequestBody body = new FormEncodingBuilder()
                    .add("id", id)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            try {
                Response response = getClient().newCall(request).execute();
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String result = response.body().string();
                    JSONObject js = new JSONObject(result);
                    String state = js.getString("state");
                    // On success the table is rewritten from the in-memory list as it stands; this
                    // task does not change that list.
                    if ("0".equals(state)) {
                        saveDiagnosisRecordsToCache();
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

        /**
         * Like the other tasks, success calls callback(null), and anything other than "0",
         * including null, goes to onFailed.
         */
        public void onPostExecute(String result) {
            if ("0".equals(result)) {
                mCallback.callback(null);
            } else {
                mCallback.onFailed(result);
            }
        }
    }
}
