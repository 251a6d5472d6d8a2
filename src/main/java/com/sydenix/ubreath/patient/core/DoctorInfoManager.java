/*
 * Keeps three in-memory doctor lists (the user's own doctors, recommended doctors and all
 * doctors), fills them from server endpoints through background AsyncTasks, and persists the
 * own-doctor list to a local SQLite table so it is available before any network load. The
 * singleton constructor opens the database and seeds the own-doctor list from that table. Each
 * task does its HTTP request and JSON parsing in doInBackground on HttpClientManager's executor.
 * Its onPostExecute then writes into the shared lists through synchronized refresh or add methods
 * and reports to the caller's callback. Replacing the own-doctor list through refreshMyDoctorList
 * also notifies every registered OnDoctorListRefreshedListener.
 */
package com.sydenix.ubreath.patient.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.core.data.DoctorInfo;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorInfoManager {
    /**
     * Single shared instance, created lazily by getInstance; its creation opens the database and
     * reads the cached own doctors.
     */
    private static DoctorInfoManager mManager;
    /**
     * Besides naming the class, this string constant is the monitor getInstance locks on while
     * creating the instance.
     */
    private static final String TAG = "DoctorInfoManager";
    /**
     * The cache lives in this database file; opening a different name would create a new empty
     * database, so previously cached own doctors would not be read.
     */
    private static final String DB_DOCTORS = "doctors0.1.db";
    private static final String TABLE_MY_DOCTORS = "my_doctors";

    /**
     * The user's own doctors. Seeded from SQLite at construction, replaced wholesale by a
     * successful own-doctor load or e-card scan, and appended to by a detail load whose doctor is
     * marked as related.
     */
    private List<DoctorInfo> mMyDoctorList = new ArrayList<>();
    /**
     * Replaced by LoadRecommendDoctorsTask and extended by detail loads for doctors the server
     * does not mark as related.
     */
    private List<DoctorInfo> mRecommendDoctorList = new ArrayList<>();
    /**
     * Replaced only by LoadDoctorsTask; the hospital filter in getDoctors runs over this list.
     */
    private List<DoctorInfo> mDoctorList = new ArrayList<>();
    /**
     * A HashSet, so registering the same listener twice keeps one entry and it is notified once
     * per refresh, in no fixed order.
     */
    private Set<OnDoctorListRefreshedListener> mOnDoctorListRefreshedListeners = new HashSet<>();
    /**
     * Opened once in initCaches and kept open for the life of the singleton; every cache read and
     * write goes through a synchronized method of this class.
     */
    private SQLiteDatabase mDatabase;


    /**
     * initCaches must run before the cache read because getMydoctosFromCaches queries mDatabase.
     * The refresh here notifies nobody, because no listener can be registered before the instance
     * exists.
     */
    private DoctorInfoManager() {
        initCaches();
        List<DoctorInfo> list = getMydoctosFromCaches();
        refreshMyDoctorList(list);
    }

    /**
     * The first check returns an existing instance without locking. Otherwise the TAG constant is
     * locked and mManager checked again, so two threads that both saw null create a single
     * instance. The first call opens the database on the calling thread.
     */
    public static DoctorInfoManager getInstance() {
        if (mManager != null) {
            return mManager;
        }

        synchronized (TAG) {
            if (mManager == null) {
                mManager = new DoctorInfoManager();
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


    public void addOnDoctorListRefreshedListener(OnDoctorListRefreshedListener listener) {
        mOnDoctorListRefreshedListeners.add(listener);
    }

    public void removeOnDoctorListRefreshedListener(OnDoctorListRefreshedListener listener) {
        mOnDoctorListRefreshedListeners.remove(listener);
    }

    /**
     * 获取用户的签约医生的列表
     */
    public synchronized List<DoctorInfo> getMyDoctors() {
        // Returns a new ArrayList, so callers can iterate or change it without affecting the
        // internal list; the DoctorInfo objects inside are the same shared instances.
        List<DoctorInfo> doctors = new ArrayList<>();
        doctors.addAll(mMyDoctorList);
        return doctors;
    }

    /**
     * 获取指定医院下的所有医生
     *
     * @param hospital 传入null将返回所有医院的医生
     */
    public synchronized List<DoctorInfo> getDoctors(String hospital) {
        // The match is exact and case-sensitive via hospital.equals. A doctor with a null hospital
        // never matches a non-null filter. For example, hospitals [A, B, null] filtered by "A"
        // give one doctor, while a null filter gives all three.
        List<DoctorInfo> doctors = new ArrayList<>();
        if (hospital == null) {
            doctors.addAll(mDoctorList);
        } else {
            for (int i = 0; i < mDoctorList.size(); i++) {
                DoctorInfo doctor = mDoctorList.get(i);
                if (hospital.equals(doctor.getHospital())) {
                    doctors.add(doctor);
                }
            }
        }
        return doctors;
    }

    /**
     * 获取指定医院下向当前用户推荐的医生
     *
     * @param hospital 传入null将返回所有医院的医生
     */
    public synchronized List<DoctorInfo> getRecommendDoctors(String hospital) {
        // Filters the same way as getDoctors, but over the recommended list.
        List<DoctorInfo> doctors = new ArrayList<>();
        if (hospital == null) {
            doctors.addAll(mRecommendDoctorList);
        } else {
            for (int i = 0; i < mRecommendDoctorList.size(); i++) {
                DoctorInfo doctor = mRecommendDoctorList.get(i);
                if (hospital.equals(doctor.getHospital())) {
                    doctors.add(doctor);
                }
            }
        }
        return doctors;
    }


    /**
     * Linear search that returns the first entry with an equal id, as the live object rather than
     * a copy. A null id, or no match, returns null. Each cached doctor is expected to have a
     * non-null id, since getId().equals is called on it.
     */
    public synchronized DoctorInfo getMyDoctor(String doctorId) {
        if (doctorId != null) {
            for (int i = 0; i < mMyDoctorList.size(); i++) {
                if (mMyDoctorList.get(i).getId().equals(doctorId)) {
                    return mMyDoctorList.get(i);
                }
            }
        }

        return null;
    }

    public synchronized DoctorInfo getRecommendDoctor(String doctorId) {
        if (doctorId != null) {
            for (int i = 0; i < mRecommendDoctorList.size(); i++) {
                if (mRecommendDoctorList.get(i).getId().equals(doctorId)) {
                    return mRecommendDoctorList.get(i);
                }
            }
        }

        return null;
    }

    /**
     * 判断指定id的医生是否是当前用户的签约医生
     */
    public synchronized boolean isMyDoctor(String doctorId) {
        // No null guard is needed here: equals(null) is false for every entry, so a null id yields
        // false.
        for (int i = 0; i < mMyDoctorList.size(); i++) {
            if (mMyDoctorList.get(i).getId().equals(doctorId)) {
                return true;
            }
        }

        return false;
    }

    public void loadDoctorDetails(@NonNull String doctorId, @NonNull DoctorInfoCallback callback) {
        // The loaded doctor reaches the callback as a one-element list and is also merged into the
        // own or recommended list, depending on the server's relationship flag.
        new LoadDoctorDetailsTask(doctorId, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }


    /**
     * 清除所有的缓存
     */
    public synchronized void clearCaches() {
        // Empties the memory lists and deletes every cached row. No listener is notified, so
        // listeners keep whatever list they last received until the next refresh.
        mRecommendDoctorList.clear();
        mDoctorList.clear();
        mMyDoctorList.clear();
        clearMyDoctorCaches();
    }

    /**
     * 刷新一次当前签约医生的列表，不回调
     */
    public synchronized void loadMyDoctors() {
        // On success the own-doctor list is replaced and listeners fire. A failure is silent
        // because there is no callback. The lock is held only while the task is started, not while
        // it runs.
        new LoadMyDoctorTask().executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 刷新一次当前签约医生的列表，并从服务端获取最新的数据
     */
    public synchronized void loadMyDoctors(@NonNull CommonCallback callback) {
        // onSuccess is called after the list has been replaced. onError receives the server's
        // state string, or null for a non-200 response or any exception during the request or
        // parsing.
        new LoadMyDoctorTask(callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 获取所有医生
     */
    public void loadDoctors(@NonNull DoctorInfoCallback callback) {
        // The callback is required because onPostExecute calls it on both success and failure
        // without a null check.
        new LoadDoctorsTask(callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    public void loadRecommendDoctors(@NonNull DoctorInfoCallback callback) {
        new LoadRecommendDoctorsTask(callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * Posts the scan to the server and, if it is accepted, reloads the own-doctor list on the same
     * background thread before reporting.
     */
    public void scanDoctorEcard(@NonNull String doctorId, @NonNull CommonCallback callback) {
        new ScanDoctorEcardTask(doctorId, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }


    /**
     * Only the server is changed. The in-memory lists and the SQLite cache are untouched, so the
     * new doctor appears only after a later own-doctor load.
     */
    public void addDoctor(@NonNull String doctorId, @NonNull String realName, String description, @NonNull CommonCallback callback) {
        new AddDoctorTask(doctorId, realName, description, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }


    /**
     * Replaces the contents while keeping the same list object. No listener is involved.
     */
    private synchronized void refreshDoctorList(List<DoctorInfo> doctors) {
        mDoctorList.clear();
        mDoctorList.addAll(doctors);
    }

    private synchronized void refreshRecommendDoctorList(List<DoctorInfo> doctors) {
        mRecommendDoctorList.clear();
        mRecommendDoctorList.addAll(doctors);
    }

    /**
     * An entry with the same id is removed and the new one is appended, so an updated doctor moves
     * to the end. For example, adding a new B to [A, B, C] gives [A, C, B]. The change is not
     * written to SQLite.
     */
    private synchronized void addMyDoctor(DoctorInfo doctor) {
        // 先查找是否有旧数据，如有，先移除
        DoctorInfo oldDoctor = getMyDoctor(doctor.getId());
        if (oldDoctor != null) {
            mMyDoctorList.remove(oldDoctor);
        }

        mMyDoctorList.add(doctor);
        // Passing the internal list itself is safe only because refreshMyDoctorList skips its
        // clear and copy when the argument is that same list. The call is there to notify
        // listeners.
        refreshMyDoctorList(mMyDoctorList);
    }

    /**
     * The same replace-by-id logic as addMyDoctor, but no listener is notified and nothing is
     * cached.
     */
    private synchronized void addRecommendDoctor(DoctorInfo doctor) {
        // 先查找是否有旧数据，如有，先移除
        DoctorInfo oldDoctor = getRecommendDoctor(doctor.getId());
        if (oldDoctor != null) {
            mRecommendDoctorList.remove(oldDoctor);
        }

        mRecommendDoctorList.add(doctor);
    }

    private synchronized void refreshMyDoctorList(List<DoctorInfo> doctors) {
        // Identity check: if the argument were mMyDoctorList itself, clear() would empty the
        // source before addAll, leaving the list empty.
        if (doctors != mMyDoctorList) {
            mMyDoctorList.clear();
            mMyDoctorList.addAll(doctors);
        }

        // Listeners get the argument list. When called from addMyDoctor, that is the live internal
        // list. This runs while the manager lock is held, on the thread that called in: the
        // main thread from onPostExecute.
        for (OnDoctorListRefreshedListener listener : mOnDoctorListRefreshedListeners) {
            listener.onDoctorListRefreshed(doctors);
        }
    }

    private void initCaches() {
        // MODE_PRIVATE keeps the database file in the app's own storage.
        mDatabase = AirApplication.getInstance().getApplicationContext().openOrCreateDatabase(DB_DOCTORS, Context.MODE_PRIVATE, null);
        // Column order matters: saveMyDoctorsToCaches binds nine positional values in exactly this
        // order, and getMydoctosFromCaches reads columns by these names, including "goot_at".
        // Changing the schema means changing both methods.
        mDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MY_DOCTORS + " (id TEXT KEY,name TEXT,hospital TEXT,department TEXT,position TEXT,sex INTEGER,goot_at TEXT,avatar TEXT,is_authenticate INTEGER)");
    }

    /**
     * Builds a DoctorInfo from every row and marks each one as the user's own doctor. Only the
     * nine stored columns are restored, so fields such as introduce and clinic hours stay unset
     * until a network load. An empty table gives an empty list.
     */
    private synchronized List<DoctorInfo> getMydoctosFromCaches() {
        List<DoctorInfo> doctors = new ArrayList<>();
        Cursor cursor = mDatabase.rawQuery("SELECT * FROM " + TABLE_MY_DOCTORS, null);

        while (cursor.moveToNext()) {
            DoctorInfo doctor = new DoctorInfo(cursor.getString(cursor.getColumnIndex("id")));
            doctor.setName(cursor.getString(cursor.getColumnIndex("name")));
            doctor.setHospital(cursor.getString(cursor.getColumnIndex("hospital")));
            doctor.setDepartment(cursor.getString(cursor.getColumnIndex("department")));
            doctor.setPosition(cursor.getString(cursor.getColumnIndex("position")));
            doctor.setSex(cursor.getInt(cursor.getColumnIndex("sex")));
            // The reader uses the table's column name "goot_at", not the JSON key good_at.
            doctor.setGood_at(cursor.getString(cursor.getColumnIndex("goot_at")));
            doctor.setAvatar(cursor.getString(cursor.getColumnIndex("avatar")));
            doctor.setIs_authenticate(cursor.getInt(cursor.getColumnIndex("is_authenticate")));
            doctor.setIsMyDoctor(true);
            doctors.add(doctor);
        }

        cursor.close();

        return doctors;
    }

    /**
     * Issues one REPLACE statement per doctor with bound arguments. sex and is_authenticate are
     * passed as strings; SQLite stores numeric text in INTEGER-declared columns as integers, so
     * getInt reads them back. An empty list writes nothing.
     */
    private synchronized void saveMyDoctorsToCaches(List<DoctorInfo> doctors) {
        for (int i = 0; i < doctors.size(); i++) {
            DoctorInfo doctor = doctors.get(i);

            // 使用绑定参数，null值按SQL的NULL写入
            String sql = "REPLACE INTO " + TABLE_MY_DOCTORS + " VALUES(?,?,?,?,?,?,?,?,?)";
            Object[] args = new Object[]{doctor.getId(), doctor.getName(), doctor.getHospital(),
                    doctor.getDepartment(), doctor.getPosition(), String.valueOf(doctor.getSex()),
                    doctor.getGood_at(), doctor.getAvatar(), String.valueOf(doctor.getIs_authenticate())};

            mDatabase.execSQL(sql, args);
        }
    }

    private synchronized void clearMyDoctorCaches() {
        // Removes every row. It is called before a fresh save, so the table mirrors the last
        // successful server list.
        mDatabase.execSQL("DELETE FROM " + TABLE_MY_DOCTORS);
    }


    /**
     * mDoctors is set only when the server returns state "0" and is read in onPostExecute.
     * ScanDoctorEcardTask also reads it after calling doInBackground directly.
     */
    private class LoadMyDoctorTask extends AsyncTask<String, Void, String> {
        private List<DoctorInfo> mDoctors;
        private CommonCallback mCallback;

        public LoadMyDoctorTask() {

        }

        public LoadMyDoctorTask(CommonCallback callback) {
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL + "/Home/User/my_doctor";
            RequestBody body = null;
            Request request = new Request.Builder().url(url).post(body).build();
            String state = null;
            try {
                Response response = getClient().newCall(request).execute();
                // A non-200 response leaves state null, which reaches the callback as
                // onError(null).
                if (response.code() == 200) {
                    String result = response.body().string();

                    JSONObject js = new JSONObject(result);
                    state = js.getString("state");
                    if ("0".equals(state)) {
                        JSONArray ja_doctor = js.getJSONArray("doctor_list");
                        mDoctors = new ArrayList<>();
                        for (int i = 0; i < ja_doctor.length(); i++) {
                            JSONObject js_doctor_obj = ja_doctor.getJSONObject(i);
                            // Each list entry carries the doctor as a JSON string under "detail",
                            // which is parsed a second time here.
                            SupportJSONObject js_doctor = new SupportJSONObject(js_doctor_obj.getString("detail"));
                            DoctorInfo doctor = new DoctorInfo(js_doctor.getString("id"));
                            doctor.setName(js_doctor.getString("name"));
                            doctor.setHospital(js_doctor.getString("hospital"));
                            doctor.setDepartment(js_doctor.getString("department"));
                            doctor.setPosition(js_doctor.getString("position"));
                            doctor.setSex(js_doctor.getInt("sex"));
                            doctor.setGood_at(js_doctor.getString("good_at"));
                            doctor.setIs_authenticate(js_doctor.getInt("is_authenticate"));
                            doctor.setIsMyDoctor(true);

                            // "img" is itself a JSON string whose "url" key becomes the avatar. An
                            // empty or null value clears the avatar instead of being parsed.
                            String str = js_doctor.getString("img");
                            if (!"".equals(str) && str != null) {
                                doctor.setAvatar(new SupportJSONObject(str).getString("url"));
                            } else {
                                doctor.setAvatar(null);
                            }

                            doctor.setIntroduce(js_doctor.getString("introduce"));
                            doctor.setClinicHours(js_doctor.getString("clinichours"));
                            mDoctors.add(doctor);
                        }

                        // The cache is replaced only after the whole array has parsed. A parse
                        // error on any entry jumps to the catch blocks and returns null, leaving
                        // both the old cache and the old memory list unchanged.
                        clearMyDoctorCaches();
                        saveMyDoctorsToCaches(mDoctors);
                    }
                }
                // Returns the server's state even when it is not "0", so the callback's onError
                // sees the actual code.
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
            // Runs on the main thread; the refresh replaces the list and notifies listeners before
            // the callback runs.
            if ("0".equals(state)) {
                refreshMyDoctorList(mDoctors);
                if (mCallback != null)
                    mCallback.onSuccess();
            } else if (mCallback != null) {
                mCallback.onError(state);
            }
        }
    }

    private class LoadDoctorsTask extends AsyncTask<String, Void, String> {
        /**
         * Starts empty, so a successful response with an empty array still clears mDoctorList and
         * gives the callback an empty list.
         */
        private List<DoctorInfo> doctors = new ArrayList<>();
        private DoctorInfoCallback mCallback;

        public LoadDoctorsTask(DoctorInfoCallback callback) {
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL + "/Home/User/get_doctor_list";
            RequestBody body = null;
            Request request = new Request.Builder().url(url).post(body).build();
            String state = null;
            try {
                Response response = getClient().newCall(request).execute();
                if (response.code() == 200) {
                    String result = response.body().string();

                    JSONObject js = new JSONObject(result);
                    state = js.getString("state");
                    if ("0".equals(state)) {
                        // This endpoint's array key is "doctorlist". Each element is read as a
                        // string and parsed into an object. Entries without an "id" are skipped:
                        // three entries with one lacking an id give two doctors.
                        JSONArray ja_doctor = js.getJSONArray("doctorlist");
                        for (int i = 0; i < ja_doctor.length(); i++) {
                            SupportJSONObject js_doctor = new SupportJSONObject(ja_doctor.getString(i));
                            if (js_doctor.has("id")) {
                                DoctorInfo doctor = new DoctorInfo(js_doctor.getString("id"));
                                doctor.setAvatar(js_doctor.getString("img"));
                                doctor.setName(js_doctor.getString("name"));
                                doctor.setGood_at(js_doctor.getString("good_at"));
                                doctor.setPosition(js_doctor.getString("position"));
                                doctor.setDepartment(js_doctor.getString("department"));
                                doctor.setHospital(js_doctor.getString("hospital"));
                                doctor.setPhoneAdvisoryOpen(js_doctor.getInt("phone_advisory_open"));
                                doctor.setPhoneAdvisoryTime(js_doctor.getLong("phone_advisory_time"));
                                doctors.add(doctor);
                            }
                        }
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
            if ("0".equals(state)) {
                refreshDoctorList(doctors);
                // The callback gets the task's own list, while mDoctorList holds a separate copy
                // of the same entries.
                mCallback.callback(doctors);
            } else {
                // onFailed receives the server state, or null after a non-200 response or an
                // exception.
                mCallback.onFailed(state);
            }
        }
    }

    private class LoadRecommendDoctorsTask extends AsyncTask<String, Void, String> {
        private List<DoctorInfo> doctors = new ArrayList<>();
        private DoctorInfoCallback mCallback;

        public LoadRecommendDoctorsTask(DoctorInfoCallback callback) {
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL + "/Home/User/getRecommendDoctors";
            RequestBody body = null;
            Request request = new Request.Builder().url(url).post(body).build();
            String state = null;
            try {
                Response response = getClient().newCall(request).execute();
                if (response.code() == 200) {
                    String result = response.body().string();

                    // The top-level response is parsed with SupportJSONObject here, rather than
                    // the plain JSONObject the other list loads use.
                    SupportJSONObject js = new SupportJSONObject(result);
                    state = js.getString("state");
                    if ("0".equals(state)) {
                        JSONArray ja_doctor = js.getJSONArray("doctorlist");
                        for (int i = 0; i < ja_doctor.length(); i++) {
                            SupportJSONObject js_doctor = new SupportJSONObject(ja_doctor.getString(i));
                            // As in LoadDoctorsTask, only entries with an id are kept. Each
                            // recommended doctor carries the full phone-advisory settings and
                            // contact fields.
                            if (js_doctor.has("id")) {
                                DoctorInfo doctor = new DoctorInfo(js_doctor.getString("id"));
                                doctor.setAvatar(js_doctor.getString("img"));
                                doctor.setName(js_doctor.getString("name"));
                                doctor.setHospital(js_doctor.getString("hospital"));
                                doctor.setDepartment(js_doctor.getString("department"));
                                doctor.setPosition(js_doctor.getString("position"));
                                doctor.setGood_at(js_doctor.getString("good_at"));
                                doctor.setSex(js_doctor.getInt("sex"));
                                doctor.setPhone(js_doctor.getString("phone"));
                                doctor.setClinicHours(js_doctor.getString("clinichours"));

                                doctor.setPhoneAdvisoryRepeat(js_doctor.getInt("phone_advisory_repeat"));
                                doctor.setPhoneAdvisoryOpen(js_doctor.getInt("phone_advisory_open"));
                                doctor.setPhoneAdvisoryPrice(js_doctor.getInt("phone_advisory_price"));
                                doctor.setPhoneAdvisoryTime(js_doctor.getLong("phone_advisory_time"));
                                doctor.setPhoneAdvisoryTimeStart(js_doctor.getLong("phone_advisory_time_start"));
                                doctor.setPhoneAdvisorytimeEnd(js_doctor.getLong("phone_advisory_time_end"));
                                doctor.setIntroduce(js_doctor.getString("introduce"));

                                doctors.add(doctor);
                            }
                        }

                        state = "0";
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
                // The recommended list is replaced only on success; on failure the previous
                // recommendations stay in memory.
                refreshRecommendDoctorList(doctors);
                mCallback.callback(doctors);
            } else {
                mCallback.onFailed(result);
            }
        }
    }

    /**
     * Scans a doctor's e-card on the server and then refreshes the user's own-doctor list using
     * the same parsing as LoadMyDoctorTask.
     */
    private class ScanDoctorEcardTask extends AsyncTask<String, Void, String> {
        private List<DoctorInfo> doctors;
        private CommonCallback mCallback;
        private String doctorId;

        public ScanDoctorEcardTask(String id, CommonCallback callback) {
            doctorId = id;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL + "/Home/Index/del_erweima";
            // Sends the form fields type=1 and id set to the scanned doctor's id.
            RequestBody body = new FormEncodingBuilder().add("type", "1").add("id", doctorId).build();
            Request request = new Request.Builder().post(body).url(url).build();
            String result = null;
            String state = null;
            try {
                Response response = getClient().newCall(request).execute();
                if (response.code() == 200) {
                    result = response.body().string();

                    SupportJSONObject js = new SupportJSONObject(result);
                    state = js.getString("state");
                    if ("0".equals(state)) {
                        // The inner task's doInBackground is called directly on this background
                        // thread, so the reload and its SQLite rewrite finish before this task
                        // returns. Its onPostExecute never runs, so this task applies the list
                        // itself.
                        LoadMyDoctorTask task = new LoadMyDoctorTask();
                        task.doInBackground();
                        // This stays null if the reload failed or returned a non-"0" state.
                        doctors = task.mDoctors;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The scan's own state decides the outcome, so a failed reload still reports success,
            // just without refreshing the list.
            return state;
        }

        @Override
        public void onPostExecute(String result) {
            if ("0".equals(result)) {
                // Skipped when the reload produced no list, which leaves the current own-doctor
                // list as it was.
                if (doctors != null) {
                    refreshMyDoctorList(doctors);
                }
                mCallback.onSuccess();
            } else {
                mCallback.onError(result);
            }
        }

    }

    /**
     * Loads one doctor's full profile and files it under the own or recommended list according to
     * the server's relationship flag.
     */
    private class LoadDoctorDetailsTask extends AsyncTask<String, Void, String> {
        private List<DoctorInfo> doctors;
        private DoctorInfoCallback mCallback;
        private String doctorId;

        public LoadDoctorDetailsTask(String id, DoctorInfoCallback callback) {
            doctorId = id;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL + "/Home/User/get_doctor";
            // The doctor's id is sent as the form field doctor_id.
            RequestBody body = new FormEncodingBuilder().add("doctor_id", doctorId).build();
            Request request = new Request.Builder().post(body).url(url).build();
            String result = null;
            try {
                Response response = getClient().newCall(request).execute();
                if (response.code() == 200) {
                    result = response.body().string();

                    JSONObject js = new SupportJSONObject(result);
                    String state = js.getString("state");
                    if ("0".equals(state)) {
                        // The doctor arrives as a JSON string under "doctor" and is parsed
                        // separately. The relationship flag is read from the top level of the
                        // response.
                        JSONObject js_doctor = new SupportJSONObject(js.getString("doctor"));
                        DoctorInfo doctor = new DoctorInfo(js_doctor.getString("id"));
                        doctor.setName(js_doctor.getString("name"));
                        doctor.setGood_at(js_doctor.getString("good_at"));
                        doctor.setPosition(js_doctor.getString("position"));
                        doctor.setDepartment(js_doctor.getString("department"));
                        doctor.setHospital(js_doctor.getString("hospital"));
                        doctor.setClinicHours(js_doctor.getString("clinichours"));
                        doctor.setIntroduce(js_doctor.getString("introduce"));

                        doctor.setPhoneAdvisoryRepeat(js_doctor.getInt("phone_advisory_repeat"));
                        doctor.setPhoneAdvisoryOpen(js_doctor.getInt("phone_advisory_open"));
                        doctor.setPhoneAdvisoryPrice(js_doctor.getInt("phone_advisory_price"));
                        doctor.setPhoneAdvisoryTime(js_doctor.getInt("phone_advisory_time"));
                        doctor.setPhoneAdvisoryTimeStart(js_doctor.getInt("phone_advisory_time_start"));
                        doctor.setPhoneAdvisorytimeEnd(js_doctor.getInt("phone_advisory_time_end"));

                        // The server's is_relationship value decides which list onPostExecute adds
                        // the doctor to.
                        doctor.setIsMyDoctor(js.getBoolean("is_relationship"));
                        doctors = new ArrayList<>();
                        doctors.add(doctor);
                    }

                    // This is returned only inside the 200 branch; any other status falls through
                    // to return null.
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
        public void onPostExecute(String result) {
            if ("0".equals(result)) {
                // The doctor is filed by the server's is_relationship flag. An existing
                // entry with the same id is replaced. This runs in onPostExecute, so
                // the my-doctor listeners fire on the main thread.
                DoctorInfo doctor = doctors.get(0);
                if (doctor.isMyDoctor()) {
                    addMyDoctor(doctor);
                } else {
                    addRecommendDoctor(doctor);
                }
                mCallback.callback(doctors);
            } else {
                mCallback.onFailed(result);
            }
        }
    }


    /**
     * Registers a doctor for the user on the server and reports only success or failure.
     */
    private class AddDoctorTask extends AsyncTask<String, Void, String> {
        private CommonCallback mCallback;
        private String doctorId;
        private String realName;
        private String description;

        public AddDoctorTask(String id, String realname, String desc, CommonCallback callback) {
            doctorId = id;
            realName = realname;
            description = desc;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL + "/Home/User/add_doctor";
            FormEncodingBuilder formBody = new FormEncodingBuilder();
            formBody.add("realname",realName).add("doctor_id",doctorId);
            // A null description is left out of the form entirely rather than sent as an empty
            // field.
            if(description != null) {
                formBody.add("description",description);
            }
            RequestBody body=formBody.build();
            Request request = new Request.Builder().url(url).post(body).build();

            String result = null;
            String state = null;
            try {
                // Uses the same client that getClient returns, fetched directly from
                // HttpClientManager.
                Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
                if (response.code() == 200) {
                    result = response.body().string();

                    SupportJSONObject js = new SupportJSONObject(result);
                    // A non-200 response or an exception leaves state null, which reaches the
                    // callback as onError(null).
                    state = js.getString("state");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return state;
        }

        @Override
        public void onPostExecute(String result) {
            if ("0".equals(result)) {
                mCallback.onSuccess();
            }else {
                mCallback.onError(result);
            }
        }
    }


    /**
     * callback receives the loaded doctors, a single-element list for detail loads. onFailed
     * receives the server's state string, or null when the request failed, the status was not 200,
     * or parsing threw.
     */
    public interface DoctorInfoCallback {
        void callback(List<DoctorInfo> doctors);

        void onFailed(String state);
    }


    /**
     * Called from refreshMyDoctorList after a successful own-doctor load or e-card scan, and when
     * a detail load adds a related doctor. It is not called by clearCaches.
     */
    public interface OnDoctorListRefreshedListener {
        void onDoctorListRefreshed(List<DoctorInfo> myDoctorList);
    }
}
