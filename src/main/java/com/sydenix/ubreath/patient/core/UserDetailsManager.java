/*
 * Holds the signed-in user's name, phone and photo, fetching them from the server and keeping a
 * copy in SharedPreferences. Getters return the in-memory copy when one has been set, and
 * otherwise a copy rebuilt from preferences. Network work runs as tasks on the shared HTTP
 * executor: each task parses the server's "state" field in the background, then on the main thread
 * updates memory and preferences before calling the callback. A state of "0" means success; any
 * other value, or null after an HTTP or parse failure, goes to onError.
 */
package com.sydenix.ubreath.patient.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.core.data.UserDetailsInfo;
import com.sydenix.ubreath.patient.util.ImageViewLoader;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailsManager {

    private final static String TAG = "UserDetailsManager";
    private static final String SP_NAME = "user_details";

    private static UserDetailsManager mManager = null;

    /**
     * Creates the single instance on first use, checking twice so that two threads racing past the
     * first null check still build only one.
     */
    public static UserDetailsManager getInstance() {
        if (null != mManager) {
            return mManager;
        } else {
            synchronized (TAG) {
                if (null != mManager) {
                    return mManager;
                }
                mManager = new UserDetailsManager();
                return mManager;
            }
        }
    }

    /**
     * Set only by a successful detail load or nickname change and cleared by clearCaches; null
     * means nothing is held in memory yet.
     */
    private UserDetailsInfo mUserDetails;

    private UserDetailsManager() {

    }

    /**
     * commit writes synchronously, so the preferences are empty when this returns and later
     * getUserDetails calls build an empty record.
     */
    public synchronized void clearCaches() {
        SharedPreferences sp = AirApplication.getInstance()
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
        mUserDetails = null;
    }

    /**
     * When nothing is in memory, each call builds a new object from preferences without keeping
     * it, so changes to the returned object are lost. With an empty preference file the result has
     * name "" and null photo and phone.
     */
    public UserDetailsInfo getUserDetails() {
        return null == mUserDetails ? getmUserDetailsFromCache() : mUserDetails;
    }

    /**
     * Unlike the other two submit methods, this one accepts a null callback; the task checks for
     * null before calling it.
     */
    public void loadUserDetails(CommonCallback callback) {
        new GetUserDetailsTask(callback)
                .executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * Only uploads the image; the stored photo field is not changed, so a later loadUserDetails is
     * needed to see the new photo.
     */
    public void submitPortrait(@NonNull Bitmap bmp, @NonNull CommonCallback callback) {
        new SubmitUserPotraitTask(bmp, callback)
                .executeOnExecutor(HttpClientManager.httpExecutor);
    }

    public void submitNickName(@NonNull String nickName, @NonNull CommonCallback callback) {
        new SubmitUserNameTask(nickName, callback)
                .executeOnExecutor(HttpClientManager.httpExecutor);
    }

    private OkHttpClient getClient() {
        return HttpClientManager.getInstance().getClient();
    }

    private UserDetailsInfo getmUserDetailsFromCache() {
        SharedPreferences sp = AirApplication.getInstance()
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        UserDetailsInfo userDetails = new UserDetailsInfo();
        userDetails.setName(sp.getString("name", ""));
        userDetails.setPhoto(sp.getString("photo", null));
        userDetails.setPhone(sp.getString("phone", null));
        return userDetails;
    }

    /**
     * Writes all three keys in one synchronous commit; getmUserDetailsFromCache reads back the
     * same three keys.
     */
    private void saveUserDetailsToCache(UserDetailsInfo userDetails) {
        SharedPreferences sp = AirApplication.getInstance()
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("name", userDetails.getName());
        editor.putString("photo", userDetails.getPhoto());
        editor.putString("phone", userDetails.getPhone());
        editor.commit();
    }

    private class GetUserDetailsTask extends AsyncTask<String, Void, String> {

        /**
         * Filled in the background only when the state is "0"; onPostExecute reads it only for
         * that state, so it is never null when used.
         */
        private UserDetailsInfo userDetails;
        private CommonCallback mCallback;

        public GetUserDetailsTask(CommonCallback callback) {
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL + "/Home/User/get_mydetail";
            Request request = new Request.Builder()
                    .url(url)
                    .post(null)
                    .build();

            try {
                Response response = getClient().newCall(request).execute();
                if (response.code() != 200) {
                    return null;
                }
                String result = response.body().string();
                JSONObject js = new JSONObject(result);
                String string = js.getString("state");
                // If the name, phone or photo key is missing, a JSONException is thrown, the whole
                // result becomes null, and it reaches onError.
                if ("0".equals(string)) {
                    userDetails = new UserDetailsInfo();
                    userDetails.setName(js.getString("name"));
                    userDetails.setPhone(js.getString("phone"));
                    userDetails.setPhoto(js.getString("photo"));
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
            if ("0".equals(result)) {
                mUserDetails = userDetails;
                saveUserDetailsToCache(mUserDetails);
                if (null != mCallback) {
                    mCallback.onSuccess();
                }
            } else {
                if (null != mCallback) {
                    mCallback.onError(result);
                }
            }
        }
    }

    /**
     * Works in two steps: the server first returns an upload key and token, then the bitmap is
     * sent with them through ImageViewLoader.
     */
    private class SubmitUserPotraitTask extends AsyncTask<String, Void, String> {

        private Bitmap mBmp;
        private CommonCallback mCallback;

        public SubmitUserPotraitTask(Bitmap bmp, CommonCallback callback) {
            mBmp = bmp;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL + "/Home/User/update_myimg";
            // The form asks the server for a "qiniu_photo" token; the response must carry a
            // non-empty "qiniu_token" array.
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("qiniu_photo", "1")
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            try {
                Response response = getClient().newCall(request).execute();
                if (response.code() != 200) {
                    return null;
                }
                String result = response.body().string();
                SupportJSONObject js = new SupportJSONObject(result);
                String string = js.getString("state");
                // Any state other than "0" is reported as null, so onError receives null rather
                // than the server's state for this call.
                if (!"0".equalsIgnoreCase(string)) {
                    return null;
                }
                JSONArray ja_tokens = js.getJSONArray("qiniu_token");
                if (ja_tokens.length() == 0) {
                    return null;
                }
                // Only the first token entry is used; any extra entries are ignored.
                SupportJSONObject js_token = new SupportJSONObject(ja_tokens.getString(0));
                String key = js_token.getString("key");
                String token = js_token.getString("token");

                // The upload runs on this background thread and can throw InterruptedException,
                // which is caught below; the task returns "0" once this call returns.
                ImageViewLoader.uploadImage(mBmp, key, token);
                return string;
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
     * Posts the new nickname and, on state "0", updates the name in memory and in preferences
     * without reloading the other details.
     */
    private class SubmitUserNameTask extends AsyncTask<String, Void, String> {

        private String mName;
        private CommonCallback mCallback;

        public SubmitUserNameTask(String nickName, CommonCallback callback) {
            mName = nickName;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String url = AirApplication.URL + "/Home/User/update_mynickname";
            RequestBody requestBody = new FormEncodingBuilder()
                    .add("nickname", mName)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            try {
                Response response = getClient().newCall(request).execute();
                if (response.code() != 200) {
                    return null;
                }
                String result = response.body().string();
                JSONObject js = new JSONObject(result);
                // The server state is returned unchanged, so a state other than "0" reaches
                // onError as is.
                return js.getString("state");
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
                // 尚未从服务器加载过用户信息时，以缓存为基础
                if (null == mUserDetails) {
                    mUserDetails = getmUserDetailsFromCache();
                }
                // Only the name changes; phone and photo keep whatever the in-memory or cached
                // copy held.
                mUserDetails.setName(mName);
                saveUserDetailsToCache(mUserDetails);
                mCallback.onSuccess();
            } else {
                mCallback.onError(result);
            }
        }
    }

}
