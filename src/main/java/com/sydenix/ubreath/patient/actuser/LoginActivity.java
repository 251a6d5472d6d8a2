/*
 * Runs the sign-in screen: fields are prefilled from the private "login" preferences file, and a
 * tap on the login button checks that both fields hold text. It then sends the phone and the
 * generated password form through ClientManager. On success it stores islogin, phone and password,
 * opens MainActivity and finishes. Other taps lead to password recovery, to registration (started
 * for a result with code 1, which onActivityResult turns into the health-record step) or straight
 * to MainActivity without signing in. A separate "remember" flag is toggled by its own row and
 * only drives the tick image.
 */
package com.sydenix.ubreath.patient.actuser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydenix.ubreath.patient.BaseActivity;
import com.sydenix.ubreath.patient.MainActivity;
import com.sydenix.ubreath.patient.R;
import com.sydenix.ubreath.patient.core.ClientManager;
import com.sydenix.ubreath.patient.core.CommonCallback;
import com.sydenix.ubreath.patient.util.CommonUtils;
import com.sydenix.ubreath.patient.util.ScreenUtils;
import com.sydenix.ubreath.patient.util.StateCode;
import com.sydenix.ubreath.patient.widget.DeleteEditText;
import com.umeng.analytics.MobclickAgent;

public class LoginActivity extends BaseActivity{


    private TextView login_forgetpass_text;
    private TextView login_dontlogin;
    private TextView login_toregister;
    private TextView login_button;
    private ImageView login_autologin_img;
    private RelativeLayout login_autologin_lay;
    private LinearLayout login_hideboard_lay;
    private DeleteEditText det_phone;
    private DeleteEditText det_password;
    private InputMethodManager manager;
    private RelativeLayout login_lay;
    private ProgressBar login_progress;

    /**
     * Both listeners and the login callback write through this one editor into the "login" file;
     * the keys used are phone, password, remember and islogin.
     */
    SharedPreferences sp;
    SharedPreferences.Editor edior;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Fetched once here and used only by hideKeyboard.
        manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        login_dontlogin = (TextView) findViewById(R.id.login_dontlogin);
        login_hideboard_lay = (LinearLayout) findViewById(R.id.login_hideboard_lay);
        login_lay = (RelativeLayout) findViewById(R.id.login_lay);
        login_toregister = (TextView) findViewById(R.id.login_toregister);
        login_button = (TextView) findViewById(R.id.login_button);
        login_autologin_img = (ImageView) findViewById(R.id.login_autologin_img);
        login_autologin_lay = (RelativeLayout) findViewById(R.id.login_autologin_lay);
        login_forgetpass_text = (TextView) findViewById(R.id.login_forgetpass_text);
        login_progress = (ProgressBar) findViewById(R.id.login_progress);
        det_phone = (DeleteEditText) findViewById(R.id.det_phone);
        det_password = (DeleteEditText) findViewById(R.id.det_password);

        det_phone.setHint("手机号/用户名");
        det_phone.setInputType(InputType.TYPE_CLASS_PHONE);


        sp = getSharedPreferences("login", Context.MODE_PRIVATE);
        edior = sp.edit();

        // Prefills both fields from the last successful login; on first run both keys are absent
        // and the fields start empty. The password field receives the stored generated form, not
        // what the user typed.
        det_phone.setText(sp.getString("phone", ""));
        det_password.setText(sp.getString("password", ""));

        // The tick image mirrors the stored remember flag, defaulting to hidden.
        if (sp.getBoolean("remember", false)) {
            login_autologin_img.setVisibility(View.VISIBLE);
        } else {
            login_autologin_img.setVisibility(View.GONE);
        }

