/*
 * Lets the user change their password: the click handler checks the two entries, passes both
 * through CommonUtils.generatePassword, and posts the results as form fields to the
 * change_password endpoint on the application's shared OkHttpClient. OkHttp calls back on a
 * background thread, so every view update and preference write is posted with runOnUiThread. The
 * progress bar is shown just before the request is sent. On a response state of 0, the encoded new
 * password replaces the one stored in the "login" preferences and the activity closes. A failed
 * request or unparseable reply shows an alert, and in every path the progress bar is hidden again.
 */
package com.sydenix.ubreath.patient.actme;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.util.CommonUtils;
import com.sydenix.ubreath.patient.util.ScreenUtils;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.DeleteEditText;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingRevirsepassActivity extends Activity {
    private LinearLayout setting_revirsepas_sublay;
    private RelativeLayout setting_revirsepass_parentlay;
    private ProgressBar setting_revirsepass_progress;
    private TextView setting_revirsepass_cancel, setting_revirsepass_button;
    private InputMethodManager manager;
    private DeleteEditText det_old_password, det_new_password;
    /**
     * oldstr and newstr hold the raw entries; encodeOldStr and encodeNewStr hold what is sent, and
     * encodeNewStr is read again by the response callback when it rewrites the stored password.
     */
    private String oldstr,newstr,encodeOldStr, encodeNewStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_revirsepass);
        // Kept for hideKeyboard, which needs it to dismiss the soft input.
        manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        setting_revirsepass_parentlay = (RelativeLayout) findViewById(R.id.setting_revirsepass_parentlay);
        setting_revirsepass_cancel = (TextView) findViewById(R.id.setting_revirsepass_cancel);
        setting_revirsepass_progress = (ProgressBar) findViewById(R.id.setting_revirsepass_progress);
        setting_revirsepas_sublay = (LinearLayout) findViewById(R.id.setting_revirsepas_sublay);
        setting_revirsepass_button = (TextView) findViewById(R.id.setting_revirsepass_button);


        det_old_password = (DeleteEditText) findViewById(R.id.det_old_password);
        det_new_password = (DeleteEditText) findViewById(R.id.det_new_password);

        det_old_password.setHint("原密码");
        det_new_password.setHint("新密码（6-20位，数字或字母）");

        // Tapping the area around the fields dismisses the keyboard.
        setting_revirsepas_sublay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
        setting_revirsepass_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin,R.anim.backout);
            }
        });
        // Checks run in order: old entry empty, new entry empty, both identical, then the pattern
        // check, and a request is sent only when every check passes.
        setting_revirsepass_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //6-20英文或数字
                if (det_old_password.getText().toString().equals("")| det_old_password.getText().toString().equals(null)) {
                    new ScreenUtils().showAlert("请输入原密码", true, SettingRevirsepassActivity.this);
                    setting_revirsepass_progress.setVisibility(View.GONE);
                } else if (det_new_password.getText().toString().equals("") | det_new_password.getText().toString().equals(null)) {
                    new ScreenUtils().showAlert("请输入新密码", true, SettingRevirsepassActivity.this);
                    setting_revirsepass_progress.setVisibility(View.GONE);
                }else if (det_old_password.getText().toString().equals(det_new_password.getText().toString())) {
                    new ScreenUtils().showAlert("新密码与旧密码一致",true,SettingRevirsepassActivity.this);
                }else if (!checkPassword(det_new_password.getText().toString())) {
                    new ScreenUtils().showAlert("密码不少于六位数，且不能包含空格",true,getBaseContext());
                    setting_revirsepass_progress.setVisibility(View.GONE);
                }else {
                    oldstr = det_old_password.getText().toString();
                    newstr = det_new_password.getText().toString();
                    // Only these transformed values go into the request body; the raw entries are
                    // not sent.
                    encodeOldStr = CommonUtils.generatePassword(oldstr);
                    encodeNewStr = CommonUtils.generatePassword(newstr);
                    // Shown before the request is queued and hidden by each callback branch.
                    setting_revirsepass_progress.setVisibility(View.VISIBLE);
                    OkHttpClient c =((AirApplication) getApplication().getApplicationContext()).getclient();
                    String url = AirApplication.URL + "/Home/User/change_password";
                    RequestBody body = new FormEncodingBuilder()
                            .add("oldpassword", encodeOldStr)
                            .add("newpassword",encodeNewStr)
                            .build();
                    // enqueue returns at once; onFailure or onResponse runs later on an OkHttp
                    // worker thread.
                    c.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
                        // Stored on the callback object so the Runnable posted to the UI thread
                        // can read the parsed code.
                        int state;
                        @Override
                        public void onFailure(Request request, IOException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new ScreenUtils().showAlert("网络不给力",true,SettingRevirsepassActivity.this);
                                    setting_revirsepass_progress.setVisibility(View.GONE);
                                }
                            });
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {
                            try {
                                // A body that is not a JSON object with an integer "state" throws
                                // JSONException, which is handled below.
                                JSONObject js = new JSONObject(response.body().string());
                                state = js.getInt("state");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 0 is the success code; any other value is turned into a
                                        // message by StateCode.codemean.
                                        if(state == 0){
                                            new ScreenUtils().showAlert("密码修改成功",true,SettingRevirsepassActivity.this);
                                            //rewrite pwd
                                            SharedPreferences sp = AirApplication.getInstance().getSharedPreferences("login",MODE_PRIVATE);
                                            SharedPreferences.Editor editor = sp.edit();
                                            editor.putString("password", encodeNewStr);
                                            // commit writes the preference synchronously, before
                                            // finish closes the screen.
                                            editor.commit();

                                            finish();
                                            overridePendingTransition(R.anim.backin,R.anim.backout);
                                        }else {
                                            new ScreenUtils().showAlert(new StateCode().codemean(state),true,SettingRevirsepassActivity.this);
                                        }
                                        setting_revirsepass_progress.setVisibility(View.GONE);
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A parse error is routed into onFailure, so it shows the same
                                // network alert and hides the progress bar.
                                onFailure(response.request(), new IOException(e));
                            }
                        }
                    });
                }
            }
        });
    }
    private boolean checkPassword(String password){
        // String.matches must match the whole string, so any character outside the set, or a
        // length outside 6 to 20, returns false.
        return password.matches("[A-Za-z0-9]{6,20}");
    }
    /**
     * Makes the parent layout focusable and gives it focus, pulling focus off the edit fields,
     * then hides the soft input through the focused view's window token; if there is no focused
     * view or no token, nothing is hidden.
     */
    private void hideKeyboard(){
        setting_revirsepass_parentlay.setFocusable(true);
        setting_revirsepass_parentlay.setFocusableInTouchMode(true);
        setting_revirsepass_parentlay.requestFocus();
        if (getCurrentFocus() != null) {
            if(getCurrentFocus().getWindowToken() != null) {
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken
                        (), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
}
