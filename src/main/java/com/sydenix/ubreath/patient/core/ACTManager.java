/*
 * Keeps the user's current ACT score and type in memory and syncs them with the server through one
 * shared instance. getACT fetches the values with a GET request and setACT saves new ones with a
 * form POST; each runs as an AsyncTask on HttpClientManager.httpExecutor. A task updates the
 * cached mScore and mType only when the server's JSON replies with state "0". It then reports to
 * the CommonCallback from onPostExecute: onSuccess for state "0", otherwise onError with the state
 * string or null.
 */
package com.sydenix.ubreath.patient.core;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.sydenix.ubreath.patient.AirApplication;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;

public class ACTManager {
    private static final String TAG = "ACTManager";
    /**
     * The shared instance, created lazily by getInstance and then kept for the life of the
     * process.
     */
    private static ACTManager mManager;

    /**
     * mScore and mType hold the last values the server confirmed. They stay 0 until a fetch or
     * save succeeds, and clearCaches sets them back to 0.
     */
    private int mScore = 0;
    private int mType = 0;

    private ACTManager() {
    }

    public static ACTManager getInstance() {
        if (mManager != null) {
            return mManager;
        }
        // The check is repeated inside the lock so that two threads that both passed the first
        // check still create only one instance.
        synchronized (TAG) {
            if (mManager != null) {
                return mManager;
            } else {
                mManager = new ACTManager();
                return mManager;
            }
        }
    }

    public int getScore() {
        return mScore;
    }

    public int getType() {
        return mType;
    }

    public void setScore(int score) {
        mScore = score;
    }

    public void setType(int type) {
        mType = type;
    }

    /**
     * Returns at once. The callback fires later on the main thread, and the cache changes only if
     * the server accepts the values.
     */
    public void setACT(int type, int score, @NonNull CommonCallback callback) {
        new SetACTTask(type, score, callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    public void getACT(@NonNull CommonCallback callback) {
        new GetACTTask(callback).executeOnExecutor(HttpClientManager.httpExecutor);
    }

    /**
     * Resets only the local copy; nothing is sent to the server.
     */
    public void clearCaches() {
        mScore = 0;
        mType = 0;
    }

    private class GetACTTask extends AsyncTask<String, Void, String> {
        private CommonCallback mCallback;

        public GetACTTask(CommonCallback callback) {
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... f_url) {
            String url = AirApplication.URL + "/Home/User/getAct";

            Request request = new Request.Builder().url(url).build();

            try {
                Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
                // A non-200 status yields null, which onPostExecute passes on as onError(null).
                if (response.code() != 200) {
                    return null;
                }
                String result = response.body().string();
                SupportJSONObject js = new SupportJSONObject(result);
                String ret = js.getString("state");
                // Any state other than "0" is returned unchanged so the caller receives it in
                // onError.
                if ("0".equals(ret)) {
                    // The "act" field's string form is parsed again as its own object. For
                    // example, act {"score":20,"type":1} sets mScore to 20 and mType to 1.
                    SupportJSONObject js_act = new SupportJSONObject(js.getString("act"));
                    mScore = js_act.getInt("score");
                    mType = js_act.getInt("type");
                }
                return ret;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only after an exception, so any failure in the call or the parsing ends as
            // onError(null).
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            // Runs on the main thread, so callers can update the UI directly in the callback.
            if ("0".equals(result)) {
                mCallback.onSuccess();
            } else {
                mCallback.onError(result);
            }
        }
    }

    private class SetACTTask extends AsyncTask<String, Void, String> {
        private int type;
        private int score;
        private CommonCallback mCallback;

        public SetACTTask(int type, int score, CommonCallback callback) {
            this.type = type;
            this.score = score;
            mCallback = callback;
        }

        @Override
        protected String doInBackground(String... f_url) {
            String url = AirApplication.URL + "/Home/User/setAct";

            RequestBody body = new FormEncodingBuilder()
                    .add("type", String.valueOf(type))
                    .add("score", String.valueOf(score))
                    .build();

            Request request = new Request.Builder().url(url).post(body).build();
            try {

                Response response = HttpClientManager.getInstance().getClient().newCall(request).execute();
                if (response.code() != 200) {
                    return null;
                }
                String result = response.body().string();

                SupportJSONObject js = new SupportJSONObject(result);
                String ret = js.getString("state");
                // The cache is written only after the server confirms, so a failed save leaves the
                // previous values in place.
                if ("0".equals(ret)) {
                    mScore = score;
                    mType = type;
                }
                return ret;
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
}
