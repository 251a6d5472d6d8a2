/*
 * Runs the first step of password recovery. A tap on the code label posts the phone number to
 * foundpassword_getcode, and on state 0 a Timer-driven sixty-second countdown starts on that
 * label. A tap on the next button posts phone and code to foundpassword_checkcode, and on state 0
 * both are passed to findpass2Activity. Both requests run on OkHttp's background threads and
 * switch back with runOnUiThread before touching views. Timer ticks reach the UI through mHanlder.
 * onDestroy cancels a running timer.
 */
package com.sydenix.ubreath.patient.actuser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydenix.ubreath.patient.AirApplication;
import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.util.ScreenUtils;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.DeleteEditText;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class findpass1Activity extends BaseActivity{
    private TextView findpadd1_cancel;
    private TextView findpass1_getcode;
    private TextView findpass1_button;
    private LinearLayout findpadd1_lay;
    private EditText findpass1_code;
    private InputMethodManager manager;
    private ProgressBar findpass1_progress;
    private String phonestr;
    private String codestr;
    private DeleteEditText det_phone;

    /**
     * The only message code mHanlder handles.
     */
    private static final int MSG_TYPE_REFRESH_COUNTER = 1;

    /**
     * Non-null while a countdown runs; startCounter checks it to avoid a second timer, and the
     * handler clears it at zero.
     */
    private Timer mCounterTimer = null;
    /**
     * Seconds left; written on the timer thread and passed to the UI thread only through msg.arg1.
     */
    private int mCounter = 0;
    /**
     * Created as a field while the activity is built on the main thread, so it handles the timer's
     * messages there, where views may be changed. Each message shows the seconds left: arg1 of 7
     * gives "等待07秒获取验证码". At 0 the label goes back to its first text, and the timer is cancelled
     * and set to null so a later successful send can start a new one.
     */
    private Handler mHanlder = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TYPE_REFRESH_COUNTER:
                    findpass1_getcode.setText(String.format("等待%02d秒获取验证码", msg.arg1));
                    if (msg.arg1 == 0) {
                        findpass1_getcode.setText("获取验证码");
                        mCounterTimer.cancel();
                        mCounterTimer = null;
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        setContentView(R.layout.activity_findpass1);

        findpadd1_cancel = (TextView) findViewById(R.id.findpadd1_cancel);
        findpadd1_lay = (LinearLayout) findViewById(R.id.findpadd1_lay);
        findpass1_progress = (ProgressBar) findViewById(R.id.findpass1_progress);
        findpass1_getcode = (TextView) findViewById(R.id.findpass1_getcode);
        findpass1_code = (EditText) findViewById(R.id.findpass1_code);
        findpass1_button = (TextView) findViewById(R.id.findpass1_button);
        det_phone = (DeleteEditText) findViewById(R.id.det_phone);
        // Sets the placeholder and a phone-number keyboard on the shared clearable input.
        det_phone.setHint("请输入手机号");
        det_phone.setInputType(InputType.TYPE_CLASS_PHONE);


        findpadd1_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.backin, R.anim.backout);
            }
        });
        findpadd1_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        findpass1_getcode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the phone is required to request a code; the code field is read here too
                // but is not sent.
                if (det_phone.getText().toString().length() == 0) {
                    new ScreenUtils().showAlert("手机号不能为空", true,
                            findpass1Activity.this);
                } else {
                    phonestr = det_phone.getText().toString();
                    codestr = findpass1_code.getText().toString();
                    // Greys the label while the request is out; nothing in this class sets the
                    // colour back.
                    findpass1_getcode.setTextColor(getResources().getColor(
                            R.color.wordgray));
                    findpass1_progress.setVisibility(View.VISIBLE);

                    // Uses the client kept by the application object rather than creating one per
                    // request.
                    OkHttpClient c = ((AirApplication) getApplication()
                            .getApplicationContext()).getclient();
                    String url = AirApplication.URL + "/Home/User/foundpassword_getcode";
                    RequestBody body = new FormEncodingBuilder()
                            .add("phone", phonestr).build();
                    // enqueue returns at once and calls back on an OkHttp worker thread, so every
                    // view change below goes through runOnUiThread.
                    c.newCall(new Request.Builder().url(url).post(body).build())
                            .enqueue(new com.squareup.okhttp.Callback() {
                                // Kept on the callback object so the UI runnable can read the
                                // value parsed on the network thread.
                                int state;

                                @Override
                                public void onFailure(Request request,
                                                      IOException e) {

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new ScreenUtils().showAlert("网络不给力",
                                                    true, findpass1Activity.this);
                                            findpass1_progress
                                                    .setVisibility(View.GONE);
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(Response response)
                                        throws IOException {
                                    try {
                                        JSONObject jso = new JSONObject(response
                                                .body().string());
                                        // getInt throws JSONException when state is missing or not
                                        // a number, and so does an unparseable body; both land in
                                        // the catch below.
                                        state = jso.getInt("state");
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                // State 0 means the server sent the code, so the
                                                // countdown starts. Any other value becomes a
                                                // message through StateCode.codemean. Either way the
                                                // spinner is hidden afterwards.
                                                if (state == 0) {
                                                    new ScreenUtils()
                                                            .showAlert("发送验证码成功",
                                                                    true,
                                                                    findpass1Activity.this);
                                                    // A second tap during a countdown still posts a new
                                                    // request, but startCounter leaves the running timer
                                                    // alone.
                                                    startCounter();
                                                } else {
                                                    new ScreenUtils().showAlert(
                                                            new StateCode()
                                                                    .codemean(state),
                                                            true,
                                                            findpass1Activity.this);
                                                }
                                                findpass1_progress
                                                        .setVisibility(View.GONE);
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // A malformed reply is handled as a network failure, so
                                        // the user still sees an alert and the spinner is hidden.
                                        onFailure(response.request(), new IOException(e));
                                    }
                                }
                            });
                }
            }
        });
        findpass1_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone is checked before the code. Each failure shows its own alert and ends
                // the tap without a request.
                if (det_phone.getText().toString().length() == 0) {
                    new ScreenUtils().showAlert("手机号不能为空", true,
                            findpass1Activity.this);
                    findpass1_progress.setVisibility(View.GONE);
                } else if (findpass1_code.getText().toString().length() == 0) {
                    new ScreenUtils().showAlert("验证码不能为空", true,
                            findpass1Activity.this);
                    findpass1_progress.setVisibility(View.GONE);
                } else {
                    phonestr = det_phone.getText().toString();
                    codestr = findpass1_code.getText().toString();
                    findpass1_progress.setVisibility(View.VISIBLE);

                    OkHttpClient c = ((AirApplication) getApplication()
                            .getApplicationContext()).getclient();
                    // Sends phone and code together so the server can check the pair.
                    String url = AirApplication.URL + "/Home/User/foundpassword_checkcode";
                    RequestBody body = new FormEncodingBuilder()
                            .add("phone", phonestr)
                            .add("code", codestr).build();
                    c.newCall(new Request.Builder().url(url).post(body).build())
                            .enqueue(new com.squareup.okhttp.Callback() {
                                int state;

                                @Override
                                public void onFailure(Request request,
                                                      IOException e) {

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new ScreenUtils().showAlert("网络不给力",
                                                    true, findpass1Activity.this);
                                            findpass1_progress
                                                    .setVisibility(View.GONE);
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(Response response)
                                        throws IOException {
                                    try {
                                        JSONObject jso = new JSONObject(response
                                                .body().string());
                                        state = jso.getInt("state");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // On success hands the phone and code on to
                                                // findpass2Activity and finishes, so back from there
                                                // does not return to this step.
                                                if (state == 0) {
                                                    Intent i = new Intent(
                                                            findpass1Activity.this,
                                                            findpass2Activity.class);
                                                    i.putExtra("phone", phonestr);
                                                    i.putExtra("code", codestr);
                                                    startActivity(i);
                                                    finish();
                                                    overridePendingTransition(
                                                            R.anim.zoomin,
                                                            R.anim.zoomout);
                                                } else {
                                                    new ScreenUtils().showAlert(
                                                            new StateCode()
                                                                    .codemean(state),
                                                            true,
                                                            findpass1Activity.this);
                                                }
                                                findpass1_progress.setVisibility(View.GONE);
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // Same fallback as the get-code request: a bad body is
                                        // reported as a network failure.
                                        onFailure(response.request(), new IOException(e));
                                    }
                                }
                            });
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        // Stops further ticks once the screen is gone.
        if (mCounterTimer != null) {
            mCounterTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * The method is synchronized, so two calls cannot both pass the null check and create two
     * timers. The task runs at once and then every 1000 ms. Each run posts the current value and
     * then decrements it, so the messages carry 60, 59 … 0: 61 messages over about 60 seconds. The
     * handler stops the timer when it sees 0.
     */
    private synchronized void startCounter() {
        if (mCounterTimer == null) {
            mCounter = 60;
            mCounterTimer = new Timer();
            mCounterTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = MSG_TYPE_REFRESH_COUNTER;
                    msg.arg1 = mCounter;
                    mHanlder.sendMessage(msg);
                    mCounter--;
                }
            }, 0, 1000);
        }
    }

    /**
     * Unlike the login screen, focus is not moved first; the keyboard is hidden for whichever view
     * holds focus, and the call is skipped when none does.
     */
    private void hideKeyboard() {
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            manager.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
