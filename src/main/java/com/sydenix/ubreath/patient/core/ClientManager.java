/*
 * Acts as the single facade the UI calls for patient-side data. Almost every public method
 * forwards to a per-domain manager singleton (doctors, groups, records, reminders, PEF, messages
 * and more). Hospitals, login, logout and the chat-account credentials are handled here directly.
 * Network work runs in AsyncTask subclasses: they post to the server with clients from
 * HttpClientManager, read a JSON reply whose "state" is "0" on success, and report through
 * CommonCallback on the main thread. The "login" SharedPreferences file is the shared state:
 * LoginTask writes islogin, phone and password, LoginHuanxinTask writes huanxin_id and
 * huanxin_password, and logout and clearCaches remove them again.
 */
package com.sydenix.ubreath.patient.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.easeui.domain.EaseUser;
import com.easemob.exceptions.EaseMobException;
import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.core.data.ArticleInfo;
import com.sydenix.ubreath.patient.core.data.CarouselInfo;
import com.sydenix.ubreath.patient.core.data.DescriptionInfo;
import com.sydenix.ubreath.patient.core.data.DesensitizationInfo;
import com.sydenix.ubreath.patient.core.data.DoctorInfo;
import com.sydenix.ubreath.patient.core.data.GroupInfo;
import com.sydenix.ubreath.patient.core.data.GroupNoticeInfo;
import com.sydenix.ubreath.patient.core.data.HealthRecordInfo;
import com.sydenix.ubreath.patient.core.data.HospitalInfo;
import com.sydenix.ubreath.patient.core.data.MedicineInfo;
import com.sydenix.ubreath.patient.core.data.MedicineRecordInfo;
import com.sydenix.ubreath.patient.core.data.MedicineUnitInfo;
import com.sydenix.ubreath.patient.core.data.PEFInfo;
import com.sydenix.ubreath.patient.core.data.PEFReviewInfo;
import com.sydenix.ubreath.patient.core.data.QuestionnaireInfo;
import com.sydenix.ubreath.patient.core.data.RemindInfo;
import com.sydenix.ubreath.patient.core.data.RemindMessageInfo;
import com.sydenix.ubreath.patient.core.data.SystemMessageInfo;
import com.sydenix.ubreath.patient.core.data.UserDetailsInfo;
import com.sydenix.ubreath.patient.util.UserNickandAvatarLoader;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientManager {
    /**
     * Serves both as the log tag and as the lock object in getIntance.
     */
    private static final String TAG = "ClientManager";
    /**
     * Created eagerly when the class loads; nothing in this class assigns null to it, so
     * getIntance returns this instance.
     */
    private static ClientManager mManager = new ClientManager();


    private OkHttpClient mClient;

    private ClientManager(){}

    /**
     * Authenticated client; the hospital list request and the chat-credential request go through
     * it.
     */
    private OkHttpClient getClient(){
        return HttpClientManager.getInstance().getClient();
    }

    /**
     * Used only by LoginTask and LogoutTask, whose requests open or end the session themselves.
     */
    private OkHttpClient getClientWithoutAutoLogin(){
        return HttpClientManager.getInstance().getClientWithoutAutoLogin();
    }

    /**
     * Hospital cache filled by LoadHosptalsTask through addHospital, which merges on id so each id
     * appears once. The synchronized methods here read and write it, and getHospitals hands out a
     * copy.
     */
    List<HospitalInfo> mHospitals = new ArrayList<>();
    /**
     * Chat-account credentials, mirrored in the login preferences under huanxin_id and
     * huanxin_password. They are null until read from preferences or fetched from the server, and
     * clearCaches resets them to null.
     */
    private String self_huanxin_id;
    private String self_huanxin_password;
    /**
     * Returns the shared instance. The null check, with a lock on TAG, would build one lazily, but
     * the eager initializer means the instance already exists.
     */
    public static ClientManager getIntance(){
        if(mManager == null) {
            synchronized (TAG){
                if(mManager == null) {
                    mManager = new ClientManager();
                }
            }
        }
        return mManager;
    }
    /**
     * Wipes every per-domain manager's cache and forgets the chat credentials in memory and in
     * preferences, so a new session starts with nothing left from the previous user. It leaves
     * islogin, phone and password alone; LogoutTask clears islogin and password itself right after
     * calling this.
     */
    public void clearCaches(){
        ArticleInfoManager.getInstance().clearCaches();
        CarouselInfoManager.getInstance().clearCaches();
        DiagnosedRecordInfoManager.getInstance().clearCaches();
        DoctorInfoManager.getInstance().clearCaches();
        EaseUserManager.getInstance().clearCaches();
        GroupInfoManager.getInstance().clearCaches();
        HealthRecordInfoManager.getInstance().clearCaches();
        MedicineRecordInfoManager.getInstance().clearCaches();
        RemindInfoManager.getInstance().clearCaches();
        UserDetailsManager.getInstance().clearCaches();
        SystemMessageInfoManager.getInstance().clearCaches();
        GroupNoticeInfoManager.getInstance().clearCaches();
        RemindMessageInfoManager.getInstance().clearCaches();
        QuestionnaireInfoManager.getInstance().clearCaches();
        PEFInfoManager.getInstance().clearCaches();
        DesensitizationInfoManager.getInstance().clearCaches();
        CommonManager.getInstance().clearCaches();
        ACTManager.getInstance().clearCaches();

        self_huanxin_id = null;
        self_huanxin_password = null;
        SharedPreferences sharedPreferences = AirApplication.getInstance().getSharedPreferences("login", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Passing null to putString removes the key, so getHuanxinId returns null afterwards and
        // LoginHuanxinTask's onPreExecute finds no stored credentials to reuse.
        editor.putString("huanxin_id", null);
        editor.putString("huanxin_password", null);
        // commit writes synchronously, so the keys are gone before clearCaches returns.
        editor.commit();
    }
    public void clearEaseUser(String huanxin_id){
        EaseUserManager.getInstance().clearEaseUser(huanxin_id);
    }

    //从服务器获取用户基本信息，环信id,头像url,昵称
    public EaseUser getEaseUser(String huanxin_id, EaseUserManager.EaseUserCallback callback) {
        return EaseUserManager.getInstance().getEaseUser(huanxin_id, callback);
    }

    /**
     * Unlike the callback overload, this one is synchronized on the ClientManager, so it
     * serializes with the hospital methods and the other synchronized getters here.
     */
    public synchronized EaseUser getEaseUser(String huanxin_id){
        return EaseUserManager.getInstance().getEaseUser(huanxin_id);
    }

    /**
     * Static entry that returns EaseUserManager's loader bound to the given context.
     */
    public static UserNickandAvatarLoader with(Context mContext){
        return EaseUserManager.getInstance().with(mContext);
    }



    

    /**
     * Returns a new list, so callers can iterate or change it while LoadHosptalsTask adds entries.
     * The HospitalInfo objects are shared, so a later merge in addHospital changes names and
     * provinces that callers already hold.
     */
    public synchronized List<HospitalInfo> getHospitals(){
        List<HospitalInfo> hospitals = new ArrayList<>();
        hospitals.addAll(mHospitals);
        return hospitals;
    }


    /**
     * Runs on HttpClientManager.httpExecutor, not the default AsyncTask executor. The callback
     * gets onSuccess only when the server state is "0".
     */
    public void loadHospitals(@NonNull CommonCallback callback){
        new LoadHosptalsTask(callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }
    /**
     * Fetches the hospital list and merges each entry into mHospitals on the background thread. It
     * returns the server's state string, or null on a network or parse failure, and onPostExecute
     * turns that into a callback.
     */
    private class LoadHosptalsTask extends AsyncTask<String, Void, String>{
        private CommonCallback mCallback;
        public LoadHosptalsTask(CommonCallback callback){
            mCallback = callback;
        }
        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL + "/Home/User/get_hospital_list";
            Request request = new Request.Builder().url(url).post(null).build();
            try{
                Response response = getClient().newCall(request).execute();
                // A non-200 status skips parsing and falls through to return null, which reaches
                // onError as a null message.
                if(response.code() == 200){
                    String result = response.body().string();
                    SupportJSONObject js = new SupportJSONObject(result);
                    String state = js.getString("state");
                    // Only state "0" fills the cache; any other state is still returned so the
                    // callback receives the server's code.
                    if("0".equals(state)){
                        JSONArray ja_hospital = js.getJSONArray("hospital");
                        for (int i = 0; i < ja_hospital.length(); i++) {
                            SupportJSONObject js_hosptial = new SupportJSONObject(ja_hospital.getString(i));
                            HospitalInfo hospital = new HospitalInfo(js_hosptial.getString("id"));
                            hospital.setName(js_hosptial.getString("name"));
                            hospital.setProvince(js_hosptial.getString("provinces"));
                            // addHospital merges by id, so a reload updates existing entries in
                            // place instead of duplicating them. Hospitals no longer sent by the
                            // server stay cached.
                            addHospital(hospital);
                        }
                    }
                    return state;
                }
            }catch (IOException e){
                e.printStackTrace();
                return null;
            } catch (JSONException e) {
                // A JSONException partway through the array returns null, yet the hospitals
                // already added before the bad entry stay cached.
                e.printStackTrace();
            }
            return null;
        }
        @Override
        public void  onPostExecute(String result){
            // Any result other than "0" goes to onError unchanged, whether it is a server state
            // code or null, so the callback must accept a null message.
            if("0".equals(result)){
                mCallback.onSuccess();
            }else{
                mCallback.onError(result);
            }
        }
    }

    /**
     * Linear scan by id that returns null when nothing matches. addHospital only stores entries
     * with non-null ids, so a null hospital_id simply matches nothing among those.
     */
    public synchronized HospitalInfo getHospitalById(String hospital_id){
        HospitalInfo info;
        for (int i = 0; i < mHospitals.size(); i++) {
            info = mHospitals.get(i);
            if(info.getId().equals(hospital_id)) {
                return info;
            }
        }
        return null;
    }
    /**
     * Ignores a null hospital or a null id. If an entry with the same id exists, that object is
     * kept and only its name and province are overwritten, so references handed out earlier see
     * the update. The nested getHospitalById call reenters the same monitor.
     */
    private synchronized void addHospital(HospitalInfo hospital){
        if(hospital != null && hospital.getId() != null){
            HospitalInfo oldHospitalInfo = getHospitalById(hospital.getId());
            if(oldHospitalInfo == null){
                mHospitals.add(hospital);
            }else{
                oldHospitalInfo.setName(hospital.getName());
                oldHospitalInfo.setProvince(hospital.getProvince());
            }
        }
    }




    /**
     * DoctorInfoManager owns the listener list; remove the same instance with
     * removeOnDoctorListRefreshedListener.
     */
    public void addOnDoctorListRefreshedListener(DoctorInfoManager.OnDoctorListRefreshedListener listener){
        DoctorInfoManager.getInstance().addOnDoctorListRefreshedListener(listener);
    }

    public void removeOnDoctorListRefreshedListener(DoctorInfoManager.OnDoctorListRefreshedListener listener){
        DoctorInfoManager.getInstance().removeOnDoctorListRefreshedListener(listener);
    }




    /**
     * Synchronous lookups answered by DoctorInfoManager; the load methods below are the
     * callback-based counterparts.
     */
    public List<DoctorInfo> getMyDoctors(){
        return DoctorInfoManager.getInstance().getMyDoctors();
    }
    public List<DoctorInfo> getDoctors(String hospitalName){
        return DoctorInfoManager.getInstance().getDoctors(hospitalName);
    }
    public List<DoctorInfo> getRecommendDoctors(String hospitalName){
        return DoctorInfoManager.getInstance().getRecommendDoctors(hospitalName);
    }

    public DoctorInfo getMyDoctor(String doctorId){
        return DoctorInfoManager.getInstance().getMyDoctor(doctorId);
    }

    public DoctorInfo getRecommendDoctor(String doctorId){
        return DoctorInfoManager.getInstance().getRecommendDoctor(doctorId);
    }

    public boolean isMyDoctor(String doctorId){
        return DoctorInfoManager.getInstance().isMyDoctor(doctorId);
    }

    /**
     * No-callback variant for callers that only rely on the refreshed-list listeners or later
     * reads.
     */
    public void loadMyDoctors(){
        DoctorInfoManager.getInstance().loadMyDoctors();
    }

    public void loadMyDoctors(@NonNull CommonCallback callback){
        DoctorInfoManager.getInstance().loadMyDoctors(callback);
    }

    //加载所有医生列表，
    public void loadDoctors(@NonNull DoctorInfoManager.DoctorInfoCallback callback){
        DoctorInfoManager.getInstance().loadDoctors(callback);
    }
    //加载推荐医生列表
    public void loadRecommendDoctors(@NonNull DoctorInfoManager.DoctorInfoCallback callback){
        DoctorInfoManager.getInstance().loadRecommendDoctors(callback);
    }

    //扫描医生Ecard, 从服务器加载推荐医生信息
    public void scanDoctorECard(@NonNull String doctorId, @NonNull CommonCallback callback){
        DoctorInfoManager.getInstance().scanDoctorEcard(doctorId, callback);
    }

    //签约或取消签约，并将结果通信服务器
    public void addDoctor(@NonNull final String doctorId, @NonNull final String realName, String description, @NonNull final CommonCallback callback){
        DoctorInfoManager.getInstance().addDoctor(doctorId, realName, description, callback);
    }



    //获取一个医生详细信息
    public void loadDoctorDetails(@NonNull String doctorId, @NonNull DoctorInfoManager.DoctorInfoCallback callback){
        DoctorInfoManager.getInstance().loadDoctorDetails(doctorId, callback);
    }



    /**
     * GroupInfoManager owns these listeners; add and remove with the same instance.
     */
    public void addOnMyGroupListRefreshedListener(GroupInfoManager.OnMyGroupListRefreshedListener listener){
        GroupInfoManager.getInstance().addOnMyGroupListRefreshedListener(listener);
    }
    public void removeOnMyGroupListRefreshedListener(GroupInfoManager.OnMyGroupListRefreshedListener listener){
        GroupInfoManager.getInstance().removeOnMyGroupListRefreshedListener(listener);
    }
    //本地获取医生对应的群组信息
    public List<GroupInfo> getMyGroupList(){
        return GroupInfoManager.getInstance().getMyGroupList();
    }
    public GroupInfo getMyGroup(String group_huanxin_id) {
        return GroupInfoManager.getInstance().getMyGroup(group_huanxin_id);
    }
    public GroupInfo getMyGroupById(String groupId){
        return GroupInfoManager.getInstance().getMyGroupById(groupId);
    }
    //从服务器总加载群组信息,需要将群组信息与当前服务器群进行同步
    public void loadMyGroupList(@NonNull CommonCallback callback){
        GroupInfoManager.getInstance().loadMyGroupList(callback);
    }


    //加入群组（扫描群二维码后调用）
    public void joinChatGroup(@NonNull String groupId, @NonNull CommonCallback callback) {
        GroupInfoManager.getInstance().joinChatGroup(groupId, callback);
    }

    //退出群组（在群组详情页选择退出后调用）
    public void exitChatGroup(@NonNull String groupId, @NonNull CommonCallback callback) {
        GroupInfoManager.getInstance().exitChatGroup(groupId, callback);
    }

    //获取群是否是免打扰群
    public boolean isSilenceGroup(@NonNull String huanxinId){
        return GroupInfoManager.getInstance().isSilenceGroup(huanxinId);
    }
    //设置群为免打扰群
    public void setGroupSilence(@NonNull String huanxinId, boolean silence){
        GroupInfoManager.getInstance().setGroupSilence(huanxinId, silence);
    }

    //获取推荐群组信息
    public synchronized List<GroupInfo> getRecommendGroups() {
        return GroupInfoManager.getInstance().getRecommendGroups();
    }
    public void loadRecommendGroups(@NonNull CommonCallback callback){
        GroupInfoManager.getInstance().loadRecommendGroups(callback);
    }
    //加载推荐群列表中群组的最大容量，需要多次访问，应该在UI完成后进行
    public void loadGroupCapacities(@NonNull List<GroupInfo> groups, @NonNull CommonCallback callback){
        GroupInfoManager.getInstance().loadGroupCapacities(groups, callback);
    }
    //加载一个特定的使用群码的群，同时加载该群的最大容量（如有）
    public void loadRecommendGroupById(@NonNull String groupId, @NonNull CommonCallback callback) {
        GroupInfoManager.getInstance().loadRecommendGroupById(groupId, callback);
    }
    //申请加群
    public void requestChatGroupAdd(@NonNull String groupId, @NonNull CommonCallback callback){
        GroupInfoManager.getInstance().requestChatGroupAdd(groupId, callback);
    }
    /**
     * Hospital-filtered variant, synchronized on the ClientManager like the unfiltered one.
     */
    public synchronized List<GroupInfo> getRecommendGroups(String hospital) {
        return GroupInfoManager.getInstance().getRecommendGroups(hospital);
    }
    public synchronized GroupInfo getRecommendGroupById(String groupId){
        return GroupInfoManager.getInstance().getRecommendGroupById(groupId);
    }

    //获取群组成员，只能用环信群id获取
    public void getGroupMembers(@NonNull String huanxin_id, @NonNull CommonCallback callback){
        GroupInfoManager.getInstance().getGroupMembers(huanxin_id, callback);
    }



    public void loadUserDetails(CommonCallback callback) {
        UserDetailsManager.getInstance().loadUserDetails(callback);
    }

    //提交用户图像到服务器,并更改本地缓存用户图像
    public void submitUserPotrait(@NonNull Bitmap bmp, @NonNull CommonCallback callback) {
        UserDetailsManager.getInstance().submitPortrait(bmp, callback);
    }

    public void submitNickName(@NonNull String nickName, @NonNull CommonCallback callback){
        UserDetailsManager.getInstance().submitNickName(nickName, callback);
    }

    public UserDetailsInfo getUserDetails(){
        return UserDetailsManager.getInstance().getUserDetails();
    }


    /**
     * Returns the cached id, or reads it from the login preferences. If the key is absent it
     * returns null and re-reads preferences on each later call, since a missing id is not
     * remembered.
     */
    public String getHuanxinId(){
        if(self_huanxin_id != null){
            return self_huanxin_id;
        }
        self_huanxin_id = AirApplication.getInstance().getSharedPreferences("login", Activity.MODE_PRIVATE).getString("huanxin_id", null);
        return self_huanxin_id;
    }
    /**
     * Starts LoginHuanxinTask on the shared HTTP executor. There is no callback, so the outcome
     * shows only in the log.
     */
    public void loginHuanxin(){
        new LoginHuanxinTask().executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * Logs into the chat service. onPreExecute tries stored credentials on the main thread and
     * sets canceled, so doInBackground skips the server. Otherwise doInBackground fetches
     * credentials from the server, saves them and logs in. LoginTask calls doInBackground
     * directly, without onPreExecute, so on that path canceled stays false and credentials are
     * always fetched.
     */
    private class LoginHuanxinTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Set only by onPreExecute after a stored-credential login was started; it is a skip flag,
         * not AsyncTask cancellation.
         */
        private boolean canceled = false;
        @Override
        public void onPreExecute(){
            SharedPreferences preferences = AirApplication.getInstance().getSharedPreferences("login", Activity.MODE_PRIVATE);
            // These reads overwrite the in-memory credentials with whatever preferences hold,
            // including null.
            self_huanxin_id = preferences.getString("huanxin_id", null);
            self_huanxin_password = preferences.getString("huanxin_password", null);
            boolean isLogin = preferences.getBoolean("islogin", false);
            // Stored credentials are used only while the app session is marked logged in;
            // otherwise the task falls through to the server request.
            if(isLogin) {
                if(self_huanxin_id != null && self_huanxin_password != null){
                    // EMChatManager.login works asynchronously; its result arrives in this
                    // callback and is only logged.
                    EMChatManager.getInstance().login(self_huanxin_id,self_huanxin_password,new EMCallBack() {//回调
                        @Override
                        public void onSuccess() {
                            Log.e(TAG, "login huanxin success");
                        }
                        @Override
                        public void onError(int i, String s) {
                            Log.e(TAG, "login huanxin error: " + s);
                        }
                        @Override
                        public void onProgress(int i, String s) {

                        }
                    });
                    // Set right after the login starts, not when it succeeds, so a failing
                    // stored-credential login still skips the server fetch.
                    canceled = true;
                }
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // true here means a chat login was started, not that it succeeded.
            if(canceled){
                return true;
            }
            String url = AirApplication.URL + "/Home/User/getHuanxin";
            Request request = new Request.Builder().url(url).post(null).build();
            try{
                Response response = getClient().newCall(request).execute();
                if(response.code() == 200) {
                    String result = response.body().string();
                    JSONObject js = new JSONObject(result);
                    String state = js.getString("state");
                    if ("0".equals(state)) {
                        // A missing username or password makes getString throw JSONException. It
                        // is caught below and yields false before preferences are touched.
                        self_huanxin_id = js.getString("username");
                        self_huanxin_password = js.getString("password");
                        // Credentials are saved before the chat login starts, so a later
                        // onPreExecute can reuse them even if this login fails.
                        SharedPreferences preferences = AirApplication.getInstance().getSharedPreferences("login", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("huanxin_id", self_huanxin_id);
                        editor.putString("huanxin_password", self_huanxin_password);
                        editor.commit();
                        if(self_huanxin_id != null && self_huanxin_password != null){
                            EMChatManager.getInstance().login(self_huanxin_id,self_huanxin_password,new EMCallBack() {//回调
                                @Override
                                public void onSuccess() {
                                }
                                @Override
                                public void onError(int i, String s) {
                                    Log.e(TAG, "login huanxin failed: " + s);
                                }
                                @Override
                                public void onProgress(int i, String s) {
                                }
                            });
                            // true again only means the chat login was started; LoginTask treats
                            // it as the whole login succeeding.
                            return true;
                        }else{
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
                return false;
            }catch (IOException e){
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        @Override
        public void  onPostExecute(Boolean result){
            if(!result){

            }
        }
    }



    public List<HealthRecordInfo.DiagnosisRecordInfo> getDiagnosisRecords(){
        return DiagnosedRecordInfoManager.getInstance().getDiagnosisRecords();
    }

    public HealthRecordInfo.DiagnosisRecordInfo getDiagnosisRecordById(String id){
        return DiagnosedRecordInfoManager.getInstance().getDiagnosisRecordById(id);
    }

    //如无立即返回的DiagnoseRecord,则从服务器加载一个
    public void loadDiagnosisRecords(@NonNull String id, @NonNull DiagnosedRecordInfoManager.DiagnosisRecordCallback callback) {
        // DiagnosedRecordInfoManager decides whether a cached record answers immediately or a
        // server load runs.
        DiagnosedRecordInfoManager.getInstance().loadDiagnosisRecords(id, callback);
    }

    public void submitDiagnosisRecords(@NonNull HealthRecordInfo.DiagnosisRecordInfo record, @NonNull List<String> newBitmaps ,@NonNull DiagnosedRecordInfoManager.DiagnosisRecordCallback callback) {
        DiagnosedRecordInfoManager.getInstance().submitDiagnosisRecords(record, newBitmaps, callback);
    }

    public void deleteDiagnosisRecord(@NonNull String recordId, @NonNull DiagnosedRecordInfoManager.DiagnosisRecordCallback callback) {
        DiagnosedRecordInfoManager.getInstance().deleteDiagnosisRecord(recordId, callback);
    }


    public HealthRecordInfo getHealthRecord(){
        return HealthRecordInfoManager.getInstance().getHealthRecord();
    }

    /**
     * Callback overload: it returns whatever HealthRecordInfoManager returns now and passes the
     * callback along for the asynchronous result.
     */
    public HealthRecordInfo getHealthRecord(@NonNull HealthRecordInfoManager.HealthRecordCallback callback){
        return HealthRecordInfoManager.getInstance().getHealthRecord(callback);
    }

    public void submitHealthRecord(@NonNull HealthRecordInfo recordInfo, @NonNull HealthRecordInfoManager.HealthRecordCallback callback){
        HealthRecordInfoManager.getInstance().submitHealthRecord(recordInfo, callback);
    }


    public List<ArticleInfo> getArticles(int type) {
        return ArticleInfoManager.getInstance().getArticles(type);
    }
    public List<ArticleInfo> getCollectionArticles(){
        return ArticleInfoManager.getInstance().getCollectionArticles();
    }
    public ArticleInfo getArticleById(String article_id){
        return ArticleInfoManager.getInstance().getArticleById(article_id);
    }

    /**
     * Paged load for one article type; the single-article overload below loads by id instead.
     */
    public void loadArticles(int article_type, int page, @NonNull ArticleInfoManager.ArticleCallback callback) {
        ArticleInfoManager.getInstance().loadArticles(article_type, page, callback);
    }

    public void loadArticles(@NonNull String articleId, @NonNull ArticleInfoManager.ArticleCallback callback) {
        ArticleInfoManager.getInstance().loadArticles(articleId, callback);
    }

    public void loadCollectionArticles(@NonNull ArticleInfoManager.ArticleCallback callback) {
        ArticleInfoManager.getInstance().loadCollectionArticles(callback);
    }

    public void addCollectionArticle(@NonNull String articleId, @NonNull ArticleInfoManager.ArticleCallback callback){
        ArticleInfoManager.getInstance().addCollectionArticle(articleId, callback);
    }

    public void cancelCollectionArticle(@NonNull String articleId, @NonNull ArticleInfoManager.ArticleCallback callback){
        ArticleInfoManager.getInstance().cancelCollectionArticle(articleId, callback);
    }

    //提交PEF表单，不用缓存
    public void submitPEFInfo(@NonNull PEFInfo pefInfo, @NonNull CommonCallback callback){
        PEFInfoManager.getInstance().submitPEF(pefInfo, callback);
    }

    //获取当天的峰值流速数据信息
    public void loadPEFInfoOfToday(@NonNull CommonCallback callback){
        PEFInfoManager.getInstance().loadTodayPEF(callback);
    }

    //加载最近一段时间峰值流速数据，用以显示七天内的峰值流速数据
    public void loadPEFWeekReview(@NonNull CommonCallback callback){
        PEFInfoManager.getInstance().loadPEFWeekReview(callback);
    }

    public void loadAsthmaPlanDesc(@NonNull CommonCallback callback){
        PEFInfoManager.getInstance().loadDescription(callback);
    }



    //获取当天峰值流速数据, 若历史数据存在但当前数据不存在时返回为空
    public PEFInfo getTodayPEF(){
        return PEFInfoManager.getInstance().getTodayPEF();
    }
    //获取最近峰值流速数据，包括七天内的峰值流速，其中选出最大值管理
    public PEFReviewInfo getPEFWeekReview(){
        return PEFInfoManager.getInstance().getPEFWeekReview();
    }
    public PEFReviewInfo getPEFMonthReview(){
        return PEFInfoManager.getInstance().getPEFMonthReview();
    }

    public List<DescriptionInfo> getAsthmaDesc(){
        return PEFInfoManager.getInstance().getDescriptions();
    }



    public List<RemindInfo> getRemindInfos(){
        return RemindInfoManager.getInstance().getRemindInfos();
    }
    public int getRemindsCount(){
        return RemindInfoManager.getInstance().getRemindsCount();
    }
    public List<RemindInfo> getUncompletedReminds(){
        return RemindInfoManager.getInstance().getUncompletedReminds();
    }
    public List<RemindInfo> getCompletedReminds(){
        return RemindInfoManager.getInstance().getCompletedReminds();
    }
    /**
     * Forwards to RemindInfoManager, which reports the server result through the callback.
     */
    public void clearRemindHistory(@NonNull CommonCallback callback){
        RemindInfoManager.getInstance().clearRemindHistory(callback);
    }
    public synchronized RemindInfo getRemindInfoById(String id){
        return RemindInfoManager.getInstance().getRemindInfoById(id);
    }

    public void loadRemindInfos(@NonNull CommonCallback callback){
        RemindInfoManager.getInstance().loadRemindInfos(callback);
    }
    public void submitRemindInfo(@NonNull RemindInfo remind, @NonNull CommonCallback callback){
        RemindInfoManager.getInstance().submitRemindInfo(remind, callback);
    }
    public void deleteRemindInfo(String id, @NonNull CommonCallback callback){
        RemindInfoManager.getInstance().deleteRemindInfo(id, callback);
    }
    /**
     * setAlarm works from what RemindInfoManager already holds, while loadAndSetAlarm first loads
     * reminders.
     */
    public void setAlarm(){
        RemindInfoManager.getInstance().setAlarm();
    }
    public void loadAndSetAlarm(){
        RemindInfoManager.getInstance().loadAndSetAlarm();
    }



    public List<MedicineRecordInfo> getMedicineRecords(){
        return MedicineRecordInfoManager.getInstance().getMedicineRecords();
    }
    public MedicineRecordInfo getMedicineRecordById(String id){
        return MedicineRecordInfoManager.getInstance().getMedicineRecordById(id);
    }
    public void submitMedicineRecordInfo(@NonNull MedicineRecordInfo recordInfo, @NonNull CommonCallback callback){
        MedicineRecordInfoManager.getInstance().submitMedicineRecordInfo(recordInfo, callback);
    }
    public void loadMedicineRecordInfo(@NonNull CommonCallback callback){
        MedicineRecordInfoManager.getInstance().loadMedicineRecordInfo(callback);
    }
    public void deleteMedicineRecordInfo(@NonNull String mc_id, @NonNull CommonCallback callback){
        MedicineRecordInfoManager.getInstance().deleteMedicineRecordInfo(mc_id, callback);
    }
    /**
     * Fills the medicine and unit lists that getMedicines and getMedicineUnits return.
     */
    public void loadMedicinesAndUnits(@NonNull CommonCallback callback){
        MedicineRecordInfoManager.getInstance().loadMedicinesAndUnits(callback);
    }

    public List<MedicineInfo> getMedicines(){
        return MedicineRecordInfoManager.getInstance().getMedicines();
    }
    public List<MedicineUnitInfo> getMedicineUnits(){
        return MedicineRecordInfoManager.getInstance().getMedicineUnits();
    }




    public void loadCarousels(@NonNull CommonCallback callback){
        CarouselInfoManager.getInstance().loadCarousels(callback);
    }

    /**
     * Synchronized on the ClientManager while forwarding, like the other synchronized getters
     * here.
     */
    public synchronized List<CarouselInfo> getCarousels(){
        return CarouselInfoManager.getInstance().getCarousels();
    }



    /**
     * The user id is the phone number LoginTask saved after a successful login; it is null before
     * any login, and logout leaves it in place.
     */
    public String getUserId(){
        SharedPreferences sharedPreferenceslogin =  AirApplication.getInstance( ).getSharedPreferences("login", Activity.MODE_PRIVATE);
        return sharedPreferenceslogin.getString("phone", null);
    }
    /**
     * Non-null while a login started through login() is running; onPostExecute resets it.
     */
    private LoginTask mLoginTask = null;
    /**
     * A second call while a login is in flight is dropped, and its callback never fires.
     * Auto-login paths create LoginTask directly and bypass this guard.
     */
    public synchronized void login(@NonNull String phone, @NonNull String password, @NonNull CommonCallback callback){
        if(mLoginTask == null){
            mLoginTask = new LoginTask(phone, password, callback);
            // execute uses AsyncTask's default executor, not HttpClientManager.httpExecutor.
            mLoginTask.execute();
        }
    }

    /**
     * Logs into the app server with phone and password and saves the session to preferences on
     * success. It then fetches and starts the chat login inline. It returns "0" only when both
     * steps get that far, the server's state code when the app login fails, "-1" for a non-200
     * status, and null on an exception or when the chat step fails.
     */
    private class LoginTask extends AsyncTask<String, Void, String> {
        private CommonCallback callback;
        private String phone;
        private String password;
        public LoginTask(String phone, String password, CommonCallback callback){
            this.phone = phone;
            this.password = password;
            this.callback = callback;
        }
        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL +  "/Home/User/login";
            RequestBody body = new FormEncodingBuilder().add("phone", phone).add("password", password).build();
            Request request = new Request.Builder().url(url).post(body).build();
            try{
                Response response = getClientWithoutAutoLogin().newCall(request).execute();
                if(response.code() != 200) {
                    return "-1";
                }else{
                    String result = response.body().string();
                    JSONObject jsonObject = new JSONObject(result);
                    String state = jsonObject.getString("state");
                    if("0".equals(state)){
                        // Saved before the chat step, so islogin stays true even when that step
                        // fails and the result becomes null; tryAutoLogin will later retry with
                        // these values.
                        SharedPreferences sp = AirApplication.getInstance().getSharedPreferences("login", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor edtor = sp.edit();
                        edtor.putBoolean("islogin", true);
                        edtor.putString("phone", phone);
                        edtor.putString("password", password);
                        edtor.commit();

                        // Calls doInBackground directly on this background thread and skips
                        // onPreExecute, so the server is always asked for chat credentials instead
                        // of reusing stored ones.
                        boolean loginHuanxinResult = (new LoginHuanxinTask()).doInBackground();
                        if(loginHuanxinResult) {
                            return "0";
                        }
                        // Clearing state makes a chat-step failure look like an exception: both
                        // return null to the callback.
                        state = null;
                    }
                    return state;
                }
            }catch (IOException e){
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
            // Reset before the callback runs, so the callback itself can start another login.
            mLoginTask = null;
            if("0".equals(result)) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }else{
                // State "10007" makes the client forget the stored password, mark the session
                // logged out and log out of chat, so the auto-login paths stop retrying. Other
                // failures keep the saved login.
                if("10007".equals(result)){
                    SharedPreferences sp = AirApplication.getInstance().getSharedPreferences("login", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("password");
                    editor.putBoolean("islogin", false);
                    editor.commit();
                    EMChatManager.getInstance().logout();
                }
                // The auto-login paths pass a null callback, so these null checks are needed.
                if(callback != null){
                    callback.onError(result);
                }
            }
        }
    }


    /**
     * Has no in-flight guard like login; each call starts its own LogoutTask on the default
     * executor.
     */
    public synchronized void logout(@NonNull CommonCallback callback){
        new LogoutTask(callback).execute();
    }

    /**
     * Tells the server to log out and clears local data only on state "0". Any other result leaves
     * caches, preferences and the chat session as they were and calls onError; this includes null
     * from an exception or a non-200 status.
     */
    private class LogoutTask extends AsyncTask<String, Void, String> {
        private CommonCallback mCallback;

        public LogoutTask(CommonCallback callback){
            mCallback = callback;
        }
        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL +  "/Home/User/logout";
            Request request = new Request.Builder().url(url).post(null).build();
            String state = null;
            try{
                Response response = getClientWithoutAutoLogin().newCall(request).execute();
                if(response.code() == 200) {
                    String result = response.body().string();
                    JSONObject jsonObject = new JSONObject(result);
                    state = jsonObject.getString("state");
                }
            }catch (IOException e){
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return state;
        }
        @Override
        public void onPostExecute(String result){
            if(!"0".equals(result)){
                mCallback.onError(result);
                return;
            }
            // Caches and chat credentials are cleared first, then islogin goes false, then chat
            // logs out. onSuccess runs last, so the callback sees the fully cleared state.
            clearCaches();
            SharedPreferences sp = AirApplication.getInstance().getSharedPreferences("login", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.remove("password");
            editor.putBoolean("islogin", false);
            editor.commit();

            EMChatManager.getInstance().logout();//注销环信

            mCallback.onSuccess();
        }
    }


    /**
     * Reads only the islogin flag, which LoginTask sets on success and which logout or state
     * "10007" clears.
     */
    public boolean isLogin(){
        SharedPreferences preferences = AirApplication.getInstance().getSharedPreferences("login", 8);
        boolean isLogin = preferences.getBoolean("islogin", false);
        return isLogin;
    }



    /**
     * Returns whether an auto-login was started; when it returns false the callback is never
     * called. With islogin set, it starts a chat login with the stored credentials, whose result
     * is ignored, plus a LoginTask that reports to the callback and fetches fresh chat
     * credentials. A missing phone or password is sent as an empty string.
     */
    public boolean tryAutoLogin(@NonNull CommonCallback callback){
        SharedPreferences sp =  AirApplication.getInstance( ).getSharedPreferences("login", 8);
        boolean isLogin = sp.getBoolean("islogin", false);
        if(isLogin){
            String phone = sp.getString("phone", "");
            String password = sp.getString("password", "");
            String huanxinId = sp.getString("huanxin_id", null);
            String huanxinPassword = sp.getString("huanxin_password",null);
            if(huanxinId != null && huanxinPassword != null){
                EMChatManager.getInstance().login(huanxinId ,huanxinPassword,new EMCallBack() {//回调
                    @Override
                    public void onSuccess() {

                    }
                    @Override
                    public void onError(int i, String s) {
                    }
                    @Override
                    public void onProgress(int i, String s) {

                    }
                });
            }
            // Created directly rather than through login(), so it can overlap a login started
            // there.
            new LoginTask(phone, password,callback).execute();
            return true;
        }else{
            return false;
        }
    }
    /**
     * Runs the login request synchronously on the calling thread, which therefore must not be the
     * main thread. With no callback and no onPostExecute, success still saves preferences, but the
     * "10007" cleanup never runs.
     */
    public void tryAutoLogin_bak(){
        SharedPreferences sp =  AirApplication.getInstance( ).getSharedPreferences("login", 8);
        boolean isLogin = sp.getBoolean("islogin", false);
        if(isLogin){
            String phone = sp.getString("phone", "");
            String password = sp.getString("password", "");
            new LoginTask(phone, password,  null).doInBackground();
        }
    }
    /**
     * Works like tryAutoLogin without a callback. After a successful stored-credential chat login,
     * it also pulls the group list from the server and loads all local conversations inside the
     * login callback.
     */
    public void tryAutoLiginMainThread_bak(){
        SharedPreferences sp =  AirApplication.getInstance( ).getSharedPreferences("login", 8);
        boolean isLogin = sp.getBoolean("islogin", false);
        if(isLogin){
            String phone = sp.getString("phone", "");
            String password = sp.getString("password", "");
            String huanxinId = sp.getString("huanxin_id", null);
            String huanxinPassword = sp.getString("huanxin_password",null);
            if(huanxinId != null && huanxinPassword != null){
                EMChatManager.getInstance().login(huanxinId ,huanxinPassword,new EMCallBack() {//回调
                    @Override
                    public void onSuccess() {
                        try {
                            EMGroupManager.getInstance().getGroupsFromServer();
                        } catch (EaseMobException e) {
                            e.printStackTrace();
                        }
                        EMChatManager.getInstance().loadAllConversations();
                    }
                    @Override
                    public void onError(int i, String s) {

                    }
                    @Override
                    public void onProgress(int i, String s) {

                    }
                });
            }
            new LoginTask(phone, password, null).execute();
        }
    }
    /**
     * Re-logs in with the saved phone and password and no callback, so the result shows only
     * through preferences, for example islogin cleared on "10007".
     */
    public void loginLastUser() {
        SharedPreferences sp = AirApplication.getInstance().getSharedPreferences("login", 8);
        boolean isLogin = sp.getBoolean("islogin", false);
        if (isLogin) {
            String phone = sp.getString("phone", "");
            String password = sp.getString("password", "");
            (new LoginTask(phone, password, null)).execute();
        }
    }



    /**
     * Forwards to RemindMessageInfoManager's init.
     */
    public void initRemindMessageManager(){
        RemindMessageInfoManager.getInstance().init();
    }



    public List<RemindMessageInfo> getRemindMessageInfos(){
        return RemindMessageInfoManager.getInstance().getRemindMessageInfos();
    }

    public RemindMessageInfo getRemindMessageInfo(@NonNull String groupId, String userId){
        return RemindMessageInfoManager.getInstance().getRemindMessageInfo(groupId, userId);
    }

    public int getRemindMessageCount(String groupId){
        return RemindMessageInfoManager.getInstance().getRemindMessageCount(groupId);
    }

    /**
     * The removal and unread setters only change RemindMessageInfoManager's state; nothing here
     * talks to the server.
     */
    public void removeRemindMessageInfo(RemindMessageInfo info){
        RemindMessageInfoManager.getInstance().removeRemindMessage(info);
    }

    public void removeRemindMessageByGroup(String groupId){
        RemindMessageInfoManager.getInstance().removeRemindMessageByGroup(groupId);
    }

    public void setRemindMessageUnread(RemindMessageInfo info, boolean unread){
        RemindMessageInfoManager.getInstance().setRemindMessageUnread(info, unread);
    }


    /**
     * Paged load of system messages into SystemMessageInfoManager, which the getters below then
     * read.
     */
    public void loadSystemMessage(int page, @NonNull CommonCallback callback) {
        SystemMessageInfoManager.getInstance().loadSystemMessages(page, callback);
    }
    public List<SystemMessageInfo> getSystemMessages(){
        return SystemMessageInfoManager.getInstance().getSystemMessages();
    }
    public SystemMessageInfo getSystemMessage(String systemMsgId){
        return SystemMessageInfoManager.getInstance().getSystemMessage(systemMsgId);
    }
    /**
     * Marks every system message at once; getUnreadSystemMessageCount reads that manager's count.
     */
    public void setAllSystemMessageUnread(boolean unread){
        SystemMessageInfoManager.getInstance().setAllSystemMessageUnread(unread);
    }
    public int getUnreadSystemMessageCount(){
        return SystemMessageInfoManager.getInstance().getUnreadSystemMessageCount();
    }
    public SystemMessageInfo getLastSystemMessage(){
        return SystemMessageInfoManager.getInstance().getLastSystemMessage();
    }


    public List<GroupNoticeInfo> getGroupNotices(){
        return GroupNoticeInfoManager.getInstance().getGroupNotices();
    }

    /**
     * Per-group overload; the no-argument form returns notices across groups.
     */
    public List<GroupNoticeInfo> getGroupNotices(String groupId){
        return GroupNoticeInfoManager.getInstance().getGroupNotices(groupId);
    }

    public GroupNoticeInfo getGroupNotice(String noticeId){
        return GroupNoticeInfoManager.getInstance().getGroupNotice(noticeId);
    }

    public GroupNoticeInfo getLastGroupNotice(String groupId){
        return GroupNoticeInfoManager.getInstance().getLastGroupNotice(groupId);
    }

    public GroupNoticeInfo getLastUnreadNotice(String groupId){
        return GroupNoticeInfoManager.getInstance().getLastUnreadNotice(groupId);
    }

    public int getUnreadNoticeCount(String groupId){
        return GroupNoticeInfoManager.getInstance().getUnreadNoticeCount(groupId);
    }

    /**
     * Sets the unread flag for all notices of one group, which the unread count and last-unread
     * lookups reflect.
     */
    public void setAllGroupNoticeUnread(String groupId, boolean unread){
        GroupNoticeInfoManager.getInstance().setAllNoticeUnread(groupId, unread);
    }

    /**
     * Loads one group's notices; the callback reports the outcome.
     */
    public void loadGroupNotices(@NonNull String groupId, @NonNull CommonCallback callback){
        GroupNoticeInfoManager.getInstance().loadGroupNotices(groupId, callback);
    }



    public List<DesensitizationInfo> getDesensitizations(){
        return DesensitizationInfoManager.getInstance().getDesensitizations();
    }
    /**
     * getRecentDesensitization and getLastDesensitization are separate lookups in
     * DesensitizationInfoManager, not aliases.
     */
    public DesensitizationInfo getRecentDesensitization(){
        return DesensitizationInfoManager.getInstance().getRecentDesensitization();
    }
    public DesensitizationInfo getLastDesensitization(){
        return DesensitizationInfoManager.getInstance().getLastDesensitization();
    }
    public DesensitizationInfo getDesensitization(String desentizationId){
        return DesensitizationInfoManager.getInstance().getDesensitization(desentizationId);
    }
    public DescriptionInfo getBeforeInjectionDesc(){
        return DesensitizationInfoManager.getInstance().getBeforeInjectionDesc();
    }
    public DescriptionInfo getAfterInjectionDesc(){
        return DesensitizationInfoManager.getInstance().getAfterInjectionDesc();
    }
    public List<DescriptionInfo> getDesensitzationDesc(){
        return DesensitizationInfoManager.getInstance().getDesensitizationDescs();
    }

    public void loadDesensitizations(@NonNull CommonCallback callback) {
        DesensitizationInfoManager.getInstance().loadDesensitizations(callback);
    }
    public void addOrEditDesensitization(@NonNull DesensitizationInfo desensitizationInfo, @NonNull CommonCallback callback){
        DesensitizationInfoManager.getInstance().addOrEditDesensitization(desensitizationInfo, callback);
    }
    public void deleteDesensitization(@NonNull DesensitizationInfo desensitization, @NonNull CommonCallback callback){
        DesensitizationInfoManager.getInstance().deleteDesensitization(desensitization, callback);
    }
    /**
     * Fills the before- and after-injection descriptions that the getters above return.
     */
    public void loadInjectionDesc(@NonNull CommonCallback callback){
        DesensitizationInfoManager.getInstance().loadInjectionDesc(callback);
    }
    public void loadDesensitizationDesc(@NonNull CommonCallback callback){
        DesensitizationInfoManager.getInstance().loadDesensitizationDesc(callback);
    }


    public void loadQuestionnaires(@NonNull CommonCallback callback){
        QuestionnaireInfoManager.getInstance().loadQuestionnaires(callback);
    }


    public QuestionnaireInfo getQuestionnaire(String questionnaireId){
        return QuestionnaireInfoManager.getInstance().getQuestionnaire(questionnaireId);
    }

    /**
     * The unread lookups read QuestionnaireInfoManager's flags, which setQuestionnairesUnread
     * changes for all questionnaires.
     */
    public QuestionnaireInfo getLastUnreadQuestionnaire(){
        return QuestionnaireInfoManager.getInstance().getLastUnreadQuestionnaire();
    }

    public int getUnreadQuestionnaireCount(){
        return QuestionnaireInfoManager.getInstance().getUnreadQuestionnaireCount();
    }

    public List<QuestionnaireInfo> getQuestionnaires(){
        return QuestionnaireInfoManager.getInstance().getQuestionnaires();
    }

    public void setQuestionnairesUnread(boolean unread){
        QuestionnaireInfoManager.getInstance().setQuestionnairesUnread(unread);
    }


    /**
     * getACTScore and getACTType read ACTManager's values synchronously.
     */
    public int getACTScore(){
        return ACTManager.getInstance().getScore();
    }

    public int getACTType(){
        return ACTManager.getInstance().getType();
    }

    /**
     * Sends type and score through ACTManager, which reports through the callback.
     */
    public void setACT(int type, int score, @NonNull CommonCallback callback){
        ACTManager.getInstance().setACT(type, score, callback);
    }

    /**
     * Despite the get prefix, this is the asynchronous load that answers through the callback.
     */
    public void getAct(@NonNull CommonCallback callback){
        ACTManager.getInstance().getACT(callback);
    }


    /**
     * Loads the home page data kept by CommonManager; getRealName reads from the same manager.
     */
    public void loadHomePage(@NonNull CommonCallback callback){
        CommonManager.getInstance().loadHomePage(callback);
    }

    public String getRealName(){
        return CommonManager.getInstance().getRealName();
    }

}
