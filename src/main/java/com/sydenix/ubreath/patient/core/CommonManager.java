/*
 * Fetches the user's home page from the server on HttpClientManager.httpExecutor and hands each
 * section to its manager: the last questionnaire, the latest desensitization record, the latest
 * PEF reading and the ACT score. It also keeps the user's real name in a field. That name comes
 * from the home page response, from setRealName, or lazily from the health record, and clearCaches
 * resets it. The caller's callback gets onSuccess when the server state is "0", and onError
 * otherwise with the server state or null.
 */
package com.sydenix.ubreath.patient.core;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.core.data.DesensitizationInfo;
import com.sydenix.ubreath.patient.core.data.HealthRecordInfo;
import com.sydenix.ubreath.patient.core.data.PEFReviewInfo;
import com.sydenix.ubreath.patient.core.data.QuestionnaireInfo;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于访问通用通用方法的Manager
 */
public class CommonManager {

    /**
     * Also used as the monitor for getInstance.
     */
    private static final String TAG = "CommonManager";

    /**
     * 自身的实例对象
     */
    private static CommonManager mManager;

    /**
     * 用于在获取到真正的名字的时候获取的真实名字
     */
    private String mRealName = null;

    /**
     * 构造方法
     */
    private CommonManager() {

    }

    /**
     * 单例
     * @return 单例对象
     */
    public static CommonManager getInstance() {
        if (mManager != null) {
            return mManager;
        }
        // The lock is taken only while no instance exists. The second check inside it stops two
        // threads that both saw null from each creating an instance.
        synchronized (TAG) {
            if (mManager != null) {
                return mManager;
            }
            mManager = new CommonManager();
            return mManager;
        }
    }

    /**
     * 设置真实名字
     * @param realName 真实名字
     */
    public void setRealName(String realName) {
        mRealName = realName;
    }

    /**
     * 获取真实名字
     * @return 真实名字
     */
    @Nullable
    public String getRealName() {
        // Lazy fill: when no name is cached (never set, or reset by clearCaches), it is taken from
        // the health record. If there is no health record either, the field stays null and the
        // next call tries again.
        if (mRealName == null) {
            HealthRecordInfo healthRecord = HealthRecordInfoManager.getInstance().getHealthRecord();
            if (healthRecord != null) {
                mRealName = healthRecord.getName();
            }
        }
        return mRealName;
    }

    /**
     * 加载主页
     * @param callback 加载完成后的回调
     */
    public void loadHomePage(@NonNull CommonCallback callback) {
        // Runs on the shared HTTP executor rather than AsyncTask's default serial one. The
        // callback is invoked from onPostExecute on the main thread.
        new LoadHomePageTask(callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * 清空缓存
     */
    public void clearCaches() {
        // Only the name is reset; data that loadHomePage handed to the other managers is left
        // alone.
        mRealName = null;
    }

    private class LoadHomePageTask extends AsyncTask<String, Void, String> {

        private CommonCallback mCallback;

        public LoadHomePageTask(CommonCallback callback) {
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL + "/Home/User/getUserHomePage";
            Request request = new Request.Builder().url(url).build();
            try {
                Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
                // A non-200 reply yields null, so the callback receives onError(null) rather than
                // a server state.
                if (response.code() != 200) {
                    return null;
                }
                String result = response.body().string();
                JSONObject js = new SupportJSONObject(result);
                String state = js.getString("state");
                // A non-"0" state is returned unchanged and reaches onError; nothing is parsed.
                if (! "0".equals(state)) {
                    return state;
                }
                // 解析最近一次问卷信息
                String questionnaireStr = js.getString("last_questionnaire");
                // Sections are parsed in order. An exception in a later section jumps to the catch
                // blocks and returns null, even though earlier sections were already stored in
                // their managers.
                if (questionnaireStr != null) {
                    JSONObject js_question = new SupportJSONObject(questionnaireStr);
                    QuestionnaireInfo questionnaire = new QuestionnaireInfo(js_question.getString("id"));
                    questionnaire.setName(js_question.getString("name"));
                    questionnaire.setCreateTime(js_question.getLong("create_time"));
                    questionnaire.setWriteTime(js_question.getLong("write_time"));
                    questionnaire.setScore(js_question.getInt("score"));
                    questionnaire.setUnread(true);
                    QuestionnaireInfoManager.getInstance().addQuestionnaire(questionnaire);
                }
                // 解析最近一条脱敏记录
                String desensitizationStr = js.getString("desensitization");
                if (desensitizationStr != null) {
                    JSONObject js_desensi = new SupportJSONObject(desensitizationStr);
                    DesensitizationInfo desensi = new DesensitizationInfo(js_desensi.getString("id"));
                    desensi.setInjectNumber(js_desensi.getInt("inject_num"));
                    desensi.setDose(js_desensi.getString("inject_dose"));
                    desensi.setNotice(js_desensi.getInt("is_remind") == 1);
                    desensi.setNote(js_desensi.getString("note"));
                    desensi.setTime(js_desensi.getLong("inject_time"));
                    DesensitizationInfoManager.getInstance().addDesensitization(desensi);
                }
                // 解析最近一条PEF记录
                String lastPEFStr = js.getString("last_pef");
                // The text "[]" marks an empty PEF entry and is skipped, since it cannot be parsed
                // as an object.
                if (null != lastPEFStr && ! "[]".equals(lastPEFStr)) {
                    JSONObject js_pef = new SupportJSONObject(lastPEFStr);
                    PEFReviewInfo.BriefPEFInfo pef;
                    pef = new PEFReviewInfo.BriefPEFInfo();
                    pef.setPef1(js_pef.getInt("pef1"));
                    pef.setPef2(js_pef.getInt("pef2"));
                    pef.setTime(js_pef.getLong("time"));
                    PEFInfoManager.getInstance().setLastPEF(pef);
                }
                // 解析最近一次ACT记录
                String actStr = js.getString("act");
                if (actStr != null) {
                    JSONObject js_act = new SupportJSONObject(actStr);
                    ACTManager.getInstance().setScore(js_act.getInt("score"));
                    ACTManager.getInstance().setType(js_act.getInt("type"));
                }
                // 解析个人信息
                String userInfoStr = js.getString("user_info");
                if (userInfoStr != null) {
                    JSONObject js_userinfo = new SupportJSONObject(userInfoStr);
                    // Written from the background thread. It replaces any name set earlier by
                    // setRealName or read from the health record.
                    mRealName = js_userinfo.getString("realname");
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
            // Both null (HTTP or parse failure) and any non-zero server state go to onError.
            if ("0".equals(result)) {
                mCallback.onSuccess();
            } else {
                mCallback.onError(result);
            }
        }

    }

}
