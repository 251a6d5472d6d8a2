/*
 * Lets the user set a new password as the second step of a recovery flow. The button handler
 * checks the typed password locally and encodes it with CommonUtils.generatePassword. It then
 * posts the password with the phone and code from the launching intent's extras to the reset
 * endpoint, using the application's shared OkHttp client. The response arrives on a background
 * thread, so the callback posts every alert and view change back with runOnUiThread. A response
 * state of 0 closes the screen, any other state is shown as StateCode text, and the progress bar
 * marks the request as busy.
 */
package com.sydenix.ubreath.patient.actuser;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.BaseActivity;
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

public class findpass2Activity extends BaseActivity {
    private TextView findpadd2_cancel;
    private RelativeLayout findpass2_lay;
    private LinearLayout findpadd2_hide_lay;
    private ProgressBar findpass2_progress;
    private DeleteEditText det_password;
    private TextView findpass2_button;
    /**
     * Raw password kept after validation; only the encoded form in encodePassStr is sent to the
     * server.
     */
    private String passstr;
    /**
     * Fetched once in onCreate and used by hideKeyboard to dismiss the soft keyboard.
     */
    private InputMethodManager manager;
    private String encodePassStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        setContentView(R.layout.activity_findpass2);
        findpadd2_cancel = (TextView) findViewById(R.id.findpadd2_cancel);
        findpass2_lay = (RelativeLayout) findViewById(R.id.findpass2_lay);
        findpadd2_hide_lay = (LinearLayout) findViewById(R.id.findpadd2_hide_lay);
        findpass2_progress = (ProgressBar) findViewById(R.id.findpass2_progress);
        findpass2_button = (TextView) findViewById(R.id.findpass2_button);
        det_password = (DeleteEditText) findViewById(R.id.det_password);
        findpadd2_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.backin,R.anim.backout);
            }
        });
        findpadd2_hide_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
        findpass2_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(det_password.getText().toString().equals("")|det_password.getText().toString().equals(null)){
                    new ScreenUtils().showAlert("密码不能为空",true,findpass2Activity.this);
                }else {
                    // The rule applied is the checkPassword pattern, which also rejects any
                    // character that is not an ASCII letter or digit, not only spaces.
                    if (!checkPassword(det_password.getText().toString())){
                        new ScreenUtils().showAlert("密码不少于六位数，且不能包含空格",true,getBaseContext());
                    }else {
                        passstr=det_password.getText().toString();
                        // Shown before the request is sent; the success, error-state and failure
                        // paths all hide it again.
                        findpass2_progress.setVisibility(View.VISIBLE);
                        encodePassStr = CommonUtils.generatePassword(passstr);
                        OkHttpClient c = ((AirApplication) getApplication().getApplicationContext()).getclient();
                        String path = AirApplication.URL + "/Home/User/foundpassword_resetpassword";
                        // Phone and code fall back to an empty string when the extras lack them,
                        // so the server, not this screen, rejects a missing value.
                        RequestBody body = new FormEncodingBuilder()
                                .add("phone", getIntent().getExtras().getString("phone",""))
                                .add("code",getIntent().getExtras().getString("code",""))
                                .add("password",encodePassStr)
                                .build();
                        Request request = new Request.Builder()
                                .url(path)
                                .post(body)
                                .build();
                        c.newCall(request).enqueue(new Callback() {
                            // Written on the OkHttp thread in onResponse and read inside the
                            // posted Runnable, which is created only after the assignment and so
                            // sees the parsed value.
                            int state;

                            @Override
                            public void onFailure(com.squareup.okhttp.Request request, IOException e) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new ScreenUtils().showAlert("网络不给力", true, findpass2Activity.this);
                                        findpass2_progress.setVisibility(View.GONE);
                                    }
                                });
                            }
                            @Override
                            public void onResponse(Response response) throws IOException {
                                try {
                                    // The body is read once here; a body that is not JSON or has
                                    // no integer state throws JSONException and is handled below
                                    // as a network failure.
                                    state = new JSONObject(response.body().string()).getInt("state");
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // State 0 means success: the alert is shown and the
                                            // screen closes with the back animation, while any
                                            // other code is turned into alert text by StateCode.
                                            if(state==0){
                                                new ScreenUtils().showAlert("修改密码成功",true,findpass2Activity.this);
                                                finish();
                                                overridePendingTransition(R.anim.backin,R.anim.zoomout);
                                            }else {
                                                new ScreenUtils().showAlert(new StateCode().codemean(state),true,findpass2Activity.this);
                                            }
                                            findpass2_progress.setVisibility(View.GONE);
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // Reusing onFailure gives a parse error the same alert and
                                    // progress-bar reset as a network error.
                                    onFailure(response.request(), new IOException(e));
                                }
                            }
                        });
                    }
                }
            }
        });
    }
    /**
     * Accepts 6 to 20 ASCII letters or digits and nothing else; for example "abc123" passes, while
     * "abc 123" and "abc12" fail.
     */
    private boolean checkPassword(String password) {
        return password.matches("[A-Za-z0-9]{6,20}");
    }
    /**
     * Moving focus onto the root layout first takes it off the password field, then the keyboard
     * is hidden using the window token of whatever now holds focus.
     */
    private void hideKeyboard() {
        findpass2_lay.setFocusable(true);
        findpass2_lay.setFocusableInTouchMode(true);
        findpass2_lay.requestFocus();
        // With no focused view or no attached window there is no token to pass, so the keyboard is
        // left as it is.
        if (getCurrentFocus() == null ||getCurrentFocus().getWindowToken() == null) {
            return;
        }
        manager.hideSoftInputFromWindow(this
                        .getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