        login_autologin_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the flag back from preferences rather than from the image, so the toggle
                // follows what is stored; commit writes synchronously before the click returns.
                if (sp.getBoolean("remember", false)) {
                    login_autologin_img.setVisibility(View.GONE);
                    edior.putBoolean("remember", false);
                    edior.commit();
                } else {
                    login_autologin_img.setVisibility(View.VISIBLE);
                    edior.putBoolean("remember", true);
                    edior.commit();
                }
            }
        });

        login_forgetpass_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginActivity.this,
                        findpass1Activity.class);
                startActivity(i);
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
        login_toregister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginActivity.this, registerActivity.class);
                // Request code 1 is what onActivityResult matches to run the post-registration
                // path.
                startActivityForResult(i, 1);
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });

        // Underlines the skip-login text.
        login_dontlogin.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        login_dontlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the main screen without signing in and without finishing this screen, so
                // back returns here.
                Intent i = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });

        // Tapping the blank area behind the form dismisses the soft keyboard.
        login_hideboard_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        login_button.setOnClickListener(new View.OnClickListener() {
            // Held on the listener rather than inside onClick so the asynchronous callback can
            // read them; a later click overwrites them.
            String phonestr = "";
            String passstr = "";
            String encodePassStr = "";

            @Override
            public void onClick(View v) {
                // An empty account is rejected first, then an empty password, each with its own
                // alert; only when both hold text does a request go out.
                if (det_phone.getText().toString().equals("")
                        | det_phone.getText().toString().equals(null)) {
                    new ScreenUtils().showAlert("账号不能为空", true,
                            LoginActivity.this);
                } else if (det_password.getText().toString().equals("")
                        | det_password.getText().toString().equals(null)) {
                    new ScreenUtils().showAlert("密码不能为空", true,
                            LoginActivity.this);
                } else {
                    phonestr = det_phone.getText().toString();
                    passstr = det_password.getText().toString();
                    // The spinner is hidden again in onError or after a successful login.
                    login_progress.setVisibility(View.VISIBLE);

                    // Only the generated form leaves this method: it is what gets sent and what
                    // gets stored under "password". The prefilled stored value is already generated.
                    encodePassStr = passstr.equals(sp.getString("password", "")) ? passstr
                            : CommonUtils.generatePassword(passstr);
                    ClientManager.getIntance().login(phonestr, encodePassStr, new CommonCallback() {
                        @Override
                        public void onError(String state) {
                            // StateCode turns the server state into a message; the spinner is
                            // hidden so the user can retry.
                            StateCode.alertError(state, getBaseContext());
                            login_progress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onSuccess() {
                            // Preferences are committed before MainActivity starts, and commit is
                            // synchronous, so anything reading islogin, phone or password after
                            // the switch sees this login.
                            MobclickAgent.onProfileSignIn(ClientManager.getIntance().getHuanxinId());
                            edior.putBoolean("islogin", true);
                            edior.putString("phone", phonestr);
                            edior.putString("password", encodePassStr);
                            edior.commit();
                            Intent i = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(i);
                            overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                            // Removes the login screen from the back stack.
                            finish();

                            login_progress.setVisibility(View.GONE);
                            // Two follow-up loads start after the switch; both callbacks are
                            // empty, so their outcome is not reported on this screen.
                            ClientManager.getIntance().loadDesensitizations(new CommonCallback() {
                                @Override
                                public void onError(String state) {

                                }

                                @Override
                                public void onSuccess() {

                                }
                            });
                            ClientManager.getIntance().loadRemindInfos(new CommonCallback() {
                                @Override
                                public void onError(String state) {

                                }

                                @Override
                                public void onSuccess() {

                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * If an earlier login left islogin true, restores that session through loginLastUser and goes
     * straight to the main screen, finishing this one; the stored phone and password are not sent
     * here.
     */
    private void autoLogin() {
        boolean isLogin = sp.getBoolean("islogin", false);
        if (isLogin) {
            ClientManager.getIntance().loginLastUser();
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Opens huanzheSexActivity and then calls loginLastUser; startActivity returns at once, so the
     * login call runs before the new screen appears.
     */
    private void setHealthRecord() {
        Intent intent = new Intent(this.getBaseContext(),
                huanzheSexActivity.class);
        startActivity(intent);
        ClientManager.getIntance().loginLastUser();
    }

    /**
     * Moves focus to the root layout first so the text field gives it up, then hides the keyboard
     * with the focused view's window token; the null checks skip the call when no view holds focus
     * or it has no window.
     */
    private void hideKeyboard() {
        login_lay.setFocusable(true);
        login_lay.setFocusableInTouchMode(true);
        login_lay.requestFocus();
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            manager.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return from the registration screen (request code 1) leads on; a cancel
        // or any other code leaves the login screen as it is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    setHealthRecord();
                    finish();
                    overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
                    break;
                default:
                    break;
            }
        }
    }


}
