/*
 * Keeps the user's health record in the private "health_record" preferences file and syncs it with
 * the server through two AsyncTasks run on HttpClientManager.httpExecutor. Loading returns the
 * cached copy at once and delivers the server copy later through HealthRecordCallback, caching it
 * first when the server answers state "0". Submitting first asks the server whether a record
 * exists, then posts the fields to the create or edit endpoint, and on state "0" caches the
 * submitted object and calls back. Cache reads, writes and clearing are synchronized on the
 * manager instance, and each path that yields a record also pushes its name to CommonManager as
 * the real name.
 */
package com.sydenix.ubreath.patient.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.core.data.HealthRecordInfo;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class HealthRecordInfoManager {
    private static final String TAG = "HealthRecordInfoManager";
    private static HealthRecordInfoManager mManager;

    public static HealthRecordInfo mHealthRecordInfo = new HealthRecordInfo(null);

    //--------Public Methods------------------
    public static HealthRecordInfoManager getInstance(){
        // The first check returns an existing instance without locking; otherwise the lock on the
        // TAG string and the second check ensure only one instance is created when threads race
        // here.
        if(mManager != null){
            return mManager;
        }

        synchronized (TAG){
            if(mManager == null){
                mManager = new HealthRecordInfoManager();
            }
            return mManager;
        }
    }

    private HealthRecordInfoManager(){

    }

    private OkHttpClient getClient() {
        return HttpClientManager.getInstance().getClient();
    }

    private OkHttpClient getClientWithoutAutoLogin() {
        return HttpClientManager.getInstance().getClientWithoutAutoLogin();
    }

    /**
     * Clears every key in the file, so getHealthRecord returns null afterwards until a successful
     * load or submit writes the record again.
     */
    public synchronized void clearCaches(){
        Context context = AirApplication.getInstance();
        SharedPreferences prefs = context.getSharedPreferences(
                "health_record", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    public HealthRecordInfo getHealthRecord(){
       return getHealthRecordFromCatche();
    }

    /**
     * The returned value is the cached record, or null if nothing is cached; the fresh copy
     * arrives later through the callback, and by then it is already cached.
     */
    public HealthRecordInfo getHealthRecord(@NonNull HealthRecordCallback callback){
        new LoadHealthRecordTask(callback).executeOnExecutor(HttpClientManager.httpExecutor);
        return getHealthRecordFromCatche();
    }

    public void submitHealthRecord(@NonNull HealthRecordInfo recordInfo, @NonNull HealthRecordCallback callback){
        new SubmitHealthRecordTask(recordInfo, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * A record is rebuilt only when the "id" key is present; without it the result is null. Any
     * other missing key falls back to "" or 0, so a partly written file still yields a record. The
     * key names must match saveHealthRecordtoCache.
     */
    private synchronized HealthRecordInfo getHealthRecordFromCatche(){
        HealthRecordInfo recordInfo = null;
        Context context = AirApplication.getInstance();
        SharedPreferences prefs = context.getSharedPreferences(
                "health_record", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if(id != null) {
            recordInfo =  new HealthRecordInfo(id);
            recordInfo.setUser_id(prefs.getString("uid", ""));
            recordInfo.setName(prefs.getString("name", ""));
            recordInfo.setSex(prefs.getInt("sex", 0));
            recordInfo.setBirthday(prefs.getLong("birthday", 0));
            recordInfo.setHeight(prefs.getInt("height", 0));
            recordInfo.setWeight(prefs.getInt("weight", 0));
            recordInfo.setIllness(prefs.getString("illness", ""));
            recordInfo.setAllergy(prefs.getString("allergy", ""));
            recordInfo.setNote(prefs.getString("note", ""));

            String diagnosed = prefs.getString("diagnosed", "");
            String diagnosed_detail = prefs.getString("diagnosed_detail", "");
            recordInfo.setDiagnosed(diagnosed, diagnosed_detail);
            //side effect, default real name
            CommonManager.getInstance().setRealName(recordInfo.getName());
        }

        return recordInfo;
    }

    /**
     * All fields go through one editor and a synchronous commit. The birthday is stored under
     * "birthday", while the server JSON and form use "birth".
     */
    private synchronized void saveHealthRecordtoCache(HealthRecordInfo recordInfo){
        Context context = AirApplication.getInstance();
        SharedPreferences prefs = context.getSharedPreferences(
                "health_record", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("id",recordInfo.getId());
        editor.putString("uid", recordInfo.getUser_id());
        editor.putString("name", recordInfo.getName());
        editor.putInt("sex", recordInfo.getSex());
        editor.putLong("birthday", recordInfo.getBirthday());
        editor.putInt("height", recordInfo.getHeight());
        editor.putInt("weight", recordInfo.getWeight());
        editor.putString("illness", recordInfo.getIllness());
        editor.putString("allergy", recordInfo.getAllergy());
        editor.putString("note", recordInfo.getNote());
        editor.putString("diagnosed", recordInfo.getDiagnosed());
        editor.putString("diagnosed_detail", recordInfo.getDiagonosed_detail());
        editor.commit();
    }

    //--------inner class------------------
    //Interface
    public interface HealthRecordCallback{
        public void callback(HealthRecordInfo recordInfo);
        public void onFailed(String message);
    }

    /**
     * doInBackground returns the server's "state" string, or null on any failure, and
     * onPostExecute treats only "0" as success.
     */
    private class LoadHealthRecordTask extends AsyncTask<String, Void, String>{
        private HealthRecordCallback mCallback;
        private HealthRecordInfo mRecordInfo;

        public LoadHealthRecordTask(@NonNull HealthRecordCallback callback){
            super();
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL + "/Home/User/get_healthrecord";
            Request request = (new Request.Builder()).url(url).post(null).build();

            try {
                Response response = getClient().newCall(request).execute();
                String state;
                // A non-200 reply gives a null state, and the caller then gets onFailed(null). A
                // 200 reply with another state, for example "20000", is returned unchanged and
                // leaves mRecordInfo null, so onFailed receives that code.
                if(response.code() == 200) {
                    String result = response.body().string();
                    JSONObject js = new JSONObject(result);
                    state = js.getString("state");
                    if("0".equals(state) == true){
                        // The "healthrecord" value is read as a string and parsed again. Any
                        // missing key makes a getter throw JSONException, which ends in a null
                        // result.
                        String healthrecord = js.getString("healthrecord");
                        JSONObject js_record = new SupportJSONObject(healthrecord);
                        mRecordInfo = new HealthRecordInfo(js_record.getString("id"));
                        mRecordInfo.setUser_id(js_record.getString("user_id"));
                        mRecordInfo.setName(js_record.getString("name"));
                        mRecordInfo.setSex(js_record.getInt("sex"));
                        mRecordInfo.setBirthday(js_record.getLong("birth"));
                        mRecordInfo.setWeight(js_record.getInt("weight"));
                        mRecordInfo.setHeight(js_record.getInt("height"));
                        mRecordInfo.setIllness(js_record.getString("illness"));
                        mRecordInfo.setAllergy(js_record.getString("allergy"));
                        mRecordInfo.setNote(js_record.getString("note"));
                        mRecordInfo.setDiagnosed(js_record.getString("diagnosed"), js_record.getString("diagnosed_detail"));
                        //side effect, default real name
                        CommonManager.getInstance().setRealName(mRecordInfo.getName());
                    }
                }else{
                    state = null;
                }
                return state;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(String result) {
            // The record is saved before the callback runs, so the callback can already read it
            // back through getHealthRecord().
            if("0".equals(result) == true){
                saveHealthRecordtoCache(mRecordInfo);
                mCallback.callback(mRecordInfo);
            }else{
                mCallback.onFailed(result);
            }
        }
    }

    /**
     * Runs an existence check and then a create or an edit request, all on one executor thread.
     */
    private class SubmitHealthRecordTask extends AsyncTask<String, Void, String>{
        private HealthRecordCallback mCallback;
        private HealthRecordInfo mRecordInfo;

        public SubmitHealthRecordTask(@NonNull HealthRecordInfo recordInfo, @NonNull HealthRecordCallback callback){
            super();
            mRecordInfo = recordInfo;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // When the first check does not return 1, a second request is made for the
                // else-if. If that one returns -1, neither branch runs and the result is null.
                if(isRecordExist() == 1) {
                    return editHealthRecord();
                }else if(isRecordExist() == 0){
                     return createHealthRecord();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
        @Override
        public void onPostExecute(String result) {
            // On success the caller's own object is cached, not a copy fetched from the server, so
            // id and user_id stay whatever that object holds. Failure always reports a null
            // message, even when the server returned a state code.
            if("0".equals(result) == true){
                //side effect, default real name
                CommonManager.getInstance().setRealName(mRecordInfo.getName());
                saveHealthRecordtoCache(mRecordInfo);
                mCallback.callback(mRecordInfo);
            }else{
                mCallback.onFailed(null);
            }
        }

        //--------private methods------------------
        /**
         * @return -1: error
         *          0: health record doesn't exist
         *          1: health record exist
         * @throws IOException
         * @throws JSONException
         */
        private int isRecordExist() throws IOException, JSONException{
            // -1 stays for a non-200 reply or any state other than "20000" (no record) or "0"
            // (record exists).
            int ret = -1;

            String url = AirApplication.URL + "/Home/User/get_healthrecord";
            Request request = (new Request.Builder()).url(url).post(null).build();

            Response response = getClient().newCall(request).execute();
            if(response.code() == 200) {
                String result = response.body().string();
                JSONObject js = new JSONObject(result);
                String state = js.getString("state");
                if("20000".equals(state)){
                    ret = 0;
                }else if("0".equals(state)){
                    ret = 1;
                }
            }
            return ret;
        }

        /**
         * The form field names mirror the keys read when loading, including "birth" for the
         * birthday. id and user_id are not sent.
         */
        private RequestBody getHealthRecordBody(){
            RequestBody body = (new FormEncodingBuilder())
                    .add("name", mRecordInfo.getName())
                    .add("sex", Integer.toString(mRecordInfo.getSex()))
                    .add("birth", Long.toString(mRecordInfo.getBirthday()))
                    .add("height", Integer.toString(mRecordInfo.getHeight()))
                    .add("weight", Integer.toString(mRecordInfo.getWeight()))
                    .add("illness", mRecordInfo.getIllness())
                    .add("allergy", mRecordInfo.getAllergy())
                    .add("note", mRecordInfo.getNote())
                    .add("diagnosed", mRecordInfo.getDiagnosed())
                    .add("diagnosed_detail", mRecordInfo.getDiagonosed_detail())
                    .build();

            return body;
        }

        private String createHealthRecord() throws IOException, JSONException{
            String url = AirApplication.URL + "/Home/User/create_healthrecord";
            String state;

            RequestBody body = getHealthRecordBody();

            Request request = (new Request.Builder()).url(url).post(body).build();
            // Create and edit use the client without auto-login, while the existence check before
            // them uses getClient().
            Response response = getClientWithoutAutoLogin().newCall(request).execute();

            // A null state here makes onPostExecute call onFailed(null), and a JSON reply without
            // "state" throws to doInBackground, which also returns null.
            if(response.code() != 200){
                state = null;
            }else{
                String result = response.body().string();
                JSONObject js = new JSONObject(result);
                state = js.getString("state");
            }

            return state;
        }

        /**
         * Same flow as createHealthRecord, differing only in the endpoint path.
         */
        private String editHealthRecord() throws IOException, JSONException{
            String url = AirApplication.URL + "/Home/User/edit_healthrecord";
            String state;

            RequestBody body = getHealthRecordBody();

            Request request = (new Request.Builder()).url(url).post(body).build();
            Response response = getClientWithoutAutoLogin().newCall(request).execute();

            if(response.code() != 200){
                state = null;
            }else{
                String result = response.body().string();
                JSONObject js = new JSONObject(result);
                state = js.getString("state");
            }

            return state;
        }
    }
}
